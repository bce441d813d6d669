/*
 * Runs a tile-based battle map on a game canvas, keeping the grid, units, cursor, list selection
 * and reward state in static fields that every method reads and writes. The bitmask dirtyFlags
 * picks the current mode. handleKey2 turns one key press into an action for that mode, and
 * updateMoveState steps the automated phases: walking the cursor to each monster, letting it act,
 * then taking the next one. findNextStage and enterStage pick and enter a monster target.
 * clampSelection keeps item and skill list cursors in range and scrolled. checkAdjacentRegions
 * finds a map object next to a unit, and addDropEntries appends rolled drop rows to dropTable,
 * which handleKey2 clears when rewards end.
 */
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;

public class Battlefield extends GameCanvas implements Runnable {

    private static byte rewardStage = 0;
    /**
     * Holds the old rows only while addDropEntries grows dropTable, and is set back to null
     * afterwards.
     */
    private static byte[][] dialogTexts = null;
    public static Vector effects = new Vector();      //当前被执行的特效
    public static Effect2 activeEffect2 = null;
    public static Vector eventQueue = new Vector();

    /**
     * Indexed as [pixelX >> 4][pixelY >> 4]; the low byte is a 1-based index into mapObjects, and
     * 0 means the cell has no object.
     */
    public static int[][] gridCells = null;
    public static Resources[] mapObjects;
    private static int mapOffset;

    private static int mapScroll;
    public static int mapWidth;
    public static int mapHeight;
    public static Unit2 player;   //地图上可移动的角色

    private static int keyStates;
    public static boolean needsRedraw = false;
    public static long currentTime = 0L;
    private int anchorY = 0;

    private static Resources activeEffect = null;

    public static Random random = new Random(System.currentTimeMillis());

    /**
     * Minimum tick gap between accepted key presses in the candidate and list modes, compared with
     * the absolute value of currentTime - lastInputTime.
     */
    public static short dragThreshold = 5;
    private static short waitCounter = 0;
    private static byte minimapX = 0;
    private static byte minimapY = 0;
    public static long lastInputTime = 0L;
    private static boolean playerIsFriendly = false;
    private static boolean pendingFlag = false;
    private static int loopIndex2 = 0;
    private static int remainingSteps = 0;
    private static boolean needsMove = false;
    private static Formation currentMap = null;
    /**
     * Item list walked by up and down keys; only entries of type 5 that are not disabled, or of
     * type 9, can be selected.
     */
    private static Item[] cells = null;
    /**
     * Index to fall back to when an item scan runs off either end of cells.
     */
    private static short prevIndex = 0;
    /**
     * First visible row of the list; clampSelection keeps selectedIndex within three rows of it.
     */
    private static int scrollIndex = 0;
    /**
     * A value of -1 means nothing is selected, and the skill code below then skips the Formation
     * lookup.
     */
    private static short selectedIndex = 0;
    /**
     * Experience still to hand out in mode 0x20, reduced by weight2 on each tick until it reaches
     * 0 or the level cap is hit.
     */
    public static short ammo = 0;
    public static int playerX = 0;
    public static int playerY = 0;
    public static int destX = 0;
    public static int destY = 0;
    public static Unit[] monsters = null;
    private static Unit activeMonster = null;
    /**
     * Bits are tested in a fixed order in handleKey2 (0x40, 2, 0x20, 0x10, 0x400, 0x180, 0x808),
     * so when several are set only the first match handles the key.
     */
    public static short dirtyFlags = 2;  //决定界面如何响应玩家的输入
    private static Unit2 activeSprite = null;
    public static int weight2 = 1;
    private static byte[][] dropTable = null;
    private static byte[] candidateIndices = null;    //当前可被攻击单位的指针
    private static byte candidateCursor = 0;

    /**
     * Only one branch runs per call, chosen by the first matching dirtyFlags bit; some branches
     * act whatever keyCode is, so they also serve as per-tick steps.
     */
    private void handleKey2(int keyCode) {

        if ((dirtyFlags & 0x40) != 0) {
            raiseLevel(player);

        } else if ((dirtyFlags & 2) != 0) {
            moveOnGrid(keyCode);

        } else if ((dirtyFlags & 0x20) != 0) {
            // The next chunk of experience waits until every effect has finished and no text is
            // showing, so level-up effects play one at a time.
            if (effects.isEmpty() && !Unit.isShowingText) {
                // levelCap is read unsigned; for example the byte -56 becomes 200.
                if (ammo > 0 && player.level < (player.levelCap & 0xff)) {
                    ammo -= weight2;
                    player.gainExp(weight2, false);
                } else {
                    // Rewards are over: clear the reward state and the drop rows, then let
                    // advanceTurn continue, ending the action only when it returns false.
                    player.leveledUp = false;
                    ammo = 0;
                    rewardStage = 0;
                    dropTable = null;

                    if (!advanceTurn()) {
                        endAction(false);
                    }
                }
            }

            needsRedraw = true;

        } else if ((dirtyFlags & 0x10) != 0) {
            // A new step is chosen only when the sprite sits exactly on a 16-pixel tile; between
            // tiles finishMove carries on the current slide.
            if ((activeSprite.posX & 15) == 0 && (activeSprite.posY & 15) == 0) {
                if (remainingSteps > 0) {
                    // 随机尝试向四个方向移动
                    for (int tries = 0; tries < 4; tries++) {
                        // Up to four random picks, which may repeat, so an open direction can be
                        // missed; the first move that succeeds spends one step, re-sorts units by
                        // Y, and returns.
                        switch (random.nextInt(4)) {
                            case 0:
                                if (activeSprite.moveUp()) {
                                    remainingSteps--;
                                    sortUnitsByY();
                                    return;
                                }
                                break;
                            case 1:
                                if (activeSprite.moveRight()) {
                                    remainingSteps--;
                                    sortUnitsByY();
                                    return;
                                }
                                break;
                            case 2:
                                if (activeSprite.moveDown()) {
                                    remainingSteps--;
                                    sortUnitsByY();
                                    return;
                                }
                                break;
                            case 3:
                                if (activeSprite.moveLeft()) {
                                    remainingSteps--;
                                    sortUnitsByY();
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Even when all four tries fail a step is spent, so a blocked sprite still
                    // runs out of steps and the wander ends.
                    remainingSteps--;
                } else {
                    // When steps run out, the cursor goes to the sprite's tile one row lower (posY
                    // + 16), a target is selected there, and the action ends.
                    playerX = activeSprite.posX;
                    playerY = activeSprite.posY + 16; //当前游标位置的象素坐标
                    selectTargetAt();
                    endAction(false);
                    needsRedraw = true;
                }
            } else {
                activeSprite.finishMove();
            }

        } else if ((dirtyFlags & 0x400) != 0) {
            if (candidateIndices != null) {
                //防止按键太快
                if (Math.abs(currentTime - lastInputTime) <= dragThreshold) return;
                switch (keyCode) {
                    case UP_PRESSED:
                    case LEFT_PRESSED:
                        // The second argument is true unless the current Formation has tier 1.
                        cycleCandidate(true, currentMap.tier != 1);
                        lastInputTime = currentTime;
                        needsRedraw = true;
                        break;
                    case RIGHT_PRESSED:
                    case DOWN_PRESSED:
                        cycleCandidate(false, currentMap.tier != 1);
                        lastInputTime = currentTime;
                        needsRedraw = true;
                        break;
                    default:
                        break;
                }
            } else {
                moveOnGrid(keyCode);
            }

        } else if ((dirtyFlags & 0x180) != 0 && Math.abs(currentTime - lastInputTime) > dragThreshold) {
            // Bit 0x100 marks the skill list; otherwise the up and down keys walk the item list in
            // cells.
            switch (keyCode) {
                case UP_PRESSED:

                    selectedIndex--;

                    if ((dirtyFlags & 0x100) == 0) {
                        //道具列表
                        if (cells.length == 0) {
                            // With an empty item list there is nothing to select, so -1 is stored
                            // and the rest of the handler is skipped.
                            selectedIndex = -1;
                            return;
                        }

                        // Going up from row 0 gives -1, which is pulled back to 0; otherwise
                        // prevIndex remembers the row the key was pressed on.
                        if (selectedIndex < 0) {
                            selectedIndex = 0;
                            prevIndex = 0;
                        } else {
                            prevIndex = (short) (selectedIndex + 1);
                        }
                        // Skips upward past rows that cannot be selected. With types [5,3,3] and
                        // row 2 selected, pressing up tries row 1 (type 3), then row 0 (type 5),
                        // and stops there; if the scan passes row 0 the cursor returns to
                        // prevIndex.
                        while ((cells[selectedIndex].getType() != 5 || cells[selectedIndex].isDisabled()) && cells[selectedIndex].getType() != 9) {
                            selectedIndex--;
                            if (selectedIndex < 0) {
                                selectedIndex = prevIndex;
                                break;
                            }
                        }
                        clampSelection(cells.length);

                    } else { //技能列表
                        if (activeSprite.learnedSkills != null) {
                            clampSelection(activeSprite.learnedSkills.length);
                        } else {
                            selectedIndex = -1;
                        }
                    }

                    lastInputTime = currentTime;
                    needsRedraw = true;
                    break;

                case LEFT_PRESSED:
                    if ((dirtyFlags & 0x100) != 0 && selectedIndex != -1) {
                        player.setFrameBase(selectedIndex);
                        lastInputTime = currentTime;
                        needsRedraw = true;
                    }
                    break;

                case RIGHT_PRESSED:
                    if ((dirtyFlags & 0x100) != 0 && selectedIndex != -1) {
                        player.setSelected(selectedIndex);
                        lastInputTime = currentTime;
                        needsRedraw = true;
                    }
                    break;

                case DOWN_PRESSED:

                    selectedIndex++;
                    if ((dirtyFlags & 0x100) == 0) {
                        //道具列表
                        prevIndex = (short) (selectedIndex - 1);
                        // Skips downward the same way. When the increment lands exactly on
                        // cells.length the loop does not run, and clampSelection pulls the cursor
                        // back to the last row.
                        while (selectedIndex < cells.length && (cells[selectedIndex].getType() != 5 || cells[selectedIndex].isDisabled()) && cells[selectedIndex].getType() != 9) {
                            selectedIndex++;
                            if (selectedIndex > cells.length - 1) {
                                selectedIndex = prevIndex;
                                break;
                            }
                        }
                        clampSelection(cells.length);
                    } else { //技能列表
                        if (activeSprite.learnedSkills != null) {
                            clampSelection(activeSprite.learnedSkills.length);
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    lastInputTime = currentTime;
                    needsRedraw = true;
                    break;

                default:
                    break;
            }

            // 更新所选技能
            if ((dirtyFlags & 0x100) != 0 && selectedIndex >= 0 && player.learnedSkills != null) {
                // Each learnedSkills entry packs a Formation.entries index in bits 8-15 and a
                // value for setSelected in bits 4-7; for example 0x0230 gives entry 2 and value 3.
                currentMap = Formation.entries[player.learnedSkills[selectedIndex] >> 8 & 0xff];
                currentMap.setSelected(player.learnedSkills[selectedIndex] >> 4 & 0xf);
            }

        } else if ((dirtyFlags & 0x808) != 0 && Math.abs(currentTime - lastInputTime) > 3L) {
            // Uses a fixed gap of 3 ticks instead of dragThreshold, and bit 8 sets the second
            // argument of cycleCandidate.
            switch (keyCode) {
                case UP_PRESSED:
                case LEFT_PRESSED:
                    cycleCandidate(true, (dirtyFlags & 8) != 0);
                    lastInputTime = currentTime;
                    needsRedraw = true;
                    break;
                case RIGHT_PRESSED:
                case DOWN_PRESSED:
                    cycleCandidate(false, (dirtyFlags & 8) != 0);
                    lastInputTime = currentTime;
                    needsRedraw = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Steps the automated phases: 2 walks the cursor to destX/destY, 0x1000 waits on the active
     * monster, 8 starts each monster's turn and picks the next one, and 8192 follows once all
     * units are done.
     */
    private void updateMoveState() {
        if ((dirtyFlags & 2) != 0) {
            if (Unit.isShowingText || Unit2.animating) {
                needsRedraw = true;
            } else if (needsMove) {
                // 先对齐横向，再移动纵向
                if ((playerX & 15) == 0 && playerX == destX) {
                    if ((playerY & 15) != 0 || playerY != destY) {
                        moveOnGrid(playerY < destY ? DOWN_PRESSED : UP_PRESSED);
                    }
                } else {
                    moveOnGrid(playerX < destX ? RIGHT_PRESSED : LEFT_PRESSED);
                }
                needsMove = playerX != destX || playerY != destY;
                needsRedraw = true;
            } else {   //已经无需移动
                // The cursor has arrived, so the monster starts its action and the mode becomes
                // 0x1000.
                activeMonster.beginAction();
                dirtyFlags = 4096;
            }
        } else if ((dirtyFlags & 0x1000) != 0) {
            // The mode moves on to 8 only once isFinished returns false.
            if (!activeMonster.isFinished()) {
                dirtyFlags = 8;
            }
        } else if ((dirtyFlags & 8) != 0) {
            // inRange marks a monster whose turn has begun; the first pass calls beginTurn and
            // sets it, and later passes wait for animations.
            if (!activeMonster.inRange) {
                activeMonster.beginTurn();
                activeMonster.inRange = true;
            } else if (Unit2.allUnitsDone()) {
                dirtyFlags = 8192;

            } else if (!Unit2.animating) {
                // Moves on to the next monster that has not acted and is not dead; if none is
                // left, selectNearestUnit is called.
                if (!findNextStage()) {
                    selectNearestUnit();
                }
            }

            needsRedraw = true;
        }
    }

    /**
     * Scans monsters in array order with the shared static loopIndex2 and aims the cursor at the
     * first one that has not acted and is not dead. It returns false when none is left, and it
     * requests a redraw only when the cursor must actually move.
     */
    private static boolean findNextStage() {
        for (loopIndex2 = 0; loopIndex2 < monsters.length; loopIndex2++) {
            if (!monsters[loopIndex2].inRange && !monsters[loopIndex2].dead) {
                dirtyFlags = 2;
                activeMonster = monsters[loopIndex2];
                destX = activeMonster.tileX;
                destY = activeMonster.tileY;
                needsMove = playerX != destX || playerY != destY;
                needsRedraw = needsMove;

                return true;
            }
        }
        return false;
    }

    /**
     * Puts the cursor on the candidate monster under candidateCursor and gives that monster the
     * player's side. It only adds effects when gear slot 4 holds a 1-based item id.
     */
    private static void enterStage() {
        playerX = monsters[candidateIndices[candidateCursor]].tileX;
        playerY = monsters[candidateIndices[candidateCursor]].tileY;

        monsters[candidateIndices[candidateCursor]].setOwner(player.side);

        if (player.gearSlots[4][0] > 0) {
            player.hitTimer = 3;

            Item item = Item.items[player.gearSlots[4][0] - 1];

            // A projectile is spawned only when unusedO is a valid pool index and the low nibble
            // of unusedD is above 1; it flies from the player (posX + 8, posY + 16) to the target
            // (playerX + 8, playerY).
            if (item.unusedO >= 0 && (item.unusedD & 0xf) > 1) {
                activeEffect2 = Effect2.pool[item.unusedO].spawnCopy(playerX + 8, playerY);
                activeEffect2.setTarget(player.posX + 8, player.posY + 16, playerX + 8, playerY);
            }

            if (item.unusedN >= 0) {
                effects.addElement(Effect2.sprites[item.unusedN].spawnCopy(playerX + 8, playerY));
            }
        }
    }

    /**
     * Limits selectedIndex to 0 through stopIndex - 1; with stopIndex 0 it first becomes -1 and is
     * then set to 0. It then scrolls so the selection stays within three visible rows.
     */
    private static void clampSelection(int stopIndex) {
        if (selectedIndex >= stopIndex) {
            selectedIndex = (short) (stopIndex - 1);
        }

        if (selectedIndex < 0) selectedIndex = 0;

        // 保持选中项在可见范围内
        if (selectedIndex <= 0) {
            scrollIndex = selectedIndex;
        } else if ((scrollIndex >= selectedIndex) && selectedIndex > 0) {
            scrollIndex = selectedIndex - 1;
        } else if ((selectedIndex - scrollIndex) > 2) {
            scrollIndex = selectedIndex - 2;
        }
    }

    /**
     * Looks for an object with hasTarget next to the unit and stores it in activeEffect, turning
     * the unit to face it. The search starts at the unit's current facing.
     */
    private static void checkAdjacentRegions(Unit2 unit) {
        activeEffect = null;

        byte direction = unit.directionMask;
        for (int iteration = 2; iteration != 0; iteration--) {
            // 各方向依次落入下一个分支检查，第二轮从8开始检查全部方向
            switch (direction) {
                case 8:
                    if (unit.posY >= 0 && (gridCells[unit.posX >> 4][unit.posY >> 4] & 0xff) != 0
                            && mapObjects[(gridCells[unit.posX >> 4][unit.posY >> 4] & 0xff) - 1].hasTarget
                            && isFlagSet(mapObjects[(gridCells[unit.posX >> 4][unit.posY >> 4] & 0xff) - 1].tileIndex, false)) {
                        activeEffect = mapObjects[(gridCells[unit.posX >> 4][unit.posY >> 4] & 0xff) - 1];
                        unit.setDirection((byte) 8);
                        return;
                    }
                case 2:
                    if (unit.posY + 32 >> 4 < mapHeight && (gridCells[unit.posX >> 4][unit.posY + 32 >> 4] & 0xff) != 0
                            && mapObjects[(gridCells[unit.posX >> 4][unit.posY + 32 >> 4] & 0xff) - 1].hasTarget
                            && isFlagSet(mapObjects[(gridCells[unit.posX >> 4][unit.posY + 32 >> 4] & 0xff) - 1].tileIndex, false)) {
                        activeEffect = mapObjects[(gridCells[unit.posX >> 4][unit.posY + 32 >> 4] & 0xff) - 1];
                        unit.setDirection((byte) 2);
                        return;
                    }
                case 1:
                    if (unit.posX + 16 >> 4 < mapWidth && (gridCells[unit.posX + 16 >> 4][unit.posY + 16 >> 4] & 0xff) != 0
                            && mapObjects[(gridCells[unit.posX + 16 >> 4][unit.posY + 16 >> 4] & 0xff) - 1].hasTarget
                            && isFlagSet(mapObjects[(gridCells[unit.posX + 16 >> 4][unit.posY + 16 >> 4] & 0xff) - 1].tileIndex, false)) {
                        activeEffect = mapObjects[(gridCells[unit.posX + 16 >> 4][unit.posY + 16 >> 4] & 0xff) - 1];
                        unit.setDirection((byte) 1);
                        return;
                    }
                case 4:
                    if (unit.posX - 16 >> 4 >= 0 && (gridCells[unit.posX - 16 >> 4][unit.posY + 16 >> 4] & 0xff) != 0
                            && mapObjects[(gridCells[unit.posX - 16 >> 4][unit.posY + 16 >> 4] & 0xff) - 1].hasTarget
                            && isFlagSet(mapObjects[(gridCells[unit.posX - 16 >> 4][unit.posY + 16 >> 4] & 0xff) - 1].tileIndex, false)) {
                        activeEffect = mapObjects[(gridCells[unit.posX - 16 >> 4][unit.posY + 16 >> 4] & 0xff) - 1];
                        unit.setDirection((byte) 4);
                        return;
                    }
                    break;
                default:
                    break;
            }
            // The second pass starts at 8 so that every direction is tried once the first pass has
            // fallen out of the switch.
            direction = 8;
        }

    }

    /**
     * Grows dropTable by one row for each unusedTable entry, copying the old rows first, and rolls
     * each entry from last to first.
     */
    public static void addDropEntries(Unit unit) {
        int start = 0;
        if (unit.unusedTable != null) {
            int contentLen;
            if (dropTable == null) {
                dropTable = new byte[unit.unusedTable.length][4];
                contentLen = 0;
            } else {
                contentLen = dropTable.length;
                dialogTexts = dropTable;
                dropTable = new byte[contentLen + unit.unusedTable.length][4];
                System.arraycopy(dialogTexts, 0, dropTable, 0, dialogTexts.length);
                dialogTexts = null;
            }

            for (int index = unit.unusedTable.length - 1; index != -1; index--) {
                // The low byte is a percent chance compared with nextInt(100), which gives 0 to
                // 99, so 100 or more always hits and 0 still hits when the roll is 0. A hit stores
                // the item id from bits 8-15; a miss sets only column 0.
                if ((unit.unusedTable[index] & 0xff) >= random.nextInt(100)) {
                    dropTable[contentLen][0] = 12;
                    dropTable[contentLen][1] = -127;
                    dropTable[contentLen][2] = -128;
                    dropTable[contentLen][3] = (byte) (unit.unusedTable[index] >> 8 & 0xff);
                } else {
                    dropTable[contentLen][0] = 60;
                }
                contentLen++;
            }
        }
    }
}
