import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameTables
{
    public static byte menuSelection;
    public static byte configFlag;
    public static byte actorCount;
    public byte fadeStep;
    public static byte itemSlotCount;
    public static byte bulletCount;
    public static byte statusFlag;
    public static byte extraFlag;
    public static byte[] backgroundData;
    public static Sprite backgroundSprite;
    public static byte[] objectData;
    private byte inputFlagC;
    private byte inputFlagB;
    private byte inputFlagD;
    private byte inputFlagA;
    public static byte[] flagTable;
    public static Sprite actorList;
    public static short offsetX;
    public static short offsetY;
    public static short viewX;
    public static short viewY;
    public static byte[] decodeIndex;
    public static short[] tileData;
    public static Sprite deathSprite;
    public static byte[] itemTable;
    public static byte[] audioBuffer;
    public static byte[] pieExtra;
    public static Sprite confirmMenu;
    public static Actor[] actors;
    public static byte fontHeight;
    public static byte[] charWidths;
    public static byte[] heroSlots;
    public static byte gameState;
    public static Item[] items;
    public static Image[] objectImages;
    public static short[] itemSlots;
    private int pendingKey;
    public static int[] hitBoxes;
    public static byte bonusLives;
    public static short currentPos;
    public static short lastPos;
    public static short cameraSpeed;
    public static byte facing;
    public static byte holdTimer;
    public static short heroIndex;
    public static byte cameraMode;
    public static Sprite frankenSprite;
    public static short[] bagSlots;
    public static short[] enemyY;
    public static int prevCameraX;
    public static int prevCameraY;
    public static int cameraX;
    public static int cameraY;
    public static int cameraOffset;
    public static byte[] encodedKeys;
    public static byte[] cellInfo;
    public static String dialogText;
    public static Block[] blocks;
    public static short energyLevel;
    private byte fadeTimer;
    public static short maxEnergy;
    public static int objectCount;
    public static int[] objectOffsets;
    public static short cameraBias;
    public static int[] drawCommands;
    public static byte drawCount;
    public static short blockedCell;
    public static int screenHeight;
    public static int screenWidth;
    public static Sprite inventoryMenu;
    public static Sprite cursorSprite;
    private byte dialogIndex;
    public static int frameCount;
    private String currentName;
    public static byte hudVisible;
    static Image itemIcon;
    static Image arrowImage;
    static Image fontImage;
    static Image coinIcon;
    static Image digit1Image;
    String helpText2;
    HelpPanel helpPanel;
    String creditText;
    private boolean isLoading;
    int gameTimer;
    private int resourceMark;

    protected final synchronized void keyPressed(int keyCode)
    {        
        // Key -7 outside state 1, and -5 unless in state 4 with menuSelection 0, is stored raw;
        // every other key is translated below.
        if (keyCode == -7 && gameState != 1 || keyCode == -5 && (gameState != 4 || menuSelection != 0))
        {
            pendingKey = keyCode;
            if (gameState != 1 && gameState != 9)
            {
	            if (gameState == 7 || gameState == 3)
	            {
	                // In states 7 and 3, after the first frame, the key starts the fade (fadeTimer
	                // 127) instead of being kept.
	                if (frameCount > 1)
	                {
	                    fadeTimer = 127;
	                    pendingKey = 0;
	                    return;
	                }
	            }
            }
        }
        else
        {
            // States 6 and 15 receive raw key codes.
            if (gameState == 6 || gameState == 15)
            {
            	pendingKey = keyCode;
            	return;
            }
            if (keyCode == -6 && gameState == 4)
            {
				gameTimer = 3;
				return;
            }
            // Game actions UP, DOWN, LEFT and RIGHT and their alternate codes map to the keypad
            // codes of 2, 8, 4 and 6. Only the latest direction flag stays set, so keyReleased
            // knows which one is held.
            if (keyCode == getKeyCode(1) || keyCode == MainClass.cellWidthB)
            {
                pendingKey = 50;
                inputFlagA = 1;
                inputFlagB = inputFlagC = inputFlagD = 0;
            }
            else if (keyCode == getKeyCode(6) || keyCode == MainClass.iconX)
            {
                pendingKey = 56;
                inputFlagC = 1;
                inputFlagB = inputFlagA = inputFlagD = 0;
            }
            else if (keyCode == getKeyCode(2) || keyCode == MainClass.cellWidthA)
            {
                pendingKey = 52;
                inputFlagB = 1;
                inputFlagA = inputFlagC = inputFlagD = 0;
            }
            else if (keyCode == getKeyCode(5) || keyCode == MainClass.iconY)
            {
            	pendingKey = 54;
                inputFlagD = 1;
                inputFlagA = inputFlagB = inputFlagC = 0;
            }
            else if (keyCode == MainClass.cellHeightA || keyCode == MainClass.cellHeightB || keyCode == -5)
            {
				// 53 and 48 are the keypad codes of 5 and 0. They set no held flag, so releasing
				// them does not clear pendingKey.
				pendingKey = 53;
            }
            else if (keyCode == MainClass.originX || keyCode == MainClass.originY)
            {
                pendingKey = 48;
            }
            if (menuSelection == 0 && frameCount > 3 && (gameState == 6 || gameState == 7))
            {
                fadeTimer = 127;
                pendingKey = 0;
            }
        }
    }

    /**
     * Only in state 4. Releasing a direction clears pendingKey only if that direction is the
     * flagged one, so letting go of an earlier key does not cancel a newer press.
     */
    protected final synchronized void keyReleased(int keyCode)
    {
        if (gameState != 4)
        {
            return;
        }
        if ((keyCode == getKeyCode(1) || keyCode == MainClass.cellWidthB) && inputFlagA != 0)
        {
			inputFlagA = 0;
			pendingKey = 0;
			return;
        }
        if ((keyCode == getKeyCode(6) || keyCode == MainClass.iconX) && inputFlagC != 0)
        {
			inputFlagC = 0;
			pendingKey = 0;
			return;
        }
        if ((keyCode == getKeyCode(2) || keyCode == MainClass.cellWidthA) && inputFlagB != 0)
        {
			inputFlagB = 0;
			pendingKey = 0;
			return;
        }
        if ((keyCode == getKeyCode(5) || keyCode == MainClass.iconY) && inputFlagD != 0)
        {
			inputFlagD = 0;
			pendingKey = 0;
        }
    }
		   
    private void loadObjectLayout()
    {
        byte room = 0;
        while (room < 68)
        {
            int pos = offsetOfRoom(room) + 2;
            byte max = charWidths[pos++];     // número de objetos
            // Copies the room record after its count byte: 3 bytes per object followed by 36 more.
            // Byte i*3+1 is the object's cell and the high nibble of byte i*3+2 its rotation.
            for (int i = 0; i < max * 3 + 36; i++)
            {
                cellInfo[i] = charWidths[pos + i];
            }
            for (byte i = 0; i < max; i++)
            {
				boolean item = false;
                short index = getTileAttribute(i);
                byte group;
                // audioBuffer holds 4 bytes per piece, with the group in byte 0. Groups 8, 14, 15,
                // 16 and 17 become Items in the first inactive of the 40 slots; when all 40 are
                // active the object is dropped.
                if ((group = audioBuffer[index * 4]) == 8 || group == 16 || group == 14 || group == 15 || group == 17)
                {
                    byte rot = 0;
                    // The byte packs row*8+col; this turns it into the top-left index of a 2x2
                    // block in the 16-wide tile grid. Example: 19 is row 2, col 3, giving 35 and
                    // then 70 = 2*32 + 3*2.
                    short cell = (short)(cellInfo[i * 3 + 1] / 8 * 16 + cellInfo[i * 3 + 1] % 8);
                    cell *= 2;
                    rot = (byte)(cellInfo[i * 3 + 2] >> 4 & 15);
                    for (byte j = 0; j < 40; ++j)
					{
                        if (items[j].active == 0)
                        {
                            items[j].init(cell, audioBuffer[index * 4 + 1], index, rot, (short)room);
                            break;
                        }
                    }

                }
                else if (group == 1 && (audioBuffer[index * 4 + 2] & 0x80) != 0)
                {
					// Group 1 pieces with bit 7 of byte 2 set are recorded once in itemTable, 3
					// bytes per entry, up to 20 entries; 127 in an entry's first byte marks the
					// end of the used entries.
					byte it = 0;
					// Buscar hasta el marcador de fin (127); salir si la entrada ya existe
                    while (it < 20 && itemTable[it * 3] != 127)
						// Comprobación de que los datos son los mismos
						if ((itemTable[it * 3] != group || itemTable[it * 3 + 1] != audioBuffer[index * 4 + 1] || itemTable[it * 3 + 2] != audioBuffer[index * 4 + 2]))
                        {	
							++it;
                        }
                        else
                        {
                            item = true;
                            break;
                        }
                    if (!item)
                    {
                        itemTable[it * 3] = (byte)group;
                        itemTable[it * 3 + 1] = audioBuffer[index * 4 + 1];
                        itemTable[it * 3 + 2] = audioBuffer[index * 4 + 2];
                    }                   
                }
            }
            ++room;
        }
    }

    /**
     * 32767 means empty. When a target empties, the previous item becomes active again; when it
     * changes, the old item is reactivated and the new one deactivated, so bagSlots mirrors enemyY
     * afterwards.
     */
    private static void updateSlotTargets()
    {
        for (int i = 0; i < 2; ++i)
		{
            if (enemyY[i] == 32767)
            {
                if (bagSlots[i] != 32767)
				{
					items[bagSlots[i]].active = 1;
                    bagSlots[i] = 32767;
                }
            }
            else if (enemyY[i] != bagSlots[i])
            {
                if (bagSlots[i] != 32767)
				{
					items[(int)bagSlots[i]].active = 1;
				}
                items[(int)enemyY[i]].active = 0;
                bagSlots[i] = enemyY[i];
            }
        }
        hudVisible = 1;
    }

    private static void restoreSavedState()
    {
        // Each item takes 6 shorts: the active flag, then the five init arguments. Entries whose
        // third argument is 32767 are skipped and keep their current state.
        for (int i = 0; i < 40; ++i)
        {
            if (MainClass.instance.stateShorts[i * 6 + 3] != 32767)
            {
                items[i].init(MainClass.instance.stateShorts[i * 6 + 1], MainClass.instance.stateShorts[i * 6 + 2], MainClass.instance.stateShorts[i * 6 + 3], MainClass.instance.stateShorts[i * 6 + 4], MainClass.instance.stateShorts[i * 6 + 5]);
                items[i].active = (byte)MainClass.instance.stateShorts[i * 6];
            }
        }
        for (int i = 0; i < 6; ++i)
		{
			heroSlots[i] = MainClass.instance.itemBytes[i];
		}
        for (int i = 0; i < 60; ++i)
		{
			itemTable[i] = MainClass.instance.flagBytes[i];
		}
        for (int i = 0; i < 2; ++i)
		{
			bagSlots[i] = MainClass.instance.scores[i];
		}
        maxEnergy = (short)MainClass.instance.lives;
        energyLevel = (short)MainClass.instance.level;
    }

    /**
     * Called repeatedly; each call runs the step for the current fadeStep and then decrements it,
     * so loading goes from 9 down to 0 with a gc around each step to keep peak memory low. After
     * step 0 fadeStep is -1 and no step runs.
     */
    private void loadStageAssets()
    {
        System.gc();
		// Carga por pasos: fadeStep baja en cada llamada hasta 0
        if (fadeStep == 9)
        {
            MainClass.midiEnabled = false;
            
            // Menu images and texts are released before the large background sprite is allocated.
            itemIcon = null;
			arrowImage = null;
			fontImage = null;
			coinIcon = null;
			digit1Image  = null;
			helpText2 = null;
			creditText  = null;
			currentName = null;
			helpPanel = null;
            
            backgroundSprite = new Sprite(null, "/filmation/r/fondos+", 3658, 0, spriteWidth, spriteHeight, (byte)0, spriteSize);
        }
        else if (fadeStep == 8)
        {
            try
            {
                InputStream dis = loadResource(getClass(), "/filmation/r/obj.bin");
                // obj.bin is little-endian: two bytes of total size, two of element count, two
                // skipped bytes, then one end offset per element except the last. Those offsets
                // count from the file start, so the 2n+4 header bytes are subtracted.
                int i = (dis.read() & 255) + ((dis.read() & 255) << 8);   // i: informa del tamaño total
                int numElements;
                objectCount = numElements = (dis.read() & 255) + ((dis.read() & 255) << 8);// informa del número de elementos
                int offset = 0;
                int dOffset = numElements * 2 + 4;
                objectOffsets = new int[numElements];
                hitBoxes = new int[numElements];
				dis.read();
				dis.read();
				int pos = 0;
                // The do-while reads at least one entry, so the element count must be at least 2.
                do
				{
                    objectOffsets[pos] = offset;
					int elementSize = (dis.read() & 255) + ((dis.read() & 255) << 8);
                    // An element's length is its end offset minus the header minus the data
                    // already consumed. Example: n=3 gives a 10-byte header; end offsets 30 and 55
                    // with total 80 give lengths 20, 25 and 80-10-45 = 25.
                    hitBoxes[pos] = elementSize - dOffset - offset;
                    offset += hitBoxes[pos];
                    ++pos;
                }
                while (pos < numElements - 1);
				// El último no se lee, se calcula a partir del tamaño total
                objectOffsets[pos] = offset;
                hitBoxes[pos] = i - dOffset - offset;
                objectData = new byte[i - dOffset];
                dis.read(objectData);
                objectImages = new Image[numElements];
                dis.close();
            }
            catch (Exception ex)
            {
            }
        }
		// Cargamos las imágenes de objetos 0-19
        else if (fadeStep == 7)
        {
            for (int i = 0; i < 20; ++i)
			{
                try
                {
                	objectImages[i] = Image.createImage("/filmation/r/obj/" + i + ".png");
                }
                catch (Exception ex)
                {
                }
            }
        }
		// Cargamos las imágenes de objetos 20-39
        else if (fadeStep == 6)
        {
            for (int i = 20; i < 40; ++i)
            {
                try
                {
                    objectImages[i] = Image.createImage("/filmation/r/obj/" + i + ".png");
                }
                catch (Exception ex)
                {
                }
            }
        	objectImages[19] = null;
        	objectImages[22] = null;
        }
		// Cargamos las imágenes de objetos 40-51
        else if (fadeStep == 5)
        {
            for (int i = 40; i < 52; ++i)
            {
                try
                {
                    objectImages[i] = Image.createImage("/filmation/r/obj/" + i + ".png");
                }
                catch (Exception ex)
                {
                }
            }
            objectImages[47] = null;
            objectImages[48] = null;
            objectImages[51] = null;
        }
        else if (fadeStep == 4)
        {
            for (int i = 60; i < inputFlagC; ++i)
            {
                try
                {
                    objectImages[i] = Image.createImage("/filmation/r/obj/" + i + ".png");
                }
                catch (Exception ex)
                {
                }
            }
            // Object data and its offset tables are not kept after this step.
            objectData = null;
            objectOffsets = null;
            hitBoxes = null;
        }
		// Cargamos el sprite de muerte
        else if (fadeStep == 3)
        {
            deathSprite = new Sprite(null, "/filmation/r/muerte.png", 143, 0, deathWidth, deathHeight, (byte)0, deathSize);
        }
		// Se cargan los datos de decorado
        else if (fadeStep == 2)
        {
            try
            {
                DataInputStream dis;
                // Repeats until loadResource returns a stream, so dis is non-null after each loop.
                for (dis = null; dis == null;)
				{
                    dis = new DataInputStream(loadResource(getClass(), "/filmation/r/filmationPieHab_map.bin"));
                }
                charWidths = new byte[7092];
                dis.read(charWidths);
                dis.close();
                for (dis = null; dis == null;)
				{
                    dis = new DataInputStream(loadResource(getClass(), "/filmation/r/filmationFondos.bin"));
                }
                backgroundData = new byte[2700];
                dis.read(backgroundData);
                dis.close();
                for (dis = null; dis == null;)
				{
                    dis = new DataInputStream(loadResource(getClass(), "/filmation/r/filmationPie.bin"));
                }
                // This file is read big-endian through DataInputStream, unlike obj.bin: a short
                // piece count with 4 bytes per piece, then a byte count with 2 bytes per extra
                // entry.
                int j = dis.readShort();
				// 4 bytes por pieza
                audioBuffer = new byte[j * 4];
                dis.read(audioBuffer);
                j = dis.readByte();
                pieExtra = new byte[j << 1];
                dis.read(pieExtra);
                dis.close();
            }
            catch (Exception ex)
            {
            }
            // Needs charWidths and audioBuffer, read just above; a read failure is swallowed and
            // the layout still runs.
            loadObjectLayout();
            if (MainClass.instance.bestScore == 0)
			{
				exportState((int)maxEnergy, (int)energyLevel);
			}
            frankenSprite = new Sprite(null, "/filmation/r/franken_t.png", 7, 0, frankenWidth, frankenHeight, (byte)0, frankenSize);
        }
		// Cargamos las sombras, los enemigos y las chispas
        else if (fadeStep == 1)
        {
            cursorSprite = new Sprite(null, "/filmation/r/sombra_t.png", 2, 0, tileWidth, tileHeight, (byte)0, shadowSize);
            confirmMenu = new Sprite(null, "/filmation/r/enemies.png", 14, 0, tileWidth, tileHeight, (byte)0, enemySize);
            actorList = new Sprite(null, "/filmation/r/chispas.png", 3, 0, null, null, (byte)0, sparkSize);
        }
        else if (fadeStep == 0)
        {
			if (isLoading)
			{
            	resetState();
                loadObjectLayout();
				exportState((int)maxEnergy, (int)energyLevel);
			}
        	
            gameTimer = 1;
            // Keys pressed during loading are dropped.
            pendingKey = 0;
        }
        --fadeStep;
        System.gc();
    }

    private static void collectTiles()
    {
        // Walks the 8x8 blocks of the 16-wide grid: each block starts at tay*32 + tax*2 and covers
        // offset, offset+1, offset+16 and offset+17.
        for (int tay = 0, offset = 0; tay < 8; tay++, offset += 16)
        {
            for (int tax = 0; tax < 8; tax++, offset += 2)
            {
				// Busca en el bloque 2x2 la primera celda de tipo 1
                int index = offset;
                short type;
				if ((type = (short)((tileData[index * 5 + 1] >> 8) & 255)) != 1)
				{
					index = offset + 1;
					if ((type = (short)((tileData[index * 5 + 1] >> 8) & 255)) != 1)
					{
						index = offset + 16;
						if ((type = (short)((tileData[index * 5 + 1] >> 8) & 255)) != 1)
						{
							index = offset + 16 + 1;
							type = (short)((tileData[index * 5 + 1] >> 8) & 255);
						}
					}
				}
				if (type != 1)
				{
					continue;
				}
				
				// obtén el elemento para la posición multitile
				short elem = (short)(tileData[index * 5] / 5632);        
				// 5632 is twice the 2816-unit cell size used in buildRenderList. encodedKeys and
				// decodeIndex rows are 6 entries wide, so the camera bias and elem move n by whole
				// rows.
				short m = (short)spriteIndexTable[(tileData[index * 5 + 3] & 255) - 1];
				short n = (short)((short)(m + (-cameraBias / spriteSize[1])*6) - elem*6);
				byte kb = encodedKeys[n];
				byte action = (byte)((tileData[index * 5 + 4] >> 7) & 1);
				// A negative word 4 refers to itemTable entry -(w+1), whose bit 7 of byte 2
				// replaces the cell's own bit. Example: w = -3 selects entry 2, read from
				// itemTable[8].
				if ((tileData[index * 5 + 4] & 32768) != 0)
				{
                    short id = (short)-(tileData[index * 5 + 4] + 1);
					action = (byte)((itemTable[id * 3 + 2] >> 7) & 1);
				}

				int res;
				for (res = 0; res < 14; res++)
				{
					if (kb == tileKeys[res * 2])
					{
						break;
					}
				}

				// Only keys found among the 14 tileKeys pairs with the action bit clear are
				// consumed; the first 12 also clear the entry one row below (n+6).
				if (res < 14 && action == 0)
				{
					decodeIndex[n]++;
					encodedKeys[n] = 0;

					if (res < 12)
					{
						decodeIndex[n + 6]++;
						encodedKeys[n + 6] = 0;
					}
				}
			}
        }
    }

    private static void tickFireTimer()
    {
        if (bonusLives == 0)
        {
            // Fires when frameCount is a multiple of 20 + randomUpTo(20), then counts 8 calls down
            // to 0; a negative value is left unchanged.
            if (frameCount % (20 + randomUpTo(20)) == 0)
            {
				bonusLives = 8;
            }
        }
        else if (bonusLives > 0)
        {
            bonusLives--;
        }
    }

    private static void updateSprites()
    {
        // Only the first actorCount entries are updated.
        for (int i = 0; i < actorCount; i++)
        {
			actors[i].update();      
        }
    }

    private void paintTileGrid()
    {
        for (int tby = 0, offset = 0; tby < 8; tby++, offset += 16)
        {
            for (int tbx = 0; tbx < 8; tbx++, offset += 2)
            {
                addDrawEntry(offset, tby, tbx, 0);
                addDrawEntry(offset, tby, tbx, 1);
            }
        }
    }

    private static void buildRenderList()
    {
        // drawCount is not reset here; entries are appended after any already queued, 6 ints each.
        for (int i = 0; i < itemSlotCount; i++)
        {
            // 32767 marks an empty slot, as in bagSlots, enemyY and stateShorts.
            if (itemSlots[i] != 32767)
            {
                short num;
                if ((num = getTileType(items[itemSlots[i]].tileBase, (int)items[itemSlots[i]].index, 0)) == 10)
                {
                    flagTable[getWallType(items[itemSlots[i]].tileBase, (int)items[itemSlots[i]].index, 0)] = 1;
                }
                // Cell centre in world units: 2816 per cell plus half a cell. The projection is
                // isometric, screen x = (x-y)/128 and screen y = (x+y)/256. Example: cell 9 gives
                // x = y = 4224, screen (0, 33).
                int x = items[itemSlots[i]].cell % 8 * 2816 + 1408;
                int y = items[itemSlots[i]].cell / 8 * 2816 + 1408;
                drawCommands[drawCount * 6] = 3;
                drawCommands[drawCount * 6 + 1] = x - y >> 7;
                drawCommands[drawCount * 6 + 2] = x + y >> 8;
                drawCommands[drawCount * 6 + 3] = items[itemSlots[i]].tileBase >> 8;
				drawCommands[drawCount * 6 + 4] = items[itemSlots[i]].direction;
                drawCommands[drawCount * 6 + 5] = items[itemSlots[i]].cell;
                ++drawCount;
            }
        }
    }

    private void updateCamera()
    {
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        
        int speed;
        
        if (cameraMode == 6 || cameraMode == 5)
        {
			// Modes 6 and 5 push the camera 314 or 330 units per frame in the facing direction: 1
			// and 2 along x, 3 and 4 along y.
			speed = (cameraMode == 6) ? 314 : 330;
            switch (facing)
            {
            case 2:
                cameraX += speed;
                break;
            case 1:
                cameraX -= speed;
                break;
            case 3:
                cameraY -= speed;
                break;
            case 4:
                cameraY += speed;
                break;
            }
        }
        // speed briefly holds the old room index, so cameraSpeed gets the room the hero came from
        // whenever the room changes.
        speed = currentPos;
        currentPos = (short)computeRoomIndex((short)0, (short)0);
        if (lastPos != currentPos)
        {
            lastPos = currentPos;
            cameraSpeed = (short)speed;
        }
        heroIndex = (short)computeTileIndex((short)0, (short)0);
        if (currentPos != blockedCell)
        {
			blockedCell = 0;
        }
		// Modes 8 and 9 skip movement. The room and tile indices are recomputed after each
		// movement step because the position may have changed.
		if (cameraMode != 8 && cameraMode != 9)
		{
			tryMoveByDirection();
			currentPos = (short)computeRoomIndex((short)0, (short)0);
			heroIndex = (short)computeTileIndex((short)0, (short)0);
			holdTimer = getZoneCode(currentPos, (byte)0);
			// fontHeight is a one-shot flag that forces holdTimer to 1 for this frame.
			if (fontHeight != 0)
			{
				holdTimer = 1;
				fontHeight = 0;
			}
			updatePosition();
			checkActorTriggers();
			currentPos = (short)computeRoomIndex((short)0, (short)0);
			heroIndex = (short)computeTileIndex((short)0, (short)0);
		}
        
        // Same isometric projection as buildRenderList; viewX and viewY are then scaled by 130/256
        // and 121/256.
        short sx = (short)(((cameraX - cameraY) >> 7) + offsetX);	// Pos X en pantalla del decorado
        short sy = (short)(((cameraX + cameraY - cameraOffset) >> 8) + offsetY);	// Pos Y en pantalla del decorado
        viewX = (short)-((sx - spriteSize[0]) * 130 >> 8);
        viewY = (short)-((sy - (spriteSize[1] * 8 + (spriteSize[1] >> 1))) * 121 >> 8);
        
        if (viewX > 0)
        {
			viewX = 0;
        }
        // Limitar a la derecha
        else if (spriteSize[0] * 6 + viewX < screenWidth)
        {
			viewX = (short)(screenWidth - spriteSize[0] * 6);
        }
        // Limitar arriba y abajo
        if (viewY < -cameraBias + (spriteSize[1] >> 1))
        {
			viewY = (short)(-cameraBias + (spriteSize[1] >> 1));
        }
        else if (viewY > 27 - cameraBias)
        {
			viewY = (short)(27 - cameraBias);
        }
        
        // Si el decorado cabe, se centra; si no, se desplaza según la posición
        int max = spriteSize[1] * 8 + (spriteSize[1] >> 1) + cameraBias;
        max = screenHeight - 27 - max;
        int min = -cameraBias;
        // When the background is shorter than the space below the 27-pixel top offset it is
        // centred; otherwise viewY is interpolated by cameraX+cameraY, from min at 5632 to max at
        // 36608 (5632+30976).
        if (min - max < 0)
        {
            viewY = (short)(min + (max - min >> 1));
            viewY += 27;
            return;
        }
        viewY = (short)(min + (max - min) * (cameraX + cameraY - 5632) / 30976);
        viewY += 27;
    }
    
    private static void updateEntities()
    {
        for (int i = 0; i < bulletCount; i++)
		{
			blocks[i].update();
		}
    }

    private void handleState()
    {
        if (gameState == 1)
        {
			setSection(dialogIndex);
        }
        else if (gameState == 2)
		{
			System.gc();
			inventoryMenu = new Sprite(null, "/filmation/r/screens*", 514, 0, screensWidth, screensHeight, (byte)0, null);
			// fadeStep 10 matches no step in loadStageAssets, so its first call only lowers it to
			// 9.
			fadeStep = 10;
		}
		else if (gameState == 3)
		{
			// dialogText doubles as a flag, so the player is stopped only once per entry into
			// state 3.
			if (dialogText != null)
			{
				MainClass.stopPlayer();
				dialogText = null;
			}
		}
        else if (gameState != 9)
        {
            if (gameState == 4)
            {
                startGame();
            }
        }
    }
}
