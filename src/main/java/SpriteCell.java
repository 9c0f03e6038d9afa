/**
 * Describes a 2 by 2 block of tiles in GameCanvas.tileData. The grid is 16 tiles wide and each
 * tile takes 5 entries, so a tile's first entry is at tile number times 5. Blocks are numbered 8
 * per row.
 */
public final class SpriteCell implements GameTables {
    public byte active;
    public short cell;
    public short stage;
    public byte frameStart;
    public byte frameEnd;
    public byte direction;
    public short offset;
    public short savedTopLeft;
    public short savedTopRight;
    public short savedBottomLeft;
    public short savedBottomRight;
    public short layer;
    public short tileBase;
    public short index;
    public byte type;

    /**
     * Puts back the four entries saved by applyTiles. Without a prior applyTiles it writes
     * whatever was last saved.
     */
    public final void restoreTiles() {
        if (this.type == (byte) 17) {
            GameCanvas.tileData[this.index * 5] = this.savedTopLeft;
            GameCanvas.tileData[(this.index + 1) * 5] = this.savedTopRight;
            GameCanvas.tileData[(this.index + 16) * 5] = this.savedBottomLeft;
            GameCanvas.tileData[(this.index + 1 + 16) * 5] = this.savedBottomRight;
        }
        this.active = 0;
    }

    /**
     * Does nothing unless active and its stage equals the current room. Appends tileId to
     * itemSlots at flagF, which grows by one per call.
     */
    public final void applyTiles(int tileId) {
        if (this.active == 0) {
            return;
        }
        if (this.stage != GameCanvas.currentRoom) {
            return;
        }
        if (this.type == (byte) 17) {
            this.savedTopLeft = GameCanvas.tileData[this.index * 5];
            this.savedTopRight = GameCanvas.tileData[(this.index + 1) * 5];
            this.savedBottomLeft = GameCanvas.tileData[(this.index + 16) * 5];
            this.savedBottomRight = GameCanvas.tileData[(this.index + 1 + 16) * 5];
            // All four tiles get the same value: the stage base plus offset times 1408, cast to
            // short. Values above 32767 wrap negative.
            GameCanvas.tileData[this.index * 5] = (short) (this.tileBase + (this.offset * 1408));
            GameCanvas.tileData[(this.index + 1) * 5] = (short) (this.tileBase + (this.offset * 1408));
            GameCanvas.tileData[(this.index + 16) * 5] = (short) (this.tileBase + (this.offset * 1408));
            GameCanvas.tileData[(this.index + 1 + 16) * 5] = (short) (this.tileBase + (this.offset * 1408));
        }
        GameCanvas.itemSlots[GameCanvas.flagF] = (short) tileId;
        GameCanvas.flagF++;
    }

    public final void init(short cellX, short cellY, short layerIndex, short stageId, short difficulty) {
        this.layer = layerIndex;
        // Maps a tile number to its block and back to the block's top-left tile. Tile 37 (row 2,
        // column 5) gives block 10, then index 36, covering tiles 36, 37, 52 and 53.
        int n = (cellX % 16) / 2;
        this.cell = (short) (((cellX / 16) / 2) * 8 + n);
        n = (this.cell % 8) * 2;
        this.index = (short) ((((this.cell / 8) * 2) * 16) + n);
        // audioBuffer holds 4 bytes per layer, and the first is the type.
        this.type = GameCanvas.audioBuffer[this.layer * 4];
        this.tileBase = (short) (stageId * 1408);
        this.stage = difficulty;
        this.direction = (byte) cellY;
        this.offset = (short) 0;
        if (this.type == (byte) 8) {
            this.frameStart = GameCanvas.audioBuffer[(this.layer * 4) + 2];
            this.frameEnd = GameCanvas.audioBuffer[(this.layer * 4) + 3];
        } else if (this.type == (byte) 17) {
            // High nibble of the third byte, masked to 0–15 so a negative byte does not
            // sign-extend.
            this.offset = (short) ((GameCanvas.audioBuffer[(this.layer * 4) + 2] >> 4) & 15);
        } else if (this.type == (byte) 14) {
            this.frameStart = GameCanvas.audioBuffer[(this.layer * 4) + 2];
        }
        this.active = 1;
    }

    public final void reset(short tileId, short stageId, short difficulty) {
        int n = (tileId % 16) / 2;
        this.cell = (short) (((tileId / 16) / 2) * 8 + n);
        n = (this.cell % 8) * 2;
        this.index = (short) ((((this.cell / 8) * 2) * 16) + n);
        // Unlike init, stageId is stored as given rather than multiplied by 1408. Type, offset and
        // frames keep their earlier values.
        this.tileBase = stageId;
        this.stage = difficulty;
        this.active = 1;
    }
}
