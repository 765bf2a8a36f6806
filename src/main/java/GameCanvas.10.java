import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Draws a 400x240 logical screen whose touch input arrives rotated. Holds key, touch, credits-text
 * and audio state in static fields.
 */
final class GameCanvas extends Canvas implements Callback, Assets, Runnable {
    private static Sprite sprite;
    public static Sprite[] sprites;
    private static Graphics screenGraphics;
    private static long frameTime;
    public static int screenId;
    public static int cameraX;
    public static int lastMenuAction;
    private static int dialogCounter;
    public static int gameState;
    private static int menuIndex;
    private static int cursorY;
    private static int dialogPhase;
    private static int currentLevel;
    private static Image logoImage;
    private static boolean needsRedraw;
    private static Sprite hudSprite;
    private static Sprite backgroundSprite;
    private static short[] mapData;
    private static short[] heightTable;
    private static boolean paused2;
    private static int menuSelection;
    private static int listTop;
    private static int assassinIndex;
    private static short bannerText;
    static int[] levelTypes;
    public static int levelIndex;
    public static boolean buttonPressed;
    private static String message;
    public static int[] counters;
    public static int currentStage;
    public static int hudShift;
    public static String currentMusic;
    public static int bonusCount;
    public static Actor player;
    public static Actor[] actors;
    public static byte[] dataBuffer;
    private static String[] levelFiles;
    private static int scrollOffset;
    private static boolean autoStart;
    private static int[] keyMasks;
    private static int currentEvents;
    private static int keysPressed;
    private static int currentKind;
    private static int keysJustPressed;
    private static int keysLatched;
    private static int keysReleased;
    private static int lastEvents;
    private static int eventRun;
    private static boolean fireHeld;
    public static boolean selectPressed;
    public static boolean confirmPressed;
    private static int creditsY;
    private static String creditsText;
    private static int highlightPage;
    private static int creditsSpeed;
    private static int creditsHeight;
    private static int creditsReset;
    private static Image textBuffer;
    private static Graphics textGraphics;
    private static boolean textLayoutDirty;
    private static int[] lineStarts;
    private static int lineCount;
    private static final boolean[] flagTable;
    private static boolean audioReady;
    public static boolean audioPaused;
    private static int currentTrack;
    private static int scriptTrack;
    private static final byte[] scriptData;
    private static Actor menuCursor2;
    public static int dialogMode;
    private static int currentLevel2;
    private static int lineTotal;
    private static String[] lines;
    private static int[] lineTypes;
    private static int lineDelay;
    private static boolean pointerDown;
    private static int canvasHeight;
    private static int canvasBottom;
    private static int buttonWidth;
    static int rightButtonWidth;
    private static int tapY;
    private static int tapX;
    private static int releaseY;
    private static int releaseX;
    private static int lastTouchY;
    private static int lastTouchX;
    private static int touchY;
    private static int touchX;
    private static boolean touchReleased;
    private static boolean inGameMenu;
    public static Actor pendingUnit;
    private static int pendingTimer;
    public static int[] unitBounds;
    private static InputStream resourceStream;
    private static byte[][] resourceData;

    /**
     * Key events are handled only while pointerDown is set. On screen 8 with a running script,
     * only masks 0x20000 and 0x40000, keys in keyMasks[0], or autoStart get through; any other key
     * clears all key state.
     */
    protected final void keyPressed(int keyCode)  {
        if (pointerDown) {
            keysPressed |= keyToMask(keyCode);
            if (!hasRunningScript() || keysPressed == 0x20000 || keysPressed == 0x40000 || (keyMasks[0] & keysPressed) != 0 || screenId != 8 || autoStart) {
                keysJustPressed |= keysPressed;
                // While Actor.inputBlocked is set, a press that touches 0x2040 or 0x1010 cancels
                // all key state.
                if (((currentKind |= keysPressed) & 0x2040) != 0 || (currentKind & 0x1010) != 0) {
                    if (Actor.inputBlocked) {
                        keysJustPressed = currentKind = keysPressed = 0;
                    }
                }
                if ((currentKind & 16388) != 0 && (Actor.actionState == 20 || Actor.actionState == 7 || Actor.interactTarget != null)) {
                    selectPressed = true;
                } else {
                    selectPressed = false;
                }
                if ((currentKind & 16388) != 0 ) {
                   confirmPressed = true;
                } else {
                    confirmPressed = false;
                }
                if (( (currentKind & 8192) != 0 || (currentKind & 64) != 0 ) || currentKind == 8 || currentKind == 512 ) {
                    fireHeld = true;
                }
                // As in setKeyState, this test runs last, so clearing wins when both tests match.
                if ( (( ((currentKind & 4096) != 0) || (currentKind & 16) != 0 ) || currentKind == 2 ) || ( currentKind == 128 ) ) {
                    fireHeld = false;
                }
            } else {
                clearKeys();
            }
        }
    }

    protected final void keyReleased(int keyCode)  {
        // Releasing any key drops every held key, not just that one. Released masks accumulate
        // until clearKeys.
        currentKind = keysJustPressed = keysPressed = 0;
        keysReleased |= keyToMask(keyCode);
    }

    public static boolean isKeyJustPressed(int mask) {
        return (keysJustPressed & mask) != 0;
    }

    public static boolean isKeyHeld(int mask) {
        return (currentEvents & mask) != 0;
    }

    public static boolean isKeyLatched(int mask) {
        return (keysLatched & mask) != 0;
    }

    public static boolean isKeyRepeating(int mask) {
        // True only while the held set is unchanged from lastEvents and eventRun is below 8.
        if ((currentEvents & mask) != 0 && currentEvents == lastEvents) {
            return eventRun < 8;
        }
        return false;
    }

    public static void clearKeys() {
        // Resets every key set, including the latched and released ones.
        currentKind = keysJustPressed = currentEvents = keysLatched = keysPressed = keysReleased = 0;
    }

    private static void drawDialog() {
        setMirroredClip(screenGraphics, 0, 0, 400, 240);
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 0, 0, 400, 240);
        if (screenId != 24) {
            sprite.drawString(screenGraphics, getString(0, 7), 200, 19, 17);
        }

        setMirroredClip(screenGraphics, 0, 0, 400, 215);
        setMirroredClip(screenGraphics, 0, 60, 400, creditsHeight - 20);
        // The text is fetched once and kept until an exit path below sets creditsText to null.
        if (creditsText == null) {
            creditsText = getString(0, 33);
            if (screenId != 6  &&  screenId != 25) {
                if (screenId == 24) {
                    creditsText = getString(0, 68);
                }
            } else {
                creditsText = getString(0, 28);
                // substitute the application version for the "$VVV" placeholder
                int versionIndex = creditsText.indexOf("$VVV");
                // "$VVV" is four characters long, hence the + 4 to skip past it.
                creditsText = new StringBuffer().append(creditsText.substring(0, versionIndex)).append(((MIDlet) GloftACRE.instance).getAppProperty("MIDlet-Version")).append(creditsText.substring(versionIndex + 4)).toString();
            }
        }

        boolean finished = drawScrollingText(screenGraphics, creditsText, creditsY, 40, creditsHeight);
        // Scrolls by creditsSpeed pixels per frame and restarts from creditsReset once every line
        // has passed.
        creditsY -= creditsSpeed;
        if (finished) {
            creditsY = creditsReset;
        }

        // Clears the range set for the credits line so it does not apply to the softkey labels
        // drawn next.
        TextRenderer.rangeStart = TextRenderer.rangeEnd = -1;
        sprite.setPalette(0);
        // The left label is empty on screens 20, 24 and 25, and the right label is empty on screen
        // 6.
        drawSoftkeys(screenId != 24 && screenId != 25 && screenId != 20 ? getString(0, 18) : "", screenId != 6  ? getString(0, 17) : "");
        if (screenId == 6 || screenId == 24 || screenId == 25) {
            sprites[30].paintFrame(screenGraphics, 4, 200, 50, 0 ,0 , 0);
            sprites[30].paintFrame(screenGraphics, 6, 200, 220, 0, 0, 0);
        }

        if (isKeyHeld(262144) && screenId == 20) {
            setScreen(9);
            // Each exit releases the text buffer and sets creditsText to null, so the next visit
            // fetches its text again.
            releaseTextResources();
            highlightPage = -1;
            creditsText = null;
        } else if (isKeyHeld(262144) && screenId == 24) {
            // On screen 24 at stage 1, the first 0x40000 press swaps in string 108 and restarts
            // the scroll. The next press, or any press at another stage, moves on to screen 25.
            if (creditsText.equals(getString(0, 108)) || currentStage != 1) {
                releaseTextResources();
                highlightPage = -1;
                creditsText =null;
                setScreen(25);
            } else {
                creditsText = getString(0, 108);
                creditsY = creditsReset;
                textLayoutDirty = true;
            }
        } else if (isKeyHeld(262144) && screenId == 25) {
            if (Device.isEnabled()) {
                setScreen(27);
            } else {
                setScreen(2);
            }

            releaseTextResources();
            highlightPage = -1;
            creditsText = null;
        } else if (isKeyHeld(16388) || isTapIn(180, 10, 40, 50)) {
            sprites[30].paintFrame(screenGraphics, 5, 200, 50, 0, 0, 0);
            if (creditsSpeed > 0) {
                --creditsSpeed;
            } else {
                return;
            }
        } else if (isKeyHeld(33024) || isTapIn(180, 190, 40, 50)) {
            sprites[30].paintFrame(screenGraphics, 7, 200, 220, 0, 0, 0);
            if (creditsSpeed < 3) {
                ++creditsSpeed;
            } else {
                return;
            }
        } else  if (isKeyHeld(131072) && screenId != 24 && screenId != 25 && screenId != 20) {
            setScreen(2);
            releaseTextResources();
            highlightPage = -1;
            creditsSpeed = 2;
            scrollOffset = 0;
            creditsText = null;
        }
    }

    private static void releaseTextResources() {
        // Drops the references held here and requests a collection so the image memory can be
        // reused.
        textBuffer = null;
        textGraphics = null;
        System.gc();
    }

    private static boolean drawScrollingText(Graphics graphics, String text, int startY, int x, int height) {
        // Height of the ring buffer: creditsHeight rounded up to a whole number of 14-pixel lines,
        // so 195 gives (13 + 1) * 14 = 196.
        int period = (creditsHeight / 14 + 1) * 14;
        if (textLayoutDirty) {
            // split the text into lines no wider than 348 pixels
            String source = text;
            int breakCount = 0;
            int lineWidth = 0;
            int charsOnLine = 0;
            int length = source.length();
            int[] breaks = new int[400];

            int k;
            int pos;
            for (k = 0; k < lineStarts.length; ++k) {
                lineStarts[k] = 0;
            }

            // Slot 0 holds -1 as the start of the first line, and slot n + 1 holds the index of
            // the character that ends line n. lineStarts needs lineCount + 1 entries, and breaks
            // takes at most 400.
            lineStarts[0] = -1;
            lineCount = 0;

            for (pos = 0; pos < length; ++pos) {
                // The first backslash followed by a digit sets highlightPage to that digit.
                // Without one, it falls back to 0 below.
                if (highlightPage == -1 && source.charAt(pos) == '\\' && source.charAt(pos + 1) >= '0' && source.charAt(pos + 1) <= '9') {
                    highlightPage = source.charAt(pos + 1) - 48;
                }

                if (source.charAt(pos) == '\n' && lineWidth <= 348) {
                    breaks[breakCount++] = pos;
                    lineStarts[breakCount] = pos;
                    charsOnLine = 0;
                    lineWidth = 0;
                } else if ((source.charAt(pos) == '\n' || source.charAt(pos) == ' ' || pos == length - 1) && lineWidth > 348) {
                    do {
                        --pos;
                    } while (source.charAt(pos) != ' ' && pos > (breakCount > 0 ? breaks[breakCount - 1] : 0));

                    if (pos == (breakCount > 0 ? breaks[breakCount - 1] : 0)) {
                        pos = (breakCount > 0 ? breaks[breakCount - 1] : 0) + charsOnLine;
                    }

                    breaks[breakCount++] = pos;
                    lineStarts[breakCount] = pos;
                    charsOnLine = 0;
                    lineWidth = 0;
                } else {
                    lineWidth += sprite.charWidth(source.charAt(pos));
                    ++charsOnLine;
                }
            }

            if (highlightPage == -1) {
                highlightPage = 0;
            }

            breaks[breakCount++] = length;
            lineStarts[breakCount] = source.length();
            lineCount = breakCount;
            textLayoutDirty = false;
        }

        int line;
        // The line index advances by one every 14 pixels of scroll, e.g. creditsReset 240 and
        // startY 100 give line 10. Scrolling ends only after a further creditsReset / 14 lines
        // have passed, so the last line leaves the area before creditsY is reset.
        if ((line = (creditsReset - startY) / 14) >= lineCount + creditsReset / 14) {
            return true;
        } else {
            // Only the line at the current position is drawn per call, into its own 14-pixel slot
            // of the buffer. The slot is cleared first because the buffer wraps and still holds an
            // older line there.
            int shift = line * 14 % period;
            textGraphics.setColor(0);
            textGraphics.fillRect(240 - shift - 14 - 100 + 28, 0, 14, 400);
            sprite.setPalette(7);
            // For lines after the first, the range skips the break character, or two characters
            // when that character is a backslash. The range ends at the next line's break.
            if (lineStarts[line] >= 0 && lineStarts[line] < text.length() && text.charAt(lineStarts[line]) == '\\') {
                TextRenderer.rangeStart = lineStarts[line] + (line > 0 ? 2 : 0);
                TextRenderer.rangeEnd = lineStarts[line + 1];
            } else {
                TextRenderer.rangeStart = lineStarts[line] + (line > 0 ? 1 : 0);
                TextRenderer.rangeEnd = lineStarts[line + 1];
            }

            sprite.drawString(textGraphics, text, 200, shift + 2 + 100 - 28, 17);
            // The buffer is drawn at the scroll phase. When one copy does not reach the bottom, it
            // is drawn again one period earlier so the wrap point stays covered. Anchor 24 is
            // TOP|RIGHT.
            int phase = (startY - 40) % period;
            graphics.drawImage(textBuffer, 240 - phase - 40 - 28, 0, 24);
            if (phase + period < height) {
                graphics.drawImage(textBuffer, 240 - phase - 40 - 28 - period, 0, 24);
            }
        }
        return false;
    }

    private static void loadTrack(int track) {
        try {
            if (!FrameUpdater.isLoaded(track)) {
                openResource("/15");
                FrameUpdater.load("/15", track, false);
                releaseStream();
            }
        } catch (Exception exception1) {
            exception1.printStackTrace();
        }
    }

    private static boolean isAudioPlaying() {
       try {
           if (!audioReady) {
               return false;
           }
           return FrameUpdater.isPlaying(0);
       } catch (Exception e) {
            return false;
       }
    }

    public static void playTrack(int track) {
        startTrack(track, false);
    }

    private static void startTrack(int track, boolean loop) {
        // Nothing plays when audio is neither ready nor paused. While it is only paused, tracks
        // above 12 are refused as well.
        if (track == -1 || !audioReady && !audioPaused) {
            return;
        }
        if (!audioReady && track > 12) {
            return;
        }
        // A playing track is replaced only by a different track whose scriptData entry is not
        // greater than the current one's. The same track is never restarted while it plays.
        if (isAudioPlaying() && (scriptData[currentTrack] < scriptData[track] || track == currentTrack)) {
            return;
        }
        // Tracks flagged in flagTable are loaded up front by loadResourceTable, and the rest on
        // first use.
        if (!flagTable[track]) {
            loadTrack(track);
        }

        try {
            FrameUpdater.play(0, track, loop ? 0 : 1, scriptTrack, scriptData[track]);
            // currentTrack changes only when play returns without throwing; failures are ignored.
            currentTrack = track;
        } catch (Exception e) {
        }
    }

    private static void pauseAudio() {
         try {
             // Waits 100 ms before stopping. An interrupt or a failing stop is swallowed.
             Thread.sleep(100L);
             FrameUpdater.stop(0);
         } catch (Exception e) {
         }
    }

    private static void loadResourceTable() {
        try {
            // "/0" is read only once: a count, then for each entry a length followed by that many
            // bytes.
            if (resourceData == null) {
                String path = "/0";
                InputStream savedStream = resourceStream;
                resourceStream = openStream(path);

                int count;
                resourceData = new byte[count = read8bits()][];
                for (int i = 0; i < count; ++i) {
                    int length = read8bits();
                    resourceData[i] = new byte[length];
                    readFully(resourceData[i], 0, length);
                }

                try {
                    resourceStream.close();
                } catch (Exception e) {
                }

                // Restores the caller's stream so any stream already open is not lost.
                resourceStream = savedStream;
            }

            // This audio setup runs on every call. Any exception ends it silently and skips the
            // remaining preloads.
            FrameUpdater.init(32);
            FrameUpdater.setVolume(scriptTrack);

            for(int i = 0; i < 32; ++i) {
                if (flagTable[i]) {
                    loadTrack(i);
                }
            }

        } catch (Exception exception) {
            //noop
        }
    }

    /**
     * first == -1 returns false and changes nothing but lineDelay. Modes 0, 4, 5 and 7 store one
     * string in lines[0]. Other modes read first..last, with last raised to first when lower, so
     * 10..12 fills three lines.
     */
    public static boolean setTextLines(int mode, int table, int first, int last) {
        lineDelay = 0;
        if (first == -1) {
            return false;
        } else {
            dialogMode = mode;
            String text;
            if (mode == 0 || mode == 4 || mode == 5 || mode == 7) {
                // A leading digit and the character after it are dropped, so "3:Hi" becomes "Hi".
                if ((text = getString(table, first)).charAt(0) >= '0' && text.charAt(0) <= '9') {
                    text = text.substring(2, text.length());
                }
                lines[0] = text;
            } else {
                int i;
                if (last < first) {
                    last = first;
                }

                lineTotal = last - first + 1;

                for(i = 0; i < lineTotal; ++i) {
                    // a leading digit gives the line's type
                    if ((text = getString(table, first + i)).charAt(0) >= '0' && text.charAt(0) <= '9') {
                        lineTypes[i] = text.charAt(0) - 48;
                        lines[i] = text.substring(2, text.length());
                    } else  {
                        // Lines without a digit prefix get type 4 and keep their full text.
                        lineTypes[i] = 4;
                        lines[i] = text.substring(0, text.length());
                    }
                }
                currentLevel2 = 0;
            }

            return true;
        }
    }

    private static void initMenuCursor() {
        (menuCursor2 = new Actor()).sprite = sprites[17];
        menuCursor2.x = 20;
    }

    private static void drawBorder(int x, int y, int width, int height) {
        screenGraphics.setColor(0);
        // Always spans the full 400-pixel width, with a two-line frame in two colours just outside
        // y and y + height.
        fillMirroredRect(screenGraphics, 0, y, 400, height);
        screenGraphics.setColor(5100522);
        drawMirroredLine(screenGraphics, 0, y - 2, 400, y - 2);
        drawMirroredLine(screenGraphics, 0, y + height + 1, 400, y + height + 1);
        screenGraphics.setColor(3306690);
        drawMirroredLine(screenGraphics, 0, y - 1, 400, y - 1);
        drawMirroredLine(screenGraphics, 0, y + height, 400, y + height);
    }

    /**
     * A release counts as a tap for exactly one update, since releaseY/X move into tapY/X and are
     * then cleared. The touch position is copied before it is cleared, so lastTouch still shows
     * the release point during that update.
     */
    private static void updatePointerState() {
        lastTouchY = touchY;
        lastTouchX = touchX;
        if (touchReleased) {
            touchY = touchX = -1;
            touchReleased = false;
        }

        tapY = releaseY;
        tapX = releaseX;
        releaseY = releaseX = -1;
        if (tapY != -1 || lastTouchY != -1) {
            needsRedraw = true;
        }

    }

    protected final void pointerPressed(int pressedX, int pressedY) {
        if (screenId == 21) {
            inGameMenu = true;
        } else {
            inGameMenu = false;
        }

        pointerDown = true;

        // the screen is rotated: coordinates are swapped and mirrored
        int button;
        if ((button = hitTestButton(pressedY, canvasHeight - pressedX)) != -1) {
            setKeyState(2 << button);
        }

        // touchY holds the horizontal logical coordinate and touchX the vertical one, matching the
        // (y, x) order passed to isPointInRect.
        touchY = pressedY;
        touchX = canvasHeight - pressedX;
        Device.onPointerPressed(touchY, touchX);
    }

    protected final void pointerReleased(int releasedX, int releasedY) {
        pointerDown = false;
        touchY = releasedY;
        touchX = canvasHeight - releasedX;
        releaseY = releasedY;
        releaseX = canvasHeight - releasedX;
        touchReleased = true;
        // Hands the held on-screen button over to keysReleased so its press ends with the finger.
        // keysPressed and keysJustPressed are left as they are.
        if (currentKind != 0) {
            keysReleased = currentKind;
            currentKind = 0;
        }

        Device.onPointerReleased(touchY, touchX);
    }

    protected final void pointerDragged(int draggedX, int draggedY) {
        int button;
        // The key is set only when the button under the finger changes, so moving within one
        // button does not reset key state on every drag event.
        if ((button = hitTestButton(draggedY, canvasHeight - draggedX)) != -1 && !isKeyHeld(2 << button)) {
            setKeyState(2 << button);
        }

        touchY = draggedY;
        touchX = canvasHeight - draggedX;
        Device.onPointerDragged(touchY, touchX);
    }

    static boolean isTapIn(int x, int y, int width, int height) {
        return isPointInRect(tapY, tapX, x, y, width, height);
    }

    private static boolean isTapInside() {
        // On screen 21 a tap counts only if the press also happened on screen 21, and the
        // top-right corner is excluded.
        if (!inGameMenu && screenId == 21) {
            return false;
        } else if (tapY == -1 && tapX == -1) {
            return false;
        } else if (tapY > 350 && tapX < 40 && screenId == 21) {
            return false;
        } else {
            // && binds tighter than ||. The result is true for taps in the bottom 21-pixel strip
            // between the side buttons, or anywhere from 0 down to that strip.
            return tapY >= buttonWidth && tapY <= canvasHeight - rightButtonWidth && tapX > canvasBottom - 21 && tapX < canvasBottom || tapX >= 0 && tapX <= canvasBottom - 21;
        }
    }

    private static boolean isTouchIn(int x, int y, int width, int height) {
        return isPointInRect(lastTouchY, lastTouchX, x, y, width, height);
    }

    private static boolean isPointInRect(int touchX, int touchY, int x, int y, int width, int height) {
        // -1, -1 means no touch. Edges count as inside.
        if (touchX == -1 && touchY == -1) {
            return false;
        } else if (touchX >= x && touchX <= x + width && touchY >= y && touchY <= y + height) {
            return true;
        }
        return false;
    }

    private static boolean isPointInCircle(int touchX, int touchY, int x, int y, int diameter) {
        // Example: x 275, y 175 and diameter 65 give radius 32 and centre (307, 207).
        int radius = diameter >> 1;
        int cx = x + radius;
        int cy = y + radius;
        int minRadius = radius;
        int yTouch = touchY;

        int distance;
        return (touchX != -1 || touchY != -1) && ((distance =  approxDistance(Math.abs(touchX - cx), Math.abs(yTouch - cy))) <= minRadius);
    }

    private static void setKeyState(int mask) {
        // Only one on-screen button is active at a time, because all key state is cleared before
        // the new mask is set.
        clearKeys();
        keysPressed |= mask;
        // on levels of type 3 each direction maps to a combined key mask
        if (screenId == 8 && levelTypes[levelIndex] == 3) {
            // The corner cells (masks 2, 8, 128, 512) become two-bit masks, e.g. 2 becomes 4 |
            // 0x10.
            switch(mask) {
                case 2:
                    keysPressed = 4;
                    keysPressed |= 0x10;
                    break;
                case 8:
                    keysPressed = 64;
                    keysPressed |= 0x4;
                    break;
                case 128:
                    keysPressed = 256;
                    keysPressed |= 0x10;
                    break;
                case 512:
                    keysPressed = 256;
                    keysPressed |= 0x40;
            }
        }

        keysJustPressed |= keysPressed;
        if (((currentKind |= keysPressed) & 16388) != 0 && (Actor.actionState == 20 || Actor.actionState == 7 || Actor.interactTarget != null)) {
            selectPressed = true;
        } else {
            selectPressed = false;
        }

        if ((currentKind & 16388) != 0 ) {
            confirmPressed = true;
        } else {
            confirmPressed = false;
        }

        if ( (( (currentKind & 8192) != 0) || (currentKind & 64) != 0) || currentKind == 8 || currentKind == 512) {
            fireHeld = true;
        }
        // The clearing tests run after the setting tests, so a mask matching both leaves fireHeld
        // false.
        if ((( (currentKind & 4096) != 0 || (currentKind & 16) != 0) || currentKind == 2 ) || currentKind == 128) {
            fireHeld = false;
        }

    }

    /**
     * Returns an index for setKeyState (mask 2 << index), or -1. Only screens 21 and 8 have
     * on-screen buttons, and the box 358..400 by 0..26 at the top right never maps to one.
     */
    private static int hitTestButton(int touchX, int touchY) {
        if (screenId != 21 && screenId != 8) {
            return -1;
        } else if (touchX != -1 && touchY != -1 && touchY < 240) {
            if (touchX > 358 && touchX < 400 && touchY > 0 && touchY < 26) {
                return -1;
            } else {
                if (levelTypes[levelIndex] == 3) {
                    if (isPointInCircle(touchX, touchY, 290, 150, 65)) {
                        return 4;
                    }

                    if (isPointInCircle(touchX, touchY, 260, 70, 79) || isPointInCircle(touchX, touchY, 329, 70, 79)) {
                        return -1;
                    }
                } else {
                    if (isPointInCircle(touchX, touchY, 275, 175, 65)) {
                        return 4;
                    }

                    if (isPointInCircle(touchX, touchY, 330, 125, 65)) {
                        // During animations 37, 38, 31, 71 and 72, or while actionLocked, this
                        // circle gives index 1 (mask 4). Otherwise it gives 2 (mask 8) when
                        // unflipped with fireHeld set, else 0 (mask 2).
                        if (player.animation != 37 && player.animation != 38 && player.animation != 31 && player.animation != 71 && player.animation != 72 && !Actor.actionLocked) {
                            return !player.flipped && fireHeld ? 2 : 0;
                        }
                        return 1;
                    }
                }

                // The pad is a circle of diameter 196 centred at (71, 178), split into a 3x3 grid
                // whose centre cell is a dead zone.
                if (isPointInCircle(touchX, touchY, -27, 80, 196)) {
                    int button;
                    if ((button = getRegionIndex(touchX, touchY, 55, 90, 162, 197)) == 4) {
                        return -1;
                    }

                    // With animation 57 in zone (9, 9), cells 0 and 2 both become 1.
                    if (player.animation == 57 && Actor.zoneX == 9 && Actor.zoneY == 9 && (button == 0 || button == 2)) {
                        return 1;
                    }
                    return button;
                }
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Cell = row * 3 + col, where col comes from x below 55 or above 90 and row from y below 162
     * or above 197. For example, (100, 150) gives row 0, col 2, cell 2, mask 8. No touch or a
     * negative y gives -1.
     */
    private static int getRegionIndex(int touchX, int touchY, int minX, int maxX, int minY, int maxY) {
        if ((touchX != -1 || touchY != -1) && touchY >= 0) {
            int row, col;
            if (touchY < 162) {
                row = 0;
            } else if (touchY > 197) {
                row = 2;
            } else  {
                row = 1;
            }

            if (touchX < 55) {
                col = 0;
            } else if (touchX > 90) {
                col = 2;
            } else  {
                col = 1;
            }
            return row * 3 + col;
        }
        return -1;
    }

    /**
     * Pad frame 0 is the idle one. Cells 0–3 use frames 1–4 and cells 5–8 use frames 5–8; the
     * centre cell has no frame. The pad is never highlighted on screen 21.
     */
    private static void drawButtons() {
        int frame = 0;
        int button;
        if (screenId != 21 && isPointInCircle(lastTouchY, lastTouchX, -27, 80, 196)) {
            button = getRegionIndex(lastTouchY, lastTouchX, 55, 90, 162, 197);
        } else  {
            button = -1;
        }

        if (button != -1 && button  != 4) {
            frame = button + 1;
            if (button > 4) {
                --frame;
            }
        }

        sprites[29].paintFrame(screenGraphics, frame, 23, 130, 0, 0, 0);
        if (levelTypes[levelIndex] == 3) {
            frame = 13;
            if (isTouchIn(290, 150, 65, 65)) {
                frame = 14;
            }

            sprites[29].paintFrame(screenGraphics, frame, 290, 150, 0, 0, 0);
            frame = 15;
            if (isTouchIn(260, 70, 69, 79)) {
                frame = 16;
            }

            // Frame 17 wins over 16 when both rectangles are touched.
            if (isTouchIn(329, 70, 69, 79)) {
                frame = 17;
            }

            sprites[29].paintFrame(screenGraphics, frame, 260, 70, 0, 0, 0);
        } else {
            frame = 9;
            if (screenId != 21 && isTouchIn(275, 175, 65, 65)) {
                frame = 10;
            }

            sprites[29].paintFrame(screenGraphics, frame, 275, 175, 0, 0, 0);
            frame = 11;
            if (screenId != 21 && isTouchIn(330, 125, 65, 65)) {
                frame = 12;
            }

            sprites[29].paintFrame(screenGraphics, frame, 330, 125, 0, 0, 0);
        }
    }

    public static void updateUnitBounds() {
        if (unitBounds == null) {
            unitBounds = new int[4];
        }

        // Stores a 60x60 box above the player's feet as {left, top, right, bottom}, extending left
        // when flipped. For example, x 100, y 200, flipped gives {40, 140, 100, 200}.
        int x = player.x;
        if (player.flipped) {
            x = player.x - 60;
        }

        unitBounds[0] = x;
        unitBounds[1] = player.y - 60;
        unitBounds[2] = x + 60;
        unitBounds[3] = player.y;
    }

    /**
     * A different non-null unit is taken only while pendingTimer is positive, and taking it zeroes
     * the timer. Later units are refused while it stays 0; clearFocusedUnit sets it back to 6. The
     * same id or a null unit leaves pendingUnit unchanged.
     */
    public static void setFocusedUnit(Actor unit, int index, int[] bounds) {
        if (pendingUnit == null || unit == null || pendingUnit.id != unit.id) {
            if (unit != null) {
                if (pendingTimer <= 0) {
                    return;
                }

                pendingTimer = 0;
                pendingUnit = unit;
            }
        }
    }

    public static void clearFocusedUnit() {
        pendingTimer = 6;
        pendingUnit = null;
    }

    /**
     * Size changes are ignored, since all layout uses fixed logical coordinates.
     */
    public final void sizeChanged(int width, int height) {
    }

}
