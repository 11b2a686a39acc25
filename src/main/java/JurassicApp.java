/*
 * Runs a whole top-down action game on one thread: a language prompt, a music prompt and asset
 * loading come first, then a session loop shows the title menu over a drifting level backdrop and
 * plays levels until game over, a finished game or a return to the title. Each level frame updates
 * projectiles, short-lived effects, turrets, guards, the player and the level's objects. It queues
 * their sprites into a list sorted by depth, hands that list to the scene, and waits out a 35 ms
 * period. All state sits in static fields shared by these methods, so loadAssets must run before
 * any level loads, and a level's tables must be loaded before isBlocked, tileCost or the frame
 * loop use them. Progress goes to record store "r", the score table to "s" and the options to "a",
 * "b" and "d".
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Instance fields only track startup, the continue choice and the pending cutscene. Everything
 * else is static and written by the frame loop in run, and isBlocked, tileCost, queueSprite and
 * the menus read it back rather than taking it as arguments. This is why those helpers need a
 * level loaded first: they index enemies, turrets, guards and mapTiles directly.
 */
public class JurassicApp extends MIDlet implements Runnable
{
    /**
     * Screen size in 8-pixel cells, copied from the canvas in the constructor; pixel sizes are
     * these shifted left by 3. During play the view uses screenRows - 2 rows, and the strip drawn
     * with sprite 131 lies below it.
     */
    private static int screenCols;
    private static int screenRows;
    /**
     * Index of the text tables read from "/d". The selection screen steps it between 0 and 5,
     * while the text loading and the caption code also handle the value 6.
     */
    public static byte language = 0;

    /**
     * Created once in loadAssets; if creation throws they stay null, and every later use sits in a
     * try block that swallows the failure.
     */
    public static Player musicPlayer;
    public static Player sfxPlayers[];
    /**
     * Index of the last effect player started; playSound stops and rewinds it before starting
     * another. It starts at 0 rather than -1, so the first call checks player 0.
     */
    public static int currentSfx;
    /**
     * levelFlags records come from "/d". Element 0 of each is runtime state (0 or 1) that saveGame
     * stores, and for level objects the later elements give kind, cell position, destination and
     * the flags that gate them. levelObjects[level] lists which levelFlags records belong to each
     * of the six levels.
     */
    private static byte levelFlags[][], levelObjects[][];
    /**
     * The object record the player last triggered. It cannot trigger again until the player leaves
     * its 32 by 24 pixel box, which clears this field.
     */
    private static byte activeObject[];
    /**
     * Sixteen projectile slots of nine ints: [0] type (0 free, 1 to 3 player shots by weapon, 4
     * turret shot), [1] direction, [2] and [3] position in 1/256 pixel, [4] and [5] velocity in
     * the same unit. The rest are [6] the tileCost limit beyond which it hits terrain, [7] age in
     * frames, and [8] set to 1 once it has been on screen.
     */
    private static int entities[][];
    /**
     * Ring of free slot indices. entityReadIdx counts slots handed out and entityWriteIdx counts
     * slots returned, both masked with 15 when indexing. entityReadIdx - entityWriteIdx is
     * therefore the number in use, and allocation stops at 16.
     */
    private static byte freeEntities[];
    private static int entityReadIdx, entityWriteIdx;
    /**
     * Effect slots: [0] type, 0 free; [1] tick; [2],[3] position in whole pixels, not fixed point.
     * freeEffects and its two counters follow the same ring rule as freeEntities.
     */
    private static int effects[][];
    private static byte freeEffects[];
    private static int effectReadIdx, effectWriteIdx;
    /**
     * Guard tables indexed by type - 1. Types 1 and 2 draw from lightReserves and have half size
     * 12 by 4 with health 10 and 16. Types 3 and 4 draw from heavyReserves and have half size 4 by
     * 2 with health 1 and 2.
     */
    private static final int entityHalfWidths[] = {12, 12, 4, 4};
    private static final int entityHalfHeights[] = {4, 4, 2, 2};
    private static final int entityMaxHealth[] = {10, 16, 1, 2};
    /**
     * Four guard slots of 14 ints: [0] type 1-4, [1] and [2] pixel position, [3] and [4] velocity
     * in 1/256 pixel, [5] movement direction 0-3, [6] pose in eighths 0-7, [7] hit-flash frames,
     * [8] health (0 or less means a free slot). The rest are [9] turn timer, [10] the timer value
     * below which an early turn may happen, [11] frames spent off screen, [12] death animation
     * step or -1, and [13] attack cooldown or -1.
     */
    private static int guards[][];
    /**
     * Number of type 1 and 2 guards alive. It rises when one spawns and falls when one despawns or
     * finishes dying, and the spawn choice forces a type 3 guard while it is 2.
     */
    private static int patrolCount;
    /**
     * Per-frame sprite list of up to 24 entries holding {depth, x, y, image, flip argument,
     * palette argument}. queueSprite fills it, and the frame loop sorts it and passes it to the
     * scene.
     */
    private static int drawQueue[][];
    private static int drawCount;
    private static Thread gameThread;
    private static TileMap scene;
    private static GameCanvas canvas;
    /**
     * Set by the pause menu's quit row. The frame loop clears it at each level start and after the
     * pause menu returns; it is also checked before the title music starts and when deciding to
     * open the pause menu.
     */
    public static boolean quit;
    /**
     * Four cell values per 2x2 block, 5068 in all, read once from "/m". Bit 0x400 of a cell value
     * swaps the collision nibbles in the tileCodes lookups and is toggled for mirrored blocks.
     */
    private static short tileGraphics[];
    /**
     * Map size in 8-pixel cells. Both are powers of two from the level header, except that level
     * 2's height is cut to 48 after loading.
     */
    private static int mapWidth, mapHeight;
    private static short mapTiles[];
    /**
     * Two bytes per tile index, one per 4-pixel half row, each holding two 4-bit collision codes,
     * one per 4-pixel column. Lookups pick the byte with ((tile << 1) & 0x7fe) + (row & 1) and the
     * nibble with ((column << 2) ^ (tile >> 8)) & 4, so bit 0x400 of a tile swaps the two nibbles.
     */
    private static byte tileCodes[];
    /**
     * 10 by 10 table from "/d". The row is the player's region and the column the region of the
     * wanted machine, both from regionAt, and the value is the exit destination the edge arrow
     * should point at.
     */
    private static byte routeTable[];
    private boolean started;
    /**
     * Text of the chosen language as [table][entry] raw bytes that decodeText turns into strings.
     * Table 13 holds shared labels, 12 one caption per level, 11 one name per item, and the others
     * whole menus and pages.
     */
    public static byte screenData[][][];
    /**
     * Unit steps for directions 0 up, 1 right, 2 down and 3 left, with y growing downwards.
     */
    private static final byte dirX[] = {0, 1, 0, -1};
    private static final byte dirY[] = {-1, 0, 1, 0};

    /**
     * Cycled 0-2 in the options and saved as "d". The guard spawn threshold is
     * 60 + (2 - difficulty) * 40: 140, 100 or 60. Guard kill scores are multiplied by it, so 0
     * gives no kill points.
     */
    private static int difficulty;
    /**
     * 1 mutes both music and effects. It is set by the startup prompt and changed, then saved as
     * "a", from the options menu.
     */
    public static int musicOff;
    /**
     * Saved as "b". In play, 1 hides exit captions and the edge arrow and skips popup page 16.
     */
    private static int hintsOff;
    /**
     * Six ranked entries, rank 0 highest, each a three-byte name and a score; they are stored in
     * record store "s" as 42 bytes.
     */
    private static byte savedNames[][];
    private static int savedScores[];
    /**
     * Chosen by the menus: true reloads record store "r" once runMenu returns, false starts a
     * fresh game.
     */
    private boolean continueGame;
    private static Random random;
    /**
     * Rows of the menu on screen, one line each. Many states compare this reference with
     * screenData tables to tell which page is showing, so rows must be the table arrays
     * themselves, not copies.
     */
    private static byte menuItems[][];
    /**
     * The menu runMenu is driving: 0 main, 1 continue or new, 2 options, 3 pause, 4 game over or
     * end, 5 name entry, 6 scores, 7 information pages, 8 score-wipe prompt, 9 exit screen, 10
     * new-game prompt, 11 the prompt after death.
     */
    public static int menuState;
    /**
     * Rows to restore when leaving the score-wipe prompt, the score table after a wipe, or the
     * prompt after death.
     */
    private static byte previousMenu[][];
    /**
     * Where the score table returns: 0 main menu at row 0, 1 main menu at its scores row, 2
     * options.
     */
    private static int scoresReturn;
    /**
     * nextLevel is the level to load next: -1 means game over or the finished game, and -2 means a
     * return to the title.
     */
    private static int currentLevel, nextLevel;
    /**
     * Player position in pixels used when a level loads and when the game is saved. The frame loop
     * moves local copies and writes these only when an exit is taken.
     */
    private static int playerX, playerY;
    private static byte levelText[][];
    /**
     * Six bytes per enemy: [0] depth in cells, [1] and [2] cell position, [3] animation, [4] a
     * flag that must be 1 and [5] a flag that must be 0 for it to show and block, with -1 meaning
     * no condition.
     */
    private static byte enemies[][];
    /**
     * Five bytes per turret: [0] and [1] cell position, [2] firing-cycle counter, [3] health (5,
     * or 0 when its bit in destroyedTurrets is set), and [4] hit-flash frames.
     */
    private static byte turrets[][];
    /**
     * One bitmask per level of turrets already destroyed. It is saved with the game and applied as
     * health 0 when a level loads.
     */
    private static byte destroyedTurrets[];
    /**
     * Five bytes per zone: a cell rectangle from [0],[1] inclusive to [2],[3] exclusive, and [4],
     * which is 1 while locked. isBlocked stops at the first entry whose [4] is not 1, while the
     * guard spawn test checks every entry.
     */
    private static byte lockedZones[][];
    /**
     * Notes picked up; the pickup message shows it out of 20.
     */
    private static int notesFound;
    /**
     * Bit n set means item n is held, for items 0-8, with bit 8 the medikit. Bits 9-11 are the
     * three level 3 switches, which also pick the level 5 gate layout in loadLevel.
     */
    private static int inventory;
    /**
     * Ranges from 0 to 40. At 0 the player is dead and damagePlayer ignores further hits.
     */
    private static int health;
    /**
     * ammo[0] feeds weapon 3 and ammo[1] feeds weapon 4; selectWeapon sends the matching count to
     * the HUD.
     */
    private static int ammo[];
    private static int score;
    /**
     * Inventory bit number of the held item, 2-8, or -1 for none.
     */
    private static int weapon;
    /**
     * Frames of hurt flash left. damagePlayer sets it to 4, and it counts down each time the
     * player sprite is queued.
     */
    private static int animTimer;
    /**
     * Frame of the last shot, which paces the fire rate. It is reused as the frame of death so
     * that the dead branch can time the fall, the fade and the exit.
     */
    private static int lastFireTime;
    /**
     * Frames with neither fire nor an arrow key pressed; above 256, a sideways-facing player plays
     * the idle animation.
     */
    private static int idleTicks;
    private static boolean firing;
    /**
     * Camera lead in the facing direction. It moves 4 pixels a frame up to 48 along one axis while
     * the other axis decays to 0.
     */
    private static int viewOffsetX, viewOffsetY;
    /**
     * Point that type 3 and 4 guards walk to. It is reset to the player each frame and replaced by
     * any type-3 effect at least 4 ticks old.
     */
    private static int targetX, targetY;
    /**
     * Offset of the weapon icon from the right edge. It is set to 16 at game start and stepped by
     * -2 down to -24, so it slides in over 20 frames.
     */
    private static int hudSlide;
    /**
     * Frames left to show the held weapon's name after a switch.
     */
    private static int itemFlashTimer;
    /**
     * Object record whose text pages are being shown. Pages are pairs from index 12, with [page]
     * an image offset and [page + 1] a levelText index; [10] names an item dropped and [11] an
     * item gained, -1 meaning none.
     */
    private static byte popup[];
    /**
     * True when the machine was already used; then only its last page is shown and no item is
     * gained again.
     */
    private static boolean popupRepeat;
    /**
     * Guard spawn budget. It grows every frame until it reaches the spawn threshold; each spawn
     * subtracts the threshold, and every despawned guard or guard left behind at a level exit adds
     * it back.
     */
    private static int alertLevel;
    /**
     * Guards still available in this level, one byte per level taken from packed constants. A
     * spawn takes one and a despawn returns one.
     */
    private static int lightReserves, heavyReserves;
    /**
     * healthShown follows health one point per frame; healthMeter is the meter value,
     * (healthShown + 3) >> 2, so 0-10.
     */
    private static int healthMeter, healthShown;
    /**
     * Direction of the edge arrow in eighths clockwise from up (0 up, 2 right, 4 down, 6 left), or
     * -1 for none.
     */
    private static int aimDirection;
    /**
     * Transient message text, the frames it has left, and whether it is drawn near the bottom
     * (true) or near the top of the view.
     */
    private static byte message[];
    private static int messageTimer;
    private static boolean messageBig;
    /**
     * Vector from the shot spawn point to the nearest target that considerTarget found this frame,
     * and its squared length. The length is reset to Integer.MAX_VALUE each frame to mean no
     * target.
     */
    private static int targetDx, targetDy;
    private static int aimBestDist;
    /**
     * Set when the player leaves the level; the frame loop keeps running until the fade-out
     * reaches 8.
     */
    private static boolean levelDone;
    /**
     * Last arrow direction pressed, 0-3; the player's direction turns one step a frame towards it.
     */
    private static int facing;
    /**
     * Pictures cut0 to cut7, except that indices 2 to 4 stay null.
     */
    private static Image cutImages[];
    public static Image logoImage;
    public static Image backgroundImage;
    public static Image titleImage;
    public static Font font;
    /**
     * Cutscene to play at the next level start: 0 intro, 1, or 2 for the ending, or -1 for none.
     */
    private int cutscene;
    public int frameCounter = 0;


    /**
     * One effect at a time: while the previous one is still started, a new request is dropped
     * rather than cutting it off. musicOff mutes effects too. Any failure,
     * including players never created, is swallowed and gives silence.
     */
    private static void playSound(int sound)
    {
        if (musicOff != 0)
            return;
        try {
            if (currentSfx != -1) {
                if (sfxPlayers[currentSfx].getState() == Player.STARTED)
                    return;
                // Rewinding the previous player lets it replay from the start the next time its
                // sound is chosen.
                sfxPlayers[currentSfx].stop();
                sfxPlayers[currentSfx].setMediaTime(0L);
            }
            sfxPlayers[sound].start();
            currentSfx = sound;
        } catch (Exception ex) {
        }
    }

    /* Integer sqrt */
    private static final int isqrt(int input)
    {
        // Builds the floor square root one bit at a time from bit 14 down, so the result is at
        // most 32767.
        int result = 0;
        for (int i = 1 << 14; i != 0; i >>= 1) {
            // Keeps a bit when the square still fits: for 50 it keeps 4, then 6 (36 <= 50), then 7
            // (49 <= 50), and returns 7.
            int x = result | i;
            if (x * x <= input)
                result = x;
        }
        return result;
    }

    private static void spawnEntity(int type, int direction, int posX, int posY, int vx, int vy, int layer)
    {
        // Silently refuses when all 16 slots are in use.
        if (entityReadIdx >= entityWriteIdx + 16)
            return;
        // Takes the next free index from the ring; the slot's old contents are fully overwritten
        // below.
        int entity[] = entities[freeEntities[(entityReadIdx++) & 15]];
        entity[0] = type;
        entity[1] = direction;
        // The start point is two velocity steps behind the given point. The first update skips the
        // terrain test and moves it one step, and it is first drawn on its third update, one step
        // past the given point.
        entity[2] = posX - 2 * vx;
        entity[3] = posY - 2 * vy;
        entity[4] = vx;
        entity[5] = vy;
        // The layer becomes the tileCost limit: the update loop ends the projectile once tileCost
        // at its position exceeds this value.
        entity[6] = layer;
        entity[7] = 0;
        entity[8] = 0;
    }

    /* Remove the entities inside the rectangle and return the damage they
     * deal; type 4 only counts if isHazard is set */
    private static int hitEntitiesInRect(int x0, int y0, int x1, int y1, boolean isHazard)
    {
        // Bounds are exclusive, and positions are compared in whole pixels after dropping the 8
        // fraction bits.
        int damage = 0;
        for (int i = 0; i < 16; i++) {
            int entity[] = entities[i];
            if (entity[0] == 0)
                continue;
            int x = entity[2] >> 8;
            int y = entity[3] >> 8;
            if (x > x0 && x < x1 && y > y0 && y < y1) {
                switch (entity[0]) {
                // A type-4 shot falls through to the type-1 case, so with isHazard set it deals 1
                // damage. Without it, continue skips the shot and leaves it alive; turrets call
                // with false and guards with true.
                case 4:
                    if (!isHazard)
                        continue;
                case 1:
                    damage++;
                    spawnEffect(6, x, y);
                    break;
                case 2:
                    damage += 2;
                    spawnEffect(6, x, y);
                    break;
                case 3:
                    // A type-3 shot deals 20 and bursts with effect 2 instead of the small hit
                    // effect 6.
                    damage += 20;
                    spawnEffect(2, x, y);
                    break;
                }
                // Each entity hit is cleared and its index pushed back on the free ring, so it can
                // be reused in the same frame.
                entity[0] = 0;
                freeEntities[(entityWriteIdx++) & 15] = (byte)i;
            }
        }
        return damage;
    }

    /* Add a shot effect of the given type to the next free shot slot */
    private static void spawnEffect(int type, int x, int y)
    {
        // Same full-ring rule as spawnEntity: with 16 effects live the request is dropped.
        if (effectReadIdx >= effectWriteIdx + 16)
            return;
        int effect[] = effects[freeEffects[(effectReadIdx++) & 15]];
        effect[0] = type;
        effect[1] = 0;
        effect[2] = x;
        effect[3] = y;
    }

    /* Queue up a sprite to be drawn during this frame */
    private static void queueSprite(int depth, int x, int y, int imageIdx, int flipExtend, int paletteIdx)
    {
        // Culling happens before the capacity test, so off-screen sprites never take one of the 24
        // entries; any past 24 are dropped for the frame.
        if (isOffScreen(x, y))
            return;
        if (drawCount >= 24)
            return;
        int arr[] = drawQueue[drawCount++];
        // The depth is the sort key: the frame loop draws smaller depths first, so larger depths
        // appear on top. Most callers pass the y position, and -1024 puts a sprite under
        // everything.
        arr[0] = depth;
        arr[1] = x;
        arr[2] = y;
        arr[3] = imageIdx;
        arr[4] = flipExtend;
        arr[5] = paletteIdx;
    }

    private static void queueSpriteIfFlags(int depth, int x, int y, int imageIdx, int flipExtend, int paletteIdx, int showFlagIdx, int hideFlagIdx)
    {
        // -1 on either side means no condition. For example, showFlagIdx 7 with hideFlagIdx 22
        // draws only while flag 7 is 1 and flag 22 is 0.
        if ((showFlagIdx == -1 || levelFlags[showFlagIdx][0] == 1) && (hideFlagIdx == -1 || levelFlags[hideFlagIdx][0] == 0))
            queueSprite(depth, x, y, imageIdx, flipExtend, paletteIdx);
    }


    /* Read a value from the level map structure */
    private static int tileAt(int x, int y)
    {
        // Has no bounds check; callers pass cell coordinates, which are pixel positions shifted
        // right by 3.
        return mapTiles[x + y * mapWidth];
    }

    /* Write a tile value to the level map structure */
    private static void setTile(int x, int y, int tile)
    {
        mapTiles[x + y * mapWidth] = (short)tile;
    }

    /* Load a level from its resource, with the custom adjustments of levels 2 and 5 */
    private void loadLevel(int level) throws IOException
    {
        DataInputStream in;
        // The block table is read on the first call only and kept for later levels.
        if (tileGraphics == null) {
            in = new DataInputStream(getClass().getResourceAsStream("/m"));
            tileGraphics = readShorts(in, 5068);
            // XOR with 0x8400 clears the top bit and flips bit 0x400 in one step, so flagged
            // entries change their mirror state.
            for (int cell = 0; cell < 5068; cell++) {
                if ((tileGraphics[cell] & 0x8000) == 0)
                    continue;
                tileGraphics[cell] ^= 0x8400;
            }
            in.close();
        }
        in = new DataInputStream(getClass().getResourceAsStream("/" + level));
        // Both references to the old map are dropped before the new array is allocated. The scene
        // gets the new one only at the end, after its sizes are set.
        scene.cellMap = mapTiles = null;
        // Each header byte is an exponent: a byte of 8 gives 256 cells.
        mapWidth = 1 << in.readUnsignedByte();
        mapHeight = 1 << in.readUnsignedByte();
        mapTiles = new short[mapWidth * mapHeight];
        for (int y = 0; y < mapHeight; y += 2) {
            for (int x = 0; x < mapWidth; x += 2) {
                short cmd, g;
                cmd = in.readShort();
                // One short per 2x2 block, row by row. Without the top bit the block's four cells
                // are copied from tileGraphics at cmd * 4; for example, cmd 3 copies entries 12 to
                // 15.
                if ((cmd & 0x8000) == 0) {
                    g = (short)(cmd << 2);
                    setTile(x, y, tileGraphics[g++]);
                    setTile(x + 1, y, tileGraphics[g++]);
                    setTile(x, y + 1, tileGraphics[g++]);
                    setTile(x + 1, y + 1, tileGraphics[g++]);
                } else {
                    /* Mirrored 2x2 block */
                    g = (short)((cmd & 0x7fff) << 2);
                    // With the top bit set, the same four entries are used with left and right
                    // swapped and bit 0x400 toggled in each, giving the mirrored block.
                    setTile(x, y, tileGraphics[g + 1] ^ 0x400);
                    setTile(x + 1, y, tileGraphics[g] ^ 0x400);
                    setTile(x, y + 1, tileGraphics[g + 3] ^ 0x400);
                    setTile(x + 1, y + 1, tileGraphics[g + 2] ^ 0x400);
                }
            }
        }
        /* Level 2: while flag 7 is unset, patch a block of tiles */
        if (level == 2 && levelFlags[7][0] == 0)
            for (int y = 38; y <= 43; y++) {
                setTile(201, y, 1494 + ((0x10010f00 >> ((y - 54) << 3)) & 255));
                for (int x = 202; x <= 211; x++)
                    setTile(x, y, 14);
            }
        /* Level 5: place three gates according to inventory bits 9 and up */
        if (level == 5)
            for (int gate = 0; gate < 3; gate++) {
                // >> binds before &, so this picks one nibble of the constant by inventory bits 9
                // and up; bit n of that nibble puts gate n in rows 10-13 or 14-17 of columns 149 +
                // 4n to 152 + 4n.
                int f = 0x74216530 >> ((inventory >> 9) << 2) & 15;
                // i picks rows 10-13 (0) or rows 14-17 (1) for this gate, and the tile pair is
                // chosen to match.
                int i = (f >> gate) & 1;
                for (int row = 10 + i * 4; row < 14 + i * 4; row++) {
                    int h1, h2;
                    if (i == 0) {
                        h1 = 0x12e;
                        h2 = 0x16c;
                    } else {
                        h1 = 0x10f;
                        h2 = 0x14d;
                    }
                    setTile(149 + gate * 4, row, h1);
                    setTile(150 + gate * 4, row, h2);
                    // The right half repeats the left half's tiles in reverse order with 0x400
                    // set, so each gate is mirrored about its centre.
                    setTile(151 + gate * 4, row, h2 | 0x400);
                    setTile(152 + gate * 4, row, h1 | 0x400);
                }
            }
        in.close();
        // Level 2 is cut to 48 rows after the whole map is read, so the scene sizes and every
        // bounds check see only those rows.
        if (level == 2)
            mapHeight = 48;
        scene.cellStride = mapWidth;
        scene.cellCount = mapHeight;
        scene.mapPixelW = mapWidth << 3;
        scene.mapPixelH = mapHeight << 3;
        scene.cellMap = mapTiles;
    }

    /* Test if a hitbox is blocked at the given position and size, by terrain,
     * other objects or entities */
    private static boolean isBlocked(int x, int y, int halfWidth, int halfHeight, int targetX, int targetY, int self[])
    {
        // Any part of the box outside the map counts as blocked.
        int left = x - halfWidth;
        if (left < 0)
            return true;
        int right = x + halfWidth;
        if (right >= mapWidth << 3)
            return true;
        int top = y - halfHeight;
        if (top < 0)
            return true;
        int bottom = y + halfHeight;
        if (bottom >= mapHeight << 3)
            return true;
        /* Terrain: codes 1, 4 and 5 block outright, codes 0 and 2 only when
         * both occur under the hitbox */
        boolean leftSolid = false;
        boolean rightSolid = false;
        // The box is scanned in 4-pixel sub-cells. A sub-cell's 8-pixel cell is (u >> 1, v >> 1),
        // and its code is the nibble chosen as described for tileCodes.
        for (int v = top >> 2; v <= bottom >> 2; v++) {
            for (int u = left >> 2; u <= right >> 2; u++) {
                int tile = tileAt(u >> 1, v >> 1);
                switch ((tileCodes[((tile << 1) & 0x7fe) + (v & 1)] >> (((u << 2) ^ (tile >> 8)) & 4)) & 15) {
                case 1:
                case 4:
                case 5:
                    return true;
                case 2:
                    leftSolid = true;
                    break;
                case 0:
                    rightSolid = true;
                    break;
                }
            }
        }
        if (leftSolid && rightSolid)
            return true;
        /* Test collision against visible enemies */
        for (int i = 0; i < enemies.length; i++) {
            byte enemy[] = enemies[i];
            // Enemies hidden by their flag pair neither show nor block. Visible ones block a box
            // 16 pixels wide, and 32 pixels tall for animations 2, 4 and 5 or 4 pixels tall
            // otherwise, around their cell position.
            if ((enemy[4] != -1 && levelFlags[enemy[4]][0] != 1) || (enemy[5] != -1 && levelFlags[enemy[5]][0] != 0))
                continue;
            int ex = (enemy[1] & 255) << 3;
            int ey = (enemy[2] & 255) << 3;
            int eHalfHeight = enemy[3] == 2 || enemy[3] == 4 || enemy[3] == 5 ? 16 : 2;
            if (right <= ex - 8 || left >= ex + 8 || bottom <= ey - eHalfHeight || top >= ey + eHalfHeight)
                continue;
            return true;
        }
        for (int i = 0; i < turrets.length; i++) {
            byte turret[] = turrets[i];
            int ex = (turret[0] & 255) << 3;
            int ey = (turret[1] & 255) << 3;
            // Destroyed turrets (health 0) never block; live ones block 12 pixels wide and the 8
            // pixels above their base.
            if (turret[3] <= 0)
                continue;
            if (right <= ex - 6 || left >= ex + 6 || bottom <= ey - 8 || top >= ey)
                continue;
            return true;
        }
        /* Test collision against other guards */
        for (int i = 0; i < 4; i++) {
            int g[] = guards[i];
            // A guard skips itself through the self reference, and free slots are skipped; other
            // guards block with their own half sizes.
            if (g == self || g[8] <= 0)
                continue;
            int halfWidth2 = entityHalfWidths[g[0] - 1];
            int halfHeight2 = entityHalfHeights[g[0] - 1];
            if (right <= g[1] - halfWidth2 || left >= g[1] + halfWidth2 || bottom <= g[2] - halfHeight2 || top >= g[2] + halfHeight2)
                continue;
            return true;
        }
        /* Test collision for player and locked zones if not being tested as
         * the player itself */
        if (self != null) {
            /* Test collision with player */
            if (right <= targetX - 8 || left >= targetX + 8 || bottom <= targetY - 2 || top >= targetY + 2)
                ;
            else
                return true;
            // Locked zones are compared in cells using the box centre only, not its edges.
            x >>= 3;
            y >>= 3;
            for (int i = 0; i < lockedZones.length; i++) {
                /* Stop at the first zone that is not locked */
                if (lockedZones[i][4] != 1)
                    break;
                byte zone[] = lockedZones[i];
                // A guard cannot enter a locked zone; the player never reaches this check because
                // self is null for the player.
                if (x >= (zone[0] & 255) && y >= (zone[1] & 255) && x < (zone[2] & 255) && y < (zone[3] & 255))
                    return true;
            }
        }
        return false;
    }

    /* Detects if the given position is too far off screen and should be
     * culled */
    private static boolean isOffScreen(int x, int y)
    {
        // Positions are in pixels, and the margins are 24 left and right, 4 above and 32 below the
        // play view of screenRows - 2 rows.
        return x < scene.camX - 24
               || x > scene.camX + (screenCols << 3) + 24
               || y < scene.camY - 4
               || y > scene.camY + ((screenRows - 2) << 3) + 32;
    }

    /* Scan the terrain downwards from a point; 1024 means no floor */
    private static int tileCost(int x, int y)
    {
        // Works in 4-pixel sub-cells; a point outside the map returns 1024.
        x >>= 2;
        y >>= 2;
        if (x < 0 || x >= mapWidth << 1 || y < 0 || y >= mapHeight << 1)
            return 1024;
        /* Fixed areas of levels 0 and 4 */
        if (currentLevel == 0 && x >= 58 && y >= 340 && x < 70 && y < 358
            || currentLevel == 4 && (x >= 90 && y >= 20 && x < 110 && y < 26 || (x == 39 || x == 64) && y >= 35 && y < 42))
            return 8;
        // Callers compare results rather than read them: a projectile stores the shooter's value
        // plus 20 and stops where the value exceeds that, and a guard attacks only when its value
        // equals the player's.
        int cost = 0;
        // Walks down one sub-cell row at a time from the point. Codes 0 and 3 end with the cost so
        // far, code 2 adds 20 and ends, code 5 adds 4 and goes on, and other codes go on. For
        // example, two code-5 sub-cells followed by a code-0 one give 8.
        for (; y < mapHeight << 1; y++) {
            int tile = tileAt(x >> 1, y >> 1);
            switch ((tileCodes[((tile << 1) & 0x7fe) + (y & 1)] >> (((x << 2) ^ (tile >> 8)) & 4)) & 15) {
            case 0:
            case 3:
                return cost;
            case 1:
                // Code 1 ends the walk with 1024 except on level 5, where it ends with the cost so
                // far.
                if (currentLevel != 5)
                    return 1024;
                return cost;
            case 2:
                return cost + 20;
            case 5:
                cost += 4;
                break;
            default:
                break;
            }
        }
        // Reaching the bottom of the map without an ending code gives 1024.
        return 1024;
    }

    private static final int regionAt(int region, int x, int y)
    {
        // Only level 3 splits into sub-regions 6-9 by pixel position; every other level is its own
        // region. Regions 0-9 index the 10 x 10 routeTable.
        if (region != 3)
            return region;
        // For example, level 3 at pixel (1800, 100) gives region 9, at (1400, 100) region 6, and
        // at (100, 400) region 7.
        if (x > 1752 && y < 272)
            return 9;
        else if (x > 1336 && y < 272)
            return 6;
        else if (x < 216 && y > 288)
            return 7;
        else if (x < 520 && y > 288)
            return 8;
        return region;
    }

    /**
     * Loads the fixed pictures, creates but does not start the game thread, builds the scene and
     * canvas, copies the canvas cell counts and shows the canvas. Any exception is printed and
     * skips the rest of the setup.
     */
    public JurassicApp()
    {
        try {
            /* Load fixed images */
            if (logoImage == null)
                logoImage = Image.createImage("/iglogo.png");
            if (backgroundImage == null)
                backgroundImage = Image.createImage("/universal.png");
            if (titleImage == null)
                titleImage = Image.createImage("/title.png");
            /* Load cutscenes */
            cutImages = new Image[8];
            for (int i = 0; i < 8; i++) {
                // Pictures 2 to 4 are skipped and stay null; runCutscene uses only 0, 1, 5, 6 and
                // 7.
                if (i == 2 || i == 3 || i == 4) continue;
                cutImages[i] = Image.createImage("/cut" + i + ".png");
            }
            // The thread is started later, on the first startApp.
            gameThread = new Thread(this);
            scene = new TileMap();
            canvas = new GameCanvas(this, scene);
            screenCols = canvas.tileCols;
            screenRows = canvas.tileRows;
            Display.getDisplay(this).setCurrent(canvas);
        } catch (Exception ex) {
            System.out.println("Exception in constructor" + ex);
        }
    }

    /* Load the first object in a record store */
    private static byte[] loadRecord(String name)
    {
        // A missing store, an empty store or any exception gives null; otherwise it returns the
        // first record the enumeration yields.
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                byte data[] = records.nextRecord();
                store.closeRecordStore();
                return data;
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        return null;
    }

    /* Load a big-endian 16-bit integer from a record store */
    private static int loadInt(String name)
    {
        byte data[] = loadRecord(name);
        if (data == null)
            return 0;
        // Reads two bytes big-endian and unsigned: 0x01, 0x02 give 258, and a missing store gives
        // 0.
        return ((data[0] << 8) & 0xff00) | (data[1] & 255);
    }

    /* Load the top-six scores and their attached names from the score store */
    private static void loadScores()
    {
        byte data[] = loadRecord("s");
        savedNames = new byte[6][3];
        savedScores = new int[6];
        // Anything but a 42-byte record (six entries of 3 name bytes and 4 score bytes) resets to
        // defaults, which needs the text tables already loaded.
        if (data == null || data.length != 42) {
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 3; j++)
                    savedNames[i][j] = screenData[13][30 + i][j];
                // Default scores are 8192 >> 2i: 8192, 2048, 512, 128, 32 and 8, with names from
                // screenData[13][30] to [35].
                savedScores[i] = 8192 >> (i << 1);
            }
            return;
        }
        int n = 0;
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 3; j++)
                savedNames[i][j] = data[n++];
            // Each score is four bytes big-endian following its three name bytes.
            for (int j = 0; j < 4; j++)
                savedScores[i] = (savedScores[i] << 8) | (data[n++] & 255);
        }
    }

    /* Save a byte array to a record store with the given name */
    private static void saveRecord(String name, byte data[])
    {
        try {
            // The store is deleted first, so afterwards it holds at most the one new record. Null
            // data only deletes, which the score wipe uses to fall back to the defaults.
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
        if (data == null)
            return;
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /* Save a number as a 16-bit big-endian int */
    private static void saveInt(String name, int value)
    {
        // Only the low 16 bits are kept, matching loadInt.
        byte data[] = new byte[2];
        data[0] = (byte)(value >> 8);
        data[1] = (byte)(value);
        saveRecord(name, data);
    }

    /* Save the top-six scores and their attached names to the score store */
    private static void saveScores()
    {
        byte data[] = new byte[42];
        int n = 0;
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 3; j++)
                data[n++] = savedNames[i][j];
            int n1 = 0;
            // j shifts left by 8 each pass and its top byte is written each time, giving
            // big-endian order to match loadScores.
            for (int j = savedScores[i]; n1 < 4; n1++) {
                data[n++] = (byte)(j >> 24);
                j <<= 8;
            }
        }
        saveRecord("s", data);
    }

    /* Compile the ranked list of top-six scores into the menu */
    private static void buildScoreMenu()
    {
        // Rows 0 and 1 are empty placeholders: runMenu draws the header in row 0's place and
        // leaves row 1 blank.
        menuItems = new byte[8][];
        menuItems[0] = new byte[0];
        menuItems[1] = new byte[0];
        // The two 0x30 bytes append "00", so the displayed value is the stored score times 100.
        // runMenu splits each row after its third byte into name and number.
        for (int i = 0; i < 6; i++)
            menuItems[i + 2] = concat(concat(savedNames[i], Integer.toString(savedScores[i]).getBytes()), new byte[] {0x30, 0x30});
    }

    /* Read an array of bytes from a stream */
    private static byte[] readBytes(DataInputStream in, int count) throws IOException
    {
        byte data[] = new byte[count];
        in.readFully(data);
        return data;
    }

    /* Read a big-endian array of 16-bit ints from a stream */
    private static short[] readShorts(DataInputStream in, int count) throws IOException
    {
        short data[] = new short[count];
        for (int i = 0; i < count; i++)
            data[i] = in.readShort();
        return data;
    }

    protected void startApp() throws MIDletStateChangeException
    {
        // The thread starts on the first call only; later calls after a pause just return.
        if (!started)
            gameThread.start();
        started = true;
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
    }

    /* If the app is paused, unpress all the keys */
    protected void pauseApp()
    {
        // Clears every key so nothing stays held across the pause.
        for (int i = 0; i < canvas.keyStates.length; i++)
            canvas.keyStates[i] = false;
    }

    /* Concatenate a pair of arrays */
    private static byte[] concat(byte a[], byte b[])
    {
        byte out[] = new byte[a.length + b.length];
        for (int i = 0; i < a.length; i++)
            out[i] = a[i];
        for (int i = 0; i < b.length; i++)
            out[i + a.length] = b[i];
        return out;
    }

    /* Return the section of an array from begin up to end as a new array */
    public static byte[] slice(byte data[], int begin, int end)
    {
        // end is exclusive, so slice(d, 0, 3) copies three bytes.
        byte out[] = new byte[end - begin];
        for (int i = 0; i < out.length; i++)
            out[i] = data[begin + i];
        return out;
    }

    /* Tests if an array ends with the contents of another array */
    private boolean endsWith(byte data[], byte tail[])
    {
        // Compares the last tail.length bytes of data with tail.
        for (int i = 0; i < tail.length; i++)
            if (data[data.length - tail.length + i] != tail[i])
                return false;
        return true;
    }

    private void selectWeapon(int id)
    {
        weapon = id;
        // The HUD number shows ammo[0] for weapon 3 and ammo[1] for weapon 4; every other value
        // passes -1.
        switch (id) {
        case 3:
            canvas.drawNumber(ammo[0]);
            break;
        case 4:
            canvas.drawNumber(ammo[1]);
            break;
        default:
            canvas.drawNumber(-1);
            break;
        }
    }

    private void dropWeapon(int id)
    {
        // The bit is always cleared, but a new item is chosen only when the dropped one was held.
        inventory &= ~(1 << id);
        if (id != weapon)
            return;
        selectWeapon(-1);
        for (int i = 0; i < 9; i++) {
            // Tries items in the order 4, 3, 2, 1, 0, 8, 7, 6, 5 and selects the first one held;
            // if none is held, the weapon stays -1.
            int x = (4 - i + 9) % 9;
            if ((inventory & (1 << x)) == 0)
                continue;
            selectWeapon(x);
            break;
        }
    }

    /* Remember the nearest target inside the cone in front of the given direction */
    private static void considerTarget(int x, int y, int direction)
    {
        // Both constants give a signed byte per direction, the same offsets used where player
        // shots spawn. The point therefore becomes relative to the shot spawn point, with a
        // further 8 pixels off y.
        x -= (byte)(-184939514 >> (direction << 3));
        y -= (byte)(-268898330 >> (direction << 3)) + 8;
        // dot is the distance along the facing and cross the sideways distance. Requiring 17 *
        // |cross| < 10 * dot keeps targets within about 30 degrees of the facing. Facing right
        // with x 20 and y 5 gives dot 20 and cross 5; since 85 < 200 it is accepted with squared
        // length 425.
        int dot = x * dirX[direction] + y * dirY[direction];
        int cross = x * dirY[direction] - y * dirX[direction];
        if (cross < 0)
            cross = -cross;
        if (dot <= 0 || (17 * cross) >= (10 * dot))
            return;
        int length = x * x + y * y;
        // Points within 4 pixels (squared length up to 16) are ignored, and of the rest only one
        // nearer than the current best replaces it.
        if (length <= 16)
            return;
        if (length >= aimBestDist)
            return;
        aimBestDist = length;
        targetDx = x;
        targetDy = y;
    }

    private static void damagePlayer(int amount, int time)
    {
        // A dead player takes no further damage, so later hits in the same frame do not replay the
        // death sound or move the death time.
        if (health <= 0)
            return;
        // Every hit, fatal or not, starts a 4-frame flash.
        animTimer = 4;
        health -= amount;
        // A hit that leaves some health plays the hurt sound; one that leaves none is fatal.
        if (health > 0) {
            playSound(4);
        } else {
            health = 0;
            // The time passed in, the frame number, is recorded as the moment of death, which the
            // dead branch of the frame loop counts from.
            lastFireTime = time;
            playSound(5);
        }
    }

    /* Build one sprite frame */
    private void buildFrame(int frame, int palette)
    {
        scene.buildFrameImage(frame, palette);
        /* Every fourth frame built, repaint as a progress indicator */
        canvas.progress++;
        // Repaints only on every fourth frame built.
        if ((canvas.progress & 3) != 0)
            return;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    private static int fontHeight()
    {
        // Both font helpers fall back to the default font on first use, so they work before any
        // font is set.
        if (font == null)
            font = Font.getDefaultFont();
        return font.getHeight();
    }

    private int textWidth(byte data[])
    {
        if (font == null)
            font = Font.getDefaultFont();
        return font.stringWidth(decodeText(data));
    }

    /* Decode a byte array into a string, mapping bytes 0x80-0x88 to Czech
     * letters */
    public static String decodeText(byte data[])
    {
        // Bytes are unsigned: outside 0x80 to 0x88 each byte becomes the character of the same
        // code.
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            char c = (char)(data[i] & 255);
            switch (c) {
            case '\u0080':
                c = '\u011b';
                break;
            case '\u0081':
                c = '\u0161';
                break;
            case '\u0082':
                c = '\u017e';
                break;
            case '\u0083':
                c = '\u0159';
                break;
            case '\u0084':
                c = '\u0148';
                break;
            case '\u0085':
                c = '\u010d';
                break;
            case '\u0086':
                c = '\u010c';
                break;
            case '\u0087':
                c = '\u016f';
                break;
            case '\u0088':
                c = '\u0158';
                break;
            default:
                break;
            }
            out.append(c);
        }
        return out.toString();
    }

    /* Draw text at the given position: -1 draws it white, -2 grey, and any
     * other value draws it grey with that character white */
    private void drawText(int x, int y, byte data[], int highlight)
    {
        // With a highlight index the text is drawn in three pieces, each placed after the measured
        // width of everything before it.
        if (highlight < 0)
            scene.addText(x, y, decodeText(data), highlight == -2 ? 0x777777 : 0xffffff);
        else {
            // Pre-highlight
            scene.addText(x, y, decodeText(slice(data, 0, highlight)), 0x777777);
            // Highlight
            scene.addText(x + textWidth(slice(data, 0, highlight)), y, decodeText(slice(data, highlight, highlight + 1)), 0xffffff);
            // Post-highlight
            scene.addText(x + textWidth(slice(data, 0, highlight + 1)), y, decodeText(slice(data, highlight + 1, data.length)), 0x777777);
        }
    }

    private void drawCentered(int y, byte data[], int highlight)
    {
        // The subtraction binds before the shift, so x is half the leftover width: a 60-pixel text
        // on a 176-pixel screen starts at 58.
        drawText((screenCols << 3) - textWidth(data) >> 1, y, data, highlight);
    }

    private void drawCaption(int y, byte left[], byte right[])
    {
        // The left text starts 16 pixels from the left edge and the right text ends 16 pixels from
        // the right edge; the score rows use this.
        drawText(16, y, left, -1);
        drawText((screenCols << 3) - 16 - textWidth(right), y, right, -1);
    }

    /* Save the game state to disk */
    public void saveGame()
    {
        // The layout is: byte 0 next level, 1-2 x, 3-4 y, 5 notes, 6-7 inventory, 8-11 both ammo
        // counts, 12-13 score, 14 weapon, 15-20 turret masks, then one state byte per levelFlags
        // record. run reads it back in the same order.
        byte data[];
        data = new byte[22 + levelFlags.length];
        data[0] = (byte)nextLevel;
        data[1] = (byte)(playerX >> 8);
        data[2] = (byte)playerX;
        data[3] = (byte)(playerY >> 8);
        data[4] = (byte)playerY;
        data[5] = (byte)notesFound;
        data[6] = (byte)(inventory >> 8);
        data[7] = (byte)inventory;
        data[8] = (byte)(ammo[0] >> 8);
        data[9] = (byte)ammo[0];
        data[10] = (byte)(ammo[1] >> 8);
        data[11] = (byte)ammo[1];
        // The score, position and ammo keep only their low 16 bits, matching the two-byte reads in
        // run.
        data[12] = (byte)(score >> 8);
        data[13] = (byte)score;
        data[14] = (byte)weapon;
        for (int i = 0; i < 6; i++)
            data[15 + i] = destroyedTurrets[i];
        for (int i = 0; i < levelFlags.length; i++)
            data[21 + i] = levelFlags[i][0];
        // Replaces the single saved game in store "r".
        saveRecord("r", data);
    }

    /* Run the menu system */
    private boolean runMenu(boolean inGame)
    {
        // Returns true when the player quits from the pause menu or leaves through the exit
        // screen, and false after Resume or once a start or continue choice has faded out. inGame
        // true is the title call, with the drifting backdrop and logo; false is the pause call
        // over the frozen level, where rows 0 and 1 are headers, so selection starts at 2.
        int selection = inGame ? 0 : 2;
        boolean exiting = false;
        // The camera starts at the centre of the map; shifting left by 2 halves the pixel span.
        int cameraX = (mapWidth - screenCols) << 2,
            cameraY = (mapHeight - screenRows) << 2;
        // (r & 2) - 1 is either -1 or 1, giving a random diagonal drift.
        int dx = (random.nextInt() & 2) - 1, dy = (random.nextInt() & 2) - 1;
        if (inGame)
            scene.setCamera(cameraX, cameraY);
        do {
            /* Measure time and save the queue length, restored after the frame */
            long time = System.currentTimeMillis();
            // The queue length is restored after the repaint, so sprites the menu adds each frame
            // are dropped while those queued before the menu opened stay visible.
            int queue = scene.queueLength;
            scene.clearText();
            /* While exiting, input is ignored and the menu only fades out */
            if (!exiting) {
                // While exiting, this block is skipped so the menu only fades out.
                if (menuState == 5) {
                    /* Entering the player name */
                    if (canvas.keyStates[2] && selection > 0)
                        selection--;
                    // Keys 2 and 5 move between the three letters, and keys 1 and 6 change the
                    // selected letter, wrapping between 'A' and 'Z'.
                    if (canvas.keyStates[5] && selection < 2)
                        selection++;
                    /* Cycle the letter at the selected column */
                    if (canvas.keyStates[1])
                        menuItems[2][selection] = (byte)(menuItems[2][selection] == 'Z' ? 'A' : menuItems[2][selection] + 1);
                    if (canvas.keyStates[6])
                        menuItems[2][selection] = (byte)(menuItems[2][selection] == 'A' ? 'Z' : menuItems[2][selection] - 1);
                    if (canvas.keyStates[8] || canvas.keyStates[13]) {
                        /* Insert new score into rank table */
                        // Inserted at the last rank only when higher than it, then bubbled up
                        // while strictly higher, so a tie stays below the older entry.
                        if (score > savedScores[5]) {
                            // The score replaces rank 5 only when it is higher, and the loop below
                            // then bubbles it up.
                            savedNames[5] = menuItems[2];
                            savedScores[5] = score;
                        }
                        /* Bubble upwards to proper position in rank table */
                        for (int i = 5; i > 0 && savedScores[i] > savedScores[i - 1]; i--) {
                            byte temp[] = savedNames[i];
                            savedNames[i] = savedNames[i - 1];
                            savedNames[i - 1] = temp;
                            int temp2 = savedScores[i];
                            savedScores[i] = savedScores[i - 1];
                            savedScores[i - 1] = temp2;
                        }
                        // Saved at once, then the table is shown with a return to the main menu at
                        // row 0.
                        saveScores();
                        buildScoreMenu();
                        menuState = 6;
                        scoresReturn = 0;
                    }
                } else {
                    /* Move up through the menu; menu 3 keeps its first two rows unselectable */
                    if (canvas.keyStates[1] && selection > 0)
                        if (menuState != 3 || selection > 2)
                            selection--;
                    // Key 1 is held back in the pause menu so rows 0 and 1 cannot be reached.
                    if (canvas.keyStates[6] && selection < menuItems.length - 1)
                        selection++;
                    /* Select */
                    if (menuState <= 7 && canvas.keyStates[8] || canvas.keyStates[13])
                        switch (menuState) {
                        // Because && binds tighter than ||, key 8 selects only in states up to 7,
                        // but key 13 selects in every state.
                        case 0:
                            switch (selection) {
                            case 0:
                                /* Without a saved game, start a new one */
                                if (loadRecord("r") == null) {
                                    // With no saved game, the continue-or-new prompt is skipped
                                    // and a new game starts.
                                    continueGame = false;
                                    exiting = true;
                                    break;
                                }
                                menuItems = screenData[1];
                                menuState = 1;
                                selection = 0;
                                break;
                            case 1: /* Options */
                                try {
                                    // Each options row is a label plus a value. 1 + difficulty
                                    // picks the difficulty word, and 5 - musicOff picks entry 5
                                    // when enabled or entry 4 when muted. The fourth row leads to
                                    // the score wipe.
                                    menuItems = new byte[][] {
                                        concat(screenData[13][0], screenData[13][1 + difficulty]),
                                        concat(screenData[13][6], screenData[13][5 - musicOff]),
                                        concat(screenData[13][7], screenData[13][5 - hintsOff]),
                                        screenData[13][24]
                                    };
                                } catch (Exception ex) {
                                    System.out.println("Exception in options " + ex);
                                }
                                menuState = 2;
                                selection = 0;
                                break;
                            case 2:
                                menuItems = screenData[2];
                                menuState = 7;
                                break;
                            case 3: /* Scores */
                                buildScoreMenu();
                                menuState = 6;
                                scoresReturn = 1;
                                break;
                            case 4:
                                menuItems = screenData[3];
                                menuState = 7;
                                break;
                            case 5:
                                menuItems = screenData[8];
                                menuState = 9;
                                break;
                            }
                            break;
                        case 1:
                            /* Continue the saved game */
                            if (selection == 1) {
                                continueGame = true;
                                exiting = true;
                                break;
                            }
                            menuItems = screenData[9];
                            menuState = 10;
                            break;
                        case 2: /* Options */
                            switch (selection) {
                            case 0:
                                /* Advance difficulty setting */
                                difficulty = (difficulty + 1) % 3;
                                // Difficulty steps through 0, 1 and 2 and the row is rebuilt at
                                // once; the value is saved on Back.
                                menuItems[0] = concat(screenData[13][0], screenData[13][1 + difficulty]);
                                break;
                            case 1:
                                /* Toggle the word after a prefix whose length
                                 * depends on the language */
                                if (language == 0 || language == 2 || language == 3 || language == 4 || language == 5 || language == 6)
                                    menuItems[selection] = concat(slice(menuItems[selection], 0, 6), endsWith(menuItems[selection], screenData[13][4]) ? concat(" ".getBytes(), screenData[13][5]) : concat(" ".getBytes(), screenData[13][4]));
                                else if (language == 1)
                                    menuItems[selection] = concat(slice(menuItems[selection], 0, 3), endsWith(menuItems[selection], screenData[13][4]) ? screenData[13][5] : screenData[13][4]);
                                // Only the row text changes here. The Back handler reads it back
                                // with endsWith to set musicOff and hintsOff, so a toggle takes
                                // effect only on Back.
                                break;
                            case 2:
                                /* See case 1 */
                                if (language == 0 || language == 6)
                                    menuItems[selection] = concat(slice(menuItems[selection], 0, 6), endsWith(menuItems[selection], screenData[13][4]) ? screenData[13][5] : screenData[13][4]);
                                else if (language == 1 || language == 4 || language == 3)
                                    menuItems[selection] = concat(slice(menuItems[selection], 0, 9), endsWith(menuItems[selection], screenData[13][4]) ? screenData[13][5] : screenData[13][4]);
                                else if (language == 2 || language == 5)
                                    menuItems[selection] = concat(slice(menuItems[selection], 0, 13), endsWith(menuItems[selection], screenData[13][4]) ? screenData[13][5] : screenData[13][4]);
                                break;
                            case 3:
                                // The options rows are kept so that cancelling the wipe, or the
                                // score table after it, returns to them unchanged.
                                previousMenu = menuItems;
                                menuItems = screenData[7];
                                menuState = 8;
                                break;
                            }
                            break;
                        case 3:
                            switch (selection) {
                            // Row 2 resumes, row 3 opens options without the wipe row, and row 4
                            // quits to the title.
                            case 2:
                                return false;
                            case 3:
                                menuItems = new byte[][] {
                                    concat(screenData[13][0], screenData[13][1 + difficulty]),
                                    concat(screenData[13][6], screenData[13][5 - musicOff]),
                                    concat(screenData[13][7], screenData[13][5 - hintsOff])
                                };
                                menuState = 2;
                                selection = 0;
                                break;
                            case 4:
                                quit = true;
                                return true;
                            }
                            break;
                        case 4: /* Game over */
                            /* With a positive score, go on to enter the player name */
                            if (score > 0) {
                                selection = 0;
                                // The name starts as "AAA" (0x41) and is stored by reference in
                                // the score table once confirmed.
                                menuItems = new byte[][] { screenData[13][25], new byte[0], {0x41, 0x41, 0x41}};
                                menuState = 5;
                                break;
                            }
                            // A score of 0 skips name entry and goes straight to the table.
                            buildScoreMenu();
                            menuState = 6;
                            scoresReturn = 0;
                            break;
                        case 6: /* Scores */
                            switch (scoresReturn) {
                            case 0:
                                selection = 0;
                                menuItems = screenData[0];
                                menuState = 0;
                                break;
                            case 1:
                                selection = 3;
                                menuItems = screenData[0];
                                menuState = 0;
                                break;
                            case 2:
                                selection = 3;
                                menuItems = previousMenu;
                                menuState = 2;
                                break;
                            }
                            break;
                        case 7:
                            /* Page through the screens 3, 4 and 5 */
                            if (menuItems == screenData[3]) {
                                menuItems = screenData[4];
                                break;
                            }
                            if (menuItems == screenData[4]) {
                                menuItems = screenData[5];
                                break;
                            }
                            // Returning from the information pages reselects the main row that
                            // opened them: 2 for screenData[2], 4 for the paged screens.
                            if (menuItems == screenData[2])
                                selection = 2;
                            else
                                selection = 4;
                            menuItems = screenData[0];
                            menuState = 0;
                            break;
                        case 8:
                            /* Wipe the score table */
                            saveRecord("s", null);
                            // With the store deleted, loadScores falls back to the defaults, which
                            // are then shown with a return to options.
                            loadScores();
                            buildScoreMenu();
                            menuState = 6;
                            scoresReturn = 2;
                            break;
                        case 9:
                            /* Exit */
                            try {
                                // Stops the music before notifying destruction; run then returns
                                // because this call gives true.
                                musicPlayer.stop();
                                musicPlayer.setMediaTime(0L);
                            } catch (Exception ex) {
                            }
                            notifyDestroyed();
                            return true;
                        case 10:
                            /* Start a new game */
                            continueGame = false;
                            // A new game is only requested here; run reads continueGame after the
                            // fade-out ends the loop.
                            exiting = true;
                            break;
                        case 11:
                            /* Continue the saved game */
                            continueGame = true;
                            exiting = true;
                            break;
                        }
                    /* Back */
                    if (canvas.keyStates[14]) {
                        boolean toMain = false;
                        switch (menuState) {
                        case 1:
                        case 7:
                        case 9:
                            toMain = true;
                            break;
                        case 2:
                            /* Save changes to system settings */
                            saveInt("d", difficulty);
                            // A row ending in entry 5 means enabled, so musicOff becomes 0. The
                            // music player is started or stopped at once only in the title call; a
                            // change is saved to "a" only when it differs.
                            int newMuteState = endsWith(menuItems[1], screenData[13][5]) ? 0 : 1;
                            if (musicOff != newMuteState) {
                                musicOff = newMuteState;
                                saveInt("a", newMuteState);
                                if (inGame) {
                                    try {
                                        if (musicOff == 0 && musicPlayer.getState() != Player.STARTED && !quit) {
                                            musicPlayer.start();
                                        } else {
                                            musicPlayer.stop();
                                            musicPlayer.setMediaTime(0L);
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                            // The same test sets hintsOff, saved as "b" when it changes.
                            newMuteState = endsWith(menuItems[2], screenData[13][5]) ? 0 : 1;
                            if (hintsOff != newMuteState) {
                                hintsOff = newMuteState;
                                saveInt("b", newMuteState);
                            }
                            // From the pause call, Back returns to the pause menu with the options
                            // row selected. From the title it goes to the main menu with row 1
                            // selected.
                            if (!inGame) {
                                menuItems = screenData[6];
                                menuState = 3;
                                selection = 2;
                                break;
                            }
                            selection = 1;
                            toMain = true;
                            break;
                        case 8:
                            /* Cancel score wipe */
                            menuItems = previousMenu;
                            // Cancelling the wipe restores the options rows kept in previousMenu.
                            menuState = 2;
                            break;
                        case 10:
                            selection = 0;
                            menuItems = screenData[1];
                            menuState = 1;
                            break;
                        case 11:
                            menuItems = previousMenu;
                            // Back from the prompt after death shows the game-over screen built
                            // when the game ended.
                            menuState = 4;
                            break;
                        default:
                            break;
                        }
                        /* Back to the main menu, with the matching entry selected */
                        if (toMain) {
                            // Back picks the main-menu row that led here. Back on the last
                            // information page (screenData[5]) changes nothing, so that page can
                            // only be left with select.
                            if (menuItems == screenData[1]) {
                                selection = 0;
                                menuItems = screenData[0];
                                menuState = 0;
                            } else if (menuItems == screenData[3] || menuItems == screenData[4]) {
                                selection = 4;
                                menuItems = screenData[0];
                                menuState = 0;
                            } else if (menuItems == screenData[8]) {
                                selection = 5;
                                menuItems = screenData[0];
                                menuState = 0;
                            } else if (menuItems != screenData[5]) {
                                menuItems = screenData[0];
                                menuState = 0;
                            }
                        }
                    }
                }
                /* Unpress all keys */
                for (int i = 0; i < canvas.keyStates.length; i++)
                    canvas.keyStates[i] = false;
            }
            /* Drift the camera across the map behind the menu */
            if (inGame) {
                // The drifting camera bounces off the map edges by reversing its step, and it
                // moves one pixel a frame on each axis.
                if (cameraX == 0 || cameraX == (mapWidth - screenCols << 3))
                    dx = -dx;
                if (cameraY == 0 || cameraY == (mapHeight - screenRows << 3))
                    dy = -dy;
                cameraX += dx;
                cameraY += dy;
                scene.moveCamera(cameraX, cameraY);
            }
            // Title menus below state 4 draw the logo sprite with the rows under it; other states
            // centre the rows alone.
            if (inGame && menuState < 4) {
                // top centres a block of five rows of fontHeight + 2 pixels plus the 64-pixel
                // logo. Fewer rows move the text down by half of each missing row.
                int top = (screenRows << 2)
                    - ((5 * (fontHeight() + 2) - 2 + 64) >> 1);
                scene.queueSprite(scene.camX + (screenCols << 2),
                                  scene.camY + top, 0, 0, 0);
                top += (5 - menuItems.length) * (fontHeight() + 2) >> 1;
                for (int i = 0; i < menuItems.length; i++) {
                    // A last row over 30 bytes is split at the last space within its first 30
                    // characters, and the second line starts with that space.
                    if (menuItems[i].length > 30 && i == menuItems.length - 1) {
                        /* Wrap a long last line at a space */
                        drawCentered(top + i * (fontHeight() + 2) + 64,
                                     slice(menuItems[i], 0, decodeText(slice(menuItems[i], 0, 30)).lastIndexOf(' ')),
                                     selection != i && menuState < 4 && (menuState != 3 || i != 0) ? -2 : -1);
                        // Rows other than the selection are grey in states below 4, except row 0
                        // of the pause menu. In states 4 and up every row is white.
                        drawCentered(top + (i + 1) * (fontHeight() + 2) + 64,
                                     slice(menuItems[i], decodeText(slice(menuItems[i], 0, 30)).lastIndexOf(' '), menuItems[i].length),
                                     selection != i && menuState < 4 && (menuState != 3 || i != 0) ? -2 : -1);
                    } else
                        /* Make the current selection highlighted */
                        drawCentered(top + i * (fontHeight() + 2) + 64,
                                     menuItems[i], selection == i ? -1 : -2);
                }
            } else {
                /* Center the items vertically */
                int top = (inGame ? screenRows : screenRows - 2) << 2;
                // In the title call the block is centred over the full screen, in the pause call
                // over the play view.
                top -= menuItems.length * (fontHeight() + 2) - 2 >> 1;
                for (int i = 0; i < menuItems.length; i++) {
                    // The score table draws the header caption in row 0, skips row 1, and splits
                    // the other rows into a three-byte name and the number.
                    if (menuState == 6) {
                        /* Scores: header, then name and score per row */
                        if (i == 0)
                            drawCaption(top + i * (fontHeight() + 2),
                                        screenData[13][21], screenData[13][22]);
                        else if (i > 1)
                            drawCaption(top + i * (fontHeight() + 2),
                                        slice(menuItems[i], 0, 3),
                                        slice(menuItems[i], 3, menuItems[i].length));
                    } else if (menuState == 5 && i == 2) {
                        /* Player name */
                        drawCentered(top + i * (fontHeight() + 2),
                                     menuItems[i], selection);
                    } else if (menuItems[i].length > 25 && i == menuItems.length - 1) {
                        /* Wrap a long last line at a space */
                        drawCentered(top + i * (fontHeight() + 2),
                                     slice(menuItems[i], 0, decodeText(slice(menuItems[i], 0, 25)).lastIndexOf(' ')),
                                     selection != i && menuState < 4 && (menuState != 3 || i != 0) ? -2 : -1);
                        drawCentered(top + (i + 1) * (fontHeight() + 2),
                                     slice(menuItems[i], decodeText(slice(menuItems[i], 0, 25)).lastIndexOf(' '), menuItems[i].length),
                                     selection != i && menuState < 4 && (menuState != 3 || i != 0) ? -2 : -1);
                    } else
                        drawCentered(top + i * (fontHeight() + 2), menuItems[i],
                                     selection != i && menuState < 4 && (menuState != 3 || i != 0) ? -2 : -1);
                }
                /* Extra sprite under the two end screens */
                if (menuItems[0].equals(screenData[13][14])) {
                    // equals on byte arrays compares references. It matches because menuItems[0]
                    // is set to exactly these arrays when a game ends.
                    scene.queueSprite(scene.camX + (screenCols << 2),
                                      scene.camY + top + 3 * (fontHeight() + 2) + 4,
                                      25, 2, 0);
                }
                if (menuItems[0].equals(screenData[13][15])) {
                    scene.queueSprite(scene.camX + (screenCols << 2),
                                      scene.camY + top + 3 * (fontHeight() + 2) + 8,
                                      28, 2, 0);
                }
            }
            /* Soft key labels */
            byte leftText[] = null, rightText[] = null;
            // States 1 and 2 fall through, so they get both labels.
            switch (menuState) {
            case 1:
            case 2:
                rightText = screenData[13][9];
            case 0:
            case 3:
                leftText = screenData[13][8];
                break;
            case 4:
            case 5:
                leftText = screenData[13][10];
                break;
            case 6:
            case 7:
                if (menuItems != screenData[3] && menuItems != screenData[4]) {
                    leftText = screenData[13][13];
                    break;
                }
                leftText = screenData[13][10];
                rightText = screenData[13][9];
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                leftText = screenData[13][11];
                rightText = screenData[13][12];
                break;
            default:
                break;
            }
            // Soft key labels sit one font height above the bottom, lifted 2 pixels in the title
            // call and 18 in the pause call.
            int bottom = (screenRows << 3) - fontHeight() - (inGame ? 2 : 18);
            if (leftText != null)
                drawText(8, bottom, leftText, -1);
            if (rightText != null)
                drawText((screenCols << 3) - 8 - textWidth(rightText), bottom, rightText, -1);
            /* Fade out while exiting, otherwise fade in */
            if (exiting) {
                // Each frame moves the fade one of eight steps, so fading out takes 8 frames and
                // the loop ends once it reaches 8 while exiting.
                if (canvas.fadeLevel < 8)
                    canvas.fadeLevel++;
            } else if (canvas.fadeLevel > 0)
                canvas.fadeLevel--;
            canvas.repaint();
            canvas.serviceRepaints();
            // Dropping the sprites queued during this frame keeps them from piling up across menu
            // frames.
            scene.queueLength = queue;
            /* Wait out the time remaining till the 35ms period between frames is over */
            while (true) {
                // Frames are paced to 35 ms, about 28 a second, yielding while waiting.
                if (System.currentTimeMillis() - time >= 35L)
                    break;
                Thread.yield();
            }
        } while (!exiting || canvas.fadeLevel < 8);
        return false;
    }

    /**
     * Plays the cutscene in cutscene, then clears the overlay, sets fadeLevel to 8 and cutscene to
     * -1. overlayColor is an ARGB colour laid over the picture; the fades step its top byte.
     */
    private void runCutscene()
    {
        try {
            /* Start fully covered by the overlay */
            scene.overlayColor = 0xff000000;
            // fade chooses how the overlay colour moves each frame: 0 reveals the picture, 1 fades
            // to black, 2 dims partly, 3 fades to white, and 4 goes from white to black.
            canvas.fadeLevel = 0;
            int fade = 0;
            // Each cutscene sets up the canvas sprite list and its first text; the loop below
            // moves the sprites by the frame counter x.
            switch (cutscene) {
            case 0:
                canvas.spriteImages = new Image[2];
                canvas.spriteX = new int[2];
                canvas.spriteY = new int[2];
                canvas.spriteImages[0] = cutImages[0];
                canvas.spriteImages[1] = cutImages[1];
                canvas.textBytes = screenData[14][0];
                break;
            case 1:
                canvas.spriteImages = new Image[3];
                canvas.spriteX = new int[3];
                canvas.spriteY = new int[3];
                canvas.spriteImages[0] = cutImages[0];
                canvas.spriteImages[1] = cutImages[0];
                canvas.spriteImages[2] = cutImages[5];
                canvas.textBytes = null;
                break;
            case 2:
                canvas.spriteImages = new Image[2];
                canvas.spriteX = new int[2];
                canvas.spriteY = new int[2];
                canvas.spriteImages[0] = cutImages[6];
                canvas.spriteImages[1] = cutImages[7];
                canvas.textBytes = null;
                break;
            }
            int x = 0;
            // Clears the skip and select keys so a press left over from the menu or the last frame
            // does not skip the cutscene at once.
            canvas.keyStates[8] = false;
            canvas.keyStates[5] = false;
            canvas.keyStates[13] = false;
            canvas.keyStates[14] = false;
            boolean exiting = false;
            while (true) {
                // The loop keeps running after exiting is set until the overlay is fully black,
                // then tears down and returns.
                if (!exiting || scene.overlayColor != 0xff000000) {
                    long time = System.currentTimeMillis();
                    /* Animate current cutscene */
                    switch (cutscene) {
                    case 0:
                        // Back skips after the first 8 frames by fading to black and exiting.
                        if (x > 8 && canvas.keyStates[14]) {
                            fade = 1;
                            exiting = true;
                        }
                        // Sprite 1 slides left from x 140 over the first 160 frames. At 192 the
                        // second text appears and the picture dims, unless a skip is already
                        // fading.
                        if (x < 160) {
                            canvas.spriteX[1] = 140 - x;
                            canvas.spriteY[1] = -24;
                        } else if (x == 192) {
                            canvas.textBytes = screenData[14][1];
                            if (fade == 0)
                                fade = 2;
                        } else if (x > 192 && x < 272) {
                            // Between frames 193 and 271 both sprites bob one pixel during the
                            // last 4 frames of every 32.
                            int y = (x & 31) >= 28 ? 1 : 0;
                            canvas.spriteY[0] = y;
                            canvas.spriteY[1] = y - 24;
                        } else if (x == 272) {
                            canvas.textBytes = screenData[14][2];
                            fade = 1;
                        } else if (x == 336) {
                            exiting = true;
                        }
                        break;
                    case 1:
                        // Here back only skips while no fade is running, so the timed flash is not
                        // interrupted.
                        if (x > 8 && canvas.keyStates[14] && fade == 0) {
                            fade = 1;
                            exiting = true;
                        }
                        /* Scroll the repeated image and flicker the third sprite */
                        canvas.spriteX[0] = (-x * 6) % 176;
                        // Sprite 0 scrolls left 6 pixels a frame, wrapping every 176, and sprite 1
                        // follows 176 pixels behind so the picture tiles seamlessly.
                        canvas.spriteX[1] = canvas.spriteX[0] + 176;
                        // Sprite 2 toggles its y by one pixel on about one frame in eight.
                        if ((random.nextInt() & 7) == 0)
                            canvas.spriteY[2] ^= 1;
                        // At frame 96 the overlay becomes transparent white and fades in; at 128,
                        // if that flash is running, it fades to black and ends.
                        if (x == 96) {
                            if (fade == 0) {
                                scene.overlayColor = 0x00ffffff;
                                fade = 3;
                            }
                        } else if (x == 128 && fade == 3) {
                            fade = 4;
                            exiting = true;
                        }
                        break;
                    case 2:
                        if (x > 8 && canvas.keyStates[14]) {
                            fade = 1;
                            exiting = true;
                        }
                        // Sprite 1 rises one pixel every 4 frames, and sprite 0 rises from y 198
                        // one pixel every 2 frames until frame 396, where the scene fades out.
                        canvas.spriteX[1] = -64;
                        canvas.spriteY[1] = 32 - (x >> 2);
                        if (x < 396) {
                            canvas.spriteY[0] = 198 - (x >> 1);
                        } else {
                            fade = 1;
                            exiting = true;
                            canvas.spriteY[0] = 0;
                        }
                        break;
                    }
                    /* Step the overlay colour towards the target of the fade mode */
                    switch (fade) {
                    case 0:
                        if (scene.overlayColor != (0x00000000)) {
                            // Alpha steps 0xff, 0xbf, 0x80, 0x40, 0x00. Snapping 0xbf to 0xc0
                            // keeps it on multiples of 0x40 so that it lands exactly on 0.
                            scene.overlayColor -= 0x40000000;
                            if (scene.overlayColor == (0xbf000000))
                                scene.overlayColor = (0xc0000000);
                        }
                        break;
                    case 1:
                        if (scene.overlayColor != (0xff000000)) {
                            // Alpha rises by 0x40. Past 0xc0 the add wraps to 0x00, which is
                            // snapped to full black 0xff000000 to stop the fade.
                            scene.overlayColor += 0x40000000;
                            if (scene.overlayColor == (0x00000000))
                                scene.overlayColor = (0xff000000);
                        }
                        break;
                    case 2:
                        // Raises alpha from 0 to 0x40 and holds it there, a partial dim.
                        if (scene.overlayColor != (0x40000000)) {
                            scene.overlayColor += 0x40000000;
                        }
                        break;
                    case 3:
                        if (scene.overlayColor != (0xffffffff)) {
                            // White alpha rises by 0x20 per frame. The wrap after 0xe0 is snapped
                            // to opaque white.
                            scene.overlayColor += 0x20000000;
                            if (scene.overlayColor == (0x00ffffff))
                                scene.overlayColor = (0xffffffff);
                        }
                        break;
                    case 4:
                        if (scene.overlayColor != (0xff000000)) {
                            // Opaque white loses 0x40 from each colour channel per frame: 0xbfbfbf
                            // snaps to 0xc0c0c0, then 0x808080 and 0x404040 follow until black.
                            scene.overlayColor -= 0x404040;
                            if (scene.overlayColor == (0xffbfbfbf))
                                scene.overlayColor = (0xffc0c0c0);
                        }
                        break;
                    }
                    /* Flush to screen */
                    canvas.repaint();
                    canvas.serviceRepaints();
                    /* Wait out the time remaining till the 35ms period between updates is over */
                    while (true) {
                        if (System.currentTimeMillis() - time >= 35L)
                            break;
                        Thread.yield();
                    }
                    x++;
                } else {
                    // Clears the overlay and leaves the canvas fully faded so the level fades in
                    // from black.
                    scene.overlayColor = 0;
                    canvas.fadeLevel = 8;
                    canvas.spriteImages = null;
                    cutscene = -1;
                    return;
                }
            }
        } catch (Exception ex) {
            System.out.println("Exception in cutscene " + ex);
        }
    }

    /**
     * Inputs are non-negative. It returns 0 when the vector is within 22.5 degrees of the y axis,
     * 2 when within 22.5 degrees of the x axis, and 1 otherwise; dx 1 with dy 10 gives 0.
     */
    private int octant(int dx, int dy)
    {
        /* tan 22.5 = 0.4142 */
        if (dx * 10000 < 4142 * dy)
            return 0;
        else if (dy * 10000 < 4142 * dx)
            return 2;
        return 1;
    }

    void loadAssets()
    {
        // Any exception in this block skips the rest of it silently. The sprite frames, settings
        // and menu below are still set up.
        try {
            /* Open archive containing all assets */
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/d"));
            /* Skip over the text tables, load all sprites and palettes */
            in.skipBytes(8225);
            // Each sprite record is a width byte, a height byte, 58 header bytes and width *
            // height pixel bytes, stored with the two sizes at [0] and [1].
            scene.spriteHeaders = new byte[189][];
            for (int i = 0; i < 189; i++) {
                int width = in.readUnsignedByte();
                int height = in.readUnsignedByte();
                scene.spriteHeaders[i] = new byte[60 + (width * height)];
                scene.spriteHeaders[i][0] = (byte)width;
                scene.spriteHeaders[i][1] = (byte)height;
                in.readFully(scene.spriteHeaders[i], 2, 58 + (width * height));
            }
            System.out.println("loaded strings");
            // Seven palettes of 780 bytes; buildFrame pairs sprite indices with them below.
            scene.spritePalettes = new byte[7][];
            for (int i = 0; i < 7; i++)
                scene.spritePalettes[i] = readBytes(in, 780);
            /* Load assets used for game logic */
            levelFlags = new byte[in.readUnsignedByte()][];
            for (int i = 0; i < levelFlags.length; i++) {
                // Each record is a length byte followed by length - 1 bytes from index 1; index 0
                // stays 0 as the runtime state.
                levelFlags[i] = new byte[in.readByte()];
                for (int j = 1; j < levelFlags[i].length; j++)
                    levelFlags[i][j] = in.readByte();
            }
            // One object list per level, 0 to 5, each a count byte followed by levelFlags indices.
            levelObjects = new byte[6][];
            for (int i = 0; i < 6; i++) {
                levelObjects[i] = new byte[in.readUnsignedByte()];
                for (int j = 0; j < levelObjects[i].length; j++)
                    levelObjects[i][j] = in.readByte();
            }
            tileCodes = readBytes(in, 1136);
            routeTable = readBytes(in, 100);
            in.close();
            try {
                // Audio failures leave the players null or partly built; playSound and the music
                // calls swallow the resulting errors.
                musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("thm.mid"), "audio/midi");
                musicPlayer.prefetch();
                sfxPlayers = new Player[7];
                for (int i = 0; i < 7; i++) {
                    sfxPlayers[i] = Manager.createPlayer(getClass().getResourceAsStream("sfx" + i + ".mid"), "audio/midi");
                    sfxPlayers[i].prefetch();
                }
            } catch (Exception ex) {
            }
            scene.tileSheet = Image.createImage("/til.png");
            /* Initialise icon bar image */
            canvas.hudImage = Image.createImage(screenCols << 3, 16);
            // The HUD image is as wide as the screen and 16 pixels high, with bar.png drawn into
            // it.
            canvas.gfx = canvas.hudImage.getGraphics();
            canvas.gfx.drawImage(Image.createImage("/bar.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
        } catch (Exception ex) {
        }
        scene.allocate();
        /* Build the sprite frames */
        buildFrame(0, 0);
        /* Player animation */
        for (int i = 1; i < 29; i++) {
            // Player frames are built with palettes 2 and 1. The frame loop passes 1 while the
            // hurt flash runs and 2 otherwise.
            buildFrame(i, 2);
            buildFrame(i, 1);
        }
        /* Guard animation - Light */
        for (int i = 29; i < 46; i++) {
            // Type 1 and 2 guard frames get palettes 3 and 4 plus the flash palette 1, matching 3
            // + type - 1 in the guard drawing code.
            buildFrame(i, 3);
            buildFrame(i, 4);
            buildFrame(i, 1);
        }
        /* Guard animation - Heavy */
        for (int i = 46; i < 62; i++) {
            // Type 3 and 4 guard frames get palettes 5 and 6 plus the flash palette 1.
            buildFrame(i, 5);
            buildFrame(i, 6);
            buildFrame(i, 1);
        }
        /* Map objects */
        for (int i = 62; i < 189; i++)
            buildFrame(i, 0);
        // Missing stores read as 0: difficulty 0 and hints on.
        difficulty = loadInt("d");
        // The score table is loaded here, after the text tables, because its defaults take names
        // from them.
        hintsOff = loadInt("b");
        loadScores();
        random = new Random(System.currentTimeMillis());
        // Starts at the main menu and moves the canvas to screenState 3, the last of the startup
        // screens.
        menuItems = screenData[0];
        menuState = 0;
        canvas.screenState = 3;
    }

    /**
     * Steps through the startup screens by setting canvas.screenState 0 to 3: language, music
     * prompt, then loading. It then loops over sessions of title menu and play until runMenu
     * reports an exit.
     */
    public void run()
    {
        /* Language selection */
        while (true) {
            // The language loop spins, repainting, until a language is chosen; keys 1 and 6 step
            // it between 0 and 5, and each press is consumed.
            if (canvas.screenState != 0)
                break;
            if (canvas.keyStates[1] && language > 0) {
                canvas.keyStates[1] = false;
                language--;
            } else if (canvas.keyStates[6] && language < 5) {
                canvas.keyStates[6] = false;
                language++;
            } else if (canvas.keyStates[8] || canvas.keyStates[13]) {
                /* Load the text tables of the selected language */
                try {
                    // The text tables of each language start at a fixed offset in "/d".
                    DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/d"));
                    if (language == 1)
                        in.skipBytes(1186);
                    else if (language == 2)
                        in.skipBytes(2587);
                    else if (language == 3)
                        in.skipBytes(4069);
                    else if (language == 4)
                        in.skipBytes(5469);
                    else if (language == 5)
                        in.skipBytes(6857);
                    else if (language == 6)
                        in.skipBytes(8225);
                    // The format is a table count, then per table an entry count, then
                    // length-prefixed byte strings.
                    screenData = new byte[in.readUnsignedByte()][][];
                    for (int i = 0; i < screenData.length; i++) {
                        screenData[i] = new byte[in.readUnsignedByte()][];
                        for (int j = 0; j < screenData[i].length; j++) {
                            screenData[i][j] = new byte[in.readUnsignedByte()];
                            in.readFully(screenData[i][j]);
                        }
                    }
                    in.close();
                } catch (Exception ex) {
                }
                // Clears the select keys so the same press does not also answer the music prompt.
                canvas.keyStates[8] = false;
                canvas.keyStates[13] = false;
                canvas.screenState = 1;
                break;
            }
            canvas.repaint();
        }
        /* Screen number two: Music selection prompt */
        canvas.screenState = 1;
        while (canvas.screenState == 1) {
            // Select turns music on and back turns it off; the choice is not saved here.
            if (canvas.keyStates[13] || canvas.keyStates[8]) {
                canvas.keyStates[8] = false;
                canvas.keyStates[13] = false;
                musicOff = 0;
                canvas.screenState = 2;
                break;
            } else if (canvas.keyStates[14]) {
                canvas.keyStates[14] = false;
                musicOff = 1;
                canvas.screenState = 2;
                break;
            }
            canvas.repaint();
        }
        canvas.screenState = 2;
        try {
            loadAssets();
        } catch (Exception ex) {
            System.out.println("Exception in here" + ex);
        }
        // Each pass shows the title, plays one game, and loops back with whatever menu the
        // finished game left in menuItems and menuState.
        session: while (true) {
            // A theme still playing isn't restarted.
            if (musicOff == 0 && musicPlayer.getState() != Player.STARTED && !quit)
                try {
                    musicPlayer.start();
                } catch (Exception ex) {
                }
            /* Level 1 is the backdrop of the title menu */
            try {
                // Level 1 is loaded here because runMenu centres and bounces its camera using the
                // current map size.
                loadLevel(1);
            } catch (IOException ex) {
            }
            // The title uses the whole screen without the HUD; play later uses two rows fewer.
            scene.setViewSize(screenCols, screenRows);
            canvas.showingText = true;
            canvas.showHud = false;
            continueGame = false;
            scene.clearQueue();
            // Clears the ambient particle positions left from an earlier game.
            for (int i = 0; i < 8; i++)
                scene.particleX[i] = scene.particleY[i] = 0;
            // A true result means the exit screen was used, so the thread ends.
            if (runMenu(true))
                return;
            // The title music stops when a game starts.
            if (musicOff == 0)
                try {
                    musicPlayer.stop();
                    musicPlayer.setMediaTime(0L);
                } catch (Exception ex) {
                }
            scene.setViewSize(screenCols, screenRows - 2);
            canvas.showHud = true;
            /* Initialise saved game variables */
            ammo = new int[2];
            destroyedTurrets = new byte[6];
            health = 40;
            /* Restore the saved game */
            if (continueGame) {
                byte data[] = loadRecord("r");
                // Reads back the layout written by saveGame, two bytes at a time for the 16-bit
                // fields.
                nextLevel = data[0];
                playerX = ((data[1] & 255) << 8) | (data[2] & 255);
                playerY = ((data[3] & 255) << 8) | (data[4] & 255);
                notesFound = data[5];
                inventory = ((data[6] & 255) << 8) | (data[7] & 255);
                ammo[0] = ((data[8] & 255) << 8) | (data[9] & 255);
                ammo[1] = ((data[10] & 255) << 8) | (data[11] & 255);
                score = ((data[12] & 255) << 8) | (data[13] & 255);
                // A saved weapon byte of -1 restores no weapon.
                selectWeapon(data[14]);
                for (int i = 0; i < 6; i++)
                    destroyedTurrets[i] = data[15 + i];
                for (int i = 0; i < levelFlags.length; i++)
                    levelFlags[i][0] = data[21 + i];
                /* No intro */
                cutscene = -1;
            } else {
                // New game at level 0, pixel 272, 888. Score starts at 0; game over offers name
                // entry only to a positive score.
                nextLevel = 0;
                playerX = 272;
                playerY = 888;
                notesFound = 0;
                // 1540 sets inventory bits 2, 9 and 10, so weapon 2 is held and two level 3 switch
                // bits start on.
                inventory = 1540;
                ammo[0] = 200;
                ammo[1] = 20;
                score = 0;
                selectWeapon(2);
                for (int i = 0; i < levelFlags.length; i++)
                    levelFlags[i][0] = 0;
                /* Initiate intro */
                cutscene = 0;
                // Saving at once makes Continue available even if this game never leaves level 0.
                saveGame();
            }
            // The weapon icon slides in once per game, not per level.
            hudSlide = 16;
            activeObject = null;
            healthMeter = 0;
            healthShown = 0;
            alertLevel = 0;
            playSound(2);
            while (true) {
                // Each pass loads one level, runs its frame loop, then either loads the next level
                // or leaves to the session loop.
                currentLevel = nextLevel;
                /* Guard reserves per level */
                heavyReserves = (int)(33114535366400L >> (currentLevel << 3)) & 255;
                // Reserves come from a byte per level of packed constants and are refilled on
                // every level entry, including returns to a level.
                lightReserves = (int)(11029560558848L >> (currentLevel << 3)) & 255;
                int frame = 0;
                levelText = null;
                // Projectile, effect and guard pools start empty for every level, with every slot
                // on the free rings.
                entities = new int[16][9];
                freeEntities = new byte[16];
                entityReadIdx = entityWriteIdx = 0;
                for (int i = 0; i < 16; i++)
                    freeEntities[i] = (byte)i;
                effects = new int[16][4];
                freeEffects = new byte[16];
                effectReadIdx = effectWriteIdx = 0;
                for (int i = 0; i < 16; i++)
                    freeEffects[i] = (byte)i;
                guards = new int[4][14];
                patrolCount = 0;
                try {
                    /* Load the level and its attached objects */
                    loadLevel(currentLevel);
                    // "/r" holds one record per level. Each starts with a short length that counts
                    // itself, so earlier records are skipped by that length minus 2.
                    DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/r"));
                    short skipped = 0;
                    /* Skip the records of the previous levels */
                    for (int i = 0; i < currentLevel; i++) {
                        skipped = in.readShort();
                        System.out.println("skipped" + skipped);
                        System.out.println("actually skipped" + in.skipBytes(skipped - 2));
                    }
                    // The current record's length is read and ignored; enemies follow.
                    in.readShort();
                    enemies = new byte[in.readUnsignedByte()][6];
                    for (int i = 0; i < enemies.length; i++)
                        for (int j = 0; j < 6; j++)
                            enemies[i][j] = in.readByte();
                    // Only the turret position is stored; its health comes from the destroyed mask
                    // and the other bytes start at 0.
                    turrets = new byte[in.readUnsignedByte()][5];
                    for (int i = 0; i < turrets.length; i++) {
                        for (int j = 0; j < 2; j++)
                            turrets[i][j] = in.readByte();
                        turrets[i][3] = (byte)(5 * (1 - ((destroyedTurrets[currentLevel] >> i) & 1)));
                    }
                    lockedZones = new byte[in.readUnsignedByte()][5];
                    for (int i = 0; i < lockedZones.length; i++)
                        for (int j = 0; j < 5; j++)
                            lockedZones[i][j] = in.readByte();
                    // Once flag 15 is set, level 2 has no locked zones.
                    if (currentLevel == 2 && levelFlags[15][0] == 1)
                        lockedZones = new byte[0][];
                    System.out.println("in here before reading text<<" + currentLevel + "<<" + language);
                    /* Skip to the level text of the selected language */
                    if (currentLevel == 0) {
                        // Each level's record holds the texts of every language in turn; these
                        // fixed offsets skip to the chosen one.
                        if (language == 1)
                            in.skipBytes(874);
                        else if (language == 2)
                            in.skipBytes(1807);
                        else if (language == 3)
                            in.skipBytes(2704);
                        else if (language == 4)
                            in.skipBytes(3679);
                        else if (language == 5)
                            in.skipBytes(4573);
                        else if (language == 6)
                            in.skipBytes(5482);
                    } else if (currentLevel == 1) {
                        if (language == 1)
                            in.skipBytes(83);
                        else if (language == 2)
                            in.skipBytes(153);
                        else if (language == 3)
                            in.skipBytes(230);
                        else if (language == 4)
                            in.skipBytes(321);
                        else if (language == 5)
                            in.skipBytes(405);
                        else if (language == 6)
                            in.skipBytes(493);
                    } else if (currentLevel == 2) {
                        if (language == 1)
                            in.skipBytes(257);
                        else if (language == 2)
                            in.skipBytes(521);
                        else if (language == 3)
                            in.skipBytes(783);
                        else if (language == 4)
                            in.skipBytes(1064);
                        else if (language == 5)
                            in.skipBytes(1312);
                        else if (language == 6)
                            in.skipBytes(1574);
                    } else if (currentLevel == 3) {
                        if (language == 1)
                            in.skipBytes(432);
                        else if (language == 2)
                            in.skipBytes(945);
                        else if (language == 3)
                            in.skipBytes(1400);
                        else if (language == 4)
                            in.skipBytes(1935);
                        else if (language == 5)
                            in.skipBytes(2397);
                        else if (language == 6)
                            in.skipBytes(2868);
                    } else if (currentLevel == 4) {
                        if (language == 1)
                            in.skipBytes(632);
                        else if (language == 2)
                            in.skipBytes(1341);
                        else if (language == 3)
                            in.skipBytes(2090);
                        else if (language == 4)
                            in.skipBytes(2854);
                        else if (language == 5)
                            in.skipBytes(3523);
                        else if (language == 6)
                            in.skipBytes(4212);
                    } else if (currentLevel == 5) {
                        if (language == 1)
                            in.skipBytes(413);
                        else if (language == 2)
                            in.skipBytes(872);
                        else if (language == 3)
                            in.skipBytes(1312);
                        else if (language == 4)
                            in.skipBytes(1756);
                        else if (language == 5)
                            in.skipBytes(2228);
                        else if (language == 6)
                            in.skipBytes(2709);
                    }
                    // Entry 0 is a shared text from the language tables, used by the built-in
                    // first-note popup; the level's own texts follow from index 1.
                    levelText = new byte[in.readUnsignedByte() + 1][];
                    levelText[0] = screenData[13][23];
                    for (int i = 1; i < levelText.length; i++) {
                        levelText[i] = new byte[in.readUnsignedByte()];
                        for (int j = 0; j < levelText[i].length; j++)
                            levelText[i][j] = (byte)in.readUnsignedByte();
                    }
                    in.close();
                } catch (Exception ex) {
                }
                // Every level except 3 shows its caption for 64 frames on entry.
                if (currentLevel != 3) {
                    message = screenData[12][currentLevel];
                    messageTimer = 64;
                    messageBig = false;
                }
                quit = false;
                // x and y are the live player position for the whole level; playerX and playerY
                // are written only when an exit is taken.
                int x = playerX, y = playerY;
                int direction = 2;
                facing = 2;
                animTimer = 0;
                lastFireTime = 0;
                idleTicks = 0;
                viewOffsetX = viewOffsetY = 0;
                popup = null;
                aimDirection = -1;
                drawQueue = new int[24][6];
                drawCount = 0;
                // A cutscene chosen earlier plays here, before the first frame of the level, and
                // returns with the screen faded out.
                if (cutscene != -1)
                    runCutscene();
                scene.setCamera(x - (screenCols << 2),
                                y - (((screenRows - 2) << 2) + 8));
                canvas.drawMeter(healthMeter);
                levelDone = false;
                // particleTimers are particle countdowns; -1 marks them unused.
                for (int i = 0; i < 8; i++) {
                    /* No ambient particles on levels 0 and 3 */
                    if (currentLevel == 0 || currentLevel == 3)
                        scene.particleTimers[i] = -1;
                    else
                        scene.particleTimers[i] = (short)(i * (screenRows - 2));
                }
                // Runs until the level is left and the fade-out has finished; a death leaves
                // through the break in the player code instead.
                while (!levelDone || canvas.fadeLevel < 8) {
                    long time = System.currentTimeMillis();
                    frame++;
                    // The budget grows by 1 plus one for each of flags 8, 15 and 28 that is set,
                    // and stops once it reaches the spawn threshold; at difficulty 1 the threshold
                    // is 100.
                    if (alertLevel < 60 + ((2 - difficulty) * 40))
                        alertLevel += 1 + levelFlags[8][0] + levelFlags[15][0] + levelFlags[28][0];
                    scene.clearQueue();
                    scene.clearText();
                    /* Shift the view ahead in the facing direction */
                    if ((facing & 1) == 0) {
                        // Facing up or down, the horizontal lead decays and the vertical one grows
                        // towards -48 or 48; facing sideways, the roles swap.
                        if (viewOffsetX > 0)
                            viewOffsetX -= 4;
                        if (viewOffsetX < 0)
                            viewOffsetX += 4;
                        if ((facing & 2) == 0) {
                            if (viewOffsetY > -48)
                                viewOffsetY -= 4;
                        } else if (viewOffsetY < 48)
                            viewOffsetY += 4;
                    } else {
                        if (viewOffsetY > 0)
                            viewOffsetY -= 4;
                        if (viewOffsetY < 0)
                            viewOffsetY += 4;
                        if ((facing & 2) == 0) {
                            if (viewOffsetX < 48)
                                viewOffsetX += 4;
                        } else if (viewOffsetX > -48)
                            viewOffsetX -= 4;
                    }
                    scene.moveCamera(x + viewOffsetX - (screenCols << 2),
                                     y + viewOffsetY - (((screenRows - 2) << 2) + 12));
                    // Reset each frame before the effects run, so only a live type-3 effect can
                    // move the heavy guards' goal.
                    targetX = x;
                    targetY = y;
                    /* Ambient particles: respawn at a random visible spot */
                    if (currentLevel != 0 && currentLevel != 3)
                        for (int i = 0; i < 8; i++) {
                            // Each particle's timer drops 16 a frame. When it goes negative, the
                            // old spot gets a type-8 effect and the particle moves to a random
                            // visible spot.
                            scene.particleTimers[i] -= 16;
                            if (scene.particleTimers[i] < 0) {
                                int newX = scene.camX + (random.nextInt() & 0x7fffffff) % (screenCols << 3);
                                int newY = scene.camY + (random.nextInt() & 0x7fffffff) % ((screenRows - 2) << 3);
                                // On level 4 only spots left of x 240, or left of x 528 and at y
                                // 208 or below, are used; a rejected spot is retried next frame.
                                if (currentLevel != 4 || newX < 240 || (newX < 528 && newY >= 208)) {
                                    spawnEffect(8, scene.particleX[i], scene.particleY[i]);
                                    scene.particleX[i] = (short)newX;
                                    scene.particleY[i] = (short)newY;
                                    scene.particleTimers[i] = (short)((screenRows - 2) << 3);
                                }
                            }
                        }
                    /* Update and draw entities */
                    for (int i = 0; i < 16; i++) {
                        int entity[] = entities[i];
                        if (entity[0] == 0)
                            continue;
                        int sx = entity[2];
                        int sy = entity[3];
                        // Off screen alone ends player shots. Type 4 shots end off screen only
                        // after being seen on screen once or after 32 frames, so shots from
                        // off-screen turrets can fly into view.
                        boolean terminate = isOffScreen(sx >> 8, sy >> 8);
                        // The terrain test starts on the second update and compares tileCost at
                        // the position with the limit stored at firing.
                        boolean hitTerrain = entity[7] > 0 && tileCost(sx >> 8, sy >> 8) > entity[6];
                        // Turret shots hit the player inside a box 16 pixels wide reaching 20
                        // pixels above the player's y.
                        boolean hitPlayer = entity[0] == 4 && (sx >> 8) > x - 8 && (sx >> 8) < x + 8 && (sy >> 8) > y - 20 && (sy >> 8) < y;
                        entity[7]++;
                        if (hitPlayer)
                            damagePlayer(1, frame);
                        // The && groups first, so hitting terrain or the player always ends the
                        // projectile, whether or not it is on screen.
                        if (terminate && (entity[0] != 4 || entity[8] == 1 || entity[7] > 32) || hitTerrain || hitPlayer) {
                            /* Burst if it hit terrain or the player */
                            if (hitTerrain || hitPlayer) {
                                // Type 3 shots burst with the larger effect 2; the others use
                                // effect 6.
                                if (entity[0] == 3)
                                    spawnEffect(2, sx >> 8, sy >> 8);
                                else
                                    spawnEffect(6, sx >> 8, sy >> 8);
                            }
                            entity[0] = 0;
                            freeEntities[(entityWriteIdx++) & 15] = (byte)i;
                        } else {
                            // Marks the projectile as seen once it is on screen.
                            if (!terminate)
                                entity[8] = 1;
                            sx += entity[4];
                            sy += entity[5];
                            entity[2] = sx;
                            entity[3] = sy;
                            sx >>= 8;
                            sy >>= 8;
                            /* Not drawn during the first frames */
                            if (entity[7] <= 2)
                                continue;
                            switch (entity[0]) {
                            case 1:
                            case 4:
                                // Types 1 and 4 cycle four images by age, offset by slot so that
                                // neighbours differ.
                                queueSprite(sy + 16, sx, sy, 102 + (((entity[7] >> 1) + i) & 3), 0, 0);
                                break;
                            case 2: {
                                    // The image offset is one byte of the constant chosen by
                                    // direction, and direction 3 passes 4 as the last argument, as
                                    // the player and guards do.
                                    int view = (0x1000102 >> (entity[1] << 3)) & 255;
                                    queueSprite(sy + 16, sx, sy, 106 + view, 0, entity[1] == 3 ? 4 : 0);
                                }
                                break;
                            case 3: {
                                    // Type 3 shots leave a trail, a type-7 effect on about one
                                    // frame in four.
                                    if ((random.nextInt() & 3) == 0)
                                        spawnEffect(7, sx, sy);
                                    int view = (0x1000102 >> (entity[1] << 3)) & 255;
                                    queueSprite(sy + 16, sx, sy, 109 + view, 0, entity[1] == 3 ? 4 : 0);
                                }
                                break;
                            }
                        }
                    }
                    /* Update and draw shot effects */
                    for (int i = 0; i < 16; i++) {
                        int effect[] = effects[i];
                        // Each type ends on a fixed tick and returns its slot; the tick advances
                        // after drawing, so the first frame shows tick 0.
                        int tick = effect[1];
                        switch (effect[0]) {
                        case 1:
                            if (tick == 8) {
                                effect[0] = 0;
                                freeEffects[(effectWriteIdx++) & 15] = (byte)i;
                            } else {
                                // Type 1 lasts 8 ticks, cycling four images every two ticks.
                                queueSprite(effect[3], effect[2], effect[3], 102 + (tick >> 1), 0, 0);
                            }
                            break;
                        case 2:
                            // Type 2, the explosion, lasts 5 ticks and sorts 32 pixels deeper so
                            // that it covers nearby sprites.
                            if (tick == 5) {
                                effect[0] = 0;
                                freeEffects[(effectWriteIdx++) & 15] = (byte)i;
                            } else {
                                queueSprite(effect[3] + 32, effect[2], effect[3], 116 + tick, 0, 0);
                            }
                            break;
                        case 3:
                            /* Heavy guards head for this effect while it lasts */
                            if (tick == 128) {
                                effect[0] = 0;
                                freeEffects[(effectWriteIdx++) & 15] = (byte)i;
                            } else {
                                // From tick 4, a type-3 effect pulls the heavy guards to 8 pixels
                                // above it, and it blinks from tick 112 until it ends at 128.
                                if (tick >= 4) {
                                    targetX = effect[2];
                                    targetY = effect[3] - 8;
                                    if (tick < 112 || (tick & 2) == 0)
                                        queueSprite(effect[3] - 8, effect[2], effect[3] - 8, 121, 0, 0);
                                }
                                if (tick < 10)
                                    queueSprite(effect[3] + 1, effect[2], effect[3] - 8, 124 + (tick >> 1), 0, 0);
                            }
                            break;
                        case 4:
                        case 5:
                            if (tick == 48) {
                                effect[0] = 0;
                                freeEffects[(effectWriteIdx++) & 15] = (byte)i;
                            } else {
                                // Guard remains last 48 ticks at depth -1024, under everything,
                                // and blink from tick 32.
                                if (tick >= 32 && (tick & 2) != 0)
                                    break;
                                queueSprite(-1024, effect[2], effect[3], 61, 5 + (effect[0] - 4), 0);
                            }
                            break;
                        case 6:
                            if (tick == 3) {
                                effect[0] = 0;
                                freeEffects[(effectWriteIdx++) & 15] = (byte)i;
                            } else {
                                queueSprite(effect[3], effect[2], effect[3], 181 + tick, 0, 0);
                            }
                            break;
                        case 7:
                            if (tick == 6) {
                                effect[0] = 0;
                                freeEffects[(effectWriteIdx++) & 15] = (byte)i;
                            } else {
                                queueSprite(effect[3], effect[2], effect[3], 186 + (tick >> 1), 0, 0);
                            }
                            break;
                        case 8:
                            if (tick == 4) {
                                effect[0] = 0;
                                freeEffects[(effectWriteIdx++) & 15] = (byte)i;
                            } else {
                                queueSprite(effect[3], effect[2], effect[3], 184 + (tick >> 1), 0, 0);
                            }
                            break;
                        }
                        // Free slots advance their tick too; spawnEffect resets it when a slot is
                        // reused.
                        effect[1] = tick + 1;
                    }
                    /* Update and queue level-specific effects */
                    switch (currentLevel) {
                    case 0:
                        // Level 0 draws two objects until flags 2 and 38 are set.
                        queueSpriteIfFlags(1840, 328, 1840, 148, 0, 0, -1, 2);
                        queueSpriteIfFlags(1440, 48, 1440, 153, 0, 0, -1, 38);
                        break;
                    case 1:
                        // Level 1's hazard runs only while flag 24 is clear: sparks every other
                        // frame and 100 damage, always fatal, inside the column.
                        if (levelFlags[24][0] != 0)
                            break;
                        if ((frame & 1) == 0)
                            spawnEffect(1, 1762 + (random.nextInt() & 3), 244 + (random.nextInt() & 0x7fffffff) % 48);
                        if (x >= 1756 && x < 1768 && y >= 240 && y < 296)
                            damagePlayer(100, frame);
                        break;
                    case 2:
                        // Level 2's animated hazard shows while flag 7 is set and flag 22 clear,
                        // and kills the player inside its box under the same flags.
                        queueSpriteIfFlags(312, 1656, 312, 112 + ((frame >> 1) & 3), 0, 0, 7, 22);
                        queueSpriteIfFlags(304, 1672, 304, 112 + (((frame + 2) >> 1) & 3), 0, 0, 7, 22);
                        queueSpriteIfFlags(288, 1664, 288, 112 + (((frame + 6) >> 1) & 3), 0, 0, 7, 22);
                        queueSpriteIfFlags(296, 1624, 296, 146, 0, 0, 7, 23);
                        if (levelFlags[7][0] == 1 && levelFlags[22][0] == 0 && x >= 1616 && x < 1680 && y >= 280 && y < 312)
                            damagePlayer(100, frame);
                        break;
                    case 3:
                        queueSpriteIfFlags(168, 1416, 168, 149, 0, 0, -1, 14);
                        queueSprite(112, 1872, 88, 129 + levelFlags[24][0], 0, 0);
                        // Level 3 shows the three switches from inventory bits 9-11 and two more
                        // from flags 24 and 32, each as image 129 or 130.
                        for (int i = 0; i < 3; i++)
                            queueSprite(-1024, (7 + 3 * i) * 8, 336, 129 + ((inventory >> (9 + i)) & 1), 0, 0);
                        queueSpriteIfFlags(472, 944, 472, 152, 0, 0, -1, 30);
                        queueSprite(352, 400, 336, 129 + levelFlags[32][0], 0, 0);
                        queueSpriteIfFlags(352, 1360, 352, 153, 0, 0, -1, 39);
                        break;
                    case 4:
                        queueSpriteIfFlags(456, 624, 450, 145, 0, 0, -1, 20);
                        queueSpriteIfFlags(448, 2008, 445, 151, 0, 0, -1, 17);
                        queueSpriteIfFlags(448, 1912, 448, 153, 0, 0, -1, 40);
                        break;
                    }
                    /* Draw the enemies with their idle animation */
                    for (int i = 0; i < enemies.length; i++) {
                        byte e[] = enemies[i];
                        byte animation = e[3];
                        // Animations 0 and 3 replace their frame during part of each 128-frame
                        // cycle; the other animations are static.
                        int frame2 = frame & 127;
                        switch (animation) {
                        case 0:
                            if (frame2 < 4)
                                animation = 8;
                            else if (frame2 < 32)
                                animation = 9;
                            break;
                        case 3:
                            if (frame2 < 4)
                                animation = 10;
                            else if (frame2 < 20)
                                animation = 11;
                            else if (frame2 < 24)
                                animation = 10;
                            break;
                        }
                        queueSpriteIfFlags((e[0] & 255) << 3,
                                           (e[1] & 255) << 3, (e[2] & 255) << 3,
                                           83 + animation, 0, 0, e[4], e[5]);
                    }
                    // Reset before turrets and guards offer themselves as targets for the player's
                    // aim.
                    aimBestDist = Integer.MAX_VALUE;
                    /* Advance and queue turrets */
                    for (int i = 0; i < turrets.length; i++) {
                        byte t[] = turrets[i];
                        // Destroyed turrets are skipped for the rest of the level.
                        if (t[3] <= 0)
                            continue;
                        int sx = (t[0] & 255) << 3;
                        int sy = (t[1] & 255) << 3;
                        int threat = t[2];
                        int damage = 0;
                        // Turrets take damage only while raised (threat 1 to 52), and their own
                        // type-4 shots pass through because isHazard is false.
                        if (threat != 0 && threat <= 52)
                            damage = hitEntitiesInRect(sx - 6, sy - 24, sx + 6, sy, false);
                        if (damage > 0)
                            t[4] = 2;
                        // At health 0 or less the turret's bit is set in the saved mask and it
                        // explodes; it is still drawn this frame.
                        if ((t[3] -= damage) <= 0) {
                            destroyedTurrets[currentLevel] |= 1 << i;
                            spawnEffect(2, sx, sy - 10);
                        }
                        /* Firing cycle: 0 idle, then arming, firing 18-34 and disarming until 79 */
                        int distance, distance2;
                        // Turrets act only while flag 15 is set; otherwise the cycle holds still.
                        if (levelFlags[15][0] == 1) {
                            int dx = x - sx, dy = y - sy + 4;
                            distance = dx * dx + dy * dy;
                            // While raised, the turret is offered as an aim target relative to the
                            // player.
                            if (threat > 0 && threat < 52)
                                considerTarget(-dx, -dy, direction);
                            /* Aim at guards if they're closer */
                            for (int j = 0; j < 4; j++) {
                                // The turret aims at whichever is nearer, the player or a live
                                // guard.
                                int g[] = guards[j];
                                if (g[8] <= 0)
                                    continue;
                                int dx2 = g[1] - sx, dy2 = g[2] - sy;
                                distance2 = dx2 * dx2 + dy2 * dy2;
                                if (distance2 >= distance)
                                    continue;
                                dx = dx2;
                                dy = dy2;
                                distance = distance2;
                            }
                            // Idle turrets arm when the target comes within 96 pixels, then count
                            // up to 79 and drop back to 0.
                            if (threat == 0) {
                                /* Arm once a target is within 96 pixels */
                                if (distance < 96 * 96)
                                    threat = 1;
                            } else if (threat < 79) {
                                threat++;
                                // Fires on threats 20, 24, 28 and 32, four shots at 6 pixels a
                                // frame (1536 / 256) towards the target, spawned 20 pixels above
                                // the base with tileCost limit 20.
                                if (threat >= 18 && threat < 34 && (threat & 3) == 0) {
                                    int m = isqrt(distance);
                                    spawnEntity(4, 0, sx << 8, sy - 20 << 8, (1536 * dx / m), (1536 * dy / m), 20);
                                }
                            } else
                                threat = 0;
                        }
                        t[2] = (byte)threat;
                        // The image step is 0, 0, 1, 1, 2, 2 for threats 0-5 and then 2; it
                        // alternates 2 and 3 every two ticks from 18 to 33, and falls back 2, 2,
                        // 1, 1, 0, 0 from 46 to 51.
                        int step = 0;
                        if (threat < 6)
                            step = threat / 2;
                        else if (threat < 18)
                            step = 2;
                        else if (threat < 34)
                            step = 2 + ((threat / 2) & 1);
                        else if (threat < 46)
                            step = 2;
                        else if (threat < 52)
                            step = 2 - ((threat - 46) / 2);
                        // Flip argument 1 marks the hit flash, which lasts two frames.
                        boolean flip = t[4] > 0;
                        queueSprite(sy, sx, sy, 62 + step, flip ? 1 : 0, 0);
                        if (t[4] > 0)
                            t[4]--;
                    }
                    /* Update, spawn and draw guards */
                    for (int i = 0; i < 4; i++) {
                        int g[] = guards[i];
                        // A free slot may spawn a guard on any level but 0 once the budget reaches
                        // the threshold, at most one per slot per frame.
                        if (g[8] <= 0) {
                            if (currentLevel != 0 && alertLevel >= 60 + ((2 - difficulty) * 40)) {
                                /* Spawn at a random point just outside one edge of the view */
                                int spawnX = scene.camX - 24, spawnY = scene.camY - 8;
                                // Edges are 0 below, 1 left, 2 above and 3 right of the view. An
                                // edge is skipped when the camera leads more than 24 pixels away
                                // from it, and the new guard walks in from that edge.
                                int direction2 = random.nextInt() & 3;
                                switch (direction2) {
                                case 0:
                                    if (viewOffsetY < -24)
                                        continue;
                                    spawnX += ((random.nextInt() & 0x7fffffff) % (screenCols + 7)) << 3;
                                    spawnY += (screenRows - 2 + 6) << 3;
                                    break;
                                case 1:
                                    if (viewOffsetX > 24)
                                        continue;
                                    spawnY += ((random.nextInt() & 0x7fffffff) % (screenRows - 2 + 7)) << 3;
                                    break;
                                case 2:
                                    if (viewOffsetY > 24)
                                        continue;
                                    spawnX += ((random.nextInt() & 0x7fffffff) % (screenCols + 7)) << 3;
                                    break;
                                case 3:
                                    if (viewOffsetX < -24)
                                        continue;
                                    spawnX += (screenCols + 6) << 3;
                                    spawnY += ((random.nextInt() & 0x7fffffff) % (screenRows - 2 + 7)) << 3;
                                    break;
                                }
                                /* Pick the guard type from the level flags */
                                int guardType;
                                // While flag 24 is clear only type 3 spawns. Otherwise the first
                                // guard is type 1 when flag 15 is set, and with two light guards
                                // alive the next is type 3.
                                if (levelFlags[24][0] == 0)
                                    guardType = 3;
                                else {
                                    // The random mask is 7, or 1 when flag 15 is set, giving type
                                    // 1 one time in eight or one in two.
                                    if (patrolCount == 0 && levelFlags[15][0] == 1)
                                        guardType = 1;
                                    else if (patrolCount == 2)
                                        guardType = 3;
                                    else
                                        guardType = (random.nextInt() & (7 - (levelFlags[15][0] * 6))) != 0 ? 3 : 1;
                                    // Flag 28 turns half of all guards into types 2 and 4; failing
                                    // that, flag 23 does so for a quarter.
                                    if (levelFlags[28][0] == 1)
                                        guardType += random.nextInt() & 1;
                                    else if (levelFlags[23][0] == 1)
                                        guardType += (random.nextInt() & 3) == 0 ? 1 : 0;
                                }
                                // A spawn needs free space at its point; the guard's own slot is
                                // passed as self so the player's box and the locked zones are
                                // tested too.
                                if (!isBlocked(spawnX, spawnY, entityHalfWidths[guardType - 1], entityHalfHeights[guardType - 1], x, y, g)) {
                                    /* Never spawn inside a locked zone */
                                    int j;
                                    // Unlike isBlocked, this test checks every zone in pixels,
                                    // locked or not.
                                    for (j = 0; j < lockedZones.length; j++) {
                                        byte zone[] = lockedZones[j];
                                        if (spawnX >= (zone[0] & 255) << 3
                                            && spawnY >= (zone[1] & 255) << 3
                                            && spawnX < (zone[2] & 255) << 3
                                            && spawnY < (zone[3] & 255) << 3)
                                            break;
                                    }
                                    if (j != lockedZones.length)
                                        continue;
                                    // An empty reserve cancels the spawn without spending budget.
                                    if (guardType < 3) {
                                        if (lightReserves == 0)
                                            continue;
                                        lightReserves--;
                                        patrolCount++;
                                    } else {
                                        if (heavyReserves == 0)
                                            continue;
                                        heavyReserves--;
                                    }
                                    g[0] = guardType;
                                    g[1] = spawnX;
                                    g[2] = spawnY;
                                    g[3] = 0;
                                    g[4] = 0;
                                    g[5] = direction2;
                                    g[6] = direction2 << 1;
                                    g[7] = 0;
                                    // New guards start with full health, a 32-frame turn timer
                                    // with early turns allowed below 16, and no death animation or
                                    // attack cooldown.
                                    g[8] = entityMaxHealth[guardType - 1];
                                    g[9] = 32;
                                    g[10] = 16;
                                    g[11] = 0;
                                    g[12] = -1;
                                    g[13] = -1;
                                    // Each spawn spends one threshold's worth of budget.
                                    alertLevel -= 60 + ((2 - difficulty) * 40);
                                }
                            }
                            continue;
                        }
                        g[9]--;
                        int gx = g[1], gy = g[2];
                        // Guards standing in the level 1 or level 2 hazard take 4 damage a frame.
                        int damage = 0;
                        /* Hazard areas of levels 1 and 2 */
                        if (currentLevel == 1 && levelFlags[24][0] == 0 && gx >= 1760 && gx < 1768 && gy >= 240 && gy < 296
                            || currentLevel == 2 && levelFlags[7][0] == 1 && levelFlags[22][0] == 0 && gx >= 1616 && gx < 1680
                               && gy >= 280 && gy < 312)
                            damage = 4;
                        // Type 1 and 2 guards are hit in a box 24 wide and 24 tall, types 3 and 4
                        // in one 12 wide and 20 tall, extending 2 pixels below the position.
                        int left = gx, right = gx, top = gy;
                        if (g[0] < 3) {
                            left -= 12;
                            right += 12;
                            top -= 24;
                        } else {
                            left -= 6;
                            right += 6;
                            top -= 20;
                        }
                        damage += hitEntitiesInRect(left, top, right, gy + 2, true);
                        if (damage > 0)
                            g[7] = 2;
                        /* Guards off screen for long may despawn and return to the reserves */
                        if (isOffScreen(gx, gy)) {
                            // After more than 48 frames off screen, a guard despawns with a 1 in
                            // 16 chance per frame, returning its reserve and its budget.
                            if (++g[11] > 48 && (random.nextInt() & 15) == 0) {
                                if (g[0] < 3) {
                                    lightReserves++;
                                    patrolCount--;
                                } else {
                                    heavyReserves++;
                                }
                                g[8] = 0;
                                alertLevel += 60 + ((2 - difficulty) * 40);
                                continue;
                            }
                        } else
                            g[11] = 0;
                        int alert = g[13];
                        // After an attack the cooldown counts 0 to 31 and then returns to -1;
                        // during its first 4 frames the guard stands in its attack pose.
                        if (alert > -1 && ++alert == 32)
                            alert = -1;
                        int vx = g[3], vy = g[4], moveDir = g[5], pose = g[6];
                        /* Light guards target the player, heavy ones the current target point */
                        int toTargetX, toTargetY;
                        // Type 1 and 2 guards head for the player; types 3 and 4 head for targetX
                        // and targetY, which a type-3 effect can move.
                        if (g[0] < 3) {
                            toTargetX = x - gx;
                            toTargetY = y - gy - 2;
                        } else {
                            toTargetX = targetX - gx;
                            toTargetY = targetY - gy - 2;
                        }
                        int halfWidth = entityHalfWidths[g[0] - 1];
                        int halfHeight = entityHalfHeights[g[0] - 1];
                        // A guard stops to attack during the first cooldown frames, or when the
                        // target is within its reach box and on the same floor by tileCost.
                        if ((alert > -1 && alert < 4)
                            || (alert == -1
                                && toTargetX > -12 - halfWidth && toTargetX < 12 + halfWidth
                                && toTargetY > -9 - halfHeight && toTargetY < 5 + halfHeight
                                && tileCost(x, y) == tileCost(gx, gy))) {
                            /* Stand, face the target and attack once facing it */
                            vx = 0;
                            vy = 0;
                            int twice = toTargetY * 2;
                            // Chooses the facing from the signs of toTargetX plus and minus twice
                            // toTargetY: right 1, left 3, down 2, up 0. Vertical facings win only
                            // when |y| exceeds |x| / 2; for example x 10 and y 6 gives down.
                            moveDir = (toTargetX + twice > 0 ? 1 : 0) ^ (toTargetX - twice > 0 ? 0 : 3);
                            // The hit lands only once the pose already faces the target. Types 1
                            // and 2 deal 2; types 3 and 4 deal 1, and only when their target is
                            // the player.
                            if (alert == -1 && pose == moveDir << 1) {
                                if (g[0] < 3 || targetX == x && targetY == y)
                                    damagePlayer(g[0] < 3 ? 2 : 1, frame);
                                alert = 0;
                            }
                        } else {
                            int thrustShift = g[7] > 0 ? 7 : 8;
                            // Velocity eases towards three quarters of the thrust, since v = (12v
                            // + 3T) / 16 settles at 0.75T. The x thrust 1024 gives 768, or 3
                            // pixels a frame; y settles at 2.25, and a recent hit halves both.
                            vx = vx * 12 + (dirX[moveDir] * 4 << thrustShift) * 3 >> 4;
                            vy = vy * 12 + (dirY[moveDir] * 3 << thrustShift) * 3 >> 4;
                            // Adding 128 rounds the 1/256 velocity to the nearest pixel.
                            int nx = gx + (vx + 128 >> 8);
                            int ny = gy + (vy + 128 >> 8);
                            // When the diagonal step is blocked, each axis is tried alone and a
                            // blocked axis loses its velocity.
                            boolean collisionDiagonal = isBlocked(nx, ny, halfWidth, halfHeight, x, y, g);
                            if (collisionDiagonal) {
                                /* Try moving along either axis in turn */
                                if (isBlocked(nx, gy, halfWidth, halfHeight, x, y, g))
                                    vx = 0;
                                else
                                    gx = nx;
                                if (isBlocked(gx, ny, halfWidth, halfHeight, x, y, g))
                                    vy = 0;
                                else
                                    gy = ny;
                            } else {
                                gx = nx;
                                gy = ny;
                            }
                            // dot measures the target ahead along the movement, cross along the
                            // clockwise side.
                            int dot = toTargetX * dirX[moveDir] + toTargetY * dirY[moveDir];
                            int cross = toTargetX * dirX[moveDir + 1 & 3] + toTargetY * dirY[moveDir + 1 & 3];
                            /* Turn when blocked, when the target was passed or when the turn timer ran out */
                            if (collisionDiagonal || (g[9] < g[10] && dot > -4 && dot < 4 || g[9] <= 0)
                                                     && (dot < 0 || (dot < 0 ? -dot : dot) < (cross < 0 ? -cross : cross))) {
                                // Turns go towards the target's side. With the target ahead the
                                // order is quarter turn, straight, opposite quarter, then reverse;
                                // otherwise it is quarter, reverse, three quarters, then straight.
                                int sign = cross > 0 ? 1 : -1;
                                int side = dot > 0 ? -1 : 1;
                                for (int j = 0; j < 4; j++) {
                                    int turn = moveDir + sign * (1 + j * side) & 3;
                                    // Each candidate is probed 6 pixels across or 4 pixels up or
                                    // down; the first free one is taken, with a new timer of 32 to
                                    // 47 frames.
                                    if (!isBlocked(gx + dirX[turn] * 6, gy + dirY[turn] * 4, halfWidth, halfHeight, x, y, g)) {
                                        moveDir = turn;
                                        g[9] = 32 + (random.nextInt() & 15);
                                        g[10] = g[9] - 8;
                                        break;
                                    }
                                }
                            }
                        }
                        // Every live guard is offered as an aim target for the player's shots.
                        considerTarget(gx - x, gy - y, direction);
                        /* Turn the pose gradually towards the movement direction */
                        if ((frame & 1) == 0 && pose != moveDir << 1) {
                            // Every other frame the pose steps towards moveDir * 2 by the shorter
                            // way, one eighth for types 1 and 2 and two eighths for types 3 and 4.
                            int maneuver = (moveDir << 1) - pose & 7;
                            pose = pose + ((maneuver < 4 ? 1 : -1) << (g[0] < 3 ? 0 : 1)) & 7;
                        }
                        g[1] = gx;
                        g[2] = gy;
                        g[3] = vx;
                        g[4] = vy;
                        g[5] = moveDir;
                        g[6] = pose;
                        g[13] = alert;
                        if (damage > 0) {
                            // Type 1 and 2 guards reaching 0 health are held at 1 and start their
                            // death animation; types 3 and 4 die at once and their slot is free
                            // from the next frame.
                            if ((g[8] -= damage) <= 0) {
                                if (g[0] < 3) {
                                    if (g[12] < 0)
                                        g[12] = 0;
                                    g[8] = 1;
                                } else {
                                    // Heavy guards die at once: difficulty points and effect 4
                                    // (type 3) or 5 (type 4) as remains.
                                    score += difficulty;
                                    spawnEffect(4 + g[0] - 3, gx, gy);
                                }
                            }
                            playSound(0);
                        }
                        // Type 1 and 2 frames start at 29 and types 3 and 4 at 46; the attack pose
                        // adds 4, plus 10 when facing up or 5 when facing sideways.
                        int view = g[0] < 3 ? 29 : 46;
                        if (alert > -1 && alert < 4) {
                            if (moveDir == 0)
                                view += 10;
                            else if (moveDir != 2)
                                view += 5;
                            // The palette argument is 1 while the hit flash runs and otherwise 3 +
                            // type - 1; poses 5 to 7 pass 4 as the last argument.
                            queueSprite(gy, gx, gy, view + 4, g[7]-- > 0 ? 1 : 3 + g[0] - 1, pose < 5 ? 0 : 4);
                        } else {
                            switch (pose) {
                            case 1:
                            case 7:
                                view += 15;
                                break;
                            case 3:
                            case 5:
                                view += 16;
                                break;
                            default:
                                // Poses 1 and 7 and poses 3 and 5 have fixed frames; the straight
                                // poses add a four-step walk cycle and a per-pose offset from the
                                // packed constant.
                                view += (((frame >> 2) + i) & 3) + ((20570 >> (pose << 1)) & 15);
                                break;
                            }
                            queueSprite(gy, gx, gy, view, g[7]-- > 0 ? 1 : 3 + g[0] - 1, pose < 5 ? 0 : 4);
                        }
                        /* Light guards play a short animation before disappearing */
                        if (g[12] >= 0) {
                            // The death animation runs for four frames above the guard, advancing
                            // one image every two frames.
                            queueSprite(gy + 1, gx, gy - 8, 122 + (g[12] >> 1), 0, 0);
                            // At step 4 the guard scores 4 * difficulty, leaves a type-3 effect
                            // that heavy guards then head for, and frees its slot.
                            if (++g[12] == 4) {
                                score += 4 * difficulty;
                                spawnEffect(3, gx, gy);
                                patrolCount--;
                                g[8] = 0;
                            }
                        }
                    }
                    /* Player */
                    firing = false;
                    // Dead: the fall animation plays, the fade starts 48 frames after death, and
                    // the level ends with game over at 60.
                    if (health == 0) {
                        /* Dead: leave the level after a while */
                        if (frame > lastFireTime + 60) {
                            nextLevel = -1;
                            break;
                        }
                        if (direction == 2) {
                            // Facing down, the fall advances one image every 4 frames up to the
                            // fourth.
                            int delay = (frame - lastFireTime) >> 2;
                            if (delay > 3)
                                delay = 3;
                            queueSprite(y, x, y, 22 + delay, animTimer-- > 0 ? 1 : 2, 0);
                        } else {
                            // Otherwise the body turns one step a frame towards facing down before
                            // falling.
                            if (direction > 2)
                                direction--;
                            else
                                direction++;
                            queueSprite(y, x, y, 1 + ((218500372 >> (direction << 3)) & 255), animTimer-- > 0 ? 1 : 2, direction == 3 ? 4 : 0);
                        }
                    } else {
                        /* Cycle through the weapons in the inventory */
                        if (canvas.keyStates[15] || canvas.keyStates[16]) {
                            // Keys 15 and 16 select the previous or next held item, wrapping
                            // through 0 to 8; each press is consumed.
                            int delta = canvas.keyStates[15] ? -1 : 1;
                            for (int i = 1; i < 9; i++) {
                                int item = (weapon + 9 + i * delta) % 9;
                                if ((inventory & (1 << item)) != 0) {
                                    selectWeapon(item);
                                    itemFlashTimer = 64;
                                    break;
                                }
                            }
                            canvas.keyStates[15] = false;
                            canvas.keyStates[16] = false;
                        }
                        /* Use the medikit if possible */
                        if (canvas.keyStates[17] && (inventory & 256) != 0 && health < 40) {
                            // Key 17 uses the medikit only below full health, and it is consumed.
                            health = 40;
                            dropWeapon(8);
                        }
                        boolean onFire = canvas.keyStates[8];
                        /* Direction from the arrow keys, 15 for none */
                        int key = (int)(-51540463345L >>> ((canvas.keyStates[1] ? 4 : 0) | (canvas.keyStates[5] ? 8 : 0) | (canvas.keyStates[6] ? 16 : 0) | (canvas.keyStates[2] ? 32 : 0))) & 15;
                        // Idle frames count only with neither fire nor any arrow key.
                        if (!onFire && key == 15)
                            idleTicks++;
                        else
                            idleTicks = 0;
                        if (onFire) {
                            /* Level 3: toggle inventory bits 9 to 11 at three switches */
                            if (currentLevel == 3 && x >= 44 && x < 116 && y >= 352 && y < 376 && levelFlags[27][0] == 1) {
                                // Each switch is 24 pixels wide starting at x 44; for example x 70
                                // gives (70 - 44) / 24 = 1 and toggles bit 10. The press is
                                // consumed and does not fire.
                                inventory ^= 1 << (9 + (x - 44) / 24);
                                onFire = false;
                                canvas.keyStates[8] = false;
                            }
                            firing = true;
                            // Weapon 2 always fires. Weapons 3 and 4 without ammo switch to the
                            // first held of 4, 3 and 2 that can fire, and with none the shot is
                            // cancelled. The medikit heals, and any other item does not fire.
                            switch (weapon) {
                            case 2:
                                break;
                            case 3:
                            case 4:
                                /* Out of ammo: switch to the next usable weapon */
                                if (ammo[weapon - 3] == 0)
                                    for (int j = 4; ; j--)
                                        if (j < 2) {
                                            onFire = false;
                                            break;
                                        } else if ((inventory & (1 << j)) != 0 && (j == 2 || ammo[j - 3] > 0)) {
                                            selectWeapon(j);
                                            break;
                                        }
                                break;
                            case 8:
                                /* Medikit */
                                if (health < 40) {
                                    health = 40;
                                    dropWeapon(8);
                                    canvas.keyStates[8] = false;
                                }
                                onFire = false;
                                break;
                            default:
                                onFire = false;
                                break;
                            }
                        }
                        if (onFire) {
                            // Shots are at least 5, 7 or 9 frames apart for weapons 2, 3 and 4.
                            if (frame > lastFireTime + 4 + ((weapon - 2) << 1)) {
                                // The default direction is a 16.16 unit vector along the facing; a
                                // target found this frame replaces it with the normalised vector
                                // to that target.
                                int directionX = (dirX[direction]) << 16, directionY = (dirY[direction]) << 16;
                                if (aimBestDist < Integer.MAX_VALUE) {
                                    int dist = isqrt(targetDx * targetDx + targetDy * targetDy);
                                    if (dist != 0) {
                                        directionX = (targetDx << 16) / dist;
                                        directionY = (targetDy << 16) / dist;
                                    }
                                }
                                // Weapon 4 spends its ammo and falls through to the single shot,
                                // so it spawns type 3 and weapon 2 spawns type 1.
                                switch (weapon) {
                                case 4:
                                    ammo[1]--;
                                    canvas.drawNumber(ammo[1]);
                                case 2:
                                    // Speed is 65536 * 248 >> 13 = 1984, about 7.75 pixels a
                                    // frame, with up to 64/256 pixel of random jitter per axis;
                                    // the tileCost limit is the player's plus 20.
                                    spawnEntity(1 + weapon - 2, direction,
                                                x + (byte)(-184939514 >> (direction << 3)) << 8,
                                                y + (byte)(-268898330 >> (direction << 3)) << 8,
                                                (directionX * 248 >> 13) + (random.nextInt() & 127) - 64,
                                                (directionY * 248 >> 13) + (random.nextInt() & 127) - 64,
                                                tileCost(x, y) + 20);
                                    break;
                                case 3:
                                    // Weapon 3 fires three slower shots (225 scale, about 7 pixels
                                    // a frame), spread 220/256 pixel a frame sideways either way.
                                    ammo[0]--;
                                    canvas.drawNumber(ammo[0]);
                                    /* Three spread shots */
                                    for (int spread = -220; spread <= 220; spread += 220)
                                        spawnEntity(2, direction,
                                                    x + (byte)(-184939514 >> (direction << 3)) << 8,
                                                    y + (byte)(-268898330 >> (direction << 3)) << 8,
                                                    (directionX * 225 >> 13) + dirY[direction] * spread + (random.nextInt() & 127) - 64,
                                                    (directionY * 225 >> 13) - dirX[direction] * spread + (random.nextInt() & 127) - 64,
                                                    tileCost(x, y) + 20);
                                    break;
                                }
                                playSound(6);
                                lastFireTime = frame;
                            }
                        } else if (key != 15) {
                            // A move step is 4 pixels across and 3 up or down, or 2 going up over
                            // terrain code 3.
                            byte deltaX = dirX[key];
                            byte deltaY = dirY[key];
                            facing = key;
                            int tx1 = x + deltaX * 4;
                            int xc = x >> 2;
                            int yc = y >> 2;
                            int tc = tileAt(xc >> 1, yc >> 1);
                            int ty1;
                            /* Slower upwards on terrain code 3 */
                            if (key == 0
                                && ((tileCodes[((tc << 1) & 0x7fe) + (yc & 1)] >> (((xc << 2) ^ (tc >> 8)) & 4)) & 15) == 3)
                                ty1 = y + deltaY * 2;
                            else
                                ty1 = y + deltaY * 3;
                            // The player's box is 16 by 4 and passes null as self, so other guards
                            // and objects block it but locked zones do not.
                            if (isBlocked(tx1, ty1, 8, 2, x, y, null)) {
                                /* Slide sideways around the obstacle if possible */
                                slide: for (int dy = 2; dy <= 16; dy += 2)
                                    for (int dx = -2; dx <= 2; dx += 4)
                                        if (!isBlocked(x + dx * deltaY, y - dx * deltaX, 8, 2, x, y, null)
                                            && !isBlocked(tx1 + dy * dx * deltaY, ty1 - dy * dx * deltaX, 8, 2, x, y, null)) {
                                            // Blocked moves nudge 2 pixels sideways towards the
                                            // nearer side, within 32 pixels, where the step would
                                            // be free; the nearest offsets are tried first, left
                                            // before right.
                                            x += dx * deltaY;
                                            y -= dx * deltaX;
                                            break slide;
                                        }
                            } else {
                                x = tx1;
                                y = ty1;
                            }
                        }
                        /* Turn gradually towards the facing direction */
                        if (facing != direction) {
                            // Direction turns one step a frame. A half turn (maneuver 2) goes
                            // counter-clockwise.
                            int maneuver = (facing - direction) & 3;
                            direction = (direction + (maneuver < 2 ? 1 : -1)) & 3;
                        }
                        int pose;
                        boolean idling = (direction == 1 || direction == 3) && idleTicks > 256;
                        // Standing uses pose 6, walking cycles poses 0 to 3 every 4 frames, and
                        // firing shows 4 then 5 for two frames; facing up adds 14 and facing
                        // sideways adds 7.
                        if (!idling) {
                            if (onFire)
                                pose = 4 + (frame < lastFireTime + 2 ? 1 : 0);
                            else if (key == 15)
                                pose = 6;
                            else
                                pose = (frame >> 2) & 3;
                            if (direction == 0)
                                pose += 14;
                            else if (direction != 2)
                                pose += 7;
                        } else if (idleTicks < 260)
                            pose = 25;
                        else if (idleTicks < 264)
                            pose = 26;
                        else if (idleTicks < 296)
                            pose = 27;
                        else if (idleTicks < 300)
                            pose = 26;
                        else {
                            // The idle animation plays poses 25, 26, 27, 26, 25 over frames 257 to
                            // 302 of idling, then the count restarts.
                            pose = 25;
                            if (idleTicks >= 303)
                                idleTicks = 0;
                        }
                        // Palette argument 1 flashes after damage, 2 is normal, and facing left
                        // passes 4 as the last argument.
                        queueSprite(y, x, y, 1 + pose, animTimer-- > 0 ? 1 : 2, direction == 3 ? 4 : 0);
                        /* Muzzle flash */
                        if (onFire && frame < lastFireTime + 2) {
                            // The muzzle flash shows for two frames after a shot, picking one of
                            // two images at random.
                            int index = random.nextInt();
                            queueSprite(y + 1, x + (byte)(-184939514 >> (direction << 3)), y + (byte)(-268898330 >> (direction << 3)),
                                        169 + (weapon == 2 ? 0 : 6) + ((33554948 >> (direction << 3)) & 255) + (index & 1), 0, direction == 3 ? 4 : 0);
                        }
                    }
                    /* Update and draw the level objects; find the nearest pending machine */
                    int closestSq = Integer.MAX_VALUE;
                    int closestX = 0, closestY = 0;
                    objects: for (int i = 0; i < levelObjects[currentLevel].length; i++) {
                        byte o[] = levelFlags[levelObjects[currentLevel][i]];
                        // An object is processed while its own state is 0, or for a machine while
                        // flag o[9] is still 0; machines are also dropped once flag o[8] is set.
                        if (!((o[0] == 0 || o[1] == 4 && o[9] != -1 && levelFlags[o[9]][0] == 0)
                              && (o[1] != 4 || o[8] == -1 || levelFlags[o[8]][0] == 0)))
                            continue;
                        int ox = (o[2] & 255) << 3;
                        int oy = (o[3] & 255) << 3;
                        int relX = x - ox, relY = y - oy;
                        switch (o[1]) {
                        case 0:
                        case 1:
                        case 2:
                        case 3: { // Exits in four directions
                                // Exits with an eighth byte stay hidden and inactive until flag
                                // o[7] is set.
                                if (7 < o.length && levelFlags[o[7]][0] == 0)
                                    continue;
                                // The caption is a prefix plus the destination's level caption;
                                // destinations of 6 and up take a shared label instead.
                                byte caption[] = screenData[13][16];
                                byte destination = o[4];
                                /* Language-specific prefixes for the destination */
                                if (language == 3) {
                                    if (destination == 1 || destination == 4 || destination == 5)
                                        caption = "Zur ".getBytes();
                                } else if (language == 2) {
                                    if (destination == 0)
                                        caption = "All' ".getBytes();
                                    else if (destination == 1)
                                        caption = "Ai ".getBytes();
                                    else if (destination == 2)
                                        caption = "Per la ".getBytes();
                                    else if (destination == 3 || destination == 5)
                                        caption = "Per i ".getBytes();
                                    else if (destination == 4)
                                        caption = "Per il ".getBytes();
                                    else
                                        caption = "Per i il ".getBytes();
                                } else if (language == 1) {
                                    if (destination == 0)
                                        caption = "Aller a l'".getBytes();
                                    else if (destination == 2)
                                        caption = "aller dans la ".getBytes();
                                    else if (destination == 3)
                                        caption = "aller dans le ".getBytes();
                                    else if (destination == 5)
                                        caption = "aller aux ".getBytes();
                                    else
                                        caption = "aller au ".getBytes();
                                } else if (language == 4) {
                                    if (destination == 1)
                                        caption = "al la ".getBytes();
                                    else if (destination == 2)
                                        caption = "a la ".getBytes();
                                    else if (destination == 4)
                                        caption = "a la sala de control".getBytes();
                                    else if (destination == 5)
                                        caption = "a los ".getBytes();
                                    else
                                        caption = "al ".getBytes();
                                } else if (language == 6)
                                    caption = " ".getBytes();
                                // For language 4 destination 4 the prefix already is the whole
                                // caption.
                                if (destination < 6 && !(language == 4 && destination == 4))
                                    caption = concat(caption, screenData[12][destination]);
                                else if (!(language == 4 && destination == 4))
                                    caption = concat(caption, screenData[13][17]);
                                // Captions are measured so the visibility tests below can widen
                                // the screen box by the caption's size.
                                int captionWidth = textWidth(caption);
                                int lineHeight = fontHeight();
                                switch (o[1]) {
                                // Exit kinds 0 to 3 place the caption below, left of, above and
                                // right of the arrow, and each test keeps it on screen; hintsOff 1
                                // hides only the caption.
                                case 0:
                                    // Queued only when the caption could be visible; captions are
                                    // hidden while hintsOff is 1.
                                    if (ox > scene.camX - (captionWidth >> 1) && oy > scene.camY - 16 - lineHeight && ox < scene.camX + (screenCols << 3) + captionWidth && oy < scene.camY + ((screenRows - 2) << 3) + 8) {
                                        scene.queueSprite(ox, oy, 77 + ((frame >> 2) % 3), 0, 0);
                                        if (hintsOff == 0)
                                            drawText(ox - scene.camX - (captionWidth >> 1), oy - scene.camY + 16, caption, -1);
                                    }
                                    break;
                                case 1:
                                    if (ox > scene.camX - 12 && oy > scene.camY - 8 && ox < scene.camX + (screenCols << 3) + 16 + captionWidth && oy < scene.camY + ((screenRows - 2) << 3) + 8) {
                                        scene.queueSprite(ox, oy, 74 + ((frame >> 2) % 3), 0, 4);
                                        if (hintsOff == 0)
                                            drawText(ox - scene.camX - 16 - captionWidth, oy - scene.camY - (lineHeight >> 1), caption, -1);
                                    }
                                    break;
                                case 2:
                                    if (ox > scene.camX - (captionWidth >> 1) && oy > scene.camY - 8 && ox < scene.camX + (screenCols << 3) + captionWidth && oy < scene.camY + ((screenRows - 2) << 3) + 16 + lineHeight) {
                                        scene.queueSprite(ox, oy, 80 + ((frame >> 2) % 3), 0, 0);
                                        if (hintsOff == 0)
                                            drawText(ox - scene.camX - (captionWidth >> 1), oy - scene.camY - 16 - lineHeight, caption, -1);
                                    }
                                    break;
                                case 3:
                                    if (ox > scene.camX - 16 - captionWidth && oy > scene.camY - 8 && ox < scene.camX + (screenCols << 3) + 12 && oy < scene.camY + ((screenRows - 2) << 3) + 8) {
                                        scene.queueSprite(ox, oy, 74 + ((frame >> 2) % 3), 0, 0);
                                        if (hintsOff == 0)
                                            drawText(ox - scene.camX + 16, oy - scene.camY - (lineHeight >> 1), caption, -1);
                                    }
                                    break;
                                }
                                break;
                            }
                        case 4: // Machine
                            /* Skip unless its prerequisite flags are set */
                            if (o[6] == -1 || levelFlags[o[6]][0] == 0)
                                for (int j = 0; j < 2; j++)
                                    if (o[4 + j] != -1 && levelFlags[o[4 + j]][0] == 0)
                                        continue objects;
                            // When flag o[7] is not 1, drawing and the nearest-machine search are
                            // skipped, but the proximity trigger below still runs.
                            if (o[7] != -1 && levelFlags[o[7]][0] != 1)
                                break;
                            if (ox > scene.camX - 12 && oy > scene.camY - 8 && ox < scene.camX + (screenCols << 3) + 12 && oy < scene.camY + ((screenRows - 2) << 3) + 8) {
                                // The idle animation takes one nibble of the constant every 4
                                // frames.
                                scene.queueSprite(ox, oy, 71 + ((4624 >> (((frame >> 2) & 3) << 2)) & 15), 0, 0);
                                if (o[0] == 0)
                                    closestSq = 0;
                                break;
                            }
                            if (o[0] == 0) {
                                int dist = relX * relX + relY * relY;
                                if (dist < closestSq) {
                                    closestX = relX;
                                    closestY = relY;
                                    closestSq = dist;
                                }
                            }
                            break;
                        case 5:
                            queueSprite(oy, ox, oy, 155 + ((frame >> 1) & 3), 0, 0);
                            break;
                        case 6:
                            queueSprite(oy, ox, oy, 154, 0, 0);
                            break;
                        }
                        // Objects trigger within 16 pixels across and 12 up or down of the player.
                        if (relX > -16 && relX < 16 && relY > -12 && relY < 12) {
                            /* Trigger once per approach */
                            if (o != activeObject) {
                                switch (o[1]) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    /* Exit to another level */
                                    nextLevel = o[4];
                                    // Destinations above 5 load level 3, and the player arrives at
                                    // the exit's stored cell times 8.
                                    if (nextLevel > 5)
                                        nextLevel = 3;
                                    playerX = (o[5] & 255) << 3;
                                    playerY = (o[6] & 255) << 3;
                                    levelDone = true;
                                    break;
                                case 4: {
                                        /* Some machines need a weapon in use */
                                        byte required = o[10];
                                        // Before first use, a machine with o[10] set needs that
                                        // weapon held and firing. A machine with o[11] 8 does
                                        // nothing while the medikit is held. activeObject is not
                                        // set then, so it is retried each frame in range.
                                        if (required != -1 && (!firing || required != weapon) && o[0] != 1
                                            || o[11] == 8 && (inventory & 0x100) != 0)
                                            break;
                                        popup = o;
                                        // The first use scores 50 and marks the machine used; flag
                                        // record 7 also queues cutscene 1, which plays when the
                                        // next level loads.
                                        if (o[0] == 0) {
                                            score += 50;
                                            if (o == levelFlags[7])
                                                cutscene = 1;
                                            o[0] = 1;
                                            popupRepeat = false;
                                        } else
                                            popupRepeat = true;
                                        // Consumes the fire press so the machine that needed the
                                        // weapon does not also shoot.
                                        if (required != -1)
                                            canvas.keyStates[8] = false;
                                        activeObject = o;
                                        // Using record 37 ends the game as finished, through the
                                        // nextLevel -1 path.
                                        if (o == levelFlags[37]) {
                                            nextLevel = -1;
                                            levelDone = true;
                                        }
                                        // The break skips the remaining objects this frame, so
                                        // they are neither drawn nor tested.
                                        break objects;
                                    }
                                case 5:
                                    // The first note also opens a built-in one-page popup showing
                                    // levelText[0], with no item dropped or gained.
                                    if (notesFound == 0) {
                                        popup = new byte[] {0, 4, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0};
                                        popupRepeat = false;
                                    }
                                    score += 100;
                                    // Each note scores 100 and shows the count out of 20 in the
                                    // big message.
                                    message = concat(concat(screenData[13][18], Integer.toString(++notesFound).getBytes()), "/20".getBytes());
                                    messageTimer = 64;
                                    messageBig = true;
                                    o[0] = 1;
                                    playSound(3);
                                    break;
                                case 6:
                                    ammo[0] += 200;
                                    ammo[1] += 20;
                                    // Only ammo[0] is capped, at 999; selectWeapon refreshes the
                                    // HUD number.
                                    if (ammo[0] > 999)
                                        ammo[0] = 999;
                                    selectWeapon(weapon);
                                    message = screenData[13][19];
                                    messageTimer = 64;
                                    messageBig = true;
                                    o[0] = 1;
                                    playSound(3);
                                    break;
                                }
                            }
                        } else if (o == activeObject)
                            activeObject = null;
                    }
                    /* Without a machine nearby, point towards an exit leading to the next one */
                    if (closestSq == Integer.MAX_VALUE) {
                        // With no pending machine in this level, the first pending machine
                        // anywhere (same tests as above) with such an exit sets a region pair;
                        // routeTable gives the destination, and the first off-screen exit here
                        // leading there (in level 3, from the player's sub-region) gets the arrow.
                        for (int area = 0; area < 6 && closestSq == Integer.MAX_VALUE; area++) {
                            search: for (int i = 0; i < levelObjects[area].length; i++) {
                                byte o[] = levelFlags[levelObjects[area][i]];
                                // The same pending and gating tests as the drawing pass, repeated
                                // for machines of any level.
                                if (o[0] == 0 && o[1] == 4 && (o[8] == -1 || levelFlags[o[8]][0] == 0)
                                    && (o[7] == -1 || levelFlags[o[7]][0] == 1)) {
                                    if (o[6] == -1 || levelFlags[o[6]][0] == 0)
                                        for (int j = 0; j < 2; j++)
                                            if (o[4 + j] != -1 && levelFlags[o[4 + j]][0] == 0)
                                                continue search;
                                    // The region pair indexes routeTable. For example, a player in
                                    // region 2 looking for a machine in region 5 reads entry 25.
                                    byte exit = routeTable[regionAt(currentLevel, x, y) * 10
                                                          + regionAt(area, (o[2] & 255) << 3, (o[3] & 255) << 3)];
                                    for (int j = 0; j < levelObjects[currentLevel].length; j++) {
                                        byte d[] = levelFlags[levelObjects[currentLevel][j]];
                                        int dx = (d[2] & 255) << 3;
                                        int dy = (d[3] & 255) << 3;
                                        // Only exit kinds 0 to 3 leading to that destination and
                                        // off screen qualify; in level 3 they must also be in the
                                        // player's sub-region.
                                        if (currentLevel == 3 && regionAt(3, dx, dy) != regionAt(3, x, y) || d[1] >= 4
                                            || d[4] != exit || dx > scene.camX - 12
                                            && dy > scene.camY - 8
                                            && dx < scene.camX + (screenCols << 3) + 12
                                            && dy < scene.camY + ((screenRows - 2) << 3) + 8)
                                            continue;
                                        closestX = x - dx;
                                        closestY = y - dy;
                                        closestSq = closestX * closestX + closestY * closestY;
                                        break search;
                                    }
                                }
                            }
                        }
                    }
                    // The arrow direction is recomputed only while frame bit 3 is clear and drawn
                    // only while it is set, so it blinks 8 frames on and off and holds still while
                    // shown.
                    if ((frame & 8) == 0) {
                        if (closestSq > 0 && closestSq < Integer.MAX_VALUE) {
                            // closestX and closestY point from the target to the player, so
                            // negative values mean the target lies right or below. Target right
                            // and below with octant 0 gives 4, down.
                            if (closestX < 0) {
                                if (closestY < 0)
                                    aimDirection = 4 - octant(-closestX, -closestY);
                                else
                                    aimDirection = octant(-closestX, closestY);
                            } else if (closestY < 0)
                                aimDirection = 4 + octant(closestX, -closestY);
                            else
                                aimDirection = 8 - octant(closestX, closestY) & 7;
                        } else
                            aimDirection = -1;
                    }
                    /* Sort the draw queue by depth and draw it */
                    for (int i = drawCount - 1; i > 0; i--) {
                        // Sorts by descending depth; entries are then taken from the end, so the
                        // smallest depth is drawn first and ends up underneath.
                        for (int j = 0; j < i; j++) {
                            int a[] = drawQueue[j];
                            int b[] = drawQueue[j + 1];
                            if (a[0] < b[0]) {
                                drawQueue[j] = b;
                                drawQueue[j + 1] = a;
                            }
                        }
                    }
                    while (drawCount > 0) {
                        int entry[] = drawQueue[--drawCount];
                        scene.queueSprite(entry[1], entry[2], entry[3], entry[4], entry[5]);
                    }
                    /* Weapon icon sliding in */
                    if (hudSlide > -24)
                        hudSlide -= 2;
                    // The icon frame and the held item's image are drawn at the sliding offset, 24
                    // pixels below the view top.
                    if (hudSlide < 16) {
                        scene.queueSprite(scene.camX + (screenCols << 3) + hudSlide, scene.camY + 24, 168, 0, 0);
                        scene.queueSprite(scene.camX + (screenCols << 3) + hudSlide, scene.camY + 24, 159 + weapon, 0, 0);
                        // The weapon name shows while its timer runs and no small message is up.
                        if (--itemFlashTimer > 0 && (messageBig || messageTimer < 2)) {
                            byte name[] = screenData[11][weapon];
                            drawText((screenCols << 3) + hudSlide - 24 - textWidth(name), 24 - (fontHeight() >> 1), name, -1);
                        }
                    }
                    /* Blinking arrow at the screen edge */
                    if (hintsOff == 0 && (frame & 8) == 8 && aimDirection != -1) {
                        // The arrow sits at the view edge: packed nibbles give per direction a
                        // multiple of half the view width and height, and an image offset;
                        // directions above 4 pass 4 as the last argument.
                        scene.queueSprite(scene.camX + screenCols * 4 * ((74273 >> (aimDirection << 2)) & 15),
                                          scene.camY + (screenRows - 2) * 4 * ((19013888 >> (aimDirection << 2)) & 15),
                                          66 + ((305410576 >> (aimDirection << 2)) & 15), 0, aimDirection > 4 ? 4 : 0);
                    }
                    // Fades out 48 frames after death or once the level is done; otherwise it
                    // fades in.
                    if (health == 0 && frame > lastFireTime + 48 || levelDone) {
                        if (canvas.fadeLevel < 8)
                            canvas.fadeLevel++;
                    } else if (canvas.fadeLevel > 0)
                        canvas.fadeLevel--;
                    // Back opens the pause menu only when the screen is fully faded in.
                    boolean openMenu = quit || canvas.keyStates[14] && canvas.fadeLevel == 0;
                    // The message counts down every frame but is drawn only while neither the
                    // pause menu nor a popup is up.
                    if (--messageTimer > 0 && !openMenu && popup == null)
                        drawCentered(messageBig ? ((screenRows - 2) << 3) - fontHeight() - 8 : 24 - (fontHeight() >> 1), message, -1);
                    /* Health meter follows the health value */
                    if (healthShown > health)
                        healthShown--;
                    if (healthShown < health)
                        healthShown++;
                    // The meter shows healthShown rounded up to quarters: 40 gives 10 and 13 gives
                    // 4; it is redrawn only when the value changes.
                    if (healthMeter != healthShown + 3 >> 2) {
                        healthMeter = healthShown + 3 >> 2;
                        canvas.drawMeter(healthMeter);
                    }
                    // The bar sprite goes under the play view, in the bottom two rows.
                    scene.queueSprite(scene.camX, scene.camY + ((screenRows - 2) << 3), 131, 0, 0);
                    canvas.repaint();
                    canvas.serviceRepaints();
                    if (openMenu) {
                        menuItems = screenData[6];
                        menuState = 3;
                        for (int i = 0; i < canvas.keyStates.length; i++)
                            canvas.keyStates[i] = false;
                        // Quitting from the pause menu leaves to the title via nextLevel -2,
                        // through the normal fade-out.
                        if (runMenu(false)) {
                            nextLevel = -2;
                            levelDone = true;
                        }
                        for (int i = 0; i < canvas.keyStates.length; i++)
                            canvas.keyStates[i] = false;
                        quit = false;
                    }
                    /* Show the pages of a machine's text */
                    if (popup != null) {
                        // Record 1 loses its last page once flag 2 is set.
                        int length = popup.length;
                        if (popup == levelFlags[1] && levelFlags[2][0] == 1)
                            length -= 2;
                        // New popups start at the first page pair, index 12; repeats show only the
                        // last pair.
                        int page = popupRepeat ? length - 2 : 12;
                        // The view is dimmed for the popup. The popup loop below is modal,
                        // blocking the frame loop until the pages run out.
                        scene.overlayColor = 0xa0000000;
                        if (page < length) {
                            canvas.showingDialog = true;
                            for (int i = 0; i < canvas.keyStates.length; i++)
                                canvas.keyStates[i] = false;
                        }
                        Vector vector = null;
                        while (page < length) {
                            // The words are split on spaces once per page; vector is reset to null
                            // when the page changes.
                            if (vector == null) {
                                /* Split the text into words */
                                byte text[] = levelText[popup[page + 1]];
                                vector = new Vector();
                                int end;
                                for (int begin = 0; begin < text.length; begin = end + 1) {
                                    for (end = begin; end < text.length && text[end] != 32; end++)
                                        ;
                                    vector.addElement(slice(text, begin, end));
                                }
                            }
                            scene.clearText();
                            int queue = scene.queueLength;
                            scene.queueSprite(scene.camX + (screenCols << 2), scene.camY + 8, 95 + popup[page], 0, 0);
                            /* Wrap the words into lines */
                            byte line[] = new byte[0];
                            // Text starts 40 pixels down, under the page image. Words join with a
                            // space until a line would exceed the screen width less 16 pixels, so
                            // the first line starts with a space.
                            int lineY = 40;
                            for (int i = 0; i < vector.size(); i++) {
                                byte next[] = concat(concat(line, new byte[] {32}), (byte[])vector.elementAt(i));
                                if (textWidth(next) > (screenCols - 2) << 3) {
                                    drawCentered(lineY, line, -1);
                                    line = (byte[])vector.elementAt(i);
                                    lineY += fontHeight() + 2;
                                } else
                                    line = next;
                            }
                            drawCentered(lineY, line, -1);
                            // Left goes back, and right or fire goes forward; going forward past
                            // the last page ends the popup. Each press is consumed.
                            boolean back = canvas.keyStates[2];
                            boolean forward = canvas.keyStates[5] || canvas.keyStates[8];
                            for (int i = 0; i < canvas.keyStates.length; i++)
                                canvas.keyStates[i] = false;
                            // Back works only in new popups and not before the first page.
                            if (back && page > 12 && !popupRepeat) {
                                page -= 2;
                                // With hintsOff at 1, page 16 is skipped in both directions.
                                if (hintsOff == 1 && page == 16)
                                    page = 14;
                                vector = null;
                            }
                            if (forward) {
                                page += 2;
                                if (hintsOff == 1 && page == 16)
                                    page = 18;
                                vector = null;
                            }
                            canvas.repaint();
                            canvas.serviceRepaints();
                            scene.queueLength = queue;
                        }
                        // The dropped item is removed even on repeat visits, but the gained one is
                        // given only on the first.
                        byte dropped = popup[10];
                        if (dropped >= 0)
                            dropWeapon(dropped);
                        byte gained = popup[11];
                        if (gained >= 0 && !popupRepeat) {
                            inventory |= 1 << gained;
                            // A newly gained weapon 3 or 4 is selected at once and its name shown.
                            if (gained == 3 || gained == 4) {
                                selectWeapon(gained);
                                itemFlashTimer = 64;
                            }
                            /* Language-specific wording of the pickup message */
                            if (language == 3) {
                                // The gain message is built per language, either around the shared
                                // label or from the item name alone.
                                message = concat(screenData[11][gained], screenData[13][20]);
                            } else if (language == 4) {
                                if (gained == 0 || gained == 5 || gained == 7)
                                    message = concat(screenData[13][20], concat("el ".getBytes(), screenData[11][gained]));
                                else if (gained == 8)
                                    message = concat(screenData[13][20], "el botiqu\u00edn.".getBytes());
                                else if (gained == 1 || gained == 2 || gained == 4)
                                    message = concat(screenData[13][20], concat("un ".getBytes(), screenData[11][gained]));
                                else if (gained == 3)
                                    message = concat(screenData[13][20], concat("una ".getBytes(), screenData[11][gained]));
                                else if (gained == 6)
                                    message = concat(screenData[13][20], concat("las ".getBytes(), screenData[11][gained]));
                                else
                                    message = concat(screenData[13][20], screenData[11][gained]);
                            } else if (language == 6) {
                                message = screenData[11][gained];
                            } else {
                                message = concat(screenData[13][20], screenData[11][gained]);
                            }
                            messageTimer = 64;
                            messageBig = true;
                        }
                        if (gained >= 0 || dropped >= 0)
                            playSound(3);
                        // The dialog flag is cleared only when at least one page was shown.
                        if (12 < length) {
                            canvas.showingDialog = false;
                            for (int i = 0; i < canvas.keyStates.length; i++)
                                canvas.keyStates[i] = false;
                        }
                        // The overlay is cleared and the popup dropped even when no page was
                        // shown.
                        scene.overlayColor = 0;
                        popup = null;
                    }
                    /* Wait out the time remaining till the 35ms period between frames is over */
                    while (true) {
                        if (System.currentTimeMillis() - time >= 35L)
                            break;
                        Thread.yield();
                    }
                }
                /* Leaving the level: active guards go back to the alert budget */
                for (int i = 0; i < 4; i++)
                    if (guards[i][8] > 0)
                        alertLevel += 60 + ((2 - difficulty) * 40);
                // Game over or the finished game: the menu rows set here are what runMenu shows
                // when the session loop restarts.
                if (nextLevel == -1) {
                    /* Game over or finished */
                    menuItems = new byte[][] {screenData[13][14], new byte[0], new byte[0], new byte[0], new byte[0],
                        concat(concat(concat(screenData[13][22], new byte[] {32}), Integer.toString(score).getBytes()), new byte[] {48, 48})};
                    // Flag 37 means the game was finished: the ending cutscene plays, the end
                    // screen replaces the game-over title, and the saved game is deleted.
                    if (levelFlags[37][0] == 1) {
                        cutscene = 2;
                        runCutscene();
                        menuItems[0] = screenData[13][15];
                        try {
                            RecordStore.deleteRecordStore("r");
                        } catch (Exception ex) {
                        }
                        menuState = 4;
                    } else {
                        // After a death the player is offered the saved game from the last level
                        // entry; back shows these game-over rows.
                        previousMenu = menuItems;
                        menuItems = screenData[10];
                        menuState = 11;
                    }
                } else {
                    /* Go on to the next level */
                    if (nextLevel != -2) {
                        // Each level change saves the game, so Continue resumes at the entry of
                        // the level reached.
                        saveGame();
                        continue;
                    }
                    // A quit from the pause menu returns to the main menu.
                    menuItems = screenData[0];
                    menuState = 0;
                }
                // Drops the level's pools before the session loop shows the title again.
                levelText = null;
                guards = null;
                entities = null;
                effects = null;
                continue session;
            }
        }
    }
}
