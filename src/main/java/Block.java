/**
 * A pushable block: a wooden box (kind 0) moves one cell per push, an ice block (kind 1) slides
 * on until something stops it. A resting block writes its top height into the four sub-tiles of
 * its cell and keeps the heights it covered in topLeft..bottomRight. While it moves (state 1),
 * offsetX and offsetY take it from the cell it left to its new cell.
 */
public final class Block {
    public byte active;
    public short cell;
    public int baseHeight;
    public short height;
    public byte state;
    public byte kind;
    public byte direction;
    public byte pass;
    public int offsetX;
    public int offsetY;
    public short image;
    public short size;
    public short topHeight;
    public short topLeft;
    public short topRight;
    public short bottomLeft;
    public short bottomRight;

    // tile is the top-left sub-tile of the cell; the block's base and height are in 1408 units.
    public final void init(short tile, short image, short pieceType, short base, short blockHeight) {
        this.cell = (short) (tile / 32 * 8 + tile % 16 / 2);
        this.image = image;
        this.kind = (byte) (pieceType == 7 ? 1 : 0);
        this.baseHeight = base * 1408;
        this.height = blockHeight;
        this.topHeight = (short) (this.baseHeight + this.height * 1408);
        this.state = 0;
        this.direction = 0;
        this.pass = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        save(tile);
        this.active = 1;
    }

    private static int step(byte dir) {
        return dir == 1 ? -1 : dir == 2 ? 1 : dir == 3 ? -8 : 8;
    }

    private static int tileOf(int cell) {
        return cell / 8 * 32 + cell % 8 * 2;
    }

    /**
     * A resting block can move to the neighbouring cell in direction dir (the hero's facing) when
     * that cell has a floor no higher than the block's base and holds no other block.
     */
    public final boolean canPush(byte dir) {
        if (this.state != 0) {
            return false;
        }
        int target = this.cell + step(dir);
        if (target < 0 || target > 63 || (dir < 3 && target / 8 != this.cell / 8)) {
            return false;
        }
        if (GameCanvas.lowestCorner(target) == 32767) {
            return false;
        }
        int tile = tileOf(target);
        if (GameCanvas.tileData[tile * 5] > this.baseHeight || GameCanvas.tileData[(tile + 1) * 5] > this.baseHeight
                || GameCanvas.tileData[(tile + 16) * 5] > this.baseHeight || GameCanvas.tileData[(tile + 17) * 5] > this.baseHeight) {
            return false;
        }
        for (int i = 0; i < GameCanvas.blockCount; i++) {
            if (GameCanvas.blocks[i].active != 0 && GameCanvas.blocks[i].cell == target) {
                return false;
            }
        }
        return true;
    }

    public final void push(byte dir) {
        int tile = tileOf(this.cell);
        GameCanvas.tileData[tile * 5] = this.topLeft;
        GameCanvas.tileData[(tile + 1) * 5] = this.topRight;
        GameCanvas.tileData[(tile + 16) * 5] = this.bottomLeft;
        GameCanvas.tileData[(tile + 17) * 5] = this.bottomRight;
        int cellStep = step(dir);
        this.cell = (short) (this.cell + cellStep);
        // Drawn from the cell it left; update brings the offsets back to 0.
        if (dir < 3) {
            this.offsetX = -cellStep * 2816;
        } else {
            this.offsetY = -cellStep / 8 * 2816;
        }
        this.direction = dir;
        this.state = 1;
    }

    public final void update() {
        if (this.active == 0 || this.state == 0) {
            return;
        }
        this.offsetX -= this.offsetX > 0 ? 704 : this.offsetX < 0 ? -704 : 0;
        this.offsetY -= this.offsetY > 0 ? 704 : this.offsetY < 0 ? -704 : 0;
        if (this.offsetX != 0 || this.offsetY != 0) {
            return;
        }
        // Arrived: the block rests on the highest floor of its new cell.
        int tile = tileOf(this.cell);
        save(tile);
        this.baseHeight = this.topLeft;
        if (this.topRight > this.baseHeight) this.baseHeight = this.topRight;
        if (this.bottomLeft > this.baseHeight) this.baseHeight = this.bottomLeft;
        if (this.bottomRight > this.baseHeight) this.baseHeight = this.bottomRight;
        this.topHeight = (short) (this.baseHeight + this.height * 1408);
        this.state = 0;
        place(tile);
        if (this.kind == 1 && canPush(this.direction)) {
            push(this.direction);
        }
    }

    // Writes the block's top into the four sub-tiles from tile.
    public final void place(int tile) {
        GameCanvas.tileData[tile * 5] = this.topHeight;
        GameCanvas.tileData[(tile + 1) * 5] = this.topHeight;
        GameCanvas.tileData[(tile + 16) * 5] = this.topHeight;
        GameCanvas.tileData[(tile + 17) * 5] = this.topHeight;
    }

    private void save(int tile) {
        this.topLeft = GameCanvas.tileData[tile * 5];
        this.topRight = GameCanvas.tileData[(tile + 1) * 5];
        this.bottomLeft = GameCanvas.tileData[(tile + 16) * 5];
        this.bottomRight = GameCanvas.tileData[(tile + 17) * 5];
    }
}
