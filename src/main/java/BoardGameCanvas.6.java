import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class BoardGameCanvas extends FullCanvas implements Runnable {
    private Player player;
    private byte cardCount;
    private final boolean debugMode;
    private static final int lineHeight;
    private Random random;
    private int currentPlayer;
    private short screenWidth;
    private short screenHeight;
    private byte activeIndex;
    private byte eventMode;
    private final byte endPhase;
    private boolean animating;
    private byte energy;
    private byte currentPlayer2;
    private byte[] cardOrder2;
    // [7] 等待状态, [8] 剩余回合数
    private byte[][] slots;
    private byte difficulty;
    private boolean[] activePlayers;
    private final short[] baseSpeedX;
    private long[] cash;
    private long[] landValues;
    private long[] buyCost;
    private long[] bestTimes;
    private long[] durations;
    private int[] buildCount;
    private int[] cardOrder;
    private byte[] cardIds;
    private int bossHp;
    private byte phase;
    private Image backgroundImage2;
    private Image[] bulletImages;
    public boolean busy;
    // [3] 所属玩家 (-1 表示无主), [4] 等级, [5] 建筑类型
    public byte[][] buildings;
    public byte[][] cardDefs;
    public byte cursorMode;
    public int pageIndex;
    public int itemCount;
    public byte counter;
    public String[] actionLabels;
    public String[] buyOptions;
    public String[] blankLabels;
    public String[] buildingNames;
    public String[] buttonLabels;
    public int diceRoll;
    public int actionState;
    public int actionStep2;
    public byte inputMode;
    public byte anchor2;
    public int landIndex;
    public int lastEventId;
    public byte fastForward;
    public String[] cardLines;
    public byte[] animData;
    public int bgScroll;
    public boolean commandFlag;
    public int keyAction;
    public String[] cardNames;
    public String[] cardNames2;
    public int[] cardPrices;
    // 校验码，与 TamperGuard.CODES 不符时方法直接返回
    public static int checkCode1 = 56749;
    public static int checkCode2 = 9829;
    public static int checkCode4 = 44561;
    public static int checkCode6 = 60763;

    public boolean paintShop(Graphics g) {
        // On a check-code mismatch this returns false, which callers read the same as "shop still
        // open", so nothing is drawn and the shop never closes.
        if (checkCode6 != TamperGuard.CODES[6]) {
            return false;
        }
        final int marginX = 11;
        final int itemIconW = 28;
        final int boxPadY = 4;

        final int temp_x = marginX;
        final int anchor_left = 3;
        final int rank_width = 5;
        final int rank_height = 15;

        int boxY = 7;
        // Two text lines plus three paddings, e.g. lineHeight 12 gives 24 + 12 = 36 pixels.
        int boxHeight = (lineHeight * 2) + (boxPadY * 3);
        int chosen = -1;
        int screen_width = screenWidth;
        g.setClip(0, 0, (screenWidth), (screenHeight));

        g.drawImage(backgroundImage2, 0, 0, 20);

        g.setColor(0xFFFF00);
        // 画点券背景
        drawTiledPanel(g, temp_x, boxY, screen_width - temp_x * 2, boxHeight, true);
        g.drawImage(bulletImages[itemCount], temp_x + anchor_left, boxY + anchor_left, 20);
        g.setColor(0xff0000);

        g.drawString(cardNames[itemCount], temp_x + anchor_left + itemIconW + anchor_left + rank_height, boxY + boxPadY, 20);
        g.drawString("点券 " + cardOrder[itemCount], temp_x + anchor_left + itemIconW + anchor_left + rank_height, boxY + boxPadY * 2 + lineHeight, 20);

        boxY += boxHeight + rank_width;

        g.setColor(0xFFFF00);
        // counter is 0 or 1 and picks the left or right half as the highlighted tab; any other
        // value moves the highlight outside the panel.
        g.fillRect(temp_x + counter * (screen_width - temp_x * 2) / 2, boxY, (screen_width - temp_x * 2) / 2, lineHeight + (boxPadY * 2));
        // 画选项卡背景
        drawTiledPanel(g, temp_x, boxY, screen_width - temp_x * 2, lineHeight + (boxPadY * 2), true);
        g.setColor(0xff0000);
        g.drawString(actionLabels[0], temp_x + (screen_width - temp_x * 2) / 4, boxY + boxPadY, 4 | 16);
        g.drawString(actionLabels[1], temp_x + (screen_width - temp_x * 2) / 4 * 3, boxY + boxPadY, 4 | 16);

        boxY += boxPadY + lineHeight * 1 + (boxPadY * 1) + rank_width;

        if (counter == 0) {
            if (bgScroll > 0) {

                // drawMenu returns the picked row, or a negative value while nothing has been
                // confirmed yet.
                chosen = drawMenu(true, g, bgScroll, // 道具个数
                        buyOptions,// 菜单标签
                        4, // 变化颜色的菜单的下标
                        temp_x, boxY, true, false);
                if (chosen >= 0 && busy == false) {
                    // The price comes through animData, so menu row and card id can differ; the
                    // row is never used as the card id.
                    if (cardOrder[itemCount] - cardPrices[animData[chosen]] < 0) {
                        String card_common_string = "对不起，你的点券不够";
                        enqueueMessage(card_common_string, -1, true);
                    } else {
                        // The card is added before points are taken, so a full card slot costs
                        // nothing; removeCard runs only after both succeed, keeping animData and
                        // the menu rows in step.
                        if (addCard(itemCount, animData[chosen])) {
                            cardOrder[itemCount] -= cardPrices[animData[chosen]];
                            removeCard(0, chosen);
                        } else {
                            String card_common_string = "对不起，你的" + cardNames2[animData[chosen]] + "已满";
                            enqueueMessage(card_common_string, -1, true);
                        }

                    }
                }
            } else {
                // 没有可显示的卡片
                drawMenu(true, g, 2, blankLabels, 2, // 变化颜色的菜单的下标
                        temp_x, boxY, true, false);
            }

        } else if (counter == 1) {
            if (bossHp > 0) {
                chosen = drawMenu(true, g, bossHp, // 道具个数
                        cardLines,// 菜单标签
                        4, // 变化颜色的菜单的下标
                        temp_x, boxY, true, false);
                if (chosen >= 0 && busy == false) {
                    if (removeCard2(itemCount, cardIds[chosen])) {
                        // Integer division runs first, so the refund is rounded down to a multiple
                        // of two: price 100 gives 33 * 2 = 66, price 10 gives 6.
                        cardOrder[itemCount] += cardPrices[cardIds[chosen]] / 3 * 2;
                        removeCard(1, chosen);
                    }
                }
            } else {
                // 没有可显示的卡片
                drawMenu(true, g, 2, blankLabels, 2, // 变化颜色的菜单的下标
                        temp_x, boxY, true, false);
            }
        }

        drawSoftKeys(g, "确定", "返回", 0);

        // Tab and quit keys are ignored while busy is set, so a pending message is not skipped
        // over. Left and right switch tabs, -7 starts leaving.
        if (busy == false) {
            switch (keyAction) {
            case -3:
                counter = 0;
                commandFlag = false;
                break;
            case -4:
                counter = 1;
                commandFlag = false;
                break;
            case -7:
                pageIndex = 2;
                commandFlag = false;
                break;
            default:
                break;
            }
        }
        // pageIndex 0 queues the welcome once and moves on to 1; 2 queues the farewell and jumps
        // to 999, so each message is queued only once.
        switch (pageIndex) {
        case 0:
            String card_common_string = "欢迎来到卡片商店，" + "请选择所要兑换的卡片";
            enqueueMessage(card_common_string, -1, true);
            pageIndex++;
            break;
        case 2:
            String quit_string = "谢谢你的惠顾，欢迎下次再来";
            enqueueMessage(quit_string, -1, true);
            pageIndex = 999;
            break;
        default:
            break;
        }

        // The shop closes only after busy clears, so the farewell message is shown before the
        // caller leaves.
        if (pageIndex == 999 && busy == false) {
            commandFlag = false;
            return true;
        } else {
            return false;
        }

    }

    public void resetSelection() {
        if (checkCode4 != TamperGuard.CODES[4]) {
            return;
        }
        // phase 10 is the state entered after a land action finishes; nextTurn sets phase 0
        // instead.
        cursorMode = 0;
        phase = 10;
    }

    public void nextTurn() {
        if (checkCode2 != TamperGuard.CODES[2]) {
            return;
        }
        // Steps round the turn order in cardOrder2, skipping players whose activePlayers entry is
        // false. cardCount must be above zero and at least one listed player must be active, or
        // this loop does not end.
        do {
            energy = (byte)(++energy % cardCount);
            currentPlayer2 = (byte) cardOrder2[energy];

        } while (!activePlayers[currentPlayer2]);
        // A nonzero slots[7] marks a waiting player and slots[8] counts down once per turn. Set to
        // 3, it passes 2, 1, 0, -1 and clears on the fourth turn.
        if (slots[currentPlayer2][7] != 0) {
            slots[currentPlayer2][8]--;
            if (slots[currentPlayer2][8] < 0) {
                slots[currentPlayer2][7] = 0;
            }
        }
        // animating is true only for the player at cardOrder2[0]; for every other player the menus
        // below are skipped and a fixed choice is made.
        if (currentPlayer2 == cardOrder2[0]) {
            animating = true;
        } else {
            animating = false;
        }
        cursorMode = 0;
        phase = 0;
    }

    public void handleKeyAction(Graphics g, int action, int mapIndex) {
        if (checkCode2 != TamperGuard.CODES[2]) {
            return;
        }
        // actionState -1 means a new land event. Owner, level and land are read once here and kept
        // in fields until the reset at the end, so an upgrade below does not change anchor2 for
        // this event.
        if (actionState == -1) {
            lastEventId = mapIndex;
            landIndex = cardDefs[lastEventId][5];
            inputMode = buildings[landIndex][3];
            anchor2 = buildings[landIndex][4];
            actionStep2 = 0;
            actionState++;
        }
        // Action 20 prices buying and upgrading from durations. Action 21 prices buying from
        // buyCost, asks for a building type and charges rent by that type. Any other action only
        // reaches the reset at the end.
        switch (action) {
        case 20:
            switch (actionState) {
            case 0:
                // 空地
                if (inputMode < 0) {
                    actionState = 1;
                } else if (inputMode == currentPlayer2) {
                    // 自己的地
                    if (anchor2 < durations.length - 1) {
                        // 可以升级
                        actionState = 2;
                    } else {
                        // 不可升级
                        actionState = 100;
                    }
                } else {
                    // 别人的土地
                    actionState = 3;
                }
                break;
            case 1:
                switch (actionStep2) {
                case 0:
                    if (cash[currentPlayer2] - durations[anchor2] < 0) {
                        // 金钱不够
                        enqueueMessage("你的钱不够!", -1, true);
                        actionState = 100;
                    } else {
                        enqueueMessage("是否购买此地? " + durations[anchor2] + "元", -1, true);
                        actionStep2 = 1;
                    }
                    break;
                case 1:
                    if (busy == false) {
                        byte select;
                        if (animating) {
                            select = (byte) drawMenu(true, g, buttonLabels.length, // 道具个数
                                    buttonLabels,// 菜单标签
                                    2, // 变化颜色的菜单的下标
                                    30, 50, true, true);
                        } else {
                            select = 0;
                        }
                        // Both -1 and row 1 count as declining; any other row leaves the menu
                        // open.
                        if (select == -1 || select == 1) {
                            actionState = 100;
                        }
                        if (select == 0) {
                            buildCount[currentPlayer2]++;
                            cash[currentPlayer2] -= durations[anchor2];
                            buildings[landIndex][3] = currentPlayer2;

                            //初始等级为1
                            if (buildings[landIndex][4] == 0) {
                                buildings[landIndex][4]++;
                            }

                            enqueueMessage("恭喜你获得土地一块!", -1, true);
                            actionState = 100;
                        }
                    }
                    break;
                }
                break;
            case 2:// 该自己的地了!!升级
                switch (actionStep2) {
                case 0:
                    if (cash[currentPlayer2] - durations[anchor2] < 0) {
                        enqueueMessage("你的钱不够升级!", -1, true);
                        actionState = 100;
                    } else {
                        enqueueMessage("是否升级此地? " + durations[anchor2] + "元", -1, true);
                        actionStep2 = 1;
                    }
                    break;
                case 1:
                    if (busy == false) {
                        byte select;
                        if (animating) {
                            select = (byte) drawMenu(true, g, buttonLabels.length, // 道具个数
                                    buttonLabels,// 菜单标签
                                    2, // 变化颜色的菜单的下标
                                    30, 50, true, true);
                        } else {
                            select = 0;
                        }
                        if (select == -1 || select == 1) {
                            actionState = 100;
                        }
                        if (select == 0) {
                            cash[currentPlayer2] -= durations[anchor2];
                            buildings[landIndex][4]++;
                            actionState = 100;
                        }
                    }
                    break;
                }
                break;
            case 3:// 别人的地!!
                switch (actionStep2) {
                case 0:
                    enqueueMessage("此地为" + cardNames[inputMode] + "所有,"
                            + "请付" + bestTimes[anchor2] + "元",
                            -1, true);
                    actionStep2 = 1;
                    break;
                case 1:
                    if (busy == false) {
                        // Card id 8 is the free card. Players other than cardOrder2[0] use it
                        // without being asked.
                        if (hasStock(currentPlayer2, 8)) {
                            //有免费卡
                            if (animating) {
                                enqueueMessage("是否使用免费卡?", -1, true);
                                actionStep2 = 2;
                            } else {

                                applyCard(currentPlayer2, 8);
                                actionState = 100;
                            }
                        } else {
                            //掉钱
                            if (payRent(currentPlayer2, bestTimes[anchor2], inputMode)) {
                                //破产
                                spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                            }
                            actionState = 100;
                        }
                    }
                    break;
                case 2:
                    if (busy == false) {
                        byte select = (byte) drawMenu(true, g, buttonLabels.length, // 道具个数
                                buttonLabels,// 菜单标签
                                2, // 变化颜色的菜单的下标
                                30, 50, true, true);
                        // Declining the free card, or giving no choice (-1), leads to paying the
                        // rent.
                        if (select == -1 || select == 1) {
                            //掉钱
                            if (payRent(currentPlayer2, bestTimes[anchor2], inputMode)) {
                                //破产
                                spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                            }
                            actionState = 100;
                        } else if (select == 0) {
                            //使用免费卡
                            applyCard(currentPlayer2, 8);
                            actionState = 100;
                        }

                    }
                    break;
                }
                break;
            }
            break;
        case 21:
            switch (actionState) {
            case 0:
                // 空地
                if (inputMode < 0) {
                    actionState = 1;
                } else if (inputMode == currentPlayer2) {
                    // 自己的地
                    actionState = 100;
                } else {
                    // 别人的土地
                    actionState = 3;
                }
                break;
            case 1:
                switch (actionStep2) {
                case 0:
                    if (cash[currentPlayer2] - buyCost[anchor2] < 0) {
                        // 金钱不够
                        enqueueMessage("你的钱不够!", -1, true);
                        actionState = 100;
                    } else {
                        enqueueMessage("是否购买此地? " + buyCost[anchor2] + "元", -1, true);
                        actionStep2 = 1;
                    }
                    break;
                case 1:
                    if (busy == false) {
                        byte select;
                        if (animating) {
                            select = (byte) drawMenu(true, g, buttonLabels.length, // 道具个数
                                    buttonLabels,// 菜单标签
                                    2, // 变化颜色的菜单的下标
                                    30, 50, true, true);
                        } else {
                            select = 0;
                        }
                        if (select == -1 || select == 1) {
                            actionState = 100;
                        }
                        if (select == 0) {
                            buildCount[currentPlayer2]++;
                            cash[currentPlayer2] -= buyCost[anchor2];
                            buildings[landIndex][3] = currentPlayer2;

                            //初始等级为1
                            if (buildings[landIndex][4] == 0) {
                                buildings[landIndex][4]++;
                                // Only new land (level 0) asks for a building type; land that
                                // already has a level skips this choice.
                                enqueueMessage("请选择建盖类型", -1, true);
                                actionStep2 = 2;
                            } else {
                                actionState = 100;
                            }
                        }
                    }
                    break;
                case 2:// 选择建房
                    if (busy == false) {
                        byte select;
                        if (animating) {
                            select = (byte) drawMenu(true, g, buildingNames.length, // 道具个数
                                    buildingNames,// 菜单标签
                                    2, // 变化颜色的菜单的下标
                                    30, 50, true, false);
                        } else {
                            // Players other than cardOrder2[0] get a random building type.
                            select = (byte) (Math.abs(random.nextInt()) % (buildingNames.length));
                        }
                        // The index is checked because drawMenu can return -1 while nothing is
                        // confirmed; the step repeats until a valid type is chosen.
                        if (select >= 0 && select < buildingNames.length) {
                            buildings[landIndex][5] = select;
                            actionState = 100;
                        }
                    }
                    break;
                }
                break;
            case 2:// 该自己的地了!!
                actionState = 100;
                break;
            case 3:// 别人的地!!
                // Rent depends on the building type in buildings[landIndex][5]: type 0 charges per
                // day of stay, type 1 a random multiple. Any other type leaves actionState at 3.
                switch (buildings[landIndex][5]) {
                case 0:
                    switch (actionStep2) {
                    case 0:
                        // The stay is 1 to 6 days and the rent is landValues times days: value 200
                        // for 4 days costs 800.
                        fastForward = (byte) (Math.abs(random.nextInt()) % 6 + 1);
                        enqueueMessage(cardNames[inputMode] + "的" + buildingNames[0] + "进来休息" + fastForward + "天",
                                -1, true);
                        enqueueMessage("付给" + cardNames[inputMode] + fastForward * landValues[anchor2] + "元", -1, true);
                        actionStep2 = 1;
                        break;
                    case 1:
                        if (busy == false) {
                            if (hasStock(currentPlayer2, 8)) {
                                //有免费卡
                                if (animating) {
                                    enqueueMessage("是否使用免费卡?", -1, true);
                                    actionStep2 = 2;
                                } else {

                                    applyCard(currentPlayer2, 8);
                                    actionState = 100;
                                }
                            } else {
                                //掉钱
                                if (payRent(currentPlayer2, landValues[anchor2] * fastForward, inputMode)) {
                                    //破产
                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                } else {
                                    //设置等待
                                    slots[currentPlayer2][8] = fastForward;
                                    slots[currentPlayer2][7] = 3;
                                }
                                actionState = 100;
                            }
                        }
                        break;
                    case 2:
                        if (busy == false) {
                            byte select = (byte) drawMenu(true, g, buttonLabels.length, // 道具个数
                                    buttonLabels,// 菜单标签
                                    2, // 变化颜色的菜单的下标
                                    30, 50, true, true);
                            if (select == -1 || select == 1) {
                                //掉钱
                                if (payRent(currentPlayer2, landValues[anchor2] * fastForward, inputMode)) {
                                    //破产
                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                } else {
                                    //设置等待
                                    slots[currentPlayer2][8] = fastForward;
                                    slots[currentPlayer2][7] = 3;
                                }
                                actionState = 100;
                            } else if (select == 0) {
                                //使用免费卡
                                applyCard(currentPlayer2, 8);
                                actionState = 100;
                            }

                        }
                        break;
                    }
                    break;
                case 1:
                    switch (actionStep2) {
                    case 0:
                        // diceRoll is kept in a field because the payment happens in a later call;
                        // it is reset to 0 only at the end.
                        diceRoll = Math.abs(random.nextInt()) % 6 + 1;
                        enqueueMessage(cardNames[inputMode] + "的" + buildingNames[1] + "你的消费倍数为" + diceRoll + ",付给" + cardNames[inputMode] + diceRoll * landValues[anchor2] + "元",
                                -1, true);
                        actionStep2 = 1;
                        break;
                    case 1:
                        if (busy == false) {
                            if (hasStock(currentPlayer2, 8)) {
                                //有免费卡
                                if (animating) {
                                    enqueueMessage("是否使用免费卡?", -1, true);
                                    actionStep2 = 2;
                                } else {

                                    applyCard(currentPlayer2, 8);
                                    actionState = 100;
                                }
                            } else {
                                //掉钱
                                if (payRent(currentPlayer2, landValues[anchor2] * diceRoll, inputMode)) {
                                    //破产
                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                }
                                actionState = 100;
                            }
                        }
                        break;
                    case 2:
                        if (busy == false) {
                            byte select = (byte) drawMenu(true, g, buttonLabels.length, // 道具个数
                                    buttonLabels,// 菜单标签
                                    2, // 变化颜色的菜单的下标
                                    30, 50, true, true);
                            if (select == -1 || select == 1) {
                                //掉钱
                                if (payRent(currentPlayer2, landValues[anchor2] * diceRoll, inputMode)) {
                                    //破产
                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                }
                                actionState = 100;
                            } else if (select == 0) {
                                //使用免费卡
                                applyCard(currentPlayer2, 8);
                                actionState = 100;
                            }

                        }
                        break;
                    }
                    break;
                }
                break;
            }
            break;
        }
        // Reset waits until busy clears, so the last message of the event is shown while the land
        // fields stay valid.
        if (actionState == 100 && busy == false) {
            actionState = -1;
            actionStep2 = 0;
            inputMode = -1;
            anchor2 = 0;
            landIndex = -1;
            lastEventId = -1;
            resetSelection();
            diceRoll = 0;
        }

    }

    public boolean payRent(int from, long money, int to) {
        // On a check-code mismatch no money moves and false is returned, so no bankruptcy is
        // reported.
        if (checkCode1 != TamperGuard.CODES[1]) {
            return false;
        }

        // A payer cannot go below zero: the transfer is capped at their cash, so the receiver gets
        // at most what the payer had.
        if (cash[from] <= money) {
            money = cash[from];
        }
        cash[from] -= money;
        // Only indices 0 to 3 receive money; a negative owner (no owner) means the payment is
        // lost.
        if (to >= 0 && to < 4) {
            cash[to] += money;
        }

        // Paying exactly all of one's cash also counts as bankruptcy: cash 500 with rent 500
        // leaves 0 and deactivates the player.
        if (cash[from] <= 0) {
            //禁掉
            cash[from] = 0;
            activePlayers[from] = false;
            // difficulty is taken down once per bankrupt player; this method does not stop it
            // going below zero.
            difficulty--;
            setFlag(false, (byte) from, activeIndex);
            //将其房子变为无主
            for (int i = 0; i < buildings.length; i++) {
                if (buildings[i][3] == from) {
                    buildings[i][3] = -1;
                }

            }
            //破产
            return true;
        } else {
            return false;
        }
    }
}
