/*
 * Runs the game loop and draws a tile-based battle map on a 128 by 128 pixel MIDP GameCanvas.
 * run() ticks about every 32 ms and dispatches on currentStage. In stage 4 it either advances
 * pending effects or calls updateState(), and then renderScene() draws the map in layers. Almost
 * all state sits in static fields shared with Unit2, Monster, MapObject and Effect, so drawing and
 * the collision test in canMove() read the same gridCells, mapTiles and packedData arrays.
 * renderScene() walks monsters and actorOrder in list order alongside the rows, so both must be
 * ordered by tile row to be drawn completely.
 */
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class Battlefield
        extends GameCanvas
        implements Runnable {
    private static byte dialogNum = 0;
    private static byte[][] dialogTexts = null;
    private static byte[][] origDialogTexts = null;

    /**
     * Effects advanced and drawn only when activeEffect2 is null; a non-empty list also makes
     * stage 4 skip updateState().
     */
    public static Vector effects = new Vector();
    public static Effect activeActor = null;
    public static Effect activeEffect2 = null;
    /**
     * Second list of Effect objects, handled only when both activeEffect2 and effects are empty.
     */
    public static Vector eventQueue = new Vector();
    /**
     * Any nonzero value makes run() draw only drawTalentMessage() instead of the stage screens.
     */
    public static int failReason = 0;

    // Game modes and states
    public static short currentStage = 0;

    private final Graphics screenGraphics;
    private static int animFrame3 = 0;
    private static int frameCounter = 0;
    private static int cameraX4 = 0;
    
    /**
     * Per cell, indexed [column][row]: the low byte indexes packedData for the base tile, and the
     * next byte, minus one plus tileOffset, indexes an overlay tile.
     */
    private static short[][] mapTiles = null;
    /**
     * Packed per cell, indexed [column][row]: bits 16-23 hold a bottom-layer mapObjects index plus
     * one, bits 8-15 a top-layer one, bits 0-7 a middle-layer one; zero means no object.
     */
    public static int[][] gridCells = null;

    public static MapObject[] mapObjects;
    public static Image backgroundImage;    

    private static int cameraY4;
    private static int tileOffset;    
    private static int cameraHeight;
    private static int listScroll;    

    public static int cameraX2 = 0;
    public static int cameraY2 = 0;
    private static Image backgroundImage2 = null;

    private static int cameraX;
    private static int cameraY;

    private static int endCol;
    private static int endRow;
    private static int menuTop;
    private static int menuWidth;
    private static int lastRow;
    /**
     * Per-tile passage flags: bit 0 set opens a tile on every side, otherwise bit number direction
     * tells whether that side can be passed.
     */
    private static byte[] packedData;
    private static byte collisionBit;
    public static int mapWidth;
    public static int mapHeight;

    /**
     * Bit 128 shows the dialog panel, bits 2, 4 and 8 select the result screen; the mask 191 in
     * run() covers every bit but 64.
     */
    private static byte renderFlags = 0;
    /**
     * Result payload read by drawResultScreen(); bit 23 picks the heading and the low bits carry
     * the amount or item.
     */
    public static int eventData = 0;

    public static Unit2 player;

    private static int keyStates;

    public static boolean needsRedraw = false;
    private volatile Thread gameThread = null;    
    private long frameStart;
    private long lastTickTime;    
    public static long currentTime = 0L;    
    private static int cycleIndex = 0;

    public static boolean gameOver = false;
    private Monster currentCreature = null;
    private int actorIndex = 0;
    private Unit2 currentPlayer = null;
    private int anchorY = 0;
    private int monsterIndex = 0;
    private int actorSlot = 0;
    public static int cameraX3 = 0;
    public static int cameraY3 = 0;
    private static boolean paused = false;

    public static int[] resultItems = null;
    private static MapObject currentMapObject = null;
    
    public static boolean fullRedraw = false;    

    /**
     * Proportional, plain, small MIDP font (FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL).
     */
    public static Font menuFont = Font.getFont(64, 0, 8);
    public static int fontHeight = menuFont.getHeight();
    public static boolean blinkOn = false;

    private static byte cursorDirection = 0;
    private static byte cursorStep = 0;
    private static short cursorScroll = 0;
    
    public static byte animFrame2 = 0;
    private static boolean equipMode = false;

    private static boolean initialized = false;
    private static boolean dirty = true;
    /**
     * Indices into Unit2.units in the order renderScene() draws them.
     */
    public static byte[] actorOrder = null;

    public static int playerX = 0;
    public static int playerY = 0;
    public static int destX = 0;
    public static int destY = 0;

    public static Monster[] monsters = null;
    /**
     * Bit flags steering camera target, the group-move phase (16384) and nearest-unit selection
     * (2, 512).
     */
    public static short dirtyFlags = 2;
    private static Unit2 activeSprite = null;
    private static byte[][] dropTable = null;    

    private final void renderScene() {
        // update effects
        if (activeEffect2 != null) {
            // Only one effect source advances per frame, in priority: activeEffect2 alone, else
            // the effects list, else eventQueue.
            if (!activeEffect2.step()) {
                activeEffect2 = null;
            }
        } else if (!effects.isEmpty()) {
            // Walks backwards so removeElementAt does not shift entries still to be visited; on
            // odd ticks the test short-circuits, so entries are advanced and removed only every
            // second frame.
            this.actorSlot = effects.size() - 1;
            while (this.actorSlot != -1) {
                if ((currentTime & 1L) != 0L || ((Effect) effects.elementAt(this.actorSlot)).animate()) {
                    this.actorSlot--;
                    continue;
                }
                effects.removeElementAt(this.actorSlot);
                --this.actorSlot;
            }
        } else if (!eventQueue.isEmpty()) {
            this.actorSlot = eventQueue.size() - 1;
            while (this.actorSlot != -1) {
                if ((currentTime & 1L) != 0L || ((Effect) eventQueue.elementAt(this.actorSlot)).step()) {
                    this.actorSlot--;
                    continue;
                }
                eventQueue.removeElementAt(this.actorSlot);
                --this.actorSlot;
            }
        }

        // reset clip to the screen
        this.screenGraphics.setClip(0, 0, 128, 128);

        // scroll camera
        if ((dirtyFlags & 0x50) == 0 && (dialogTexts == null || !player.moving)) {
            centerCamera(playerX, playerY - 16);
        } else {
            centerCamera(player.posX, player.posY);
        }

        // cameraX2 is never positive, so the remainder lies in (-160, 0]; e.g. -200 gives -40, and
        // the 2 by 2 copies of the 160 pixel background at anchor TOP|LEFT (20) cover the screen.
        cameraX = cameraX2 % 160;
        cameraY = cameraY2 % 160;

        this.screenGraphics.drawImage(backgroundImage2, cameraX, cameraY, 20);
        this.screenGraphics.drawImage(backgroundImage2, cameraX + 160, cameraY, 20);
        this.screenGraphics.drawImage(backgroundImage2, cameraX, cameraY + 160, 20);
        this.screenGraphics.drawImage(backgroundImage2, cameraX + 160, cameraY + 160, 20);
        cameraX3 = cameraX2;
        cameraY3 = cameraY2;
        // From here on drawing uses map coordinates.
        this.screenGraphics.translate(cameraX3, cameraY3);

        // First visible column and row in tiles; the extra 16 px starts one column early, e.g.
        // cameraX3 = -40 gives (40 - 16) >> 4 = 1 while pixel 40 is in column 2.
        menuTop = -cameraX3 - 16 >> 4;
        menuWidth = -cameraY3 >> 4;

        menuTop = menuTop < 0 ? 0 : menuTop;
        menuWidth = menuWidth < 0 ? 0 : menuWidth;
        // Eight tiles fill 128 px; two more cover partly visible cells, and the end is exclusive
        // and clamped to the map size.
        endCol = (menuTop + 8) + 2;
        endRow = (menuWidth + 8) + 2;
        endCol = endCol < mapWidth ? endCol : mapWidth;
        endRow = endRow < mapHeight ? endRow : mapHeight;

        MapObject mapObject;
        // Bottom layer: objects from bits 16-23, each followed by drawTilesAt over its box, 32 px
        // tall from one row higher when tall.
        frameCounter = menuWidth;
        while (frameCounter < endRow) {
            animFrame3 = menuTop;
            while (this.animFrame3 < endCol) {
                cameraY4 = gridCells[this.animFrame3][frameCounter];

                if ((cameraY4 & 0xFF0000) != 0) {
                    mapObject = mapObjects[(cameraY4 >> 16 & 0xFF) - 1];
                    mapObject.draw(this.screenGraphics);
                    if (mapObject.tall) {
                        drawTilesAt(mapObject.posX, mapObject.posY - 16, 16, 32);
                    } else {
                        drawTilesAt(mapObject.posX, mapObject.posY, 16, 16);
                    }
                }
                ++this.animFrame3;
            }
            ++frameCounter;
        }

        if (dialogTexts == null && !paused) {
            drawOverlay2(this.screenGraphics);
        }

        // find the first visible monster and unit rows
        this.monsterIndex = 0;
        while (this.monsterIndex < monsters.length) {
            currentCreature = monsters[this.monsterIndex];
            this.anchorY = currentCreature.posY >> 4;
            if (this.anchorY >= menuWidth) break;
            ++this.monsterIndex;
        }
        actorIndex = 0;
        while (actorIndex < actorOrder.length) {
            currentPlayer = Unit2.units[actorOrder[actorIndex]];
            cameraX4 = (currentPlayer.posY >> 4) + 1;
            if (cameraX4 >= menuWidth) break;
            ++actorIndex;
        }
        // row
        frameCounter = menuWidth;
        while (frameCounter < endRow) {
            // column
            animFrame3 = menuTop;
            while (this.animFrame3 < endCol) {
                cameraY4 = gridCells[this.animFrame3][frameCounter];
                if (frameCounter == cameraX4) {
                    // The clip keeps the unit and the drawTilesAt call inside its 16 by 32 box.
                    this.screenGraphics.setClip(currentPlayer.posX, currentPlayer.posY, 16, 32);
                    currentPlayer.draw(this.screenGraphics);
                    drawTilesAt(currentPlayer.posX, currentPlayer.posY, 16, 32);
                    ++actorIndex;
                    if (actorIndex < Unit2.units.length) {
                        currentPlayer = Unit2.units[actorOrder[actorIndex]];
                        cameraX4 = (currentPlayer.posY >> 4) + 1;
                    } else {
                        // -1 never equals a row, so no more units are drawn this frame.
                        cameraX4 = -1;
                    }
                }
                if (frameCounter == this.anchorY) {
                    currentCreature.draw(this.screenGraphics);
                    drawTilesAt(currentCreature.posX, currentCreature.posY - 16, 16, 32);
                    ++this.monsterIndex;
                    if (this.monsterIndex < monsters.length) {
                        currentCreature = monsters[255 & this.monsterIndex];
                        this.anchorY = currentCreature.posY >> 4;
                    } else {
                        this.anchorY = -1;
                    }
                }
                if ((cameraY4 & 255) != 0) {
                    mapObject = mapObjects[(cameraY4 & 255) - 1];
                    mapObject.draw(this.screenGraphics);
                    if (mapObject.tall) {
                        drawTilesAt(mapObject.posX, mapObject.posY - 16, 16, 32);
                    } else {
                        drawTilesAt(mapObject.posX, mapObject.posY, 16, 16);
                    }
                }
                ++this.animFrame3;
            }
            ++frameCounter;
        }
        // top layer
        frameCounter = menuWidth;
        while (frameCounter < endRow) {
            animFrame3 = menuTop;
            while (this.animFrame3 < endCol) {
                cameraY4 = gridCells[this.animFrame3][frameCounter];

                if ((cameraY4 & 65280) != 0) {
                    mapObjects[(cameraY4 >> 8 & 255) - 1].draw(this.screenGraphics);
                }
                ++this.animFrame3;
            }
            ++frameCounter;
        }

        // effects
        if (Monster.effectPending) {
            Monster.effectPending = false;
            frameCounter = 0;
            while (frameCounter < monsters.length) {
                monsters[frameCounter].drawEffect(this.screenGraphics);
                ++frameCounter;
            }
        }
        if (Unit2.effectPending) {
            frameCounter = 0;
            while (frameCounter < actorOrder.length) {
                Unit2.units[actorOrder[frameCounter]].drawEffect(this.screenGraphics);
                ++frameCounter;
            }
        }

        // effects
        if (activeEffect2 != null) {
            this.screenGraphics.setClip(-cameraX3, -cameraY3, 128, 128);
            activeEffect2.draw(this.screenGraphics);
        } else if (!effects.isEmpty()) {
            this.screenGraphics.setClip(-cameraX3, -cameraY3, 128, 128);
            this.actorSlot = effects.size() - 1;

            while (this.actorSlot != -1) {
                ((Effect) effects.elementAt(this.actorSlot)).draw(this.screenGraphics);
                --this.actorSlot;
            }
        } else if (!eventQueue.isEmpty()) {
            this.screenGraphics.setClip(-cameraX3, -cameraY3, 128, 128);
            this.actorSlot = eventQueue.size() - 1;

            while (this.actorSlot != -1) {
                ((Effect) eventQueue.elementAt(this.actorSlot)).draw(this.screenGraphics);
                --this.actorSlot;
            }
        }

        // draw HUD
        this.screenGraphics.translate(-cameraX3, -cameraY3);

        this.screenGraphics.setClip(0, 0, 128, 128);
        drawHud(screenGraphics);

        if ((renderFlags & 128) != 0) {
            drawDialogPanel(this.screenGraphics);
        }
    }

    /**
     * Computes a non-positive offset that centres a 16 by 32 sprite on the 128 px screen, pinned
     * at the map edges; e.g. a 20-column map (320 px) and targetX 100 give 108 between 64 and 256,
     * so cameraX2 = 64 - 100 - 8 = -44, while the right edge pins it at 128 - 320 = -192.
     */
    private static void centerCamera(int targetX, int targetY) {
        if (128 >= mapWidth << 4) {
            cameraX2 = 0;
        } else if (targetX + 8 <= 64) {
            cameraX2 = 0;
        } else if (targetX + 8 >= (mapWidth << 4) - 64) {
            cameraX2 = 128 - (mapWidth << 4);
        } else {
            cameraX2 = 64 - targetX - 8;
        }

        // Same rule vertically, with 16 as half the sprite height.
        if (128 >= mapHeight << 4) {
            cameraY2 = 0;
        } else if (targetY + 16 <= 64) {
            cameraY2 = 0;
        } else if (targetY + 16 >= (mapHeight << 4) - 64) {
            cameraY2 = 128 - (mapHeight << 4);
        } else {
            cameraY2 = 64 - targetY - 16;
        }
    }

    // returns true when the step from (fromX, fromY) to (targetX, targetY) is blocked
    public static boolean canMove(int fromX, int fromY, int targetX, int targetY, int direction, boolean checkUnits, boolean ignoreRange) {
        int scratch = 0;

        // Targets outside the map are blocked.
        if (targetX == mapWidth || targetY == mapHeight || targetX < 0 || targetY < 0) {
            return true;
        }
        // A middle-layer object blocks the cell.
        if (((gridCells[targetX][targetY] & 255) != 0)) {
            return true;
        }

        scratch = 0;
        // A monster on the target tile blocks unless it is passable.
        for (scratch = monsters.length - 1; scratch != -1; scratch--) {
            if (monsters[scratch].posX >> 4 == targetX && monsters[scratch].posY >> 4 == targetY) {
                if (monsters[scratch].passable) {
                    continue;
                }
                return true;
            }
        }

        // With checkUnits false, a unit whose lower tile is the target blocks. With checkUnits
        // true and ignoreRange false, a step blocks when the player's Manhattan distance from
        // startX/startY would exceed moveRange; e.g. range 3, two tiles right of start, stepping
        // right gives |-2 - 1| = 3, not above 3, so allowed.
        if (!checkUnits || ignoreRange) {
            if (!checkUnits) {
                for (scratch = Unit2.units.length - 1; scratch != -1; scratch--) {
                    if (targetX == Unit2.units[scratch].posX >> 4 && targetY - 1 == Unit2.units[scratch].posY >> 4) {
                        return true;
                    }
                }
            }
        } else if (player.moveRange < Math.abs((player.startX >> 4) - (player.posX >> 4) + (fromX - targetX)) + Math.abs((player.startY >> 4) - (player.posY >> 4) + (fromY - targetY))) {
            return true;
        }

        // Walls are read only where no bottom-layer object sits; such a cell counts as open.
        if ((gridCells[targetX][targetY] & 0xFF0000) == 0) {
            // get map tile
            cameraHeight = mapTiles[targetX][targetY] & 255;
            // A zero overlay byte gives tileOffset - 1, which fails the >= tileOffset test below,
            // so that tile's flags alone decide.
            listScroll = ((mapTiles[targetX][targetY] >> 8) & 255) - 1 + tileOffset;

            if ((packedData[cameraHeight] & 1) == 1) {
                collisionBit = (byte) 1;
            } else {
                collisionBit = (byte) (packedData[cameraHeight] >> direction & 1);
            }

            // The overlay can only close a side the base tile left open, and an overlay with bit 0
            // set keeps it open.
            if (collisionBit == 1 && listScroll >= tileOffset) {
                if ((packedData[listScroll] & 1) != 1) {
                    collisionBit = (byte) (packedData[listScroll] >> direction & 1);
                }
            }
        } else {
            collisionBit = (byte) 1;
        }
        if (collisionBit == 0) {
            return true;
        }

        // Flips bit 1 of direction (e.g. 1 becomes 3), and the same test runs on the source tile,
        // so both cells must allow the step.
        direction ^= 2;
        if ((gridCells[fromX][fromY] & 0xFF0000) == 0) {
            // get map tile
            cameraHeight = mapTiles[fromX][fromY] & 255;
            listScroll = ((mapTiles[fromX][fromY] >> 8) & 255) - 1 + tileOffset;

            if ((packedData[cameraHeight] & 1) == 1) {
                collisionBit = (byte) 1;
            } else {
                collisionBit = (byte) (packedData[cameraHeight] >> direction & 1);
            }

            if (collisionBit == 1 && listScroll >= tileOffset) {
                if ((packedData[listScroll] & 1) != 1) {
                    collisionBit = (byte) (packedData[listScroll] >> direction & 1);
                }
            }
        } else {
            collisionBit = (byte) 1;
        }
        if (collisionBit == 0) {
            return true;
        }

        return false;
    }

    /**
     * Mid-move units just continue and keys are ignored; on the 16 px grid one key is read with
     * left, right, up, down priority (GameCanvas LEFT_PRESSED 4, RIGHT_PRESSED 32, UP_PRESSED 2,
     * DOWN_PRESSED 64), and a successful move calls sortUnitsByY().
     */
    private void handleInput(Unit2 unit) {
        if ((unit.posX & 15) != 0 || (unit.posY & 15) != 0) {
            unit.continueMove();
            return;
        }
        keyStates = getKeyStates();
        if ((keyStates & 4) != 0) {
            if (unit.moveLeft()) {
                sortUnitsByY();
            }
        } else if ((keyStates & 32) != 0) {
            if (unit.moveRight()) {
                sortUnitsByY();
            }
        } else if ((keyStates & 2) != 0) {
            if (unit.moveUp()) {
                sortUnitsByY();
            }
        } else if ((keyStates & 64) != 0 && unit.moveDown()) {
            sortUnitsByY();
        }
    }

    /**
     * One logic tick: ticks non-idle map objects, then runs only one branch in priority order:
     * drop script, group move, cursor glide, player move, dialog script, then idle or key
     * handling.
     */
    private final void updateState() {
        cycleIndex = mapObjects.length - 1;
        while (cycleIndex != -1) {
            if (((currentMapObject = mapObjects[cycleIndex]) != null) && !currentMapObject.idle) {
                currentMapObject.tick();
            }
            --cycleIndex;
        }

        // The same script is run again each tick until dialogNum reaches 0.
        if (dropTable != null) {
            runScript(dropTable);
            if (dialogNum == 0) {
                dropTable = null;
            }
        } else if ((dirtyFlags & 16384) != 0) {
            // clear old event flags
            dirtyFlags = 2;

            for (int i = Unit2.units.length - 1; i != -1; i--) {
                if ((activeSprite = Unit2.units[i]).moving) {
                    dirtyFlags = 16384;
                    activeSprite.stepMove();
                }
            }
            sortUnitsByY();

            if ((dirtyFlags & 2) != 0) {
                selectNearestUnit();
            }

            needsRedraw = true;
        } else if (paused) {
            // Glides the cursor one moveOnGrid step per tick: first finish the current 16 px cell
            // on X, then reach destX, then the same on Y; 32/4 and 64/2 are the right/left and
            // down/up key bits.
            if ((playerX & 15) != 0) {
                moveOnGrid(playerX < destX ? 32 : 4);
            } else if (playerX != destX) {
                moveOnGrid(playerX < destX ? 32 : 4);
            } else if ((playerY & 15) != 0) {
                moveOnGrid(playerY < destY ? 64 : 2);
            } else if (playerY != destY) {
                moveOnGrid(playerY < destY ? 64 : 2);
            } else {
                paused = false;
            }
        } else if (player.moving) {
            player.stepMove();

            if (!player.moving) {
                // The cursor snaps onto the stopped player, 16 px below its top so it marks the
                // unit's lower tile.
                playerX = player.posX;
                playerY = player.posY + 16;
            }
            sortUnitsByY();
        } else if (dialogTexts != null) {
            runScript(dialogTexts);
        } else {

            if (Monster.effectPending || Unit2.effectPending) {
                needsRedraw = true;
            }

            // Bit 512 defers selectNearestUnit() until no effect is pending.
            if ((dirtyFlags & 512) != 0) {
                if (!(Monster.effectPending || Unit2.effectPending)) {
                    selectNearestUnit();
                }
            } else if (!gameOver) {
                if (!dirty) {
                    updateIdle();
                } else {
                    handleKey2(getKeyStates());
                }
            }
        }
    }

    public final void run() {
        try {
            // The loop ends once gameThread is set to any other thread or null.
            while (gameThread == Thread.currentThread()) {
                frameStart = System.currentTimeMillis();
                ++currentTime;

                processInput();

                if (failReason != 0) {
                    if (needsRedraw) {
                        drawTalentMessage(this.screenGraphics);
                        needsRedraw = false;
                        this.flushGraphics();
                    }
                } else {
                    switch (currentStage) {
                        case 1:
                            handleHeldInput(getKeyStates());
                            if (needsRedraw) {
                                needsRedraw = false;
                                drawOverlay(this.screenGraphics);
                                this.flushGraphics();
                            }
                            break;
                        case 2:
                            handleGameKeys(getKeyStates());
                            if (!gameOver && blinkOn) {
                                // currentTime >> 5 counts steps of 32 frames, about one second at
                                // the 32 ms pace.
                                drawTimer(this.screenGraphics, 4, 128 - fontHeight - 4, currentTime >> 5);
                                this.flushGraphics();
                            }
                            if (gameOver) {
                                drawPlaying(this.screenGraphics);
                                drawDialogPanel(this.screenGraphics);
                                drawTextLines(this.screenGraphics);
                                this.flushGraphics();
                            } else if (needsRedraw) {
                                drawPlaying(this.screenGraphics);
                                needsRedraw = false;
                                this.flushGraphics();
                            }
                            break;
                        case 4:
                            // While any effect is pending only effects animate and draw; state
                            // updates wait.
                            if (!effects.isEmpty() || !eventQueue.isEmpty() || Monster.effectPending || Unit2.effectPending) {
                                renderScene();
                                this.flushGraphics();
                            } else if (((renderFlags & 191) == 0)) {
                                updateState();
                                if (currentStage != 8 && needsRedraw || gameOver) {
                                    needsRedraw = (renderFlags & 191) != 0;

                                    renderScene();
                                    if ((renderFlags & 191) == 0) {
                                        this.flushGraphics();
                                    }
                                }
                            } else if ((renderFlags & 128) != 0) {
                                // tick map objects
                                cycleIndex = mapObjects.length - 1;
                                while (cycleIndex != -1) {
                                    if ((mapObjects[cycleIndex] != null) && !mapObjects[cycleIndex].idle) {
                                        mapObjects[cycleIndex].tick();
                                    }
                                    --cycleIndex;
                                }

                                if (needsRedraw) {
                                    needsRedraw = false;
                                    renderScene();
                                }
                                drawTextLines(this.screenGraphics);
                                this.flushGraphics();
                            } else if (((renderFlags & 14) != 0) && needsRedraw) {
                                needsRedraw = false;
                                drawResultScreen();
                                this.flushGraphics();
                            }
                            break;
                        case 8:
                            // Every fourth frame animFrame2 cycles 0, 1, 2.
                            if ((currentTime & 3) == 0) {
                                animFrame2 = (byte) (++animFrame2 % 3);
                                needsRedraw = true;
                            }

                            if (needsRedraw) {
                                needsRedraw = false;
                                drawBackdrop(this.screenGraphics);
                                this.flushGraphics();
                            }
                            break;
                        case 64:
                            if (needsRedraw) {
                                needsRedraw = false;
                                drawMusicPrompt(this.screenGraphics);
                                this.flushGraphics();
                            }
                            break;
                        default:
                            break;
                    }
                }
                lastTickTime = System.currentTimeMillis() - frameStart;

                // Waits out the rest of the 32 ms on this object's monitor, so a notify ends the
                // wait early; frames of 32 ms or more only yield.
                if (lastTickTime < 32L) {
                    synchronized (this) {
                        wait(32L - lastTickTime);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException interruptedException) {
        }
    }

    /**
     * Draws a centred framed box with a heading picked by eventData bit 23 and lines picked by
     * renderFlags: 8 for items or money, 4 for experience, 2 for money.
     */
    private void drawResultScreen() {
        int n3;

        this.screenGraphics.setColor(0xffffff);
        Font font = menuFont;
        n3 = 4;
        boolean flag = false;
        int n6 = 4;
        // Level-up flags of all units are read and cleared in one pass, so the notice shows only
        // once; it adds a line of height to the box.
        if ((renderFlags & 4) != 0) {
            cycleIndex = Unit2.units.length - 1;
            while (cycleIndex != -1) {
                flag |= (Unit2.units[cycleIndex]).leveledUp;
                (Unit2.units[cycleIndex]).leveledUp = false;
                --cycleIndex;
            }
        }
        if (((eventData & 32768) != 0) && resultItems != null) {
            // Centres the box vertically; e.g. fontHeight 13 and two items: (128 - 39 - 8) >> 1 =
            // 40.
            n6 = 128 - fontHeight * (1 + resultItems.length) - 8 >> 1;
            this.screenGraphics.setClip(n3, n6, 128 - n3, fontHeight * (2 + resultItems.length) + 9);
            drawFrame(this.screenGraphics, n3, n6, 128 - n3, fontHeight * (2 + resultItems.length) + 9, 1);
            drawTiledImage(this.screenGraphics, n3, n6, 128 - n3, fontHeight * (2 + resultItems.length) + 9);
        } else {
            n6 = 128 - fontHeight * 3 - 8 >> 1;
            this.screenGraphics.setClip(n3, n6, 128 - n3, fontHeight * 3 + 9 + (flag ? fontHeight : 0));
            drawFrame(this.screenGraphics, n3, n6, 128 - n3, fontHeight * 3 + 9 + (flag ? fontHeight : 0), 1);
            drawTiledImage(this.screenGraphics, n3, n6, 128 - n3, fontHeight * 3 + 9 + (flag ? fontHeight : 0));
        }
        this.screenGraphics.setFont(font);
        if ((eventData & 8388608) != 0) {
            this.screenGraphics.drawString("You got", 64, n6 + 4, 16 | 1);
        } else {
            this.screenGraphics.drawString("You lose", 64, n6 + 4, 16 | 1);
        }
        if ((renderFlags & 8) != 0) {
            if ((eventData & 32768) != 0) {
                int n8 = 0;
                String s2 = null;
                if (resultItems != null) {
                    for (n8 = 0; n8 < resultItems.length; ++n8) {
                        // Bit 23 marks money with the amount in the low 15 bits; otherwise bits
                        // 16-22 hold the count and the low 15 bits index Item.items, whose nameId
                        // goes to loadGame for the text.
                        if ((resultItems[n8] & 8388608) != 0) {
                            s2 = new StringBuffer().append(resultItems[n8] & 32767).append(" Filar").toString();
                        } else {
                            s2 = new StringBuffer().append((resultItems[n8] >> 16) & 127).append("x ").append(loadGame(Item.items[resultItems[n8] & 32767].nameId)).toString();
                        }
                        this.screenGraphics.drawString(s2, 64, n6 + 4 + fontHeight * (n8 + 1), 16 | 1);
                    }
                }
            } else {
                // Single item from eventData in the same layout: count in bits 16-22, Item.items
                // index in the low 15 bits.
                String s3 = new StringBuffer().append((eventData >> 16) & 127).append("X ").append(loadGame(Item.items[eventData & 32767].nameId)).toString();
                this.screenGraphics.drawString(s3, 64, n6 + 4 + fontHeight, 16 | 1);
            }
        } else if ((renderFlags & 4) != 0) {
            // Experience is the low 23 bits; a level-up line follows two lines lower in gold (238,
            // 182, 48), then the colour goes back to white.
            String string = new StringBuffer().append(eventData & 8388607).append(" Experience").toString();
            this.screenGraphics.drawString(string, 64, n6 + 4 + fontHeight, 16 | 1);
            this.screenGraphics.setColor(238, 182, 48);
            if (flag) {
                this.screenGraphics.drawString("Level up", 64, n6 + fontHeight * 3 + 4, 16 | 1);
            }
            this.screenGraphics.setColor(0xffffff);
        } else if ((renderFlags & 2) != 0) {
            // Money is the low 22 bits of eventData.
            String string = new StringBuffer().append(eventData & 4194303).append(" Filar").toString();
            this.screenGraphics.drawString(string, 64, n6 + 4 + fontHeight, 16 | 1);
        }
    }
}
