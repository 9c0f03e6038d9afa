import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameTables
{
	public static byte difficulty;
	public static byte chapter;
	public static byte actorCount;
	public byte fadeStep;
	public static byte itemSlotCount;
	public static byte bulletCount;
	public static byte animFrame2;
	public static byte frameCount2;
	public static byte levelIndex;
	public static byte livesLeft;
	public static byte blockPushCount;	 //推动箱子的次数
	public static byte actionCount;
	public static Sprite backgroundSprite;
	public static byte[] flagTable;
	public static byte[] decodeIndex;
	public static short[] tileData;	 //地图上每个格子的数据
	public static short currentRoom;
	public static int distanceToWall;
	public static byte[] itemTable;
	public static Actor[] actors;
	public static byte gameState;
	public static SpriteCell[] items;
	public static Graphics[] frameGraphics;	 //图层
	public static short[] itemSlots;
	public static byte bonusLevel;	 //角色拥有的命数
	public static short currentPos;	 //当前格子编号
	public static byte facing;	 //用户控制的方向
	public static byte fallCounter;
	public static int cursorX;
	public static short attackValue;
	public static byte carrying;
	public static byte holdTimer;
	public static short heroIndex;
	public static byte cameraMode;
	public static short[] bagSlots;
	public static int prevCameraX;	 //记录上一次主角移动的坐标值
	public static int prevCameraY;
	public static int cameraX;
	public static int cameraY;
	public static int cameraOffset;
	public static byte[] encodedKeys;
	public static byte[] cellInfo;
	public static String msgFail;
	public static String helpText;
	public static String errorText;
	public static String dialogText;
	public static byte messageId;
	public static Block[] blocks;	 //道具盒子
	public static byte cheatFlag;
	public static short energyLevel;
	public static short maxEnergy;
	public static int[] drawCommands;	 //绘图命令
	public static byte drawCount;	 //绘图命令数量
	public static short blockedCell;
	public static short ammoCount;
	public static int screenHeight;
	public static int screenWidth;
	private byte dialogIndex;
	public static int frameCount;
	public static byte hudVisible;
	public static byte combatFlag;

	public boolean introDone;

	 String[][] dialogLines= new String[][] {
	new String[] { "checkpoint loaded", "任务失败..." }, new String[] { "Press any key", "按任意键" },
	new String[] { "I need a key", "需要钥匙" }, new String[] { "wrong key", "钥匙错误" },
	new String[] { "I need a hammer", "需要铁锤" }, new String[] { "let there be light", "确保明亮" },
	new String[] { "the monster LIVES", "妖怪增加" }, new String[] { "checkpoint reached", "开启" },
	new String[] { "Menu", "退出游戏" }, new String[] { "Continue", "继续游戏" }, new String[] { "Reset Room", "房间初始化" },
	new String[] { "I can't leap", "不能跳跃" }, new String[] { "make the monster live", "使怪物复活" } };

	private boolean debugFlag=false;

	String helpText2= "按：3、7、1、9数字键分别是上下左右移动游戏中的箱子等障碍可以作为道具来移动，按键0使用钥匙，移动方法：走到障碍前面，按方向键，物品随人物方向移动。冰块：推动后直线长距离运动。木箱：推动后直线一格移动。钥匙：打开上锁的屋子。目标：找齐屋子中央人物零件！利用你的智慧充分发挥物品的作用，利用一切能利用的障碍去挑战迷宫吧！ ";

	String creditText= "示例软件公司|www.company.example|客服电话及邮箱|000-0000000|service@company.example|";
	private boolean loadPending=true;
	int loadStage=0;
	int frameLimit=30;
	int loadSubStep=0;
	boolean isLoaded;

	public GameCanvas()
	{
		this.isLoaded=true;
		setFullScreenMode(true);
		screenWidth=240;
		screenHeight=320;
		try
		{
			loadImages();
			return;
		}
		catch(Exception exception)
		{
			return;
		}
	}

	private static void drawSprite(Graphics g, Sprite sprite, int index, int armId, int x, int y, int align, int trans)
	{
		if(sprite.loadOnDemand)
		{
			System.gc();
			Image image=null;
			try
			{
				String path;
				// Each frame is its own file, imagePath + index + ".png", and is loaded at draw
				// time with a collection before and after.
				image=Image.createImage(path=(new StringBuffer()).append(sprite.imagePath).append(index).append(".png").toString().toString());
			}
			catch(Exception exception) { }
			g.drawImage(image, x, y, align);
			System.gc();
			return;
		}
		short w,h;
		int srcX, srcY;
		// Two entries mean a uniform grid of w by h frames. Otherwise each frame has 4 shorts: w,
		// h, srcX, srcY. In a row-major grid, an image 96 wide with w 32 has 3 columns, so index 4
		// is drawn from (32, h).
		if(sprite.frameInfo.length <= 2)
		{
			w=sprite.frameInfo[0];
			h=sprite.frameInfo[1];
			if(!sprite.columnMajor)
			{
				int cols=sprite.images[armId].getWidth() / w;
				srcX=(index % cols) * w;
				srcY=(index / cols) * h;
			}
			else
			{
				int rows=sprite.images[armId].getHeight() / h;
				srcX=(index / rows) * w;
				srcY=(index % rows) * h;
			}
		}
		else
		{
			w=sprite.frameInfo[index * 4 + 0];
			h=sprite.frameInfo[index * 4 + 1];
			srcX=sprite.frameInfo[index * 4 + 2];
			srcY=sprite.frameInfo[index * 4 + 3];
		}
		// Frames can run past the bottom of one image into the next. The loop subtracts the
		// current image's height before armId advances. With images 100 high, srcY 250 ends at
		// armId + 2 and srcY 50.
		for(; srcY >= sprite.images[armId].getHeight();
			srcY -= sprite.images[armId++].getHeight()) ;
		g.drawRegion(sprite.images[armId], srcX, srcY, w, h, trans, x, y, align);
	}

	private static void addRenderRecord(int kind, int worldX, int worldY, int spriteId, int frameId, int flags, int insertAt)
	{
		// 每条记录占6个int，先把insertAt之后的记录后移一条
		int shiftCount=(drawCount - insertAt) * 6;
		int src;
		int dst=(src=drawCount * 6 - 1) + 6;
		for(int step=0; step < shiftCount; step++)
			drawCommands[dst--]=drawCommands[src--];
		// After the shift src equals insertAt * 6 - 1, so src + 1 is the first int of the freed
		// record.
		drawCommands[src + 1]=kind;
		// Minus binds tighter than the shift, so this is (worldX - worldY) >> 7 and the next is
		// (worldX + worldY) >> 8. For example worldX 1408 and worldY 0 give x 11 and y 5.
		drawCommands[src + 2]=worldX - worldY >> 7;
		drawCommands[src + 3]=worldX + worldY >> 8;
		drawCommands[src + 4]=spriteId;
		drawCommands[src + 5]=frameId;
		drawCommands[src + 6]=flags;
		drawCount++;
	}

	private void updateFrame()
	{
		if(cameraMode != 7)
			if(cameraMode == 5)
			{
				combatFlag--;
				if(combatFlag == 0)
				{
					cameraMode=7;
					setLevelMode((byte)127);
				}
			}
			else if(cameraMode == 8)
			{
				// Mode 8 advances only on even frames and vibrates at frame 8.
				if(frameCount % 2 == 0)
				{
					animFrame2++;
					if(animFrame2 == frameCount2 + 1)
					{
						currentRoom=32767;
						if(bonusLevel <= 0)
						{
							messageId=14;
							playSound(helpText);
							return;
						}
						ammoCount=1;
						return;
					}
					if(animFrame2 == 8)
						vibrate2(200);
				}
				return;
			}
			else if(cameraMode == 9)
			{
				animFrame2++;
				if(animFrame2 == frameCount2 + 1)
				{
					currentRoom=32767;
					if(bonusLevel <= 0)
					{
						messageId=14;
						playSound(helpText);
						return;
					}
					ammoCount=1;
				}
				return;
			}
		attackValue=(short)frameSequences[levelIndex][animFrame2];
		animFrame2++;
		if(animFrame2 == frameCount2)
			if(livesLeft == 1)
				animFrame2=(byte)(frameCount2 - 1);
			else
				animFrame2=0;
	}

	public static short getTileAttribute(int aIndex)
	{
		short high;
		// Each cell has 3 bytes. The result is 12 bits: the low nibble of byte 2 above byte 0, so
		// bytes 0x34 and 0x?5 give 0x534, in the range 0..4095.
		short value=(short)((high=(short)((cellInfo[aIndex * 3 + 2] & 0xf) << 8)) | (short)(cellInfo[aIndex * 3] & 0xff));
		return value;
	}

	private void setGameState(byte state)
	{
		System.gc();
		frameCount=0;
		// 127 means advance along the chain 6 to 2, 2 to 1, 1 to 4 and 7 to 1. Other states stay
		// as they are.
		if(state != 127)
			gameState=state;
		else
		{
			if(gameState == 6)
				gameState=2;
			else if(gameState == 2)
			{
				gameState=1;
				dialogIndex=0;
			}
			else if(gameState == 1)
			{
				if(dialogText != null)
				{
					MainClass.stopPlayer();
					dialogText=null;
				}
				gameState=4;
			}
			else if(gameState == 7)
			{
				gameState=1;
				dialogIndex=0;
			}
		}
		handleState();
	}

	private void checkTileEvents()
	{
		short tileType=getTileType(cameraOffset, heroIndex, 0);
		short upperType=getTileType(cameraOffset, heroIndex, 1408);
		if(carrying == 0)
		{
			// 32767 is the no-floor marker. The move is undone by restoring the previous position.
			if(getTileMinDistance(currentPos) == 32767)
			{
				cameraX=prevCameraX;
				cameraY=prevCameraY;
				return;
			}
		}
		else if(carrying == 1)
			if(tileType == 4)
			{
				playSound(msgFail);
				cameraMode=8;
				// Rooms are 2816 units on an 8-wide grid, so pos 10 puts the camera at (5632,
				// 2816).
				cameraX=currentPos % 8 * 2816;
				cameraY=currentPos / 8 * 2816;
				frameCount2=12;
				animFrame2=0;
				cheatFlag=0;
				bonusLevel--;
				updateSlotTargets();
				return;
			}
			else if(tileType == 5)
			{
				playSound(msgFail);
				setLevelMode((byte)6);
				cameraMode=9;
				frameCount2=16;
				animFrame2=0;
				cheatFlag=0;
				bonusLevel--;
				updateSlotTargets();
				return;
			}
			else if(tileType == 3)
			{
				// Element 4 of a 5-short cell record packs maxEnergy in bits 8..15, energyLevel in
				// bits 0..6 and the lock flag in bit 7.
				maxEnergy=(short)(tileData[heroIndex * 5 + 4] >> 8 & 0xff);
				energyLevel=(short)(tileData[heroIndex * 5 + 4] & 127);
				if(currentRoom == maxEnergy)
					currentRoom=32767;
				ammoCount=1;
				copyPoints();
				return;
			}
			else if(upperType == 12)
			{
				byte shift=getTileBlocking(cameraOffset, heroIndex, 1408);
				// currentPos counts cells in an 8-wide grid. This maps it to the doubled 16-wide
				// grid: pos 10 gives col 4, row 2, cell 36.
				int col=currentPos % 8 * 2;
				int row=currentPos / 8 * 2;
				int value;
				short cell=(short)(row * 16 + col);
				if((value=tileData[cell * 5 + 4] >> shift) == 12)
				{
					value--;
					tileData[cell * 5 + 4]=(short)(value << shift);
				}
				return;
			}
			else if(tileType == 10)
			{
				flagTable[getWallType(cameraOffset, heroIndex, 0)]=1;
				return;
			}
			else if(tileType == 1)
			{
				short newMax=(short)(tileData[heroIndex * 5 + 4] >> 8 & 0xff);
				short newLevel=(short)(tileData[heroIndex * 5 + 4] & 127);
				short locked=(short)((byte)(tileData[heroIndex * 5 + 4] & 128));
				short entry=(short)(-(tileData[heroIndex * 5 + 4] + 1));
				// With bit 15 set the field is -(entry + 1) into 3-byte rows of itemTable, so -1
				// is row 0 and -3 is row 2.
				if((tileData[heroIndex * 5 + 4] & 0x8000) != 0)
				{
					newMax=(short)itemTable[entry * 3 + 1];
					newLevel=(short)(itemTable[entry * 3 + 2] & 127);
					locked=(short)(itemTable[entry * 3 + 2] >> 7 & 1);
				}
				if(locked != 0)
				{
					cameraX=prevCameraX;
					cameraY=prevCameraY;
					return;
				}
				maxEnergy=newMax;
				energyLevel=newLevel;
				if(currentRoom == maxEnergy)
					currentRoom=32767;
				ammoCount=1;
				copyPoints();
			}
	}

	private boolean checkItemPickup()
	{
		boolean pickedUp=false;
		for(int slot=0; slot < itemSlotCount; slot++)
			if(blockedCell == 0 && itemSlots[slot] != 32767 && cameraOffset == items[itemSlots[slot]].elevation && currentPos == items[itemSlots[slot]].cell)
			{
				byte kind=items[itemSlots[slot]].kind;
				int bagIndex=127;
				if(kind == 8 || kind == 16 || kind == 15)
					bagIndex=0;
				else if(kind == 14)
					bagIndex=1;
				if(bagIndex != 127)
				{
					// 32767 marks an empty slot. If the bag is full, pickups stay blocked at this
					// cell through blockedCell.
					if(bagSlots[bagIndex] == 32767)
					{
						bagSlots[bagIndex]=itemSlots[slot];
						items[itemSlots[slot]].restoreTiles();
						itemSlots[slot]=32767;
						actionCount=(byte)(bagIndex | 0xe);
						hudVisible=1;
						pickedUp=true;
						if(bagIndex == 1)
							cheatFlag=1;
						playSound(errorText);
						break;
					}
					messageId=22;
					blockedCell=currentPos;
					break;
				}
			}
		return pickedUp;
	}

	private void tryMoveByDirection()
	{
		if(facing == 2)
		{
			// The two probe points sit half a cell (704) ahead of the hero, one on each side of
			// its leading edge.
			tryStep((short)1, (short)0);
			tryMoveAll((short)704, (short)-704, (short)704, (short)704);
			return;
		}
		if(facing == 1)
		{
			tryStep((short)-1, (short)0);
			tryMoveAll((short)-704, (short)-704, (short)-704, (short)704);
			return;
		}
		if(facing == 3)
		{
			tryStep((short)0, (short)-1);
			tryMoveAll((short)-704, (short)-704, (short)704, (short)-704);
			return;
		}
		if(facing == 4)
		{
			tryStep((short)0, (short)1);
			tryMoveAll((short)-704, (short)704, (short)704, (short)704);
		}
	}

	private void checkActorTriggers()
	{
		int found=0;
		for(int actorIdx=0; actorIdx < actorCount; actorIdx++)
		{
			if(actors[actorIdx].active == 0 || actors[actorIdx].cell != currentPos)
				continue;
			boolean hit=true;
			if(actors[actorIdx].mode == 0)
			{
				// Mode 0 actors hit only in phases 1 to 3. Other actors hit when their elevation
				// lies within cameraOffset to cameraOffset + 7040.
				if(actors[actorIdx].phase == 0 || actors[actorIdx].phase > 3)
					hit=false;
			}
			else if(actors[actorIdx].elevation < cameraOffset || actors[actorIdx].elevation > cameraOffset + 7040)
				hit=false;
			if(hit != true)
				continue;
			found=1;
			break;
		}
		if(found == 1)
		{
			playSound(msgFail);
			setLevelMode((byte)6);
			cameraMode=9;
			frameCount2=16;
			animFrame2=0;
			cheatFlag=0;
			bonusLevel--;
			updateSlotTargets();
		}
	}

	private void updatePosition()
	{
		cursorX=tileData[heroIndex * 5];
		if(holdTimer == 0)
			cursorX=getTileMinDistance(currentPos);
		if(combatFlag > 7)
			cameraOffset += 1571 - 110 * (14 - combatFlag);
		else if(cameraOffset > cursorX)
		{
			// Falling speed grows by 110 per frame from 801 and is clamped at the floor. Landing
			// sets carrying to 1.
			cameraOffset -= 801 + fallCounter * 110;
			if(cameraOffset < cursorX)
				cameraOffset=cursorX;
			fallCounter++;
			carrying=0;
		}
		else
		{
			cameraOffset=cursorX;
			combatFlag=0;
			if(cameraMode == 5)
				combatFlag=1;
			fallCounter=0;
			carrying=1;
		}
		boolean pickedUp;
		if((pickedUp=checkItemPickup()) != true)
			checkTileEvents();
	}

	private void tryStep(short dx, short dy)
	{
		if(cameraMode == 5)
			return;
		short blockIndex;
		if((blockIndex=findBlockAt((short)computeRoomIndex((short)(704 * dx), (short)(704 * dy)), cameraOffset)) != 32767)
		{
			if(blocks[blockIndex].canPush(facing))
			{
				// A block moves only after 5 pushes in a row. Each try moves the hero back 314 so
				// it does not walk into the block, and the count resets when nothing can be
				// pushed.
				blockPushCount++;
				if(blockPushCount >= 5)
				{
					blocks[blockIndex].push(facing);
					blockPushCount=0;
				}
				cameraX -= 314 * dx;
				cameraY -= 314 * dy;
				return;
			}
			blockPushCount=0;
			return;
		}
		blockPushCount=0;
	}

	private static byte getZoneCode(int aIndex, byte aZoneType)
	{
		int zone=127;
		int edge=computeEdgeDistance(aIndex, aZoneType);
		if(cameraOffset >= edge)
			if(cameraOffset + 7040 < distanceToWall)
				zone=0;
			else
			{
				int maxHeight=getTileMaxHeight(aIndex);
				if(cameraOffset >= maxHeight)
					zone=1;
			}
		return (byte)zone;
	}

	private static short findBlockAt(short cell, int elevation)
	{
		short found=32767;
		for(int idx=0; idx < bulletCount; idx++)
		{
			if(blocks[idx].active == 0 || cell != blocks[idx].cell || elevation != blocks[idx].elevation)
				continue;
			found=(short)idx;
			break;
		}

		return found;
	}

	private void tryMoveAll(short x1, short y1, short x2, short y2)
	{
		int reach=2816;
		if(cameraMode == 5)
			reach=1;
		int firstTile=computeTileIndex(x1, y1);
		int firstRoom=computeRoomIndex(x1, y1);
		int firstGap=0x7fffffff;
		if(firstTile != -1)
		{
			firstGap=tileData[firstTile * 5] - cameraOffset;
			if(getZoneCode(firstRoom, (byte)0) == 0 && cameraMode != 5)
				firstGap=0;
		}
		int secondTile=computeTileIndex(x2, y2);
		int secondRoom=computeRoomIndex(x2, y2);
		int secondGap=0x7fffffff;
		if(secondTile != -1)
		{
			secondGap=tileData[secondTile * 5] - cameraOffset;
			if(getZoneCode(secondRoom, (byte)0) == 0 && cameraMode != 5)
				secondGap=0;
		}
		// A side is passable when its floor is no more than reach above the hero, or when its zone
		// code is 0. If one side is blocked, the hero slides past that cell. If both are blocked,
		// snapToCell(-1) only undoes the move.
		if((firstTile != -1 && firstGap <= reach) || (secondTile != -1 && secondGap <= reach))
		{
			if(firstTile != -1 && firstGap <= reach)
			{
				if(secondTile == -1 || secondGap > reach)
					snapToCell(secondTile);
				return;
			}
			snapToCell(firstTile);
			return;
		}
		snapToCell(-1);
	}

	private static void snapToCell(int index)
	{
		// Cells are 1408 units on a 16-wide grid and the target is the cell centre: index 17 gives
		// (2112, 2112).
		int x=index % 16 * 1408 + 704;
		int y=index / 16 * 1408 + 704;
		int deltaX=cameraX - x;
		int deltaY=cameraY - y;
		if(facing == 2 || facing == 1)
		{
			// The cross axis moves 314 units away from the blocked centre. With index -1 only the
			// move along the axis is undone.
			if(index != -1)
				if(deltaY < 0)
					cameraY -= 314;
				else
					cameraY += 314;
			cameraX=prevCameraX;
		}
		else if(facing == 3 || facing == 4)
		{
			if(index != -1)
				if(deltaX < 0)
					cameraX -= 314;
				else
					cameraX += 314;
			cameraY=prevCameraY;
		}
	}

	private void buildTileGrid()
	{
		int[] slots=new int[54];
		for(int i=0; i < 54; i++)
			slots[i]=255;
		int used=0;
		for(int keyIdx=0; keyIdx < 54; keyIdx++)
		{
			int slot;
			// Bit 7 of a key marks a mirrored tile, drawn with trans 2. Byte keys are
			// sign-extended, so they never equal the 255 empty marker.
			byte key=encodedKeys[keyIdx];
			int flipBit=key & 0x80;
			int seen=0;
			slot=0;
			for(; slot < used && slots[slot] != 255; slot++)
				if(slots[slot] == key)
				{
					seen=1;
					break;
				}

			if(seen == 0)
			{
				slots[slot]=key;
				used++;
				// Some keys take a companion tile in the next slot, keeping the key's mirror bit.
				// A match in tileLinks adds one more linked tile.
				if((key & 0x7f) == 16)
				{
					slots[used]=(byte)(60 | flipBit);
					used++;
				}
				else if((key & 0x7f) == 17)
				{
					slots[used]=(byte)(61 | flipBit);
					used++;
				}
				else if((key & 0x7f) == 23)
				{
					slots[used]=(byte)(62 | flipBit);
					used++;
				}
				else if((key & 0x7f) == 65)
				{
					slots[used]=(byte)(66 | flipBit);
					used++;
				}
				for(int pair=0; pair < 14; pair++)
				{
					if(key != tileLinks[pair * 2])
						continue;
					slots[used]=tileLinks[pair * 2 + 1];
					used++;
					break;
				}

			}
			// Each key maps to the slot of its first occurrence. frameGraphics needs one entry per
			// used slot.
			decodeIndex[keyIdx]=(byte)slot;
		}

		for(int idx=0; idx < used; idx++)
		{
			byte tile=(byte)(slots[idx] & 0x7f);
			int trans=0;
			if((slots[idx] & 0x80) != 0)
				trans=2;
			drawFrame(frameGraphics[idx], backgroundSprite, tile, 0, 0, 20, trans);
		}

		Object obj=null;
	}

}
