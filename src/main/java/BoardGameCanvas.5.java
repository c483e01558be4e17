import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Every public method first compares one of the _CHECK_CODE_n fields with ChecksumTable.VALUES[n].
 * On a mismatch it returns false, 0 or nothing and leaves the game state untouched.
 */
public class BoardGameCanvas extends FullCanvas implements Runnable {

    // integrity check values, compared against ChecksumTable.VALUES
    public static int _CHECK_CODE_0 = 19308;
    public static int _CHECK_CODE_1 = 56749;
    public static int _CHECK_CODE_2 = 9829;
    public static int _CHECK_CODE_3 = 52623;
    public static int _CHECK_CODE_4 = 44561;
    public static int _CHECK_CODE_5 = 11471;
    public static int _CHECK_CODE_6 = 60763;
    public static int _CHECK_CODE_7 = 33765;
    private boolean active = true;
    private Player musicPlayer;
    private final boolean playMusic;
    private byte gameMode;
    private byte gameLevel;
    private final boolean featureEnabled;
    private static final Font _GAME_FONT;
    private Random myRandom;
    private int _MAP_WIDTH;
    private int _MAP_HEIGHT;
    private byte _MAP_DATA[][];
    private short _SCREEN_WIDTH;
    private short _SCREEN_HEIGHT;
    public final int VIEW_COLUMNS;
    public final int VIEW_ROWS;
    private byte currentBlock;
    private boolean uiVisible;
    private byte cursorX;
    private byte cursorY;
    private byte showUIType;
    private final byte debugMessage;
    private byte stepsLeft;
    private boolean playerControlled;
    private byte currentPlayer;
    private byte playerStatus[];
    private byte playerData[][];
    private byte gameRound;
    private boolean playerActive[];
    private short gameDay;
    private final short startSpeedX[];
    private final short startSpeedY[];
    private long playerMoney[];
    private long playerSavings[];
    private int buildingCount[];
    private int cardPoints[];
    private byte cardCounts[][];
    private byte heldCardTypes[];
    private int heldCardCount;
    private byte pendingBuilding;
    private final byte playerCount;
    private byte menuState;
    private Image imageSets[][];
    public boolean messageShowing;
    public byte buildings[][];
    public final byte piece;
    public byte blocks[][];
    public boolean hasSave;
    public boolean eventActive;
    public byte eventStep;
    public byte eventBlock;
    public byte eventType;
    public byte movePhase;
    public String randomEventNames[];
    public int randomEventPool[];
    public int randomEvent;
    public int randomEventStep;
    public int randomEventBuilding;
    public int shopSelection;
    public int shopPlayer;
    public byte shopPage;
    public String shopItemLabels[];
    public String heldCardLabels[];
    public boolean effectPlaying;
    public byte shopCardTypes[];
    public int shopCardCount;
    public byte cameraX;
    public byte cameraY;
    public int eventTimer;
    public short calendarYear;
    public short calendarMonth;
    public short calendarDay;
    private boolean playerScoreFlags[];
    private int playerScores[];
    private final byte rewardCardPool[];
    public String cardNames[];
    public int cardPrices[];
    public String eventDialogs[][][];
    public String playerQuotes[][][];

    public boolean loadSaveHeader() {
        if (BoardGameCanvas._CHECK_CODE_5 != ChecksumTable.VALUES[5])
            return false;
        try {
            // Opening with create=true makes the store if it is absent, so a first run reaches the
            // empty branch below instead of throwing.
            RecordStore recStore = RecordStore.openRecordStore("baichi999", true);
            if(recStore.getNumRecords() > 0) {
                // getRecord returns its own byte array, which is why the store can be closed
                // before the bytes are parsed. Record IDs start at 1, so this is the first record
                // ever added.
                byte data[] = recStore.getRecord(1);
                recStore.closeRecordStore();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                // Only the leading mode byte is read here, to detect that a save exists. loadGame
                // reads the same record in full.
                gameMode = dis.readByte();
                hasSave = true;
                dis.close();
                bais.close();
                data = null;
                bais = null;
                dis = null;
                recStore = null;
                System.gc();
                return true;
            } else {
                enqueueMessage("\u6ca1\u6709\u8bb0\u5f55", -1, true);
                recStore.closeRecordStore();
                recStore = null;
                return false;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public boolean loadGame() {
        if (BoardGameCanvas._CHECK_CODE_7 != ChecksumTable.VALUES[7])
            return false;
        try {
            RecordStore recStore = RecordStore.openRecordStore("baichi999", true);
            if(recStore.getNumRecords() > 0) {
                byte data[] = recStore.getRecord(1);
                recStore.closeRecordStore();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                // The field order below must match the writer byte for byte. Any reordering shifts
                // every later value.
                gameMode = dis.readByte();
                gameLevel = dis.readByte();
                gameRound = dis.readByte();
                gameDay = dis.readShort();
                calendarYear = dis.readShort();
                calendarMonth = dis.readShort();
                calendarDay = dis.readShort();
                // The save always holds exactly 4 players, and each player's array lengths must
                // equal those used when saving.
                for(int z = 0; z < 4; z++) {
                    playerStatus[z] = dis.readByte();
                    playerActive[z] = dis.readBoolean();
                    playerMoney[z] = dis.readLong();
                    buildingCount[z] = dis.readInt();
                    cardPoints[z] = dis.readInt();
                    for(int zz = 0; zz < cardCounts[z].length; zz++) {
                        cardCounts[z][zz] = dis.readByte();
                    }
                    for(int zz = 0; zz < playerData[z].length; zz++) {
                        playerData[z][zz] = dis.readByte();
                    }
                }
                // Only owner, level and flag (columns 3, 4 and 5) of each building are saved. The
                // other columns come from the map data.
                for(int y = 0; y < buildings.length; y++) {
                    buildings[y][3] = dis.readByte();
                    buildings[y][4] = dis.readByte();
                    buildings[y][5] = dis.readByte();
                }
                // For each block only the piece slot (4) and column 9 are restored.
                for(int y = 0; y < blocks.length; y++) {
                    blocks[y][4] = dis.readByte();
                    blocks[y][9] = dis.readByte();
                }
                for(int z = 0; z < 4; z++) {
                    playerScores[z] = dis.readInt();
                    playerScoreFlags[z] = dis.readBoolean();
                }
                dis.close();
                bais.close();
                data = null;
                bais = null;
                dis = null;
                recStore = null;
                System.gc();
                return true;
            } else {
                enqueueMessage("\u6ca1\u6709\u8bb0\u5f55", -1, true);
                recStore.closeRecordStore();
                recStore = null;
                return false;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public boolean hasPieceAction(int type, byte whichPiece) {
        if (BoardGameCanvas._CHECK_CODE_1 != ChecksumTable.VALUES[1])
            return false;
        // A negative piece slot means the block holds no piece. Action 0 matches piece 0, action 1
        // matches piece 3, and any other pair is false.
        if (blocks[whichPiece][4] >= 0)
            switch(type) {
                case 0:
                    switch(blocks[whichPiece][4]) {
                        case 0:
                            return true;
                        default:
                    }
                    break;
                case 1:
                    switch(blocks[whichPiece][4]) {
                        case 3:
                            return true;
                        default:
                    }
                    break;
            }
        return false;
    }

    public void updateTurn() {
        if (BoardGameCanvas._CHECK_CODE_4 != ChecksumTable.VALUES[4])
            return;
        // eventStep 100 is the shared end state. The switch after this one clears the event only
        // once no message or effect is still showing.
        switch(eventType) {
            case 0:
                switch(eventStep) {
                    case 0:
                        stepsLeft = 0;
                        enqueueMessage(eventDialogs[0][1][currentPlayer], currentPlayer, true);
                        eventStep = 100;
                        break;
                }
                break;
            case 3:
                switch(eventStep) {
                    case 0:
                        stepsLeft = 0;
                        // The piece is taken off the block before the effect starts, so the block
                        // cannot trigger again while the event plays out.
                        blocks[eventBlock][4] = -1;
                        // Tiles are 16 pixels (<< 4), and the -2/-1 match the camera's minimum
                        // offsets. Example: block column 10, cameraX 3 gives (10-3-2+1)<<4 = 96.
                        spawnEffect(((byte) (100)),
                            (blocks[eventBlock][1] - cameraX - 2 + 1) << 4,
                            (blocks[eventBlock][2] - cameraY - 1) << 4);
                        eventStep = 1;
                        break;
                    case 1:
                        // Each step waits for the previous effect or message, so this method must
                        // be called every frame until eventStep reaches 100.
                        if(!effectPlaying) {
                            enqueueMessage(eventDialogs[3][1][currentPlayer], currentPlayer, true);
                            eventStep = 2;
                        }
                        break;
                    case 2:
                        if(!messageShowing) {
                            setFlag(false, currentPlayer, eventBlock);
                            playerData[currentPlayer][7] = 1;
                            playerData[currentPlayer][8] = 3;
                            moveTo2(currentPlayer,
                                    pendingBuilding);
                            eventStep = 100;
                        }
                        break;
                }
                break;
        }
        switch(eventStep) {
            default:
                break;
            case 100:
                if(!messageShowing && !effectPlaying)
                    selectPiece(false, eventBlock);
                break;
        }
    }

    public void selectPiece(boolean sh, byte whichPiece) {
        if (BoardGameCanvas._CHECK_CODE_1 != ChecksumTable.VALUES[1])
            return;
        // Any call restarts the event sequence at step 0.
        eventStep = 0;
        eventActive = sh;
        if (sh) {
            eventBlock = whichPiece;
            eventType = blocks[whichPiece][4];
            // A large timer value, set when an event starts.
            eventTimer = 9999;
        } else {
            eventBlock = -1;
            eventType = -1;
            // Closing an event consumes the piece on its block.
            blocks[whichPiece][4] = -1;
        }
    }

    public boolean assignPiece(byte type, byte whichPiece) {
        if (BoardGameCanvas._CHECK_CODE_5 != ChecksumTable.VALUES[5])
            return false;
        // The first argument is used as a block index. A piece is placed only on an empty slot
        // (-1) of a block whose column 9 is 0.
        if (type >= 0 && type < blocks.length && blocks[type][4] == -1
        && blocks[type][9] == 0) {
            blocks[type][4] = whichPiece;
            return true;
        }
        return false;
    }

    public void stepEvent(Graphics g) {
        if (BoardGameCanvas._CHECK_CODE_1 != ChecksumTable.VALUES[1])
            return;
        switch(movePhase) {
            default:
                break;
            case 0:
                // roll the dice
                stepsLeft = (byte) (Math.abs(myRandom.nextInt() % 6) + 1);
                movePhase++;
                npcJob(currentPlayer,
                        stepsLeft);
                break;
            case 1:
                // Only one tile is moved per frame, and only while no message or piece event is
                // active.
                if (!messageShowing && !eventActive && stepsLeft > 0) {
                    byte result = stepToNext();
                    // A result of 0 reacts only to action 0. A result of 1 also reacts to action
                    // 1, with action 0 checked first.
                    if (result == 0 && hasPieceAction(0, currentBlock))
                        selectPiece(true, currentBlock);
                    if (result == 1)
                        if (hasPieceAction(0, currentBlock))
                            selectPiece(true, currentBlock);
                        else if (hasPieceAction(1, currentBlock))
                            selectPiece(true, currentBlock);
                }
                if (!eventActive && !messageShowing && stepsLeft == 0)
                    movePhase = 2;
                break;
            case 2:
                // Phase 2 only spends one frame before the landing block is resolved.
                movePhase = 3;
                break;
            case 3:
                // Column 3 of a block is its kind. Kinds 0 to 2 carry a building index in column
                // 5, and building kinds 20 and 21 hand over to phases 4 and 5.
                switch(blocks[currentBlock][3]) {
                    case 0:
                    case 1:
                    case 2: {
                        byte building = blocks[currentBlock][5];
                        if (building >= 0 && building < buildings.length) {
                            if (buildings[building][0] == 20)
                                movePhase = 4;
                            else if (buildings[building][0] == 21)
                                movePhase = 5;
                            else
                                endStep();
                        } else
                            endStep();
                        break;
                    }
                    case 11: {
                        // random reward card
                        byte cardType = rewardCardPool[Math.abs(myRandom.nextInt()) % rewardCardPool.length];
                        giveCard(currentPlayer, cardType);
                        spawnEffect((byte) 80, ((cursorX - cameraX - 2) << 4) + 9, ((cursorY - cameraY - 1) << 4) - 60);
                        enqueueMessage(new StringBuffer().append("\u5f97\u5230").append(cardNames[cardType]).toString(), -1, true);
                        enqueueMessage(playerQuotes[currentPlayer][0][Math.abs(myRandom.nextInt()) % playerQuotes[currentPlayer][0].length], currentPlayer, true);
                        endStep();
                        break;
                    }
                    case 12: {
                        // random card points, 10 to 50
                        int points = (Math.abs(myRandom.nextInt()) % 5 + 1) * 10;
                        cardPoints[currentPlayer] += points;
                        enqueueMessage(new StringBuffer().append("\u5f97\u5230\u70b9\u5377").append(points).append("\u70b9")
                                .toString(), -1, true);
                        enqueueMessage(playerQuotes[currentPlayer][0][Math.abs(myRandom.nextInt()) % playerQuotes[currentPlayer][0].length], currentPlayer, true);
                        endStep();
                        break;
                    }
                    case 13:
                        // A controlled player gets the shop menu and endStep is not called here.
                        // Otherwise the purchase is automatic and the step ends at once.
                        if (playerControlled) {
                            openCardShop(currentPlayer);
                            break;
                        }
                        autoBuyCards(currentPlayer);
                        endStep();
                        break;
                    case 14:
                        // This runs again on each frame and only ends the step once the random
                        // event reports completion.
                        if (runRandomEvent(currentPlayer))
                            endStep();
                        break;
                    default:
                        endStep();
                        debugPrint("playerComplete() in default");
                        break;
                }
                break;
            case 4:
                handleBuildingEvent(g, 20, currentBlock);
                break;
            case 5:
                handleBuildingEvent(g, 21, currentBlock);
                break;
        }
    }

    public void autoBuyCards(int player) {
        if (BoardGameCanvas._CHECK_CODE_3 != ChecksumTable.VALUES[3])
            return;
        collectCards(-1);
        for (int i = 0; i < shopCardCount; i++) {
            // A card is bought only while the points strictly exceed its price. With 100 points a
            // 100-point card is skipped. If giveCard refuses the card, nothing is charged.
            if (cardPoints[player] - cardPrices[shopCardTypes[i]] > 0 && giveCard(player, shopCardTypes[i]))
                cardPoints[player] -= cardPrices[shopCardTypes[i]];
        }
    }

    public int pickRandomEvent(int player) {
        if (BoardGameCanvas._CHECK_CODE_6 != ChecksumTable.VALUES[6])
            return 0;
        int lastEvent = -1;
        // draw until an event fits the player's situation
        while (true) {
            int event = randomEventPool[Math.abs(myRandom.nextInt()) % randomEventPool.length];
            switch (event) {
                case 0:
                case 4:
                case 6:
                case 8:
                case 9:
                    return event;
                case 1:
                case 2:
                case 3:
                case 7:
                    // Events 1, 2, 3 and 7 take away a building, so the player must own one.
                    if (buildingCount[player] <= 0)
                        continue;
                    return event;
                case 5:
                    if (buildingCount[player] <= 0)
                        continue;
                    // Event 5 additionally needs a kind-21 building owned by the player with
                    // column 5 set to 1. playRandomEvent searches for the same condition.
                    for (int i = 0; i < buildings.length; i++) {
                        if (buildings[i][3] == player && buildings[i][0] == 21 && buildings[i][5] == 1)
                            return event;
                    }
                    continue;
                default:
                    continue;
            }
        }
    }

    public boolean runRandomEvent(int player) {
        if (BoardGameCanvas._CHECK_CODE_0 != ChecksumTable.VALUES[0])
            return false;
        if (!messageShowing && !effectPlaying) {
            // randomEventStep -1 means no event is running. The first call only picks and
            // announces the event, and returns false.
            if (randomEventStep == -1) {
                randomEvent = pickRandomEvent(player);
                enqueueMessage(randomEventNames[randomEvent], -1, true);
                randomEventStep = 0;
                randomEventBuilding = -1;
                return false;
            }
            // Steps advance only when no message or effect is showing, one step per call.
            return playRandomEvent(player, randomEvent);
        }
        return false;
    }

    public boolean playRandomEvent(int player, int event) {
        if (BoardGameCanvas._CHECK_CODE_6 != ChecksumTable.VALUES[6])
            return false;
        switch (event) {
            case 0:
            case 9:
                switch (randomEventStep) {
                    case 0:
                        switch (event) {
                            case 0:
                                // Events 0 and 9 charge 3000 and 5000. The effect is shown only
                                // when payRent reports true.
                                if (payRent(player, 3000L, -1))
                                    spawnEffect((byte) 99, _SCREEN_WIDTH >> 1, _SCREEN_HEIGHT >> 1);
                                break;
                            case 9:
                                if (payRent(player, 5000L, -1))
                                    spawnEffect((byte) 99, _SCREEN_WIDTH >> 1, _SCREEN_HEIGHT >> 1);
                                break;
                            default:
                                break;
                        }
                        enqueueMessage(playerQuotes[player][1][Math.abs(myRandom.nextInt()) % playerQuotes[player][1].length], player, true);
                        randomEventStep = 1;
                        break;
                    case 1:
                        randomEventStep = 100;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 7:
                switch (randomEventStep) {
                    case 0: {
                        int found = 0;
                        int i;
                        // first building owned by the player
                        for (i = 0; i < buildings.length; i++) {
                            if (buildings[i][3] == player) {
                                randomEventBuilding = i;
                                randomEventStep = 1;
                                setFocusMode(2);
                                break;
                            }
                        }
                        // pickRandomEvent picks these events only when buildingCount is positive,
                        // so this search expects a match. It depends on buildingCount agreeing
                        // with the owners stored in buildings.
                        if (i == buildings.length) {
                            debugPrint("error in whichRndBuild = i;");
                            System.exit(0);
                        }
                        break;
                    }
                    case 1:
                        // moveCursorTo moves one tile per call, so this step repeats until the
                        // cursor reaches the building.
                        if (moveCursorTo(buildings[randomEventBuilding][1], buildings[randomEventBuilding][2]))
                            randomEventStep = 2;
                        break;
                    case 2:
                        if (event == 1)
                            spawnEffect((byte) 101, ((buildings[randomEventBuilding][1] - cameraX - 2) << 4) - 52,
                                    ((buildings[randomEventBuilding][2] - cameraY - 1) << 4) - 72);
                        if (event == 3)
                            spawnEffect((byte) 100, (buildings[randomEventBuilding][1] - cameraX - 2 + 1) << 4,
                                    (buildings[randomEventBuilding][2] - cameraY - 1) << 4);
                        randomEventStep = 3;
                        break;
                    case 3:
                        // the building loses its owner
                        buildings[randomEventBuilding][3] = -1;
                        buildings[randomEventBuilding][4] = 0;
                        buildings[randomEventBuilding][5] = -1;
                        buildingCount[player]--;
                        enqueueMessage(playerQuotes[player][1][Math.abs(myRandom.nextInt()) % playerQuotes[player][1].length], player, true);
                        randomEventStep = 4;
                        break;
                    case 4:
                        focusOnPlayer(-1, player);
                        randomEventStep = 100;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
            case 6:
            case 8:
                switch (randomEventStep) {
                    case 0:
                        switch (event) {
                            case 4:
                                // Events 4, 6 and 8 add 5000, 3000 and 10000 with no upper limit.
                                playerMoney[player] += 5000L;
                                break;
                            case 6:
                                playerMoney[player] += 3000L;
                                break;
                            case 8:
                                playerMoney[player] += 10000L;
                                break;
                            default:
                                break;
                        }
                        enqueueMessage(playerQuotes[player][0][Math.abs(myRandom.nextInt()) % playerQuotes[player][0].length], player, true);
                        randomEventStep = 1;
                        break;
                    case 1:
                        randomEventStep = 100;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (randomEventStep) {
                    case 0: {
                        int found = 0;
                        int i;
                        for (i = 0; i < buildings.length; i++) {
                            if (buildings[i][3] == player && buildings[i][0] == 21 && buildings[i][5] == 1) {
                                randomEventBuilding = i;
                                randomEventStep = 1;
                                setFocusMode(2);
                                break;
                            }
                        }
                        if (i == buildings.length) {
                            debugPrint("error in whichRndBuild = i;");
                            System.exit(0);
                        }
                        break;
                    }
                    case 1:
                        if (moveCursorTo(buildings[randomEventBuilding][1], buildings[randomEventBuilding][2])) {
                            randomEventStep = 2;
                            enqueueMessage(playerQuotes[player][1][Math.abs(myRandom.nextInt()) % playerQuotes[player][1].length], player, true);
                        }
                        break;
                    case 2:
                        if (payRent(player, 2000L, -1))
                            spawnEffect((byte) 99, _SCREEN_WIDTH >> 1, _SCREEN_HEIGHT >> 1);
                        focusOnPlayer(-1, player);
                        randomEventStep = 100;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Step 100 is the end state for every event. It resets the state so the next call to
        // runRandomEvent picks a new event.
        if (randomEventStep == 100) {
            randomEventBuilding = -1;
            randomEventStep = -1;
            return true;
        }
        return false;
    }

    // moves the cursor one tile toward (x, y), keeping the view inside the map
    public boolean moveCursorTo(int x, int y) {
        if (BoardGameCanvas._CHECK_CODE_2 != ChecksumTable.VALUES[2])
            return false;
        // Each axis moves at most one tile per call, and the camera follows the cursor by the same
        // amount.
        if (cursorX > x) {
            cursorX--;
            cameraX--;
        }
        if (cursorX < x) {
            cursorX++;
            cameraX++;
        }
        if (cursorY > y) {
            cursorY--;
            cameraY--;
        }
        if (cursorY < y) {
            cursorY++;
            cameraY++;
        }
        // The camera stays within -2..(_MAP_WIDTH - 2 - VIEW_COLUMNS). Example: width 30 and 11
        // columns give at most 17. The cursor itself is not clamped.
        if (cameraX < -2)
            cameraX = -2;
        if (cameraY < -1)
            cameraY = -1;
        if (cameraX + 2 + VIEW_COLUMNS > _MAP_WIDTH)
            cameraX = (byte) (_MAP_WIDTH - 2 - VIEW_COLUMNS);
        if (cameraY + 1 + VIEW_ROWS > _MAP_HEIGHT)
            cameraY = (byte) (_MAP_HEIGHT - 1 - VIEW_ROWS);
        // True only once both coordinates equal the target. Callers poll this until then.
        return cursorX == x && cursorY == y;
    }

    public void openCardShop(int player) {
        if (BoardGameCanvas._CHECK_CODE_5 != ChecksumTable.VALUES[5])
            return;
        shopPage = 0;
        shopSelection = 0;
        shopPlayer = player;
        menuState = 5;
        // With -1 this fills shopCardTypes and shopCardCount with the cards on sale. The shop
        // labels are built from that list before collectCards(shopPlayer) refills the held list.
        collectCards(-1);
        if (shopCardCount > 0) {
            for (int i = 0; i < shopCardCount; i++) {
                // shopItemLabels must hold at least shopCardCount entries.
                shopItemLabels[i] = new StringBuffer().append(cardNames[shopCardTypes[i]]).append(" ").append(cardPrices[shopCardTypes[i]]).toString();
            }
        } else {
            enqueueMessage("\u4e70\u5361\u7247\u51fa\u9519", -1, true);
        }
        collectCards(shopPlayer);
        if (heldCardCount > 0) {
            for (int i = 0; i < heldCardCount; i++) {
                // Each held card is labelled with its count for this player, for example name×2.
                heldCardLabels[i] = new StringBuffer().append(cardNames[heldCardTypes[i]]).append("\u00d7").append(cardCounts[shopPlayer][heldCardTypes[i]])
                        .toString();
            }
        }
    }

    public void refreshShopLists(int action, int index) {
        if (BoardGameCanvas._CHECK_CODE_3 != ChecksumTable.VALUES[3])
            return;
        switch (action) {
            case 0:
                // remove the bought card from the shop list
                for (int i = index; i + 1 < shopCardCount; i++) {
                    shopCardTypes[i] = shopCardTypes[i + 1];
                    shopItemLabels[i] = shopItemLabels[i + 1];
                }
                shopCardCount--;
                // The held list is rebuilt after every purchase, so the counts in the labels
                // include the new card.
                collectCards(shopPlayer);
                if (heldCardCount > 0) {
                    for (int i = 0; i < heldCardCount; i++) {
                        heldCardLabels[i] = new StringBuffer().append(cardNames[heldCardTypes[i]]).append("\u00d7").append(cardCounts[shopPlayer][heldCardTypes[i]])
                                .toString();
                    }
                }
                break;
            case 1:
                collectCards(shopPlayer);
                if (heldCardCount > 0) {
                    for (int i = 0; i < heldCardCount; i++) {
                        heldCardLabels[i] = new StringBuffer().append(cardNames[heldCardTypes[i]]).append("\u00d7").append(cardCounts[shopPlayer][heldCardTypes[i]])
                                .toString();
                    }
                }
                break;
            default:
                break;
        }
    }
}
