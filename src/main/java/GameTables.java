/**
 * Constant tables of the game. A room is 8 by 8 cells of 2816 units, split into 16 by 16 sub-tiles
 * of 1408; cells are numbered row * 8 + column and sub-tiles row * 16 + column. The background is
 * a window of 6 by 9 tiles of TILE_SIZE pixels.
 */
public interface GameTables {
    short[] TILE_SIZE = {48, 32};
    short[] IMAGE_SIZE = TILE_SIZE;
    short[] spriteSize = TILE_SIZE;

    // Sprite options (5th and 6th constructor arguments); only the font's flags are read.
    short[] spriteWidth = null, spriteHeight = null;
    short[] deathWidth = null, deathHeight = null;
    short[] frankenWidth = null, frankenHeight = null;
    short[] tileWidth = null, tileHeight = null;
    short[] screensWidth = null, screensHeight = null;
    short[] fontWidth = null, fontFlags = {0};

    // Frame sizes, {w, h} for all frames or one pair per frame.
    short[] fontSize = {8, 10};
    short[] deathSize = {16, 16};
    short[] DEATH_SPRITE_SIZES = deathSize;
    short[] frankenSize = {20, 32, 20, 32, 20, 32, 20, 32, 20, 32, 20, 32, 20, 32};
    short[] frameSizes = frankenSize;
    short[] shadowSize = {24, 12, 12, 6};
    short[] enemySize = {20, 20};
    short[] ACTOR_FRAME_SIZES = {20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
        20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20};
    short[] sparkSize = {24, 24};

    // Hero animations: frames of franken_t.png per animation, and {length, hold last frame}.
    // 0/1 idle, 2/3 walk, 4/5 jump (even rows face 1 and 3), 6 death.
    byte[][] frameSequences = {{0}, {1}, {2, 0, 3, 0}, {4, 1, 5, 1}, {6}, {6}, {6}};
    byte[] animRanges = {1, 1, 1, 1, 4, 0, 4, 0, 1, 1, 1, 1, 1, 1};

    // Death in a pit (12 steps): per step, (frame, dx, dy) of muerte.png.
    byte[][] pitDeathFrames = {{0, -8, -24}, {1, -8, -22}, {2, -8, -20}, {3, -8, -18}, {0, -8, -16},
        {1, -8, -14}, {2, -8, -12}, {3, -8, -10}, {0, -8, -8}, {1, -8, -6}, {2, -8, -4}, {3, -8, -2}};
    // Death by a hazard or an enemy: three (frame, dx, dy) for the body, then the two flying
    // parts: left frame, left dx, y, right frame, right dx.
    byte[] hazardDeathFrames = {4, -8, -24, 5, -8, -20, 6, -8, -16};
    byte[] hazardDeathParts = {7, -12, -20, 8, 4};
    byte[][] DEATH_FRAMES = {{9, -8, -8}, {10, -8, -8}};

    // Timed traps (actor mode 0), per frame: enemies.png frame + 2 and the lift in pixels.
    byte[] FRAME_IDS = {2, 3, 4, 5};
    byte[] FRAME_Y_OFFSETS = {0, 6, 12, 6};

    byte[] TILE_ANIM_PERIODS = {8, 12, 16, 20, 24, 28};
    byte[] TILE_ANIM_FLAGS = {0, 1, 0, 1, 0, 1, 0, 1, 0};

    // Pairs of background keys: a door tile and the tile shown once its door is open.
    byte[] tileLinks = {30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43,
        44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57};
    byte[] tileKeys = tileLinks;

    // Door graphics: spriteIndexRefs[cell] - 1 indexes spriteIndexTable, the background tile of
    // that door.
    byte[] spriteIndexRefs = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
        17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
        33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48,
        49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64};
    byte[] spriteIndexRefs2 = spriteIndexRefs;
    byte[] spriteIndexTable = {9, 9, 15, 16, 16, 23, 23, 23, 8, 15, 15, 15, 22, 22, 23, 29,
        14, 14, 15, 21, 21, 22, 28, 29, 13, 14, 20, 21, 21, 27, 28, 28,
        13, 19, 20, 20, 27, 27, 27, 34, 18, 19, 19, 26, 26, 27, 33, 33,
        18, 18, 25, 25, 26, 32, 33, 33, 18, 24, 24, 25, 31, 32, 32, 39};

    // Entry points: 0-5 through the column 0 wall, 9-14 the row 0 wall, 18-23 the column 7 wall,
    // 25-30 the row 7 wall. The sub-tile the hero arrives on.
    short[] entryCells = {34, 66, 98, 130, 162, 194, 136, 136, 136, 34, 36, 38, 40, 42, 44, 136,
        136, 136, 44, 76, 108, 140, 172, 204, 136, 194, 196, 198, 200, 202, 204, 136};
    // Per wall cell, the entry point leading in through it, plus one: A for doors met facing 1
    // or 2, B for 3 or 4.
    byte[] wallEntryA = {0, 10, 11, 12, 13, 14, 15, 18, 1, 0, 0, 0, 0, 0, 0, 19,
        2, 0, 0, 0, 0, 0, 0, 20, 3, 0, 0, 0, 0, 0, 0, 21,
        4, 0, 0, 0, 0, 0, 0, 22, 5, 0, 0, 0, 0, 0, 0, 23,
        6, 0, 0, 0, 0, 0, 0, 24, 7, 26, 27, 28, 29, 30, 31, 25};
    byte[] wallEntryB = {9, 10, 11, 12, 13, 14, 15, 16, 1, 0, 0, 0, 0, 0, 0, 19,
        2, 0, 0, 0, 0, 0, 0, 20, 3, 0, 0, 0, 0, 0, 0, 21,
        4, 0, 0, 0, 0, 0, 0, 22, 5, 0, 0, 0, 0, 0, 0, 23,
        6, 0, 0, 0, 0, 0, 0, 24, 25, 26, 27, 28, 29, 30, 31, 32};

    // Object images (obj/<id>.png): pixels from the image top to the cell centre.
    byte[] OBJECT_BASELINES = {33, 33, 33, 55, 10, 14, 16, 33, 11, 11, 11, 11, 11, 17, 17, 26,
        26, 11, 12, 12, 12, 12, 12, 12, 22, 0, 0, 0, 0, 0, 0, 11,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // The body on the slab in room 32: part images, the order of poses in the ending, and the
    // part positions of each pose.
    byte[][] bodyPartImages = {{25, 26, 27, 28, 29, 30}};
    byte[] endingOrder = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    byte[] SLOT_SET = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1};
    byte[][] SLOT_POSITIONS = {{-8, 44, -22, 56, 6, 56, -8, 60, -20, 72, 4, 72},
        {-8, 30, -22, 42, 6, 42, -8, 46, -16, 62, 0, 62}};

    // Menu pages: entries per page, the entry selected on opening, and the entry that rebuilds
    // the page text.
    byte[] menuLineCounts = {6, 3};
    byte[] menuDefaultSelections = {0, 0};
    byte[] endIndex = {5, 2};

    // Advance of each font glyph, characters 32 to 165.
    byte[] CHAR_WIDTHS = {4, 4, 6, 8, 7, 8, 8, 3, 5, 5, 7, 7, 4, 6, 4, 6,
        7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 4, 6, 7, 6, 7,
        8, 8, 8, 8, 8, 7, 7, 8, 8, 4, 7, 8, 7, 8, 8, 8,
        8, 8, 8, 7, 8, 8, 8, 8, 8, 8, 7, 5, 6, 5, 7, 7,
        4, 7, 7, 7, 7, 7, 6, 7, 7, 4, 5, 7, 4, 8, 7, 7,
        7, 7, 6, 7, 6, 7, 7, 8, 7, 7, 7, 5, 3, 5, 7, 7,
        7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
        7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
        7, 7, 7, 7, 7, 7};
}
