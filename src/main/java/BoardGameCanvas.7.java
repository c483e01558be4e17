import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public class BoardGameCanvas extends FullCanvas implements Runnable
{
    private boolean running = true;
    private Random random;
    public byte[] boardMap;
    public byte[] cellRefs;
    public byte[][] buildings;   // [i][0] 类型(20/21), [3] 所属玩家, [4] 计数, [5] 种类

    public byte[][] cardDefs;
    private int mapWidth;
    private int mapHeight;
    private String[] labels;
    private short screenWidth;
    private short screenHeight;
    private static final int BASE_VALUE;
    private final boolean featureFlag;
    private byte currentPlayer;
    public byte cursorMode; // 0:开始, 1:选卡, 2:使用卡片, 70:范围效果, 80:等待, 100:结束
    private byte phase;
    public byte phase2;   // 当前使用的卡片类型
    public int distance;  // 等待计数
    public int idleTicks;
    public int keyAction;
    public byte confirmChoice;// 交互确认是哪位玩家的卡片
    public byte pendingCard;// 被抽卡的目标玩家
    public String[] cardNames;// 玩家名字
    public String[] cardNames2;// 卡片名称
    public String[] buildingNames;
    public String[] creditsLines;
    private int buildCount[];
    public String[][][] actionPrompts;
    public int keyCode2;  // 记录键值
    private boolean paused;
    public boolean[] cardUsed; // [0] 是否有可选目标, [1..4] 对应玩家是否可选
    private byte actionIndex;
    public String[] cardLines;  // 卡片选项文本
    private byte cursorCol, cursorRow, direction2;
    public byte offsetX, offsetY; // 屏幕偏移
    private byte activeIndex;
    private boolean animating;  // 为 true 时由玩家选择, 否则随机选择
    private byte currentPlayer2; // 当前玩家
    private byte[][] slots;  // 每位玩家的状态数据
    private boolean[] activePlayers;
    private final short[] baseSpeedY;
    private long[] bestTimes;
    private long[] durations;
    public boolean dirty;
    private long cash[];
    private int bossHp;
    private int[] cardOrder;
    private byte[][] cardCounts;
    private byte[] cardIds;
    public boolean busy;
    private Player  player;
    public static int checkCode2 = 9829;


    /**
     * Drives one tick of the card-play state machine. cursorMode moves 0 → 1 → 2, and some cards
     * pass through 70 and 80 before 100. Mode 100 resets the card state and returns to 0, which
     * rebuilds the current player's card list on the next tick.
     */
    public void updateState(Graphics g) {

        // The method does nothing unless the static checkCode6 still equals
        // ChecksumTable.codes[6]. Every public method here has a guard of this kind.
        if (checkCode6 != ChecksumTable.codes[6]) {
            return;
        }
        switch (cursorMode) {

// ─── MODE 0: 打开新的卡组 ───────────────────────────────────
            case 0:
                idleTicks = 0;
                pendingCard = -1;
               shuffleSlots(currentPlayer2);
                // 如果有可用卡片，构建选项并进入选择模式
                if (bossHp > 0) {
                    // 构建本回合显示的选项
                    for (int i = 0; i < bossHp; i++) {
                        cardLines[i] = cardNames2[cardIds[i]] + " × " + cardCounts[currentPlayer2][cardIds[i]];
                    }
                    cursorMode = 1; // 进入模式 1（选择/使用卡片）
                } else {
                    // 没有可用卡片 — 消息并返回
                    enqueueMessage("无可用卡片!", -1,true);
                    cursorMode = 100; // 跳过到结束模式
                }
                break;

// ─── MODE 1: 选择一张牌 ────────────────────────────
            case 1:

                if (busy) break;

                // -1 cancels and any index at or above 0 picks a card. Any other negative result
                // leaves mode 1, so the menu is drawn again next tick.
                byte actionResult = drawMenu(true, g, bossHp, cardLines, 4, 10, 40, true, true);

                if (actionResult == -1) {
                    // 取消菜单
                    cursorMode = 100;
                }
                else if (actionResult >= 0) {
                    // 缓存选择的卡片数据
                    confirmChoice = (byte) currentPlayer2;
                    phase2 = cardIds[actionResult];
                    cursorMode = 2;
                    // actionPrompts[card][0][player] is the message shown when a player plays a
                    // card. Index [1][player] holds the message for a player the card affects.
                    enqueueMessage(actionPrompts[phase2][0][confirmChoice],
                            confirmChoice, true);
                }
                break;

// ─── MODE 2: 效果选择处理 ────────────────────────────────
            case 2:
                if (busy) break;

                switch (phase2) {
                    case 2:
                        // A negative keyCode2 hands control to setMode(0) instead of moving the
                        // target cursor.
                        if (keyCode2 < 0) {
                            setMode(0);
                        } else {
                            // 移动到目标格子，如果确认则放置
                            switch (tickMover()) {
                                 case 0:
                                    cursorMode = 1;
                                    setMode(-1);
                                    break;
                                case 1:
                                    // 生成效果后进入范围效果模式
                                    cursorMode = 70;
                                    // The card is spent before the effect plays. Mode 70 then
                                    // applies the area once the effect has finished.
                                    cardCounts[confirmChoice][phase2]--;
                                    spawnEffect(phase2,
                                            (cursorCol - offsetX - 2+1) * 16,
                                            (cursorRow - offsetY - 1) * 16);
                                    break;
                            }
                        }
                        break;

                    case 3:
                    case 0:
                        if (keyCode2 < 0) {
                            setMode(0);
                        } else {
                            switch (tickMover()) {
                                case 0:
                                    cursorMode = 1;
                                    setMode(-1);
                                    break;
                                case 1:
                                    // The card is spent only if the piece can be placed here.
                                    // Otherwise mode 2 stays, so another cell can be tried.
                                    if ((hasPieceAction(boardMap[cursorRow * mapWidth + cursorCol], phase2))) { //检测是否能在格子上放
                                        cursorMode = 100;

                                        cardCounts[confirmChoice][phase2]--;
                                    } else {
                                        enqueueMessage(cardNames2[phase2] + "不能在此添加", -1,true);
                                    }
                                    break;
                            }
                        }
                        break;

                    case 1:
                        byte option = drawMenu(true, g, creditsLines.length, creditsLines, 4, 30, 50, true, true);
                        // A cancelled menu goes back to card selection without spending the card.
                        if (option==-1) cursorMode = 1;
                        if (option >= 0 && option < creditsLines.length) {
                            phase = 3;
                            cursorMode = 1;
                            // The stored index is option + 1, so 0 stays distinct and is used by
                            // card 4.
                            actionIndex =  (byte) (option + 1);
                            // The decrement must come before confirmChoice and phase2 are reset,
                            // because both index cardCounts.
                            cardCounts[confirmChoice][phase2]--;
                            confirmChoice=-1;
                            phase2=-1;
                        }
                        break;

                    case 4:
                        phase = 3;
                        cursorMode = 1;
                        actionIndex = 0;
                        cardCounts[confirmChoice][phase2]--;
                        confirmChoice=-1;
                        phase2=-1;
                        break;

                    case 5:
                        if (keyCode2 < 0) {
                            setMode(0);
                        } else {
                            switch (tickMover()) {
                                case 0:
                                    cursorMode = 1;
                                    setMode(-1);
                                    break;
                                case 1:
                                    boolean cardMatch = false;
                                    // Negative or out-of-range boardMap values have no card
                                    // definition and are skipped before indexing cardDefs.
                                    if (boardMap[cursorRow * mapWidth + cursorCol] >= 0 && boardMap[cursorRow * mapWidth + cursorCol] < cardDefs.length) {
                                        if ((cardDefs[boardMap[cursorRow * mapWidth + cursorCol]][9] & 1) == 1 && (slots[0][7] == 0)) {
                                            toggleSlot(0);
                                            enqueueMessage(actionPrompts[phase2][1][0], 0, true);
                                            cardMatch = true;
                                        }
                                        if ((cardDefs[boardMap[cursorRow * mapWidth + cursorCol]][9] & 2) == 2 && (slots[1][7] == 0)) {
                                            toggleSlot(1);
                                            enqueueMessage(actionPrompts[phase2][1][1], 1, true);
                                            cardMatch = true;
                                        }
                                        if ((cardDefs[boardMap[cursorRow * mapWidth + cursorCol]][9] & 4) == 4 && (slots[2][7] == 0)) {
                                            toggleSlot(2);
                                            enqueueMessage(actionPrompts[phase2][1][2], 2, true);
                                            cardMatch = true;
                                        }
                                        if ((cardDefs[boardMap[cursorRow * mapWidth + cursorCol]][9] & 8) == 8 && (slots[3][7] == 0)) {
                                            toggleSlot(3);
                                            enqueueMessage(actionPrompts[phase2][1][3], 3, true);
                                            cardMatch = true;
                                        }
                                    }
                                    // The card is spent only if at least one player was turned.
                                    // Otherwise mode 2 stays for another cell.
                                    if (cardMatch) {
                                        cursorMode = 100;
                                        cardCounts[confirmChoice][phase2]--;
                                    } else {
                                        enqueueMessage((cardNames2[phase2] + "不能在此使用"), -1, true);
                                    }
                                    break;
                            }
                        }
                        break;

                    case 6:
                        if (keyCode2 < 0) {
                            // Unlike the other cards, a negative keyCode2 here calls setMode(1).
                            setMode(1);
                        } else {
                            switch (stepToNext()) {
                                default:
                                    break;
                                case 0:
                                    // Result 0 clears the mark on the current entry and keeps the
                                    // card. Result 1 also spends the card and moves to the mode 80
                                    // wait.
                                    cardDefs[activeIndex][4] = -1;

                                    break;
                                case 1:
                                    cardDefs[activeIndex][4] = -1;
                                    cursorMode = 80;
                                    cardCounts[confirmChoice][phase2]--;
                                    break;
                            }
                        }
                        break;

                    // 向格子上的其他玩家收取费用
                    case 7:
                        if (keyCode2 < 0) {
                            setMode(0);
                        } else {
                            switch (tickMover()) {
                                case 0:
                                    cursorMode = 1;
                                    setMode(-1);
                                    break;
                                case 1:
                                    boolean charged = false;
                                    if (boardMap[cursorRow * mapWidth + cursorCol] >= 0 && boardMap[cursorRow * mapWidth + cursorCol] < cardDefs.length) {
                                        if ((cardDefs[boardMap[cursorRow * mapWidth + cursorCol]][9] & 1) == 1 && (slots[0][7] == 0) && currentPlayer2 != 0) {
                                            // The fee is one fifth of the charged player's cash,
                                            // using integer division. For example, 1234 gives 246.
                                            // The current player is never charged.
                                            enqueueMessage("收取" + cardNames[0] + cash[0] / 5L + "元", -1, true);
                                            // A player holding card 8 spends it and pays nothing.
                                            // This is the only place card 8 is used.
                                            if (hasStock(0, 8)) {
                                                enqueueMessage("免费卡生效", -1, true);
                                                applyCard(0, 8);
                                            } else {
                                                if (collectFee(0, cash[0] / 5L, currentPlayer2)) {
                                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                                }
                                                enqueueMessage(actionPrompts[phase2][1][0], 0, true);
                                            }
                                            charged = true;
                                        }
                                        if ((cardDefs[boardMap[cursorRow * mapWidth + cursorCol]][9] & 2) == 2 && (slots[1][7] == 0) && currentPlayer2 != 1) {
                                            enqueueMessage("收取" + cardNames[1] + cash[1] / 5L + "元", -1, true);
                                            if (hasStock(1, 8)) {
                                                enqueueMessage("免费卡生效", -1, true);
                                                applyCard(1, 8);
                                            } else {
                                                if (collectFee(1, cash[1] / 5L, currentPlayer2)) {
                                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                                }
                                                enqueueMessage(actionPrompts[phase2][1][1], 1, true);
                                            }
                                            charged = true;
                                        }
                                        if ((cardDefs[boardMap[cursorRow * mapWidth + cursorCol]][9] & 4) == 4 && (slots[2][7] == 0) && currentPlayer2 != 2) {
                                            enqueueMessage("收取" + cardNames[2] + cash[2] / 5L + "元", -1, true);
                                            if (hasStock(2, 8)) {
                                                enqueueMessage("免费卡生效", -1, true);
                                                applyCard(2, 8);
                                            } else {
                                                if (collectFee(2, cash[2] / 5L, currentPlayer2)) {
                                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                                }
                                                enqueueMessage(actionPrompts[phase2][1][2], 2, true);
                                            }
                                            charged = true;
                                        }
                                        if ((cardDefs[boardMap[cursorRow * mapWidth + cursorCol]][9] & 8) == 8 && (slots[3][7] == 0) && currentPlayer2 != 3) {
                                            enqueueMessage("收取" + cardNames[3] + cash[3] / 5L + "元", -1, true);
                                            if (hasStock(3, 8)) {
                                                enqueueMessage("免费卡生效", -1, true);
                                                applyCard(3, 8);
                                            } else {
                                                if (collectFee(3, cash[3] / 5L, currentPlayer2)) {
                                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                                }
                                                enqueueMessage(actionPrompts[phase2][1][3], 3, true);
                                            }
                                            charged = true;
                                        }
                                    }
                                    if (charged) {
                                        cursorMode = 100;
                                        cardCounts[confirmChoice][phase2]--;
                                    } else {
                                        enqueueMessage((cardNames2[phase2] + "不能在此使用"), -1, true);
                                    }
                                    break;
                            }
                        }
                        break;

                    case 8:
                        // Card 8 cannot be played from the menu. It stays in hand and selection
                        // resumes.
                        enqueueMessage((cardNames2[phase2] + "不能在此使用"), -1, true);
                        cursorMode = 1;
                        break;
                    // 从格子上的其他玩家处抽取一张卡片
                    case 9:
                        if (busy) break;
                        if (keyCode2 < 0) {
                            setMode(0);
                        } else {
                            // idleTicks acts as the step counter here. 0 picks the target cell and
                            // 1 picks which card to take. Mode 0 resets it.
                            switch (idleTicks) {
                                // 未选择玩家
                                case 0:
                                    switch (tickMover()) {
                                        case 0:
                                            cursorMode = 1;
                                            setMode(-1);
                                            break;
                                        case 1:
                                            findValidTargets(cursorCol, cursorRow);
                                            if (cardUsed[0] == false) {
                                                enqueueMessage((cardNames2[phase2] + "不能在此使用"), -1,true);
                                            } else {
                                                byte i;
                                                // cardUsed[i] stands for player i-1. The
                                                // lowest-numbered player other than the current one
                                                // becomes the target.
                                                for (i = 1; i < cardUsed.length; i++) {
                                                    if (cardUsed[i] && (currentPlayer2 != i - 1)) {
                                                        // This refills cardIds and bossHp with the target's
                                                        // cards, which replaces the current player's list.
                                                        // Mode 0 rebuilds the current player's list later.
                                                        shuffleSlots((byte) (i - 1));
                                                        if (bossHp > 0) {
                                                            // 构建本回合显示的选项
                                                            for (int j = 0; j < bossHp; j++) {
                                                                cardLines[j] = cardNames2[cardIds[j]] + " × " + cardCounts[i - 1][cardIds[j]];
                                                            }
                                                            idleTicks = 1;
                                                            pendingCard= (byte)(i-1);
                                                        } else {
                                                            // 没有可用卡片 — 消息并返回循环
                                                            enqueueMessage(cardNames[i- 1] + "没有卡片!" , -1  ,true);
                                                            setMode(-1);
                                                            cursorMode = 0;
                                                        }
                                                        break; // 找到第一个就结束
                                                    }
                                                }
                                                // The loop reaches the end only when no player
                                                // except the current one is on the cell.
                                                if (i == cardUsed.length)
                                                    enqueueMessage((cardNames2[phase2] + "不能在此使用"), -1, true);
                                            }
                                            break;
                                    }
                                    break;

                                // 选择要抽取的卡片
                                case 1:
                                    byte actionResult3 = drawMenu(true, g, bossHp, cardLines, 4, 45, 58, true, true);
                                    if (actionResult3 == -1) {
                                        cursorMode = 0; // 取消就返回
                                        setMode(-1);
                                    } // 确认
                                    else if (actionResult3 >= 0) {
                                        // The played card leaves the current player first. The
                                        // chosen card then moves from the target to the current
                                        // player, and cardIds still holds the target's list at
                                        // this point.
                                        removeCard2(confirmChoice, phase2);
                                        addCard(confirmChoice, cardIds[actionResult3]);
                                        removeCard2(pendingCard, cardIds[actionResult3]);
                                        enqueueMessage(actionPrompts[phase2][1][pendingCard], pendingCard, true);
                                        cursorMode = 100; // 跳过到结束模式
                                    }
                                    break;
                            }

                        }
                        break;

// ── Phase 10: 建筑交互 ─────────────────────────────
                    case 10:
                        if (busy) break;

                        switch (idleTicks) {
// 第一步: 检查建筑
                            case 0:
                                // Only entries whose [3] is 0, 1 or 2 can take this card. [5] is
                                // the index into buildings.
                                switch (cardDefs[activeIndex][3]) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        byte index = cardDefs[activeIndex][5];
                                        if (index>=0&&index < buildings.length ) {
                                            // A building the player already owns cannot be taken
                                            // again.
                                            if ((buildings[index][3] != confirmChoice)) {
                                                if (buildings[index][0] ==  20) {
                                                        if (buildings[index][3] == -1) {
                                                            buildings[index][3] = confirmChoice;
                                                            buildCount[confirmChoice]++;
                                                            // An unowned type 20 building starts with a count of
                                                            // at least 1 when claimed.
                                                            if(buildings[index][4]==0)   buildings[index][4]++;
                                                            removeCard2(confirmChoice, phase2);
                                                            cursorMode = 100; // 跳过到结束模式

                                                        } else {
                                                            // Taking over another player's building moves one
                                                            // count in buildCount from the old owner to the new
                                                            // one.
                                                            buildCount[buildings[index][3]]--;
                                                            buildings[index][3] = confirmChoice;

                                                                buildCount[confirmChoice]++;
                                                                removeCard2(confirmChoice, phase2);
                                                                cursorMode = 100; // 跳过到结束模式

                                                        }
                                                } else if (buildings[index][0] == 21) {

                                                        if (buildings[index][3] >=0) { // 如果该地属于某人，改为当前玩家
                                                            buildCount[buildings[index][3]]--;
                                                            buildings[index][3] = confirmChoice;
                                                            buildCount[confirmChoice]++;
                                                            removeCard2(confirmChoice, phase2);
                                                            cursorMode = 100; // 跳过到结束模式

                                                        } else {   // 无人所属时需要选择建盖类型
                                                                enqueueMessage("请选择建盖类型", -1,true);
                                                                idleTicks = 1;
                                                            }
                                                }else{
                                                    enqueueMessage( (cardNames2[phase2] + "不能在此使用"), -1  ,true); cursorMode = 1;
                                                }
                                            }else{
                                               enqueueMessage((cardNames2[phase2] + "不能在此使用"), -1,true);cursorMode = 1;
                                            }
                                        }else{
                                           enqueueMessage((cardNames2[phase2] + "不能在此使用"), -1  ,true); cursorMode = 1;
                                        }
                                        break;
                                    default:
                                        enqueueMessage((cardNames2[phase2] + "不能在此使用"), -1 ,true);cursorMode = 1;
                                }
                                break;

// 第二步: 选择建盖类型
                            case 1:
                                if (!busy) {
                                    byte textIndex =  cardDefs[activeIndex][5] ;
                                    byte buildOption ;

                                    // When animating is true, the player picks from a menu.
                                    // Otherwise a random index from 0 to length-1 is used.
                                    if (animating) {
                                        buildOption = drawMenu(true, g, buildingNames.length, buildingNames, 2, 30, 50,
                                                true, false);
                                    }else{
                                        buildOption = (byte) (Math.abs(random.nextInt()) % buildingNames.length );
                                    }


                                    // Any result outside the valid range leaves step 1, so the
                                    // menu repeats next tick.
                                    if (buildOption >= 0 && buildOption < buildingNames.length) {
                                        // textIndex is the same building index that step 0 already
                                        // range-checked.
                                        buildings[textIndex][5] = (byte) (buildOption );
                                        buildings[textIndex][3] = confirmChoice;
                                        if(buildings[textIndex][4]==0)   buildings[textIndex][4]++;
                                        buildCount[confirmChoice]++;
                                        removeCard2(confirmChoice, phase2);
                                        cursorMode = 100;
                                    }

                                }
                                break;
                        }
                        break;

                }
                break;

// ─── MODE 70: 范围效果 ──────────────────
            case 70:
                // Waits until the effect started in mode 2 is no longer busy or dirty. Switching
                // to 80 first makes the area effect apply exactly once.
                if (busy || dirty) break;
                    cursorMode = 80;
                switch (phase2) {
                    case 2:
                        // 遍历以光标为起点、斜向步进的 3x3 格子
                        int baseCol = cursorCol;
                        int baseRow = cursorRow - 2;
                        for (int row = 0; row < 3; row++) {
                            int col = baseCol;
                            int cellRow = baseRow;
                            for (int column = 0; column < 3; column++) {
                                // 忽略超出地图边界的格子
                                if (col < 0 || col >= mapWidth || cellRow < 0 || cellRow >= mapHeight) {
                                  // Off-map cells still advance col and cellRow, so the remaining
                                  // cells of the pattern stay in place.
                                  col += 2;
                                  cellRow++;
                                  continue;
                                }
                                int cellIdx = cellRow * mapWidth + col;
                                if ((boardMap[cellIdx] >= 0 && boardMap[cellIdx] < cardDefs.length)) {
                                    // Bit 1<<p of cardDefs[n][9] marks player p on this cell. A
                                    // hit player gets slots[p][7] = 1, which also keeps every
                                    // other card that checks slots[p][7] == 0 from targeting them.
                                    cardDefs[boardMap[cellIdx]][4] = -1;
                                    if ((cardDefs[boardMap[cellIdx]][9] & 1) == 1 && slots[0][7] == 0) {
                                        setFlag(false, (byte) 0, (boardMap[cellIdx]));
                                        slots[0][7] = 1;
                                        slots[0][8] = 3;
                                        moveTo2((byte) 0, currentPlayer);
                                        enqueueMessage(actionPrompts[phase2][1][0], 0, true);
                                    }
                                    if ((cardDefs[boardMap[cellIdx]][9] & 2) == 2 && slots[1][7] == 0) {
                                        setFlag(false, (byte) 1, (boardMap[cellIdx]));
                                        slots[1][7] = 1;
                                        slots[1][8] = 3;
                                        moveTo2((byte) 1, currentPlayer);
                                        enqueueMessage(actionPrompts[phase2][1][1], 1, true);
                                    }
                                    if ((cardDefs[boardMap[cellIdx]][9] & 4) == 4 && slots[2][7] == 0) {
                                        setFlag(false, (byte) 2, (boardMap[cellIdx]));
                                        slots[2][7] = 1;
                                        slots[2][8] = 3;
                                        moveTo2((byte) 2, currentPlayer);
                                        enqueueMessage(actionPrompts[phase2][1][2], 2, true);
                                    }
                                    if ((cardDefs[boardMap[cellIdx]][9] & 8) == 8 && slots[3][7] == 0) {
                                        setFlag(false, (byte) 3, (boardMap[cellIdx]));
                                        slots[3][7] = 1;
                                        slots[3][8] = 3;
                                        moveTo2((byte) 3, currentPlayer);
                                        enqueueMessage(actionPrompts[phase2][1][3], 3, true);
                                    }
                                }
                                 else if (cellRefs[cellIdx] >= 0 && cellRefs[cellIdx] < buildings.length) {
                                if ((buildings[cellRefs[cellIdx]][0] == 20 || (buildings[cellRefs[cellIdx]][0] == 21)) && buildings[cellRefs[cellIdx]][4] > 0) {

                                    buildings[cellRefs[cellIdx]][4] -= 1;
                                            if (buildings[cellRefs[cellIdx]][4] == 0) {
                                        if(buildings[cellRefs[cellIdx]][0] == 20) {
                                            buildings[cellRefs[cellIdx]][3] = -1; // 所属玩家
                                        }
                                        if(buildings[cellRefs[cellIdx]][0] == 21) {
                                            buildings[cellRefs[cellIdx]][3] = -1; // 所属玩家
                                            buildings[cellRefs[cellIdx]][5] = -1;  // 种类
                                        }
                                    }
                                }
                                }
                                col += 2; cellRow++;
                            }
                            baseCol -=2;
                            baseRow++;
                        }
                        break;

                     default:
                }

                break;
// ─── MODE 80: 等待结束或按键跳过 ─────────────
            case 80:
                distance++;
                // Ends after more than 10 ticks once nothing is busy, or at once on any key.
                // keyAction 9999 means no key is pending, and it is set back to 9999 so the key is
                // consumed.
                if ((!busy && distance > 10) || keyAction != 9999) {
                    cursorMode = 100;
                    distance = 0;
                    if (keyAction != 9999)
                        keyAction = 9999;
                }
                break;


// ─── MODE 100: 清理并推进回合 ───────────────────
            case 100:
                if (busy) break;
                setMode(-1);
                confirmChoice = -1;
                phase2 = -1;
                phase = 0;
                cursorMode = 0;
                break;
        }

    }

    /**
     * Flips slots[index][1] between 0 and 1, then reloads slots[index][4] from column 7 or 8 of
     * that slot's card definition. An index outside 0..3 only logs.
     */
    public void toggleSlot(int index) {
        if (checkCode5 != ChecksumTable.codes[5]) {
            return;
        }
        if (index >= 0 && index < 4) {
            // abs(x - 1) maps 0 to 1 and 1 to 0.
            slots[index][1] = (byte) Math.abs(slots[index][1] - 1);
            if (slots[index][1] == 0) {
                slots[index][4] = cardDefs[slots[index][0]][7];
            } else {
                slots[index][4] = cardDefs[slots[index][0]][8];
            }
        } else
            debugPrintLine("error in turnaround(int)");
        return;
    }
    public static int checkCode4 = 44561;
    public static int checkCode5 = 11471;
    /**
     * Returns true only when the row is a player 0..3, the column is a valid card type, and the
     * player holds at least one card of that type. It returns false when the guard fails.
     */
    public boolean hasStock(int row, int col) {
        if (checkCode2 != ChecksumTable.codes[2]) {
            return false;
        }
        return row >= 0 && row < 4 &&
                col >= 0 && col < cardCounts[row].length &&
                cardCounts[row][col] > 0;
    }

   public static int checkCode6 = 60763;
    /**
     * 移除一张卡片，成功时显示该卡片的提示
     */
    public void applyCard(int row, int col) {
        if (checkCode4 != ChecksumTable.codes[4]) {
            return;
        }
        if (removeCard2(row, col)) {
            enqueueMessage(actionPrompts[col][0][row], row, true);
        }
    }

    /**
     * 标记格子上可作为目标的玩家：[0] 是否有目标，[1..4] 对应玩家
     */
    public void findValidTargets(int col, int row) {
        if (checkCode2 != ChecksumTable.codes[2]) {
            return;
        }
        // All flags are cleared first, so an off-map cell leaves every target false. If the guard
        // returns early, the flags from the previous call remain.
        for (int i = 0; i < cardUsed.length; i++) {
            cardUsed[i] = false;
        }
        if (col < 0 || col >= mapWidth || row < 0 || row >= mapHeight) {
            return;
        }
        int cellIdx = row * mapWidth + col;
        if ((boardMap[cellIdx] >= 0 && boardMap[cellIdx] < cardDefs.length)) {
            // Player p sets cardUsed[p+1], so cardUsed needs five entries. Players whose
            // slots[p][7] is not 0 are never targets.
            if ((cardDefs[boardMap[cellIdx]][9] & 1) == 1 && (slots[0][7] == 0))
                cardUsed[0] = cardUsed[1] = true;
            if ((cardDefs[boardMap[cellIdx]][9] & 2) == 2 && (slots[1][7] == 0))
                cardUsed[0] = cardUsed[2] = true;
            if ((cardDefs[boardMap[cellIdx]][9] & 4) == 4 && (slots[2][7] == 0))
                cardUsed[0] = cardUsed[3] = true;
            if ((cardDefs[boardMap[cellIdx]][9] & 8) == 8 && (slots[3][7] == 0))
                cardUsed[0] = cardUsed[4] = true;
        }
    }

}
