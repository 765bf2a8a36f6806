import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Callback, Assets, Runnable {
  private static Sprite sprite;
  public static Sprite[] sprites;
  private static Image backBuffer;
  private static Image titleImage;
  private static Graphics screenGraphics;
  private static long frameTime;
  public static int screenId;
  public static int stateTicks;
  private static long nextFrameTime;
  private static boolean paused;
  public static boolean pauseRequested;
  public static int cameraY;
  public static int menuCursor;
  private static int cursorX;
  private static int cursorY;
  public static int[] cameraBounds;
  public static int cameraFlags;
  public static Actor enemyBoss;
  private static boolean gameOver;
  private static boolean needsRedraw;
  private static Sprite backgroundSprite;
  private static short[] mapData;
  private static short[] heightTable;
  private static int listTop;
  private static int assassinIndex;
  private static short bannerText;
  private static boolean hasSave;
  static int[] levelTypes;
  public static int levelIndex;
  private static int[] maxValues;
  public static int[][] entries;
  public static boolean animating;
  public static long elapsedMillis;
  private static Actor[] panels;
  public static int currentStage;
  private static int frameSkip;
  public static int cursor;
  private static int[][] activeTileMap;
  private static int pendingAction2;
  private static boolean pendingNext;
  private static boolean canAutoSave;
  public static boolean autoSaved;
  private static Actor hudIcon;
  private static Actor hudBar;
  public static byte difficulty;
  public static byte healthStep;
  private static byte healthRegen;
  private static byte manaRegen;
  public static int hudShift;
  public static String currentMusic;
  public static int bonusCount;
  private static Actor hudExtra;
  public static int coins;
  private static int animFrame;
  public static int bonusCoins;
  private static boolean mapDirty;
  private static int dirtyLeft;
  private static int dirtyTop;
  private static int dirtyRight;
  private static int dirtyBottom;
  public static Actor player;
  public static int drawCount;
  private static int bottomRowStride;
  private static int mapRowCount;
  public static int bonusPoints;
  private static int[] levelOrder;
  private static boolean movedUp;
  private static int scrollOffset;
  private static boolean isGameOver;
  private static boolean exitRequested;
  private static boolean confirmed;
  static byte[] saveData;
  private static int flags;
  private static int[] levelOffsets;
  private static int currentPage;
  private static int creditsY;
  private static String creditsText;
  private static int creditsSpeed;
  private static int creditsHeight;
  private static int creditsReset;
  private static boolean audioReady;
  public static boolean audioPaused;
  private static int displayY;
  private static int currentTrack;
  private static int scriptTrack;
  private static final byte[] scriptData;

  private static void drawCredits() {
    setMirroredClip(screenGraphics, 0, 0, 400, 240);
    screenGraphics.setColor(0);
    fillMirroredRect(screenGraphics, 0, 0, 400, 240);
    screenGraphics.setColor(16777215);
    sprite.setFont(7);
    // The first 50 ticks show the progress animation. After that the prompt blinks, visible for 5
    // of every 10 ticks.
    if (stateTicks <= 49) {
      panels[2].x = 200;
      panels[2].y = 65;
      panels[2].setAnimation(1);
      panels[2].prepare(0, 0);
      panels[2].paint();
      drawProgressBar(stateTicks, 49);
    } else {
      sprites[26].drawFrame(screenGraphics, sprites[26].getFrame(1, 0), 200, 65, 0, 0, 0);
      if (stateTicks % 10 < 5) {
        sprite.drawString(
            screenGraphics, getString(0, 9), 200, 210, 17);
      }
    }
    setMirroredClip(screenGraphics, 0, 70, 400, creditsHeight - 30);
    // The text is looked up once by 139 + levelIndex and kept until creditsText is set back to
    // null.
    if (creditsText == null) {
      creditsText = getString(0, 139 + levelIndex);
    }
    boolean done =
        drawScrollingText(screenGraphics, creditsText, creditsY, 40, creditsHeight);
    // The text scrolls up by creditsSpeed while creditsY is at least 80. When drawScrollingText
    // reports the end, it restarts at creditsReset.
    if (creditsY >= 80) {
      creditsY -= creditsSpeed;
      if (done) {
        creditsY = creditsReset;
      }
    }
    // The cursor markers are cleared so later text is drawn without them.
    TextRenderer.cursorStart = -1;
    TextRenderer.cursorEnd = -1;
  }

  private static void drawLoading() {
    setMirroredClip(screenGraphics, 0, 0, 400, 240);
    screenGraphics.setColor(0);
    fillMirroredRect(screenGraphics, 0, 0, 400, 240);
    screenGraphics.setColor(16777215);
    sprite.setFont(7);
    if (stateTicks <= 49) {
      panels[2].x = 200;
      panels[2].y = 65;
      panels[2].setAnimation(1);
      panels[2].prepare(0, 0);
      panels[2].paint();
      drawProgressBar(stateTicks, 49);
    } else {
      setScreen(2);
    }
    // resources are loaded step by step on fixed ticks of the loading screen
    try {
      // Each load step runs on its own tick so the progress bar keeps drawing between them. The
      // null checks skip resources that are already loaded.
      if (stateTicks == 2) {
        unloadLevel();
      }
      if (stateTicks == 4 && backgroundSprite == null) {
        loadBackground();
      }
      if (stateTicks == 6 && sprites[1] == null) {
        loadResource("/2");
        sprites[1] = loadSprite(1);
        sprites[1].setRegion(0, 0, -1, -1);
        sprites[1].load(null, 0, 0);
        prepareTitle();
      }
    } catch (Exception ex) {
      // loading failures are ignored
    }
  }

  private static void initPanels() {
    try {
      // All four panels share sheet 26; only panel 1 gets an initial animation.
      for (int i = 0; i < 4; i++) {
        panels[i] = new Actor();
        panels[i].sheet = sprites[26];
        if (i == 1) {
          panels[1].setAnimation(0);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private static void handleKeyPress(int keyCode) {
    // While gameOver is set, this acts as a confirm prompt. Key 131072 cancels it; key 262144 acts
    // on the entry under the cursor.
    if (gameOver) {
      if (isKeyHeld(131072)) {
        gameOver = false;
        stateTicks = 0;
      } else if (isKeyHeld(262144)) {
        gameOver = false;
        if (activeTileMap[keyCode][cursor] == 8) {
          screenId = 11;
        } else if (activeTileMap[keyCode][cursor] == 12) {
          startLevel(false);
        } else if (activeTileMap[keyCode][cursor] == 0) {
          unloadLevel();
          setScreen(2);
        }
      }
    } else if (isKeyHeld(131072)) {
      pendingNext = false;
      if (keyCode == 2) {
        scrollOffset = 0;
        cursor = 0;
        pendingNext = true;
        setScreen(2);
        currentStage = saveData[8];
        frameSkip = 4;
      } else if (keyCode == 4) {
        setScreen(2);
      } else if (keyCode == 1) {
        startTrack(30, false);
        clearKeys();
        setScreen(8);
      } else if (keyCode == 8) {
        setScreen(2);
      }
      // Keys 0, 3, 6 and 7 play no sound here.
      if (keyCode != 0 && keyCode != 3 && keyCode != 6 && keyCode != 7) {
        startTrack(30, false);
      }
    } else if (isKeyHeld(327712)) {
      if (keyCode == 2) {
        // The title image, back buffer and sprites[1] are released before the level screen so
        // their memory can be reclaimed.
        titleImage = null;
        backBuffer = null;
        sprites[1] = null;
        System.gc();
        levelIndex = cursor + levelOffsets[currentPage];
        writeShort(saveData, 17, (short) 0);
        cursor = 0;
        setScreen(9);
        return;
      } else if (keyCode == 4) {
        titleImage = null;
        backBuffer = null;
        writeByte(saveData, 17, (byte) (currentStage = cursor));
        writeShort(saveData, 17, (short) 0);
        if (pendingNext) {
          pendingNext = false;
          cursor = 0;
          frameSkip = 2;
        } else {
          setScreen(9);
          cursor = 1;
          frameSkip = 1;
        }
        return;
      } else
        switch (activeTileMap[keyCode][cursor]) {
          case 0:
            gameOver = true;
            cursor = 1;
            pendingAction2 = 0;
            break;
          case 1:
            // A new game starts only when the low nibble of all three slot bytes is zero;
            // otherwise screen 30 is shown instead. Of the flags, only bit 0x10 survives.
            if ((saveData[14] & 0xF) <= 0 && (saveData[15] & 0xF) <= 0
                && (saveData[16] & 0xF) <= 0) {
              if ((flags & 0x10) != 0) {
                flags = 16;
              } else {
                flags = 0;
              }
              levelIndex = 0;
              currentStage = saveData[8];
              maxValues[0] = 0;
              maxValues[1] = 0;
              maxValues[2] = 0;
              writeValue(saveData, 14, maxValues[0]);
              // A byte of 16 or more keeps the value 16 while its low nibble is cleared.
              if (saveData[15] >= 16) {
                writeValue(saveData, 15, 16);
              } else {
                writeValue(saveData, 15, maxValues[1]);
              }
              writeValue(saveData, 16, maxValues[2]);
              accessRecordStore(true);
              resetRecords();
              healthRegen = manaRegen = 60;
              animFrame = 0;
              frameSkip = 4;
            } else {
              setScreen(30);
            }
            canAutoSave = autoSaved = false;
            break;
          case 2:
            titleImage = null;
            backBuffer = null;
            sprites[1] = null;
            // The low nibble of byte 14 + currentStage holds the level index for that stage.
            levelIndex = saveData[14 + currentStage] & 0xF;
            healthRegen = (byte) readShort(saveData, 42);
            // A stored zero means no value was saved, so the default 60 is used.
            if (healthRegen == 0) {
              healthRegen = 60;
            }
            manaRegen = (byte) readShort(saveData, 44);
            if (manaRegen == 0) {
              manaRegen = 60;
            }
            animFrame = readShort(saveData, 46);
            currentStage = saveData[8];
            flags = saveData[10];
            cursor = 0;
            setScreen(9);
            canAutoSave = autoSaved = false;
            break;
          case 3:
            animFrame = 0;
            cursor = 0;
            currentStage = saveData[8];
            // Each limit is one past the low nibble stored for its slot.
            maxValues[0] = (saveData[14] & 0xF) + 1;
            maxValues[1] = (saveData[15] & 0xF) + 1;
            maxValues[2] = (saveData[16] & 0xF) + 1;
            frameSkip = 4;
            pendingNext = true;
            break;
          case 4:
            setScreen(2);
            frameSkip = 8;
            break;
          case 6:
            cursor = 0;
            setScreen(5);
            break;
          case 7:
            setScreen(6);
            break;
          case 8:
            gameOver = true;
            cursor = 1;
            pendingAction2 = 8;
            break;
          case 11:
            clearKeys();
            setScreen(8);
            cursor = 0;
            pendingAction2 = 11;
            break;
          case 12:
            if (Actor.saveBlocked || levelIndex == 6) {
              cursor = 0;
            }
            if (Actor.saveBlocked || levelIndex == 6) {
              setScreen(33);
            } else {
              hasSave = true;
              cursor = 1;
              setScreen(34);
            }
            needsRedraw = true;
            break;
          case 24:
            // cycles through the three audio modes
            if (displayY == 23) {
              audioReady = false;
              audioPaused = true;
              displayY = 95;
            } else if (displayY == 95) {
              audioReady = true;
              audioPaused = false;
              displayY = 96;
            } else if (displayY == 96) {
              audioReady = false;
              audioPaused = false;
              displayY = 23;
            }
            stateTicks = 0;
            if (!audioReady && !audioPaused) {
              pauseAudio();
              currentTrack = 0;
            } else if (keyCode == 1) {
              if (audioPaused) {
                reloadState();
              } else {
                pauseAudio();
                AudioPlayer.play(0, 29, 1, scriptTrack,
                    scriptData[29]);
                currentTrack = 29;
              }
            } else if (audioPaused) {
              startTrack(0, false);
            } else {
              pauseAudio();
              AudioPlayer.play(0, 29, 1, scriptTrack,
                  scriptData[29]);
              currentTrack = 29;
            }
            break;
          case 46:
            if (Device.isSupported()) {
              setFlag(16);
              writeByte(saveData, 10, (byte) flags);
              accessRecordStore(true);
              setScreen(0x07);
              Device.start(
                  (new StringBuffer()).append(getString(0, 26)).append("...").toString(),
                  0);
            }
            break;
          case 107:
            if (Device.isReady()) {
              setScreen(0x07);
              pauseAudio();
              Device.launch();
            }
            break;
          case 99:
            if (saveData[14] == 0 && saveData[15] == 0 && saveData[16] == 0) {
              int total = 0;
              // Each of the three slots keeps a short at 48 + slot * 14, so the slots are 14 bytes
              // apart.
              for (int slot = 0; slot < 3; slot++) {
                total += readShort(saveData, 48 + slot * 14);
              }
              if (total != 0 || anyDeployed()) {
                gameOver = true;
                cursor = 1;
                pendingAction2 = 99;
              } else {
                setScreen(301);
              }
            } else {
              gameOver = true;
              cursor = 1;
              pendingAction2 = 99;
            }
            break;
          case 110:
            levelIndex = 0;
            currentStage = 1;
            sprites[1] = null;
            canAutoSave = autoSaved = true;
            cursor = 0;
            healthRegen = manaRegen = 60;
            animFrame = 0;
            accessRecordStore(true);
            setScreen(9);
            break;
          case 115:
            setScreen(4);
            cursor = 0;
            break;
          default:
            break;
        }
      // cursor may already have been changed by the case above, so this reads the entry now under
      // the cursor. Entries 24 and 11 get no click sound.
      if (activeTileMap[keyCode][cursor] != 24
          && activeTileMap[keyCode][cursor] != 11) {
        startTrack(29, false);
      }
    }
  }

  private static void initHud() {
    hudIcon = null;
    hudIcon = new Actor();
    hudIcon.sheet = sprites[17];
    hudBar = null;
    hudBar = new Actor();
    hudBar.sheet = sprites[17];
    // Icon animation depends on difficulty and on whether the level is 2 or 4: 60 gives 12/15, 80
    // gives 13/16, anything else gives 14/17. The bar uses 55, 56 and 57.
    if (difficulty == 60) {
      if (levelIndex != 2 && levelIndex != 4) {
        hudIcon.setAnimation(12);
      } else {
        hudIcon.setAnimation(15);
      }
      hudBar.setAnimation(55);
    } else if (difficulty == 80) {
      if (levelIndex != 2 && levelIndex != 4) {
        hudIcon.setAnimation(13);
      } else {
        hudIcon.setAnimation(16);
      }
      hudBar.setAnimation(56);
    } else {
      if (levelIndex != 2 && levelIndex != 4) {
        hudIcon.setAnimation(14);
      } else {
        hudIcon.setAnimation(17);
      }
      hudBar.setAnimation(57);
    }
    hudBar.x = hudIcon.x = 0;
    hudBar.y = hudIcon.y = 0;
    hudShift = 0;
    Actor.selectedIndex = -1;
    Actor.hudFlag = false;
    hudExtra = new Actor();
    hudExtra.sheet = sprites[17];
  }

  private static void drawHud() {
    if (screenId != 14 && screenId != 21) {
      updateWorld();
    }
    if (player.animation == 12 && player.frame < player.sheet.getFrameCount(12) - 1) {
      hudIcon.sheet = sprites[33];
    } else {
      hudIcon.sheet = sprites[17];
    }
    setMirroredClip(screenGraphics, 0, 0, 400, 32);
    screenGraphics.setColor(2404825);
    if (difficulty == 0) {
      difficulty = 60;
    }
    if (levelIndex != 2 && levelIndex != 4) {
      // Animations 30/31 (32/33 on levels 2 and 4) are the upgrade animations started by tick().
      // When one finishes, the icon and bar switch to the next tier's frames, matching the mapping
      // in initHud.
      if ((hudIcon.animation == 30 || hudIcon.animation == 31) && hudIcon.isAnimationFinished()) {
        // difficulty climbs 60, 80, 100. The sum can reach 120, which still fits in a byte, and is
        // then capped. healthStep only grows when the cap was not hit.
        if ((difficulty += 20) > 100) {
          difficulty = 100;
        } else {
          healthStep += 20;
        }
        Actor.stats[1] = difficulty;
        if (hudIcon.animation == 30) {
          hudIcon.setAnimation(13);
          hudBar.setAnimation(56);
        } else {
          hudIcon.setAnimation(14);
          hudBar.setAnimation(57);
        }
      }
    } else if ((hudIcon.animation == 32 || hudIcon.animation == 33) && hudIcon.isAnimationFinished()) {
      if ((difficulty += 20) > 100) {
        difficulty = 100;
      } else {
        healthStep += 20;
      }
      Actor.stats[1] = difficulty;
      if (hudIcon.animation == 32) {
        hudIcon.setAnimation(16);
        hudBar.setAnimation(56);
      } else {
        hudIcon.setAnimation(17);
        hudBar.setAnimation(57);
      }
    }
    if (Actor.stats[1] > difficulty) {
      Actor.stats[1] = difficulty;
    }
    setMirroredClip(screenGraphics, 0, 0, 400, 240);
    hudIcon.prepare(0, 0);
    hudIcon.paint();
    int[] bounds = hudBar.getBounds();
    // The fill is proportional to stats[1] out of difficulty. For example, a 100 px bar with
    // stats[1] = 30 and difficulty = 60 gives 50 px. difficulty is set to 60 above when zero, so
    // this never divides by zero.
    int barWidth = (bounds[2] - bounds[0]) * Actor.stats[1] / difficulty;
    // the bar is drawn clipped to its filled width
    setMirroredClip(screenGraphics, bounds[0], bounds[1],
        Actor.stats[1] != 0 && barWidth <= 1 ? 2 : barWidth,
        bounds[3] - bounds[1]);
    hudBar.prepare(0, 0);
    hudBar.paint();
    setMirroredClip(screenGraphics, 0, 0, 400, 240);
    sprites[17].drawFrame(screenGraphics, 94, 205, 16, 0, 0, 0);
    sprite.setFont(7);
    sprite.drawString(
        screenGraphics, (new StringBuffer()).append(" ").append((coins + bonusCoins) % 50).toString(),
        225, 16, 6);
    if (currentMusic != null && bonusCount != 0) {
      screenGraphics.setColor(0);
      fillMirroredRect(screenGraphics, 0, 195, 400, 45);
      TextRenderer renderer = sprite;
      Graphics gfx = screenGraphics;
      String text = currentMusic;
      Graphics graphics = gfx;
      renderer.drawText(graphics, text, 200, 202, 17, 0, text.length());
      // A negative bonusCount keeps the message on screen until it is changed elsewhere; only
      // positive counts run down.
      if (bonusCount > 0) {
        bonusCount--;
      }
      if (bonusCount == 0) {
        currentMusic = null;
      }
    }
    if (animating && screenId != 14) {
      setMirroredClip(screenGraphics, 0, 0, 400, 240);
      screenGraphics.setColor(0);
      screenGraphics.setColor(16776960);
      sprite.setFont(1);
      int previousFont = sprite.getFont();
      sprite.drawString(screenGraphics,
          (new StringBuffer()).append(getString(0, 90)).append(":").append(elapsedMillis / 1000L)
              .toString(),
          18, 45, 20);
      sprite.setFont(previousFont);
    }
  }

  public static void tick() {
    bonusCoins++;
    // Every 50th combined pickup starts the upgrade animation, but only at difficulty 60 or 80.
    // The counter shown in the HUD wraps at 50 for the same reason.
    if ((coins + bonusCoins) % 50 == 0 && coins + bonusCoins > 0) {
      // Flag 8 makes the text for the first upgrade show only once. Flag 4 does the same for the
      // first ordinary pickup.
      if (isFlagClear(8)) {
        setFlag(8);
        if (setTextLines(0, 0, 60, -1)) {
          setScreen(21);
        }
      }
      if (difficulty == 60) {
        if (levelIndex != 2 && levelIndex != 4) {
          hudIcon.setAnimation(30);
        } else {
          hudIcon.setAnimation(32);
        }
      } else if (difficulty == 80) {
        if (levelIndex != 2 && levelIndex != 4) {
          hudIcon.setAnimation(31);
        } else {
          hudIcon.setAnimation(33);
        }
      }
    } else if (isFlagClear(4)) {
      setFlag(4);
      if (setTextLines(0, 0, 59, -1)) {
        setScreen(21);
      }
    }
  }

  private static void drawMapRegion(int left, int top) {
    // Java division truncates toward zero, so a negative top is shifted one tile down before
    // dividing and restored afterwards; for example top = -5 gives topRow -25/20 = -1 instead of
    // 0.
    if (top < 0) {
      top -= 20;
    }
    int leftCol;
    int drawLeft = leftCol = left / 20;
    int rightCol;
    int drawRight = rightCol = (left + 400 - 1) / 20;
    int topRow = top / 20;
    int bottomRow = (top + 240 - 1) / 20;
    if (top < 0) {
      top += 20;
    }
    if (leftCol < 0) {
      leftCol = 0;
      drawLeft = 0;
    } else if (leftCol > bottomRowStride - 1) {
      leftCol = bottomRowStride - 1;
    }
    // Only level type 3 keeps a negative top row; all others clamp to row 0.
    if (topRow < 0 && levelTypes[levelIndex] != 3) {
      topRow = 0;
    } else if (topRow > mapRowCount - 1) {
      topRow = mapRowCount - 1;
    }
    // only the tiles that scrolled into view are redrawn
    if (!mapDirty && (leftCol != dirtyLeft || rightCol != dirtyRight)) {
      if (rightCol >= dirtyLeft && leftCol <= dirtyRight) {
        if (leftCol < dirtyLeft) {
          drawLeft = dirtyLeft;
          drawTileLayers(leftCol, topRow, dirtyLeft - 1, bottomRow);
        } else if (rightCol > dirtyRight) {
          drawRight = dirtyRight;
          drawTileLayers(dirtyRight + 1, topRow, rightCol, bottomRow);
        }
      } else {
        mapDirty = true;
      }
    }
    if (!mapDirty && (topRow != dirtyTop || bottomRow != dirtyBottom)) {
      if (bottomRow >= dirtyTop && topRow <= dirtyBottom) {
        if (topRow < dirtyTop) {
          drawTileLayers(drawLeft, topRow, drawRight, dirtyTop - 1);
        } else if (bottomRow > dirtyBottom) {
          drawTileLayers(drawLeft, dirtyBottom + 1, drawRight, bottomRow);
        }
      } else {
        mapDirty = true;
      }
    }
    if (mapDirty) {
      mapDirty = false;
      drawTileLayers(leftCol, topRow, rightCol, bottomRow);
    }
    dirtyLeft = leftCol;
    dirtyTop = topRow;
    dirtyRight = rightCol;
    dirtyBottom = bottomRow;
    int wy = top;
    int wx = left;
    // This maps a negative y into the ring; for example -30 becomes 230.
    if (wy < 0) {
      wy = wy % 260 + 260;
    }
    // the back buffer wraps around as a 420x260 ring
    int sx = wx % 420;
    int sy = wy % 260;
    int ex = (wx + 400) % 420;
    int ey = (wy + 240) % 260;
    if (ex > sx) {
      if (ey > sy) {
        drawBackBuffer(sx, sy, 400, 240, 0, 0);
      } else {
        drawBackBuffer(sx, sy, 400, 240 - ey, 0, 0);
        drawBackBuffer(sx, 0, 400, ey, 0, 240 - ey);
      }
    } else if (ey > sy) {
      drawBackBuffer(sx, sy, 400 - ex, 240, 0, 0);
      drawBackBuffer(0, sy, ex, 240, 400 - ex, 0);
    } else {
      drawBackBuffer(sx, sy, 400 - ex, 240 - ey, 0, 0);
      drawBackBuffer(sx, 0, 400 - ex, ey, 0, 240 - ey);
      drawBackBuffer(0, sy, ex, 240 - ey, 400 - ex, 0);
      drawBackBuffer(0, 0, ex, ey, 400 - ex, 240 - ey);
    }
  }
}
