import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class BoardGameCanvas extends FullCanvas implements Runnable
{
    private boolean gameRunningFlag = true;
    private Player titleBgm;
    private final boolean initImageOnlyFlag;
    private final boolean gBillboardFlag;
    private byte tips;
    private byte cardCount;
    private final boolean bDebug;
    private static final int TEXT_MARGIN;
    private static final int LINE_GAP;
    private Random random;
    private int mapWidth;
    private byte tileMap[][];
    private byte collisionMap[][];
    private byte board[][];
    private int mapColumns;
    private short screenWidth;
    private short screenHeight;
    private byte cursorCol;
    private byte cursorRow;
    private byte prevDirection2;
    private byte mapFrameCounter2;
    private boolean animating;
    private byte currentPlayer2;
    private byte cardOrder2[];
    private byte slots[][];
    private boolean activePlayers[];
    private long cash[];
    private long bestTimes[];
    private int cardOrder[];
    private byte cardCounts[][];
    private byte phase;
    private byte lastAction;
    private final byte maxLevel2;
    private Image logoImage;
    private Image heroImages[];
    private Image tileImages[][];
    private Image cardImages[][];
    private Image backgroundImage;
    private Image cursorImages[];
    private Image buttonImages[];
    private Image bulletImages[];
    private Image gauzeImage;
    private int blinkFrame;
    public boolean busy;
    public byte buildings[][];
    public byte cellRefs[];
    public byte cardDefs[][];
    public byte boardMap[];
    public int keyCode2;
    public boolean dirty;
    public int keyAction;
    public String hintList[];
    public int messageIcons[];
    public boolean hasTrophy[];
    public int bestCombo;
    public int queueHead;
    public boolean messageHasPause;
    public int charTicks;
    public String currentMessage;
    public int levelTime;
    public int chainLength;
    private final byte dateSteps[];
    private int boxX;
    private int bankedCoins;
    private int charsPerLine;
    public int comboBonus;
    public int scoreBonus;
    private int textBaseY;
    private int goalX;
    public int clockStart[];
    public int clockTicks;
    public byte daysInMonth[];
    public short year;
    public short month;
    public short day;
    private boolean playerFinished[];
    private int cardUsage[];
    private int actionStep;
    private int actionTarget;
    public String cardNames[];
    private final byte[] cardIds2;
    public String cardNames2[];
    // integrity values; every method returns early when its value differs from the table
    public static int checkCode0 = 19308;
    public static int checkCode1 = 56749;
    public static int checkCode2 = 9829;
    public static int checkCode3 = 52623;
    public static int checkCode4 = 44561;
    public static int checkCode5 = 11471;
    public static int checkCode7 = 33765;

    private boolean setPlayerImage ( boolean flag, int type )
    {
        if ( ChecksumTable.codes[0] != checkCode0 ) {
            return false;
        }
        // Negative step numbers are rejected before anything loads.
        if ( type < 0 ) {
            debugPrint ( "error in loadData_2 guage < 0" );
            return false;
        }

        if ( flag ) {
            String packPath = "";
            switch ( tips ) {
                case 1:
                    packPath = "/pack1/";
                    break;
                case 2:
                    packPath = "/pack2/";
                    break;
                case 3:
                    packPath = "/pack3/";
                    break;
                case 4:
                    packPath = "/pack4/";
                    break;
            }
            // each loading step loads its own part of the pack
            switch ( type ) {
                case 0:
                    tileImages[0][0] = loadImage ( tileImages[0][0], packPath + "_0_0.png" );
                    break;
                case 30:
                    for ( int cnt = 0; cnt < 4; cnt++ ) {
                        tileImages[20][cnt] = loadImage ( tileImages[20][cnt], packPath + "_20_" + cnt + ".png" );
                    }
                    break;
                case 31:
                    for ( int cnt = 0; cnt < 2; cnt++ ) {
                        tileImages[21][cnt] = loadImage ( tileImages[21][cnt], packPath + "_21_" + cnt + ".png" );
                    }
                    break;
                case 49:
                    logoImage = loadImage ( logoImage, packPath + "map.png" );
                    // The map image is cut into 16-pixel columns, so a 256-pixel-wide image gives
                    // 16.
                    mapColumns = logoImage.getWidth ( ) / 16;
                    break;
                case 50:
                    // Only this last step returns true. Every other step, including unlisted ones,
                    // returns false.
                    loadPackData ( tips );
                    return true;
            }
        } else {
            // With flag false, every tile image and all map data are released and a collection is
            // requested.
            for ( int row = 0; row < tileImages.length; row++ ) {
                for ( int col = 0; col < tileImages[row].length; col++ ) {
                    tileImages[row][col] = null;
                }
            }
            releaseMapData ( );
            System.gc ( );
        }

        return false;
    }

    private void releaseMapData ( )
    {
        if ( ChecksumTable.codes[2] != checkCode2 ) {
            return;
        }
        // Dropping these references lets the garbage collector reclaim the map arrays and logo.
        tileMap = null;
        collisionMap = null;
        board = null;
        cardDefs = null;
        boardMap = null;
        buildings = null;
        cellRefs = null;
        logoImage = null;
    }

    public void clearMessageQueue ( )
    {
        if ( ChecksumTable.codes[3] != checkCode3 ) {
            return;
        }
        // Equal indices mean an empty queue. The message on screen and busy are left untouched.
        queueHead = 0;
        bestCombo = 0;
    }

    public boolean isMessageQueueEmpty ( )
    {
        if ( ChecksumTable.codes[3] != checkCode3 ) {
            return false;
        }
        return bestCombo == queueHead;
    }

    public boolean nextMessage ( )
    {
        if ( ChecksumTable.codes[3] != checkCode3 ) {
            return false;
        }
        if ( isMessageQueueEmpty ( ) ) {
            return false;
        }
        currentMessage = hintList[queueHead];
        chainLength = messageIcons[queueHead];
        messageHasPause = hasTrophy[queueHead];
        busy = true;
        levelTime = 0;
        charTicks = 0;
        // hintList, messageIcons and hasTrophy must each hold at least 20 entries, because both
        // indices wrap at 20.
        queueHead = (queueHead + 1) % 20;
        return true;
    }

    // messages are kept in a ring buffer of 20 slots
    public boolean enqueueMessage ( String s, int icon, boolean pause )
    {
        if ( ChecksumTable.codes[2] != checkCode2 ) {
            return false;
        }
        // The queue counts as full when moving the tail would reach the head, so one of the 20
        // slots always stays empty and at most 19 messages wait. bestCombo is the write index and
        // queueHead the read index.
        if ( (bestCombo + 1) % 20 == queueHead ) {
            return false;
        }
        hintList[bestCombo] = s;
        messageIcons[bestCombo] = icon;
        hasTrophy[bestCombo] = pause;
        bestCombo = (bestCombo + 1) % 20;
        // When no message is on screen, the new one starts at once instead of waiting for the next
        // frame.
        if ( !busy ) {
            nextMessage ( );
        }
        return true;
    }

    public void updateMessage ( )
    {
        if ( ChecksumTable.codes[1] != checkCode1 ) {
            return;
        }
        switch ( keyAction ) {
            case -2:
                levelTime++;
                break;
            case -1:
                if ( levelTime > 0 ) {
                    levelTime--;
                }
                break;
        }
        // Messages that pause advance one line by themselves every 10 ticks.
        if ( messageHasPause && ++charTicks % 10 == 0 ) {
            levelTime++;
        }
        // 9999 marks the key as consumed so it is handled only once.
        keyAction = 9999;
    }

    public void drawMessage ( Graphics g )
    {
        if ( ChecksumTable.codes[4] != checkCode4 ) {
            return;
        }
        g.setClip ( 0, 0, screenWidth, screenHeight );
        drawPanel ( g, 8, 20, boxX, bankedCoins, 0xe10807, true );
        drawPanel ( g, 11, 22, boxX - 6, bankedCoins - 4, 0xffdf4c, true );
        // An icon of -1, as most callers pass, or any index outside bulletImages draws no icon.
        if ( chainLength >= 0 && chainLength < bulletImages.length ) {
            g.drawImage ( bulletImages[chainLength], 8, 20 + bankedCoins, Graphics.LEFT | Graphics.TOP );
        }
        int lines = 0;
        int chars = 0;
        int pos;
        // skip the lines that have already been shown
        for ( pos = 0; pos < currentMessage.length ( ) && lines < levelTime; pos++ ) {
            chars++;
            if ( chars >= charsPerLine || currentMessage.charAt ( pos ) == '\n' ) {
                lines++;
                chars = 0;
            }
        }
        if ( pos < currentMessage.length ( ) ) {
            g.setColor ( 0xe10807 );
            drawWrappedText ( g, currentMessage, 8 + dateSteps[1], 20 + dateSteps[2], pos, 1, charsPerLine );
        } else {
            levelTime = 0;
            currentMessage = "";
            messageHasPause = false;
            charTicks = 0;
            busy = false;
            if ( !isMessageQueueEmpty ( ) ) {
                nextMessage ( );
            }
        }
    }

    public void drawWrappedText ( Graphics g, String s, int x, int y, int start, int maxLines, int lineChars )
    {
        if ( ChecksumTable.codes[4] != checkCode4 ) {
            return;
        }
        String line = "";
        int lines = 0;
        int chars = 0;
        // '\n' breaks a line, '&' is not drawn and restarts the line width count
        for ( ; start < s.length ( ) && lines < maxLines; start++ ) {
            if ( s.charAt ( start ) != '\n' && s.charAt ( start ) != '&' ) {
                line = line + s.charAt ( start );
            }
            // A line is flushed when it reaches lineChars, at a newline or at the last character,
            // so a final partial line is still drawn.
            if ( ++chars >= lineChars || s.charAt ( start ) == '\n' || start >= s.length ( ) - 1 ) {
                g.drawString ( line, x, y + lines * (dateSteps[0] + LINE_GAP), 0 );
                lines++;
                chars = 0;
                line = "";
            }
            if ( s.charAt ( start ) == '&' ) {
                chars = 0;
            }
        }
    }

    public boolean drawScrollText ( Graphics g, String s, String title )
    {
        if ( ChecksumTable.codes[7] != checkCode7 ) {
            return false;
        }
        g.setClip ( 0, 0, screenWidth, screenHeight );
        g.setColor ( 0x000000 );
        g.fillRect ( 0, 0, screenWidth, screenHeight );
        int lines = 0;
        int chars = 0;
        int pos;
        // With comboBonus 0 this loop is skipped and the text draws from its start. Each unit of
        // comboBonus allows up to 1000 lines to be skipped.
        for ( pos = 0; pos < s.length ( ) && lines / 1000 < comboBonus; pos++ ) {
            if ( s.charAt ( pos ) == '&' ) {
                chars = 0;
            }
            chars++;
            if ( chars >= goalX || s.charAt ( pos ) == '\n' ) {
                lines++;
                chars = 0;
            }
        }
        if ( pos < s.length ( ) ) {
            g.setColor ( 0xffffff );
            drawWrappedText ( g, s, 20, textBaseY - scoreBonus, pos, 1000, goalX );
        }
        // scoreBonus is the upward scroll offset. It grows by 2 each frame, and keys add 20 or
        // take away 40.
        scoreBonus += 2;
        g.setColor ( 0x000000 );
        // The top and bottom 30-pixel bars are painted after the text so they hide the lines
        // scrolling under the title and soft keys.
        g.fillRect ( 0, 0, screenWidth, 30 );
        g.fillRect ( 0, screenHeight - 30, screenWidth, 30 );
        drawSoftKeys ( g, "", "返回", 0xffffff );
        g.setColor ( 0xffffff );
        g.drawString ( title, screenWidth >> 1, 10, Graphics.HCENTER | Graphics.TOP );
        switch ( keyAction ) {
            // Key -7 leaves the screen and resets both scroll values, so the next call starts
            // again from the top.
            case -7:
                comboBonus = 0;
                scoreBonus = 0;
                keyAction = 9999;
                return true;
            case -6:
            case -2:
            case 53:
                scoreBonus += 20;
                keyAction = 9999;
                break;
            case -1:
                scoreBonus -= 40;
                keyAction = 9999;
                break;
        }
        return false;
    }

    // draws each character as a cell cut out of a glyph strip image
    private void drawImageText ( Graphics g, int style, String s, int x, int y, int font )
    {
        if ( ChecksumTable.codes[3] != checkCode3 ) {
            return;
        }
        for ( int pos = 0; pos < s.length ( ); pos++ ) {
            // A one-character String's hashCode equals that character's code, so this yields the
            // char value.
            int charCode = s.substring ( pos, pos + 1 ).hashCode ( );
            // Characters advance by the cell width plus clockTicks of extra spacing.
            int charX = pos * (clockStart[font] + clockTicks) + x;
            int charY = y;
            int glyph = charCode - 32;
            if ( style == 0 ) {
                g.setClip ( charX, charY, clockStart[font], buttonImages[font].getHeight ( ) );
                // The strip is shifted left so the clip shows a single cell. For font 0 the strip
                // begins at '0' (code 48, glyph 16), so '5' (code 53) moves it left by five cell
                // widths.
                g.drawImage ( buttonImages[font], charX - (glyph - 16) * clockStart[font], charY, Graphics.TOP | Graphics.LEFT );
            }
            if ( style == 1 ) {
                g.setClip ( charX, charY, clockStart[font], buttonImages[font].getHeight ( ) );
                switch ( font ) {
                    case 0:
                        g.drawImage ( buttonImages[font], charX - (glyph - 16) * clockStart[font], charY, Graphics.TOP | Graphics.LEFT );
                        break;
                    case 1:
                        // In style 1, font 1's strip starts three codes earlier, at '-' (code 45).
                        g.drawImage ( buttonImages[font], charX - (glyph - 13) * clockStart[font], charY, Graphics.TOP | Graphics.LEFT );
                        break;
                }
            }
        }
        g.setClip ( 0, 0, screenWidth, screenHeight );
    }

    private void drawSoftKeys ( Graphics g, String left, String right, int color )
    {
        if ( ChecksumTable.codes[1] != checkCode1 ) {
            return;
        }
        g.setClip ( 0, 0, screenWidth, screenHeight );
        g.setColor ( color );
        // An empty label draws nothing on that side.
        if ( left.length ( ) != 0 ) {
            g.drawString ( left, 5, screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM );
        }
        if ( right.length ( ) != 0 ) {
            g.drawString ( right, screenWidth - 5, screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM );
        }
    }

    private void debugPrint ( String s )
    {
        if ( ChecksumTable.codes[2] != checkCode2 ) {
            return;
        }
        System.out.print ( s );
    }

    private void debugPrintLine ( String s )
    {
        if ( ChecksumTable.codes[4] != checkCode4 ) {
            return;
        }
        System.out.println ( s );
    }

    private void fillBackground ( Graphics g, int color )
    {
        if ( ChecksumTable.codes[7] != checkCode7 ) {
            return;
        }
        g.setClip ( 0, 0, screenWidth, screenHeight );
        g.setColor ( color );
        g.fillRect ( 0, 0, screenWidth, screenHeight );
    }

    public boolean addCard ( int idx, int cardType )
    {
        if ( ChecksumTable.codes[7] != checkCode7 ) {
            return false;
        }
        // Each card type is capped at 9 per player.
        if ( cardCounts[idx][cardType] >= 9 ) {
            debugPrintLine ( "this type card is MAX" );
            return false;
        }
        if ( cardType >= 0 && cardType < cardNames2.length ) {
            ++cardCounts[idx][cardType];
            return true;
        }
        debugPrintLine ( "no like this card type" );
        return false;
    }

    public boolean removeCard2 ( int idx, int cardType )
    {
        if ( ChecksumTable.codes[2] != checkCode2 ) {
            return false;
        }
        if ( idx < 0 || idx >= 4 ) {
            return false;
        }
        if ( cardType < 0 || cardType >= cardCounts[idx].length ) {
            return false;
        }
        // Counts never go below zero.
        if ( cardCounts[idx][cardType] <= 0 ) {
            return false;
        }
        --cardCounts[idx][cardType];
        return true;
    }

    public void clearCardCounts ( byte idx )
    {
        if ( ChecksumTable.codes[3] != checkCode3 ) {
            return;
        }
        for ( int cardType = 0; cardType < cardCounts[idx].length; cardType++ ) {
            cardCounts[idx][cardType] = 0;
        }
    }

    public byte advanceDate ( )
    {
        if ( ChecksumTable.codes[5] != checkCode5 ) {
            return 0;
        }
        byte result = -1;
        ++this.day;
        // Gregorian leap rule. February's length is set on every call, before the month-end check
        // reads it.
        if ( (this.year % 4 == 0 && this.year % 100 != 0) || this.year % 400 == 0 ) {
            this.daysInMonth[1] = 29;
        } else {
            this.daysInMonth[1] = 28;
        }
        // month runs from 1 to 12 and indexes daysInMonth from zero.
        if ( this.day > this.daysInMonth[this.month - 1] ) {
            ++this.month;
            this.day = 1;
            result = 0;
        }

        if ( this.month > 12 ) {
            ++this.year;
            this.month = 1;
            result = 1;
        }
        // Returns -1 inside the same month, 0 when a new month starts and 1 when a new year
        // starts.
        return result;
    }

    private void drawTiledPanel ( Graphics g, int startX, int startY, int iw, int ih, boolean needFrame )
    {
        if ( ChecksumTable.codes[3] != checkCode3 ) {
            return;
        }
        g.setClip ( startX, startY, iw, ih );

        // The gauze tile is laid on a 60 by 10 grid. The extra row and column cover the remainder,
        // and the clip trims the overflow. Width 130 gives 3 columns spanning 180 pixels.
        for ( int y = 0; y < (ih / 10) + 1; y++ ) {
            for ( int x = 0; x < (iw / 60) + 1; x++ ) {
                g.drawImage ( gauzeImage, startX + x * 60, startY + y * 10, Graphics.TOP | Graphics.LEFT );
            }
        }

        if ( needFrame ) {
            g.setColor ( 0xffffff );
            g.drawRect ( startX, startY, iw, ih );
            g.setColor ( 0x999999 );
            g.drawRect ( startX + 1, startY + 1, iw - 2, ih - 2 );
        }
        g.setClip ( 0, 0, screenWidth, screenHeight );
    }

    private int pickRandomPlayer ( int style )
    {
        if ( ChecksumTable.codes[3] != checkCode3 ) {
            return 0;
        }
        int result = -1;
        switch ( style ) {
            case 0:
                do {
                    //result is index in cardOrder2[]
                    result = Math.abs ( random.nextInt ( ) ) % cardCount;
                } while ( !(activePlayers[cardOrder2[result]] && slots[cardOrder2[result]][7] == 0 ) );

                break;
            case 1:
                do {
                    //result is index in cardOrder2[]
                    result = Math.abs ( random.nextInt ( ) ) % cardCount;
                } while ( !(activePlayers[cardOrder2[result]] && slots[cardOrder2[result]][7] == 0) || cardOrder2[result] == currentPlayer2 );

                break;
        }
        if ( result < 0 ) {
            debugPrintLine ( "error in rndAPeople(int style)" );
        }
        return cardOrder2[result];
    }

    private int pickRandomPath ( int style )
    {
        if ( ChecksumTable.codes[2] != checkCode2 ) {
            return 0;
        }
        int result = -1;
        switch ( style ) {
            case 0:
                result = Math.abs ( random.nextInt ( ) ) % cardDefs.length; //result is index in cardDefs[]
                // This loops until a path with [4] below zero and [9] equal to 0 exists, so at
                // least one must. It is the same rule the cursor move applies to its target.
                while ( cardDefs[result][4] >= 0 || cardDefs[result][9] != 0 ) {
                    result = Math.abs ( random.nextInt ( ) ) % cardDefs.length;
                }
                break;
        }
        if ( result < 0 ) {
            debugPrintLine ( "error in rndAPath(int style)" );
        }
        return result;
    }

    private void resetProgress ( )
    {
        if ( ChecksumTable.codes[5] != checkCode5 ) {
            return;
        }
        // Every one of the four players starts with a full bar and is marked finished.
        for ( int pos = 0; pos < 4; ) {
            cardUsage[pos] = 86;
            playerFinished[pos++] = true;
        }

    }

    private void advanceProgress ( int idx, int step )
    {
        if ( ChecksumTable.codes[1] != checkCode1 ) {
            return;
        }
        // A full, finished bar ignores further steps until an action drains it.
        if ( cardUsage[idx] >= 86 && playerFinished[idx] ) {
            return;
        }
        // A step of 1 adds 5, a step of 6 adds nothing and larger steps lower the value. The
        // result is held between 0 and 86, and reaching 86 marks the player finished.
        cardUsage[idx] += 6 - step;
        if ( cardUsage[idx] < 0 ) {
            cardUsage[idx] = 0;
        }
        if ( cardUsage[idx] >= 86 ) {
            cardUsage[idx] = 86;
            playerFinished[idx] = true;
        }
    }

    private boolean checkSpecialRoll ( int idx )
    {
        if ( ChecksumTable.codes[1] != checkCode1 ) {
            return false;
        }
        if ( !playerFinished[idx] ) {
            return false;
        }
        // When animating is false the roll succeeds one time in three. Otherwise it succeeds only
        // on key code 48, which is then consumed.
        if ( !this.animating ) {
            int myRand = Math.abs ( random.nextInt ( ) ) % 3;
            if ( myRand == 1 ) {
                return true;
            }
        } else if ( this.keyAction == 48 ) {
            this.keyAction = 9999;
            return true;
        }
        return false;
    }

    private boolean runPlayerAction ( int type )
    {
        if ( ChecksumTable.codes[3] != checkCode3 ) {
            return false;
        }
        // While a message is showing or dirty is set, nothing advances, so queued messages finish
        // before the next step or the next drain of the bar.
        if ( busy || dirty ) {
            return false;
        }

        if ( actionStep == -1 ) { //init action
            enqueueMessage ( cardNames[type] + "使用特技", -1, true );
            actionStep = 0;
        }
        switch ( type ) {
            case 0:
                switch ( actionStep ) {
                    case 0:
                        actionTarget = cardIds2[Math.abs ( random.nextInt ( ) ) % cardIds2.length]; //index in a list
                        actionStep = 1;
                        break;
                    case 1:
                        // type also serves as the player index that receives the card.
                        if ( addCard ( type, actionTarget ) ) {
                            enqueueMessage ( "得到" + cardNames2[actionTarget] + "一张", -1, true );
                        } else {
                            enqueueMessage ( "你的" + cardNames2[actionTarget] + "已满", -1, true );
                        }
                        actionStep = 100;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                if ( animating ) {
                    switch ( actionStep ) {
                        case 0: //select a target place
                            enqueueMessage ( "请选择你要移动到的地方", -1, true );
                            actionStep = 1;
                            break;
                        case 1:
                            // A negative key code leaves selection mode without changing
                            // actionStep.
                            if ( keyCode2 < 0 ) {
                                setMode ( 0 ); //cancel select
                                break;
                            }
                            switch ( tickMover ( ) ) {
                                case 0:
                                    actionStep = 99; //cancel in cursor
                                    break;
                                case 1:
                                    // The cursor cell must map to a valid path, and the path must
                                    // pass the same [9]/[4] test as pickRandomPath.
                                    if ( boardMap[cursorRow * this.mapWidth + cursorCol] < 0 || boardMap[cursorRow * this.mapWidth + cursorCol] >= cardDefs.length ) {

                                        enqueueMessage ( "不能移动到这里", -1, true );
                                        break;
                                    } else if ( cardDefs[boardMap[cursorRow * this.mapWidth + cursorCol]][9] != 0 || cardDefs[boardMap[cursorRow * this.mapWidth + cursorCol]][4] >= 0 ) {

                                        enqueueMessage ( "不能移动到这里", -1, true );
                                        break;
                                    }
                                    // The old position's flag is cleared before the move.
                                    setFlag ( false, currentPlayer2, slots[currentPlayer2][0] );
                                    moveTo2 ( currentPlayer2, boardMap[cursorRow * this.mapWidth + cursorCol] );
                                    actionStep = 100;
                                    break;
                            }
                            break;
                    }
                    break;
                }
                switch ( actionStep ) {
                    case 0: //select a path to move to
                        enqueueMessage ( "请选择你要移动到的地方", -1, true );
                        actionTarget = pickRandomPath ( 0 );
                        setMode ( 2 );
                        actionStep = 1;
                        break;
                    case 1:
                        // moveToward returns true on arrival. Until then the step repeats each
                        // frame.
                        if ( moveToward ( cardDefs[actionTarget][1], cardDefs[actionTarget][2] ) ) {

                            setFlag ( false, currentPlayer2, slots[currentPlayer2][0] );
                            moveTo2 ( currentPlayer2, ( byte ) (actionTarget) );
                            actionStep = 100;
                        }
                        break;
                }
                break;

            case 2:
                switch ( actionStep ) {
                    case 0:
                        enqueueMessage ( "向一位玩家讨要金钱", -1, true );
                        actionStep = 1;
                        break;
                    case 1:
                        actionTarget = pickRandomPlayer ( 1 );
                        setMode ( 2 );
                        actionStep = 2;
                        break;
                    case 2:
                        if ( moveToward ( cardDefs[slots[actionTarget][0]][1], cardDefs[slots[actionTarget][0]][2] ) ) {
                            // About half of all draws are negative, so the request is refused
                            // roughly half the time.
                            if ( random.nextInt ( ) < 0 ) {
                                enqueueMessage ( "有钱也不给你", actionTarget, true );
                                actionStep = 100;
                                break;
                            } else {
                                enqueueMessage ( "下次别找我要拉!", actionTarget, true );
                                // The request takes a tenth of the target's cash by integer
                                // division, so 1234 gives 123. The three messages show in the
                                // order they are queued.
                                enqueueMessage ( "向" + cardNames[actionTarget] + "讨得" + (cash[actionTarget] / 10L) + "元", -1, true );
                                enqueueMessage ( "谢谢你，你真是我的再生父母!", currentPlayer2, true );
                                if ( payRent ( actionTarget, cash[actionTarget] / 10L, currentPlayer2 ) ) {

                                    spawnEffect ( ( byte ) 99, screenWidth >> 1, screenHeight >> 1 );
                                }
                                actionStep = 100;
                                break;
                            }
                        }
                        break;
                }
                break;
            case 3:
                switch ( actionStep ) {
                    case 0: //take 10 points from every other active player
                        enqueueMessage ( "向每位玩家收取10点点卷", -1, true );
                        // Starts at position 1, so cardOrder2[0] never pays.
                        for ( int wait_cnt2 = 1; wait_cnt2 < cardCount; wait_cnt2++ ) {
                            // Only balances above 10 pay, so a player holding exactly 10 keeps it.
                            if ( activePlayers[cardOrder2[wait_cnt2]] && cardOrder[cardOrder2[wait_cnt2]] > 10 ) {
                                cardOrder[cardOrder2[wait_cnt2]] -= 10;
                                cardOrder[type] += 10;
                            }
                        }
                        enqueueMessage ( "好满足哦！", type, true );
                        actionStep = 100;
                        break;
                    default:
                        break;
                }
                break;
        }
        if ( actionStep == 90 ) {
            if ( advanceWaitCounter ( 10 ) ) {
                actionStep = 100;
            }
        }
        if ( actionStep == 99 ) {
            actionStep = -1;
            phase = 0;
            changeDrawPoint2 ( -1, currentPlayer2 );
            actionTarget = 0;
            return false;
        }
        // Actions are driven as a per-frame state machine: step -1 queues the announcement, 100 is
        // done, 99 is cancelled and 90 waits. Step 100 stays set and removes 10 from cardUsage on
        // each call until it drops below zero, so a full bar of 86 takes nine calls (86, 76, …, 6,
        // then -4) before the action resets and returns true.
        if ( actionStep == 100 ) {
            cardUsage[currentPlayer2] -= 10;
            if ( cardUsage[currentPlayer2] < 0 ) {
                actionStep = -1;
                changeDrawPoint2 ( -1, currentPlayer2 );
                playerFinished[currentPlayer2] = false;
                cardUsage[currentPlayer2] = 0;
                actionTarget = 0;
                return true;
            }
        }
        return false;
    }
    final static int progress_bar_indican_h = 86;

    private void drawProgressBar ( int idx, Graphics g )
    {
        if ( ChecksumTable.codes[2] != checkCode2 ) {
            return;
        }
        int progress_bar_ix = 64;

        g.setClip ( 0, 0, screenWidth, screenHeight );
        if ( cardUsage[idx] < progress_bar_indican_h ) {
            g.setColor ( 0xff0000 );
            g.fillRect ( 164 + progress_bar_ix, screenHeight - 6 - progress_bar_indican_h, 6, progress_bar_indican_h );
            g.setColor ( 0xffff00 );
            if ( cardUsage[idx] > 0 ) {
                // The fill grows up from the bar's bottom. At 43 its top sits 43 pixels below the
                // bar's top and it is 43 pixels tall.
                g.fillRect ( 164 + progress_bar_ix, screenHeight - 6 - progress_bar_indican_h + (progress_bar_indican_h - cardUsage[idx]), 6, cardUsage[idx] );
            }
        }
        if ( cardUsage[idx] >= progress_bar_indican_h ) {
            // A full bar alternates red and yellow with the parity of blinkFrame.
            if ( blinkFrame % 2 == 0 ) {
                g.setColor ( 0xff0000 );
            } else {
                g.setColor ( 0xffff00 );
            }
            g.fillRect ( 164 + progress_bar_ix, screenHeight - 6 - progress_bar_indican_h, 6, progress_bar_indican_h );
        }

    }
}
