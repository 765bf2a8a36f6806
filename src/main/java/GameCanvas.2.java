import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable, GameData, LayoutConstants {
	private static Sprite font;
	public static Sprite[] sprites;
	private static Graphics screenGraphics;
	private long frameStartTime;
	private static int frameDelay;
	private static long frameTime;
	public static int screenId;
	private static int previousScreen;
	public static int stateTicks;
	private static boolean paused;
	public static boolean fullRepaint;
	public static int menuCursor;
	private static int actionCode;
	private static int resultCode;
	private static int dialogCounter;
	private static boolean gameOver;
	private static int dialogPhase;
	public static int levelIndex;
	public static Actor enemyBoss;
	private static int[] counters;
	private static int animFrame;
	private static boolean dialogActive;
	private static Image logoImage;
	private static boolean needsRedraw;
	private static int[] cursorRegion;
	private static long splashStartTime;
	private static Sprite titleSprite;
	private static Sprite backgroundSprite;
	private static short[] assassinLevels;
	private static short[] assassinExperience;
	private static short[] assassinSlots;
	private static short[] assassinStatus;
	private static boolean levelCompleted;
	private static int cityIndex;
	private static int listCount;
	private static int contractIndex;
	private static int assassinIndex;
	private static int selectedSlot;
	private static boolean confirmed;
	private static int successPercent;
	private static Sprite iconSprite;
	private static Sprite portraitSprite;
	private static short guildState;
	private static boolean confirmPending;
	private static Image offscreenImage;
	private static Graphics offscreenGraphics;
	private static boolean refreshPending;
	public static int gameMode;
	private static int[] unlockedMissions;
	public static boolean featureEnabled;
	private static boolean bgDrawn;
	public static int[][] regionTable;
	public static int[] valueList;
	private static boolean movedUp;
	public static int currentChapter;
	private static int menuId;
	public static int cursor;
	private static int[][] menuLayout;
	private static int[][] savedGameMenus;
	private static int[][] newGameMenus;
	private static boolean backgroundDirty;
	private static boolean exitRequested;
	public static boolean hasBlood;
	public static byte difficulty;
	private static int frameCounter;
	public static int actorCount;
	public static int drawCount;
	public static int selectedIndex;
	private static short[] sequenceData;
	public static int bonusPoints;
	private static Image menuBackground;
	private static Graphics menuBackgroundGraphics;
	private static boolean menuBackgroundDirty;
	private static boolean autoStart;
	private static int helpTimer;
	private static boolean dialogSkippable;
	private static boolean audioReady;
	private static boolean canAutoSave;
	static byte[] saveData;
	private static int savedFlags;
	private static int pauseCounter;
	private static boolean needsLayout;
	private static int[] chapterStarts;
	private static int selectedChapter;
	private static String creditsText;
	private static boolean newGame;
	public static boolean resumeGame;
	private static int firstScene;
	private static int pendingSound;
	private static Actor dialogActor;
	private static boolean dialogBackgroundPending;
	public static int dialogMode;
	private static int dialogLine;
	private static int dialogLastLine;
	private static String[] dialogLines;
	private static int[] dialogSpeakers;
	public static int pendingEvent;
	private static int dialogScroll;
	private static Graphics activeGraphics = null;
	private static InputStream resourceStream;
	private static int totalBytesRead;
	private static int bytesRead = 0;

	/**
	 * Draws the current screen, then schedules the next frame and waits
	 * for the rest of the frame delay.
	 */
	public final void paint(Graphics graphics) {
		try {
			screenGraphics = graphics;
			Actor.graphics = graphics;
			// Incremented before dispatch. A screen whose counter starts at 0 therefore sees 1 on
			// its first frame, and the "stateTicks == 1" loading steps below depend on that.
			stateTicks++;
			switch (screenId) {
			case 0: {
				// splash logo
				initDisplay();
				// setClip takes device coordinates (240 wide, 400 high), while the *Mirrored
				// helpers take 400x240 layout coordinates. Keep each call in its own form.
				screenGraphics.setClip(0, 0, 240, 400);
				screenGraphics.setColor(0);
				fillMirroredRect(screenGraphics, 0, 0, 400, 240);
				try {
					// The logo is loaded once and reused. A load failure is ignored, and logoImage
					// then stays null for the draw below.
					if (logoImage == null) {
						logoImage = Image.createImage("/logo.png");
					}
				} catch (Exception e) {
				}
				activeGraphics = screenGraphics;
				drawScaledImage(screenGraphics, logoImage, 200, 100, 3, true);
				// Set only once, so the minimum splash time counts from the very first logo frame,
				// not from each repaint.
				if (splashStartTime == 0L) {
					splashStartTime = System.currentTimeMillis();
				}
				setScreen(1);
				break;
			}
			case 1:
				// first loading steps, spread over several frames
				screenGraphics.setClip(0, 0, 240, 400);
				cursor = 0;
				activeGraphics = screenGraphics;
				if (stateTicks == 1) {
					sprites = new Sprite[34];
					openResource("/1");
					seekPage(0);
					// Zeroed before the read, so the sum on the next line adds only the bytes
					// counted during this call.
					bytesRead = 0;
					Object data = readObject(resourceStream);
					totalBytesRead += bytesRead;
					sequenceData = (short[]) data;
					(font = loadSprite(1)).setCharMap(sequenceData);
					font.charSpacing = 1;
					font.buildCache(2);
					Sprite.configureCache(2, 30);
					releaseStream();
				} else if (stateTicks == 2) {
					loadTextPack(0);
				} else if (stateTicks >= 4) {
					// Pads the splash to at least 3000 ms from the first logo frame. For example,
					// if loading took 1200 ms, it sleeps 1800 ms inside paint, holding up drawing
					// for that time.
					if (System.currentTimeMillis() - splashStartTime < 3000L) {
						Thread.sleep(3000L - (System.currentTimeMillis() - splashStartTime));
					}
					logoImage = null;
					setScreen(26);
				}
				System.gc();
				break;
			case 2:
				if (fullRepaint) {
					needsRedraw = true;
				}
				if (titleSprite != null) {
					titleSprite = null;
				}
				if (!dialogActive) {
					cursorRegion[0] = -1;
					cursorRegion[1] = 0;
					cursorRegion[2] = 0;
					if (previousScreen != 35 && backgroundDirty) {
						backgroundDirty = false;
						drawMenuBackground(0);
					} else {
						if (menuBackgroundDirty) {
							// redraw the cached menu background image
							Graphics savedGraphics = screenGraphics;
							screenGraphics = menuBackgroundGraphics;
							backgroundSprite.paintFrame(screenGraphics, 0, 120, 120, 0, 0, 0);
							try {
								if (sprites[1] == null) {
									openResource("/2");
									sprites[1] = loadSprite(1);
									sprites[1].loadModules(0, 0, -1, -1);
									sprites[1].releaseData(null, 0, 0);
									releaseStream();
								}
							} catch (Exception e) {
							}
							sprites[1].paintFrame(screenGraphics, 0, 200, 5, 0, 0, 0);
							screenGraphics = savedGraphics;
							menuBackgroundDirty = false;
						}
						activeGraphics.drawImage(menuBackground, 0, 0, 0);
					}
					font.setPalette(0);
					// Menu y by id: 2 goes to 90, 4 to 130, 0, 3, 6 and 7 to 90, and every other
					// id to 125.
					drawMenu(menuId, 200, menuId == 2 ? 90 : menuId == 4 ? 130 : menuId != 0 && menuId != 3 && menuId != 6 && menuId != 7 ? 125 : 90);
					font.setPalette(0);
					needsRedraw = true;
					if (cursorRegion[0] >= 0 && (menuId == 0 || menuId == 3) && hasSaveData() && !dialogActive) {
						int palette = font.getPalette();
						String label = getText(0, 46);
						font.measureString(label, null);
						int textWidth = BaseSprite.lastTextWidth;
						int y = cursorRegion[0] - 15 + 7;
						// The label scrolls 2 px per frame only when it is wider than the 21-px
						// window. Past its width it jumps back by width + 61. For example, at
						// width 100, offset 102 becomes -59, so it re-enters from beyond the
						// window edge.
						if (cursorRegion[2] == 1 && textWidth > 21) {
							cursorRegion[1] += 2;
							if (cursorRegion[1] > textWidth) {
								cursorRegion[1] -= textWidth + 61;
							}
						} else {
							cursorRegion[1] = 0;
						}
						setMirroredClip(screenGraphics, 115, y - 6, 21, 31);
						font.setPalette(palette);
						// Visible on 5 of every 10 frames, giving a blink.
						if (isFlagSet(16) && stateTicks % 10 < 5) {
							setMirroredClip(screenGraphics, 300, y - 6 + 15, 55, 11);
							sprites[17].paintFrame(screenGraphics, 77, 300, cursorRegion[0] + 5, 0, 0, 0);
						}
					}
					if (isKeyPressed(16388) || isKeyPressed(33024) || isKeyPressed(32) || isKeyPressed(131072) || isKeyPressed(262144) || isKeyPressed(65536)
							|| isPointerInside(0, 0, 400, 240)) {
						needsRedraw = true;
					}
				}
				if (dialogActive) {
					drawPopup();
				} else {
					// The mission count is the smaller of the unlocked count and the next
					// chapter's start, minus this chapter's start. For example, with starts 5 and
					// 10 and 7 unlocked, 2 entries are shown; with 12 unlocked, 5 are shown.
					// chapterStarts needs an entry at selectedChapter + 1.
					int missionCount = unlockedMissions[currentChapter] - 1 < chapterStarts[selectedChapter + 1] ? unlockedMissions[currentChapter] : chapterStarts[selectedChapter + 1];
					moveCursor(menuId == 2 ? missionCount - chapterStarts[selectedChapter] : menuLayout[menuId].length);
				}
				handleMenuInput(menuId);
				break;
			case 4:
				// assassins guild: city, contract and team selection
				if (iconSprite == null) {
					if (iconSprite == null) {
						loadGuildSprites();
					}
					cityIndex = 0;
					listCount = 3;
					contractIndex = 0;
					guildState = 1;
					needsRedraw = true;
					assassinSlots = new short[5];
					assassinLevels = new short[5];
					assassinStatus = new short[5];
					resetGuildData();
				}
				// In guild state 6 nothing is drawn and no guild input is read; only a popup, if
				// active, is painted.
				if (guildState != 6) {
					screenGraphics.setClip(0, 0, 240, 400);
					screenGraphics.setColor(13355979);
					fillMirroredRect(screenGraphics, 0, 0, 400, 240);
					needsRedraw = false;
					drawGuildHeader();
					switch (guildState) {
					case 1: {
						portraitSprite.paintFrameWithFlags(screenGraphics, 1 + cityIndex, 160, 0, 0, 0, 0, 0);
						font.setPalette(7);
						font.drawString(screenGraphics, getText(0, 125), 2, 1, 20);
						screenGraphics.setColor(3158064);
						fillMirroredRect(screenGraphics, 10, 73, 125, 16);
						font.drawString(screenGraphics, getText(8, GameData.cityTextIds[cityIndex]), 72, 81, 3);
						screenGraphics.setColor(9474192);
						fillMirroredRect(screenGraphics, 5, 114, 390, 76);
						font.setPalette(6);
						String description = getText(8, GameData.cityTextIds[cityIndex] + 1);
						font.drawText(screenGraphics, description, 200, 119, 17, 0, description.length());
						if (cityIndex < 2) {
							iconSprite.paintFrameWithFlags(screenGraphics, 14, LayoutConstants.arrowPositions[cityIndex << 1], LayoutConstants.arrowPositions[(cityIndex << 1) + 1], 0, 0, 0, 4);
						}
						if (cityIndex > 0) {
							iconSprite.paintFrameWithFlags(screenGraphics, 15, LayoutConstants.arrowPositions[cityIndex << 1] - 36, LayoutConstants.arrowPositions[(cityIndex << 1) + 1], 0, 0, 0, 4);
						}
						drawSoftkeys(getText(0, 18), "");
						break;
					}
					case 2: {
						portraitSprite.paintFrameWithFlags(screenGraphics, 1 + cityIndex, 160, 0, 0, 0, 0, 0);
						font.setPalette(7);
						font.drawString(screenGraphics, getText(0, 126), 2, 1, 20);
						screenGraphics.setColor(3158064);
						fillMirroredRect(screenGraphics, 10, 73, 125, 16);
						font.drawString(screenGraphics, getText(8, GameData.cityTextIds[cityIndex]), 72, 81, 3);
						screenGraphics.setColor(4408131);
						for (int row = 0; row < 4; row++) {
							fillMirroredRect(screenGraphics, 40, 112 + row * 25, 320, 18);
						}
						int y = 112;
						int textIndex;
						// With 4 or more contracts the list shows the last four. For example,
						// listCount 6 gives firstIndex 2, and the rows show entries 3 to 6. Below
						// 4, firstIndex is -1 and the rows start at entry 0. Row r matches
						// contractIndex firstIndex + r + 1. All four rows always read
						// contractTextIds, so the table must hold firstIndex + 4.
						int firstIndex = textIndex = listCount >= 4 ? listCount - 4 : -1;
						for (int row = 0; row < 4; row++) {
							if (isPointerInside(40, y, 320, 18) || row == contractIndex - firstIndex - 1) {
								contractIndex = firstIndex + row + 1;
								screenGraphics.setColor(15073280);
								setMirroredClip(screenGraphics, 0, y - 2, 400, 21);
								drawMirroredLine(screenGraphics, 39, y - 2, 361, y - 2);
								drawMirroredRect(screenGraphics, 40, y, 320, 18);
								drawMirroredRect(screenGraphics, 39, y - 2, 322, 21);
								iconSprite.paintFrameWithFlags(screenGraphics, 1, 30, y + 3, 0, 0, 0, 0);
							}
							font.drawString(screenGraphics, getText(8, GameData.contractTextIds[cityIndex][++textIndex]), 200, y + 9 - 2, 3);
							setMirroredClip(screenGraphics, 0, 0, 400, 240);
							// The up arrow is shown unless on the first contract, and the down
							// arrow while contractIndex is below 7.
							if (contractIndex != 0) {
								sprites[30].paintFrame(screenGraphics, 4, 200, 102, 0, 0, 0);
							}
							if (contractIndex < 7) {
								sprites[30].paintFrame(screenGraphics, 6, 200, 212, 0, 0, 0);
							}
							// A tap released on a row becomes key code 32, so updateGuildInput
							// handles the selection the same way as a key press.
							if (isPointerReleasedIn(40, y, 320, 18)) {
								pressKey(32);
							}
							y += 25;
						}
						drawSoftkeys(getText(0, 18), "");
						break;
					}
					case 4:
					case 5: {
						screenGraphics.setClip(0, 0, 240, 400);
						screenGraphics.setColor(13355979);
						fillMirroredRect(screenGraphics, 0, 0, 400, 240);
						portraitSprite.paintFrameWithFlags(screenGraphics, 1 + cityIndex, 160, 0, 0, 0, 0, 0);
						font.setPalette(7);
						font.drawString(screenGraphics, getText(0, 127), 2, 1, 20);
						screenGraphics.setClip(0, 0, 240, 400);
						screenGraphics.setColor(0);
						fillMirroredRect(screenGraphics, 0, 60, 70, 16);
						font.drawString(screenGraphics, getText(0, 117), 35, 68, 3);
						for (int i = 0; i < 5; i++) {
							iconSprite.paintFrameWithFlags(screenGraphics, 4, iconSprite.getFrameWidth(4) * i, 76, 0, 0, 0, 0);
						}
						// contractData holds four values per contract. contractIndex << 2 is the
						// first value, and offsets +2 and +3 are the ones shown and used below.
						for (int i = 0; i < GameData.contractData[cityIndex][contractIndex << 2]; i++) {
							iconSprite.paintFrameWithFlags(screenGraphics, 3, iconSprite.getFrameWidth(3) * i, 76, 0, 0, 0, 0);
						}
						screenGraphics.setColor(0);
						fillMirroredRect(screenGraphics, 320, 58, 80, 16);
						screenGraphics.setColor(10000536);
						fillMirroredRect(screenGraphics, 320, 74, 80, 16);
						font.drawString(screenGraphics, getText(0, 118), 360, 66, 3);
						font.drawString(screenGraphics, new StringBuffer().append(GameData.contractData[cityIndex][(contractIndex << 2) + 2]).append(getText(0, 119))
								.toString(), 360, 82, 3);
						screenGraphics.setColor(3158064);
						fillMirroredRect(screenGraphics, 100, 92, 190, 16);
						screenGraphics.setColor(10000536);
						fillMirroredRect(screenGraphics, 100, 108, 190, 5);
						screenGraphics.setColor(3158064);
						fillMirroredRect(screenGraphics, 100, 148, 190, 15);
						font.drawString(screenGraphics, getText(0, 120), 195, 100, 3);
						font.drawString(screenGraphics, getText(0, 123), 195, 155, 3);
						screenGraphics.setClip(0, 0, 240, 400);
						// upper row: team slots
						int slotX = 100;
						for (int slot = 0; slot < 5; slot++) {
							if (slot == selectedSlot) {
								screenGraphics.setColor(16711680);
								fillMirroredRect(screenGraphics, slotX - 2, 114, iconSprite.getFrameWidth(16) + 4, iconSprite.getFrameHeight(16) + 4);
								if (guildState == 4) {
									if (selectedSlot > 0) {
										iconSprite.paintFrame(screenGraphics, 15, slotX - 2, 116 + iconSprite.getFrameHeight(16) / 2, 0, 0, 0);
									}
									if (selectedSlot < 4) {
										iconSprite.paintFrame(screenGraphics, 14, slotX + iconSprite.getFrameWidth(16) + 4, 116 + iconSprite.getFrameWidth(16) / 2, 0, 0, 0);
									}
								}
							}
							if (assassinSlots[slot] >= 0) {
								short member = assassinSlots[slot];
								assassinLevels[member] = (short) -assassinLevels[member];
								iconSprite.paintFrame(screenGraphics, 17, slotX, 116, 0, 0, 0);
							} else {
								iconSprite.paintFrame(screenGraphics, 16, slotX, 116, 0, 0, 0);
							}
							if (isPointerInside(slotX - 5, 111, 40, 40)) {
								int assigned = 0;
								int available = 0;
								for (int i = 0; i < 5; i++) {
									if (assassinSlots[i] != -1) {
										assigned++;
									}
								}
								for (int i = 0; i < 5; i++) {
									if (assassinLevels[i] != 0 || assassinLevels[i] >= 5) {
										available++;
									}
								}
								// A slot can be retargeted only outside state 5, and only while
								// more assassins have a nonzero level than slots are filled.
								if (guildState != 5 && available > assigned) {
									selectedSlot = slot;
								}
								if (isPointerReleasedIn(slotX - 5, 111, 40, 40)) {
									int i;
									// Looks for the first assassin with a nonzero level. If there
									// is none, the state stays 4.
									for (i = 0; i < 5 && assassinLevels[i] == 0 && assassinLevels[i] < 5; i++) {
									}
									if (i < 5) {
										assassinIndex = i;
										guildState = 5;
									}
								}
								needsRedraw = true;
							}
							slotX += 40;
						}
						// lower row: available assassins
						int memberX = 100;
						for (int member = 0; member < 5; member++) {
							if (member == assassinIndex) {
								screenGraphics.setColor(16711680);
								fillMirroredRect(screenGraphics, memberX - 2, 166, iconSprite.getFrameWidth(17) + 4, iconSprite.getFrameHeight(17) + 4);
								if (guildState == 5) {
									if (assassinIndex > 0) {
										iconSprite.paintFrame(screenGraphics, 15, memberX - 2, 168 + iconSprite.getFrameHeight(17) / 2, 0, 0, 0);
									}
									if (assassinIndex < 4) {
										iconSprite.paintFrame(screenGraphics, 14, memberX + iconSprite.getFrameWidth(17) + 4, 168 + iconSprite.getFrameWidth(17) / 2, 0, 0, 0);
									}
								}
							}
							iconSprite.paintFrame(screenGraphics, 17, memberX, 168, 0, 0, 0);
							// A negative level draws module 5 plus digit module 7 - level, which
							// equals 7 + |level|, the same digit as the positive level. For
							// example, -3 and 3 both give module 10. Zero draws module 6 instead.
							if (assassinLevels[member] < 0) {
								iconSprite.paintModule(screenGraphics, 5, memberX + 5, 173, 0);
								iconSprite.paintModule(screenGraphics, 7 - assassinLevels[member], memberX + 25, 193, 0);
							} else if (assassinLevels[member] > 0) {
								iconSprite.paintModule(screenGraphics, 7 + assassinLevels[member], memberX + 25, 193, 0);
							} else {
								iconSprite.paintModule(screenGraphics, 6, memberX + 25 - 2, 190, 0);
							}
							if (isPointerInside(memberX - 5, 163, 40, 40)) {
								if (guildState != 4 && indexOf(assassinSlots, member) == -1 && assassinLevels[member] < 5 && assassinLevels[member] != 0) {
									assassinIndex = member;
								}
								if (isPointerReleasedIn(memberX - 5, 163, 40, 40) && indexOf(assassinSlots, member) == -1 && assassinLevels[member] < 5
										&& assassinLevels[member] != 0) {
									new StringBuffer().append("i======").append(member);
									assassinSlots[selectedSlot] = (short) member;
									guildState = 4;
								}
								needsRedraw = true;
							}
							if (member < 4) {
								memberX += 40;
							}
						}
						// experience bar of the selected assassin
						if (guildState == 5 && assassinLevels[assassinIndex] != 0 && indexOf(assassinSlots, assassinIndex) == -1) {
							int level;
							// Level 5 (index 4) always shows 100%. Otherwise the percent is the
							// progress between this level's threshold and the next. For example,
							// thresholds 100 and 250 with 175 experience give 100*75/150 = 50,
							// which makes the bar 94 px wide.
							int percent = (level = assassinLevels[assassinIndex] - 1) == 4 ? 100
									: 100 * (assassinExperience[assassinIndex] - GameData.levelThresholds[level]) / (GameData.levelThresholds[level + 1] - GameData.levelThresholds[level]);
							screenGraphics.setColor(16711680);
							fillMirroredRect(screenGraphics, 100, 201, 190, 10);
							screenGraphics.setColor(7895160);
							fillMirroredRect(screenGraphics, 101, 202, 188, 8);
							screenGraphics.setColor(16777215);
							fillMirroredRect(screenGraphics, 101, 202, percent * 188 / 100, 8);
							font.setPalette(7);
							if (level < 4) {
								int needed = GameData.levelThresholds[level + 1] - assassinExperience[assassinIndex];
								font.setPalette(3);
								font.drawString(screenGraphics, new StringBuffer().append(needed).append(getText(0, 122))
										.append(assassinLevels[assassinIndex] + 1).toString(), 200, 216, 3);
								font.setPalette(7);
							} else {
								font.drawString(screenGraphics, getText(0, 124), 200, 216, 3);
							}
						}
						screenGraphics.setColor(16777215);
						// Success is 100*power / (5*first value + fourth value), capped at 100.
						// For example, power 60 with values 2 and 20 gives 6000/30 = 200, shown as
						// 100. The table must keep this divisor nonzero.
						if ((successPercent = 100 * getTeamPower() / (5 * GameData.contractData[cityIndex][contractIndex << 2] + GameData.contractData[cityIndex][(contractIndex << 2) + 3])) > 100) {
							successPercent = 100;
						}
						fillMirroredRect(screenGraphics, 101, 109, 188 * successPercent / 100, 3);
						boolean anyAssigned = false;
						for (int i = 0; i < 5; i++) {
							if (indexOf(assassinSlots, i) != -1) {
								anyAssigned = true;
								break;
							}
						}
						// The confirm softkey appears only when at least one assassin is assigned.
						if (anyAssigned) {
							drawSoftkeys(getText(0, 18), getText(0, 91));
							break;
						}
						drawSoftkeys(getText(0, 18), "");
						break;
					}
					case 7:
						drawGuildSummary();
						break;
					default:
						break;
					}
					updateGuildInput();
					break;
				}
				if (dialogActive) {
					drawPopup();
				}
				break;
			case 5: {
				// help pages
				needsRedraw = true;
				drawMenuBackground(previousScreen == 14 ? -1 : 0);
				drawPanel(999, 200, 80);
				font.setPalette(1);
				font.drawString(screenGraphics, getText(0, 6), 200, 70, 17);
				if (previousScreen == 14) {
					font.setPalette(7);
				} else {
					font.setPalette(8);
				}
				String pageText = getText(0, 61 + cursor);
				font.drawText(screenGraphics, pageText, 200, 140, 3, 0, pageText.length());
				// There are five help pages, using text ids 61 to 65. Next wraps 4 to 0 and
				// previous wraps 0 to 4.
				String pageNumber = new StringBuffer().append(cursor + 1).append(" / ").append(5).toString();
				font.drawText(screenGraphics, pageNumber, 200, 240, 33, 0, pageNumber.length());
				font.setPalette(0);
				drawSoftkeys(getText(0, 18), null);
				if (isKeyPressed(8256) || isKeyPressed(4112) || isKeyPressed(131072)) {
					needsRedraw = true;
				}
				int page;
				if (!isKeyPressed(8256) && !isPointerReleasedIn(337, 80, 55, 80)) {
					if (isKeyPressed(4112) || isPointerReleasedIn(8, 80, 55, 80)) {
						if (cursor < 1) {
							page = 4;
						} else {
							page = cursor - 1;
							cursor = page;
						}
						cursor = page;
					}
				} else {
					page = ++cursor % 5;
					cursor = page;
				}
				if (isKeyPressed(131072)) {
					setScreen(previousScreen);
					playSound(30);
					cursor = 0;
					helpTimer = 0;
				}
				break;
			}
			case 6:
			case 20:
				updateTransition();
				break;
			case 7: {
				// popup drawn over an offscreen copy of the screen
				if (offscreenImage == null) {
					// The offscreen buffer is created once and kept. Its Graphics is fetched each
					// frame and dropped after Overlay paints.
					offscreenImage = Image.createImage(400, 240);
				}
				offscreenGraphics = offscreenImage.getGraphics();
				activeGraphics = offscreenGraphics;
				Overlay.paint(offscreenGraphics);
				offscreenGraphics = null;
				activeGraphics = screenGraphics;
				drawOffscreen(screenGraphics, offscreenImage);
				int key = 0;
				// The first matching key wins. The codes are the ones Overlay.handleKey expects.
				if (isKeyPressed(16388)) {
					key = 21;
				} else if (isKeyPressed(33024)) {
					key = 32;
				} else if (isKeyPressed(4112)) {
					key = 23;
				} else if (isKeyPressed(8256)) {
					key = 24;
				} else if (isKeyPressed(131072)) {
					key = 26;
				} else if (isKeyPressed(327712)) {
					key = 25;
				}
				// A true result closes the overlay. The menu then returns with pendingSound if it
				// is 0 or more, otherwise sound 0.
				if (Overlay.handleKey(key)) {
					setScreen(2);
					if (pendingSound >= 0) {
						playSound(pendingSound);
						break;
					}
					playSound(0);
				}
				break;
			}
			case 8:
				updateInGame();
				break;
			case 9:
				// Outside game mode 6, frameCounter is kept in 0..49.
				if (gameMode != 6) {
					frameCounter %= 50;
				}
				drawBriefing();
				if (isDelayElapsed(stateTicks) && (isKeyPressed(65568) || isPointerTapped())) {
					screenGraphics.setColor(0);
					fillMirroredRect(screenGraphics, 0, 0, 400, 240);
					setScreen(8);
					beginLevel();
					creditsText = null;
				}
				System.gc();
				break;
			case 12:
			case 13:
				updateCutscene();
				break;
			case 14:
				// pause menu
				dialogBackgroundPending = true;
				if (!dialogActive) {
					drawMenuBackground(-1);
					font.setPalette(0);
					drawMenu(1, 200, 60);
					needsRedraw = true;
					if (isKeyPressed(16388) || isKeyPressed(33024) || isKeyPressed(32) || isKeyPressed(131072) || isKeyPressed(262144) || isKeyPressed(65536)) {
						needsRedraw = true;
					}
				}
				if (dialogActive) {
					drawPopup();
				}
				// While pauseCounter is nonzero, the pause screen's tick count is held at 0.
				if (pauseCounter != 0) {
					stateTicks = 0;
				}
				if (!dialogActive) {
					moveCursor(menuLayout[1].length);
				}
				handleMenuInput(1);
				if (refreshPending) {
					refreshPending = false;
				}
				break;
			case 15:
				updateResults();
				break;
			case 17:
				drawGameScene();
				drawGameOverlay();
				break;
			case 18:
				// title screen
				if (fullRepaint) {
					needsRedraw = true;
				}
				if (needsRedraw) {
					screenGraphics.setClip(0, 0, 240, 400);
					needsRedraw = false;
				} else {
					// Without a full redraw, only a 20-px device strip from x 80 is let through
					// the clip.
					screenGraphics.setClip(80, 0, 20, 400);
				}
				try {
					if (titleSprite == null) {
						openResource("/2");
						(titleSprite = loadSprite(3)).loadModules(0, 0, -1, -1);
						titleSprite.setBuffered(true);
						releaseStream();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				titleSprite.paintFrame(screenGraphics, 0, 200, 120, 0, 0, 0);
				font.setPalette(1);
				// The test is "> 5", so the prompt shows on 4 of every 10 frames (6 to 9).
				if (stateTicks % 10 > 5) {
					font.drawString(screenGraphics, getText(0, 9), 200, 140, 17);
				}
				if (!isKeyPressed(65568) && !isPointerTapped()) {
					break;
				}
				setScreen(2);
				break;
			case 19:
				// chapter selection
				font.setPalette(1);
				font.drawString(screenGraphics, getText(0, 85), 200, 104, 17);
				font.setPalette(0);
				if (stateTicks % 10 < 5) {
					String prompt = getText(0, 86);
					font.drawText(screenGraphics, prompt, 200, 180, 17, 0, prompt.length());
				}
				drawSoftkeys(getText(0, 18), getText(0, 17));
				if (isKeyPressed(327712)) {
					// A chapter opens only if its first mission is already unlocked. cursor stops
					// at 2, so chapterStarts needs index 3.
					if (chapterStarts[cursor] < unlockedMissions[currentChapter]) {
						selectedChapter = cursor;
						cursor = 0;
						setScreen(2);
						menuId = 2;
					}
					break;
				}
				if (isKeyPressed(131072)) {
					setScreen(2);
					break;
				}
				if (isKeyPressed(4112) && cursor > 0) {
					cursor--;
					break;
				}
				if (isKeyPressed(8256) && cursor < 2 && unlockedMissions[currentChapter] > chapterStarts[cursor + 1]) {
					cursor++;
				}
				break;
			case 21:
				// in-game dialogue
				if (stateTicks % 5 == 0) {
					needsRedraw = true;
				}
				if (isKeyPressed(131072) || isKeyPressed(327712)) {
					needsRedraw = true;
				}
				if (needsRedraw) {
					needsRedraw = true;
					screenGraphics.setClip(0, 0, 240, 400);
					if (dialogBackgroundPending) {
						drawGameScene();
						dialogBackgroundPending = false;
					}
					switch (dialogMode) {
					case 0:
					case 4:
					case 5: {
						int textHeight = font.getTextHeight(dialogLines[0]);
						// Box top example: a text height of 40 gives 240 - 40 - 27 = 173.
						int top = 240 - textHeight - 25 - 2;
						screenGraphics.setColor(0);
						fillMirroredRect(screenGraphics, 0, top - 3, 400, 240 - textHeight);
						markDirty(0, top - 1, 400, textHeight + 4);
						font.setPalette(7);
						String text = dialogLines[0];
						short[] lineBreaks = font.wrapText(text, 390, false);
						font.drawWrappedText(screenGraphics, text, lineBreaks, 200, top + (textHeight >> 1), dialogScroll, 3, 3, -1, false);
						if (stateTicks % 10 < 5) {
							int palette = font.getPalette();
							font.setPalette(0);
							font.drawString(screenGraphics, getText(0, 9), 200, 227, 17);
							font.setPalette(palette);
						}
						if (!isKeyPressed(65568) && !isPointerTapped()) {
							break;
						}
						// lineBreaks[0] is compared with the scroll line, so it serves as the line
						// count here. Each press scrolls 3 lines. With 7 lines the scroll goes 0,
						// 3, 6, and then the box ends.
						if (dialogScroll >= lineBreaks[0] - 3) {
							dialogScroll = 0;
							dialogMode = -1;
							if (dialogMode == 5) {
								setScreen(15);
								break;
							}
							setScreen(8);
							break;
						}
						if (dialogScroll < lineBreaks[0] - 3) {
							dialogScroll += 3;
						}
						playSound(28);
						break;
					}
					case 1:
					case 2:
					case 3: {
						setMirroredClip(screenGraphics, 0, 0, 400, 240);
						int textHeight = font.getTextHeight(dialogLines[dialogLine]);
						// speaker portrait
						if (dialogSpeakers[dialogLine] == 1) {
							dialogActor.setAnimation(39);
							dialogActor.offsetY = textHeight + 2;
						} else if (dialogSpeakers[dialogLine] == 2) {
							dialogActor.setAnimation(37);
							dialogActor.offsetY = 0;
						} else if (dialogSpeakers[dialogLine] != 3) {
							if (dialogSpeakers[dialogLine] == 4) {
								dialogActor.setAnimation(58);
								dialogActor.offsetY = 19;
							} else if (dialogSpeakers[dialogLine] == 5) {
								dialogActor.setAnimation(59);
								dialogActor.offsetY = 19;
							} else if (dialogSpeakers[dialogLine] == 6) {
								dialogActor.setAnimation(60);
								dialogActor.offsetY = 19;
							} else if (dialogSpeakers[dialogLine] == 7) {
								dialogActor.setAnimation(61);
								dialogActor.offsetY = 19;
							} else {
								dialogActor.setAnimation(38);
								dialogActor.offsetY = 19;
							}
						} else {
							dialogActor.setAnimation(38);
							dialogActor.offsetY = 19;
						}
						screenGraphics.setColor(0);
						fillMirroredRect(screenGraphics, 0, 240 - textHeight, 400, textHeight);
						markDirty(0, -1, 400, textHeight + 8);
						dialogActor.render(0, 0);
						font.setPalette(7);
						String text = dialogLines[dialogLine];
						short[] lineBreaks = font.wrapText(text, 300, false);
						font.drawWrappedText(screenGraphics, text, lineBreaks, 60, 6, dialogScroll, 2, 20, -1, false);
						if (isPointerInside(358, 2, 42, 30)) {
							sprites[30].paintFrame(screenGraphics, 1, 379, 15, 0, 0, 0);
						} else {
							sprites[30].paintFrame(screenGraphics, 0, 379, 15, 0, 0, 0);
						}
						if (stateTicks % 10 < 5) {
							int palette = font.getPalette();
							font.setPalette(0);
							font.drawString(screenGraphics, getText(0, 9), 200, 225, 17);
							font.setPalette(palette);
						}
						if (isKeyPressed(65568) || isPointerTapped()) {
							// The dialogue moves to the next line only when the current one has
							// scrolled to its end (2 lines per press). On the last line a press
							// only scrolls and plays the sound.
							if (dialogLine < dialogLastLine && dialogScroll >= lineBreaks[0] - 2) {
								dialogLine++;
								dialogScroll = 0;
							} else {
								if (dialogScroll < lineBreaks[0] - 2) {
									dialogScroll += 2;
								}
								playSound(28);
							}
							needsRedraw = true;
						}
						// Skipping jumps straight to the last line before skipDialog.
						if (dialogSkippable && isKeyPressed(131072)) {
							dialogLine = dialogLastLine;
							skipDialog();
						} else {
							if (dialogSkippable) {
								drawSoftkeys(getText(0, 20), "");
							}
							// Lines before the last keep this screen. After the last line, mode 1
							// returns to play (or to the menu with a reset in game mode 7), mode 3
							// goes to results, and other modes run the skip, the pending event or
							// the player reset.
							if (dialogLine != dialogLastLine) {
								break;
							}
							if (dialogMode == 1) {
								if (gameMode == 7) {
									gameMode = 0;
									resetGame();
									setScreen(2);
									break;
								}
								setScreen(8);
								break;
							}
							if (dialogMode == 3) {
								setScreen(15);
								break;
							}
							if (dialogSkippable) {
								skipDialog();
							} else if (pendingEvent > -1) {
								triggerEvent(pendingEvent);
							} else if (Actor.player != null && Actor.player.actionId == 21 && Actor.player.actionStep == 0) {
								Actor.player.setAnimation(0);
							}
						}
						setScreen(8);
						break;
					}
					default:
						break;
					}
				}
				// The pause key, or a tap released in the top-right 40x40 area, opens the pause
				// menu even on frames without a redraw.
				if (!isKeyPressed(262144) && !isPointerReleasedIn(360, 0, 40, 40)) {
					break;
				}
				cursor = 0;
				setScreen(14);
				break;
			case 23:
				// new game or continue
				if (isKeyPressed(16388) || isKeyPressed(33024)) {
					needsRedraw = true;
				}
				drawMenuBackground(0);
				moveCursor(menuLayout[5].length);
				drawMenu(5, 200, 140);
				screenGraphics.setClip(0, 0, 240, 400);
				font.setPalette(7);
				font.drawString(screenGraphics, getText(0, 21), 200, 100, 3);
				if (isKeyPressed(327712)) {
					if (cursor == 0) {
						newGame = true;
						resumeGame = false;
						firstScene = 96;
					} else {
						newGame = false;
						resumeGame = false;
						firstScene = 23;
					}
					setScreen(32);
					stateTicks = 0;
				}
				break;
			case 24:
			case 25:
				updateTransition();
				break;
			case 26:
				// second splash sequence, loads the common resources
				screenGraphics.setClip(0, 0, 240, 400);
				screenGraphics.setColor(0);
				font.setPalette(7);
				// Ticks 1, 16 and 24 start the three splash pages. Each clears the screen and
				// restarts the timer, and ticks 15, 23 and 31 pad each page to 3000 ms.
				if (stateTicks == 1 || stateTicks == 16 || stateTicks == 24) {
					fillMirroredRect(screenGraphics, 0, 0, 400, 240);
					splashStartTime = System.currentTimeMillis();
				}
				if (fullRepaint) {
					needsRedraw = true;
				}
				if (stateTicks < 16) {
					if (stateTicks == 1) {
						try {
							if (logoImage == null) {
								logoImage = Image.createImage("/u.png");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						activeGraphics = screenGraphics;
						drawScaledImage(screenGraphics, logoImage, 200, 60, 3, true);
						String text = getText(0, 77);
						font.drawText(screenGraphics, text, 200, 170, 3, 0, text.length());
					}
					if (stateTicks == 2) {
						try {
							openResource("/4");
							sprites[26] = loadSprite(26);
							sprites[30] = loadSprite(30);
							sprites[26].buildCache(3);
							sprites[30].buildCache(3);
							releaseStream();
							sprites[17] = loadSprite(17);
							if (sprites[17] != null) {
								sprites[17].loadModules(0, 0, -1, -1);
								sprites[17].setBuffered(true);
							}
							sprites[33] = loadSprite(33);
							if (sprites[33] != null) {
								sprites[33].loadModules(0, 0, -1, -1);
								sprites[33].setBuffered(true);
							}
							sprites[16] = loadSprite(16);
							sprites[16].loadModules(0, 0, -1, -1);
							sprites[16].setBuffered(true);
							loadCommonSprites();
							try {
								initGameData();
								// The menu set depends on whether a save exists. Case 32 chooses
								// it again because the record store may have changed since.
								Overlay.init(GloftACRE.instance, GloftACRE.display, 400, 240);
								if (!hasSaveData()) {
									menuLayout = newGameMenus;
								} else {
									menuLayout = savedGameMenus;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							Sprite.configureCache(3, 10);
							initMenus();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (stateTicks == 15) {
						try {
							if (System.currentTimeMillis() - splashStartTime < 3000L) {
								Thread.sleep(3000L - (System.currentTimeMillis() - splashStartTime));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
				if (stateTicks < 24) {
					String text = getText(0, 79);
					font.drawText(screenGraphics, text, 200, 120, 3, 0, text.length());
					logoImage = null;
					if (stateTicks == 23) {
						try {
							if (System.currentTimeMillis() - splashStartTime < 3000L) {
								Thread.sleep(3000L - (System.currentTimeMillis() - splashStartTime));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
				if (stateTicks < 32) {
					String text = getText(0, 80);
					font.drawText(screenGraphics, text, 200, 120, 3, 0, text.length());
					if (stateTicks == 31) {
						try {
							if (System.currentTimeMillis() - splashStartTime < 3000L) {
								Thread.sleep(3000L - (System.currentTimeMillis() - splashStartTime));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
				setScreen(23);
				break;
			case 27: {
				screenGraphics.setClip(0, 0, 240, 400);
				screenGraphics.setColor(0);
				fillMirroredRect(screenGraphics, 0, 0, 400, 240);
				font.setPalette(7);
				String text = getText(0, 84);
				font.drawText(screenGraphics, text, 200, 120, 3, 0, text.length());
				drawSoftkeys("", getText(0, 17));
				if (isKeyPressed(327712)) {
					if (hasSaveData()) {
						setFlag(16);
						// Flag 16 is stored in byte 10 of the save before the record store is
						// written.
						writeByte(saveData, 10, (byte) savedFlags);
						accessRecordStore(true);
						setScreen(7);
						Overlay.showMessage(new StringBuffer().append(getText(0, 26)).append("...").toString(), 0);
						break;
					}
					setScreen(2);
				}
				break;
			}
			case 30:
			case 301:
			case 302:
				updateSubMenu();
				break;
			case 32:
				// game loading, one step per frame
				try {
					if (stateTicks == 2) {
						Overlay.init(GloftACRE.instance, GloftACRE.display, 400, 240);
						if (!hasSaveData()) {
							menuLayout = newGameMenus;
						} else {
							menuLayout = savedGameMenus;
						}
						// The record store must be read before bytes 8 and 10 of saveData are
						// used.
						accessRecordStore(false);
						currentChapter = readByte(saveData, 8);
						savedFlags = readByte(saveData, 10);
					} else if (stateTicks == 3) {
						loadTextPack(8);
						initGameData();
					} else if (stateTicks == 4) {
						initDisplay();
						String appProperty;
						// Blood is enabled only when the property is exactly "1". If it is absent
						// or any other value, it stays false.
						hasBlood = (appProperty = ((MIDlet) GloftACRE.instance).getAppProperty("HAS-BLOOD")) == null ? false
								: appProperty.equals("1");
					} else if (stateTicks == 6) {
						loadSounds();
					} else if (stateTicks == 8) {
						openResource("/4");
						sprites[17] = loadSprite(17);
						sprites[33] = loadSprite(33);
						sprites[16] = loadSprite(16);
						sprites[17].buildCache(3);
						sprites[33].buildCache(3);
						Sprite.configureCache(3, 10);
						releaseStream();
					} else if (stateTicks == 10) {
						loadCommonSprites();
					} else if (stateTicks > 10) {
						// After tick 10 the counter is reset to 0, so the progress bar below is
						// skipped on the frame that switches to the title.
						stateTicks = 0;
						setScreen(18);
						playSound(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (stateTicks > 0) {
					// progress bar
					screenGraphics.setColor(0);
					fillMirroredRect(screenGraphics, 0, 0, 400, 240);
					screenGraphics.setColor(16777215);
					drawMirroredRect(screenGraphics, 30, 221, 340, 10);
					screenGraphics.setColor(16711680);
					// Width is 339*ticks/10. For example, tick 5 gives 169 and tick 10 gives 339,
					// which fills the 340-wide outline from x 31.
					fillMirroredRect(screenGraphics, 31, 221, 339 * stateTicks / 10, 9);
					font.setPalette(7);
					font.drawString(screenGraphics, getText(0, 26), 200, 210, 3);
				}
				break;
			case 33:
				updateExtrasMenu();
				break;
			case 34:
				updateInfoMenu();
				break;
			case 35:
				updateBonusMenu();
				break;
			default:
				break;
			}
			finishFrame();
			// The per-frame state is cleared only after finishFrame. Nulling screenGraphics means
			// no drawing goes through it outside paint. Clearing fullRepaint and the input means a
			// press or a full-repaint request is seen for exactly one frame.
			screenGraphics = null;
			fullRepaint = false;
			clearInput();
			// Each paint queues the next run() through the display's serial queue, which keeps the
			// frame loop going. This line is reached only when the screen update above finished
			// without an exception; the catch below queues nothing.
			Display.getDisplay(GloftACRE.instance).callSerially(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			long now = System.currentTimeMillis();
			// If the clock reads earlier than the stored start, the start is pulled down to now,
			// so elapsed time is never negative and the sleep never exceeds frameDelay. For
			// example, with frameDelay 60 and 45 ms used, it sleeps 15 ms. With 80 ms used, max
			// gives 1 ms, so the thread still yields every frame.
			frameStartTime = Math.min(frameStartTime, now);
			Thread.sleep(Math.max(1L, frameDelay - (now - frameStartTime)));
			// Taken after the sleep, so the next frame's elapsed time counts from the end of this
			// wait, not from the start of the draw.
			frameStartTime = System.currentTimeMillis();
			return;
		} catch (Exception e) {
			return;
		}
	}
}
