import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: level loading steps, actor list handling, tile layer drawing and
// save-state restoring.

final class GameCanvas extends Canvas implements Callback, Assets, Runnable {
    // static variables
    private static Sprite screen;
    private static Sprite bottomTiles;

    private static Sprite topTiles;
    public static Sprite[] sprites;
    private static Graphics screenGraphics;
    private static long frameTime;
    public static int screenId;

    private static int cachedIndex;

    private static long frameStartTime2;
    private static boolean paused;
    public static boolean pauseRequested;
    public static int cameraX;
    public static int cameraY;
    public static int levelWidth2;
    public static int currentLevel3;
    private static int cursorY;
    private static boolean cameraLocked;

    public static Actor activeScreen;
    public static Actor enemyBoss;
    private static int[] colorTable;
    private static int currentLevel;

    private static boolean gameOver;
    private static long gameTimer;

    private static int assassinIndex;
    static int[] levelTypes;
    public static int levelIndex;

    private static boolean bgDrawn;

    static int flashCounter;
    private static String message;

    public static int[][] entries;
    public static int entryCount;
    public static int[] counters;
    private static final int[] levelXs;
    private static final int[] colOffsets;
    private static final int[] hitMasks;

    public static boolean animating;
    public static long savedTimestamp;
    public static long elapsedMillis;
    private static int[] playerStats;
    public static int currentStage;
    private static boolean canAutoSave;
    public static boolean autoSaved;
    public static int targetScroll;
    public static int currentScroll;

    private static Actor hudIcon;
    private static Actor hudBar;
    public static byte difficulty;
    public static byte healthStep;
    private static byte healthRegen;
    private static byte manaRegen;
    public static String currentMusic;
    private static Actor hudExtra;
    public static int coins;
    private static int animFrame;
    public static int bonusCoins;

    public static int savedCoins;
    private static Actor cursorSprite;
    private static byte[] tileIndexes;
    private static byte[] tileFlags;
    private static Image backImage;
    private static Graphics offscreenGraphics2;
    private static boolean mapDirty, confirmed2;
    public static Actor player, goalSprite, exitSprite;

    public static int energy;
    public static Actor[] actors;
    public static int actorCount;

    public static Actor[] decorSprites;

    private static int[] freeSlots;
    private static int freeCount;

    public static byte[] dataBuffer;

    public static byte[] spriteSaveFlags;
    private static byte[] levelBytes;
    private static String[] levelFiles;
    private static int[] unlockedObjects;
    private static int mapWidth, mapHeight;

    private static int levelWidth, levelHeight;
    private static byte[] bottomTileIds, bottomTileFlags;

    private static byte[] collisionMap;

    private static byte[] topTileIds, topTileFlags;

    private static int bottomRowStride, mapRowCount, topRowStride;
    public static int bonusPoints;
    private static final String[] levelPrefixes;
    private static int[] levelOrder;
    private static String[][] assetTables;
    private static boolean hasSaveSlot;
    private static boolean isGameOver;
    private static byte[][][] nestedBlocks;
    private static short[] scriptIds;
    private static short[] scriptCounters;
    private static int[][] scriptOffsets;
    private static boolean exitRequested2;
    private static boolean confirmed;
    private static int[] keyMasks;
    private static boolean isLevelReady;

    public static Actor bossSprite;
    static byte[] saveData;
    static int jumpSpeed;
    public static int dialogMode;
    public static int currentScript;


    private static void drawTileLayers(int startX, int startY, int endX, int endY) {
        for (int _startY = startY; _startY <= endY; _startY++) {
            // Tile cells wrap at 21 columns and 13 rows of 20 pixels, so the back buffer is reused
            // as a ring while the camera scrolls. Both layers draw into the same cell.
            int posY = _startY % 13;

            for (int _startX = startX; _startX <= endX; _startX++) {
                int posX = _startX % 21;

                int mapIndex, x, y;

                // Level type 5 has no top layer. Steps 3 and 5 skip loading it, so every use of
                // topTiles or topTileIds must keep the same test.
                if (levelTypes[levelIndex] != 5) {
                    // The top layer wraps horizontally within its own stride, while the bottom
                    // layer index below is bounds-checked against the array length.
                    mapIndex = (_startY * topRowStride) + (_startX % topRowStride);

                    x = 20 * posX;
                    y = (20 * posY) - 20;
                    if ((topTileIds[mapIndex] & 0xff) != 0xff) {
                        // two flip bits per tile, four tiles per byte
                        int flip = 0;
                        // The flags hold two bits per tile, four tiles per byte, with the first
                        // tile in the high bits. For example, mapIndex 5 reads byte 1 shifted
                        // right by (3 - 1) * 2 = 4.
                        int val = topTileFlags[mapIndex >> 2] & 0xFF;
                        val = (val >> (3 - (mapIndex&3)) * 2) & 3;
                        if (val != 0) {
                            if ((val & 1) != 0) flip = 1;
                            if ((val & 2) != 0) flip |= 2;
                        }

                        if ((flip & 1) != 0) x += 20;
                        if ((flip & 2) != 0) y += 20;

                        topTiles.drawFrame(offscreenGraphics2, topTileIds[mapIndex] & 0xff, x, y, flip, 0, 0);
                    }
                }

                mapIndex = _startX + (_startY * bottomRowStride);
                x = 20 * posX;
                y = (20 * posY) - 20;
                if (mapIndex >= 0 && mapIndex < bottomTileIds.length) {
                    if ((bottomTileIds[mapIndex] & 0xff) != 0xff) {
                        int flip = 0;
                        int val = bottomTileFlags[mapIndex >> 2] & 0xFF;
                        val = (val >> (3 - (mapIndex&3)) * 2) & 3;
                        if (val != 0) {

                            if ((val & 1) != 0) flip = 1;
                            if ((val & 2) != 0) flip |= 2;
                        }

                        if ((flip & 1) != 0) x += 20;
                        if ((flip & 2) != 0) y += 20;

                        bottomTiles.drawFrame(offscreenGraphics2, bottomTileIds[mapIndex] & 0xff, x, y, flip, 0, 0);

                    }
                } else {
                    System.out.println("invalid bottom map index : " + mapIndex);
                }

            }
        }
    }

    private static void drawBackBuffer(int origX, int origY, int vpWidthTiles, int vpHeightTiles, int x, int y) {
        if (!confirmed2) return;

        // The axes are swapped: the y offset sets the draw x and the x offset sets the draw y. For
        // x = origX + 10 and y = origY, this gives xx = -20 and yy = 10.
        int xx = 240 - (y - origY) - 260;
        int yy = x - origX;

        setClipRect(x, y, vpWidthTiles, vpHeightTiles);
        screenGraphics.drawImage(backImage, xx, yy, 0);
    }

    public static int notifyNearbySprites(Actor sprt) {
        Actor s;
        for (int i = 0; i < actorCount; i++) {
            s = actors[i];
            // Every kind-1 actor with phase 1 or lower gets event 10 with the sender's position,
            // with no distance test here. The return value is always 0.
            if (s != null && s != sprt && s.kind == 1 && s.phase <= 1)
                s.receiveEvent(10, sprt.posX, sprt.posY, sprt);
        }
        return 0;
    }

    public static void addSprite(Actor sprt) {
        // -98 marks an actor that did not come from level data, so removeSprite leaves the save
        // flags alone for it.
        sprt.slotIndex = -98;

        // Freed indexes are reused before the list grows. When actorCount reaches energy with no
        // free slot, the sprite is dropped without notice.
        if (freeCount > 0) {
            actors[freeSlots[--freeCount]] = sprt;
            return;
        }

        if (actorCount >= energy) return;
        actors[actorCount++] = sprt;
    }

    public static void removeSprite(Actor sprt) {

        if (sprt == null) return;

        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == sprt) {
                if (sprt.slotIndex != -98) {
                    spriteSaveFlags[sprt.slotIndex] = -99;
                }
                actors[i].destroy();
                actors[i] = null;
                // The entry is nulled rather than compacted, so indexes of other actors stay
                // stable. Loops over actors must skip nulls.
                freeSlots[freeCount++] = i;
                return;
            }
        }
    }

    public static Actor findSpriteById(int id) {
        Actor a;
        // The player is checked separately because it is never stored in actors.
        if (player != null && player.spriteId == id) {
            return player;
        }

        for (int i = 0; i < actorCount; i++) {
            a = actors[i];
            if (a != null && a.spriteId == id) return a;
        }
        return null;
    }

    public static void saveSprite(Actor a, int slotIndex) {
        // Each actor uses a 14-byte record: the two states at 0 and 1, posX at 2, posY at 4,
        // lifeTime at 6 and timer at 10. Slot 3 therefore starts at byte 42. Values are cut to
        // byte, short and int widths.
        dataBuffer[slotIndex * 14] = (byte) a.stateA;
        dataBuffer[slotIndex * 14 + 1] = (byte) a.stateB;
        writeShort(dataBuffer, slotIndex * 14 + 2, (short) a.posX);
        writeShort(dataBuffer, slotIndex * 14 + 4, (short) a.posY);
        writeInt(dataBuffer, slotIndex * 14 + 6, a.lifeTime);
        writeInt(dataBuffer, slotIndex * 14 + 10, a.timer);
    }

    private static void loadSprites(boolean gameState) {
        Actor sprt;
        int spriteActiveIndex = 0;
        short props[] = new short[20];
        int off = 0;

        Actor.resetState();
        entryCount = 0;
        entries = new int[10][];

        if (!gameState) {
            // A fresh load clears the save flags of every slot up to energy.
            for (int i = 0; i < energy; i++) {
                spriteSaveFlags[i] = 0;
            }

        }

        while (off < levelBytes.length) {

            byte len = levelBytes[off++];

            for (int i = 0; i < len; i++) {
                // Each record is a length byte followed by that many 16-bit little-endian values.
                // The high byte is not masked, so values are signed. The length must not exceed
                // 20, the size of props.
                props[i] = (short) ((levelBytes[off++] & 0xff) + (levelBytes[off++] << 8));
            }

            sprt = new Actor(props);

            if (sprt.kind != 0) {
                // Save slots count every non-player actor in file order, including kind 23.
                // Reordering the level data shifts which 14-byte record each actor owns.
                sprt.slotIndex = spriteActiveIndex++;
                if (!gameState) {
                    saveSprite(sprt, spriteActiveIndex - 1);
                } else {
                    // -99 marks an actor removed in the saved game
                    if (dataBuffer[(spriteActiveIndex - 1) * 14] == -99) continue;
                    sprt.stateA = (dataBuffer[(spriteActiveIndex - 1) * 14] & 0xff);
                    sprt.stateB = (dataBuffer[(spriteActiveIndex - 1) * 14 + 1] & 0xff);
                    sprt.posX = readShort(dataBuffer, (spriteActiveIndex - 1) * 14 + 2);
                    sprt.posY = readShort(dataBuffer, (spriteActiveIndex - 1) * 14 + 4);
                    sprt.lifeTime = readInt(dataBuffer, (spriteActiveIndex - 1) * 14 + 6);
                    sprt.timer = readInt(dataBuffer, (spriteActiveIndex - 1) * 14 + 10);
                }
            }

            sprt.initFromData(props);

            if (sprt.kind == 0) {
                // Only the first kind-0 record becomes the player. It is never put in the actor
                // list, so clearLevel must null player first.
                if (player == null) {
                    player = sprt;
                }
                continue;
            }
            if (sprt.kind == 23) {

                continue;
            }

            addSprite(sprt);
            // This sets the slot on the last list entry. When free slots exist, addSprite places
            // the sprite elsewhere, and this relies on clearLevel having emptied freeSlots first.
            actors[actorCount - 1].slotIndex = spriteActiveIndex - 1;

        }
    }

    private static void clearLevel() {

        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].destroy();
                actors[i] = null;
            }
        }
        actorCount = 0;
        freeCount = 0;
        player = null;
        exitSprite = null;
        enemyBoss = null;
        currentMusic = null;
        flushMarks();
    }

    // Runs one step of level loading; returns true once every step is done.
    private static boolean loadLevelStep(int step) {

        try {
            if (step == 1) {

                loadStringBlock(1 + levelIndex);
                return false;
            }
            if (step == 2) {
                if (backImage == null) {
                    // The 260 x 420 buffer is made once and reused across levels until unloadLevel
                    // drops it.
                    backImage = Image.createImage(260, 420);
                }
                if (offscreenGraphics2 == null) {
                    offscreenGraphics2 = backImage.getGraphics();
                }
                mapDirty = true;
                return false;
            }
            if (step == 3) {

                int res = levelIndex;

                if (levelTypes[res] != 5) {
                    openResource(levelPrefixes[res]);
                    topTileIds = loadTileLayer(7);
                    byte[] rleData;
                    topTileFlags = rleData = readEntry(9);
                    // The stride is captured before the bottom layer is loaded, because
                    // loadTileLayer overwrites mapWidth and mapHeight. After this step they
                    // describe the bottom layer, which getCollisionTile relies on.
                    topRowStride = mapWidth;
                    releaseStream();
                }

                openResource(levelFiles[res]);
                collisionMap = loadTileLayer(1);
                bonusPoints = mapWidth;
                bottomRowStride = mapWidth;
                mapRowCount = mapHeight;
                bottomTileIds = loadTileLayer(3);
                byte[] rleData;
                bottomTileFlags = rleData = readEntry(5);
                // Tiles are 20 pixels, so a map 30 tiles wide is 600 pixels wide.
                levelWidth = mapWidth * 20;
                levelHeight = mapHeight * 20;
                releaseStream();
                for (int i = 0; i < collisionMap.length; i++) {
                    // -1 cells in the collision map are turned into 0, so collision values are
                    // never negative.
                    if (collisionMap[i] == -1) collisionMap[i] = 0;
                }

                currentLevel = -1;
                return false;
            } else if (step < 8) {
                int idx = step - 4;

                if (idx == 0) {
                    // This stream stays open into the next step, which releases it after the top
                    // tiles are loaded.
                    openResource("/13");
                    bottomTiles = loadSprite(tileIndexes[levelIndex * 2]);
                } else if (idx == 1) {
                    if (levelTypes[levelIndex] != 5) {
                        topTiles = loadSprite(tileIndexes[levelIndex * 2 + 1]);
                    }
                    byte val;
                    if ((val = tileFlags[levelIndex * 2]) > 0) {
                        topTiles.setAnimation(val);
                    }
                    mapDirty = true;
                    releaseStream();

                } else if (idx == 2) {
                    bottomTiles.setState(1);
                    if (levelTypes[levelIndex] != 5) {
                        topTiles.setState(1);
                    }
                } else if (idx == 3) {
                    Sprite.playSound(1, 100);
                }
                System.gc();
                return false;
            } else if (step == 8) {

                int res = levelIndex;
                sprites[1] = null;

                Actor.skipUpdate = false;
                Actor.isVisible = false;
                Actor.isActive = true;
                Actor.isDead = false;
                Actor.hasTarget = false;
                Actor.isFrozen = false;
                Actor.spawnTime = 0;
                Actor.isBlocked = false;
                Actor.isLocked = false;

                bgDrawn = false;
                dialogMode = -1;

                openResource(levelFiles[res]);

                byte[] actorData = readEntry(0);
                byte[] data = readEntry(6);
                releaseStream();
                levelBytes = actorData;

                // split the script data into one block per condition, each followed by its command offset
                byte nbScripts, nbConds;
                // Script counts, condition counts and parameter counts are read as signed bytes,
                // so each must stay at 127 or below. A larger value gives a negative array size or
                // loop bound.
                nbScripts = data[0];

                short scriptId;
                int off = 0;
                off++;
                nestedBlocks = new byte[nbScripts][][];
                scriptIds = new short[nbScripts];
                scriptOffsets = new int[nbScripts][];
                int scriptLength;
                for (int scriptIdx = 0; scriptIdx < nbScripts; scriptIdx++) {
                    scriptId = (short) ((data[off] & 0xff) + ((data[off + 1] & 0xff) << 8));
                    scriptIds[scriptIdx] = scriptId;
                    off += 2;
                    nbConds = data[off++];
                    off += 2;
                    nestedBlocks[scriptIdx] = new byte[nbConds][];
                    scriptOffsets[scriptIdx] = new int[nbConds];

                    for (int condIdx = 0; condIdx < nbConds; condIdx++) {

                        int startIdx = off;
                        byte condId = data[off++];
                        off++;

                        switch (condId) {
                            default:
                                break;
                            case 2:
                                off += 2;
                                break;
                            case 3:
                                off += 2;
                                break;
                        }
                        scriptLength = (short) ((data[off] & 0xff) + ((data[off + 1] & 0xff) << 8));
                        off += 2;
                        int start = off;

                        for (int cmdIndex = 0; cmdIndex < scriptLength; cmdIndex++) {
                            byte cmdId;
                            off += 2;
                            int paramCount = data[off++];
                            for (int j = 0; j < paramCount; j++) {
                                if ((cmdId = data[off++]) >= 100) {
                                    off += scriptOffset(cmdId);
                                } else {
                                    switch (cmdId) {
                                        case 11:
                                            off += 4;
                                            break;
                                        case 12:
                                            off += 4;
                                            break;


                                        case 21:
                                            off += 4;
                                            break;


                                        case 22:
                                            off++;
                                            break;
                                        case 23:
                                            off += 4;
                                            break;
                                        case 24:
                                            off += 4;
                                            break;


                                        case 31:
                                            off += 4;
                                            break;
                                        case 32:
                                            off++;
                                            break;

                                        case 34:
                                            // Types 34 to 39 use a payload that steps by type: 34,
                                            // 35 and 36 take 2 + 2, 2 + 4 and 2 + 6 bytes, and 37,
                                            // 38 and 39 take 2, 4 and 6 bytes. A parameter type
                                            // listed nowhere here, and below 100, has no payload.
                                            // Changing any size desyncs every later block.
                                            off += 2 + (((cmdId - 34) % 3 + 1) * 2);
                                            break;
                                        case 35:
                                            off += 2 + (((cmdId - 34) % 3 + 1) * 2);
                                            break;
                                        case 36:
                                            off += 2 + (((cmdId - 34) % 3 + 1) * 2);
                                            break;

                                        case 37:
                                            off += (((cmdId - 34) % 3 + 1) * 2);
                                            break;
                                        case 38:
                                            off += (((cmdId - 34) % 3 + 1) * 2);
                                            break;
                                        case 39:
                                            off += (((cmdId - 34) % 3 + 1) * 2);
                                            break;

                                        case 41:
                                            off += 4;
                                            break;
                                        case 42:
                                            off++;
                                            break;
                                        case 43:
                                            off += 4;
                                            break;
                                        case 44:
                                            off += 4;
                                            break;

                                    }
                                }
                            }
                        }
                        scriptLength = off - startIdx;
                        nestedBlocks[scriptIdx][condIdx] = new byte[scriptLength + 2];
                        scriptOffsets[scriptIdx][condIdx] = start - startIdx; 
                        System.arraycopy(data, startIdx, nestedBlocks[scriptIdx][condIdx], 0, scriptLength);
                        // Each block is stored from its condition id to its last parameter byte,
                        // followed by two extra bytes holding the offset of the first command, low
                        // byte first. A plain condition gives 1 + 1 + 2 = 4, and conditions 2 and
                        // 3 give 6. Whatever reads nestedBlocks depends on this trailer.
                        nestedBlocks[scriptIdx][condIdx][scriptLength] = (byte) scriptOffsets[scriptIdx][condIdx];
                        nestedBlocks[scriptIdx][condIdx][scriptLength + 1] = (byte) (scriptOffsets[scriptIdx][condIdx] >> 8);
                    }
                }

                scriptCounters = new short[nbScripts];

                initScripts();

                return false;
            } else if (step == 9) {
                // This stream stays open through steps 10 to 44 and is released only in step 44.
                // All sprite sets load from it.
                openResource("/3");       
                {
                    int off;
                    for (int i = 0; i < 34; i++) {
                        unlockedObjects[i] = 0;
                    }
                    short props[] = new short[20];
                    off = 0;

                    // mark the sprite sets used by the level's actors
                    while (off < levelBytes.length) {

                        byte nbProps = levelBytes[off++];

                        for (int i = 0; i < nbProps; i++) {
                            props[i] = (short) ((levelBytes[off++] & 0xff) + (levelBytes[off++] << 8));
                        }
                        // Actor types beyond slotByType, or mapped to -1, load no sprite set.
                        if (props[0] < Actor.slotByType.length && Actor.slotByType[props[0]] != -1) {
                            unlockedObjects[Actor.slotByType[props[0]]] = 1;
                        }
                    }
                    // Set 16 is never loaded here because unloadLevel keeps it between levels.
                    unlockedObjects[16] = 0;

                    if (sprites[29] == null) {
                        sprites[29] = loadSprite(29);
                        sprites[29].setBounds(0, 0, -1, -1);
                        sprites[29].setActive( true);
                    }

                    return false;
                }
            } else if (step < 44) {
                // Steps 10 to 43 map to sprite sets 0 to 33, one set per step, which covers the 34
                // entries of unlockedObjects.
                int b = step - 10;

                if (unlockedObjects[b] == 1) {
                    sprites[b] = loadSprite(b);
                    if (b != 0 && b != 8 && b != 23) {
                        sprites[b].setState(0);
                        return false;
                    }
                    if (b == 0) {
                        Sprite.playSound(4, 120);
                        sprites[b].setState(4);

                        return false;
                    }
                    if (b == 8) {
                        Sprite.playSound(5, 120);
                        sprites[b].setState(5);

                        return false;
                    }
                    if (b == 23) {
                        if (levelIndex < 6) {

                            sprites[b].setState(0);
                            return false;
                        }
                        sprites[b].setBounds(0, 0, -1, -1);
                        sprites[b].setActive( true);

                        return false;
                    }
                }
                return false;
            }

            if (step == 44) {

                int resId = levelIndex;

                if (resId == 2 || resId == 3 || resId == 5) {
                    sprites[11] = loadSprite(11);
                }
                sprites[14] = loadSprite(14);
                sprites[14].setState(0);
                Sprite.playSound(0, 160);
                releaseStream();

                return false;
            } else if (step == 45) {
                return false;
            } else {
                if (step == 46) {
                    return false;
                }

                if (step == 47) {
                    return false;
                }

                if (step == 48) {
                    loadSprites(false);

                    if (sprites[8] != null) {
                        for (int i = 0; i < sprites[8].getFrameCount(0x58); i++)
                            sprites[8].drawFrameAt(offscreenGraphics2, 0x58, i, 200, 120, 0, 0, 0);
                    }

                    if (sprites[0] != null) {
                        sprites[0].setAnimation(0);

                    }

                    if (sprites[0] != null) {
                        for (int i = 0; i < sprites[0].getFrameCount(0x58); i++)
                            sprites[0].drawFrameAt(offscreenGraphics2, 0xf5, i, 200, 120, 0, 0, 0);
                    }

                    // drawBackBuffer does nothing while this is false, so the half-drawn map is
                    // never shown.
                    confirmed2 = false;
                    // Clearing offset 17 drops any checkpoint, so a fresh level does not resume at
                    // an old position.
                    writeShort(saveData, 17, (short) 0);
                    difficulty = healthRegen;
                    healthStep = manaRegen;
                    coins = animFrame;
                    Actor.statValues[1] = difficulty;
                    resetCameraState();
                    initHud();
                    currentScroll = 120;
                    targetScroll = 0;

                    applyLevelState(levelIndex);
                    if (levelIndex == 6) {
                        Actor.animState = 3;
                    } else {
                        Actor.animState = Actor.stageDefaults[currentStage];
                    }
                    drawMapRegion(cameraX, cameraY);
                    confirmed2 = true;

                    return false;
                }

                if (step <= 48) {
                    return false;
                }

                // Only steps past 48 report completion. An exception in any step also returns
                // false, like an unfinished step.
                return true;
            }
        } catch (Exception e) {

            new StringBuffer().append("ERROR while creating level : ").append(e)
                    .append(" during step : ").append(step);
            return false;
        }


    }

    private static void startLevel(boolean conf) {

        Actor.skipUpdate = false;
        int i;

        if (animating) {
            animating = false;
            elapsedMillis = -1;
        }

        if (canAutoSave && !conf && levelIndex == 0) {
            autoSaved = true;
        }

        if (!conf) Actor.isActive = true;
        else Actor.isActive = Actor.defaultActive;
        Actor.isVisible = false;
        Actor.isDead = false;
        Actor.hasTarget = false;
        Actor.isFrozen = false;
        Actor.spawnTime = 0;
        Actor.isBlocked = false;
        Actor.isHidden = false;

        if (!conf) Actor.isLocked = false;
        pauseAudio();

        // The level must be cleared before loadSprites, which appends to the actor list and takes
        // the first kind-0 actor as player.
        clearLevel();

        loadSprites(conf);

        if (conf) {

            incrementCounter(1);

            // a non-zero value at offset 17 means a checkpoint was saved
            if ((i = readShort(saveData, 17)) != 0) {

                // This needs the level data to hold a kind-0 actor. Otherwise player is null here.
                player.posX = readShort(saveData, 18);
                player.posY = readShort(saveData, 20);
                player.facingLeft = (readShort(saveData, 22) == 1);

                Actor.maxHealth = readShort(saveData, 24);
                Actor.maxMana = readShort(saveData, 26);
                counters[0] = readShort(saveData, 34);
                counters[3] = readShort(saveData, 36);
                // Counter 2 is stored in thousands, so a saved 5 restores as 5000.
                counters[2] = 1000 * readShort(saveData, 38);

                difficulty = (byte) readShort(saveData, 28);
                healthStep = (byte) readShort(saveData, 30);
                coins = (byte) readShort(saveData, 32);

            } else {
                // counters[1] survives resetCounters.
                i = counters[1];

                resetCounters();
                counters[1] = i;
                applyLevelState(levelIndex);
                difficulty = healthRegen;
                healthStep = manaRegen;
                coins = animFrame;
                cursorSprite = null;
            }

        } else {

            // Finishing level 6 without resuming does not rebuild it. The level is unloaded,
            // levelIndex drops to 5, and the rest of the setup is skipped.
            if (levelIndex == 6) {
                unloadLevel();

                pauseAudio();

                levelIndex = 5;
                setScreen(9);

                return;
            }

            resetCounters();
            applyLevelState(levelIndex);
            writeShort(saveData, 17, (short) 0);
            difficulty = healthRegen;
            healthStep = manaRegen;
            coins = animFrame;
            cursorSprite = null;
        }
        Actor.statValues[1] = difficulty;

        initScripts();
        resetCameraState();

        initHud();
        Actor.animState = Actor.stageDefaults[currentStage];
        cachedIndex = -1;

        setScreen(8);

        reloadState();

        if (conf && (goalSprite == null || goalSprite.stateA == 6)) {
            elapsedMillis = savedTimestamp;
        } else {
            animating = false;
            elapsedMillis = -1;
        }

        Actor.lastTarget = -1;
        if (!conf) {
            bonusCoins = 0;
            savedCoins = 0;
        } else {
            bonusCoins = savedCoins;
        }
        targetScroll = 0;
        bossSprite = null;
    }

    private static byte[] loadTileLayer(int resId) {
        byte[] rleData = readEntry(resId);
        // The layer entry is read first, and the width and height come from the following page.
        // mapWidth and mapHeight always end up describing the last layer loaded.
        seekPage(resId + 1);
        mapWidth = readUnsignedShort();
        mapHeight = readUnsignedShort();
        return rleData;
    }
    public static int getCollisionTile(int gridX, int gridY) {
        // Any cell outside the map, including above the top row, reports tile 20.
        if (gridX < 0 || gridX >= mapWidth || gridY >= mapHeight) {
            return 20;
        }
        if (gridY < 0) return 20;

        return collisionMap[gridX + gridY * mapWidth];
    }
    private static void unloadLevel() {
        clearLevel();
        levelBytes = null;

        offscreenGraphics2 = null;
        backImage = null;

        Actor.resetState();
        nestedBlocks = null;
        scriptIds = null;
        scriptCounters = null;
        scriptOffsets = null;

        System.gc();

        bottomTileIds = null;
        bottomTileFlags = null;
        collisionMap = null;
        topTileIds = null;
        topTileFlags = null;
        bottomTiles = null;
        topTiles = null;

        if (hudIcon != null) {
            hudIcon.frames = null;
            hudIcon = null;
        }
        if (hudBar != null) {
            hudBar.frames = null;
            hudBar = null;
        }

        // sprite sets 16, 17, 26, 30 and 33 stay loaded between levels
        for (int i2 = 0; i2 < 34; i2++) {
            if (sprites[i2] != null && i2 != 17 && i2 != 33 && i2 != 16 && i2 != 26 && i2 != 30) {
                sprites[i2] = null;
            }
        }

        for (int i = 0; i < energy; i++) {
            if (decorSprites[i] != null) {
                (decorSprites[i]).frames = null;
                decorSprites[i] = null;
            }
        }

        // Table 0 is kept and tables 1 to 8 are dropped.
        for (int i = 1; i < 9; i++) {
            int idx = i;
            assetTables[i] = null;
        }

        if (activeScreen != null) activeScreen.frames = null;
        activeScreen = null;
        hudExtra = null;
        entryCount = 0;
        entries = null;

        // These are the sounds started by the loading steps: 1 in step 7, 4 and 5 with sets 0 and
        // 8, and 0 in step 44.
        Sprite.stopSound(0);
        Sprite.stopSound(1);
        Sprite.stopSound(4);
        Sprite.stopSound(5);

        flashCounter = -1;
        message = null;
        bossSprite = null;
        System.gc();
    }

}
