/**
 * A room's hazard or enemy. Mode 0 is a timed trap on its cell: hidden while timer runs down,
 * then it rises through phases 1 to 4 (frame 0 to 3) and hurts in phases 1 to 3. Mode 1 walks and
 * mode 2 flies 3 units above its floor; both go in their direction (1 -x, 2 +x, 3 -y, 4 +y) and
 * turn back at walls and at cells of another height.
 */
public final class Actor {
    public byte active;
    public short cell;
    public int height;
    public byte mode;
    public byte frame;
    public byte phase;
    public byte direction;
    public short posX;
    public short posY;
    public byte timer;
    private int floor;

    // objIndex is the room object that placed it; its piece's third byte gives the direction.
    public final void spawn(short kind, short objIndex) {
        int cell = GameCanvas.roomRecord[objIndex * 3 + 1];
        this.cell = (short) cell;
        this.posX = (short) (cell % 8 * 2816 + 1408);
        this.posY = (short) (cell / 8 * 2816 + 1408);
        this.floor = (GameCanvas.roomRecord[objIndex * 3 + 2] >> 4 & 15) * 1408;
        this.mode = (byte) kind;
        this.height = this.floor + (kind == 2 ? 3 * 1408 : 0);
        byte dir = GameCanvas.pieceTable[GameCanvas.getPieceId(objIndex) * 4 + 2];
        this.direction = dir >= 1 && dir <= 4 ? dir : 2;
        this.frame = 0;
        this.phase = 0;
        this.timer = 24;
        this.active = 1;
    }

    public final void update() {
        if (this.active == 0) {
            return;
        }
        if (this.mode == 0) {
            if (this.timer > 0) {
                this.timer--;
                return;
            }
            if (GameCanvas.frameCount % 3 == 0) {
                this.phase++;
                if (this.phase > 4) {
                    this.phase = 0;
                    this.timer = 24;
                }
                this.frame = (byte) (this.phase > 0 ? this.phase - 1 : 0);
            }
            return;
        }
        int dx = this.direction == 1 ? -176 : this.direction == 2 ? 176 : 0;
        int dy = this.direction == 3 ? -176 : this.direction == 4 ? 176 : 0;
        // The cell half a cell ahead must be inside the room, walkable and at the same floor.
        int aheadX = this.posX + dx * 8;
        int aheadY = this.posY + dy * 8;
        int ahead = aheadY / 2816 * 8 + aheadX / 2816;
        if (aheadX < 0 || aheadY < 0 || aheadX >= 22528 || aheadY >= 22528
                || GameCanvas.lowestCorner(ahead) == 32767
                || GameCanvas.tileData[(ahead / 8 * 32 + ahead % 8 * 2) * 5] != this.floor) {
            this.direction = (byte) (this.direction == 1 ? 2 : this.direction == 2 ? 1 : this.direction == 3 ? 4 : 3);
            return;
        }
        this.posX = (short) (this.posX + dx);
        this.posY = (short) (this.posY + dy);
        this.cell = (short) (this.posY / 2816 * 8 + this.posX / 2816);
        this.frame = (byte) (GameCanvas.frameCount / 2 % (this.mode == 2 ? 3 : 2));
    }
}
