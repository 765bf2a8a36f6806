import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Callback, Assets, Runnable {
    private static Sprite screen;
    private static Sprite bottomTiles;
    public static Sprite[] sprites;
    private static Image backBuffer;
    private static Image titleImage;
    private static Graphics screenGraphics;
    private static long frameTime;
    public static int screenId;
    public static int stateTicks;
    private static long frameStartTime2;
    private static long elapsedStep;
    public static boolean pauseRequested;
    public static int cameraX;
    public static int cameraY;
    public static int menuCursor;
    public static int minCameraX;
    public static int currentLevel3;
    private static int cursorY;
    private static boolean cameraLocked;
    private static int dialogPhase;
    public static int cameraFlags;
    public static Actor activeScreen;
    private static boolean gameOver;
    private static boolean needsRedraw;
    private static int[] cursorRegion;
    private static long gameTimer;
    private static Sprite hudSprite;
    private static short[] mapData;
    private static boolean paused2;
    private static int listTop;
    private static boolean cleanFlag;
    private static Sprite bankMenu;
    private static short bannerText;
    private static boolean hasSave;
    private static boolean confirmPending;
    static int[] levelTypes;
    public static int levelIndex;
    public static boolean buttonPressed;
    private static boolean bgDrawn;
    static int flashCounter;
    private static int messageTime;
    private static String message;
    public static int[][] entries;
    public static int entryCount;
    public static int[] counters;
    private static final int[] scoreTableA;
    private static final int[] levelXs;
    private static final int[] colOffsets;
    private static final int[] levelYs;
    private static final int[] hitMasks;
    public static boolean animating;
    public static long elapsedMillis;
    private static boolean gameOver2;
    private static int[] playerStats;
    public static int currentStage;
    public static int cursor;
    private static boolean exitRequested3;
    private static boolean pendingNext;
    private static boolean canAutoSave;
    public static int targetScroll;
    public static int currentScroll;
    public static byte difficulty;
    public static byte healthStep;
    private static byte healthRegen;
    private static byte manaRegen;
    public static int coins;
    private static int animFrame;
    public static int bonusCoins;
    public static int savedCoins;
    private static boolean confirmed2;
    public static Actor player;
    public static int energy;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] decorSprites;
    public static int drawCount;
    private static Actor[] reserveActors;
    private static int reserveCount;
    private static int[] levelOrder;
    private static boolean drawPending;
    private static boolean showTimer;
    private static boolean exitRequested;
    private static boolean exitRequested2;
    private static boolean confirmed;
    private static boolean autoStart;
    private static boolean isLevelReady;
    public static Actor bossSprite;
    static byte[] saveData;
    private static int flags;
    private static boolean ended;
    static int rightButtonWidth;

    private static void updateMenu() {
        if (pauseRequested) {
            needsRedraw = true;
        }

        // Choosing an option sets cursor to 0 or 1 and plays track 28.
        if (isKeyHeld(16388)) {
            startTrack(28, false);
            needsRedraw = true;
            cursor = 0;
        } else if (isKeyHeld(33024)) {
            startTrack(28, false);
            needsRedraw = true;
            cursor = 1;
        }

        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 0, 0, 400, 240);
        fillMirroredRect(screenGraphics, 0, 0, 400, 240);




        if (pauseRequested) {
            screenGraphics.setColor(0);
            fillMirroredRect(screenGraphics, 0, 0, 400, 240);
            drawDialog(getString(0, 18), null);
            cursor = 1;
        }

        drawMenuPanel(5, 200, 140);
        setMirroredClip(screenGraphics, 0, 0, 400, 240);
        screen.setStyle(7);
        // hasSave selects both the label and the confirm action; without a save, confirm clears
        // keys and calls startLevel(true).
        if (!hasSave) {
            String text = getString(0, 149);
            screen.drawSubstring(screenGraphics, text, 200, 100, 3, 0, text.length());
        } else {
            String text = getString(0, 150);
            screen.drawSubstring(screenGraphics, text, 200, 100, 3, 0, text.length());
        }


        needsRedraw = false;
        drawDialog(getString(0, 18), null);
        if (isKeyHeld(327712)) {
            if (cursor == 0) {
                if (!hasSave) {
                    cursor = 0;
                    clearKeys();
                    startLevel(true);
                } else {
                    startLevel(false);
                }
            } else {
                needsRedraw = true;
                cursor = 0;
                // Back leads to screen 14, unless the alternate pause screen is in use or
                // levelIndex is 6, in which case it leads to screen 33.
                if (!Actor.useAltPauseScreen && levelIndex != 6) {
                    setScreen(14);
                } else {
                    setScreen(33);
                }

                clearKeys();
            }
        }

        // The right soft-button area is rightButtonWidth wide and 25 px tall, in the bottom-right
        // corner of the 400x240 layout.
        if (isKeyHeld(131072) || isTapIn(400 - rightButtonWidth, 215, rightButtonWidth, 25)) {
            needsRedraw = true;
            cursor = 0;
            if (!Actor.useAltPauseScreen && levelIndex != 6) {
                setScreen(14);
            } else {
                setScreen(33);
            }

            clearKeys();
        }

    }

    private static void drawTiles(Graphics g, Image img) {
        for (int i = 0; i < 400; i += 80) {
            for (int j = 0; j < 240; j += 80) {
                // Each 80x80 block of the 400x240 image is rotated by transform 5 and placed at x
                // = 240 - j - 80, y = i, so the landscape picture fills a 240-wide, 400-tall
                // surface. The block at (0, 160) lands at (0, 0), and the block at (0, 0) lands at
                // (160, 0). Anchor 0x14 is top-left.
                g.drawRegion(img, i, j, 80, 80, 0x05, 240 - j - 80, i, 0x14);
            }
        }

    }

    // Inserts the actor into the draw list, keeping it sorted by depth.
    private static void addToDrawList(Actor actor) {
        int idx;
        // Stops at the first entry whose depth is at least the new actor's, so the list stays in
        // ascending depth. An actor of equal depth goes in front of those already listed and is
        // drawn beneath them. decorSprites needs room for drawCount + 1 entries.
        for (idx = 0; idx < drawCount;) {
            if (decorSprites[idx].depth >= actor.depth) {
                break;
            }

            idx++;
        }

        // Shifts from the end backward so no entry is overwritten before it has moved.
        for (int i = drawCount; i > idx; i--) {
            decorSprites[i] = decorSprites[i - 1];
        }

        decorSprites[idx] = actor;
        drawCount++;
    }

    private static void updateActors() {
        player.update();
        if (player.linkedActor != null) {
            player.linkedActor.update();
        }

        if (player.overlayActor != null) {
            player.overlayActor.update();
        }

        if (levelTypes[levelIndex] == 5) {
            for (int i = 0; i < entryCount; i++) {
                if (Actor.intersects(entries[i], player.bounds)) {
                    // Column 4 records whether the player was inside the zone last frame, so the
                    // flag changes run only on entering or leaving, not every frame.
                    if (entries[i][4] == 0) {
                        entries[i][4] = 1;

                        for (int j = 0; j < actorCount; j++) {
                            if (actors[j] != null && (actors[j].stateFlags & 0x100) == 0
                                    && (actors[j].kind == 17 && actors[j].subtype == 28 || actors[j].kind == 9 && actors[j].subtype == 38
                                    || actors[j].kind == 4 && (actors[j].subtype == 47 || actors[j].subtype == 49))
                                    && Actor.intersects(entries[i], actors[j].bounds) && (actors[j].stateFlags & 16) == 0) {
                                // On entry only these kind/subtype pairs get bit 0x10. Bit 0x10
                                // then keeps them updating even when activityLevel or bit 0x20
                                // would stop them.
                                actors[j].stateFlags |= 0x10;
                            }
                        }
                    }
                } else if (entries[i][4] != 0) {
                    entries[i][4] = 0;

                    for (int j = 0; j < actorCount; j++) {
                        if (actors[j] != null && (actors[j].stateFlags & 0x100) == 0 && actors[j].kind != 22
                                && Actor.intersects(entries[i], actors[j].bounds) && (actors[j].stateFlags & 16) != 0) {
                            // -17 clears bit 0x10 and -257 clears bit 0x100 on the linked actor.
                            // On leaving, every actor in the zone except kind 22 is released, not
                            // only the kinds flagged on entry.
                            actors[j].stateFlags &= -17;
                            if (actors[j].linkedActor != null) {
                                actors[j].linkedActor.stateFlags &= -257;
                                actors[j].linkedActor = null;
                            }
                        }
                    }
                }
            }
        }

        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                // preUpdate runs for every occupied slot, including actors with bit 0x100 that
                // skip the update below.
                actors[i].preUpdate();
            }

            if (actors[i] != null && (actors[i].stateFlags & 0x100) == 0) {
                if ((actors[i].activityLevel < 2 && (actors[i].stateFlags & 32) == 0 || (actors[i].stateFlags & 16) != 0)) {
                    actors[i].update();
                    // The slot is checked again after each call, so a slot emptied during the
                    // update is skipped.
                    if (actors[i] != null && actors[i].linkedActor != null) {
                        actors[i].linkedActor.update();
                    }

                    if (actors[i] != null && actors[i].overlayActor != null) {
                        actors[i].overlayActor.update();
                    }
                }
            }
        }
    }

    private static void updateGame() {
        if (animating && elapsedMillis > 0 && screenId == 8) {
            // The countdown runs only on screen 8, but the timeout below fires on any screen once
            // the time is used up.
            elapsedMillis -= elapsedStep;
        }

        if (animating && elapsedMillis <= 0L) {
            setScreen(12);
        }

        if (isKeyHeld(2048)) {
            Actor.optionToggled = !Actor.optionToggled;
        }

        // While a script runs, actors advance only if autoStart is set.
        if (hasRunningScript()) {
            runScripts();
            if (autoStart) {
                updateActors();
            }
        } else {
            updateActors();
        }

        if (exitRequested2) {
            // Every pending script runs to completion within this frame before the request is
            // cleared.
            while (hasRunningScript()) {
                runScripts();
            }

            exitRequested2 = false;
        }

        if (!bgDrawn) {
            if (sprites[8] != null) {
                for (int i = 0; i < sprites[8].getFrameCount(88); i++) {
                    sprites[8].drawAnimFrame(screenGraphics, 88, i, 200, 120, 0, 0, 0);
                }
            }

            bgDrawn = true;
        }

        drawScene();
        if (bossSprite != null) {
            bossSprite.update();
            bossSprite.draw();
        }

        if (isKeyHeld(262144) || isTapIn(358, 2, 42, 30)) {

            cursor = 0;
            Actor.showWarning = false;
            setScreen(14);
        }

        // The camera moves after the scene is drawn, so the frame shows the previous camera
        // position.
        updateCamera(dialogPhase);
        if (Actor.showWarning) {
            sprites[3].drawAnimFrame(screenGraphics, 48, stateTicks % sprites[3].getFrameCount(48), 200, 60, 0, 0, 3);
        }

        if (Actor.showIndicator) {
            sprites[13].drawAnimFrame(screenGraphics, 17, stateTicks % sprites[13].getFrameCount(17), 170, 60, 0, 0, 3);
        }

        if (Actor.showMarker) {
            sprites[11].drawAnimFrame(screenGraphics, 1, stateTicks % sprites[11].getFrameCount(1), Actor.markerX, Actor.markerY, 0, 0, 3);
        }

    }

    private static void drawScene() {
        drawMapRegion(cameraX, cameraY);
        setClipRect(0, 0, 400, 240);
        drawCount = 0;

        int i;
        Actor actor;
        for (i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                // Bit 0x80 keeps an actor out of the draw list. Bits 0x10 or 0x100 get it drawn
                // even when it is not visible.
                if (((actor = actors[i]).stateFlags & 0x80) == 0) {
                    if (actor.isVisible() || (actor.stateFlags & 0x10) != 0 || (actor.stateFlags & 0x100) != 0) {
                        // Kinds 22 and 2 are never drawn from the list, and kind 12 is hidden
                        // while a script runs.
                        if (actor.kind != 22 && actor.kind != 2 && (!hasRunningScript() || actor.kind != 12)) {
                            addToDrawList(actor);
                        }
                    } else if (actor == Actor.focusActor) {
                        Actor.focusActor.detach();
                        Actor.focusActor = null;
                        Actor.focusCounter = 0;
                        Actor.focusState = 0;
                    }
                }
            }
        }

        if (hasRunningScript()) {
            // Reserve actors are drawn only while a script runs.
            for (i = 0; i < reserveCount; i++) {
                if (reserveActors[i] != null && (actor = reserveActors[i]).isVisible() && (actor.stateFlags & 0x80) == 0) {
                    addToDrawList(actor);
                }
            }
        }

        if ((player.stateFlags & 0x80) == 0) {
            // The player is inserted last, so at equal depth it is drawn beneath the actors
            // already listed.
            addToDrawList(player);
        }

        for (i = 0; i < drawCount; i++) {
            (actor = decorSprites[i]).draw();
            if (actor.overlayActor != null && actor.overlayActor.isVisible() && (actor.overlayActor.stateFlags & 0x80) == 0) {
                actor.overlayActor.draw();
            }

            Actor current = actor;
            if (actor.kind == 21) {
                if (current.subtype != 15 && current.subtype != 0 && !hasRunningScript() && screenId == 8) {
                    sprites[17].drawModule(screenGraphics, 76, 195, 50, 0, 0, 0);
                    // The bar is 145 px at 900 health; 450 health gives 72 px. Below 90 it
                    // alternates red and white each frame, below 450 it is yellow, and otherwise
                    // it is green.
                    if (current.health < 90) {
                        screenGraphics.setColor(stateTicks % 2 == 0 ? 16711680 : 16777215);
                        fillMirroredRect(screenGraphics, 122, 47, current.health * 145 / 900, 4);
                    } else if (current.health < 90 * 5) {
                        screenGraphics.setColor(16776960);
                        fillMirroredRect(screenGraphics, 122, 47, current.health * 145 / 900, 4);
                    } else {
                        screenGraphics.setColor(65280);
                        fillMirroredRect(screenGraphics, 122, 47, current.health * 145 / 900, 4);
                    }
                }
            } else if (current.kind == 0 && (current.subtype == 137 || current.subtype == 156 && current.linkedActor != null)) {
                int[] arr = current.bounds;
                screenGraphics.setColor(16777215);
                if (current.subtype == 156) {
                    drawMirroredRect(screenGraphics, arr[0] - cameraX, arr[1] - cameraY + 12, 42, 5);
                    screenGraphics.setColor(16711680);
                    // The bar width in pixels equals bossHealth, so 40 fills the inside of the 42
                    // px frame.
                    fillMirroredRect(screenGraphics, arr[0] - cameraX + 1, arr[1] - cameraY + 13, Actor.bossHealth * 40 / 40, 4);
                } else {
                    drawMirroredRect(screenGraphics, arr[0] - cameraX, arr[1] - cameraY - 20, 42, 5);
                    screenGraphics.setColor(16711680);
                    fillMirroredRect(screenGraphics, arr[0] - cameraX + 1, arr[1] - cameraY - 20 + 1, Actor.bossHealth * 40 / 40, 4);
                }
            } else if (current.kind == 4 && current.subtype == 24) {
                screenGraphics.setColor(8355711);
                fillMirroredRect(screenGraphics, 71, 71, 71, 4);
                screenGraphics.setColor(16777215);
                drawMirroredRect(screenGraphics, 70, 70, 72, 5);
                screenGraphics.setColor(55296);
                // The fill is full when progress reaches progressMax.
                fillMirroredRect(screenGraphics, 71, 71, current.progress * 71 / current.progressMax, 4);
                current.icon.drawModule(screenGraphics, 0, 71, 53, 0, 0, 0);
            } else if (current.kind == 4 && current.subtype == 40) {
                int[] arr = current.bounds;
                screenGraphics.setColor(16777215);
                drawMirroredRect(screenGraphics, arr[0] - cameraX, arr[1] - cameraY + 15, 42, 5);
                screenGraphics.setColor(16711680);
                fillMirroredRect(screenGraphics, arr[0] - cameraX + 1, arr[1] - cameraY + 16, Actor.bossHealth * 40 / 40, 4);
            } else if (current.kind == 9 && current.mode == 1 && current.subtype != 27 && current.subtype != 24 && current.subtype != 0) {
                int[] arr = current.bounds;
                int width = 40;
                int totalEnergy = Actor.maxEnergy[currentStage];
                if (current.rank == 1) {
                    width = 44;
                    // Higher ranks get a wider bar and more energy: rank 1 is 44 px at 110%, rank
                    // 2 is 48 px at 120%. With maxEnergy 100 at rank 2, the total is 120, and 60
                    // health fills 24 px.
                    totalEnergy = Actor.maxEnergy[currentStage] * 11 / 10;
                } else if (current.rank == 2) {
                    width = 48;
                    totalEnergy = Actor.maxEnergy[currentStage] * 6 / 5;
                }

                screenGraphics.setColor(16777215);
                drawMirroredRect(screenGraphics, current.centerX - (width >> 1) - cameraX, arr[1] - cameraY - 9, width + 1, 5);
                // The bar stays green while health is above half the total, and flashes red and
                // white otherwise.
                screenGraphics.setColor(current.health > (totalEnergy >> 1) ? 65280 : (stateTicks % 2 == 0 ? 16711680 : 16777215));
                fillMirroredRect(screenGraphics, current.centerX - (width >> 1) - cameraX + 1, arr[1] - cameraY - 10 + 1, current.health * width / totalEnergy, 4);
            } else if (current.kind == 17 && current.subtype == 1 && current.progress > 0) {
                screenGraphics.setColor(8355711);
                fillMirroredRect(screenGraphics, 80, 100, 80, 4);
                screenGraphics.setColor(16777215);
                drawMirroredRect(screenGraphics, 79, 99, 81, 5);
                screenGraphics.setColor(55296);
                // The bar is full at progress 60; a value of 30 fills 40 of the 80 px.
                fillMirroredRect(screenGraphics, 80, 100, current.progress * 80 / 60, 4);
                sprites[17].drawModule(screenGraphics, 22, 80, 100, 0, 0, 0);
            }
        }

        if (!hasRunningScript()) {
            drawHud();
            isLevelReady = false;
        } else if (autoStart) {
            drawHud();
        }

        if (Actor.hintEnabled && (Actor.hintAlways || player.mode == 1) && (player.subtype == 0 || player.subtype == 74)) {
            sprites[11].drawAnimFrame(screenGraphics, 2, stateTicks % sprites[11].getFrameCount(2), 360, 200, 0, 0, 3);
        }

        if (levelIndex != 3) {
            if (targetScroll != currentScroll) {
                // The letterbox moves toward targetScroll by 50 per frame and snaps once it is
                // within 49. Going from 0 to 120 takes the steps 50, 100, 120.
                if ((i = targetScroll - currentScroll) > -50 && i < 50) {
                    currentScroll = targetScroll;
                } else {
                    currentScroll += i > 0 ? 50 : -50;
                }
            }

            screenGraphics.setClip(0, 0, 240, 400);
            if (currentScroll > 0) {
                screenGraphics.setColor(0);
                // Bars of height currentScroll cover both the top and bottom edges.
                fillMirroredRect(screenGraphics, 0, 0, 400, currentScroll);
                fillMirroredRect(screenGraphics, 0, 240 - currentScroll, 400, currentScroll);
            }
        }

        if (hasRunningScript() && confirmed) {
            drawDialog(getString(0, 20), "");
        }

        int savedStyle;
        if (flashCounter >= 0) {
            // Because of the pre-increment, a count started at 0 shows the text on counts 1–3,
            // 8–11 and 16. The count then becomes -1, which stops the flashing.
            if (++flashCounter % 8 < 4) {
                savedStyle = screen.getStyle();
                screen.setStyle(1);
                screen.drawString(screenGraphics, getString(0, 109), 392, 50, 24);
                screen.setStyle(savedStyle);
            }

            if (flashCounter >= 16) {
                flashCounter = -1;
            }
        }

        if (messageTime >= 0 && message != null) {
            screen.setStyle(0);
            // The saved style is the 0 set just above, so the style stays 0 after the message.
            savedStyle = screen.getStyle();
            screen.setStyle(1);
            screen.drawString(screenGraphics, message, 200, 215, 33);
            screen.setStyle(savedStyle);
            // The message is drawn while the count is still 0, so it lasts messageTime + 1 frames.
            messageTime--;
        } else {
            message = null;
        }

        // activeScreen must be set whenever bossWarning is on.
        if (Actor.bossWarning && activeScreen.subtype == 240) {
            sprites[13].drawAnimFrame(screenGraphics, 17, stateTicks % sprites[13].getFrameCount(17), 170, 60, 0, 0, 3);
        }

        // This is the same region as the pause tap in updateGame; the pressed image shows while it
        // is touched.
        if (isTouchIn(358, 2, 42, 30)) {
            sprites[30].drawModule(screenGraphics, 1, 379, 15, 0, 0, 0);
        } else {
            sprites[30].drawModule(screenGraphics, 0, 379, 15, 0, 0, 0);
        }

        if (isLevelReady && screenId != 14 && screenId != 21) {
            drawButtons();
        }

    }

    public static void incrementCounter(int id) {
        counters[id]++;
    }

    private static void resetCounters() {
        // Only the first 6 counters are cleared.
        for (int i = 0; i < 6; i++) {
            counters[i] = 0;
        }

    }

    private static void updateResults() {
        // The best-score check below compares only this base value, before the results add
        // anything.
        int totalScore = scoreTableA[currentStage];
        int value = counters[0];
        int savedScore;
        // The save bookkeeping runs once per results screen, because gameOver2 stays set
        // afterward.
        if (!gameOver2) {
            unloadLevel();
            pauseAudio();
            gameOver2 = true;
            // Finishing level 5 jumps to level 6 and screen 9 without recording a score or saving.
            if (levelIndex == 5) {
                levelIndex++;
                setScreen(9);
                return;
            }

            // Best scores are stored as 7 shorts per stage, starting at byte 48; stage 1, level 3
            // is at 48 + 14 + 6 = 68. levelIndex here is the level just finished.
            if (totalScore > (savedScore = readShort(saveData, 48 + currentStage * 14 + (levelIndex << 1)))) {
                writeShort(saveData, 48 + currentStage * 14 + (levelIndex << 1), (short) totalScore);
            }

            if (++levelIndex < 7) {
                healthRegen = difficulty;
                manaRegen = healthStep;
                animFrame = coins;
                writeByte(saveData, 8, currentStage);
                writeByte(saveData, 10, flags);
                // The low 4 bits of byte 14 + stage hold the highest reached level and only ever
                // grow; a 0x10 flag already set is kept.
                if ((saveData[14 + currentStage] & 15) < levelIndex) {
                    if (saveData[14 + currentStage] >= 16) {
                        new StringBuffer().append("SAVE WITH UNLOCK: ").append(0x10 | levelIndex);
                        writeByte(saveData, 14 + currentStage, 0x10 | levelIndex);
                    } else {
                        new StringBuffer().append("SAVE WITH LOCK: ").append(levelIndex);
                        writeByte(saveData, 14 + currentStage, levelIndex);
                    }
                }

                // The shorts at 42, 44 and 46 hold difficulty, healthStep and coins, and 34 is
                // zeroed before the record store is written.
                writeShort(saveData, 42, (short) difficulty);
                writeShort(saveData, 44, (short) healthStep);
                writeShort(saveData, 46, (short) coins);
                writeShort(saveData, 34, (short) 0);
                accessRecordStore(true);
            } else {
                // After the last level the stage byte gets 0x10 plus level 6, and the saved stage
                // advances unless this is stage 2.
                if (currentStage == 0) {
                    writeByte(saveData, 14, 0x10 | levelIndex - 1);
                } else if (currentStage == 1) {
                    writeByte(saveData, 15, 0x10 | levelIndex - 1);
                } else if (currentStage == 2) {
                    writeByte(saveData, 16, 0x10 | levelIndex - 1);
                }

                if (currentStage < 2) {
                    writeByte(saveData, 8, currentStage + 1);
                }
            }

            startTrack(6, false);
        }

        if (isKeyHeld(327712)) {
            needsRedraw = true;
        }

        if (!gameOver) {
            if (needsRedraw) {
                needsRedraw = true;
                if (stateTicks == 1) {
                    // Bonus coins are added only when stateTicks is 1 on entry, then zeroed and
                    // saved.
                    animFrame = coins += bonusCoins;
                    writeShort(saveData, 46, (short) animFrame);
                    bonusCoins = 0;
                    unloadLevel();
                }

                // 25 passes every row threshold below (5 per row), so all rows appear at once.
                stateTicks = 25;

                screenGraphics.setClip(0, 0, 240, 400);
                drawFrame(-1);
                screen.setStyle(1);
                screen.drawString(screenGraphics, getString(0, 74), 200, 15, 17);
                screen.setStyle(7);
                int spawnY;
                for (spawnY = 0; spawnY < 5; spawnY++) {
                    if (stateTicks > spawnY * 5) {
                        screen.drawString(screenGraphics, getString(0, spawnY + 52), 30, 60 + spawnY * 20, 6);
                    }
                }

                if (stateTicks > 0) {
                    screen.drawString(screenGraphics, new StringBuffer().append("").append(value).toString(), 370, 60, 10);
                    // Each counted item and each coin is worth levelXs[currentStage] points.
                    totalScore += value * levelXs[currentStage];
                }

                if (stateTicks > 5) {
                    savedScore = counters[1];
                    screen.drawString(screenGraphics, new StringBuffer().append("").append(savedScore).toString(), 370, 80, 10);
                }

                if (stateTicks > 10) {
                    savedScore = animFrame;
                    screen.drawString(screenGraphics, new StringBuffer().append("").append(savedScore).toString(), 370, 100, 10);
                    totalScore += savedScore * levelXs[currentStage];
                }

                if (stateTicks > 15) {
                    savedScore = counters[3];
                    screen.drawString(screenGraphics, new StringBuffer().append("").append(savedScore).toString(), 370, 120, 10);
                }

                if (stateTicks > 20) {
                    savedScore = counters[2] / 1000;
                    spawnY = 0;
                    // The time bonus depends on seconds: under 180 gives colOffsets, under 300
                    // gives levelYs, under 600 gives hitMasks, and 600 or more gives none.
                    if (savedScore < 180) {
                        spawnY = colOffsets[currentStage];
                    } else if (savedScore < 300) {
                        spawnY = levelYs[currentStage];
                    } else if (savedScore < 600) {
                        spawnY = hitMasks[currentStage];
                    }

                    // The time is formatted as m:ss, so 125 s becomes "2:05". A negative seconds
                    // part loses its sign.
                    String textValue = new StringBuffer().append(savedScore / 60).append(":").toString();
                    int savedSeconds;
                    if ((savedSeconds = savedScore % 60) < 0) {
                        savedSeconds = -savedSeconds;
                    }

                    if (savedSeconds < 10) {
                        textValue = new StringBuffer().append(textValue).append("0").toString();
                    }

                    screen.drawString(screenGraphics, new StringBuffer().append(textValue).append(savedSeconds).toString(), 371, 140, 10);
                    totalScore += spawnY;
                }

                screen.drawString(screenGraphics, getString(0, 75), 30, 160, 6);
                screen.drawString(screenGraphics, new StringBuffer().append("").append(1).toString(), 370, 160, 10);
                // The base score is added here a second time, on top of the starting value.
                totalScore += scoreTableA[currentStage];
                screen.drawString(screenGraphics, getString(0, 57), 30, 180, 6);
                screen.setStyle(1);
                screen.drawString(screenGraphics, new StringBuffer().append("").append(totalScore).toString(), 370, 180, 10);
                drawDialog("", getString(0, 17));
            }

        } else {
            pauseAudio();
            needsRedraw = true;
            processMenuActions();
        }

        if (isKeyHeld(327712)) {
            // levelIndex 6 opens screen 9; below 6, gameOver is set so later calls run
            // processMenuActions; 7 wraps to 0 and opens screen 24.
            if (levelIndex < 7) {
                if (levelIndex == 6) {
                    setScreen(9);
                    return;
                }

                gameOver = true;
                cursor = 0;
                needsRedraw = true;
            } else {
                levelIndex = 0;
                cursor = 0;


                setScreen(24);
            }
        }

    }

    private static void drawProgressBar(int current, int max) {
        screenGraphics.setColor(14237252);
        fillMirroredRect(screenGraphics, 13, 210, 374, 11);
        screenGraphics.setColor(8159358);
        fillMirroredRect(screenGraphics, 15, 211, 370, 9);
        if (current > 0) {
            screenGraphics.setColor(16777215);
            // The bar is full at current 49, and the white fill spans the 374 px outer bar; 24
            // gives 183 px.
            fillMirroredRect(screenGraphics, 13, 211, current * 374 / 49, 9);
        }

        screen.drawString(screenGraphics, getString(0, 26), 200, 221, 17);
    }

    private static void applyLevelState(int lvl) {
        Actor.statLevel = 0;
        // A negative level grants nothing and skips the upgrade loop.
        if (lvl >= 0) {
            Actor.grantAbility(1);
        }

        Actor.statBonus = 0;
        Actor.abilityFlags = 0;

        int level;
        for (level = 0; level <= lvl; level++) {
            Actor.applyUpgrade(playerStats[lvl]);
        }

        if (levelIndex == 8) {
            // Level 8 clears ability bits 1, 2 and 4 after the upgrades are applied.
            Actor.abilityFlags = (Actor.abilityFlags = (Actor.abilityFlags &= ~1) & ~2) & ~4;
        }
    }
}
