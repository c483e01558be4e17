import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class BoardGameCanvas extends FullCanvas implements Runnable {
    private static final int lineHeight;

    private byte[] cardOrder2;
    private byte[] cardIds;
    private byte[][] cardCounts;
    private int[] cardOrder;
    public static int checkCode0 = 0x4b6c; // 验证码0
    public static int checkCode3 = 0xcd8f; // 验证码3
    public static int checkCode4 = 0xae11; // 验证码4
    public static int checkCode5 = 0x2ccf; // 验证码5
    public static int checkCode7 = 0x83e5; // 验证码7
    public String[] cardNames, cardNames2;
    public String[] buildingNames;
    public String[] cardLines;
    public boolean dirty;
    public boolean commandFlag;
    public int keyAction;//当前事件
    public boolean[] detailLoaded,cardUsed;
    public String playerName;
    public boolean busy;
    public int timer,menuCursor;
    public String helpText, itemTypeNames[], helpMenuItems[];
    public byte fade, dirX, cardMode, optionIndex;
    public int hiScore, dirY;
    public byte[] boardMap;
    public short year, month, day;
    private final short baseSpeedY[];

    private boolean firstPaint = true;
    private Player player;
    private final boolean soundEnabled;
    private byte animFrame;
    private byte cardCount;
    private final boolean musicEnabled;
    private Random random;
    private int mapWidth;
    private byte[][] mapData;
    private short screenWidth;
    private short screenHeight;
    private byte activeIndex;
    private boolean paused;
    private byte cursorCol;
    private byte cursorRow;
    private byte actionIndex;
    private final byte tileSize;
    private boolean animating;
    private byte currentPlayer2;
    private byte[][] slots;
    private byte difficulty;
    private boolean[] activePlayers;
    private short bonus;
    private long[] cash;
    private long[] levelCosts;
    private int[] buildCount;
    private int bossHp;
    private final byte maxLevel;
    private byte phase;
    private byte lastAction;
    private final byte boardSize;
    private Image backgroundImage2;
    private Image[] bulletImages;
    private Image overlayImage;
    private boolean[] playerFinished;
    private int[] cardUsage;
    public byte[][] buildings;
    public byte[][] cardDefs;
    public final boolean[] flags;
    public int gameTime;
    public int keyCode2;
    public String[][][] actionPrompts;

    /**
     * Picks a card for the CPU player `who` and returns its id, or -1 when no card fits. It
     * returns 0 without choosing when checkCode0 differs from ChecksumTable.codes[0]. It also sets
     * the target the card will use: hiScore holds a board cell for cards 3, 6 and 7, and dirY
     * holds a building index for card 10.
     */
    public byte selectCpuCard(int who) {
        if (checkCode0 != ChecksumTable.codes[0]) {
            return 0;
        }
        byte r = -1;
        shuffleSlots(who);
        if (bossHp > 0) {
            dirY = -1;
            hiScore = -1;
            dirX = -1;
            // After shuffleSlots, bossHp is read as the number of entries in cardIds to draw from.
            // The loop makes bossHp * cardNames2.length + 1 random draws, so 3 held kinds with 12
            // names gives 37 tries. It stops at the first draw that sets r.
            for (int m = bossHp * cardNames2.length / 1; m >= 0; m--) {
                byte n = cardIds[Math.abs(random.nextInt()) % bossHp];
                // A drawn card is only considered when its flags entry is set.
                if (flags[n]) {
                    switch (n) {
                        case 3:
                            // Card 3 is tried on 2 draws in 10. It searches 1 to 6 cells away for
                            // a cell whose fields 9 and 4 are 0 and -1.
                            if (Math.abs(random.nextInt()) % 10 < 2) {
                                int from = 1, to = 6, b;
                                for (b = from; b <= to; b++) {
                                    int nextId;
                                    if (slots[who][1] == 0) {
                                        nextId = activeIndex - b;
                                        // A backward step past cell 0 wraps to the end of the
                                        // board. With 40 cells, activeIndex 2 and b 5 give -3,
                                        // which becomes 37.
                                        if (nextId < 0) {
                                            nextId = cardDefs.length + nextId;
                                        }
                                    } else {
                                        nextId = (activeIndex + b) % cardDefs.length;
                                    }
                                    if (nextId < 0 || nextId >= cardDefs.length) {
                                        debugPrintLine("error 3 in cpuSelectCard(int who)");
                                        System.exit(0);
                                    }
                                    if (cardDefs[nextId][9] == 0 && cardDefs[nextId][4] == -1) {
                                        r = n;
                                        hiScore = nextId;
                                        break;
                                    }
                                }
                            }
                            break;
                        case 4:
                            // Field 5 of the current cell is a building index. Card 4 qualifies
                            // only when that building is type 20, owned by `who`, and its level in
                            // field 4 is below the last index of levelCosts.
                            byte owner = cardDefs[activeIndex][5];
                            if (owner >= 0 && owner < buildings.length) {
                                if (buildings[owner][0] == 20 && buildings[owner][3] == who &&
                                        buildings[owner][4] < levelCosts.length - 1) {
                                    r = 4;
                                }
                            }
                            break;
                        case 5:
                            // Card 5 is chosen on about 1 draw in 10.
                            if (Math.abs(random.nextInt()) % 10 == 0) {
                                r = 5;
                            }
                            break;
                        case 6: {
                            // Card 6 searches 1 to 7 cells away for a cell whose field 4 is 3. In
                            // this case a direction value of 1 in slots[who][1] selects the
                            // backward search.
                            int from = 1, to = 7, b;
                            for (b = from; b <= to; b++) {
                                int nextId;
                                if (slots[who][1] == 1) {
                                    nextId = activeIndex - b;
                                    if (nextId < 0) {
                                        nextId = cardDefs.length + nextId;
                                    }
                                } else {
                                    nextId = (activeIndex + b) % cardDefs.length;
                                }
                                if (nextId < 0 || nextId >= cardDefs.length) {
                                    debugPrintLine("error 3 in cpuSelectCard(int who)");
                                    System.exit(0);
                                }
                                if (cardDefs[nextId][4] == 3) {
                                    r = n;
                                    hiScore = nextId;
                                    break;
                                }
                            }
                            break;
                        }
                        case 7:
                            // Card 7 scans an 11-cell window centred on the current cell and skips
                            // the current cell itself.
                            for (int b = -5; b <= 5; b++) {
                                // Java's % keeps the sign of the left operand, so a negative b
                                // gives a negative remainder, and adding the board length corrects
                                // it. With activeIndex 1 and b -3, the result is length - 2.
                                int nextId = (activeIndex + b) % cardDefs.length;
                                if (nextId < 0) {
                                    nextId = cardDefs.length + nextId;
                                }
                                if (nextId < 0 || nextId >= cardDefs.length) {
                                    debugPrintLine("error 3 in cpuSelectCard(int who)");
                                    System.exit(0);
                                }
                                if (nextId != activeIndex) {
                                    // findValidTargets fills cardUsed. Entry 0 must be set, and
                                    // entry i3 stands for player i3 - 1, who must have status 0 in
                                    // slots[...][7].
                                    findValidTargets(cardDefs[nextId][1], cardDefs[nextId][2]);
                                    if (!cardUsed[0]) {
                                        continue;
                                    }
                                    for (int i3 = 1; i3 < cardUsed.length; i3++) {
                                        if (!cardUsed[i3]) {
                                            continue;
                                        }
                                        if(slots[i3-1][7] != 0) {
                                            continue;
                                        }
                                        r = n;
                                        hiScore = nextId;
                                        // Returns at once, because a plain break would only leave
                                        // the inner loop.
                                        return r;
                                    }
                                }
                            }
                            break;
                        case 10:
                            // Card 10 needs a type 20 or 21 building owned by another player. An
                            // owner below 0 counts as unowned.
                            owner = cardDefs[activeIndex][5];
                            if (owner >= 0 && owner < buildings.length &&
                                    (buildings[owner][0] == 20 || buildings[owner][0] == 21)) {
                                if (buildings[owner][3] >= 0 && buildings[owner][3] != who) {
                                    r = 10;
                                    dirY = owner;
                                }
                            }
                            break;
                    }
                }
                if (r >= 0) {
                    break;
                }
            }
        }
        return r;
    }

    /**
     * Runs one frame of the card chosen in dirX as a small state machine on timer. -1 means not
     * yet announced, and 0 to 2 are the card's own steps. 100 means finished, and the block at the
     * end then clears every card field and returns to phase 3.
     */
    public void updateTurn(Graphics g) {
        if (checkCode4 != ChecksumTable.codes[4]) {
            return;
        }
        // Nothing advances while busy or dirty is set, so each step waits for those to clear.
        if (busy || dirty) {
            return;
        }
        if (timer == -1) {
            // The first call only queues the announcement for the current player. The card's
            // effect starts on the next call.
            enqueueMessage(actionPrompts[dirX][0][currentPlayer2], currentPlayer2, true);
            timer = 0;
            return;
        }
        switch (dirX) {
            case 3:
                switch (timer) {
                    case 0:
                        if (keyCode2 < 0) {
                            setMode(2);
                        } else if (moveToward(cardDefs[hiScore][1], cardDefs[hiScore][2])) {
                            if (canUseCardAt(boardMap[(cursorRow * mapWidth) + cursorCol], (byte) 3)) {
                                timer = 1;
                                removeCard2(currentPlayer2, dirX);
                            } else {
                                timer = 1;
                                enqueueMessage(cardNames2[dirX] + "不能在此添加", -1, true);
                            }
                        }
                        break;
                    case 1:
                        // Holds for 10 frames after the effect before the card is closed.
                        menuCursor++;
                        if (menuCursor >= 10) {
                            setMode(-1, currentPlayer2);
                            timer = 100;
                            menuCursor = 0;
                        }
                        break;
                }
                break;

            case 4: {
                // Card 4 clears timer and dirX itself and returns before the timer 100 block.
                // hiScore, dirY and menuCursor are therefore left as they were.
                phase = 3;
                cardMode = 1;
                actionIndex = 0;
                removeCard2(currentPlayer2, dirX);
                timer = -1;
                dirX = -1;
                return;
            }
            case 5:
                toggleSlot(currentPlayer2);
                setMode(-1, currentPlayer2);
                removeCard2(currentPlayer2, dirX);
                timer = 100;
                break;
            case 6:
                switch (timer) {
                    case 0:
                        if (keyCode2 < 0) {
                            setMode(1);
                        } else {
                            // Result 0 and result 1 both clear field 4 of the current cell. Only
                            // result 1 uses up the card and moves on to the wait step.
                            byte result = stepToNext();
                            switch (result) {
                                case 0:
                                    cardDefs[activeIndex][4] = -1;
                                    break;
                                case 1:
                                    cardDefs[activeIndex][4] = -1;
                                    removeCard2(currentPlayer2, dirX);
                                    timer = 1;
                                    break;
                            }
                        }
                        break;
                    case 1:
                        menuCursor++;
                        if (menuCursor >= 10) {
                            setMode(-1, currentPlayer2);
                            timer = 100;
                            menuCursor = 0;
                        }
                        break;
                }
                break;
            case 7:
                switch (timer) {
                    case 0:
                        if (keyCode2 < 0) {
                            setMode(2);
                        } else if (moveToward(cardDefs[hiScore][1], cardDefs[hiScore][2])) {
                            timer = 1;
                        }
                        break;
                    case 1:
                        boolean ok = false;

                        // Bits 1, 2, 4 and 8 of field 9 in the target cell stand for players 0 to
                        // 3. Each marked player other than the current one, whose status is 0, is
                        // charged a fifth of their cash. The division is integer division, so 1234
                        // gives 246.
                        if (boardMap[(cursorRow * mapWidth) + cursorCol] >= 0 &&
                                boardMap[(cursorRow * mapWidth) + cursorCol] < cardDefs.length) {
                            if ((cardDefs[boardMap[(cursorRow * mapWidth) + cursorCol]][9] & 1) == 1 && slots[0][7] == 0 && currentPlayer2 != 0) {
                                enqueueMessage("收取" + cardNames[0] + cash[0] / 5 + "元", -1, true);
                                // Holding card 8 cancels the charge, and that card is spent
                                // instead through applyCard.
                                if (hasStock(0, 8)) {
                                    enqueueMessage("免费卡生效", -1, true);
                                    applyCard(0, 8);
                                } else {
                                    if (payRentCheck(0, cash[0] / 5, currentPlayer2)) {
                                        spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                    }
                                    enqueueMessage(actionPrompts[dirX][1][0], 0, true);
                                }
                                ok = true;
                            }
                            if ((cardDefs[boardMap[(cursorRow * mapWidth) + cursorCol]][9] & 2) == 2 && slots[1][7] == 0 && currentPlayer2 != 1) {
                                enqueueMessage("收取" + cardNames[1] + cash[1] / 5 + "元", -1, true);
                                if (hasStock(1, 8)) {
                                    enqueueMessage("免费卡生效", -1, true);
                                    applyCard(1, 8);
                                } else {
                                    if (payRentCheck(1, cash[1] / 5, currentPlayer2)) {
                                        spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                    }
                                    enqueueMessage(actionPrompts[dirX][1][1], 1, true);
                                }
                                ok = true;
                            }
                            if ((cardDefs[boardMap[(cursorRow * mapWidth) + cursorCol]][9] & 4) == 4 && slots[2][7] == 0 && currentPlayer2 != 2) {
                                enqueueMessage("收取" + cardNames[2] + cash[2] / 5 + "元", -1, true);
                                if (hasStock(2, 8)) {
                                    enqueueMessage("免费卡生效", -1, true);
                                    applyCard(2, 8);
                                } else {
                                    if (payRentCheck(2, cash[2] / 5, currentPlayer2)) {
                                        spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                    }
                                    enqueueMessage(actionPrompts[dirX][1][2], 2, true);
                                }
                                ok = true;
                            }
                            if ((cardDefs[boardMap[(cursorRow * mapWidth) + cursorCol]][9] & 8) == 8 && slots[3][7] == 0 && currentPlayer2 != 3) {
                                enqueueMessage("收取" + cardNames[3] + cash[3] / 5 + "元", -1, true);
                                if (hasStock(3, 8)) {
                                    enqueueMessage("免费卡生效", -1, true);
                                    applyCard(3, 8);
                                } else {
                                    if (payRentCheck(3, cash[3] / 5, currentPlayer2)) {
                                        spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                    }
                                    enqueueMessage(actionPrompts[dirX][1][3], 3, true);
                                }
                                ok = true;
                            }
                        }
                        // The card is used up only when at least one player was charged. Otherwise
                        // it is kept, and the turn still goes on to the wait step.
                        if (ok) {
                            timer = 2;
                            removeCard2(currentPlayer2, dirX);
                        } else {
                            timer = 2;
                            enqueueMessage(cardNames2[dirX] + "不能在此使用", -1, true);
                        }
                        break;
                    case 2:
                        if (advanceWaitCounter(10)) {
                            setMode(-1, currentPlayer2);
                            timer = 100;
                        }
                        break;
                }
                break;
            case 10:
                // Moves one building from the old owner's count to the current player. The old
                // owner index in field 3 must be a valid player index, which selectCpuCard checks
                // on the CPU path.
                buildCount[buildings[dirY][3]]--;
                buildings[dirY][3] = currentPlayer2;
                buildCount[currentPlayer2]++;
                // A level 0 building is raised to level 1 when taken over.
                if (buildings[dirY][4] == 0) {
                    buildings[dirY][4]++;
                }
                if (buildings[dirY][0] == 21) {
                    // A type 21 building also gets a new random index into buildingNames in field
                    // 5.
                    buildings[dirY][5] = (byte)(Math.abs(random.nextInt()) % buildingNames.length);
                }
                removeCard2(currentPlayer2, dirX);
                timer = 100;
                break;
        }
        if (timer == 100) {
            setMode(-1);
            timer = -1;
            dirX = -1;
            dirY = -1;
            hiScore = -1;
            menuCursor = 0;
            cardMode = 0;
            phase = 3;
        }
    }

    /**
     * Returns true once every `limit` calls and resets the shared counter. With limit 10, the
     * tenth call returns true. gameTime is shared, so other users of it move the count too.
     */
    public boolean advanceWaitCounter(int limit) {
        if (checkCode3 != ChecksumTable.codes[3]) {
            return false;
        }
        gameTime++;
        if (gameTime >= limit) {
            gameTime = 0;
            return true;
        }
        return false;
    }

    private void handleSelection(Graphics g) {
        if (checkCode4 != ChecksumTable.codes[4]) {
            return;
        }
        // 特殊情况
        if (checkSpecialRoll(currentPlayer2)) {
            phase = 6;
            return;
        }

        byte n = 0;
        if (animating) {
            // 玩家
            n = drawMenu(true, g, itemTypeNames.length, itemTypeNames, 2, 24, 46, false, false);
        } else {
            // CPU
            dirX = selectCpuCard(currentPlayer2);
            // For the CPU, the menu result is faked: 1 when a card was chosen and 0 when none was.
            if ((dirX < 0)) {
                n = 0;
            } else {
                n = 1;
            }
        }
        // Only results 0 and 1 leave the menu and go to phase 3 or 4 (n + 3). Any other result
        // means the menu is still open, and only the soft keys are handled.
        if ((n != 0) && (n != 1)) {
            switch (keyAction) {
                case (FullCanvas.KEY_SOFTKEY2):
                    commandFlag = false;
                    phase = 2;
                    keyAction = 9999;
                    break;
                case (FullCanvas.KEY_SOFTKEY1):
                    commandFlag = false;
                    phase = 1;
                    keyAction = 9999;
                    break;
            }
        } else {
            phase = (byte)(n + 3);
            cardMode = 0;
        }
    }

    // 显示玩家详情
    public void drawCardDetail(Graphics g) {
        if (checkCode5 != ChecksumTable.codes[5]) {
            return;
        }
        // Each text row sits lineHeight + HGAP below the previous one, starting under the player
        // image.
        int l = 6, t = 8, HGAP = 3;
        g.setClip(0, 0, screenHeight, screenHeight);
        g.drawImage(backgroundImage2, 0, 0, Graphics.TOP | Graphics.LEFT);

        // fade indexes cardOrder2, which maps the page order to a player index.
        g.drawImage(bulletImages[cardOrder2[fade]], l + 35, t, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        playerName = "状态:";
        switch (slots[cardOrder2[fade]][7]) {
            case 0:
                playerName += "行走中";
                break;
            case 1:
                playerName += "住院中";
                break;
            case 2:
                playerName += "坐牢中";
                break;
            case 3:
                playerName += "住旅馆中";
                break;
        }
        playerName += "还剩" + slots[cardOrder2[fade]][8] + "天";
        g.drawString(cardNames[cardOrder2[fade]], l + 35 + bulletImages[cardOrder2[fade]].getWidth() + 5, t + lineHeight, Graphics.LEFT | Graphics.TOP);
        g.drawString("金钱:" + cash[cardOrder2[fade]], l, t + HGAP + bulletImages[cardOrder2[fade]].getHeight(), Graphics.LEFT | Graphics.TOP);
        g.drawString("房屋:" + buildCount[cardOrder2[fade]], l, t + (lineHeight + HGAP) * 1 + bulletImages[cardOrder2[fade]].getHeight(), Graphics.LEFT | Graphics.TOP);
        g.drawString("点卷:" + cardOrder[cardOrder2[fade]], l, t + (lineHeight + HGAP) * 2 + bulletImages[cardOrder2[fade]].getHeight(), Graphics.LEFT | Graphics.TOP);
        g.drawString("物价指数:" + bonus, l, t + (lineHeight + HGAP) * 3 + bulletImages[cardOrder2[fade]].getHeight(), Graphics.LEFT | Graphics.TOP);

        // 拥有的卡片
        if (!detailLoaded[cardOrder2[fade]]) {
            detailLoaded[cardOrder2[fade]] = true;
            shuffleSlots(cardOrder2[fade]);
            if (bossHp > 0) {
                for (int i4 = 0; i4 < bossHp; i4++) {
                    cardLines[i4] = cardNames2[cardIds[i4]] + "×" + cardCounts[cardOrder2[fade]][cardIds[i4]];
                }
            } else {
                // With no cards, a single placeholder row is used so that the menu still has one
                // entry to draw.
                bossHp = 1;
                cardLines[0] = "没有卡片";
            }
        }
        drawMenu(true, g, bossHp, cardLines, 2, l, t + (lineHeight + HGAP) * 4 + bulletImages[cardOrder2[fade]].getHeight(), false, false);
        drawFrameImages(g, 19, 21, 136, 21, true);
        drawSoftKeys(g, "", "返回", 0);
        switch (keyAction) {
            // 返回
            case (FullCanvas.KEY_SOFTKEY2):
                commandFlag = false;
                detailLoaded[cardOrder2[fade]] = false;
                fade = 0;
                phase = 0;
                keyAction = 9999;
                break;
            // 向前翻
            case (FullCanvas.KEY_RIGHT_ARROW):
                commandFlag = false;
                detailLoaded[cardOrder2[fade]] = false;
                // Pages forward with wrap-around and skips inactive players. At least one player
                // must be active, or this loop never ends.
                for (; ; ) {
                    fade++;
                    if (fade == cardCount) {
                        fade = 0;
                    }
                    if (activePlayers[cardOrder2[fade]]) {
                        break;
                    }
                }
                keyAction = 9999;
                break;
            // 向后翻
            case (FullCanvas.KEY_LEFT_ARROW):
                commandFlag = false;
                detailLoaded[cardOrder2[fade]] = false;
                for (; ; ) {
                    fade--;
                    if (fade < 0) {
                        fade = (byte)(cardCount - 1);
                    }
                    if (activePlayers[cardOrder2[fade]]) {
                        break;
                    }
                }
                keyAction = 9999;
                break;
        }
    }

    // 显示设置
    public void drawOptions(Graphics g) {
        if (checkCode3 != ChecksumTable.codes[3]) {
            return;
        }
        switch (lastAction) {
            case 0: {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Rows are 20 pixels apart starting at y 40, and the selected row is drawn in red.
                for (byte i = 0; i < helpMenuItems.length; i++) {
                    g.setColor(0xffffff);
                    if (i == optionIndex) {
                        g.setColor(0xff0000);
                    }
                    g.drawString(helpMenuItems[i], screenWidth >> 1, 10 * 4 + i * 10 * 2, Graphics.TOP | Graphics.HCENTER);
                }
                drawSoftKeys(g, "确定", "返回", 0xffffff);

                // keyAction is reset to 9999 after this switch, so each key press acts on one
                // frame only.
                switch (keyAction) {
                    case FullCanvas.KEY_NUM5:
                    case FullCanvas.KEY_SOFTKEY1: {
                        switch (optionIndex) {
                            case 0: // 返回
                                optionIndex = 0;
                                phase = 0;
                                break;
                            case 1: // 帮助
                                lastAction = 1;
                                break;
                            case 2: // 保存
                                if (saveRecordStore()) {
                                    enqueueMessage("保存成功(示例网分享)", -1, true);
                                }
                                break;
                            case 3:
                                // keyAction is cleared before setPhase so the same press is not
                                // handled again in the new phase.
                                keyAction = 9999;
                                setPhase((byte) 1, -1);
                                optionIndex = 0;
                                break;
                        }
                        break;
                    }
                    // 向下
                    case FullCanvas.KEY_DOWN_ARROW: {
                        // Up and down wrap around the ends of the menu.
                        if (optionIndex == helpMenuItems.length - 1) {
                            optionIndex = 0;
                        } else {
                            optionIndex++;
                        }
                        break;
                    }
                    // 向上
                    case FullCanvas.KEY_UP_ARROW: {
                        if (optionIndex == 0) {
                            optionIndex = (byte)(helpMenuItems.length - 1);
                        } else {
                            optionIndex--;
                        }
                        break;
                    }
                    case (FullCanvas.KEY_SOFTKEY2):
                        optionIndex = 0;
                        phase = 0;
                        break;
                }
                keyAction = 9999;
                break;
            }
            case 1: {
                // lastAction 1 shows the help text until drawScrollScreen reports it is done, then
                // returns to the menu.
                boolean ok = drawScrollScreen(g, helpText, "说明");
                if (ok) {
                    lastAction = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Writes the game state as one record and returns false on any exception. A loader must read
     * the fields in exactly this order and with the same widths.
     */
    public boolean saveRecordStore() {
        if (checkCode7 != ChecksumTable.codes[7]) {
            return false;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(baos);
            os.writeByte(animFrame);
            os.writeByte(cardCount);
            os.writeByte(difficulty);
            os.writeShort(bonus);
            os.writeShort(year);
            os.writeShort(month);
            os.writeShort(day);
            // Exactly 4 player entries are written. Their card counts and slots are written
            // without a length, so a reader must already know those array sizes.
            for (int x = 0; x < 4; x++) {
                os.writeByte(cardOrder2[x]);
                os.writeBoolean(activePlayers[x]);
                os.writeLong(cash[x]);
                os.writeInt(buildCount[x]);
                os.writeInt(cardOrder[x]);
                for (int y = 0; y < cardCounts[x].length; y++) {
                    os.writeByte(cardCounts[x][y]);
                }
                for (int y = 0; y < slots[x].length; y++) {
                    os.writeByte(slots[x][y]);
                }
            }
            // Only fields 3, 4 and 5 of each building and fields 4 and 9 of each cell are saved.
            // These are the owner, level, name index and the markers that updateTurn changes.
            for (int x = 0; x < buildings.length; x++) {
                os.writeByte(buildings[x][3]);
                os.writeByte(buildings[x][4]);
                os.writeByte(buildings[x][5]);
            }
            for (int x = 0; x < cardDefs.length; x++) {
                os.writeByte(cardDefs[x][4]);
                os.writeByte(cardDefs[x][9]);
            }
            for (int x = 0; x < 4; x++) {
                os.writeInt(cardUsage[x]);
                os.writeBoolean(playerFinished[x]);
            }
            // The bytes are taken before the streams are closed.
            byte[] data = baos.toByteArray();
            os.close();
            os = null;
            baos.close();
            baos = null;

            RecordStore rs = RecordStore.openRecordStore("baichi999",true);
            // A new store gets the state as its first record, and later saves overwrite record 1
            // in place.
            if (rs.getNumRecords() <= 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
            rs = null;
            data = null;
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
