import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Callback,Assets,Runnable
{
	private static Sprite screen;

	private static Image titleImage;
	private static int frameDelay;
	private static long frameTime;
	public static int screenId;
	private static int cachedIndex;
	private static long frameStartTime2;
	public static int cameraX;
	public static int cameraY;
	public static int menuCursor;
	private static int cursorX;
	private static int hitCount;
	private static int actionCode;
	public static int gameState;
	private static int cursorY;
	private static boolean cameraLocked;
	private static boolean gameOver;
	private static short[] mapData;
	private static short[] pageSizes;
	private static short bannerText;
	public static int levelIndex;
	private static int messageTime;
	private static String message;

	private static final int[] levelXs;
	private static final int[] levelYs;
	private static final int[] hitMasks;
	private static int frameSkip;
	public static int cursor;
	private static int[][] activeTileMap;
	public static int targetScroll;
	public static byte difficulty;
	public static String currentMusic;
	public static Actor player;
	private static int maxSprites;
	private static Actor[] reserveActors;
	private static int reserveCount;
	private static int levelWidth;
	private static int levelHeight;
	private static int scrollOffset;
	private static int pageSize;
	private static byte[][][] nestedBlocks;
	private static short[] scriptIds;
	private static short[] scriptCounters;
	private static int[][] scriptOffsets;
	private static boolean exitRequested;
	private static boolean exitRequested2;
	private static boolean confirmed;
	private static boolean autoStart;
	public static long lastMillis;
	private static int[] keyMasks;
	private static boolean isLevelReady;
	private static int[] scriptOffsets2;
	private static int[] musicTicks;
	public static Actor bossSprite;
	static byte[] saveData;
	private static byte[] recordData;
	public static byte[] deployed;
	private static int flags;
	private static int currentEvents;
	private static int keysPressed;
	private static int currentKind;
	private static int keysJustPressed;
	static int jumpSpeed;
	private static int keysLatched;
	private static int keysReleased;
	private static int lastEvents;
	private static int eventRun;
	private static boolean levelCompleted;
	private static boolean ended;
	private static final boolean[] flagTable;
	public static int currentScript;


	private static void moveCursor(int steps){
		if(steps<=0){
			return;
		}
		if(isKeyHeld(16388)){
			if(cursor!=0){
				// The sound plays only when the cursor can actually move.
				startTrack(28,false);
			}
			if(frameSkip==4){
				if(--cursor<0){
					cursor=0;
				}
				return;
			}
			if(--cursor<0){
				scrollOffset=cursor=0;
			}else{
				cursor=cursor%steps;
			}
			if(cursor<scrollOffset){
				--scrollOffset;
			}
			// Entries 46 and 107 are skipped on devices without a keypad or soft keys.
			if((frameSkip==0||frameSkip==3)&&((!Device.hasKeypad()&&activeTileMap[frameSkip][cursor]==46)||(!Device.hasSoftKeys()&&activeTileMap[frameSkip][cursor]==107))){
				cursor=(cursor+(steps-1))%steps;
			}
		}else if(isKeyHeld(33024)){
			if(cursor!=steps-1){
				startTrack(28,false);
			}
			// This menu has two entries, or a third once saveData[15] reaches 16.
			if(frameSkip==4){
				if(++cursor>1){
					if(saveData[15]<16){
						cursor=1;
						return;
					}
					cursor=2;
				}
				return;
			}
			if(++cursor>=steps){
				cursor=steps-1;
			}
			cursor=cursor%steps;
			// Keeps a window of pageSize rows with scrollOffset+pageSize <= steps.
			if(cursor>=pageSize&&++scrollOffset+pageSize>steps){
				--scrollOffset;
			}
			if(cursor==0){
				scrollOffset=0;
			}
			if((frameSkip==0||frameSkip==3)&&((!Device.hasKeypad()&&activeTileMap[frameSkip][cursor]==46)||(!Device.hasSoftKeys()&&activeTileMap[frameSkip][cursor]==107))){
				cursor=(++cursor)%steps;
			}
		}
	}
	private static void initScripts(){
		exitRequested=false;
		for(int i=0; i<scriptCounters.length; ++i){
			scriptCounters[i]=(short)-1;
		}
		for(int i=0; i<scriptIds.length; ++i){
			byte[][] dt=nestedBlocks[i];
			for(int j=0; j<dt.length; ++j){
				byte[] d=dt[j];
				// Each block's read position is set from its trailing bytes. A block stays live
				// while the position is below d.length-2.
				scriptOffsets[i][j]=(d[d.length-2]&0xFF)+((d[d.length-1]<<8)&0xFF);
			}
		}
	}
	public static void startScript(int script){
		currentScript=script;
		cameraLocked=!Actor.restartPending;
		scriptCounters[script]=0;
		targetScroll=38;
		autoStart=false;
		clearKeys();
		// Created lazily with [1]=-1, meaning no pending key question.
		if(keyMasks==null){
			(keyMasks=new int[4])[1]=-1;
		}
		confirmed=false;
	}
	public static void startScriptSilently(int script){
		currentScript=script;
		cameraLocked=true;
		scriptCounters[script]=0;
		targetScroll=0;
		autoStart=true;
		if(keyMasks==null){
			(keyMasks=new int[4])[1]=-1;
		}
		confirmed=false;
	}
	private static void clearScriptPause(){
		exitRequested=false;
	}
	public static int indexOfScriptId(int id){
		for(int i=0; i<scriptIds.length; ++i){
			if(scriptIds[i]==id){
				return i;
			}
		}
		return -1;
	}
	private static boolean hasRunningScript(){
		if(exitRequested){
			return false;
		}
		if(scriptCounters!=null){
			for(int i=0; i<scriptCounters.length; ++i){
				if(scriptCounters[i]>=0){
					return true;
				}
			}
		}
		return false;
	}
	private static void runScripts(){
		if(exitRequested){
			return;
		}
		Actor act=null;
		if(isKeyHeld(131072)&&confirmed){
			exitRequested2=true;
		}
		for(int si=0; si<scriptIds.length; ++si){
			if(scriptCounters[si]>=0){
				boolean over=true;
				byte[][] dt=nestedBlocks[si];
				// Post-increment, so the first frame a script runs is time 0.
				short time=scriptCounters[si]++;
				for(int i=0; i<dt.length; ++i){
					int param=-1,param2=-1,param3=-1;
					int paramCount;
					Actor curr=null;
					byte[] d=dt[i];
					if(scriptOffsets[si][i]<d.length-2){
						// d[0] selects the block's target: 2 an existing actor by id, 3 an actor
						// spawned once per key, 1 the camera.
						switch(d[0]){
							case 2:
								final int findId=(d[2]&0xFF)+((d[3]<<8)&0xFF00);
								curr=findSpriteById(findId);
								break;
							case 3:{
									final int factoryId=(d[2]&0xFF)+((d[3]<<8)&0xFF00);
									final short z=(short)factoryId;
									// Packs the factory id above bit 16, the script index from bit
									// 8 and the block index below it, so each block finds the
									// actor it spawned on earlier frames. For example factory 5,
									// script 2, block 1 gives 0x50201; keys stay distinct only
									// while both indexes are below 256.
									final int key=(z<<16)+(si<<8)+i;
									curr=null;
									for(int j=0; j<reserveCount; ++j){
										if(reserveActors[j]!=null&&reserveActors[j].spawnKey==key){
											curr=reserveActors[j];
											break;
										}
									}
									if(curr==null){
										player.spawn(0,z,0,200);
										Actor spawned=Actor.pooledActor;
										Actor.pooledActor=null;
										spawned.spawnKey=key;
										spawned.frozen=false;
										curr=spawned;
										if(reserveCount<maxSprites){
											reserveActors[reserveCount++]=spawned;
										}
									}
								}
								break;
						}
						int off=scriptOffsets[si][i];
						int x=0,y=0;
						short endTime=-1;
						final short startTime=(short)((d[off++]&0xFF)+((d[off++]<<8)&0xFF00));
						int cmdCount=d[off++];
						for(int j=0; j<cmdCount; ++j){
							final byte cmd=d[off++];
							if(cmd>=100){
								// commands from 100 on have a fixed payload length; a negative one stops all scripts this frame
								int pos=off;
								int dx=scriptOffset(cmd);
								// Command 106 runs on every frame up to its start time so that it
								// can poll for a key press; the others fire only on that frame.
								if(time==startTime||cmd==106){
									switch(cmd){
										case 100:
											{
												final int id=(short)((d[pos]&0xFF)+((d[pos+1]<<8)&0xFF00));
												pos+=2;
												final int px=(short)((d[pos]&0xFF)+((d[pos+1]<<8)&0xFF00));
												pos+=2;
												final int py=(short)((d[pos]&0xFF)+((d[pos+1]<<8)&0xFF00));
												final Actor spr=findSpriteById(id);
												spr.moveTo((short)px,(short)py);
												break;
											}
										case 102:
											{
												final int id=(short)((d[pos]&0xFF)+((d[pos+1]<<8)&0xFF00));
												startTrack(id,false);
												break;
											}
										case 103:
											pauseAudio();
											break;
										case 105:
											{
												final int cur=(d[pos]&0xFF)+((d[pos+1]<<8)&0xFF00);
												keyMasks[0]=cur;
												int type=0;
												// type is the index of the highest set bit, for
												// example 32 gives 5; it indexes musicTicks.
												while((cur>>type)>1){
													++type;
												}
												// Widens a single key bit with a second bit from
												// keyToMask, for example 32 becomes 65536|32 =
												// 65568.
												if(keyMasks[0]==32){
													keyMasks[0]=65568;
												}else if(keyMasks[0]==4){
													keyMasks[0]=16388;
												}else if(keyMasks[0]==16){
													keyMasks[0]=4112;
												}else if(keyMasks[0]==64){
													keyMasks[0]=8256;
												}else if(keyMasks[0]==256){
													keyMasks[0]=33024;
												}
												keyMasks[2]=type;
												// keyMasks[1]: -1 no question, 0 waiting, 1 expected
												// key, 2 another key.
												keyMasks[1]=0;
												if(bossSprite==null){
													player.spawn(12,13,musicTicks[type],302);
													bossSprite=Actor.pooledActor;
													bossSprite.frozen=false;
												}
												isLevelReady=true;
												break;
											}
										case 106:
											{
												final int id=(d[pos]&0xFF)+((d[pos+1]<<8)&0xFF00);
												pos+=2;
												final int id2=(d[pos]&0xFF)+((d[pos+1]<<8)&0xFF00);
												// Only the first answer counts, because keyMasks[1]
												// must still be 0. 1020 covers bits 4 to 512, any
												// key other than the expected one.
												if(time<startTime&&isKeyHeld(keyMasks[0])&&keyMasks[1]==0){
													keyMasks[1]=1;
													bossSprite.setFrame(musicTicks[keyMasks[2]]+1);
												}else if(time<startTime&&isKeyHeld(1020)&&keyMasks[1]==0){
													keyMasks[1]=2;
													bossSprite.setFrame(musicTicks[keyMasks[2]]+2);
												}
												// At the start time the choice resolves: id if the
												// expected key was pressed, id2 otherwise, and
												// screen 12 with no branch if neither is set. A
												// negative dx then ends runScripts, because
												// initScripts has just reset every offset.
												if(time==startTime){
													if(keyMasks[1]==1&&id>0){
														initScripts();
														startScript(indexOfScriptId(id));
														keyMasks[0]=0;
														dx=-1;
														break;
													}
													if(keyMasks[1]!=1&&id2>0){
														if(keyMasks[1]==0){
															bossSprite.setFrame(musicTicks[keyMasks[2]]+2);
														}
														initScripts();
														startScript(indexOfScriptId(id2));
														keyMasks[0]=0;
														dx=-1;
														break;
													}
													if(id<=0&&id2<=0){
														if(keyMasks[1]==0){
															setScreen(12);
														}
														bossSprite=null;
														dx=-1;
														break;
													}
												}
												break;
											}
										case 106+1:
											{
												final int id=(d[pos]&0xFF)+((d[pos+1]<<8)&0xFF00);
												pos+=2;
												final int width=(d[pos]&0xFF)+((d[pos+1]<<8)&0xFF00);
												message=getString(1+levelIndex,id);
												messageTime=width;
												break;
											}
									}
								}
								// Returning here skips writing back offsets and the end-of-script
								// checks.
								if(dx<0){
									return;
								}
								off+=dx;
							}else{
								switch(cmd){
									case 11:
									case 12:
									case 21:
									case 31:
									case 41:
										{
											final int px=(short)((d[off++]&0xFF)+((d[off++]<<8)&0xFF00));
											final int py=(short)((d[off++]&0xFF)+((d[off++]<<8)&0xFF00));
											if(time<=startTime){
												x=px;
												y=py;
												if(cmd==12){
													x-=200;
													y-=120;
												}
												// Camera targets are clamped so a 400x240 view stays
												// inside the level. Command 12 first subtracts half
												// of it to center on the point.
												if(cmd==11||cmd==12){
													if(x<0){
														x=0;
													}else if(x>levelWidth-400){
														x=levelWidth-400;
													}
													if(y<0){
														y=0;
													}else if(y>levelHeight-240){
														y=levelHeight-240;
													}
												}
												endTime=startTime;
											}
											// A spawned actor whose block starts at frame 0 is
											// placed directly instead of sliding in.
											if(d[0]==3&&time==0&&startTime==0){
												curr.posX=(short)px;
												curr.posY=(short)py;
											}
											break;
										}
									case 22:
									case 32:
									case 42:
										if(startTime<=time){
											int frame=d[off];
											if(frame<0){
												frame+=256;
											}
											curr.setFrame(frame);
										}
										++off;
										break;
									case 23:
									case 43:
										if(startTime<=time){
											int flags=(d[off]&0xFF)+(((d[off+1])<<8)&0xFF00)+(d[off+2]&0xFF)<<16+(((d[off+3])<<24)&0xFF000000);
											curr.stateFlags|=flags>>16;
											curr.frozen=((curr.stateFlags&1)!=0);
										}
										off+=4;
										break;
									case 24:
									case 44:
										if(startTime<=time){
											int flags=(d[off]&0xFF)+(((d[off+1])<<8)&0xFF00)+(d[off+2]&0xFF)<<16+(((d[off+3])<<24)&0xFF000000);
											curr.stateFlags&=~(flags>>16);
											curr.frozen=(((flags>>16)&1)==0)?curr.frozen:false;
										}
										off+=4;
										break;
									case 34:
									case 35:
									case 36:
										// Falls through to 37-39 after reading an actor id.
										// paramCount is 1, 2 or 3 for 34/37, 35/38 and 36/39; with
										// an actor the parameters are read and ignored.
										final int id=(d[off++]&0xFF)+((d[off++]<<8)&0xFF00);
										act=findSpriteById(id);
									case 37:
									case 38:
									case 39:
										paramCount=(cmd-34)%3+1;
										param=-1;
										param2=-1;
										param3=-1;
										if(paramCount>=1){
											param3=(d[off++]&0xFF)+((d[off++]<<8)&0xFF00);
										}
										if(paramCount>=2){
											param2=(d[off++]&0xFF)+((d[off++]<<8)&0xFF00);
										}
										if(paramCount>=3){
											param=(d[off++]&0xFF)+((d[off++]<<8)&0xFF00);
										}
										if(act!=null){
											// Cleared so the next command does not inherit the
											// actor.
											act=null;
										}else{
											if(startTime!=time){
												break;
											}
											final int paramCount2=paramCount;
											switch(paramCount2){
												case 3:
													switch(param3){
														case 0:
															if(!exitRequested2){
																if(setTextLines(2,1+levelIndex,param2,param)){
																	setScreen(21);
																	exitRequested=true;
																}
															}
															break;
													}
													break;
												case 2:
													switch(param3){
														case 0:
															targetScroll=120;
															break;
														case 1:
															targetScroll=38;
															break;
														case 2:
															targetScroll=0;
															break;
														case 3:
															setScreen(15);
															break;
														case 4:
															setScreen(13);
															break;
													}
													break;
												case 1:
													switch(param3){
														case 4:
															confirmed=true;
															break;
														case 5:
															confirmed=false;
															break;
													}
													break;
											}
											break;
										}
								}
							}
						}
						// The read position advances only once the start time has come. Before
						// that, the same command group is read again every frame.
						if(startTime==time){
							scriptOffsets[si][i]=off;
						}else if(startTime<time){
							scriptOffsets[si][i]=off;
						}
						if(scriptOffsets[si][i]<d.length-2){
							over=false;
						}else if(d[0]==3){
							removeSprite(curr);
						}
						if(endTime>=0){
							if(d[0]==1){
								// Moves 1/(frames left + 1) of the remaining distance each frame,
								// so the target is reached exactly at endTime. For example, 100
								// units away with endTime-time = 4 gives 20 this frame. endTime is
								// only set while time <= startTime, so the divisor is at least 1.
								cameraX+=(x-cameraX)/(endTime-time+1);
								cameraY+=(y-cameraY)/(endTime-time+1);
							}else{
								curr.posX+=(x-curr.posX)/(endTime-time+1);
								curr.posY+=(y-curr.posY)/(endTime-time+1);
								curr.refreshBounds();
							}
						}
					}
				}
				// Every block is exhausted. -2 marks the script finished, and like -1 it is not
				// counted as running.
				if(over){
					final int index=si;
					if(Actor.restartPending){
						Actor.restarted=true;
						Actor.restartPending=false;
						lastMillis=System.currentTimeMillis();
					}
					cameraLocked=false;
					scriptCounters[index]=-2;
					targetScroll=0;
					// Spawned actors are forgotten so the next script spawns its own.
					for(int k=0; k<reserveCount; ++k){
						reserveActors[k]=null;
					}
					reserveCount=0;
					if(Actor.loadPending){
						if(setTextLines(0,0,132,-1)){
							startTrack(23,false);
							setScreen(21);
						}
						Actor.loadPending=false;
					}
				}
			}
		}
	}
	private static int scriptOffset(int cmd){
		return scriptOffsets2[cmd-100];
	}
	private static void loadRecords(){
		recordData=null;
		recordData=readRecord("AC3_GUILD");
		pageSizes=new short[5];
		if(recordData==null){
			recordData=new byte[15];
		}
		for(int i=0; i<15; i+=3){
			// Entries whose third byte is zero keep the default 0.
			if(recordData[i+2]!=0){
				pageSizes[i/3]=(short)(recordData[i]*100+recordData[i+1]);
				deployed[i/3]=recordData[i+2];
			}
		}
	}
	private static void saveRecords(){
		writeRecord("AC3_GUILD",recordData,0,recordData.length);
	}
	private static void resetRecords(){
		recordData=new byte[15];
		pageSizes=new short[5];
		deployed=new byte[5];
		saveRecords();
	}
	private static void packRecords(){
		for(int i=0; i<5; ++i){
			if(deployed[i]!=0){
				// Stored as hundreds and remainder in signed bytes, so a value round-trips only
				// while it is below 12800, for example 1234 as 12 and 34.
				recordData[i*3]=(byte)(pageSizes[i]/100);
				recordData[i*3+1]=(byte)(pageSizes[i]%100);
				recordData[i*3+2]=deployed[i];
			}else{
				recordData[i*3]=(byte)0;
				recordData[i*3+1]=(byte)0;
				recordData[i*3+2]=(byte)0;
			}
		}
	}
	public static void setRecordEntry(final int index,final int amount,final int amount2){
		// An entry is written only the first time; later calls leave it unchanged.
		if(deployed[index]==0){
			pageSizes[index]=(short)(amount+Assets.pageOffsets[amount2]);
			deployed[index]=1;
			packRecords();
			saveRecords();
		}
	}
	private static void accessRecordStore(boolean write){
		try{
			RecordStore store=RecordStore.openRecordStore("ac.sav",true);
			int num=store.getNumRecords();
			// Everything lives in record 1 as 512 bytes. A read with no record leaves saveData as
			// it was.
			if(num>0){
				if(write){
					store.setRecord(1,saveData,0,512);
				}else{
					store.getRecord(1,saveData,0);
				}
			}else if(write){
				store.addRecord(saveData,0,512);
			}else{
				store.closeRecordStore();
				return;
			}
			store.closeRecordStore();
		}catch(Exception ex){
		}
	}
	public static boolean isFlagClear(int id){
		if((flags&id)==0){
			return true;
		}
		return false;
	}
	public static void setFlag(int id){
		// Only the low 8 bits are kept, so higher bits of id are never set.
		flags|=id&0xFF;
	}
	private static int keyToMask(final int key){
		// Negative key codes map like their positive counterparts; unknown keys give 0.
		switch(Math.abs(key)){
			case 1:
				return 16384;
			case 2:
				return 32768;
			case 3:
				return 4096;
			case 4:
				return 8192;
			case 5:
				return 65536;
			case 6:
				return 262144;
			case 7:
				return 131072;
			case 35:
				return 1024;
			case 42:
				return 2048;
			case 48:
				return 1;
			case 49:
				return 2;
			case 50:
				return 4;
			case 51:
				return 8;
			case 52:
				return 16;
			case 53:
				return 32;
			case 54:
				return 64;
			case 55:
				return 128;
			case 56:
				return 256;
			case 57:
				return 512;
		}
		return 0;
	}
	private static void updateEventCounters(){
		if(currentEvents!=0){
			lastEvents=currentEvents;
			eventRun=0;
		}
		++eventRun;
		// jumpSpeed counts consecutive frames with the same non-zero value, starting at 0.
		// eventRun counts frames since currentEvents was last non-zero.
		if(keysJustPressed!=currentKind){
			jumpSpeed=-1;
		}
		if(keysJustPressed!=0){
			++jumpSpeed;
		}
		keysJustPressed=currentKind;
		currentEvents=keysPressed;
		keysLatched=keysReleased;
		keysPressed=0;
		keysReleased=0;
	}
}
