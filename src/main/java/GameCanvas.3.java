import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Landscape game screen (400 by 240 logical) that drives the frame loop, screen switching, camera
 * and on-screen buttons.
 */
final class GameCanvas extends Canvas implements Callback, Assets, Runnable {
	private static final int SCR_W = 400;
	private static final int SCR_H = 240;

	private static final int KEY_SELECT = 262144;
	private static final int KEY_START = 131072;

	/**
	 * Pixels per collision cell.
	 */
	private static final int TILE = 20;

	/**
	 * Per-step camera movement cap in pixels.
	 */
	private static final int CAM_LERP = 28;

	private static Sprite sprite;
	public static Sprite[] sprites;
	private static Image backgroundImage;
	private static Image foregroundImage;
	private static Graphics g;
	private static long lastTickTime;
	public static int screenId;
	private static int previousScreenId;
	public static int stateTicks;
	private static long frameStartTime;
	private static long frameTime;
	private static long lastFrameTime;
	private static boolean halted;

	// Camera
	public static int cameraX;
	public static int cameraY;
	public static int targetCameraX;
	public static int targetCameraY;
	private static int cameraStepX;
	private static int cameraStepY;
	private static int dialogCounter;
	private static int actionCode;

	// Camera world-bound clamps (set from level data / cinematics)
	public static int minCameraX;
	public static int maxCameraX;
	public static int minCameraY;
	public static int maxCameraY;
	private static int cameraSpeed;
	private static int lastFocusAnimId;
	private static boolean cameraLocked;
	public static int[] cameraBounds;
	public static int cameraMask;
	public static int cameraFlags;
	public static Actor cameraTarget;
	public static Actor enemyBoss;

	// Saved collision cells (value, offset) to restore after a boss area is released
	private static int[] markStack;
	private static int markTop;
	private static boolean screenChanged;
	private static Sprite menuSprite;
	private static Sprite effectSprite;
	private static boolean optionsShown;
	private static Sprite powerupSprite;
	private static Sprite hudSprite;
	private static short coinCount;
	private static boolean needsRedraw;
	private static boolean levelInitialized;
	public static int menuIndex;
	public static boolean overlayActive;
	public static int[] counters;
	public static boolean animating;
	public static long playTime;
	private static boolean resumePending;
	public static int profileIndex;
	private static int slotFlagOffset;
	public static int menuSelection;
	private static int[][] activeLayout;
	private static int[][] layoutSaveTouch;
	private static int[][] layoutSaveKeys;
	private static int[][] layoutNewTouch;
	private static int[][] layoutNewKeys;
	private static boolean menuOpened;
	public static int menuScroll;
	public static int menuOffset;
	private static boolean drawRequested;
	public static Actor player;
	private static int mapWidth;
	private static int levelWidth;
	private static int levelHeight;
	private static byte[] collisionMap;
	private static String[][] strings;
	private static boolean specialScreenLeft;
	private static int loadCounter;
	static byte[] saveData;
	private static int panelOffset;
	private static int panelBase;
	private static int panelWidth;
	private static Image panelImage;
	private static Graphics panelGraphics;
	private static boolean panelDirty;
	public static boolean alternateEntry;
	private static int returnMenu;
	private static byte[] menuEntries;
	public static int itemCount;
	private static int progressValue;
	private static int progressTarget;
	private static int buttonWidth;
	static int rightButtonWidth;

	private static void openSelectedMenu() {
		byte entry = menuEntries[menuIndex];
		// Entry 6 is swapped for the next entry when alternateEntry is set.
		if (menuIndex == 6 && alternateEntry) {
			openMenu(menuEntries[menuIndex + 1], true);
			return;
		}
		if (screenId == 14) {
			openMenu(entry, true);
			return;
		}
		openMenu(entry, false);
	}

	public static void setScreen(int newScreen) {
		if (newScreen == 14) {
			menuOpened = true;
		}
		if (screenId == 23 || screenId == 35) {
			specialScreenLeft = true;
		}
		if (newScreen != 9 && newScreen != 32) {
			if (newScreen != 12 && newScreen != 13) {
				if (newScreen == 15) {
					resumePending = false;
				} else if (newScreen != 8 && newScreen != 21 || screenId != 9) {
					// Arriving at screen 8 is redirected to 17 or 21 depending on the previous
					// screen and on whether progress is complete.
					if (newScreen == 8 && previousScreenId == 17) {
						newScreen = 17;
					} else if (newScreen == 8 && (previousScreenId == 21
							|| (previousScreenId == 5 || previousScreenId == 33)
									&& (progressValue != progressTarget || itemCount == 0))) {
						newScreen = 21;
					}
				} else {
					openSelectedMenu();
					animating = false;
					playTime = -1L;
					if (menuIndex < 6) {
						menuScroll = 0;
					}
					menuOffset = 0;
				}
			} else {
				resetInput();
				openMenu(7, false);
				menuSelection = 0;
			}
		} else {
			returnMenu = -1;
			resetInput();
		}
		if (newScreen == 8 && menuIndex == 6 && alternateEntry) {
			openSelectedMenu();
		}
		if (newScreen == 6 || newScreen == 20 || newScreen == 24 || newScreen == 25 || newScreen == 9) {
			// panelWidth = 40 + 154 - 25 = 169, so the panel image is 169 by 400.
			panelBase = 154;
			(panelGraphics = (panelImage = Image.createImage(panelWidth = 40 + panelBase - 25, 400)).getGraphics())
					.setColor(0);
			panelGraphics.fillRect(240 - panelWidth - 28, 0, panelWidth + 28, 400);
			panelDirty = true;
			panelOffset = panelWidth;
		}
		if (newScreen == 6) {
			// Put the MIDlet version in place of the "X.X.X" marker
			String aboutText = getString(0, 28);
			String version = GloftACRE.instance.getAppProperty("MIDlet-Version");
			int markerIndex;
			// The marker is 5 characters long. The result is stored back, so the marker is gone
			// and later calls leave the text alone.
			if ((markerIndex = aboutText.indexOf("X.X.X")) != -1) {
				strings[0][28] = new StringBuffer().append(aboutText.substring(0, markerIndex)).append(" ")
						.append(version).append(aboutText.substring(markerIndex + 5)).toString();
			}
		}
		if (newScreen == 2) {
			profileIndex = saveData[8];
			// A zero low nibble in the profile's slot byte selects offset 0, otherwise 3.
			if ((saveData[14 + profileIndex] & 0xf) == 0) {
				slotFlagOffset = 0;
			} else {
				slotFlagOffset = 3;
			}
			if (hasSaveData()) {
				if (Device.isTouchScreen()) {
					activeLayout = layoutSaveTouch;
				} else {
					activeLayout = layoutSaveKeys;
				}
			} else if (Device.isTouchScreen()) {
				activeLayout = layoutNewTouch;
			} else {
				activeLayout = layoutNewKeys;
			}
			menuSelection = 0;
			loadCounter = 0;
			// Coming from these screens the current menu is kept. From anywhere else input is
			// reset and menu 0 is opened.
			switch (screenId) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 18:
			case 19:
			case 20:
			case 30:
			case 301:
			case 302:
				break;
			default:
				resetInput();
				openMenu(0, false);
				break;
			}
			levelInitialized = true;
		}
		if (newScreen == 14 || newScreen == 7) {
			menuSelection = 0;
			resetInput();
			if (newScreen == 14) {
				openMenu(29, false);
			}
		}
		if (newScreen == 7) {
			backgroundImage = null;
			foregroundImage = null;
			if (effectSprite != null) {
				effectSprite = null;
			}
			System.gc();
		}
		if (newScreen == 4) {
			if (effectSprite != null) {
				effectSprite = null;
			}
			backgroundImage = null;
			foregroundImage = null;
		} else {
			powerupSprite = null;
			hudSprite = null;
		}
		if (newScreen != 18 && menuSprite != null) {
			menuSprite = null;
		}
		if (newScreen == 9) {
			if (menuIndex < 6) {
				clearMenu();
			}
			foregroundImage = null;
			backgroundImage = null;
			if (effectSprite != null) {
				effectSprite = null;
			}
		}
		if (newScreen == 5) {
			sprites[16].setAnimation(-1);
		}
		overlayActive = false;
		if (newScreen == 21 || newScreen == 13 || newScreen == 12 || newScreen == 17 || newScreen == 16) {
			overlayActive = true;
		}
		if ((returnMenu == 1 || returnMenu == 9 || returnMenu == 2 || returnMenu == 3) && newScreen == 8
				&& returnMenu >= 0 && screenId == 14) {
			openMenu(returnMenu, false);
		}
		// screenId is updated only here, so every check above still sees the screen being left.
		stateTicks = 0;
		previousScreenId = screenId;
		screenId = newScreen;
		refreshScreen();
		screenChanged = true;
	}

	public final void run() {
		// Screen 11 means exit: the MIDlet is destroyed instead of ticking.
		if (screenId != 11) {
			lastFrameTime = frameStartTime;
			frameStartTime = System.currentTimeMillis();
			// Play time in ms accumulates only on screen 8 with no script running, and only when
			// the clock moved forward.
			if (screenId == 8 && !hasRunningScript() && frameStartTime > lastFrameTime) {
				counters[2] = (int) (counters[2] + (frameStartTime - lastFrameTime));
			}
			// A long gap between ticks means the app was suspended
			if (lastTickTime != 0L && screenId != 1 && System.currentTimeMillis() - lastTickTime >= 1500L) {
				frameTime = 0L;
				hideNotify();
				showNotify();
			}
			lastTickTime = System.currentTimeMillis();
			repaint();
			Engine.tick();
			if (screenId == 8) {
				frameTime = System.currentTimeMillis() - frameStartTime;
				// Pads gameplay frames to at least 66 ms, about 15 per second, by yielding. A zero
				// reading skips the wait.
				while (frameTime > 0L && frameTime < 66L) {
					Thread.yield();
					frameTime = System.currentTimeMillis() - frameStartTime;
				}
			}
		} else {
			GloftACRE.instance.destroyApp(true);
		}
	}

	public static void onIdle() {}

	public static void flushInput() {
		resetInput();
	}

	private static void setClipRect(int y, int originX, int width, int height) {
		// Maps a landscape rectangle onto the 240-wide portrait surface: width and height swap and
		// x is mirrored.
		g.setClip(240 - originX - height, y, height, width);
	}

	private static void resetCameraState() {
		cameraY = 0;
		cameraX = 0;
		targetCameraY = 0;
		targetCameraX = 0;
		cameraStepY = 0;
		cameraStepX = 0;
		cameraLocked = false;
		cameraSpeed = 0;
		updateCamera(cameraMask);
	}

	public static void updateCamera(int forceFlags) {
		if ((forceFlags & cameraMask) != 0) {
			player.resetState();
			cameraTarget = player;
			Actor.focusTarget = null;
			enemyBoss = null;
			actionCode = 0;
			dialogCounter = 0;
		}

		if (!cameraLocked) {
			boolean followX;

			if (cameraTarget.kind == 4 && cameraTarget.type == 6) {
				targetCameraX = cameraTarget.x - (SCR_W / 2);
				followX = true;
			} else {
				boolean bossAnchorsX = false;
				boolean bossAnchorsY = false;
				followX = cameraTarget == player
						&& (cameraTarget.type == 97
								|| cameraTarget.type == 94
								|| cameraTarget.type == 96
								|| cameraTarget.type == 50
								|| cameraTarget.type == 51
								|| cameraTarget.type == 78
								|| cameraTarget.type == 102
								|| cameraTarget.type == 105
								|| cameraTarget.type == 106
								|| cameraTarget.type == 126
								|| cameraTarget.type == 125
								|| cameraTarget.type == 65
								|| cameraTarget.type == 66
								|| cameraTarget.type == 67
								|| cameraTarget.type == 81
								|| cameraTarget.type == 61
								|| cameraTarget.type == 64
								|| (cameraTarget.type == 42
										|| cameraTarget.type == 43
										|| cameraTarget.type == 45) && cameraTarget.owner != null
										&& cameraTarget.owner.kind == 17);

				if (enemyBoss != null && enemyBoss.bounds != null) {
					switch (enemyBoss.mode) {
					case 0:
						targetCameraX = cameraTarget.x - (enemyBoss.bounds[2] - enemyBoss.x);
						targetCameraY = cameraTarget.y - (enemyBoss.bounds[3] - enemyBoss.y);
						followX = true;
						bossAnchorsY = true;
						bossAnchorsX = true;
						break;
					case 2:
					{
						int d1 = enemyBoss.bounds[2] - enemyBoss.x;
						int d2 = enemyBoss.bounds[3] - enemyBoss.y;

						// A distance of exactly 1 pins that axis at its current target. Larger
						// values offset from the target, and 0 or less leaves the axis to normal
						// follow.
						if (d1 == 1) {
							bossAnchorsX = true;
						} else if (d1 > 1) {
							targetCameraX = cameraTarget.x - d1;
							bossAnchorsX = true;
						}

						if (d2 == 1) {
							bossAnchorsY = true;
						} else if (d2 > 1) {
							targetCameraY = cameraTarget.y - d2;
							bossAnchorsY = true;
						}
						break;
					}
					default:
						break;
					}
				}

				if (!bossAnchorsX) {
					if (Actor.focusTarget != null
							&& (Math.abs(Actor.focusTarget.x - cameraTarget.x) < (SCR_W / 2)
							|| (Actor.focusTarget == Actor.secondFocus && Math
									.abs(Actor.focusTarget.x - cameraTarget.x) < SCR_W))) {

						// Centres on the midpoint of target and focus when they are within half a
						// screen (200 px), or within a full screen for the second focus.
						targetCameraX = ((Actor.focusTarget.x + cameraTarget.x) / 2)
								- (SCR_W / 2);
					} else if (cameraTarget == player
							&& (cameraTarget.type == 50
									|| cameraTarget.type == 51
									|| cameraTarget.type == 78
									|| cameraTarget.type == 126
									|| cameraTarget.type == 125
									|| cameraTarget.type == 102
									|| cameraTarget.type == 105
									|| cameraTarget.type == 106
									|| cameraTarget.type == 65
									|| cameraTarget.type == 66
									|| cameraTarget.type == 67
									|| cameraTarget.type == 35
									|| cameraTarget.type == 81
									|| cameraTarget.type == 94
									|| cameraTarget.type == 61
									|| ((cameraTarget.type == 42
											|| cameraTarget.type == 43 || cameraTarget.type == 45) && cameraTarget.owner != null
											&& cameraTarget.owner.kind == 17)
									)) {

						targetCameraX = cameraTarget.x - (SCR_W / 2);
					} else if (player.type != 7
							&& player.type != 6) {
						boolean b = cameraTarget.facingLeft;

						targetCameraX = cameraTarget.x - (SCR_W / 2);
					} else {
						// Places the target at 3/4 of the screen width when facing left (x - 300)
						// and at 1/4 otherwise (x - 100), leaving more view ahead.
						targetCameraX = cameraTarget.facingLeft ? cameraTarget.x
								- ((SCR_W / 2) + (SCR_W / 4)) : cameraTarget.x
								- (SCR_W / 4);
					}
				}

				if (!bossAnchorsY) {

					if (!Actor.noFollow && (forceFlags & cameraMask) == 0) {
						if (cameraTarget.type == 209
								|| cameraTarget.type == 208) {
							targetCameraY = cameraTarget.y + 120;
						} else if (cameraTarget.type == 32
								|| cameraTarget.type == 33) {
							targetCameraY = cameraTarget.y - 120;
						} else if (cameraTarget.type == 56
								|| cameraTarget.type == 102
								|| cameraTarget.type == 105
								|| cameraTarget.type == 106
								|| cameraTarget.type == 48
								|| cameraTarget.type == 49
								|| cameraTarget.type == 50
								|| cameraTarget.type == 51
								|| cameraTarget.type == 52
								|| cameraTarget.type == 78
								|| cameraTarget.type == 79
								|| cameraTarget.type == 94
								|| cameraTarget.type == 61
								||

								(cameraTarget.type == 42 && cameraTarget.owner != null
										&& cameraTarget.owner.kind == 17)
										||

								((Actor.attacker != null && Actor.attacker.kind == 4) && Actor.attacker.type == 58)
								) {

							targetCameraY = cameraTarget.y - 120;
						} else if (cameraTarget.type == 55) {
							targetCameraY = cameraTarget.y - 160;
						}
					} else {
						targetCameraY = cameraTarget.y - 150;
					}

					// Keeps the target's box at least 40 px from the top and bottom edges. With
					// box[3] = 500 the target becomes 500 + 40 - 240 = 300.
					if (cameraTarget.box[1] < targetCameraY + 40) {
						targetCameraY = cameraTarget.box[1] - 40;
					} else if (cameraTarget.box[3] > targetCameraY + SCR_H
							- 40) {
						targetCameraY = cameraTarget.box[3] + 40
								- SCR_H;
					}
				}

				// Keep the camera inside the boss area when it defines one (mode 1)
				if (enemyBoss != null && enemyBoss.limits != null
						&& enemyBoss.mode == 1) {
					int lX = enemyBoss.limits[0];
					int lY = enemyBoss.limits[1];
					int rX = enemyBoss.limits[2];
					int rY = enemyBoss.limits[3];

					// Left and top checks come first, so an area narrower than the screen aligns
					// with its left or top limit.
					if (targetCameraX < lX) {
						targetCameraX = lX;
					} else if (targetCameraX + SCR_W > rX) {
						targetCameraX = rX - SCR_W;
					}

					if (targetCameraY < lY) {
						targetCameraY = lY;
					} else if (targetCameraY + SCR_H > rY) {
						targetCameraY = rY - SCR_H;
					}
				}

				// While the target's animation keeps changing, horizontal speed ramps up by one
				// per call to CAM_LERP. An unchanged animation drops it back to 14.
				if (lastFocusAnimId != cameraTarget.animId) {
					if (cameraSpeed < CAM_LERP) {
						cameraSpeed++;
					}
				} else {
					cameraSpeed = CAM_LERP / 2;
				}
				lastFocusAnimId = cameraTarget.animId;
			}

			// A forced update snaps straight to the target and clears the extra min/max bounds.
			if ((forceFlags & cameraMask) != 0) {
				cameraX = targetCameraX;
				cameraY = targetCameraY;
				cameraStepX = 0;
				cameraStepY = 0;
				maxCameraY = 0;
				maxCameraX = 0;
				minCameraY = 0;
				minCameraX = 0;
			} else {
				// An idle target with no forced flag, focus or follow type freezes the camera
				// horizontally.
				if (cameraTarget.speed == 0 && (forceFlags & cameraFlags) == 0 && Actor.focusTarget == null && !followX) {
					cameraStepX = 0;
				} else {
					cameraStepX = stepCamera(targetCameraX - cameraX, cameraSpeed);
				}

				// Vertical follow always uses the full CAM_LERP cap, unlike the ramped horizontal
				// speed.
				cameraStepY = stepCamera(targetCameraY - cameraY, CAM_LERP);

				cameraX += cameraStepX;
				cameraY += cameraStepY;
			}
		}

		// Level bounds are applied first, so the min/max bounds below win when they conflict. A
		// min or max of 0 means unset.
		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX > levelWidth - SCR_W) {
			cameraX = levelWidth - SCR_W;
		}

		if (cameraY < 0) {
			cameraY = 0;
		} else if (cameraY > levelHeight - SCR_H) {
			cameraY = levelHeight - SCR_H;
		}

		// Scripted sequences may move the camera outside the extra bounds.
		if (!hasRunningScript()) {
			if (minCameraX > 0 && cameraX < minCameraX) {
				cameraX = minCameraX;
			} else if (maxCameraX > 0 && cameraX > maxCameraX - SCR_W) {
				cameraX = maxCameraX - SCR_W;
			}

			if (minCameraY > 0 && cameraY < minCameraY) {
				cameraY = minCameraY;
			} else if (maxCameraY > 0 && cameraY > maxCameraY - SCR_H) {
				cameraY = maxCameraY - SCR_H;
			}
		}

		// Written last so it holds the final clamped view, 400 by 240.
		cameraBounds[0] = cameraX;
		cameraBounds[1] = cameraY;
		cameraBounds[2] = cameraX + SCR_W;
		cameraBounds[3] = cameraY + SCR_H;
	}

	private static int stepCamera(int delta, int maxStep) {
		// Moves half the remaining distance, clamped to maxStep. With delta 100 and maxStep 28 the
		// step is 28. With delta 1 it is 0, so the camera can settle one pixel short.
		int step = delta / 2;

		if (step > maxStep) {
			step = maxStep;
		} else if (step < -maxStep) {
			step = -maxStep;
		}

		return step;
	}

	public static void drawActorBounds(Actor actor) {
		enemyBoss = actor;

		// Only mode 1 builds walls, two tiles thick on each side: one inside the limit and one
		// outside. With limits[0] = 200, c1 = 10, so columns 9 and 10 are blocked for lines l1 to
		// l2 - 1.
		if (actor.mode == 1) {
			int c1 = enemyBoss.limits[0] / TILE;
			int l1 = enemyBoss.limits[1] / TILE;
			int c2 = enemyBoss.limits[2] / TILE;
			int l2 = enemyBoss.limits[3] / TILE;

			// A limit in tile 0 (below 20 px) disables that pair of walls.
			if (c1 != 0 && c2 != 0) {
				for (int line = l1; line < l2; ++line) {
					markTile(c1, line, TILE);
					markTile(c1 - 1, line, TILE);
					markTile(c2, line, TILE);
					markTile(c2 + 1, line, TILE);
				}
			}

			if (l1 != 0 && l2 != 0) {
				for (int col = c1; col < c2; ++col) {
					markTile(col, l1, TILE);
					markTile(col, l1 - 1, TILE);
					markTile(col, l2, TILE);
					markTile(col, l2 + 1, TILE);
				}
			}
		}
	}

	public static void releaseActor() {

		// Only mode 1 marked cells, so only it restores them. enemyBoss must be non-null here.
		if (enemyBoss.mode == 1) {
			flushMarks();
		}

		enemyBoss = null;
	}

	/**
	 * Saves the cell's current value and overwrites it with 20 to wall off the boss area. Offsets
	 * past the map end are ignored.
	 */
	private static void markTile(int colX, int colY, int type) {
		int offset = colX + (colY * mapWidth);

		if (offset >= collisionMap.length) {
			return;
		}

		// Pairs are pushed as (old value, offset) with pre-increment, so index 0 stays unused and
		// markTop 0 means empty. flushMarks pops them in reverse order.
		markStack[++markTop] = collisionMap[offset];
		markStack[++markTop] = offset;

		collisionMap[offset] = 20;
	}

	private static void flushMarks() {
		// Restoring newest-first matters when one cell was marked twice, as corner cells are: the
		// original value is written back last.
		while (markTop > 0) {
			int offset = markStack[markTop--];
			collisionMap[offset] = (byte) markStack[markTop--];
		}
	}

	public static void drawDialog(String rightLabel, String leftLabel) {
		String optionRight = rightLabel;
		String optionLeft = leftLabel;

		g.setClip(0, 0, 240, 400);
		g.setColor(0xFFFFFF);

		setFontStyle(7);

		if (optionLeft != null && optionLeft != "") {
			int btnTextWidth = optionLeft.length() << 1;

			sprites[30].drawFrame(g, 12, 18, SCR_H - 17, 0, 0, 0);
			// Width is 8 px per character plus 4, at least 40. "Back" gives 36, raised to 40;
			// "Continue" gives 68.
			buttonWidth = (btnTextWidth * 4) + 4;

			if (buttonWidth <= 40) {
				buttonWidth = 40;
			}

			if (isTouchIn(0, 205, buttonWidth + 10, 35)) {
				sprites[30].drawFrame(g, 13, 18, SCR_H - 17, 0, 0, 0);
			}

			// A tap on the button is turned into the matching key press: SELECT on the left and
			// START on the right.
			if (isTapIn(0, 205, buttonWidth + 10, 35)) {
				setKeyState(KEY_SELECT);
				sprites[30].drawFrame(g, 13, 18, SCR_H - 17, 0, 0, 0);
			}

			setFontStyle(0);
		}

		if (optionRight != null && optionRight != "") {
			int btnTextWidth = optionRight.length() << 1;

			if (optionRight.equals(getString(0, 20))) {
				sprites[30].drawFrame(g, 24, SCR_W - 40, SCR_H - 17, 0, 0, 0);
			} else {
				sprites[30].drawFrame(g, 2, 382, SCR_H - 17, 0, 0, 0);
			}

			rightButtonWidth = (btnTextWidth * 4) + 4;

			if (rightButtonWidth <= 40) {
				rightButtonWidth = 40;
			}

			if (isTouchIn(SCR_W - rightButtonWidth - 10, 205,
					rightButtonWidth + 10, 35)) {
				setFontStyle(1);
				if (optionRight.equals(getString(0, 20))) {
					sprites[30].drawFrame(g, 25, SCR_W - 40, SCR_H - 17, 0, 0, 0);
				} else {
					sprites[30].drawFrame(g, 3, 382, SCR_H - 17, 0, 0, 0);
				}
			}

			if (isTapIn(SCR_W - rightButtonWidth - 10, 205,
					rightButtonWidth + 10, 35)) {
				setKeyState(KEY_START);

				if (optionRight.equals(getString(0, 20))) {
					sprites[30].drawFrame(g, 25, SCR_W - 40, SCR_H - 17, 0, 0, 0);
				} else {
					sprites[30].drawFrame(g, 3, 382, SCR_H - 17, 0, 0, 0);
				}
			}

			// Only the label equal to string 20 gets scrolling text and its own frames.
			if (optionRight.equals(getString(0, 20))) {
				drawScrollingText(g, optionRight, SCR_W - 10,
						SCR_H - 17, 10);
			}

			setFontStyle(0);
		}

	}

}
