/**
 * Tracks one placed piece on a 16-tile-wide map grid, snapped to the 2 by 2 block it sits in. init
 * reads its type and type-specific fields from pieceTable, and reset moves it without rereading
 * them. applyTiles adds it to GameCanvas.itemSlots and, for type 17, raises its four tiles after
 * saving their first values, which restoreTiles writes back.
 */
public final class SpriteCell implements GameTables {
    public byte active;
    public short cell;
    public short room;
    public byte doorRoomOrSlot;
    public byte doorEntry;
    public byte image;
    public short height;
    public short savedTopLeft;
    public short savedTopRight;
    public short savedBottomLeft;
    public short savedBottomRight;
    public short pieceIndex;
    public short baseHeight;
    public short topLeftTile;
    public byte type;

    public final void restoreTiles() {
        if (this.type == 17) {
            // Writes back the values applyTiles saved; other types are only deactivated.
            GameCanvas.tileData[this.topLeftTile * 5] = this.savedTopLeft;
            GameCanvas.tileData[(this.topLeftTile + 1) * 5] = this.savedTopRight;
            GameCanvas.tileData[(this.topLeftTile + 16) * 5] = this.savedBottomLeft;
            GameCanvas.tileData[(this.topLeftTile + 1 + 16) * 5] = this.savedBottomRight;
        }
        this.active = 0;
    }

    /**
     * Does nothing unless active and its room is the current one. Appends itemIndex to
     * itemSlots at itemSlotCount, which grows by one per call.
     */
    public final void applyTiles(int itemIndex) {
        if (this.active == 0) {
            return;
        }
        if (this.room != GameCanvas.currentRoom) {
            return;
        }
        if (this.type == 17) {
            this.savedTopLeft = GameCanvas.tileData[this.topLeftTile * 5];
            this.savedTopRight = GameCanvas.tileData[(this.topLeftTile + 1) * 5];
            this.savedBottomLeft = GameCanvas.tileData[(this.topLeftTile + 16) * 5];
            this.savedBottomRight = GameCanvas.tileData[(this.topLeftTile + 1 + 16) * 5];
            // Each tile's first of its 5 entries gets the base plus height levels of 1408: base
            // level 2 and height 3 give 2816 + 4224 = 7040.
            GameCanvas.tileData[this.topLeftTile * 5] = (short) (this.baseHeight + (this.height * 1408));
            GameCanvas.tileData[(this.topLeftTile + 1) * 5] = (short) (this.baseHeight + (this.height * 1408));
            GameCanvas.tileData[(this.topLeftTile + 16) * 5] = (short) (this.baseHeight + (this.height * 1408));
            GameCanvas.tileData[(this.topLeftTile + 1 + 16) * 5] = (short) (this.baseHeight + (this.height * 1408));
        }
        GameCanvas.itemSlots[GameCanvas.itemSlotCount] = (short) itemIndex;
        GameCanvas.itemSlotCount++;
    }

    public final void init(short tile, short image, short pieceIndex, short baseLevel, short room) {
        this.pieceIndex = pieceIndex;
        // Maps a tile in the 16-wide grid to a cell of 2 by 2 blocks, 8 cells per row. Tile 37 is
        // column 5, row 2, so cell = 1 * 8 + 2 = 10 and top-left tile = 1 * 2 * 16 + 4 = 36,
        // making the block tiles 36, 37, 52 and 53.
        int n = (tile % 16) / 2;
        this.cell = (short) (((tile / 16) / 2) * 8 + n);
        n = (this.cell % 8) * 2;
        this.topLeftTile = (short) ((((this.cell / 8) * 2) * 16) + n);
        // pieceTable holds 4 bytes per piece, and the first is the type.
        this.type = GameCanvas.pieceTable[this.pieceIndex * 4];
        this.baseHeight = (short) (baseLevel * 1408);
        this.room = room;
        this.image = (byte) image;
        this.height = 0;
        // Type 8 takes bytes 2 and 3, and type 14 takes only byte 2; other types keep the door
        // fields they had before.
        if (this.type == 8) {
            this.doorRoomOrSlot = GameCanvas.pieceTable[(this.pieceIndex * 4) + 2];
            this.doorEntry = GameCanvas.pieceTable[(this.pieceIndex * 4) + 3];
        } else if (this.type == 17) {
            // The mask keeps the high four bits as 0 to 15 even for a negative byte, so 0x35 gives
            // 3.
            this.height = (short) ((GameCanvas.pieceTable[(this.pieceIndex * 4) + 2] >> 4) & 15);
        } else if (this.type == 14) {
            this.doorRoomOrSlot = GameCanvas.pieceTable[(this.pieceIndex * 4) + 2];
        }
        this.active = 1;
    }

    public final void reset(short tile, short baseHeight, short room) {
        int n = (tile % 16) / 2;
        this.cell = (short) (((tile / 16) / 2) * 8 + n);
        n = (this.cell % 8) * 2;
        this.topLeftTile = (short) ((((this.cell / 8) * 2) * 16) + n);
        // Unlike init, baseHeight is stored as given rather than multiplied by 1408. Type, height and
        // door fields keep their earlier values.
        this.baseHeight = baseHeight;
        this.room = room;
        this.active = 1;
    }
}
