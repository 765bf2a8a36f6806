import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All game state lives in static fields shared by every screen routine. screenId selects the
 * screen, and on screen 4 missionMenuState selects the step.
 */
final class GameCanvas extends Canvas implements Callback, Assets, Runnable {

    private static Sprite font;
    public static Sprite[] sprites;
    private static Graphics activeGraphics;
    private static long frameTimestamp;
    public static int screenId;
    private static int previousScreenId;
    public static int stateTicks;
    public static boolean paused;
    private static int pendingScreenId;
    private static int transitionTicks;
    private static boolean initialized;
    public static int tickCount;
    public static GameData gameData;
    private static boolean confirmShown;
    private static boolean needsRepaint;
    private static Sprite menuSprite;
    /**
     * assassinRanks, assassinExperience and rankProgress are indexed by assassin 0..4. Ranks run
     * 0..5 and rankProgress runs 0..100.
     */
    private static short[] assassinRanks;
    private static short[] assassinExperience;
    /**
     * Indexed by team slot 0..4. Each entry holds an assassin index, or -1 for an empty slot.
     */
    private static short[] selectedAssassins;
    private static short[] rankProgress;
    private static boolean anyAssassinSelected;
    private static int selectedRegion;
    private static int missionScrollEnd;
    private static int selectedMission;
    private static int assassinCursor;
    private static int selectedSlot;
    private static boolean missionSuccessful;
    private static int missionProgress;
    private static Sprite missionSprite;
    private static Sprite mapSprite;
    private static short missionMenuState;
    private static boolean secondOptionChosen;
    private static boolean optionFlag;
    public static int chapter;
    private static int[] savedCounters;
    public static boolean dataLoaded;
    private static boolean introShown;
    public static int[] pointerState;
    private static boolean vibrationEnabled;
    public static int coins;
    private static int returnMenu;
    public static int selection;
    private static int[][] layoutTables;
    private static int dialogType;
    private static byte musicVolume;
    private static byte effectsVolume;
    private static int optionIndex;
    private static int[] tempValues;
    private static int menuScroll;
    static byte[] saveData;
    public static byte[] assassinUnlocked;
    private static int settingsFlags;
    private static Graphics overlayGraphics = null;

    private static void updateConfirmDialog() {
        if (isKeyPressed(16388) || isKeyPressed(33024)) {
            needsRepaint = true;
        }
        drawBackground(0);
        setLayoutSize(layoutTables[5].length);
        drawPanel(5, 200, 140);
        activeGraphics.setClip(0, 0, 240, 400);
        String message = "";
        // Screens 4 and 15 choose the message before dialogType is checked. On confirm, they are
        // handled only after every dialogType case.
        if (screenId == 4) {
            message = getText(0, 128);
        } else if (screenId == 15) {
            message = getText(0, 116);
        } else if (dialogType == 8) {
            message = getText(0, 14);
        } else if (dialogType == 12) {
            message = getText(0, 27);
        } else if (dialogType == 0) {
            message = getText(0, 112);
        } else if (dialogType == 99) {
            message = getText(0, 88);
        }
        font.drawSubstring(activeGraphics, message, 200, 95, 3, 0, message.length());
        if (isKeyPressed(327712)) {
            needsRepaint = true;
            // Selection 0 is the confirming choice; any other value declines.
            if (selection == 0) {
                clearKeys();
                if (dialogType == 8) {
                    confirmShown = false;
                    selection = 0;
                    screenId = 11;
                    storeSaveData(true);
                } else if (dialogType != 11) {
                    if (dialogType == 12) {
                        confirmShown = false;
                        selection = 0;
                        beginGame(false);
                    } else if (dialogType == 0) {
                        confirmShown = false;
                        selection = 0;
                        menuScroll = 0;
                        playSound(29, false);
                        setScreen(35);
                        stateTicks = 0;
                    } else if (dialogType == 99) {
                        // full reset: only the 0x10 settings bit survives
                        if ((settingsFlags & 0x10) != 0) {
                            settingsFlags = 16;
                        } else {
                            settingsFlags = 0;
                        }
                        chapter = 0;
                        coins = 0;
                        // Save byte 8 holds coins, and bytes 14..16 hold the three counters.
                        putByte(saveData, 8, coins);
                        savedCounters[0] = 0;
                        savedCounters[1] = 0;
                        savedCounters[2] = 0;
                        putByte(saveData, 14, savedCounters[0]);
                        putByte(saveData, 15, savedCounters[1]);
                        putByte(saveData, 16, savedCounters[2]);
                        // Coins and counters are stored before the short table is cleared, and the
                        // whole buffer is stored again afterwards.
                        storeSaveData(true);
                        for (int i = 0; i < 7; i++) {
                            for (int j = 0; j < 3; j++) {
                                // Zeroes three blocks of seven shorts at save offsets 48..89, each
                                // block 14 bytes long. For example, j = 2 and i = 6 write offset
                                // 48 + 28 + 12 = 88.
                                putShort(saveData, 48 + j * 14 + (i << 1), (short) 0);
                            }
                        }
                        storeSaveData(true);
                        musicVolume = 60;
                        effectsVolume = 60;
                        optionIndex = 0;
                        applySettings();
                        needsRepaint = true;
                        confirmShown = false;
                        selection = 0;
                        clearKeys();
                        playSound(29, false);
                        setScreen(302);
                    } else if (screenId != 4) {
                        if (screenId == 15) {
                            confirmShown = false;
                            clearKeys();
                            setScreen(4);
                        }
                    } else {
                        confirmShown = false;
                        // success chance grows with the power of the chosen team
                        if (randomRange(0, 100) < 100 * selectedAssassinPower() / (5 * Assets.MISSION_DATA[selectedRegion][selectedMission << 2] + Assets.MISSION_DATA[selectedRegion][(selectedMission << 2) + 3])) {
                            missionSuccessful = true;
                        } else {
                            missionSuccessful = false;
                        }
                        System.out.println(new StringBuffer().append("s_missionSuccessfull=====").append(missionSuccessful).toString());
                        missionMenuState = 7;
                        clearKeys();
                    }
                }
            } else {
                // Declining on screen 4 goes back to assassin selection (state 5). From screen 15
                // it leads to screen 9.
                confirmShown = false;
                selection = 0;
                if (screenId == 4) {
                    missionMenuState = 5;
                } else if (screenId == 15) {
                    setScreen(9);
                } else if (previousScreenId == 15) {
                    setScreen(15);
                }
                clearKeys();
            }
            // Any confirm or decline clears dialogType, so the next dialog must set it again.
            dialogType = -1;
        }
        // The back key closes the dialog without applying anything, whatever dialogType is.
        if (isKeyPressed(131072)) {
            playSound(30, false);
            needsRepaint = true;
            dialogType = -1;
            confirmShown = false;
            selection = 0;
            if (screenId == 4) {
                missionMenuState = 5;
            }
            clearKeys();
        }
    }

    private static void loadMenuSprites() {
        try {
            openResource("/2");
            (menuSprite = loadSprite(2)).loadFrames(0, 0, -1, -1);
            menuSprite.buildImages(null, 0, 0);
            closeResource();
            // sprites[1] is loaded only when absent, so repeated calls reload menuSprite but reuse
            // sprites[1].
            if (sprites[1] == null) {
                openResource("/2");
                sprites[1] = loadSprite(1);
                sprites[1].loadFrames(0, 0, -1, -1);
                sprites[1].buildImages(null, 0, 0);
                closeResource();
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void updateMessageScreen() {
        drawBackground(-1);
        activeGraphics.setClip(0, 0, 240, 400);
        int textId = 88;
        if (screenId == 301) {
            textId = 113;
        } else if (screenId == 302) {
            textId = 114;
        }
        font.setPalette(7);
        String message = getText(0, textId);
        font.drawSubstring(activeGraphics, message, 200, 120, 3, 0, message.length());
        if (screenId == 30) {
            drawSoftKeys(getText(0, 16), getText(0, 15));
        } else {
            drawSoftKeys(getText(0, 18), null);
        }
        if (isKeyPressed(131072)) {
            if (screenId != 301 && screenId != 302) {
                setScreen(2);
                return;
            }
            setScreen(2);
            // Only screens 301 and 302 set returnMenu to 8 and clear the keys on back.
            returnMenu = 8;
            clearKeys();
            return;
        }
        if (isKeyPressed(262144) && screenId == 30) {
            setScreen(2);
            if ((settingsFlags & 0x10) != 0) {
                settingsFlags = 16;
            } else {
                settingsFlags = 0;
            }
            chapter = 0;
            savedCounters[0] = 0;
            savedCounters[1] = 0;
            savedCounters[2] = 0;
            putByte(saveData, 14, 0);
            // Byte 15 becomes 16 if it was 16 or more, and 0 otherwise. Java bytes are signed, so
            // a stored value of 128 or more reads as negative and becomes 0.
            if (saveData[15] >= 16) {
                putByte(saveData, 15, 16);
            } else {
                putByte(saveData, 15, 0);
            }
            putByte(saveData, 16, 0);
            storeSaveData(true);
            musicVolume = 60;
            effectsVolume = 60;
            optionIndex = 0;
            returnMenu = 4;
            // This reset, unlike the one in updateConfirmDialog, leaves save byte 8 unchanged and
            // reloads coins from it.
            coins = saveData[8];
        }
    }

    private static void updateInfoScreen() {
        drawBackground(0);
        font.setPalette(1);
        if (screenId == 12) {
            setLayoutSize(layoutTables[5].length);
            drawPanelRow(5, 135, 10);
            drawPanelBody(5, 200, 135);
            drawOverlay(activeGraphics, 0, 0, 400, 240);
        } else {
            String message = getText(0, 69 + selection);
            font.drawSubstring(activeGraphics, message, 200, 120, 3, 0, message.length());
        }
        if (screenId == 12) {
            overlayGraphics.setColor(16777215);
            drawLine(overlayGraphics, 0, 59, 400, 59);
            drawLine(overlayGraphics, 0, 210, 400, 210);
            String title = getText(0, 13);
            font.drawSubstring(activeGraphics, title, 200, 89, 3, 0, title.length());
            if (isKeyPressed(327712)) {
                if (selection == 0) {
                    selection = 0;
                    clearKeys();
                    beginGame(true);
                    return;
                }
                clearKeys();
                setScreen(35);
                stateTicks = 0;
                selection = 0;
                menuScroll = 0;
                return;
            }
        } else {
            font.setPalette(0);
            String hint = getText(0, 27);
            font.drawSubstring(activeGraphics, hint, 200, 180, 3, 0, hint.length());
            drawSoftKeys(getText(0, 16), getText(0, 15));
            if (isKeyPressed(131072)) {
                setScreen(35);
                stateTicks = 0;
                return;
            }
            if (isKeyPressed(262144)) {
                beginGame(true);
            }
        }
    }

    private static void handleMissionInput() {
        if (isKeyPressed(16388) || isKeyPressed(33024) || isKeyPressed(8256) || isKeyPressed(4112) || isKeyPressed(131072) || isKeyPressed(65568) || isKeyPressed(262144)
                || isKeyPressed(262144) || isKeyPressed(327712)) {
            needsRepaint = true;
        }
        switch (missionMenuState) {
            case 1:
                // region selection on the map
                if (isKeyPressed(8256)) {
                    if (selectedRegion < 2) {
                        selectedRegion++;
                        return;
                    }
                    break;
                }
                if (isKeyPressed(4112)) {
                    if (selectedRegion > 0) {
                        selectedRegion--;
                        return;
                    }
                    break;
                }
                if (isTouchInside(135, 20, 30, 30)) {
                    if (isTouchReleased(135, 20, 30, 30)) {
                        // The first tap on a region marker selects it. A second tap on the already
                        // selected marker opens its mission list.
                        if (selectedRegion != 0) {
                            selectedRegion = 0;
                        } else {
                            missionMenuState = 2;
                        }
                    }
                    needsRepaint = true;
                    return;
                }
                if (isTouchInside(185, 40, 30, 30)) {
                    if (isTouchReleased(185, 40, 30, 30)) {
                        if (selectedRegion != 1) {
                            selectedRegion = 1;
                        } else {
                            missionMenuState = 2;
                        }
                    }
                    needsRepaint = true;
                    return;
                }
                if (isTouchInside(240, 10, 30, 30)) {
                    if (isTouchReleased(240, 10, 30, 30)) {
                        if (selectedRegion != 2) {
                            selectedRegion = 2;
                        } else {
                            missionMenuState = 2;
                        }
                    }
                    needsRepaint = true;
                    return;
                }
                if (isKeyPressed(131072)) {
                    // Back returns to screen 9 when the map was entered from screen 15, and to
                    // screen 2 otherwise.
                    if (previousScreenId != 15) {
                        setScreen(2);
                        playSound(0, false);
                        return;
                    }
                    setScreen(9);
                    return;
                }
                if (!isKeyPressed(65568) && !isKeyPressed(262144)) {
                    break;
                }
                missionMenuState = 2;
                return;
            case 2:
                // mission list
                if (isKeyPressed(131072)) {
                    // Leaving the list resets it to the top, so reopening a region starts at
                    // mission 0.
                    missionScrollEnd = 3;
                    selectedMission = 0;
                    missionMenuState = 1;
                    return;
                }
                if (!isKeyPressed(16388) && !isTouchReleased(170, 82, 60, 30)) {
                    if (!isKeyPressed(33024) && !isTouchReleased(170, 202, 60, 30)) {
                        if (!isKeyPressed(65568) && !isKeyPressed(262144)) {
                            break;
                        }
                        missionMenuState = 4;
                        clearSelectedAssassins();
                        return;
                    }
                    if (missionScrollEnd < 7) {
                        sprites[30].drawFrame(activeGraphics, 7, 200, 212, 0, 0, 0);
                    }
                    needsRepaint = true;
                    // The list shows four rows ending at missionScrollEnd (3..7), over missions
                    // 0..7. Moving down past row 3 scrolls the window. For example, from mission 3
                    // with end 3, pressing down selects 4 and moves the end to 4.
                    if (selectedMission < 7 && ++selectedMission >= 4 && missionScrollEnd < 7) {
                        missionScrollEnd++;
                        return;
                    }
                    break;
                }
                if (selectedMission > 0) {
                    sprites[30].drawFrame(activeGraphics, 5, 200, 102, 0, 0, 0);
                }
                needsRepaint = true;
                if (selectedMission > 0) {
                    selectedMission--;
                }
                // Moving up scrolls back once the selection is above the window's first row, which
                // is end - 3.
                if (missionScrollEnd - selectedMission >= 4) {
                    missionScrollEnd--;
                    return;
                }
                break;
            case 4:
                // team slot selection
                if (isKeyPressed(131072)) {
                    missionMenuState = 2;
                    return;
                }
                if (isKeyPressed(8256)) {
                    if (selectedSlot < 4) {
                        selectedSlot++;
                        return;
                    }
                    break;
                }
                if (isKeyPressed(4112)) {
                    if (selectedSlot > 0) {
                        selectedSlot--;
                        return;
                    }
                    break;
                }
                if (isKeyPressed(65568)) {
                    int first;
                    // Opening the picker starts on the first assassin with a nonzero rank. If
                    // every rank is 0, the state does not change.
                    for (first = 0; first < 5 && assassinRanks[first] == 0; first++) {}
                    if (first < 5) {
                        assassinCursor = first;
                        missionMenuState = 5;
                        return;
                    }
                    break;
                }
                if (isKeyPressed(262144)) {
                    anyAssassinSelected = false;
                    for (int i = 0; i < 5; i++) {
                        new StringBuffer().append("s_setAssassin[").append(i).append("] =").append(selectedAssassins[i]);
                        if (selectedAssassins[i] != -1) {
                            anyAssassinSelected = true;
                        }
                    }
                    if (anyAssassinSelected) {
                        // The dialog opens with selection 1, which updateConfirmDialog treats as
                        // declining, so one extra confirm press does not start the mission.
                        confirmShown = true;
                        selection = 1;
                        missionMenuState = 6;
                        return;
                    }
                }
                break;
            case 5:
                // assassin selection for the current slot
                if (isKeyPressed(131072)) {
                    missionMenuState = 4;
                    return;
                }
                if (isKeyPressed(8256)) {
                    int next;
                    // The cursor skips rank-0 assassins. When none remain in that direction, it
                    // stays where it is.
                    for (next = assassinCursor + 1; next < 5 && assassinRanks[next] == 0; next++) {}
                    if (next < 5) {
                        assassinCursor = next;
                        return;
                    }
                    break;
                }
                if (isKeyPressed(4112)) {
                    int previous;
                    for (previous = assassinCursor - 1; previous >= 0 && assassinRanks[previous] == 0; previous--) {}
                    if (previous >= 0) {
                        assassinCursor = previous;
                        return;
                    }
                    break;
                }
                if (isKeyPressed(65568)) {
                    // An assassin is placed only if no slot already holds them and their rank is
                    // below 5. This stops one assassin from filling two slots and keeps rank-5
                    // assassins from being sent. Otherwise the slot keeps its previous content.
                    if (indexOf(selectedAssassins, assassinCursor) == -1 && assassinRanks[assassinCursor] < 5) {
                        selectedAssassins[selectedSlot] = (short) assassinCursor;
                    }
                    missionMenuState = 4;
                    return;
                }
                if (isKeyPressed(262144)) {
                    anyAssassinSelected = false;
                    for (int i = 0; i < 5; i++) {
                        new StringBuffer().append("s_setAssassin[").append(i).append("] =").append(selectedAssassins[i]);
                        if (selectedAssassins[i] != -1) {
                            anyAssassinSelected = true;
                        }
                    }
                    if (anyAssassinSelected) {
                        confirmShown = true;
                        selection = 1;
                        missionMenuState = 6;
                        return;
                    }
                }
                break;
            case 7:
                // The result can be dismissed only after the bar has finished. Resetting
                // missionProgress to 0 rearms the reward guard for the next mission.
                if (missionProgress >= 100 && (isKeyPressed(65568) || isKeyPressed(262144) || isKeyPressed(262144))) {
                    missionMenuState = 1;
                    missionProgress = 0;
                    clearSelectedAssassins();
                    for (int i = 0; i < 5; i++) {
                        selectedAssassins[i] = -1;
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void drawMissionResult() {
        activeGraphics.setClip(0, 0, 240, 400);
        mapSprite.drawFrameAligned(activeGraphics, 1 + selectedRegion, 160, 0, 0, 0, 0, 0);
        font.setPalette(7);
        font.drawString(activeGraphics, getText(0, 127), 2, 1, 20);
        activeGraphics.setColor(0);
        fillRect(activeGraphics, 0, 60, 70, 16);
        font.drawString(activeGraphics, getText(0, 117), 35, 68, 3);
        for (int i = 0; i < 5; i++) {
            missionSprite.drawFrameAligned(activeGraphics, 4, missionSprite.getFrameWidth(4) * i, 76, 0, 0, 0, 0);
        }
        // Filled icons for mission field 0 are drawn over the five empty ones, so the row has room
        // for five.
        for (int i = 0; i < Assets.MISSION_DATA[selectedRegion][selectedMission << 2]; i++) {
            missionSprite.drawFrameAligned(activeGraphics, 3, missionSprite.getFrameWidth(3) * i, 76, 0, 0, 0, 0);
        }
        activeGraphics.setColor(0);
        fillRect(activeGraphics, 320, 58, 80, 16);
        activeGraphics.setColor(10000536);
        fillRect(activeGraphics, 320, 74, 80, 16);
        font.drawString(activeGraphics, getText(0, 118), 360, 66, 3);
        font.drawString(activeGraphics, new StringBuffer().append(Assets.MISSION_DATA[selectedRegion][(selectedMission << 2) + 2]).append(getText(0, 119)).toString(), 360, 82, 3);
        font.setPalette(1);
        // The bar advances one percent per drawn frame, from 0 through 100, and keeps requesting
        // repaints until it passes 100.
        if (missionProgress <= 100) {
            font.drawString(activeGraphics, new StringBuffer().append(getText(0, 129)).append(" ").append(missionProgress).append("%").toString(), 200, 114, 3);
            // Maps 0..100 percent onto animation steps 0..5. For example, 50 * 6 / 101 = 2 and 100
            // * 6 / 101 = 5.
            missionSprite.drawFrame(activeGraphics, missionSprite.getAnimationFrame(0, missionProgress * 6 / 101), 200, 134, 0, 0, 0);
            missionProgress++;
            needsRepaint = true;
            drawSoftKeys("", "");
        } else {
            if (missionSuccessful) {
                missionSprite.drawFrame(activeGraphics, 6, 200, 134, 0, 0, 0);
                font.drawString(activeGraphics, getText(0, 130), 200, 114, 3);
            } else {
                missionSprite.drawFrame(activeGraphics, 5, 200, 134, 0, 0, 0);
                font.drawString(activeGraphics, getText(0, 73), 200, 114, 3);
            }
            // rewards are granted once, on the first frame after the progress bar fills
            if (missionProgress == 101) {
                if (missionSuccessful) {
                    for (int i = 0; i < 5; i++) {
                        if (selectedAssassins[i] >= 0) {
                            // Every team member gains mission field 2 as experience, the same
                            // value shown as the reward text above.
                            assassinExperience[selectedAssassins[i]] += Assets.MISSION_DATA[selectedRegion][(selectedMission << 2) + 2];
                        }
                    }
                    saveExperience();
                    saveProgress();
                    updateAssassinRanks();
                }
                if (!missionSuccessful) {
                    playSound(31, false);
                } else {
                    playSound(23, false);
                }
                missionProgress++;
            }
            drawSoftKeys("", getText(0, 17));
        }
        int x = 100;
        // x advances even for empty slots, so each slot keeps a fixed position: 100, 140, ... 260.
        for (int slot = 0; slot < 5; slot++) {
            if (selectedAssassins[slot] >= 0) {
                missionSprite.drawFrame(activeGraphics, 17, x, 159, 0, 0, 0);
                // The badge frame is 7 + rank.
                missionSprite.drawFrameAt(activeGraphics, 7 + assassinRanks[selectedAssassins[slot]], x + 25, 184, 0);
            }
            x += 40;
        }
    }

    private static void loadMissionSprites() {
        openResource("/2");
        try {
            (missionSprite = loadSprite(0)).loadFrames(0, 0, -1, -1);
        } catch (Exception e) {}
        closeResource();
        openResource("/2");
        try {
            (mapSprite = loadSprite(4)).loadFrames(0, 0, -1, -1);
        } catch (Exception e) {}
        closeResource();
    }

    private static void clearSelectedAssassins() {
        for (int i = 0; i < 5; i++) {
            selectedAssassins[i] = -1;
        }
        // Ranks are refreshed so the team screens show current values after the slots are cleared.
        updateAssassinRanks();
    }

    /**
     * Team power is the sum over filled slots of rank + 1. Ranks 1..5 contribute 2..6, and an
     * empty slot (-1) adds nothing.
     */
    private static int selectedAssassinPower() {
        int power = 0;
        // Ranks are refreshed first so that experience gained since the last mission is counted.
        updateAssassinRanks();
        for (int i = 0; i < 5; i++) {
            if (selectedAssassins[i] >= 0) {
                power += assassinRanks[selectedAssassins[i]] + 1;
            }
        }
        return power;
    }

    private static void updateAssassinRanks() {
        for (int i = 0; i < 5; i++) {
            // Rank 0 marks an assassin that is locked and has no experience. The slot cursor skips
            // such assassins.
            if (assassinExperience[i] <= 0 && assassinUnlocked[i] == 0) {
                assassinRanks[i] = 0;
            } else if (assassinExperience[i] > Assets.RANK_EXPERIENCE[4]) {
                // Experience is capped at the top threshold, so later rewards cannot raise it
                // further.
                assassinExperience[i] = Assets.RANK_EXPERIENCE[4];
            } else {
                int rank;
                // Walks down from the top threshold to the highest one the experience reaches,
                // giving ranks 1..5. This relies on RANK_EXPERIENCE being ascending, with
                // RANK_EXPERIENCE[0] not above the experience of any unlocked assassin; otherwise
                // the index drops below zero.
                for (rank = 4; assassinExperience[i] < Assets.RANK_EXPERIENCE[rank]; rank--) {}
                assassinRanks[i] = (short) (rank + 1);
            }
            // percentage of the way to the next rank; the top rank counts as full
            int level;
            // For example, with thresholds 100 and 300 around the current rank, 150 experience
            // gives 100 * 50 / 200 = 25.
            rankProgress[i] = (short) (assassinRanks[i] == 0 ? 0
                    : (level = assassinRanks[i] - 1) == 4 ? 100
                    : 100 * (assassinExperience[i] - Assets.RANK_EXPERIENCE[level]) / (Assets.RANK_EXPERIENCE[level + 1] - Assets.RANK_EXPERIENCE[level]));
        }
    }

    private static int indexOf(short[] values, int value) {
        if (values == null) {
            return -1;
        }
        int index;
        for (index = 0; index < values.length; index++) {
            if (values[index] == value) {
                return index;
            }
        }
        // After a full scan, index equals values.length, so a missing value always returns -1.
        if (index > values.length - 1) {
            return -1;
        }
        return index;
    }

    private static boolean hasUnlockedAssassin() {
        for (int i = 0; i < assassinUnlocked.length; i++) {
            if (assassinUnlocked[i] != 0) {
                return true;
            }
        }
        return false;
    }

    private static void updateStartMenu() {
        if (paused) {
            needsRepaint = true;
        }
        if (GameData.continueAvailable || chapter == 6) {
            if (isKeyPressed(16388)) {
                playSound(28, false);
                needsRepaint = true;
                selection = 0;
            } else if (isKeyPressed(33024)) {
                playSound(28, false);
                needsRepaint = true;
                selection = 1;
            }
        } else {
            // With no continue available and chapter not 6, only one button is shown. Selection is
            // forced to 1, so confirm always counts as the second option.
            selection = 1;
        }
        drawOverlay(activeGraphics, 0, 0, 400, 240);
        activeGraphics.setColor(0);
        fillRect(activeGraphics, 0, 0, 400, 240);
        drawSoftKeys(getText(0, 18), null);
        font.setPalette(1);
        String title = getText(0, 146);
        font.drawSubstring(activeGraphics, title, 200, 80, 3, 0, title.length());
        if (!GameData.continueAvailable && chapter != 6) {
            sprites[30].drawFrameAligned(activeGraphics, 18, 200, 140, 0, 0, 0, 3);
        } else {
            sprites[30].drawFrameAligned(activeGraphics, 18, 200, 140, 0, 0, 0, 3);
            sprites[30].drawFrameAligned(activeGraphics, 18, 200, 180, 0, 0, 0, 3);
        }
        if (!GameData.continueAvailable && chapter != 6) {
            font.setPalette(3);
        } else {
            font.setPalette(7);
        }
        if (GameData.continueAvailable || chapter == 6) {
            font.drawString(activeGraphics, getText(0, 147), 200, 140, 3);
        }
        font.setPalette(7);
        if (!GameData.continueAvailable && chapter != 6) {
            font.drawString(activeGraphics, getText(0, 148), 200, 140, 3);
        } else {
            font.drawString(activeGraphics, getText(0, 148), 200, 180, 3);
        }
        drawSoftKeys(getText(0, 18), null);
        if (!GameData.continueAvailable && chapter != 6) {
            if (isTouchInside(124, 120, 152, 42)) {
                selection = 1;
                sprites[30].drawFrameAligned(activeGraphics, 19, 200, 140, 0, 0, 0, 3);
                font.drawString(activeGraphics, getText(0, 148), 200, 140, 3);
            }
            if (isTouchReleased(124, 120, 152, 42)) {
                // 32 is one of the bits of the 327712 mask tested below, so a touch release takes
                // the same path as the confirm key.
                simulateKey(32);
            }
        } else {
            if (isTouchInside(124, 120, 152, 42) && (GameData.continueAvailable || chapter == 6)) {
                selection = 0;
                sprites[30].drawFrameAligned(activeGraphics, 19, 200, 140, 0, 0, 0, 3);
                font.drawString(activeGraphics, getText(0, 147), 200, 140, 3);
            } else if (isTouchInside(124, 160, 152, 42)) {
                selection = 1;
                sprites[30].drawFrameAligned(activeGraphics, 19, 200, 180, 0, 0, 0, 3);
                font.drawString(activeGraphics, getText(0, 148), 200, 180, 3);
            }
            if (isTouchReleased(124, 120, 152, 42) && (GameData.continueAvailable || chapter == 6)) {
                simulateKey(32);
            }
            if (isTouchReleased(124, 160, 152, 42)) {
                simulateKey(32);
            }
        }
        // Repaint is cleared after drawing. Only a confirm or back press below requests another
        // frame.
        needsRepaint = false;
        if (isKeyPressed(327712)) {
            needsRepaint = true;
            // secondOptionChosen records the choice for screen 34. Selection is then reset to 1
            // before the switch.
            if (selection == 0) {
                secondOptionChosen = false;
            } else {
                secondOptionChosen = true;
            }
            selection = 1;
            setScreen(34);
        }
        if (isKeyPressed(131072)) {
            needsRepaint = true;
            selection = 0;
            setScreen(14);
            clearKeys();
        }
    }
}
