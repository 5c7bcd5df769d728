/*
 * Runs a vertically scrolling shooter on a 176×220 canvas as a state machine: onUpdate hands each
 * frame to the update method of the current state and onDraw to its draw method, while setState
 * frees the previous state's images and loads those of the next. The pause menu is the exception
 * and keeps all stage data in memory. onInit reads the text table and the shot types, the loading
 * state reads the sprite frame data and the enemy type and path tables, and resetLevel builds a
 * stage's map and its parallel enemy arrays from s.jbi. During play, updatePlay scrolls the map,
 * moves the ship and enemies and fires volleys, while drawPlay both renders and runs ship
 * collisions, pickups and enemy shot movement, so game logic is split between the update and paint
 * calls. Bullets, shots, drops and effects each live in a fixed ring of slots whose next index
 * wraps, so a new entry overwrites the oldest one.
 */
package unnamed;

/**
 * Game canvas: splash, menus, high scores, ship selection and the vertically
 * scrolling shooter itself.
 *
 * States:
 *   0  splash logo
 *   1  loading screen after the splash
 *   2  main menu
 *   3  in game
 *   4  difficulty select
 *   5  ship select
 *   6  loading screen before a game
 *   7  high-score name entry
 *   8  high-score table
 *   9  about text
 *   10 help page
 *   11 game over
 *   12 ending text after the last stage
 *   13 stage results
 *   14 in-game pause menu
 */
public final class GameScreen extends BaseGameCanvas {

    // --- session flags ---

    /** True when music is switched on. */
    private boolean soundOn;

    /** One high-score table per difficulty; table 0 also stores the sound setting. */
    private HighScoreTable[] highScores;

    // --- current stage ---

    /** Background tile map of the current stage. */
    private TileMap level;
    /** Current stage index, 0..5. */
    private int stage;
    /** Per-state frame counter. */
    private int tick;

    // --- weapon upgrade drops, 6 slots ---

    /** Next drop slot; cycles 0..5. */
    private int upgradeIndex;
    /** Drop kind (0 or 1); -1 = free slot. */
    private byte[] upgradeKind;
    /** Drop world X (px). */
    private short[] upgradeX;
    /** Drop world Y (px). */
    private short[] upgradeY;
    /** Drop animation frame. */
    private byte[] upgradeFrame;

    // --- auto fire ---

    /** Frames since the last player volley. */
    private int autoFireTimer;
    /** Frames between player volleys; depends on the weapon level. */
    private int autoFireDelay;
    /** True while auto fire is on. */
    private boolean autoFire;

    // --- menu state ---

    /** Cleared by onInit. */
    private boolean busy;

    /** Cursor on the main menu and the pause menu. */
    private int menuCursor;
    /** 0/1/2 = easy/normal/hard. Indexes into {@link #highScores}. */
    private int difficulty;
    /** Selected ship, 0..2. */
    private int selection;
    /** Score. */
    private int score;

    // --- images and player ship ---

    /** Turret sprite sheet ("dm"). */
    private CachedImage turretImage;
    /** Full-screen backdrop, or the tile image while playing. */
    private CachedImage titleImage;
    /** Secondary backdrop / boss sprite sheet. */
    private CachedImage bgImage;
    /** Ship banking frame: 0 left, 1 straight, 2 right. */
    private int shipDir;
    /** Ship X in 8.8 fixed point. */
    private int shipX;
    /** Ship Y (px). */
    private int shipY;
    /** Frame offset of the selected ship in the sprite data. */
    private int shipEntry;
    /** Image of the selected ship. */
    private CachedImage shipImage;

    /** Small-explosion sprite sheet ("dym"). */
    private CachedImage explosionSheet;

    // --- ship stats ---

    /** Horizontal ship speed in 8.8 fixed point. */
    private int speedX;
    /** Vertical ship speed (px/frame). */
    private int speedY;
    /** Ship health. */
    private int health;
    /** Maximum ship health. */
    private int healthMax;
    /** Lives left. */
    private int lives;
    /** Invulnerability countdown after losing a life; -1 = none. */
    private int invulnerableTimer;
    /** Image of the ground objects of kind 5. */
    private CachedImage groundImage;
    /** True while the quit confirmation is shown in game. */
    private boolean quitConfirm;

    // --- floating score texts, 6 slots ---

    /** Next score text slot; cycles 0..5. */
    private int popupIndex;
    /** Score text X (8.8 fixed). */
    private int[] popupX;
    /** Score text Y (8.8 fixed). */
    private int[] popupY;
    /** Score text X velocity (8.8 fixed). */
    private int[] popupVelX;
    /** Score text Y velocity (8.8 fixed). */
    private int[] popupVelY;
    /** Displayed value. */
    private int[] popupValue;
    /** Remaining lifetime; below 0 = free slot. */
    private int[] popupTimer;
    /** Text table loaded from t.txt. */
    private String[] strings;
    /** Sprite frame data from a.dat. */
    private DataReader dataStream;

    /** Ship shadow image ("sh"). */
    private CachedImage shadowImage;
    /** Main sprite sheet ("a"). */
    private CachedImage spriteSheetA;
    /** Sprite sheet "a2". */
    private CachedImage spriteSheetB;
    /** Sprite sheet "a3". */
    private CachedImage spriteSheetC;

    /** Sprite sheet "s1". */
    private CachedImage shieldSheet;
    /** Sprite sheet "s2". */
    private CachedImage shieldSheet2;

    /** Small font. */
    public BitmapFont textFont;
    /** Small font image. */
    private CachedImage fontImage;
    /** Big font. */
    public BitmapFont titleFont;
    /** Big font image. */
    private CachedImage fontBigImage;
    /** Explosion animation sheet ("w"). */
    private CachedImage smokeImage;
    /** HUD image ("p"). */
    private CachedImage hudImage;

    // --- player bullets, 16 slots ---

    /** Next bullet slot; cycles 0..15. */
    private int bulletIndex;
    /** Bullet world X (px). */
    private int[] bulletX;
    /** Bullet screen Y (px). */
    private int[] bulletY;

    /** Bullet sprite frame; -1 = free. Also used as animation counters on the help page. */
    private int[] bulletFrame;
    /** Weapon level, 0..9. */
    private int weaponLevel;
    /** Weapon level at stage start. */
    private int savedWeaponLevel;

    // --- coin drops, 8 slots ---

    /** Next coin slot; cycles 0..7. */
    private int coinIndex;
    /** Coin world X (px). */
    private int[] coinX;
    /** Coin world Y (px). */
    private int[] coinY;
    /** Coin frame; -1 = free. */
    private int[] coinFrame;

    // --- health pickups, 4 slots ---

    /** Next pickup slot; cycles 0..3. */
    private int pickupIndex;
    /** Pickup world X (px). */
    private int[] pickupX;
    /** Pickup world Y (px). */
    private int[] pickupY;
    /** Pickup frame. */
    private int[] pickupFrame;
    /** Pickup active flag. */
    private boolean[] pickupActive;

    // --- enemy shot types, from p.txt ---

    /** Number of enemy shot types. */
    private int shotTypeCount;

    /** Shot speed per shot type. */
    private int[] shotSpeed;
    /** Damage to the ship per shot type. */
    private int[] shotDamage;
    /** Fire delay factor per shot type. */
    private int[] fireDelay;

    // --- enemy shots, 64 slots ---

    /** Next shot slot; cycles 0..63. */
    private int shotIndex;
    /** Shot world X (8.8 fixed). */
    private int[] shotX;
    /** Shot world Y (8.8 fixed). */
    private int[] shotY;
    /** Shot X velocity (8.8 fixed). */
    private int[] shotVelX;
    /** Shot Y velocity (8.8 fixed). */
    private int[] shotVelY;
    /** Shot type; -1 = free. */
    private int[] shotKind;

    // --- explosions, 6 slots each ---

    private int puffIndex;
    /**
     * World coordinates of the explosion slots, with puffIndex as the next slot to overwrite.
     * drawEffects subtracts the current map scroll to place them on screen.
     */
    private int[] puffX;
    private int[] puffY;
    /** Explosion frame; negative = delayed start, -10 = free. */
    private int[] puffFrame;

    /**
     * World coordinates and next slot of the hit flashes, drawn from explosionSheet in the same
     * way as the puffs.
     */
    private int flashIndex;
    private int[] flashX;
    private int[] flashY;
    /** Hit flash frame; -10 = free. */
    private int[] flashFrame;

    /**
     * World coordinates and next slot of the missile trail puffs, which spawnTrail fills while a
     * homing missile is steering.
     */
    private int trailIndex;
    private int[] trailX;
    private int[] trailY;
    /** Missile trail frame; -10 = free. */
    private int[] trailFrame;

    // --- stage statistics ---

    /** Coins collected this stage. */
    private int coinsCollected;
    /** Coins dropped this stage. */
    private int coinsDropped;
    /** Total enemy hit points of the stage. */
    private int totalEnemyHp;
    /** Hits scored this stage. */
    private int hits;

    /** Hit-rate text shown in the HUD. */
    private String percentText;

    // --- enemies of the current stage ---

    /** Number of enemies in the stage. */
    private int enemyCount;
    /** First enemy slot that is updated. */
    private int firstActive;
    /** End (exclusive) of the enemy slots that are updated. */
    private int lastActive;
    /** Enemy was hit this frame. */
    private boolean[] enemyHit;
    /** Enemy destroyed or gone. */
    private boolean[] enemyDead;
    /** Enemy type index. */
    private byte[] enemyType;
    /** Current path step; -1 = not started, 30000 = finished. */
    private short[] enemyStep;
    /** Start X. */
    private short[] enemyBaseX;
    /** Start Y. */
    private short[] enemyBaseY;
    /** Path offset X (4 fractional bits). */
    private short[] enemyPosX;
    /** Path offset Y (4 fractional bits). */
    private short[] enemyPosY;
    /** Path velocity X. */
    private short[] enemyVelX;
    /** Path velocity Y. */
    private short[] enemyVelY;
    /** Remaining length of the current path segment. */
    private short[] enemyTimer;
    /** Enemy width (px). */
    private short[] enemyW;
    /** Enemy height (px). */
    private short[] enemyH;
    /** Formation index; -1 = none. */
    private short[] enemyGroup;
    /** Enemy hit points. */
    private short[] enemyHp;
    /** Countdown to the next shot. */
    private byte[] enemyFireTimer;

    // --- enemy types, from s.jbi ---

    /** Number of enemy types. */
    private short typeCount;
    /** Kind code per type (0 and 1 are bosses). */
    private short[] enemyKind;
    /** Path index per type. */
    private short[] enemyPath;
    /** Formation size per type. */
    private byte[] enemyCopies;
    /** Formation spacing factor per type. */
    private short[] enemySpacing;
    /** Movement speed per type. */
    private short[] enemySpeed;
    /** Hit points per type. */
    private short[] enemyMaxHp;
    /** Fire rate per type. */
    private byte[] enemyFireRate;
    /** Shot type per type. */
    private short[] enemyShotType;
    /** Activation distance above the screen per type. */
    private short[] enemyRange;

    // --- paths, from s.jbi ---

    /** Number of paths. */
    private short pathCount;
    /** Points per path. */
    private short[] pathLength;
    /** Segment direction X (8 fractional bits). */
    private short[][] pathX;
    /** Segment direction Y (8 fractional bits). */
    private short[][] pathY;
    /** Segment length. */
    private short[][] pathDistance;
    /** Sprite frame for the segment direction. */
    private byte[][] pathFrame;
    /** Enemies left per formation. */
    private byte[] groupCount;

    // --- kill milestones ---

    /** Milestone text scroll position. */
    private int milestoneY;
    /** Milestone text shown; -1 = none. */
    private int milestoneIndex;
    /** Hit points destroyed since the last milestone reset. */
    private int milestoneHp;

    /**
     * Set once a milestone bonus has been paid. checkEnemyHitList awards them at milestoneHp above
     * 5, 10, 20, 30, 40, 70 and 100, paying 100, 500, 1000, 2000, 5000, 10000 and 20000 points,
     * and resetMilestones clears them all.
     */
    private boolean milestone100;
    private boolean milestone200;
    private boolean milestone300;
    private boolean milestone400;
    private boolean milestone500;
    private boolean milestone700;
    private boolean milestone1000;

    // --- boss ---

    /** Enemy slot of the boss; -1 = none. */
    private int lastBossIndex;
    /**
     * Hit points of the boss parts. For kind 0, left, right and rear are its three turrets. For
     * kind 1, left and right are the lower pair, and wing, rear and belly are the upper three.
     * resetLevel sets 13/13/25/0/0 on stages 0 and 1 and 45/45/70/80/80 on later stages.
     */
    private int leftTurretHp;
    private int rightTurretHp;
    private int rearTurretHp;
    private int wingHp;
    private int bellyHp;
    /** True once the lower turrets of boss kind 1 are destroyed. */
    private boolean lowerTurretsDown;
    /** 0 while the boss fights; counts up to the end of the stage once it is beaten. */
    private int bossPhase;
    /**
     * Countdowns of the boss's two fire groups. The first drives the side, lower or upper turrets
     * and the second drives kind 0's rear turret or kind 1's belly. Both restart at 25 in
     * resetLevel.
     */
    private int bossFireTimer;
    private int bossFireTimer2;
    /** Health at stage start. */
    private int savedHealth;
    /** Lives at stage start. */
    private int savedLives;
    /** Score at stage start. */
    private int savedScore;

    // --- homing missile ---

    /** Homing-missile pickup is on screen. */
    private boolean missilePickup;
    /** A homing missile is in flight. */
    private boolean missileFlying;
    /** Homing missiles are collected and fire periodically. */
    private boolean homingActive;
    /** Steering inertia, 230 down to 120. */
    private int missileInertia;
    /** Pickup or missile world X. */
    private int missileX;
    /** Pickup or missile Y. */
    private int missileY;
    /**
     * Missile velocity in whole pixels per frame. A launch sets it to 5 px upward plus a random
     * sideways value, and updateHoming then blends it toward the target.
     */
    private int missileVelX;
    private int missileVelY;
    /** Pickup animation frame. */
    private int missileFrame;
    /** Frames since the last launch. */
    private int missileTimer;
    /** Enemy slot the missile homes on. */
    private int missileTarget;

    // --- laser beam ---

    /** Laser pickup is on screen. */
    private boolean laserPickup;
    /** Laser energy, 0..256. */
    private int laserCharge;
    /** Remaining frames of the current laser burst. */
    private int laserTimer;
    /**
     * World position and animation frame of the laser pickup, valid while laserPickup is set.
     */
    private int laserX;
    private int laserY;
    private int laserFrame;

    // --- audio ---

    /** Current music player. */
    private MidiPlayer music;
    /** Set on hide; the next paint restarts the music. */
    private boolean resumeMusic;
    /** True once the pause menu has opened fully. */
    private boolean canContinue;

    /** Pause menu labels. */
    private String[] menuLabels;

    /**
     * Allocates the fixed slot arrays, reads t.txt and p.txt and enters the splash state. The slot
     * counts here (16 bullets, 8 coins, 4 pickups, 6 upgrades, 64 shots and 6 of each effect and
     * popup) must match the wrap limits in the spawn and draw methods.
     */
    public final void onInit() {
        this.menuLabels = new String[3];
        this.resumeMusic = false;

        // load string table
        DataReader dr = new DataReader(this, "t.txt", 1);
        // t.txt starts with one header line and then the entry count. Each entry spans four lines:
        // the first three are read past and only the fourth is stored as the text.
        dr.skipLine();
        int count = Integer.parseInt(dr.readLine());
        this.strings = new String[count];
        for (int i = 0; i < count; i++) {
            dr.skipLine();
            dr.readLine();
            dr.skipLine();
            this.strings[i] = dr.readLine();
        }

        busy = false;
        shipEntry = 0;
        // Each BitmapFont is built from its glyph image plus a matching metrics file.
        fontImage = loadImage("font");
        textFont = new BitmapFont(this, fontImage, "font.txt");
        fontBigImage = loadImage("fontBig");
        titleFont = new BitmapFont(this, fontBigImage, "fontBig.txt");
        // These arrays start zero-filled. Only resetLevel marks their slots free (-1 or -10) at
        // stage start, and the draw loops rely on those markers.
        bulletX = new int[16];
        bulletY = new int[16];
        bulletFrame = new int[16];
        coinX = new int[8];
        coinY = new int[8];
        coinFrame = new int[8];
        pickupX = new int[4];
        pickupY = new int[4];
        pickupFrame = new int[4];
        pickupActive = new boolean[4];
        upgradeKind = new byte[6];
        upgradeX = new short[6];
        upgradeY = new short[6];
        upgradeFrame = new byte[6];
        // One table of 5 entries per difficulty, each opened under a store name with the
        // difficulty digit appended. Table 0's version field also holds the sound setting: 0 means
        // off, any other value leaves sound on.
        highScores = new HighScoreTable[3];
        for (int i = 0; i < 3; i++)
            highScores[i] = new HighScoreTable(5, "SF_S6600" + Integer.toString(i));
        soundOn = true;
        highScores[0].ensureStoreOpen();
        if (highScores[0].version == 0) soundOn = false;
        shotX = new int[64];
        shotY = new int[64];
        shotVelX = new int[64];
        shotVelY = new int[64];
        shotKind = new int[64];
        puffX = new int[6];
        puffY = new int[6];
        puffFrame = new int[6];
        flashX = new int[6];
        flashY = new int[6];
        flashFrame = new int[6];
        trailX = new int[6];
        trailY = new int[6];
        trailFrame = new int[6];
        popupX = new int[6];
        popupY = new int[6];
        popupVelX = new int[6];
        popupVelY = new int[6];
        popupValue = new int[6];
        popupTimer = new int[6];

        // enemy shot types (p.txt)
        dr = new DataReader(this, "p.txt", 1);
        dr.skipLine();
        this.shotTypeCount = dr.readInt();
        dr.readLine();
        dr.skipLine();
        this.shotSpeed = new int[this.shotTypeCount];
        this.shotDamage = new int[this.shotTypeCount];
        this.fireDelay = new int[this.shotTypeCount];
        for (int i = 0; i < this.shotTypeCount; i++) {
            this.fireDelay[i] = dr.readInt();
            dr.readLine();
            dr.skipLine();
            this.shotSpeed[i] = dr.readInt();
            dr.readLine();
            dr.skipLine();
            this.shotDamage[i] = dr.readInt();
            dr.readLine();
            dr.skipLine();
        }

        // The splash state loads its own image through setState.
        setState(0);
    }

    /**
     * Keeps the reader's value as a signed 16-bit short, so negative coordinates and offsets
     * survive the narrowing.
     */
    private static short readShort(DataReader dr) {
        return (short) dr.readShort();
    }

    /**
     * Quantizes the vector (dx, dy) to one of eight directions:
     * 0 = +x, 2 = +y, 4 = -x, 6 = -y, odd values in between.
     */
    private static int directionOf(int dx, int dy) {
        int d = 0;
        int ax = dx, ay = dy;
        if (ax < 0) ax = -ax;
        if (ay < 0) ay = -ay;
        // First the octant inside one quadrant is chosen from the ratio. |dx| at least twice |dy|
        // counts as along the x axis (0), |dy| more than twice |dx| as along the y axis (2), and
        // anything between as the diagonal (1).
        if (ax >= ay * 2) d = 0;
        else if (ax * 2 >= ay) d = 1;
        else d = 2;
        // Then the quadrant value is mirrored into the right half-plane, and exact axes are set
        // directly. Example: (-10, 3) gives 0 and then 4 - 0 = 4 (-x); (5, -6) gives 1 and then 8
        // - 1 = 7. Both components positive keep the value as is, and (0, 0) returns 6.
        if (dx == 0) {
            d = (dy > 0) ? 2 : 6;
        } else if (dy == 0) {
            d = (dx > 0) ? 0 : 4;
        } else if (dx < 0 && dy > 0) {
            d = 4 - d;
        } else if (dx < 0 && dy < 0) {
            d = 4 + d;
        } else if (dx > 0 && dy < 0) {
            d = 8 - d;
        }
        return d;
    }

    /** Loads the enemy types and paths from s.jbi. */
    private void loadEnemyTypes() {
        // s.jbi holds a stage count, then per stage an entry count with 5-byte placements (a type
        // byte and two shorts, as loadLevelData reads them), then the enemy type table, then the
        // path table.
        DataReader dr = new DataReader(this, "s.jbi", 0);
        // Masking with 0xff reads the byte as unsigned, 0..255.
        int stageCount = dr.readByte() & 0xff;
        // skip the per-stage placement lists
        for (int i = 0; i < stageCount; i++) {
            int entries = dr.readByte() & 0xff;
            // The reader position is moved directly, so the placement lists are skipped without
            // being parsed.
            dr.pos += entries * 5;
        }
        this.typeCount = (short) (dr.readByte() & 0xff);
        this.enemyKind = new short[this.typeCount];
        this.enemyPath = new short[this.typeCount];
        this.enemyCopies = new byte[this.typeCount];
        this.enemySpacing = new short[this.typeCount];
        this.enemySpeed = new short[this.typeCount];
        this.enemyMaxHp = new short[this.typeCount];
        this.enemyFireRate = new byte[this.typeCount];
        this.enemyShotType = new short[this.typeCount];
        this.enemyRange = new short[this.typeCount];
        // Type records are read field by field in a fixed order, so the field order here must
        // follow the file layout exactly.
        for (int i = 0; i < this.typeCount; i++) {
            this.enemyKind[i] = (short) (dr.readByte() & 0xff);
            this.enemyPath[i] = (short) (dr.readByte() & 0xff);
            this.enemyCopies[i] = (byte) (dr.readByte() & 0xff);
            this.enemySpacing[i] = readShort(dr);
            this.enemySpeed[i] = readShort(dr);
            this.enemyMaxHp[i] = (short) (dr.readByte() & 0xff);
            this.enemyFireRate[i] = (byte) readShort(dr);
            this.enemyShotType[i] = (short) (dr.readByte() & 0xff);
            this.enemyRange[i] = readShort(dr);
            // Shot types beyond the end of the p.txt table are clamped to the last one, so
            // enemyShotType can always index shotSpeed, shotDamage and fireDelay.
            if (this.enemyShotType[i] >= this.shotTypeCount) {
                this.enemyShotType[i] = (short) (this.shotTypeCount - 1);
            }
        }
        this.pathCount = (short) (dr.readByte() & 0xff);
        this.pathLength = new short[this.pathCount];
        // first pass: find the longest path
        int mark = dr.pos;
        int maxLength = 0;
        for (int p = 0; p < this.pathCount; p++) {
            int length = dr.readByte() & 0xff;
            if (maxLength < length) maxLength = length;
            for (int k = 0; k < length; k++) {
                readShort(dr);
                readShort(dr);
            }
        }
        dr.pos = mark;
        maxLength++;
        this.pathX = new short[this.pathCount][maxLength];
        this.pathY = new short[this.pathCount][maxLength];
        this.pathDistance = new short[this.pathCount][maxLength];
        this.pathFrame = new byte[this.pathCount][maxLength];
        // second pass: store start point, then unit direction, length and frame per segment
        for (int p = 0; p < this.pathCount; p++) {
            this.pathLength[p] = (short) (dr.readByte() & 0xff);
            short prevX = 0;
            short prevY = 0;
            for (int k = 0; k < this.pathLength[p]; k++) {
                // Column 0 keeps the path's absolute start point with no length or frame.
                // initEnemies copies it into the starting offset, and advancePath begins moving
                // from column 1.
                if (k == 0) {
                    this.pathX[p][k] = readShort(dr);
                    this.pathY[p][k] = readShort(dr);
                    this.pathDistance[p][k] = 0;
                    this.pathFrame[p][k] = 0;
                    prevX = this.pathX[p][k];
                    prevY = this.pathY[p][k];
                } else {
                    short pointX = readShort(dr);
                    short pointY = readShort(dr);
                    int dx = pointX - prevX;
                    int dy = pointY - prevY;
                    prevX = pointX;
                    prevY = pointY;
                    // Segment length uses an integer square root. Example: a step of (30, 40)
                    // gives length 50 and frame directionOf(30, 40) + 2 & 7 = 3. The scale is 256
                    // / 50 = 5, so the stored direction is (150, 200), only roughly 256 long
                    // because of the truncated division.
                    int length = IntMath.sqrt(dx * dx + dy * dy);
                    this.pathDistance[p][k] = (short) length;
                    // Adding 2 and masking with 7 rotates the heading by two of the eight steps
                    // and keeps it in 0..7, which gives the sprite frame for that segment.
                    this.pathFrame[p][k] = (byte) (directionOf(dx, dy) + 2 & 7);
                    // A repeated point gives length 0 and stays 0, so that segment gets a zero
                    // direction rather than a division by zero.
                    if (length != 0) {
                        length = 256 / length;
                    }
                    this.pathX[p][k] = (short) (dx * length);
                    this.pathY[p][k] = (short) (dy * length);
                }
            }
        }
    }

    /** Reads the enemy placements of the current stage from s.jbi and builds the enemy tables. */
    private void loadLevelData() {
        // The stage count byte is skipped, then the placement lists of earlier stages are passed
        // over. mark ends at the start of the current stage's list.
        DataReader dr = new DataReader(this, "s.jbi", 0);
        dr.readByte();
        int mark = dr.pos;
        for (int i = 0; i < this.stage; i++) {
            int entries = dr.readByte() & 0xff;
            dr.pos += 5 * entries;
            mark = dr.pos;
        }
        dr.pos = mark;
        // First pass: each placement expands to enemyCopies enemies of its type, and placements
        // with more than one copy each need a formation counter.
        int entries = dr.readByte() & 0xff;
        // count enemies and formations
        this.enemyCount = 0;
        int formations = 0;
        for (int i = 0; i < entries; i++) {
            int type = dr.readByte() & 0xff;
            dr.pos += 4;
            this.enemyCount += this.enemyCopies[type];
            if (this.enemyCopies[type] > 1) {
                formations++;
            }
        }
        // groupCount is only replaced when this stage has formations. It is read only through
        // enemyGroup values other than -1, which exist only when formations > 0.
        if (formations > 0) {
            this.groupCount = new byte[formations];
        }
        // Rewind to this stage's list and skip its count byte for the second pass.
        dr.pos = mark;
        dr.readByte();
        this.totalEnemyHp = 0;
        this.enemyHit = new boolean[this.enemyCount];
        this.enemyType = new byte[this.enemyCount];
        this.enemyStep = new short[this.enemyCount];
        this.enemyBaseX = new short[this.enemyCount];
        this.enemyBaseY = new short[this.enemyCount];
        this.enemyPosX = new short[this.enemyCount];
        this.enemyPosY = new short[this.enemyCount];
        this.enemyVelX = new short[this.enemyCount];
        this.enemyVelY = new short[this.enemyCount];
        this.enemyTimer = new short[this.enemyCount];
        this.enemyW = new short[this.enemyCount];
        this.enemyH = new short[this.enemyCount];
        this.enemyGroup = new short[this.enemyCount];
        this.enemyDead = new boolean[this.enemyCount];
        this.enemyHp = new short[this.enemyCount];
        this.enemyFireTimer = new byte[this.enemyCount];
        int group = 0;
        this.lastBossIndex = -1;
        this.coinsDropped = 0;
        this.coinsCollected = 0;
        // i advances once per placement here and once more per extra copy in the inner loop, so
        // the placements fill the enemy arrays exactly up to enemyCount.
        for (int i = 0; i < this.enemyCount; i++) {
            this.enemyHit[i] = false;
            this.enemyDead[i] = false;
            this.enemyType[i] = (byte) (dr.readByte() & 0xff);
            this.enemyStep[i] = -1;
            this.enemyBaseX[i] = readShort(dr);
            this.enemyBaseY[i] = readShort(dr);
            this.enemyVelX[i] = 0;
            this.enemyVelY[i] = 0;
            this.enemyTimer[i] = 10;
            // The first fire countdown scales with difficulty: 6.5 times the type's fire rate on
            // easy, 6 times on normal and 3 times on hard. Example: rate 8 gives 52, 48 or 24
            // frames.
            switch (this.difficulty) {
                case 0:
                    this.enemyFireTimer[i] = (byte) (6 * this.enemyFireRate[this.enemyType[i]]
                        + (this.enemyFireRate[this.enemyType[i]] >> 1));
                    break;
                case 1:
                    this.enemyFireTimer[i] = (byte) (6 * this.enemyFireRate[this.enemyType[i]]);
                    break;
                case 2:
                    this.enemyFireTimer[i] = (byte) (6 * this.enemyFireRate[this.enemyType[i]] >> 1);
                    break;
                default:
                    break;
            }
            // The first member's values are copied into locals so the extra formation members
            // below get the same type, hit points, start x and fire timer.
            byte type = this.enemyType[i];
            short hp = this.enemyMaxHp[type];
            short baseX = this.enemyBaseX[i];
            int baseY = this.enemyBaseY[i];
            byte copies = this.enemyCopies[type];
            byte fireTimer = this.enemyFireTimer[i];
            int width = 0;
            int height = 0;
            this.enemyHp[i] = hp;
            // Kind 5 ground objects are left out of totalEnemyHp, the denominator of the hit rate.
            if (this.enemyKind[type] != 5) {
                this.totalEnemyHp += hp;
            }
            // Hit-box size per kind. Kinds 0 and 1 are bosses and store their slot in
            // lastBossIndex, so with several bosses in a stage the last one is kept. Kinds not
            // listed keep a 0×0 size.
            switch (this.enemyKind[type]) {
                case 0:
                    width = 30;
                    height = 80;
                    this.lastBossIndex = i;
                    break;
                case 1:
                    width = 170;
                    height = 120;
                    this.lastBossIndex = i;
                    break;
                case 5:
                    width = 80;
                    break;
                case 11:
                case 13:
                    width = 20;
                    height = 20;
                    break;
                case 14:
                    width = 40;
                    height = 40;
                    break;
                case 15:
                case 16:
                case 17:
                    width = 20;
                    height = 20;
                    break;
                case 20:
                    width = 48;
                    height = 16;
                    break;
                case 21:
                    width = 16;
                    height = 48;
                    break;
                case 22:
                    width = 34;
                    height = 25;
                    break;
                case 30:
                    width = 25;
                    height = 25;
                    break;
                case 32:
                    width = 25;
                    height = 25;
                    break;
                case 33:
                    width = 32;
                    height = 30;
                    break;
                default:
                    break;
            }
            this.enemyW[i] = (short) width;
            this.enemyH[i] = (short) height;
            // Vertical gap between formation members, with 4 fractional bits in enemySpacing. For
            // example, width 20 and factor 24 give 20 × 24 >> 4 = 30 px.
            int spacing = width * this.enemySpacing[type] >> 4;
            // Formation members store their group index, and groupCount holds the number of
            // members still alive: the first member sets it to 1 and each extra copy adds one.
            if (copies > 1) {
                this.enemyGroup[i] = (short) group;
                this.groupCount[group] = 1;
            } else {
                this.enemyGroup[i] = -1;
            }
            // the other members of a formation follow in a column above the first
            for (int k = 1; k < copies; k++) {
                i++;
                baseY -= spacing;
                this.enemyHit[i] = false;
                this.enemyDead[i] = false;
                this.enemyType[i] = type;
                this.enemyStep[i] = -1;
                this.enemyBaseX[i] = baseX;
                this.enemyBaseY[i] = (short) baseY;
                this.enemyVelX[i] = 0;
                this.enemyVelY[i] = 0;
                this.enemyHp[i] = hp;
                this.enemyTimer[i] = 10;
                this.enemyFireTimer[i] = fireTimer;
                this.enemyGroup[i] = (short) group;
                this.groupCount[group]++;
                this.totalEnemyHp += hp;
            }
            if (copies > 1) {
                group++;
            }
        }
        // The update window starts 20 slots before the end and reaches 35 past it, and the loops
        // clamp the end to enemyCount. Example: 50 enemies give 30..85, used as 30..50.
        // firstActive drops by one each time an enemy starts its path, and lastActive drops by one
        // for each enemy that dies or leaves.
        this.firstActive = this.enemyCount - 20;
        this.lastActive = this.enemyCount + 35;
        // Garbage collection is requested twice around a 100 ms sleep, so memory from the replaced
        // tables can be reclaimed before more is loaded.
        Runtime rt = Runtime.getRuntime();
        rt.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ie) {}
        rt.gc();
    }

    /** Resets the drops and moves every enemy to its start position. */
    private void initEnemies() {
        // Every upgrade slot is marked free for the new stage.
        for (int i = 0; i < 6; i++) {
            this.upgradeKind[i] = -1;
            this.upgradeFrame[i] = 0;
        }
        for (int i = 0; i < this.enemyCount; i++) {
            byte type = this.enemyType[i];
            short path = this.enemyPath[type];
            // placements give the centre; shift to the top-left corner
            switch (this.enemyKind[type]) {
                case 0:
                    this.enemyBaseX[i] -= 15;
                    this.enemyBaseY[i] -= 54;
                    break;
                case 1:
                    this.enemyBaseX[i] -= 84;
                    this.enemyBaseY[i] -= 75;
                    break;
                case 5:
                    this.enemyBaseX[i] -= 40;
                    this.enemyBaseY[i] -= 40;
                    break;
                case 11:
                case 13:
                case 14:
                case 15:
                    this.enemyBaseX[i] -= 10;
                    this.enemyBaseY[i] -= 10;
                    break;
                case 20:
                    this.enemyBaseX[i] -= 24;
                    this.enemyBaseY[i] -= 8;
                    break;
                case 21:
                    this.enemyBaseX[i] -= 8;
                    this.enemyBaseY[i] -= 24;
                    break;
                case 22:
                    this.enemyBaseX[i] -= 16;
                    this.enemyBaseY[i] -= 24;
                    break;
                case 30:
                    this.enemyBaseX[i] -= 12;
                    this.enemyBaseY[i] -= 12;
                    break;
                case 32:
                    this.enemyBaseX[i] -= 12;
                    this.enemyBaseY[i] -= 12;
                    break;
                case 33:
                    this.enemyBaseX[i] -= 15;
                    this.enemyBaseY[i] -= 15;
                    break;
                default:
                    break;
            }
            this.enemyStep[i] = -1;
            this.enemyVelX[i] = 0;
            this.enemyVelY[i] = 0;
            this.enemyTimer[i] = 10;
            // The path offset starts at the path's first point, shifted left 4 bits into the
            // 4-fractional-bit format of enemyPosX and enemyPosY.
            this.enemyPosX[i] = (short) (this.pathX[path][0] << 4);
            this.enemyPosY[i] = (short) (this.pathY[path][0] << 4);
        }
    }

    /** Releases images and enemy tables and clears pending keys. */
    private void freeData() {
        // Dropping these references lets the state's images and enemy tables be collected. The
        // fonts, spriteSheetA, spriteSheetC, shadowImage, explosionSheet, smokeImage and
        // dataStream are not touched and stay loaded.
        this.titleImage = null;
        this.bgImage = null;
        this.level = null;
        this.groundImage = null;
        this.spriteSheetB = null;
        this.shieldSheet = null;
        this.shieldSheet2 = null;
        this.spriteSheetB = null;
        this.turretImage = null;
        this.shipImage = null;
        this.hudImage = null;
        this.enemyHit = null;
        this.enemyDead = null;
        this.enemyType = null;
        this.enemyStep = null;
        this.enemyBaseX = null;
        this.enemyBaseY = null;
        this.enemyPosX = null;
        this.enemyPosY = null;
        this.enemyVelX = null;
        this.enemyVelY = null;
        this.enemyTimer = null;
        this.enemyGroup = null;
        this.enemyHp = null;
        this.enemyFireTimer = null;

        // Pending key flags are cleared so a press made in the previous state does not act in the
        // next one.
        this.firePressed = false;
        this.keyDown = false;
        this.leftSoftKeyPressed = false;
        this.rightSoftKeyPressed = false;

        // If either sleep is interrupted, setError gets a message; an interrupt in the first sleep
        // also skips the second collection.
        Runtime rt = Runtime.getRuntime();
        rt.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ie) {
            setError("freeData: sleep");
            return;
        }
        rt.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ie) {
            setError("freeData: sleep");
        }
    }

    /**
     * Switches to a new state. The pause menu (14) only resets the cursor;
     * every other state frees the previous resources and loads its own.
     */
    private void setState(int newState) {
        // The pause menu keeps the stage, enemies and images loaded, so updatePauseMenu can return
        // to play by writing state 3 directly.
        if (newState == 14) {
            this.tick = 0;
            this.menuCursor = 0;
            this.state = newState;
            return;
        }

        // running stays false for the whole reload and is set back to true only after the new
        // state's resources are in place.
        this.running = false;
        freeData();
        this.tick = 0;
        this.state = newState;

        if (newState == 0) {
            this.titleImage = loadImage("ID");
            this.menuCursor = 0;
        } else if (newState == 1 || newState == 11 || newState == 12) {
            this.titleImage = loadImage("m1_220");
            this.bgImage = loadImage("m0");
        } else if (newState == 2) {
            this.titleImage = loadImage("m1_220");
            this.bgImage = loadImage("m0");
        } else if (newState == 3) {
            // The menu tune is stopped before the game images load, and the game tune is started
            // after them.
            if (soundOn && this.music != null) {
                this.music.stop();
                this.music = null;
            }
            // A new game always starts at stage 0 with 3 lives, full health, score 0 and weapon
            // level 0. Ship 0 is the slowest and toughest (speedX 400, about 1.6 px per frame, 16
            // health); ship 2 is the fastest and weakest (900, 10 health).
            this.stage = 0;

            // ship setup
            switch (this.selection) {
                case 0:
                    this.shipImage = loadImage("h3");
                    this.healthMax = 16;
                    this.speedX = 400;
                    this.speedY = 1;
                    break;
                case 1:
                    this.shipImage = loadImage("h1");
                    this.healthMax = 13;
                    this.speedX = 650;
                    this.speedY = 2;
                    break;
                case 2:
                    this.shipImage = loadImage("h2");
                    this.healthMax = 10;
                    this.speedX = 900;
                    this.speedY = 3;
                    break;
                default:
                    break;
            }

            this.explosionSheet = loadImage("dym");
            this.turretImage = loadImage("dm");
            this.missilePickup = false;
            this.missileFlying = false;
            this.homingActive = false;
            this.laserPickup = false;
            this.health = this.healthMax;
            this.lives = 3;
            this.score = 0;
            this.weaponLevel = 0;
            // resetLevel snapshots health, lives, score and weapon level for a stage replay, so
            // these must be set before it runs.
            resetLevel();

            // resetLevel does not release these sheets, so they stay loaded across stage changes
            // until the next setState frees them.
            this.hudImage = loadImage("p");
            this.shieldSheet = loadImage("s1");
            this.shieldSheet2 = loadImage("s2");
            this.smokeImage = loadImage("w");
            this.spriteSheetB = loadImage("a2");
            this.spriteSheetC = loadImage("a3");

            if (soundOn) {
                if (this.music != null) {
                    this.music.stop();
                    this.music = null;
                }
                // g.mid plays during the game and m.mid in the menus, a split this class follows
                // everywhere it starts music.
                this.music = new MidiPlayer(this, "g.mid");
                this.music.play(-1);
            }
        } else if (newState == 7) {
            // The final score is handed to the table of the current difficulty. If it does not
            // qualify, the nested setState(2) opens the menu, and this call then sets running
            // again.
            this.titleImage = loadImage("m1_220");
            this.highScores[this.difficulty].score = this.score;
            this.highScores[this.difficulty].ensureStoreOpen();
            if (!this.highScores[this.difficulty].isHighScore()) {
                setState(2);
            }
        } else if (newState == 8 || newState == 9 || newState == 10) {
            // The three info pages share one setup. difficulty is reset to normal so the table
            // opens on that one, and the first six bulletFrame slots become animation counters for
            // the help page.
            this.titleImage = loadImage("m1_220");
            this.bgImage = loadImage("a");
            this.spriteSheetC = loadImage("a3");
            this.difficulty = 1;
            this.bulletFrame[0] = 0;
            this.bulletFrame[1] = 0;
            this.bulletFrame[2] = 0;
            this.bulletFrame[3] = 0;
            this.bulletFrame[4] = 0;
            this.bulletFrame[5] = 0;
        }
        this.running = true;
    }

    /** Loads the current stage and resets all per-stage state. */
    private void resetLevel() {
        // The old stage is released first, so its map and tables can be collected before the new
        // ones are allocated.
        this.titleImage = null;
        this.bgImage = null;
        this.level = null;
        this.groundImage = null;
        this.enemyHit = null;
        this.enemyType = null;
        this.enemyStep = null;
        this.enemyBaseX = null;
        this.enemyBaseY = null;
        this.enemyPosX = null;
        this.enemyPosY = null;
        this.enemyVelX = null;
        this.enemyVelY = null;
        this.enemyTimer = null;
        this.enemyGroup = null;
        this.enemyDead = null;
        this.enemyHp = null;
        this.enemyFireTimer = null;
        this.tick = 0;
        this.missileTimer = 0;
        this.laserCharge = 0;
        this.laserTimer = 0;
        // Snapshot taken at stage start. updateResults restores these values when a stage is
        // failed and replayed.
        this.savedHealth = this.health;
        this.savedLives = this.lives;
        this.savedScore = this.score;
        this.savedWeaponLevel = this.weaponLevel;
        Runtime rt = Runtime.getRuntime();
        rt.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ie) {}
        rt.gc();
        // The tile variant follows the chosen ship: ships 0, 1 and 2 use variants 2, 3 and 4.
        int tileVariant = 0;
        switch (this.selection) {
            case 0:
                tileVariant = 2;
                break;
            case 1:
                tileVariant = 3;
                break;
            case 2:
                tileVariant = 4;
                break;
            default:
                break;
        }
        // Stages 0 and 1 use small boss values with no wing or belly hit points; from stage 2 on
        // every boss part has hit points.
        if (this.stage <= 1) {
            this.leftTurretHp = 13;
            this.rightTurretHp = 13;
            this.rearTurretHp = 25;
            this.wingHp = 0;
            this.bellyHp = 0;
        } else {
            this.leftTurretHp = 45;
            this.rightTurretHp = 45;
            this.rearTurretHp = 70;
            this.wingHp = 80;
            this.bellyHp = 80;
        }
        // Both boss fire countdowns restart at 25 frames, and the kind 1 boss starts with its
        // lower turrets active.
        this.bossFireTimer = 25;
        this.bossFireTimer2 = 25;
        this.lowerTurretsDown = false;
        this.bossPhase = 0;
        // The stages differ only in the fifth argument (24 or 28) and in the sixth, which varies
        // per stage; the other constructor arguments are the same for all six.
        switch (this.stage) {
            case 0:
                this.level = new TileMap(this, (short) 8, (short) 8, (short) 22, (short) 28, (short) 24, (short) 384, tileVariant, 1);
                break;
            case 1:
                this.level = new TileMap(this, (short) 8, (short) 8, (short) 22, (short) 28, (short) 28, (short) 456, tileVariant, 1);
                break;
            case 2:
                this.level = new TileMap(this, (short) 8, (short) 8, (short) 22, (short) 28, (short) 28, (short) 468, tileVariant, 1);
                break;
            case 3:
                this.level = new TileMap(this, (short) 8, (short) 8, (short) 22, (short) 28, (short) 28, (short) 480, tileVariant, 1);
                break;
            case 4:
                this.level = new TileMap(this, (short) 8, (short) 8, (short) 22, (short) 28, (short) 24, (short) 516, tileVariant, 1);
                break;
            case 5:
                this.level = new TileMap(this, (short) 8, (short) 8, (short) 22, (short) 28, (short) 28, (short) 348, tileVariant, 1);
                break;
            default:
                break;
        }
        // Tile data is read from l0.dat to l5.dat, chosen by the stage number.
        DataReader levelData = new DataReader(this, "l" + Integer.toString(this.stage) + ".dat", 0);
        this.level.loadTiles(levelData);
        rt.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ie) {}
        rt.gc();
        loadLevelData();
        // The boss part hit points join the hit-rate denominator on every stage except the last.
        if (this.stage != 5) {
            this.totalEnemyHp += this.leftTurretHp;
            this.totalEnemyHp += this.rightTurretHp;
            this.totalEnemyHp += this.rearTurretHp;
            this.totalEnemyHp += this.wingHp;
            this.totalEnemyHp += this.bellyHp;
        }
        initEnemies();
        this.shipDir = 0;
        // 19200 is 75 px in 8.8 fixed point. y 301 starts the ship below the 220-pixel screen, and
        // the 30 intro frames fly it up 4 px each to y 181.
        this.shipX = 19200;
        this.shipY = 301;
        this.invulnerableTimer = -1;
        this.autoFire = true;
        this.autoFireTimer = 0;
        this.autoFireDelay = 8;
        // The tile sheet is loaded into titleImage and handed to the map before the map's first
        // draw.
        this.titleImage = loadImage("t");
        switch (this.stage) {
            case 0:
                this.bgImage = loadImage("b2");
                break;
            case 1:
                this.bgImage = loadImage("b2");
                break;
            case 2:
                this.bgImage = loadImage("b1");
                break;
            case 3:
                this.bgImage = loadImage("b1");
                break;
            case 4:
                this.bgImage = loadImage("b1");
                break;
            case 5:
                this.bgImage = loadImage("b1");
                break;
            default:
                break;
        }
        this.level.tileSheet = this.titleImage;
        this.level.draw();
        this.groundImage = loadImage("c");
        this.hits = 0;
        this.percentText = "%0";
        this.quitConfirm = false;
        resetMilestones();
        this.bulletIndex = 0;
        // Every slot of the bullet, coin, pickup and shot rings is marked free, and each next
        // index starts again at 0.
        for (int i = 0; i < 16; i++) {
            this.bulletX[i] = 0;
            this.bulletY[i] = 0;
            this.bulletFrame[i] = -1;
        }
        this.coinIndex = 0;
        for (int i = 0; i < 8; i++) {
            this.coinX[i] = 0;
            this.coinY[i] = 0;
            this.coinFrame[i] = -1;
        }
        this.pickupIndex = 0;
        for (int i = 0; i < 4; i++) {
            this.pickupX[i] = 0;
            this.pickupY[i] = 0;
            this.pickupFrame[i] = 0;
            this.pickupActive[i] = false;
        }
        this.shotIndex = 0;
        for (int i = 0; i < 64; i++) {
            this.shotX[i] = 0;
            this.shotY[i] = 0;
            this.shotVelX[i] = 0;
            this.shotVelY[i] = 0;
            this.shotKind[i] = -1;
        }
        // Each spawn helper is run six times, once around its whole ring, at the off-screen point
        // (-100, -100). The loops that follow then reset the indices and mark every effect slot
        // free with -10.
        for (int i = 0; i < 6; i++) {
            spawnSmallPuff(-100, -100);
        }
        for (int i = 0; i < 6; i++) {
            spawnDelayedPuff(-100, -100);
        }
        for (int i = 0; i < 6; i++) {
            spawnTinyPuff(-100, -100);
        }
        for (int i = 0; i < 6; i++) {
            spawnTrail(-100, -100);
        }
        for (int i = 0; i < 6; i++) {
            spawnFlash(-100, -100);
        }
        this.puffIndex = 0;
        for (int i = 0; i < 6; i++) {
            this.puffX[i] = 0;
            this.puffY[i] = 0;
            this.puffFrame[i] = -10;
        }
        this.flashIndex = 0;
        for (int i = 0; i < 6; i++) {
            this.flashX[i] = 0;
            this.flashY[i] = 0;
            this.flashFrame[i] = -10;
        }
        this.trailIndex = 0;
        for (int i = 0; i < 6; i++) {
            this.trailX[i] = 0;
            this.trailY[i] = 0;
            this.trailFrame[i] = -10;
        }
        this.popupIndex = 0;
        for (int i = 0; i < 6; i++) {
            this.popupX[i] = 0;
            this.popupY[i] = 0;
            this.popupVelX[i] = 0;
            this.popupVelY[i] = 0;
            this.popupValue[i] = 0;
            this.popupTimer[i] = -1;
        }
        resetMilestones();
    }

    /** Resets the kill milestones. */
    private void resetMilestones() {
        // milestoneY 176 is the start of the text's countdown, and milestoneIndex -1 hides the
        // text.
        this.milestoneY = 176;
        this.milestoneIndex = -1;
        this.milestoneHp = 0;
        this.milestone100 = false;
        this.milestone200 = false;
        this.milestone300 = false;
        this.milestone400 = false;
        this.milestone500 = false;
        this.milestone700 = false;
        this.milestone1000 = false;
    }

    /** Fires a player volley: one bullet up to weapon level 4, two from level 5. */
    private void fireVolley() {
        // Levels 0..4 fire one bullet at +9 px, with the delay falling from 10 to 6 frames. Levels
        // 5..9 fire two bullets at +3 and +11, with delays 9 down to 5. Example: level 7 fires two
        // bullets of frame 2, and a volley comes every 8 frames because the timer must exceed the
        // delay of 7.
        if (this.weaponLevel <= 4) {
            // Bullet x is stored in world coordinates and y in screen coordinates, so drawBullets
            // subtracts only the horizontal scroll.
            this.bulletX[this.bulletIndex] = (this.shipX >> 8) + 9
                + this.level.getPixelX();
            this.bulletY[this.bulletIndex] = this.shipY - 9;
            this.bulletFrame[this.bulletIndex] = this.weaponLevel;
            this.bulletIndex++;
            if (this.bulletIndex >= 16) this.bulletIndex = 0;
            this.autoFireDelay = 10 - this.weaponLevel;
        } else {
            this.autoFireDelay = 9 - (this.weaponLevel - 5);
            this.bulletX[this.bulletIndex] = (this.shipX >> 8) + 3
                + this.level.getPixelX();
            this.bulletY[this.bulletIndex] = this.shipY - 9;
            this.bulletFrame[this.bulletIndex] = this.weaponLevel - 5;
            this.bulletIndex++;
            if (this.bulletIndex >= 16) this.bulletIndex = 0;
            this.bulletX[this.bulletIndex] = (this.shipX >> 8) + 11
                + this.level.getPixelX();
            this.bulletY[this.bulletIndex] = this.shipY - 9;
            this.bulletFrame[this.bulletIndex] = this.weaponLevel - 5;
            this.bulletIndex++;
            if (this.bulletIndex >= 16) this.bulletIndex = 0;
        }
    }

    /** Adds points and shows them as a text flying off in a random direction. */
    private void addScore(int points, int x, int y) {
        // The position is converted to world coordinates in 8.8 fixed point. Each axis gets 500
        // plus nextRandom(600) with a random sign, so the text flies off diagonally at roughly 2
        // to 4 px per frame for the 7 frames drawPopups shows it.
        x += this.level.getPixelX();
        y += this.level.getPixelY();
        this.popupX[this.popupIndex] = x << 8;
        this.popupY[this.popupIndex] = y << 8;
        this.popupVelX[this.popupIndex] = 500 + nextRandom(600);
        this.popupVelY[this.popupIndex] = 500 + nextRandom(600);
        if (nextRandom(128) < 64) this.popupVelX[this.popupIndex] = -this.popupVelX[this.popupIndex];
        if (nextRandom(128) < 64) this.popupVelY[this.popupIndex] = -this.popupVelY[this.popupIndex];
        this.popupTimer[this.popupIndex] = 6;
        this.popupValue[this.popupIndex] = points;
        this.score += points;
        this.popupIndex++;
        if (this.popupIndex >= 6) this.popupIndex = 0;
    }

    /** Drops a coin. */
    private void spawnCoin(int x, int y) {
        // Drops are kept in world coordinates so they stay fixed on the scrolling map; the draw
        // methods subtract the current scroll.
        x += this.level.getPixelX();
        y += this.level.getPixelY();
        this.coinX[this.coinIndex] = x;
        this.coinY[this.coinIndex] = y;
        this.coinFrame[this.coinIndex] = 0;
        this.coinIndex++;
        if (this.coinIndex >= 8) this.coinIndex = 0;
        // coinsDropped is shown against coinsCollected on the results screen.
        this.coinsDropped++;
    }

    /** Drops a weapon upgrade of the given kind. */
    private void spawnUpgrade(int kind, int x, int y) {
        x += this.level.getPixelX();
        y += this.level.getPixelY();
        this.upgradeX[this.upgradeIndex] = (short) x;
        this.upgradeY[this.upgradeIndex] = (short) y;
        this.upgradeKind[this.upgradeIndex] = (byte) kind;
        this.upgradeFrame[this.upgradeIndex] = 0;
        this.upgradeIndex++;
        if (this.upgradeIndex >= 6) this.upgradeIndex = 0;
    }

    /** Drops a health pickup. */
    private void spawnPickup(int x, int y) {
        x += this.level.getPixelX();
        y += this.level.getPixelY();
        this.pickupActive[this.pickupIndex] = true;
        this.pickupX[this.pickupIndex] = x;
        this.pickupY[this.pickupIndex] = y;
        this.pickupFrame[this.pickupIndex] = 0;
        this.pickupIndex++;
        if (this.pickupIndex >= 4) this.pickupIndex = 0;
    }

    /** Drops the homing-missile pickup unless homing missiles are already collected. */
    private void spawnMissilePickup(int x, int y) {
        if (this.homingActive) return;
        x += this.level.getPixelX();
        y += this.level.getPixelY();
        // There is a single missile pickup, so a new drop replaces any pickup already on screen.
        // It shares missileX and missileY with the flying missile, which cannot exist yet because
        // homingActive is still false.
        this.missilePickup = true;
        this.missileX = x;
        this.missileY = y;
        this.missileFrame = 0;
    }

    /** Drops the laser pickup. */
    private void spawnLaserPickup(int x, int y) {
        x += this.level.getPixelX();
        y += this.level.getPixelY();
        // There is a single laser pickup, so a new drop replaces any laser pickup already on
        // screen.
        this.laserPickup = true;
        this.laserX = x;
        this.laserY = y;
        this.laserFrame = 0;
    }

    /**
     * Fires enemy shots of the given type from a screen position.
     * Types 0..2 are aimed at the ship; 3 fires left/right, 4 adds up/down,
     * 5 adds the diagonals, 6 fires sideways toward the screen centre and
     * 7 fires diagonally down toward the centre.
     */
    private void spawnShot(int type, int x, int y) {
        // Shots are only spawned by shooters between the top and the bottom of the 220-pixel
        // screen.
        if (y < 0) return;
        if (y > 220) return;

        // Patterned shots, types 3 and up, use the type's speed directly as their velocity, and
        // the position is converted to world coordinates before the switch.
        if (type >= 3) {
            int speed = this.shotSpeed[type];
            x += this.level.getPixelX();
            y += this.level.getPixelY();
            switch (type) {
                // Type 5 first adds four diagonals at 3/4 speed, then falls through to add up/down
                // and left/right, eight shots in all. Example: speed 400 gives diagonal components
                // of ±300.
                case 5: {
                    int diagonal = speed * 3 >> 2;
                    this.shotX[this.shotIndex] = x << 8;
                    this.shotY[this.shotIndex] = y << 8;
                    this.shotKind[this.shotIndex] = type;
                    this.shotVelX[this.shotIndex] = -diagonal;
                    this.shotVelY[this.shotIndex] = -diagonal;
                    this.shotIndex++;
                    if (this.shotIndex >= 64) this.shotIndex = 0;
                    this.shotX[this.shotIndex] = x << 8;
                    this.shotY[this.shotIndex] = y << 8;
                    this.shotKind[this.shotIndex] = type;
                    this.shotVelX[this.shotIndex] = -diagonal;
                    this.shotVelY[this.shotIndex] = diagonal;
                    this.shotIndex++;
                    if (this.shotIndex >= 64) this.shotIndex = 0;
                    this.shotX[this.shotIndex] = x << 8;
                    this.shotY[this.shotIndex] = y << 8;
                    this.shotKind[this.shotIndex] = type;
                    this.shotVelX[this.shotIndex] = diagonal;
                    this.shotVelY[this.shotIndex] = -diagonal;
                    this.shotIndex++;
                    if (this.shotIndex >= 64) this.shotIndex = 0;
                    this.shotX[this.shotIndex] = x << 8;
                    this.shotY[this.shotIndex] = y << 8;
                    this.shotKind[this.shotIndex] = type;
                    this.shotVelX[this.shotIndex] = diagonal;
                    this.shotVelY[this.shotIndex] = diagonal;
                    this.shotIndex++;
                    if (this.shotIndex >= 64) this.shotIndex = 0;
                    speed = this.shotSpeed[type];
                }
                // fall through
                case 4:
                    // Type 4 adds the up and down shots and then falls into type 3 for left and
                    // right, four shots in all.
                    this.shotX[this.shotIndex] = x << 8;
                    this.shotY[this.shotIndex] = y << 8;
                    this.shotKind[this.shotIndex] = type;
                    this.shotVelX[this.shotIndex] = 0;
                    this.shotVelY[this.shotIndex] = -speed;
                    this.shotIndex++;
                    if (this.shotIndex >= 64) this.shotIndex = 0;
                    this.shotX[this.shotIndex] = x << 8;
                    this.shotY[this.shotIndex] = y << 8;
                    this.shotKind[this.shotIndex] = type;
                    this.shotVelX[this.shotIndex] = 0;
                    this.shotVelY[this.shotIndex] = speed;
                    this.shotIndex++;
                    if (this.shotIndex >= 64) this.shotIndex = 0;
                    // fall through
                case 3:
                    // A pattern takes consecutive slots, so a type 5 burst writes eight slots in a
                    // row and replaces whatever shots they held in the 64-slot ring.
                    this.shotX[this.shotIndex] = x << 8;
                    this.shotY[this.shotIndex] = y << 8;
                    this.shotKind[this.shotIndex] = type;
                    this.shotVelX[this.shotIndex] = -speed;
                    this.shotVelY[this.shotIndex] = 0;
                    this.shotIndex++;
                    if (this.shotIndex >= 64) this.shotIndex = 0;
                    this.shotX[this.shotIndex] = x << 8;
                    this.shotY[this.shotIndex] = y << 8;
                    this.shotKind[this.shotIndex] = type;
                    this.shotVelX[this.shotIndex] = speed;
                    this.shotVelY[this.shotIndex] = 0;
                    this.shotIndex++;
                    if (this.shotIndex >= 64) this.shotIndex = 0;
                    break;
                case 6:
                    // 102 splits the screen. Shooters right of it fire left and those left of it
                    // fire right, so the shot heads toward the middle. x is a world x here.
                    if (x - this.level.getPixelX() > 102) {
                        speed = -speed;
                        // The start point moves 11 px toward the side the shot travels to, then 3
                        // px left and 3 px down below.
                        x -= 11;
                    } else {
                        x += 11;
                    }
                    this.shotVelX[this.shotIndex] = speed;
                    this.shotVelY[this.shotIndex] = 0;
                    this.shotX[this.shotIndex] = x - 3 << 8;
                    this.shotY[this.shotIndex] = y + 3 << 8;
                    this.shotKind[this.shotIndex] = type;
                    this.shotIndex++;
                    if (this.shotIndex >= 64) this.shotIndex = 0;
                    break;
                case 7:
                    // vy is written before speed may be negated, so the shot always moves down at
                    // full speed while only the sideways part turns toward the centre: a 45° path.
                    this.shotVelY[this.shotIndex] = speed;
                    if (x - this.level.getPixelX() > 102) speed = -speed;
                    this.shotVelX[this.shotIndex] = speed;
                    this.shotX[this.shotIndex] = x << 8;
                    this.shotY[this.shotIndex] = y << 8;
                    this.shotKind[this.shotIndex] = type;
                    this.shotIndex++;
                    if (this.shotIndex >= 64) this.shotIndex = 0;
                    break;
                default:
                    break;
            }
            return;
        }

        // aimed shot
        int dx = (this.shipX >> 8) + 6 - x;
        int dy = this.shipY - y - 15;
        int sx = x + this.level.getPixelX();
        int sy = y + this.level.getPixelY();
        this.shotX[this.shotIndex] = sx << 8;
        this.shotY[this.shotIndex] = sy << 8;
        this.shotKind[this.shotIndex] = type;
        int d = dx * dx + dy * dy;
        int len = IntMath.sqrt(d);
        int scale = 0;
        // Worked example: speed 512, vector (30, 40). len = 50, scale = (512 << 8) / 50 = 2621,
        // velocity = (30 × 2621 >> 8, 40 × 2621 >> 8) = (307, 409). That has a magnitude of about
        // 512, or 2 px per frame in 8.8. When the shooter sits exactly on the aim point, len is 0
        // and the shot does not move.
        if (len != 0) scale = (this.shotSpeed[type] << 8) / len;
        dx *= scale;
        dy *= scale;
        dx >>= 8;
        dy >>= 8;
        this.shotVelX[this.shotIndex] = dx;
        this.shotVelY[this.shotIndex] = dy;
        this.shotIndex++;
        if (this.shotIndex >= 64) this.shotIndex = 0;
    }

    /** Four staggered explosions, for the destroyed boss of kind 0. */
    private void spawnExplosionA(int ex, int ey) {
        // Puffs with a negative frame wait that many frames before drawing, because drawEffects
        // counts them up to 0. The four bursts down the boss body therefore start after 0, 7, 3
        // and 0 frames.
        this.puffX[this.puffIndex] = ex + this.level.getPixelX() - 12;
        this.puffY[this.puffIndex] = ey + this.level.getPixelY() - 12;
        this.puffFrame[this.puffIndex] = 0;
        this.puffIndex++;
        if (this.puffIndex >= 6) this.puffIndex = 0;
        this.puffX[this.puffIndex] = ex + this.level.getPixelX() + 2;
        this.puffY[this.puffIndex] = ey + this.level.getPixelY() - 2;
        this.puffFrame[this.puffIndex] = -7;
        this.puffIndex++;
        if (this.puffIndex >= 6) this.puffIndex = 0;
        this.puffX[this.puffIndex] = ex + this.level.getPixelX() - 3;
        this.puffY[this.puffIndex] = ey + this.level.getPixelY() + 22;
        this.puffFrame[this.puffIndex] = -3;
        this.puffIndex++;
        if (this.puffIndex >= 6) this.puffIndex = 0;
        this.puffX[this.puffIndex] = ex + this.level.getPixelX() + 7;
        this.puffY[this.puffIndex] = ey + this.level.getPixelY() + 42;
        this.puffFrame[this.puffIndex] = 0;
        this.puffIndex++;
        if (this.puffIndex >= 6) this.puffIndex = 0;
    }

    /** Three staggered explosions, for the beaten boss of kind 1. */
    private void spawnExplosionB(int ex, int ey) {
        // The first three bursts of spawnExplosionA, with the third placed 10 px higher.
        this.puffX[this.puffIndex] = ex + this.level.getPixelX() - 12;
        this.puffY[this.puffIndex] = ey + this.level.getPixelY() - 12;
        this.puffFrame[this.puffIndex] = 0;
        this.puffIndex++;
        if (this.puffIndex >= 6) this.puffIndex = 0;
        this.puffX[this.puffIndex] = ex + this.level.getPixelX() + 2;
        this.puffY[this.puffIndex] = ey + this.level.getPixelY() - 2;
        this.puffFrame[this.puffIndex] = -7;
        this.puffIndex++;
        if (this.puffIndex >= 6) this.puffIndex = 0;
        this.puffX[this.puffIndex] = ex + this.level.getPixelX() - 3;
        this.puffY[this.puffIndex] = ey + this.level.getPixelY() + 12;
        this.puffFrame[this.puffIndex] = -3;
        this.puffIndex++;
        if (this.puffIndex >= 6) this.puffIndex = 0;
    }

    /** One explosion centred on (ex, ey). */
    private void spawnSmallPuff(int ex, int ey) {
        // All puff helpers share the six puff slots, so a seventh puff replaces the oldest one,
        // even a delayed puff still waiting to start.
        this.puffX[this.puffIndex] = ex + this.level.getPixelX() - 19;
        this.puffY[this.puffIndex] = ey + this.level.getPixelY() - 19;
        this.puffFrame[this.puffIndex] = 0;
        this.puffIndex++;
        if (this.puffIndex >= 6) this.puffIndex = 0;
    }

    /** Missile trail puff. */
    private void spawnTrail(int srcX, int srcY) {
        // Trail puffs are drawn 5 px right of the missile's position and use the flash sheet's 7
        // frames.
        this.trailX[this.trailIndex] = srcX + this.level.getPixelX() + 5;
        this.trailY[this.trailIndex] = srcY + this.level.getPixelY();
        this.trailFrame[this.trailIndex] = 0;
        this.trailIndex++;
        if (this.trailIndex >= 6) this.trailIndex = 0;
    }

    /** One explosion that starts 9 frames later (-10 would mark a free slot). */
    private void spawnDelayedPuff(int ex, int ey) {
        this.puffX[this.puffIndex] = ex + this.level.getPixelX() - 19;
        this.puffY[this.puffIndex] = ey + this.level.getPixelY() - 19;
        this.puffFrame[this.puffIndex] = -9;
        this.puffIndex++;
        if (this.puffIndex >= 6) this.puffIndex = 0;
    }

    /** Small explosion. */
    private void spawnTinyPuff(int ex, int ey) {
        // Uses a 6-px offset instead of 19 and shares the puff slots and the smoke sheet with the
        // other explosions.
        this.puffX[this.puffIndex] = ex + this.level.getPixelX() - 6;
        this.puffY[this.puffIndex] = ey + this.level.getPixelY() - 6;
        this.puffFrame[this.puffIndex] = 0;
        this.puffIndex++;
        if (this.puffIndex >= 6) this.puffIndex = 0;
    }

    /** Hit flash. */
    private void spawnFlash(int x, int y) {
        // Flashes have their own six slots and play frames 0..6 of explosionSheet, 4 px right and
        // 5 px below the given point.
        this.flashX[this.flashIndex] = x + this.level.getPixelX() + 4;
        this.flashY[this.flashIndex] = y + this.level.getPixelY() + 5;
        this.flashFrame[this.flashIndex] = 0;
        this.flashIndex++;
        if (this.flashIndex >= 6) this.flashIndex = 0;
    }

    public final void onPause() {
        // Stops and drops the player. Unlike hideNotify, this does not set resumeMusic, so the
        // next paint does not restart the tune.
        if (this.music != null) {
            this.music.stop();
            this.music = null;
        }
    }

    /**
     * Every key flag is cleared so keys held when the canvas was hidden do not act once it
     * returns.
     */
    public final void hideNotify() {
        this.firePressed = false;
        this.keyDown = false;
        this.leftSoftKeyPressed = false;
        this.rightSoftKeyPressed = false;
        this.leftPressed = this.rightPressed = false;
        this.upPressed = this.downPressed = false;
        this.key0Pressed = false;

        // A running game without the quit prompt switches to the pause menu. If the quit prompt is
        // open, the state stays 3 with the prompt shown.
        if (this.state == 3 && !this.quitConfirm) {
            this.leftSoftKeyPressed = false;
            this.rightSoftKeyPressed = false;
            this.quitConfirm = false;
            setState(14);
        }

        if (this.music != null) {
            this.music.stop();
            this.music = null;
        }

        // The next onDraw sees this flag, restarts the tune that fits the current state and draws
        // nothing that frame.
        this.resumeMusic = true;
    }

    /**
     * Advances an enemy to the next segment of its path. Boss kind 1 loops
     * from segment 1; others are removed at the end of their path.
     */
    private void advancePath(int index) {
        byte type = this.enemyType[index];
        short path = this.enemyPath[type];
        int step = this.enemyStep[index];

        // A kind 1 boss on its last segment is moved to the end of segment 1 (start point plus
        // segment length times its unit direction, in 4 fractional bits) and continues with
        // segment 2, so it keeps looping on screen.
        if (this.enemyKind[type] == 1 && step >= this.pathLength[path] - 1) {
            step = 1;
            short length = this.pathDistance[path][1];
            this.enemyStep[index] = 1;
            this.enemyPosX[index] = (short) (
                (this.pathX[path][0] + (length * this.pathX[path][1] >> 8)) << 4);
            this.enemyPosY[index] = (short) (
                (this.pathY[path][0] + (length * this.pathY[path][1] >> 8)) << 4);
        }

        // Kinds 20 and up stop one segment earlier: with a 5-point path, other kinds run segments
        // 1..4 and these run 1..3.
        int tail = 1;
        if (this.enemyKind[type] >= 20) tail = 2;

        if (step < this.pathLength[path] - tail) {
            // Not started (-1) is treated as 0, so the first move uses segment 1; column 0 only
            // holds the start point.
            if (step == -1) {
                step = 0;
            }
            step++;
            this.enemyStep[index] = (short) step;

            short speed = this.enemySpeed[type];
            short dx = this.pathX[path][step];
            short dy = this.pathY[path][step];
            short length = this.pathDistance[path][step];
            // Velocity is the unit direction (8 fractional bits) times the type speed, shifted
            // right 12, which leaves 4 fractional bits. The timer is the length shifted left 4,
            // and updateEnemies subtracts speed >> 4 per frame. Example: direction 256, speed 32
            // and length 50 give velocity 2 (1/8 px per frame) and a timer of 800 lasting 400
            // frames, which covers exactly 50 px.
            int sx = dx * speed;
            int sy = dy * speed;

            this.enemyVelX[index] = (short) (sx >> 12);
            this.enemyVelY[index] = (short) (sy >> 12);
            this.enemyTimer[index] = (short) (length << 4);
            return;
        }

        // Kinds below 20 are removed at the end of their path: moved to y 30000, marked dead, and
        // the window end shrinks by one. Kinds 20 and up stay in place; only their step and timer
        // are set to 30000.
        if (this.enemyKind[type] < 20) {
            this.enemyPosY[index] = 30000;
            this.enemyDead[index] = true;
            this.lastActive--;
            if (this.lastActive < 0) this.lastActive = 0;
        }
        this.enemyStep[index] = 30000;
        this.enemyVelX[index] = 0;
        this.enemyVelY[index] = 0;
        this.enemyTimer[index] = 30000;

        // Every enemy except kind 5 that finishes its path resets the kill milestones, so
        // milestone progress is lost whenever an enemy escapes.
        if (this.enemyKind[type] != 5) resetMilestones();
    }

    /** Moves the enemies and lets them fire, then tests the player's weapons against them. */
    private void updateEnemies() {
        int localX = this.level.getPixelX();
        int localY = this.level.getPixelY();

        int end = this.lastActive;
        if (end > this.enemyCount) end = this.enemyCount;

        for (int i = this.firstActive; i < end; i++) {
            byte type = this.enemyType[i];
            if (!this.enemyDead[i]) {
                // World y is the base plus the path offset with its 4 fractional bits dropped.
                int worldY = this.enemyBaseY[i] + (this.enemyPosY[i] >> 4);
                if (this.enemyStep[i] == -1) {
                    // start moving once the view reaches the enemy
                    if (worldY > localY - this.enemyRange[type]) {
                        advancePath(i);
                        this.firstActive--;
                        if (this.firstActive < 0) this.firstActive = 0;
                        // For kinds below 20 the base y becomes relative to the view at this
                        // moment, so from then on they move in screen space and do not scroll with
                        // the map. Kinds 20 and up stay in world coordinates and subtract localY
                        // wherever they are drawn or tested.
                        if (this.enemyKind[type] < 20) {
                            this.enemyBaseY[i] -= localY;
                        }
                    }
                } else {
                    // Once bossPhase has started, kinds 0..2 stop following their path and drift
                    // down 1 px (16 in 4-bit fixed point) on the same 3 of every 4 frames the map
                    // scrolls, until bossPhase reaches 100.
                    if (this.enemyKind[type] <= 2 && this.bossPhase > 0) {
                        // beaten boss scrolls away with the map
                        if (((this.tick & 1) == 0 || (this.tick & 3) == 1) && this.bossPhase < 100) {
                            this.enemyPosY[i] += 16;
                        }
                    } else {
                        // When the segment timer runs out, the next segment is set up and the
                        // enemy does not move that frame.
                        this.enemyTimer[i] -= this.enemySpeed[type] >> 4;
                        if (this.enemyTimer[i] <= 0) {
                            advancePath(i);
                        } else {
                            this.enemyPosX[i] += this.enemyVelX[i];
                            this.enemyPosY[i] += this.enemyVelY[i];
                        }
                    }
                    if (this.enemyKind[type] <= 2) {
                        updateBossFire(localX, localY, i, type);
                    } else {
                        updateEnemyFire(localX, localY, i, type);
                    }
                }
            } else if (this.enemyKind[type] < 2 && ((this.tick & 1) == 0 || (this.tick & 3) == 1) && this.bossPhase < 100) {
                this.enemyPosY[i] += 16;
            }
        }

        // Bullet x is converted to screen space and shifted 4 px to the bullet's centre. A bullet
        // is consumed by its first hit.
        for (int i = 0; i < 16; i++) {
            if (this.bulletFrame[i] != -1
                && checkEnemyHit(this.bulletX[i] + 4 - localX, this.bulletY[i], localX, localY, end, 1)) {
                this.bulletFrame[i] = -1;
            }
        }

        // A missile hit deals 5 damage, ends the flight and restarts the launch timer.
        if (this.homingActive && this.missileFlying
            && checkEnemyHit(this.missileX + 4 - localX, this.missileY, localX, localY, end, 5)) {
            this.missileFlying = false;
            this.missileTimer = 0;
        }

        // laser beam straight up from the ship
        if (this.firePressed && this.laserTimer <= 0) this.laserTimer = 20;
        if (this.laserCharge > 0 && this.laserTimer > 0) {
            // The beam is tested every 8 px from 16 px above the ship to just above the screen,
            // dealing 2 damage wherever it hits. Each burst frame costs 3 charge, so a full charge
            // of 256 lasts 86 frames.
            int beamX = (this.shipX >> 8) + 8 + 4;
            for (int y = this.shipY - 16; y > -5; y -= 8) {
                checkEnemyHit(beamX, y, localX, localY, end, 2);
            }
            this.laserTimer--;
            if (this.laserTimer < 0) this.laserTimer = 0;
            this.laserCharge -= 3;
            if (this.laserCharge < 0) this.laserCharge = 0;
        }
    }

    /** Counts down the fire timer of a normal enemy and fires when it runs out. */
    private void updateEnemyFire(int localX, int localY, int index, int type) {
        short shotType = this.enemyShotType[type];
        this.enemyFireTimer[index]--;
        // After reaching 0 the timer keeps counting down, and the enemy fires whenever its two low
        // bits are 3 (at -1, -5, -9, …). The reload test passes after fireDelay shots. Example:
        // fireDelay 3 fires at -1, -5 and -9 and reloads on the third, a burst of three shots 4
        // frames apart.
        if (this.enemyFireTimer[index] < 0 && (this.enemyFireTimer[index] & 3) == 3) {
            if (1 - this.fireDelay[shotType] > this.enemyFireTimer[index] >> 2) {
                switch (this.difficulty) {
                    case 0:
                        this.enemyFireTimer[index] = (byte) (6 * this.enemyFireRate[this.enemyType[index]]
                            + (this.enemyFireRate[this.enemyType[index]] >> 1));
                        break;
                    case 1:
                        this.enemyFireTimer[index] = (byte) (6 * this.enemyFireRate[this.enemyType[index]]);
                        break;
                    case 2:
                        this.enemyFireTimer[index] = (byte) (6 * this.enemyFireRate[this.enemyType[index]] >> 1);
                        break;
                    default:
                        break;
                }
            }
            // Screen position of the shooter. Kinds below 20 already hold screen y since they
            // started moving, so only ground kinds subtract the scroll.
            short kind = this.enemyKind[type];
            int screenY = this.enemyBaseY[index] + (this.enemyPosY[index] >> 4);
            if (kind >= 20) screenY -= localY;
            int screenX = this.enemyBaseX[index] + (this.enemyPosX[index] >> 4) - localX;

            // Only kinds 20, 21, 22, 30, 32 and 33 fire, each from a fixed offset on its sprite.
            // Other kinds run the timer without shooting.
            switch (kind) {
                case 20:
                    screenX += 10;
                    spawnShot(shotType, screenX, screenY + 9);
                    return;
                case 21:
                    screenX += 3;
                    spawnShot(shotType, screenX, screenY + 27);
                    return;
                case 22:
                    screenX += 10;
                    spawnShot(shotType, screenX, screenY + 9);
                    return;
                case 30:
                    screenX += 12;
                    spawnShot(shotType, screenX, screenY + 12);
                    return;
                case 32:
                    screenX += 12;
                    screenY += 20;
                    spawnShot(shotType, screenX, screenY);
                    return;
                case 33:
                    spawnShot(shotType, screenX + 10, screenY + 8);
                    break;
                default:
                    break;
            }
        }
    }

    /** Fires the turrets of the boss while it is not beaten. */
    private void updateBossFire(int localX, int localY, int index, int type) {
        // A beaten boss no longer fires. Boss kinds are below 20, so their y is already in screen
        // space.
        if (this.bossPhase != 0) return;
        short kind = this.enemyKind[type];
        int screenY = this.enemyBaseY[index] + (this.enemyPosY[index] >> 4);
        if (kind >= 20) screenY -= localY;
        int screenX = this.enemyBaseX[index] + (this.enemyPosX[index] >> 4) - localX;

        switch (kind) {
            case 0:
                // Kind 0's side turrets fire one aimed type 0 pair each time the timer passes -1,
                // then reload to 60 frames (90 on easy, 30 on hard). Only turrets with hit points
                // left shoot.
                this.bossFireTimer--;
                if (this.bossFireTimer < 0 && (this.bossFireTimer & 3) == 3) {
                    this.bossFireTimer = 60;
                    switch (this.difficulty) {
                        case 0:
                            this.bossFireTimer = (byte) (this.bossFireTimer + (this.bossFireTimer >> 1));
                            break;
                        case 2:
                            this.bossFireTimer = (byte) (this.bossFireTimer >> 1);
                            break;
                        default:
                            break;
                    }
                    if (this.leftTurretHp > 0) {
                        spawnShot(0, screenX - 4, screenY + 70);
                    }
                    if (this.rightTurretHp > 0) {
                        spawnShot(0, screenX + 19, screenY + 70);
                    }
                }

                // The rear turret fires type 2 shots in bursts under the same rule as
                // updateEnemyFire: it reloads to 32 (48 easy, 16 hard) once fireDelay[2] shots
                // have gone out.
                this.bossFireTimer2--;
                if (this.bossFireTimer2 < 0 && (this.bossFireTimer2 & 3) == 3) {
                    if (1 - this.fireDelay[2] > this.bossFireTimer2 >> 2) {
                        this.bossFireTimer2 = 32;
                        switch (this.difficulty) {
                            case 0:
                                this.bossFireTimer2 = (byte) (this.bossFireTimer2 + (this.bossFireTimer2 >> 1));
                                break;
                            case 2:
                                this.bossFireTimer2 = (byte) (this.bossFireTimer2 >> 1);
                                break;
                            default:
                                break;
                        }
                    }
                    if (this.rearTurretHp > 0) {
                        spawnShot(2, screenX + 7, screenY + 44);
                        return;
                    }
                }
                break;

            case 1:
                // Kind 1 works in two modes. While the lower turrets stand, they fire type 1 pairs
                // in bursts, and the reload is the type's fire rate (1.5 times on easy, half on
                // hard) multiplied by 4.
                if (!this.lowerTurretsDown) {
                    // lower turrets
                    this.bossFireTimer--;
                    if (this.bossFireTimer < 0 && (this.bossFireTimer & 3) == 3) {
                        if (1 - this.fireDelay[1] > this.bossFireTimer >> 2) {
                            switch (this.difficulty) {
                                case 0:
                                    this.bossFireTimer = (byte)
                                        (this.enemyFireRate[this.enemyType[index]]
                                            + (this.enemyFireRate[this.enemyType[index]] >> 1));
                                    break;
                                case 1:
                                    this.bossFireTimer = this.enemyFireRate[this.enemyType[index]];
                                    break;
                                case 2:
                                    this.bossFireTimer =
                                        (byte) (this.enemyFireRate[this.enemyType[index]] >> 1);
                                    break;
                                default:
                                    break;
                            }
                            this.bossFireTimer <<= 2;
                        }
                        if (this.leftTurretHp > 0) {
                            spawnShot(1, screenX + 65, screenY + 123);
                        }
                        if (this.rightTurretHp > 0) {
                            spawnShot(1, screenX + 93, screenY + 123);
                            return;
                        }
                    }
                    break;
                }
                // upper turrets
                this.bossFireTimer--;
                if (this.bossFireTimer < 0 && (this.bossFireTimer & 3) == 3) {
                    if (1 - this.fireDelay[1] > this.bossFireTimer >> 2) {
                        switch (this.difficulty) {
                            case 0:
                                this.bossFireTimer = (byte)
                                    (this.enemyFireRate[this.enemyType[index]]
                                        + (this.enemyFireRate[this.enemyType[index]] >> 1));
                                break;
                            case 1:
                                this.bossFireTimer = this.enemyFireRate[this.enemyType[index]];
                                break;
                            case 2:
                                this.bossFireTimer =
                                    (byte) (this.enemyFireRate[this.enemyType[index]] >> 1);
                                break;
                            default:
                                break;
                        }
                        this.bossFireTimer *= 3;
                    }
                    if (this.wingHp > 0) {
                        spawnShot(1, screenX + 39, screenY + 44);
                    }
                    if (this.rearTurretHp > 0) {
                        spawnShot(1, screenX + 118, screenY + 44);
                    }
                }
                // The belly turret fires type 5 eight-way bursts on the second timer, which
                // reloads to 32 whatever the difficulty.
                this.bossFireTimer2--;
                if (this.bossFireTimer2 < 0 && (this.bossFireTimer2 & 3) == 3) {
                    if (1 - this.fireDelay[5] > this.bossFireTimer2 >> 2) {
                        switch (this.difficulty) {
                            case 0:
                                this.bossFireTimer2 = (byte)
                                    (this.enemyFireRate[this.enemyType[index]]
                                        + (this.enemyFireRate[this.enemyType[index]] >> 1));
                                break;
                            case 1:
                                this.bossFireTimer2 = this.enemyFireRate[this.enemyType[index]];
                                break;
                            case 2:
                                this.bossFireTimer2 =
                                    (byte) (this.enemyFireRate[this.enemyType[index]] >> 1);
                                break;
                            default:
                                break;
                        }
                        this.bossFireTimer2 = 32;
                    }
                    if (this.bellyHp > 0) {
                        spawnShot(5, screenX + 80, screenY + 51);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tests a player weapon at a screen position against the boss turrets,
     * then against the other enemies. Returns true on a hit.
     */
    private boolean checkEnemyHit(int x, int y, int localX, int localY, int end, int damage) {
        // Boss turrets are tested first, so a shot that hits a turret does not also hit an enemy
        // beneath it.
        boolean hit = false;
        if (this.lastBossIndex != -1) {
            hit = checkBossHit(x, y, localX, damage, false);
        }
        if (!hit) {
            hit = checkEnemyHitList(x, y, localX, localY, end, damage, hit);
        }
        return hit;
    }

    private boolean checkEnemyHitList(int x, int y, int localX, int localY, int end, int damage,
                                      boolean hit) {
        // Scans the same window as updateEnemies and returns at the first enemy in range, so one
        // shot damages at most one enemy.
        for (int i = this.firstActive; i < end; i++) {
            if (this.enemyDead[i] || this.enemyStep[i] == -1) continue;
            byte type = this.enemyType[i];
            short kind = this.enemyKind[type];
            int enemyY = this.enemyBaseY[i] + (this.enemyPosY[i] >> 4);
            if (kind >= 20) enemyY -= localY;

            // Enemies far above or below the screen and kind 5 ground objects cannot be hit; a hit
            // also needs less than 22 px of vertical distance.
            if (enemyY < -160 || enemyY >= 220 || kind == 5) continue;
            if (Math.abs(y - enemyY) >= 22) continue;

            int enemyX = this.enemyBaseX[i] + (this.enemyPosX[i] >> 4) - localX;
            // The horizontal test uses a point near the sprite's centre, shifted per kind, and a
            // half-width of 15 px unless the kind sets its own.
            int range = 15;
            switch (kind) {
                case 0:
                    // boss bodies are hit only through their turrets
                    enemyX += 1000;
                    break;
                case 1:
                    enemyX += 1000;
                    break;
                case 11:
                case 13:
                    enemyX += 7;
                    break;
                case 14:
                    enemyX += 10;
                    range = 20;
                    break;
                case 15:
                case 16:
                case 17:
                    enemyX += 10;
                    break;
                case 20:
                    enemyX += 15;
                    range = 25;
                    break;
                case 21:
                    enemyX += 3;
                    enemyY += 8;
                    break;
                case 22:
                    enemyX += 10;
                    break;
                case 30:
                    enemyX += 12;
                    break;
                case 32:
                    // Kind 32's horizontal centre shifts 3 px to the right once it is down to 1
                    // hit point.
                    if (this.enemyHp[i] > 1) {
                        enemyX += 9;
                    } else {
                        enemyX += 12;
                    }
                    enemyY += 11;
                    break;
                case 33:
                    enemyX += 11;
                    enemyY += 5;
                    break;
                default:
                    break;
            }
            if (Math.abs(x - enemyX) >= range) continue;

            // hits counts every hit, not destroyed enemies, and the hit rate is hits / totalEnemyHp.
            // With 1-damage bullets, hitting every point of every enemy gives 100%. Laser and
            // missile hits count once but deal more damage, so the rate can pass 100; the HUD caps
            // it.
            this.hits++;
            // Damage can take hit points below 0; the death branch clamps them back to 0.
            this.enemyHp[i] -= damage;
            if (this.enemyHp[i] > 0) {
                // enemyHit makes the draw loops outline the enemy for one frame and is cleared
                // there.
                this.enemyHit[i] = true;
                spawnFlash(enemyX - 5, enemyY + 4);
            } else {
                this.enemyDead[i] = true;
                this.enemyHp[i] = 0;
                // milestoneHp adds up the hit points of the destroyed enemies. Because of the
                // else-if chain, each kill can unlock at most one milestone, the lowest unclaimed
                // one whose threshold is passed.
                this.milestoneHp += this.enemyMaxHp[type];
                // Example: enemies worth 3 hp each give milestoneHp 3, 6, 9, 12. The second kill
                // passes 5 and pays 100, the third is not above 10, and the fourth passes 10 and
                // pays 500.
                if (!this.milestone100 && this.milestoneHp > 5) {
                    this.milestone100 = true;
                    this.milestoneY = 176;
                    this.milestoneIndex = 0;
                    addScore(100, 88, 110);
                } else if (!this.milestone200 && this.milestoneHp > 10) {
                    this.milestone200 = true;
                    this.milestoneY = 176;
                    this.milestoneIndex = 1;
                    addScore(500, 88, 110);
                } else if (!this.milestone300 && this.milestoneHp > 20) {
                    this.milestone300 = true;
                    this.milestoneY = 176;
                    this.milestoneIndex = 2;
                    addScore(1000, 88, 110);
                } else if (!this.milestone400 && this.milestoneHp > 30) {
                    this.milestone400 = true;
                    this.milestoneY = 176;
                    this.milestoneIndex = 3;
                    addScore(2000, 88, 110);
                } else if (!this.milestone500 && this.milestoneHp > 40) {
                    this.milestone500 = true;
                    this.milestoneY = 176;
                    this.milestoneIndex = 4;
                    addScore(5000, 88, 110);
                } else if (!this.milestone700 && this.milestoneHp > 70) {
                    this.milestone700 = true;
                    this.milestoneY = 176;
                    this.milestoneIndex = 5;
                    addScore(10000, 88, 110);
                } else if (!this.milestone1000 && this.milestoneHp > 100) {
                    this.milestone1000 = true;
                    this.milestoneY = 176;
                    this.milestoneIndex = 6;
                    addScore(20000, 88, 110);
                }
                // Each death shrinks the end of the update window by one.
                this.lastActive--;
                if (this.lastActive < 0) this.lastActive = 0;

                // Kinds 21 and 32 and kind 20 get two puffs, the second delayed; other kinds get
                // one.
                if (kind != 21 && kind != 32) {
                    if (kind == 20) {
                        spawnSmallPuff(enemyX - 4, enemyY + 5);
                        spawnDelayedPuff(enemyX + 12, enemyY + 7);
                    } else {
                        spawnSmallPuff(enemyX, enemyY + 7);
                    }
                } else {
                    spawnSmallPuff(enemyX - 2, enemyY + 0);
                    spawnDelayedPuff(enemyX + 2, enemyY + 14);
                }

                // Kind 16 always drops the laser pickup and kind 15 the missile pickup. Otherwise,
                // when nextRandom(100) is below 20, kinds 20 and up drop a health pickup and the
                // rest a coin; in all other cases the drop is a coin.
                if (kind == 16) {
                    spawnLaserPickup(enemyX, enemyY);
                } else if (kind == 15) {
                    spawnMissilePickup(enemyX, enemyY);
                } else if (nextRandom(100) < 20) {
                    if (kind >= 20) {
                        spawnPickup(enemyX, enemyY);
                    } else {
                        spawnCoin(enemyX, enemyY);
                    }
                } else {
                    spawnCoin(enemyX, enemyY);
                }

                // Every kill adds 100 points with a floating text near the wreck.
                addScore(100, enemyX - 7, enemyY + 7);

                // bonus for wiping out a whole formation
                if (this.enemyGroup[i] != -1) {
                    // The last member of a formation to die adds 1000 points. For kinds 11 and 13,
                    // a nextRandom(100) below 50 also drops an upgrade, kind 1 from kind 11 and
                    // kind 0 from kind 13. Members that leave at the end of their path never lower
                    // the count.
                    this.groupCount[this.enemyGroup[i]]--;
                    if (this.groupCount[this.enemyGroup[i]] <= 0) {
                        if (kind == 11) {
                            if (nextRandom(100) < 50) {
                                spawnUpgrade(1, enemyX - 7, enemyY + 7);
                            }
                        } else if (kind == 13 && nextRandom(100) < 50) {
                            spawnUpgrade(0, enemyX - 7, enemyY + 7);
                        }
                        addScore(1000, enemyX - 7, enemyY + 7);
                    }
                }
            }
            hit = true;
            return hit;
        }

        return hit;
    }

    /** Tests a player weapon against the turrets of the boss. */
    private boolean checkBossHit(int x, int y, int localX, int damage, boolean hit) {
        // The boss can only be hit once it has started moving and while its y is between -160 and
        // 220 on screen.
        if (this.enemyDead[this.lastBossIndex] || this.enemyStep[this.lastBossIndex] == -1) return hit;

        byte type = this.enemyType[this.lastBossIndex];
        short kind = this.enemyKind[type];
        int bossY = this.enemyBaseY[this.lastBossIndex]
            + (this.enemyPosY[this.lastBossIndex] >> 4);
        if (bossY < -160 || bossY >= 220) return hit;

        int bossX = this.enemyBaseX[this.lastBossIndex]
            + (this.enemyPosX[this.lastBossIndex] >> 4) - localX;

        // Kind 0: the side turrets are at (x-1, y+67) and 25 px to the right, hit within 20 px
        // vertically and 7 horizontally; the rear turret is at (x+12, y+40), hit within 8
        // horizontally. Every part struck adds one to hits.
        if (kind == 0) {
            int tx = bossX - 1, ty = bossY + 67;
            if (Math.abs(y - ty) < 20) {
                if (Math.abs(x - tx) < 7 && this.leftTurretHp > 0) {
                    spawnTinyPuff(tx - 8, ty + 2);
                    hit = true;
                    this.leftTurretHp -= damage;
                    if (this.leftTurretHp < 0) this.leftTurretHp = 0;
                    this.hits++;
                }
                tx += 25;
                if (Math.abs(x - tx) < 7 && this.rightTurretHp > 0) {
                    spawnTinyPuff(tx - 8, ty + 2);
                    hit = true;
                    this.rightTurretHp -= damage;
                    if (this.rightTurretHp < 0) this.rightTurretHp = 0;
                    this.hits++;
                }
            }
            tx = bossX + 12;
            ty = bossY + 40;
            if (Math.abs(y - ty) < 20 && this.rearTurretHp > 0
                && Math.abs(x - tx) < 8) {
                spawnTinyPuff(tx - 8, ty + 2);
                hit = true;
                this.rearTurretHp -= damage;
                if (this.rearTurretHp < 0) this.rearTurretHp = 0;
                this.hits++;
            }
            // The body is marked dead once all three turrets are at 0; the dead check makes the
            // explosion play only once.
            if (this.leftTurretHp <= 0 && this.rightTurretHp <= 0
                && this.rearTurretHp <= 0 && !this.enemyDead[this.lastBossIndex]) {
                spawnExplosionA(bossX + 2, bossY + 35);
                this.enemyDead[this.lastBossIndex] = true;
            }
        } else {
            // upper turrets, open once the lower ones are destroyed
            int tx = bossX + 39, ty = bossY + 44;
            // Kind 1's upper turrets are only vulnerable after both lower turrets fall
            // (lowerTurretsDown). Clearing all three upper ones starts bossPhase.
            if (Math.abs(y - ty) < 20 && this.lowerTurretsDown) {
                if (Math.abs(x - tx) < 12 && this.wingHp > 0) {
                    spawnTinyPuff(tx - 8, ty + 2);
                    hit = true;
                    this.wingHp -= damage;
                    if (this.wingHp < 0) this.wingHp = 0;
                    this.hits++;
                }
                // The rear turret sits 79 px to the right of the wing turret, on the same row.
                tx += 79;
                if (Math.abs(x - tx) < 12 && this.rearTurretHp > 0) {
                    spawnTinyPuff(tx - 8, ty + 2);
                    hit = true;
                    this.rearTurretHp -= damage;
                    if (this.rearTurretHp < 0) this.rearTurretHp = 0;
                    this.hits++;
                }
                // The belly turret uses a narrower vertical window, 15 px instead of 20.
                int bellyX = bossX + 80, bellyY = bossY + 51;
                if (Math.abs(y - bellyY) < 15 && this.bellyHp > 0
                    && Math.abs(x - bellyX) < 12) {
                    spawnTinyPuff(bellyX - 8, bellyY + 2);
                    hit = true;
                    this.bellyHp -= damage;
                    if (this.bellyHp < 0) this.bellyHp = 0;
                    this.hits++;
                }
                // bossPhase 1 starts the end-of-stage countdown in updatePlay, and the check on 0
                // keeps the explosion from repeating.
                if (this.rearTurretHp <= 0 && this.wingHp <= 0 && this.bellyHp <= 0
                    && this.bossPhase == 0) {
                    spawnExplosionB(bossX, bossY);
                    this.bossPhase = 1;
                }
            }
            // lower turrets
            tx = bossX + 65;
            ty = bossY + 115;
            if (Math.abs(y - ty) < 20 && !this.lowerTurretsDown) {
                if (Math.abs(x - tx) < 12 && this.leftTurretHp > 0) {
                    spawnTinyPuff(tx - 8, ty + 2);
                    hit = true;
                    this.leftTurretHp -= damage;
                    if (this.leftTurretHp < 0) this.leftTurretHp = 0;
                    this.hits++;
                }
                tx += 28;
                if (Math.abs(x - tx) < 12 && this.rightTurretHp > 0) {
                    spawnTinyPuff(tx - 8, ty + 2);
                    hit = true;
                    this.rightTurretHp -= damage;
                    if (this.rightTurretHp < 0) this.rightTurretHp = 0;
                    this.hits++;
                }
                // Once both lower turrets are at 0 they stop being tested, and the upper three
                // become hittable on later calls.
                if (this.rightTurretHp <= 0 && this.leftTurretHp <= 0) {
                    this.lowerTurretsDown = true;
                }
            }
        }
        return hit;
    }

    /** Per-frame update, dispatched by state. */
    public final void onUpdate() {
        // Runs one frame of the handler for the current state; the info pages share one handler,
        // as do game over and the ending.
        if (this.state == 3) {
            if (updatePlay()) return;
        } else if (this.state == 13) {
            if (updateResults()) return;
        } else if (this.state == 2) {
            if (updateMenu()) return;
        } else if (this.state == 4) {
            updateDifficultySelect();
        } else if (this.state == 5) {
            updateShipSelect();
        } else if (this.state == 6) {
            if (updateGameLoading()) return;
        } else if (this.state == 0) {
            if (updateSplash()) return;
        } else if (this.state == 11 || this.state == 12) {
            if (updateGameEnd()) return;
        } else if (this.state == 1) {
            if (updateLoading()) return;
        } else if (this.state == 7) {
            if (updateNameEntry()) return;
        } else if (this.state == 8 || this.state == 9 || this.state == 10) {
            if (updatePages()) return;
        } else if (this.state == 14) {
            if (updatePauseMenu()) return;
        }
    }

    /** Pause menu: resume, sound on/off, quit. */
    private boolean updatePauseMenu() {
        // tick drives the pause menu's opening animation in drawPauseMenu and the blinking cursor.
        this.tick++;

        // Input is ignored until drawPauseMenu has fully opened the menu.
        if (!this.canContinue) return true;

        // Up and down move over the three entries and wrap at both ends.
        if (this.upPressed) {
            this.upPressed = false;
            this.menuCursor--;
            if (this.menuCursor < 0) this.menuCursor = 2;
        }
        if (this.downPressed) {
            this.downPressed = false;
            this.menuCursor++;
            if (this.menuCursor > 2) this.menuCursor = 0;
        }
        // Confirming clears every key flag so the choice does not also act in state 3, and sets
        // tick to 30 so updatePlay skips the stage intro and resumes at once.
        if (this.firePressed || this.leftSoftKeyPressed) {
            this.firePressed = false;
            this.leftSoftKeyPressed = false;
            this.rightSoftKeyPressed = false;
            this.key0Pressed = false;
            this.upPressed = false;
            this.downPressed = false;
            this.leftPressed = this.rightPressed = false;
            this.tick = 30;
            // Resuming writes state directly instead of calling setState, keeping the stage data
            // that setState would free.
            if (this.menuCursor == 0) {
                this.quitConfirm = false;
                this.state = 3;
            }
            // Toggling sound stores the new setting in table 0's version field and keeps the menu
            // open.
            if (this.menuCursor == 1) {
                if (this.soundOn) {
                    this.highScores[0].version = 0;
                    this.soundOn = false;
                    if (this.music != null) { this.music.stop(); this.music = null; }
                } else {
                    this.highScores[0].version = 1;
                    this.soundOn = true;
                    if (this.music != null) { this.music.stop(); this.music = null; }
                    this.music = new MidiPlayer(this, "g.mid");
                    this.music.play(-1);
                }
            }
            if (this.menuCursor == 2) {
                // show the quit confirmation
                this.quitConfirm = true;
                this.state = 3;
            }
            return true;
        }
        // The right soft key resumes the game, the same as choosing the first entry.
        if (this.rightSoftKeyPressed) {
            this.firePressed = false;
            this.leftSoftKeyPressed = false;
            this.rightSoftKeyPressed = false;
            this.key0Pressed = false;
            this.upPressed = false;
            this.downPressed = false;
            this.leftPressed = this.rightPressed = false;
            this.tick = 30;
            this.quitConfirm = false;
            this.state = 3;
        }
        return false;
    }

    /** High-score table, about and help pages: left/right change the table, back returns to the menu. */
    private boolean updatePages() {
        // Back from any of the three pages returns to the main menu and frees the page images.
        // Left and right cycle the difficulty, which only the high-score table shows.
        if (this.rightSoftKeyPressed || this.key0Pressed) {
            this.key0Pressed = false;
            setState(2);
            return true;
        }
        if (this.leftPressed) {
            this.leftPressed = false;
            this.difficulty--;
            if (this.difficulty < 0) this.difficulty = 2;
        }
        if (this.rightPressed) {
            this.rightPressed = false;
            this.difficulty++;
            if (this.difficulty > 2) this.difficulty = 0;
        }
        return false;
    }

    /** High-score name entry. */
    private boolean updateNameEntry() {
        // Up and down change the character and left and right the position; fire submits the name
        // to the current difficulty's table and opens the table.
        if (this.downPressed) {
            this.downPressed = false;
            this.highScores[this.difficulty].prevChar();
        }
        if (this.upPressed) {
            this.upPressed = false;
            this.highScores[this.difficulty].nextChar();
        }
        if (this.leftPressed) {
            this.leftPressed = false;
            this.highScores[this.difficulty].prevPosition();
        }
        if (this.rightPressed) {
            this.rightPressed = false;
            this.highScores[this.difficulty].nextPosition();
        }
        if (this.firePressed) {
            this.highScores[this.difficulty].submit();
            setState(8);
            return true;
        }
        return false;
    }

    /** Loading screen: loads the shared sprites, then opens the main menu. */
    private boolean updateLoading() {
        // After 10 frames or any key, the sprite frame data, the main and shadow sheets and the
        // enemy type and path tables are loaded. freeData never releases them, so they stay for
        // the rest of the session.
        this.tick++;
        if (this.keyDown || this.tick > 10) {
            this.dataStream = new DataReader(this, "a.dat", 0);
            this.spriteSheetA = loadImage("a");
            this.shadowImage = loadImage("sh");
            loadEnemyTypes();
            setState(2);
            return true;
        }
        return false;
    }

    /**
     * The splash lasts 40 frames unless a key is pressed; the menu tune starts only after the
     * loading state has been set up.
     */
    private boolean updateSplash() {
        this.tick++;
        if (this.keyDown || this.tick > 40) {
            setState(1);
            if (this.soundOn) {
                if (this.music != null) {
                    this.music.stop();
                    this.music = null;
                }
                this.music = new MidiPlayer(this, "m.mid");
                this.music.play(-1);
            }
            return true;
        }
        return false;
    }

    /** Game over and ending: wait, then go to the name entry. */
    private boolean updateGameEnd() {
        // A key skips only after 30 frames; otherwise the screen moves on after 100. Name entry
        // then drops back to the menu when the score does not qualify.
        this.tick++;
        if (this.keyDown && this.tick > 30 || this.tick > 100) {
            setState(7);
            if (this.soundOn) {
                if (this.music != null) {
                    this.music.stop();
                    this.music = null;
                }
                this.music = new MidiPlayer(this, "m.mid");
                this.music.play(-1);
            }
            return true;
        }
        return false;
    }

    /**
     * Shows the loading text for a few frames, then setState(3) does the long game load.
     */
    private boolean updateGameLoading() {
        this.tick++;
        if (this.tick <= 3) return false;
        setState(3);
        return true;
    }

    /** Ship select. */
    private void updateShipSelect() {
        // Each change of selection loads the preview image of the newly selected ship.
        this.tick++;

        if (this.upPressed || this.leftPressed) {
            this.upPressed = false;
            this.leftPressed = false;
            this.selection--;
            if (this.selection < 0) this.selection = 2;
            switch (this.selection) {
                case 0: this.shipImage = loadImage("h3"); break;
                case 1: this.shipImage = loadImage("h1"); break;
                case 2: this.shipImage = loadImage("h2"); break;
                default: break;
            }
        }
        if (this.downPressed || this.rightPressed) {
            this.downPressed = false;
            this.rightPressed = false;
            this.selection++;
            if (this.selection > 2) this.selection = 0;
            switch (this.selection) {
                case 0: this.shipImage = loadImage("h3"); break;
                case 1: this.shipImage = loadImage("h1"); break;
                case 2: this.shipImage = loadImage("h2"); break;
                default: break;
            }
        }

        if (this.firePressed || this.leftSoftKeyPressed) {
            this.firePressed = false;
            this.leftSoftKeyPressed = false;
            // Offsets of the three ship entries in a.dat's frame data. drawShipSelect uses the same
            // numbers for its preview.
            if (this.selection == 0) this.shipEntry = 74;
            if (this.selection == 1) this.shipEntry = 0;
            if (this.selection == 2) this.shipEntry = 37;
            // State is written directly, so the menu images stay loaded for the loading screen;
            // setState(3) frees them later.
            this.state = 6;
            this.tick = 0;
        }
        // Back returns to the difficulty select.
        if (this.rightSoftKeyPressed || this.key0Pressed) {
            this.rightSoftKeyPressed = false;
            this.key0Pressed = false;
            this.state = 4;
        }
    }

    /** Difficulty select. */
    private void updateDifficultySelect() {
        this.tick++;
        if (this.upPressed || this.leftPressed) {
            this.upPressed = false;
            this.leftPressed = false;
            this.difficulty--;
            if (this.difficulty < 0) this.difficulty = 2;
        }
        if (this.downPressed || this.rightPressed) {
            this.downPressed = false;
            this.rightPressed = false;
            this.difficulty++;
            if (this.difficulty > 2) this.difficulty = 0;
        }
        // Confirming moves to the ship select with ship 1 preselected and its image loaded; back
        // returns to the main menu.
        if (this.firePressed || this.leftSoftKeyPressed) {
            this.firePressed = false;
            this.leftSoftKeyPressed = false;
            this.selection = 1;
            this.state = 5;
            this.shipImage = loadImage("h1");
        }
        if (this.rightSoftKeyPressed || this.key0Pressed) {
            this.rightSoftKeyPressed = false;
            this.state = 2;
        }
    }

    /** Main menu. */
    private boolean updateMenu() {
        this.tick++;

        if (this.upPressed || this.leftPressed) {
            this.upPressed = false;
            this.leftPressed = false;
            this.menuCursor--;
            // Six items, 0..5, wrap around. drawMainMenu maps them to labels.
            if (this.menuCursor < 0) this.menuCursor = 5;
        }
        if (this.downPressed || this.rightPressed) {
            this.downPressed = false;
            this.rightPressed = false;
            this.menuCursor++;
            if (this.menuCursor > 5) this.menuCursor = 0;
        }

        if (this.firePressed || this.leftSoftKeyPressed) {
            this.firePressed = false;
            this.leftSoftKeyPressed = false;

            // A new game sets difficulty to normal and writes state 4 directly, keeping the menu
            // images for the selection screens.
            if (this.menuCursor == 0) {
                this.difficulty = 1;
                this.state = 4;
            }                                      // new game
            if (this.menuCursor == 1) {
                setState(8);
            }                                      // high scores
            if (this.menuCursor == 2) {
                // sound toggle
                if (this.soundOn) {
                    // Table 0's version field holds the sound setting, as in the pause menu;
                    // switching on restarts the menu tune.
                    this.highScores[0].version = 0;
                    this.soundOn = false;
                    if (this.music != null) { this.music.stop(); this.music = null; }
                } else {
                    this.highScores[0].version = 1;
                    this.soundOn = true;
                    if (this.music != null) { this.music.stop(); this.music = null; }
                    this.music = new MidiPlayer(this, "m.mid");
                    this.music.play(-1);
                }
            }
            if (this.menuCursor == 3) {
                setState(9);
            }                                      // about
            if (this.menuCursor == 4) {
                setState(10);
            }                                      // help
            // Table 0, whose version field carries the sound setting, is saved before quitting.
            if (this.menuCursor == 5) {
                this.highScores[0].save();
                this.quit();
            }                                      // exit
            return true;
        }
        return false;
    }

    /**
     * Stage results: after the delay, go to the next stage if the hit rate
     * is high enough, otherwise replay the stage with the saved values.
     */
    private boolean updateResults() {
        this.tick++;

        if (this.keyDown && this.tick > 30 || this.tick > 100) {
            // Hit rate in whole percent. The pass mark is 50, 65 or 80 by difficulty, and the last
            // stage always passes. Example: 130 hits against 200 enemy hit points give 65%, enough
            // on normal but not on hard.
            int percent = 100 * this.hits / this.totalEnemyHp;
            boolean pass = false;
            if (this.difficulty == 0 && percent >= 50) pass = true;
            if (this.difficulty == 1 && percent >= 65) pass = true;
            if (this.difficulty == 2 && percent >= 80) pass = true;
            if (this.stage >= 5) pass = true;
            // Passing loads the next stage through resetLevel and writes state 3 directly, so the
            // ship and HUD images stay loaded. After stage 5 the ending follows.
            if (pass) {
                if (this.stage >= 5) {
                    setState(12);
                } else {
                    this.stage++;
                    resetLevel();
                    this.state = 3;
                }
            } else {
                // Failing restores the values saved when the stage began and replays the same
                // stage.
                this.health = this.savedHealth;
                this.lives = this.savedLives;
                this.score = this.savedScore;
                this.weaponLevel = this.savedWeaponLevel;
                resetLevel();
                this.state = 3;
            }
            this.tick = 0;
            return true;
        }
        return false;
    }

    /** In-game update. The first 30 frames show the stage banner. */
    private boolean updatePlay() {
        // tick stays 0, showing the stage banner and its prompt, until fire or the left soft key
        // is pressed; after that it counts every frame, and frames 1..30 fly the ship in.
        if (this.leftSoftKeyPressed || this.firePressed || this.tick > 0) {
            this.tick++;
        }

        if (this.tick > 30) {
            if (this.quitConfirm) {
                // quit confirmation
                if (this.leftSoftKeyPressed || this.firePressed) {
                    this.firePressed = false;
                    this.leftSoftKeyPressed = false;
                    setState(2);
                    if (this.soundOn) {
                        if (this.music != null) {
                            this.music.stop();
                            this.music = null;
                        }
                        this.music = new MidiPlayer(this, "m.mid");
                        this.music.play(-1);
                    }
                }
                // Declining the quit returns to the pause menu without freeing anything.
                if (this.rightSoftKeyPressed || this.key0Pressed) {
                    this.state = 14;
                    this.rightSoftKeyPressed = false;
                    this.key0Pressed = false;
                    this.quitConfirm = false;
                }
                return true;
            }
            // Opening the pause menu only resets tick and the cursor, and the rest of this frame
            // still runs.
            if (this.key0Pressed || this.rightSoftKeyPressed) {
                this.key0Pressed = false;
                this.rightSoftKeyPressed = false;
                this.quitConfirm = false;
                setState(14);
            }
            // The map scrolls on 3 of every 4 frames and stops when bossPhase reaches 100.
            if (((this.tick & 1) == 0 || (this.tick & 3) == 1) && this.bossPhase < 100) {
                this.level.scrollUp();
            }
            // On stages 0, 1 and 5 the end-of-stage countdown starts once the map's scroll
            // position drops below 80, whether or not the boss is beaten. On other stages only
            // checkBossHit starts it.
            if (this.level.getPixelY() < 80 && (this.bossPhase == 0 && this.stage <= 1 || this.bossPhase == 0 && this.stage >= 5)) {
                this.bossPhase = 1;
            }
            // updateEnemies runs before the fire keys are cleared below, which lets it start a
            // laser burst on the same press.
            updateEnemies();
            // Each press toggles auto fire, and switching it on restarts the volley timer.
            if (this.firePressed || this.leftSoftKeyPressed) {
                this.firePressed = false;
                this.leftSoftKeyPressed = false;
                if (!this.autoFire) {
                    this.autoFire = true;
                    this.autoFireTimer = 0;
                } else {
                    this.autoFire = false;
                }
            }
            if (this.autoFire) {
                this.autoFireTimer++;
                if (this.autoFireTimer > this.autoFireDelay) {
                    this.autoFireTimer = 0;
                    // Volleys stop from bossPhase 50 onward, and during the first 16 frames after
                    // a respawn (invulnerableTimer 64 down to 48).
                    if (this.bossPhase < 50 && this.invulnerableTimer < 48) {
                        fireVolley();
                    }
                }
            }
            // The ship faces straight each frame unless left or right is held; right is checked
            // last and wins when both are held.
            this.shipDir = 1;
            if (this.bossPhase < 100) {
                // Up moves by speedY and down by speedY + 2. The ship is kept between y 0 and 196,
                // so its 24-px height stays on the 220-px screen.
                if (this.upPressed) {
                    this.shipY -= this.speedY;
                    if (this.shipY < 0) this.shipY = 0;
                }
                if (this.downPressed) {
                    this.shipY += this.speedY + 2;
                    if (this.shipY + 24 > 220) this.shipY = 196;
                }
                if (this.leftPressed) {
                    // near the centre the map scrolls instead of the ship moving fully
                    if (this.level.canScrollLeft() && (this.shipX >> 8) - 26 < 88) {
                        // When the map scrolls, the ship moves speedX; otherwise it moves speedX
                        // plus 2 px (512 in 8.8).
                        this.level.scrollLeft();
                        this.shipX -= this.speedX;
                    } else {
                        this.shipX -= this.speedX + 512;
                    }
                    this.shipDir = 0;
                    if (this.shipX < 0) this.shipX = 0;
                }
                if (this.rightPressed) {
                    if (this.level.canScrollRight() && (this.shipX >> 8) + 26 > 88) {
                        this.level.scrollRight();
                        this.shipX += this.speedX;
                    } else {
                        this.shipX += this.speedX + 512;
                    }
                    this.shipDir = 2;
                    // 38400 is 150 px in 8.8, so the ship's right edge, 26 px in, stays at or
                    // inside 176.
                    if ((this.shipX >> 8) + 26 > 176) this.shipX = 38400;
                }
            } else {
                // stage cleared: the ship flies off the top
                this.shipY -= this.speedY;
            }
            // bossPhase counts up each frame once started. From 50 volleys stop, at 100 the scroll
            // stops and the ship flies off, and past 160 the results open with the bonuses added.
            // Example: 130 hits and 12 coins add 13000 + 600 points.
            if (this.bossPhase > 0) {
                this.bossPhase++;
                if (this.bossPhase > 160) {
                    this.state = 13;
                    this.tick = 0;
                    this.score += 100 * this.hits;
                    this.score += this.coinsCollected * 50;
                    return true;
                }
            }
        } else if (this.tick > 0) {
            // Intro frames fly the ship up 4 px per frame, 120 px over the 30 frames.
            this.shipY -= 4;
        }
        return false;
    }

    private void drawBigText(GfxContext g, String s, int x, int y) {
        this.titleFont.drawString(x, y, s, g);
    }

    /**
     * Draws one frame of a sprite described in a.dat. The entry at
     * {@code entryOffset} holds frames made of image parts; each part is
     * clipped and blitted from {@code img}.
     */
    private void drawSpriteFrames(CachedImage img, GfxContext g, int entryOffset, int frame, int x, int y) {
        // a.dat entries begin with one unread byte, then frames. Each frame has one unread byte,
        // origin x and y, two more unread bytes, a part count and 6 bytes per part. Example: an
        // entry at 74 starts frame 0 at 75; with 3 parts, frame 1 starts at 75 + 5 + 1 + 18 = 99.
        entryOffset++;
        dataStream.pos = entryOffset;
        // skip the preceding frames
        while (frame-- > 0) {
            entryOffset += 5;
            dataStream.pos = entryOffset;
            entryOffset += (dataStream.readByte() & 0xFF) * 6 + 1;
        }
        entryOffset++;
        dataStream.pos = entryOffset;
        // The origin bytes offset every part of this frame from (x, y).
        int originX = dataStream.readByte() & 0xFF;
        int originY = dataStream.readByte() & 0xFF;
        dataStream.readByte();
        dataStream.readByte();

        int baseX = x + originX;
        int baseY = y + originY;

        int parts = dataStream.readByte();
        while (parts-- > 0) {
            int srcX = dataStream.readByte() & 0xFF;
            int srcY = dataStream.readByte() & 0xFF;
            int width = dataStream.readByte() & 0xFF;
            int height = dataStream.readByte() & 0xFF;
            int dx = dataStream.readByte() & 0xFF;
            int dy = dataStream.readByte() & 0xFF;

            int px = dx + baseX;
            int py = dy + baseY;
            // Parts wholly off the 176×220 screen are skipped. A visible part is drawn by clipping
            // to its rectangle and drawing the whole sheet shifted so its source rectangle lands
            // there. The clip stays set afterwards, so callers set a new clip before plain
            // drawing.
            if (px < 176 && py < 220 && px + width > 0 && py + height > 0) {
                g.setClipRect(px, py, width, height);
                g.drawImage(img, px - srcX, py - srcY);
            }
        }
    }

    /** Sprite frame of an enemy for its current path direction. */
    private int enemyFrameIndex(int i) {
        // Not-started (-1) and finished (30000) steps fall back to column 0, whose frame
        // loadEnemyTypes sets to 0.
        byte type = this.enemyType[i];
        short path = this.enemyPath[type];
        short step = this.enemyStep[i];
        if (step == -1) step = 0;
        if (step > 1000) step = 0;
        return this.pathFrame[path][step];
    }

    /**
     * Collision of a ramming enemy with the ship. Destroys the enemy and
     * damages the ship; returns true when the game is over.
     */
    private boolean checkPlayerHit(int index, int x, int y) {
        // Ramming test: within 14 px horizontally (enemy x + 5 against the ship's left edge) and
        // 10 px vertically. The enemy dies and counts as a hit, and the ship loses 2 health unless
        // invulnerable.
        int dx = x + 5 - (this.shipX >> 8);
        if (dx < 0) dx = -dx;
        if (dx < 14) {
            int dy = y + 3 - this.shipY;
            if (dy < 0) dy = -dy;
            if (dy < 10) {
                this.hits++;
                this.enemyDead[index] = true;
                this.lastActive--;
                if (this.lastActive < 0) this.lastActive = 0;
                spawnTinyPuff(x, y);
                if (this.invulnerableTimer < 0) this.health -= 2;

                // With health gone, a life is lost and health refills with 64 frames of
                // invulnerability. lives counts spare ships, so game over comes only when it would
                // drop below 0, and the caller must stop drawing at once.
                if (this.health <= 0) {
                    spawnTinyPuff(x - 6, y - 9);
                    spawnTinyPuff(x - 11, y + 2);
                    this.lives--;
                    if (this.lives < 0) {
                        this.health = 0;
                        this.lives = 0;
                        setState(11);
                        return true;
                    }
                    this.health = this.healthMax;
                    this.invulnerableTimer = 64;
                }
            }
        }
        return false;
    }

    /** First live enemy on screen, as a homing target; 0 if none. */
    private int findNextEnemy() {
        // Returns 0 when nothing qualifies, which is also a valid slot; updateHoming's checks on
        // that slot decide whether the missile steers.
        int localY = this.level.getPixelY();
        int end = this.lastActive;
        if (end > this.enemyCount) end = this.enemyCount;

        for (int i = this.firstActive; i < end; i++) {
            if (this.enemyStep[i] == -1 || this.enemyDead[i]) continue;
            byte type = this.enemyType[i];
            short kind = this.enemyKind[type];
            if (kind == 5) continue;

            int screenY = this.enemyBaseY[i] + (this.enemyPosY[i] >> 4);
            if (kind >= 20) screenY -= localY;
            // Bosses count as on screen from 170 px above the top, other enemies from 100 px.
            int top = -100;
            if (kind <= 2) top = -170;

            if (screenY < top || screenY >= 220) continue;
            return i;
        }
        return 0;
    }

    public final void onDraw(GfxContext g) {
        // After the canvas was hidden, the first paint only restarts music (the game tune in play
        // unless the quit prompt is up, the menu tune elsewhere) and draws nothing.
        if (this.resumeMusic) {
            if (this.state == 3) {
                if (this.soundOn && !this.quitConfirm) {
                    this.music = new MidiPlayer(this, "g.mid");
                    this.music.play(-1);
                }
            } else if (this.soundOn) {
                this.music = new MidiPlayer(this, "m.mid");
                this.music.play(-1);
            }
            this.resumeMusic = false;
            return;
        }

        g.setClipRect(0, 0, 176, 220);

        if (this.state == 3) {
            if (drawPlay(g)) return;
        } else {
            if (this.state == 13) { drawResults(g); return; }
            if (this.state == 0) { drawSplashScreen(g); return; }
            if (this.state == 12) { drawEnding(g); return; }
            if (this.state == 11) { drawGameOver(g); return; }
            // States not handled above draw their full-screen backdrop first.
            g.drawImage(this.titleImage, 0, 0);
            if (this.state == 2) { drawMainMenu(g); return; }
            if (this.state == 4) { drawDifficultySelect(g); return; }
            if (this.state == 5) { drawShipSelect(g); return; }
            if (this.state == 6) {
                this.textFont.drawString(3, 210, this.strings[55], g);
                return;
            }
            if (this.state == 1) {
                g.drawImage(this.bgImage, 8, 10);
                this.textFont.drawString(3, 210, this.strings[55], g);
                return;
            }
            if (this.state == 7) {
                drawBigText(g, this.strings[10], 40, 15);
                g.setClipRect(0, 0, 176, 220);
                this.highScores[this.difficulty].drawNameEntry(g, 36, 90, 6, 20);
                return;
            }
            if (this.state == 8) { drawHighScores(g); return; }
            if (this.state == 9) { drawAbout(g); return; }
            if (this.state == 10) { drawHelp(g); return; }
            if (this.state == 14) { drawPauseMenu(g); }
        }
    }

    /**
     * Draws a game frame and runs the collisions that happen while drawing.
     * Returns true when the game ended during this frame.
     */
    private boolean drawPlay(GfxContext g) {
        // Paint order: map, shadow, enemies, boss kind 1 and ground objects, drops, missile,
        // laser, score texts, milestone, ship, enemy shots, bullets, effects, HUD and banner.
        this.level.paint(g);

        // ship shadow
        int shadowX = this.shipX >> 8;
        if ((this.tick & 1) == 0) shadowX += 20; else shadowX += 21;

        g.setClipRect(0, 0, 176, 220);
        // While invulnerable, shadow and ship show only on frames where bit 1 of the timer is set,
        // and only after the first 16 frames.
        if (this.invulnerableTimer >= 0) {
            if ((this.invulnerableTimer & 2) != 0 && this.invulnerableTimer < 48) {
                g.drawImage(this.shadowImage, shadowX, this.shipY + 11);
            }
        } else {
            g.drawImage(this.shadowImage, shadowX, this.shipY + 11);
        }

        int localX = this.level.getPixelX();
        int localY = this.level.getPixelY();

        g.setRgbColor(255, 255, 255);

        int end = this.lastActive;
        int blink = 0;
        // blink alternates every two frames and stays 0 while the quit prompt is shown.
        if (!this.quitConfirm) blink = this.tick >> 1 & 1;
        if (end > this.enemyCount) end = this.enemyCount;

        drawEnemies(g, localX, localY, end);

        // boss 1, ground objects and ramming enemies
        for (int i = this.firstActive; i < end; i++) {
            if (this.enemyStep[i] == -1) continue;
            byte type = this.enemyType[i];
            short kind = this.enemyKind[type];
            int y = this.enemyBaseY[i] + (this.enemyPosY[i] >> 4);
            if (kind >= 20) y -= localY;
            int top = -150;
            if (kind <= 2) top = -170;
            if (y < top || y >= 220) continue;

            int x = this.enemyBaseX[i] + (this.enemyPosX[i] >> 4) - localX;
            switch (kind) {
                // Boss kind 1 picks a body frame from its destroyed lower turrets (bit 0 left, bit
                // 1 right) and overlays damaged upper parts. Once beaten it shows frame 4 and,
                // until bossPhase 100, spawns a puff at a random spot each frame.
                case 1: {
                    if (this.bossPhase == 0) {
                        int parts = 0;
                        if (this.leftTurretHp <= 0) parts = 1;
                        if (this.rightTurretHp <= 0) parts |= 2;
                        drawSpriteFrames(this.bgImage, g, 524, parts, x, y);
                        if (this.rearTurretHp <= 0) drawSpriteFrames(this.bgImage, g, 807, 2, x, y);
                        if (this.wingHp <= 0) drawSpriteFrames(this.bgImage, g, 807, 0, x, y);
                        if (this.bellyHp <= 0) drawSpriteFrames(this.bgImage, g, 807, 1, x, y);
                    } else {
                        drawSpriteFrames(this.bgImage, g, 524, 4, x, y);
                        if (this.bossPhase < 100) {
                            spawnSmallPuff(x + 10 + nextRandom(50), y + nextRandom(50));
                        }
                    }
                    // Turrets face the ship: directionOf on the turret-to-ship vector, rotated by
                    // -2 & 7 into the turret sheet's frame order. Only the upper three are drawn
                    // after lowerTurretsDown, and only the lower pair before.
                    if (this.lowerTurretsDown) {
                        int wingDx = x + 39 - (this.shipX >> 8);
                        int upperDy = y - this.shipY - 44;
                        if (this.wingHp > 0) {
                            drawSpriteFrames(this.turretImage, g, 2059, directionOf(wingDx, upperDy) - 2 & 7, x + 40, y + 44);
                        }
                        int rearDx = x + 118 - (this.shipX >> 8);
                        if (this.rearTurretHp > 0) {
                            drawSpriteFrames(this.turretImage, g, 2059, directionOf(rearDx, upperDy) - 2 & 7, x + 119, y + 44);
                        }
                        int bellyDx = x + 80 - (this.shipX >> 8);
                        int bellyDy = y - this.shipY - 51;
                        if (this.bellyHp > 0) {
                            drawSpriteFrames(this.turretImage, g, 2059, directionOf(bellyDx, bellyDy) - 2 & 7, x + 80, y + 51);
                        }
                        break;
                    }
                    int leftDx = x + 65 - (this.shipX >> 8);
                    int lowerDy = y + 123 - this.shipY;
                    if (this.leftTurretHp > 0) {
                        drawSpriteFrames(this.turretImage, g, 2059, directionOf(leftDx, lowerDy) - 2 & 7, x + 65, y + 123);
                    }
                    int rightDx = x + 93 - (this.shipX >> 8);
                    if (this.rightTurretHp > 0) {
                        drawSpriteFrames(this.turretImage, g, 2059, directionOf(rightDx, lowerDy) - 2 & 7, x + 93, y + 123);
                    }
                    break;
                }
                case 5:
                    if (!this.enemyDead[i]) {
                        g.setClipRect(0, 0, 176, 220);
                        g.drawImage(this.groundImage, x, y);
                    }
                    break;
                case 11:
                    if (!this.enemyDead[i]) {
                        drawSpriteFrames(this.shieldSheet, g, 2204, enemyFrameIndex(i), x, y);
                        // Ramming is tested during drawing; if the last life is lost, the rest of
                        // the frame is not drawn.
                        if (checkPlayerHit(i, x, y)) return true;
                    }
                    break;
                case 13:
                    if (!this.enemyDead[i]) {
                        drawSpriteFrames(this.shieldSheet2, g, 2301, enemyFrameIndex(i), x, y);
                        if (checkPlayerHit(i, x, y)) return true;
                    }
                    break;
                case 14:
                    if (!this.enemyDead[i]) {
                        drawSpriteFrames(this.spriteSheetB, g, 1433, blink, x - 4, y - 4);
                        if (checkPlayerHit(i, x, y)) return true;
                    }
                    break;
                default:
                    break;
            }
            this.enemyHit[i] = false;
        }

        // shipX here is the ship's screen x plus 6, the point that drops and pickups are tested
        // against.
        int shipX = this.shipX >> 8;
        int shipTop = this.shipY;
        shipX += 6;
        drawCoins(g, shipX, localX, localY, shipTop);

        // weapon upgrade drops
        for (int i = 0; i < 6; i++) {
            if (this.upgradeKind[i] == -1) continue;
            int sx = this.upgradeX[i] - localX;
            int sy = this.upgradeY[i] - localY;
            if (this.upgradeKind[i] == 1) {
                drawSpriteFrames(this.spriteSheetA, g, 2495, this.upgradeFrame[i], sx, sy);
            } else {
                drawSpriteFrames(this.spriteSheetA, g, 2398, this.upgradeFrame[i], sx, sy);
            }
            // The frame advances even for drops collected or leaving the screen this frame.
            this.upgradeFrame[i] = (byte) (this.upgradeFrame[i] + 1 & 7);

            // A drop leaving the bottom is freed. Collection needs both axes within 14 px of the
            // ship point shifted by 2.
            if (sy > 220) {
                this.upgradeKind[i] = -1;
                continue;
            }
            if (Math.abs(sx - shipX - 2) >= 14) continue;
            if (Math.abs(sy - shipTop - 2) >= 14) continue;

            // kind 1 raises the single gun up to level 4, kind 0 the double gun 5..9
            if (this.upgradeKind[i] == 1) {
                // Example: level 3 with kind 1 reaches 4 and stays there; level 2 with kind 0
                // jumps straight to 5; level 9 stays at 9.
                this.weaponLevel++;
                if (this.weaponLevel > 4) this.weaponLevel = 4;
            } else {
                this.weaponLevel++;
                if (this.weaponLevel > 9) this.weaponLevel = 9;
                else if (this.weaponLevel < 5) this.weaponLevel = 5;
            }
            // Each upgrade adds 50 points without a floating text.
            this.score += 50;
            this.upgradeKind[i] = -1;
        }

        drawPickups(g, shipX, localX, localY, shipTop);
        if (this.missilePickup) {
            drawMissilePickup(g, shipX, localX, localY, shipTop);
        }
        // The missile is moved here during drawing, and updateEnemies tests it for hits on the
        // next update. homingActive is only cleared when a new game starts, so missiles carry over
        // between stages.
        if (this.homingActive) {
            updateHoming(localX, localY, end);
        }
        if (this.laserPickup) {
            drawLaserPickup(g, shipX, localX, localY, shipTop);
        }
        if (this.laserCharge > 0 && this.laserTimer > 0) {
            drawLaser(g, shipTop);
        }
        drawPopups(g, localX, localY);
        drawMilestone(g);

        // ship, blinking while invulnerable
        if (this.invulnerableTimer >= 0) {
            this.invulnerableTimer--;
            if ((this.invulnerableTimer & 2) != 0 && this.invulnerableTimer < 48) {
                drawSpriteFrames(this.shipImage, g, this.shipEntry, this.shipDir, this.shipX >> 8, this.shipY);
                // While the ship is visible and invulnerable, a centred message from the text
                // table blinks with it.
                this.textFont.drawString(176 - this.textFont.measureWidth(this.strings[5]) >> 1, 105, this.strings[5], g);
            }
        } else {
            drawSpriteFrames(this.shipImage, g, this.shipEntry, this.shipDir, this.shipX >> 8, this.shipY);
        }

        if (!this.quitConfirm) {
            // Shots are moved and tested only outside the quit confirmation. A true return means the
            // last life was lost and state 11 was already entered.
            if (drawShots(g, shipX, localX, localY, shipTop, (this.tick >> 1) % 3, this.tick >> 1 & 1, 56320)) {
                return true;
            }
            drawBullets(g, localX);
        }
        // Effects, HUD and banner are drawn in every case; drawEffects freezes its animations
        // while the quit prompt is shown.
        drawEffects(g, localX, localY);
        drawHud(g);
        drawLevelBanner(g);
        return false;
    }

    /** Moves and draws the enemy shots and tests them against the ship. */
    private boolean drawShots(GfxContext g, int shipX, int localX, int localY, int shipTop,
                              int frame, int blink, int maxY) {
        // Shots move before they are drawn, in world 8.8 coordinates, and the screen position
        // subtracts the scroll.
        for (int i = 0; i < 64; i++) {
            if (this.shotKind[i] == -1) continue;
            // A type 5 shot moving straight up at 550 is turned into an up-right diagonal of 412
            // per axis.
            if (this.shotKind[i] == 5 && this.shotVelX[i] == 0 && this.shotVelY[i] == -550) {
                this.shotVelX[i] = 412;
                this.shotVelY[i] = -412;
            }
            this.shotX[i] += this.shotVelX[i];
            this.shotY[i] += this.shotVelY[i];
            int sx = (this.shotX[i] >> 8) - localX;
            int sy = (this.shotY[i] >> 8) - localY;
            int kind = this.shotKind[i];
            // Sprite per shot type: aimed types cycle three frames, patterned types blink between
            // two, and type 7 picks its animation row by direction.
            switch (kind) {
                case 0:
                case 1:
                    drawSpriteFrames(this.spriteSheetA, g, 1677, frame, sx, sy);
                    break;
                case 2:
                    drawSpriteFrames(this.spriteSheetA, g, 1677, 3 + blink, sx, sy);
                    break;
                case 3:
                case 4:
                case 5:
                    drawSpriteFrames(this.spriteSheetA, g, 1677, 5 + blink, sx, sy);
                    break;
                case 6:
                    drawSpriteFrames(this.spriteSheetA, g, 1677, 7, sx, sy);
                    break;
                case 7:
                    if (this.shotVelX[i] < 0) {
                        drawSpriteFrames(this.spriteSheetB, g, 1458, 0 + (this.tick & 3), sx, sy);
                        break;
                    }
                    drawSpriteFrames(this.spriteSheetB, g, 1458, 4 + (this.tick & 3), sx, sy);
                    break;
                default:
                    break;
            }
            // Shots above the screen or below maxY are freed; the hit test below applies only to
            // shots still on screen.
            if (sy < 0) {
                this.shotKind[i] = -1;
            } else if (sy > maxY) {
                this.shotKind[i] = -1;
            } else if (Math.abs(sx - shipX) < 11 && Math.abs(sy - shipTop) < 11 && this.invulnerableTimer < 0) {
                this.shotKind[i] = -1;
                spawnFlash(sx - 2, sy - 4);
                if (this.invulnerableTimer < 0) {
                    this.health -= this.shotDamage[kind];
                }
                if (this.health <= 0) {
                    spawnTinyPuff(sx - 22, sy);
                    spawnTinyPuff(sx - 17, sy - 15);
                    this.lives--;
                    if (this.lives < 0) {
                        this.health = 0;
                        this.lives = 0;
                        setState(11);
                        return true;
                    }
                    this.health = this.healthMax;
                    this.invulnerableTimer = 64;
                }
            }
        }
        return false;
    }

    /** Stage banner while the stage starts, or the quit confirmation. */
    private void drawLevelBanner(GfxContext g) {
        // During the 30 intro frames a blue band covers the middle with height 220 × remaining /
        // 15, so it fills the screen until tick 15 and then closes. From tick 10 the two text
        // lines slide apart 10 px per frame.
        if (this.tick < 30) {
            int remaining = 30 - this.tick;
            int height = 220 * remaining / 15;
            g.setClipRect(0, 0, 176, 220);
            g.setColor(0x042C69);
            g.fillRect(0, 110 - (height >> 1), 176, height);
            int slide = 20 - remaining;
            if (slide < 0) slide = 0;
            int offset = slide * 10;
            this.textFont.drawString(70 - offset, 98, this.strings[6] + Integer.toString(this.stage + 1), g);
            // The second line names the difficulty, or shows a special text on the last stage.
            if (this.stage < 5) {
                this.textFont.drawString(31 + offset, 110, this.strings[7 + this.difficulty], g);
            } else {
                int x = getWidth() - this.textFont.measureWidth(this.strings[71]) >> 1;
                this.textFont.drawString(x, 110, this.strings[71], g);
            }
            // At tick 0, while waiting for the first press, a prompt is shown at the bottom.
            if (this.tick == 0) {
                this.textFont.drawString(3, 210, this.strings[38], g);
            }
            return;
        }
        if (this.quitConfirm) {
            g.setClipRect(0, 0, 176, 220);
            g.setColor(0x042C69);
            g.fillRect(0, 0, 176, 220);
            this.textFont.drawString(63, 106, this.strings[39], g);
            this.textFont.drawString(5, 210, this.strings[40], g);
            this.textFont.drawString(161, 210, this.strings[41], g);
        }
    }

    /** Lives, health bar, laser energy, hit rate and score. */
    private void drawHud(GfxContext g) {
        // The HUD sheet is drawn several times through different clips, each shifting the sheet so
        // one region shows: the panel, the health bar, the right panel and the laser indicator and
        // bar.
        g.setClipRect(1, 1, 58, 20);
        g.drawImage(this.hudImage, 1, 1);
        this.textFont.drawString(2, 2, Integer.toString(this.lives), g);
        // Health bar width is 42 × health / healthMax; example: 8 of 16 shows 21 px.
        g.setClipRect(10, 12, 42 * this.health / this.healthMax, 4);
        g.drawImage(this.hudImage, 10, -8);
        g.setClipRect(134, 1, 42, 18);
        g.drawImage(this.hudImage, 76, 1);
        // While any laser charge is left, an indicator flashes on 3 of every 8 frames.
        if (this.laserCharge > 0 && (this.tick & 7) < 3) {
            g.setClipRect(130, 3, 22, 10);
            g.drawImage(this.hudImage, 72, -16);
        }
        // Laser bar width is 16 × charge / 256, anchored on the right: full charge shows 16 px and
        // 128 shows 8 px.
        int bar = 16 * this.laserCharge >> 8;
        g.setClipRect(141 + (16 - bar), 12, bar, 4);
        g.drawImage(this.hudImage, 56, -8);
        int percent = 100 * this.hits / this.totalEnemyHp;
        if (percent > 100) percent = 100;
        this.percentText = "%" + Integer.toString(percent);
        // A one-digit percentage is drawn 2 px further right than longer ones.
        if (this.percentText.length() == 2) {
            this.textFont.drawString(162, 2, this.percentText, g);
        } else {
            this.textFont.drawString(160, 2, this.percentText, g);
        }
        g.setClipRect(0, 0, 176, 220);
        String scoreText = Integer.toString(this.score);
        this.textFont.drawString(176 - this.textFont.measureWidth(scoreText) >> 1, 2, scoreText, g);
    }

    /** Explosions, hit flashes and missile trail. */
    private void drawEffects(GfxContext g, int localX, int localY) {
        for (int i = 0; i < 6; i++) {
            // -10 marks a free slot. Other negative values count up to 0 as a start delay. Frames
            // are skipped while the quit confirmation is shown, so effects freeze.
            if (this.puffFrame[i] == -10) continue;
            if (this.puffFrame[i] >= 0) {
                drawSpriteFrames(this.smokeImage, g, 1774, this.puffFrame[i], this.puffX[i] - localX, this.puffY[i] - localY);
            }
            if (!this.quitConfirm) {
                this.puffFrame[i]++;
                if (this.puffFrame[i] >= 13) this.puffFrame[i] = -10;
            }
        }
        // Flashes and trails play 7 frames (0..6) of the same sheet, while puffs play 13 of the
        // smoke sheet.
        for (int i = 0; i < 6; i++) {
            if (this.flashFrame[i] == -10) continue;
            if (this.flashFrame[i] >= 0) {
                drawSpriteFrames(this.explosionSheet, g, 439, this.flashFrame[i], this.flashX[i] - localX, this.flashY[i] - localY);
            }
            if (!this.quitConfirm) {
                this.flashFrame[i]++;
                if (this.flashFrame[i] >= 7) this.flashFrame[i] = -10;
            }
        }
        for (int i = 0; i < 6; i++) {
            if (this.trailFrame[i] == -10) continue;
            if (this.trailFrame[i] >= 0) {
                drawSpriteFrames(this.explosionSheet, g, 439, this.trailFrame[i], this.trailX[i] - localX, this.trailY[i] - localY);
            }
            if (!this.quitConfirm) {
                this.trailFrame[i]++;
                if (this.trailFrame[i] >= 7) this.trailFrame[i] = -10;
            }
        }
    }

    /** Draws and moves the player bullets. */
    private void drawBullets(GfxContext g, int localX) {
        // Bullets are drawn, then moved up 12 px plus their frame number (frame - 4 above 5).
        // Example: frame 3 moves 15 px per frame. A bullet is freed once above -10.
        for (int i = 0; i < 16; i++) {
            if (this.bulletFrame[i] == -1) continue;
            drawSpriteFrames(this.spriteSheetA, g, 1604, this.bulletFrame[i], this.bulletX[i] - localX, this.bulletY[i]);
            this.bulletY[i] -= 12;
            if (this.bulletFrame[i] <= 5) {
                this.bulletY[i] -= this.bulletFrame[i];
            } else {
                this.bulletY[i] -= this.bulletFrame[i] - 4;
            }
            if (this.bulletY[i] < -10) {
                this.bulletFrame[i] = -1;
            }
        }
    }

    /** Draws the flying enemies and boss 0. */
    private void drawEnemies(GfxContext g, int localX, int localY, int end) {
        // Draws kind 0 and the flying and ground kinds; kinds 1, 5, 11, 13 and 14 are drawn in
        // drawPlay's second loop. Dead kinds 20..33 stay on the map as their wreck frame, frame 1.
        for (int i = this.firstActive; i < end; i++) {
            if (this.enemyStep[i] == -1) continue;

            byte type = this.enemyType[i];
            short kind = this.enemyKind[type];

            int y = this.enemyBaseY[i] + (this.enemyPosY[i] >> 4);
            if (kind >= 20) y -= localY;
            int top = -150;
            if (kind <= 2) top = -170;

            if (y < top || y >= 220) continue;

            int x = this.enemyBaseX[i] + (this.enemyPosX[i] >> 4) - localX;
            int dx = x - (this.shipX >> 8);
            int dy = y - this.shipY;

            switch (kind) {
                // Kind 0's body frame is a bitmask of destroyed turrets (1 left, 2 right, 4 rear).
                // After bossPhase starts it shows 7 only if the body is dead, and puffs every
                // other frame until bossPhase 100.
                case 0: {
                    int parts = 0;
                    if (this.bossPhase == 0) {
                        if (this.leftTurretHp <= 0) parts = 1;
                        if (this.rightTurretHp <= 0) parts |= 2;
                        if (this.rearTurretHp <= 0) parts |= 4;
                    } else {
                        if (this.enemyDead[this.lastBossIndex]) parts = 7;
                        if ((this.tick & 1) == 0 && this.bossPhase < 100 && this.enemyDead[this.lastBossIndex]) {
                            spawnSmallPuff(x + nextRandom(20), y + nextRandom(90));
                        }
                    }
                    drawSpriteFrames(this.bgImage, g, 850, parts, x, y);

                    // turrets aim at the ship
                    int leftDx = x - 4 - (this.shipX >> 8);
                    int lowerDy = y - this.shipY + 70;
                    if (this.leftTurretHp > 0) {
                        drawSpriteFrames(this.turretImage, g, 2059,
                            directionOf(leftDx, lowerDy) - 2 & 7, x - 4, y + 70);
                    }
                    int rightDx = x + 19 - (this.shipX >> 8);
                    if (this.rightTurretHp > 0) {
                        drawSpriteFrames(this.turretImage, g, 2059,
                            directionOf(rightDx, lowerDy) - 2 & 7, x + 19, y + 70);
                    }
                    int rearDx = x + 4 - (this.shipX >> 8);
                    int rearDy = y - this.shipY + 41;
                    if (this.rearTurretHp > 0) {
                        drawSpriteFrames(this.spriteSheetB, g, 1937,
                            directionOf(rearDx, rearDy) - 2 & 7, x + 1, y + 41);
                    }
                    break;
                }

                case 15:
                case 16:
                case 17:
                    if (!this.enemyDead[i]) {
                        drawSpriteFrames(this.spriteSheetC, g, 208, enemyFrameIndex(i), x, y);
                        if (this.enemyHit[i]) {
                            g.setClipRect(0, 0, 176, 220);
                            g.drawRoundedRect(x, y, 18, 18, 30, 30);
                        }
                    }
                    break;

                // Ground kinds draw a base plus a turret turned toward the ship; the rounded
                // rectangle outlines one hit this frame.
                case 20:
                    if (!this.enemyDead[i]) {
                        drawSpriteFrames(this.spriteSheetA, g, 1370, 0, x, y);
                        drawSpriteFrames(this.turretImage, g, 2059,
                            directionOf(dx, dy) - 2 & 7, x + 8, y);
                        if (this.enemyHit[i]) {
                            g.setClipRect(0, 0, 176, 220);
                            g.drawRoundedRect(x, y + 1, 43, 13, 10, 10);
                        }
                    } else {
                        drawSpriteFrames(this.spriteSheetA, g, 1370, 1, x, y);
                    }
                    break;

                case 21:
                    if (!this.enemyDead[i]) {
                        drawSpriteFrames(this.spriteSheetA, g, 1345, 0, x, y);
                        drawSpriteFrames(this.turretImage, g, 2059,
                            directionOf(dx, dy) - 2 & 7, x + 2, y + 22);
                        if (this.enemyHit[i]) {
                            g.setClipRect(0, 0, 176, 220);
                            g.drawRoundedRect(x, y + 2, 13, 43, 30, 30);
                        }
                    } else {
                        drawSpriteFrames(this.spriteSheetA, g, 1345, 1, x, y);
                    }
                    break;

                case 22:
                    if (!this.enemyDead[i]) {
                        drawSpriteFrames(this.spriteSheetA, g, 1395, 0, x, y);
                        drawSpriteFrames(this.turretImage, g, 2059,
                            directionOf(dx, dy) - 2 & 7, x + 11, y + 7);
                        if (this.enemyHit[i]) {
                            g.setClipRect(0, 0, 176, 220);
                            g.drawRoundedRect(x, y + 4, 27, 17, 10, 10);
                        }
                    } else {
                        drawSpriteFrames(this.spriteSheetA, g, 1395, 1, x, y);
                    }
                    break;

                case 30:
                    if (!this.enemyDead[i]) {
                        drawSpriteFrames(this.spriteSheetA, g, 2034, 0, x, y);
                        drawSpriteFrames(this.spriteSheetB, g, 1937,
                            directionOf(dx, dy) - 2 & 7, x + 2, y);
                        if (this.enemyHit[i]) {
                            g.setClipRect(0, 0, 176, 220);
                            g.drawRoundedRect(x, y, 26, 25, 20, 20);
                        }
                    } else {
                        drawSpriteFrames(this.spriteSheetA, g, 2034, 1, x, y);
                    }
                    break;

                case 32:
                    if (!this.enemyDead[i]) {
                        drawSpriteFrames(this.spriteSheetA, g, 1295, 0, x, y);
                        drawSpriteFrames(this.turretImage, g, 2059,
                            directionOf(dx, dy) - 2 & 7, x + 10, y + 20);
                        if (this.enemyHit[i]) {
                            g.setClipRect(0, 0, 176, 220);
                            g.drawRoundedRect(x, y, 30, 46, 20, 20);
                        }
                    } else {
                        drawSpriteFrames(this.spriteSheetA, g, 1295, 1, x, y);
                    }
                    break;

                case 33:
                    if (!this.enemyDead[i]) {
                        drawSpriteFrames(this.spriteSheetB, g, 1320, 0, x, y);
                        if (this.enemyHit[i]) {
                            g.setClipRect(0, 0, 176, 220);
                            g.drawRoundedRect(x, y, 30, 28, 20, 20);
                        }
                    } else {
                        drawSpriteFrames(this.spriteSheetB, g, 1320, 1, x, y);
                    }
                    break;

                default:
                    break;
            }

            this.enemyHit[i] = false;
        }
    }

    /** Blinking milestone text at the bottom of the screen. */
    private void drawMilestone(GfxContext g) {
        // The text blinks on 3 of every 8 frames while milestoneY falls 8 per frame from 176;
        // after 35 frames it passes -100 and the text is cleared. The text itself is always drawn
        // at y 195.
        if (this.milestoneIndex == -1) return;

        g.setClipRect(0, 0, 176, 220);

        if ((this.tick & 7) < 3) {
            // Milestones 0, 1 and 3..6 use texts 12..17 and milestone 2 uses text 67.
            switch (this.milestoneIndex) {
                case 0:
                    drawBigText(g, this.strings[12], 176 - this.titleFont.measureWidth(this.strings[12]) >> 1, 195);
                    break;
                case 1:
                    drawBigText(g, this.strings[13], 176 - this.titleFont.measureWidth(this.strings[13]) >> 1, 195);
                    break;
                case 2:
                    drawBigText(g, this.strings[67], 176 - this.titleFont.measureWidth(this.strings[67]) >> 1, 195);
                    break;
                case 3:
                    drawBigText(g, this.strings[14], 176 - this.titleFont.measureWidth(this.strings[14]) >> 1, 195);
                    break;
                case 4:
                    drawBigText(g, this.strings[15], 176 - this.titleFont.measureWidth(this.strings[15]) >> 1, 195);
                    break;
                case 5:
                    drawBigText(g, this.strings[16], 176 - this.titleFont.measureWidth(this.strings[16]) >> 1, 195);
                    break;
                case 6:
                    drawBigText(g, this.strings[17], 176 - this.titleFont.measureWidth(this.strings[17]) >> 1, 195);
                    break;
                default:
                    break;
            }
        }

        this.milestoneY -= 8;
        if (this.milestoneY < -100) {
            this.milestoneIndex = -1;
        }
    }

    /** Floating score texts. */
    private void drawPopups(GfxContext g, int localX, int localY) {
        for (int i = 0; i < 6; i++) {
            // Each popup moves and draws for 7 frames, timer 6 down to 0; values of 0 and above
            // get a plus sign.
            if (this.popupTimer[i] >= 0) {
                this.popupTimer[i]--;
                this.popupX[i] += this.popupVelX[i];
                this.popupY[i] += this.popupVelY[i];

                if (this.popupValue[i] >= 0) {
                    this.textFont.drawString((this.popupX[i] >> 8) - localX,
                        (this.popupY[i] >> 8) - localY,
                        "+" + Integer.toString(this.popupValue[i]), g);
                } else {
                    this.textFont.drawString((this.popupX[i] >> 8) - localX,
                        (this.popupY[i] >> 8) - localY,
                        Integer.toString(this.popupValue[i]), g);
                }
            }
        }
    }

    /** Laser beam from the ship to the top of the screen. */
    private void drawLaser(GfxContext g, int shipTop) {
        // The beam sprite, bullet frame 5, repeats every 20 px from 16 px above the ship to the
        // top; updateEnemies tests hits every 8 px.
        int ox = (this.shipX >> 8) + 8;
        for (int y = shipTop - 16; y > -20; y -= 20) {
            this.drawSpriteFrames(this.spriteSheetA, g, 1604, 5, ox, y);
        }
    }

    /** Laser pickup; collecting it fills the laser energy. */
    private void drawLaserPickup(GfxContext g, int shipX, int localX, int localY, int shipTop) {
        // The pickup is drawn and animated before the leave and pickup checks. Collecting it
        // refills the charge to 256 and clears laserTimer so the next fire press starts a burst.
        int screenX = this.laserX - localX;
        int screenY = this.laserY - localY;
        this.drawSpriteFrames(this.spriteSheetC, g, 111, this.laserFrame, screenX, screenY);
        this.laserFrame++;
        if (this.laserFrame >= 8) this.laserFrame = 0;

        if (screenY > 220) {
            this.laserPickup = false;
            return;
        }

        if (Math.abs(screenX - shipX) < 11 && Math.abs(screenY - shipTop) < 11) {
            this.laserPickup = false;
            this.laserCharge = 256;
            this.laserTimer = 0;
        }
    }

    /**
     * Homing missiles: one is launched 40 frames after the previous one ended
     * and steers toward an enemy on screen for up to 50 frames.
     */
    private void updateHoming(int localX, int localY, int end) {
        // The timer runs only outside the quit prompt. With no missile flying it counts past 40,
        // then launches one from the ship's nose moving 5 px per frame upward with a random
        // sideways drift.
        if (!this.quitConfirm) this.missileTimer++;

        if (!this.missileFlying) {
            if (this.missileTimer > 40) {
                this.missileFlying = true;
                this.missileX = (this.shipX >> 8) + 9 + this.level.getPixelX();
                this.missileY = this.shipY - 4;
                this.missileVelY = -5;
                this.missileVelX = 4 - nextRandom(8);
                this.missileTimer = 0;
                this.missileTarget = findNextEnemy();
                // Inertia 230 of 256 keeps most of the current heading. It falls 4 per frame to
                // 120, so the missile turns harder the longer it flies.
                this.missileInertia = 230;
            }
            return;
        }

        // A missile lives for up to 50 frames, then the launch timer restarts.
        if (this.missileTimer > 50) {
            this.missileFlying = false;
            this.missileTimer = 0;
            return;
        }

        // Missile x is in world space and y in screen space, like the player bullets.
        int sx = this.missileX + 4 - localX;
        int sy = this.missileY;

        if (!this.quitConfirm) {
            if (this.missileTarget < end && !this.enemyDead[this.missileTarget]
                && this.enemyStep[this.missileTarget] != -1) {
                // re-aim every other frame, blending the old heading with the new one
                if ((this.missileTimer & 1) == 1) {
                    byte type = this.enemyType[this.missileTarget];
                    short kind = this.enemyKind[type];
                    // The aim point is the target's centre, found from its stored hit-box size.
                    int ty = this.enemyBaseY[this.missileTarget]
                        + (this.enemyPosY[this.missileTarget] >> 4)
                        + (this.enemyH[this.missileTarget] >> 1);
                    if (kind >= 20) ty -= localY;
                    int tx = this.enemyBaseX[this.missileTarget]
                        + (this.enemyPosX[this.missileTarget] >> 4) - localX
                        + (this.enemyW[this.missileTarget] >> 1);
                    int dx = tx - sx;
                    int dy = ty - sy;
                    int scale = IntMath.sqrt(dx * dx + dy * dy);
                    // 2815 / length scales the vector to about 11 px in 8 fractional bits, less
                    // after truncation: a target 100 px off at (60, 80) gives scale 28 and an aim
                    // of (6, 8).
                    if (scale != 0) scale = 2815 / scale;
                    int aimX = dx * scale >> 8;
                    int aimY = dy * scale >> 8;
                    // New velocity = (old × inertia + aim × (256 - inertia)) >> 8. Example: old
                    // (0, -5), aim (6, 8) and inertia 230 give x = 156 >> 8 = 0 and y = (-1150 +
                    // 208) >> 8 = -4.
                    this.missileVelX = this.missileVelX * this.missileInertia + aimX * (256 - this.missileInertia) >> 8;
                    this.missileVelY = this.missileVelY * this.missileInertia + aimY * (256 - this.missileInertia) >> 8;
                }
                this.missileInertia -= 4;
                if (this.missileInertia < 120) this.missileInertia = 120;
                spawnTrail(this.missileX - localX, this.missileY);
            } else {
                // When the target is dead, not started or outside the window, a new one is picked
                // and the missile keeps its velocity.
                this.missileTarget = findNextEnemy();
            }
            this.missileX += this.missileVelX;
            this.missileY += this.missileVelY;
        }
    }

    /** Homing-missile pickup. */
    private void drawMissilePickup(GfxContext g, int shipX, int localX, int localY, int shipTop) {
        // The pickup is drawn and animated before the leave and pickup checks.
        int screenX = this.missileX - localX;
        int screenY = this.missileY - localY;
        this.drawSpriteFrames(this.spriteSheetA, g, 305, this.missileFrame, screenX, screenY);
        this.missileFrame++;
        if (this.missileFrame >= 8) this.missileFrame = 0;

        if (screenY > 220) { this.missilePickup = false; return; }

        // Collecting turns on homing missiles; the first launch follows 41 frames later.
        if (Math.abs(screenX - shipX) < 11 && Math.abs(screenY - shipTop) < 11) {
            this.missilePickup = false;
            this.homingActive = true;
            this.missileTimer = 0;
        }
    }

    /** Health pickups; each restores 3 health. */
    private void drawPickups(GfxContext g, int shipX, int localX, int localY, int shipTop) {
        // Health pickups need both axes within 7 px, a tighter test than coins and upgrades use.
        for (int i = 0; i < 4; i++) {
            if (!this.pickupActive[i]) continue;
            int screenX = this.pickupX[i] - localX;
            int screenY = this.pickupY[i] - localY;
            this.drawSpriteFrames(this.spriteSheetC, g, 402, this.pickupFrame[i], screenX, screenY);
            this.pickupFrame[i] = this.pickupFrame[i] + 1;
            if (this.pickupFrame[i] >= 3) this.pickupFrame[i] = 0;

            if (screenY > 220) { this.pickupActive[i] = false; continue; }

            if (Math.abs(screenX - shipX) < 7 && Math.abs(screenY - shipTop) < 7) {
                this.pickupActive[i] = false;
                this.health += 3;
                if (this.health >= this.healthMax) this.health = this.healthMax;
            }
        }
    }

    /** Coins; each collected one counts for the stage bonus. */
    private void drawCoins(GfxContext g, int shipX, int localX, int localY, int shipTop) {
        // Coins cycle frames 0..2 and are freed on leaving the bottom; each collected coin is
        // worth 50 at stage end.
        for (int i = 0; i < 8; i++) {
            if (this.coinFrame[i] == -1) continue;

            int screenX = this.coinX[i] - localX;
            int screenY = this.coinY[i] - localY;
            this.drawSpriteFrames(this.spriteSheetA, g, 1555, this.coinFrame[i], screenX, screenY);
            this.coinFrame[i]++;
            if (this.coinFrame[i] > 2) this.coinFrame[i] = 0;
            if (screenY > 220) {
                this.coinFrame[i] = -1;
                continue;
            }

            if (Math.abs(screenX - shipX - 2) >= 14) continue;
            if (Math.abs(screenY - shipTop - 2) >= 14) continue;

            this.coinFrame[i] = -1;
            this.coinsCollected++;
        }
    }

    /** Pause menu, opening from the middle of the screen. */
    private void drawPauseMenu(GfxContext g) {
        // The blue panel opens 5 px per frame on each side of the middle. The map is repainted
        // behind it until tick × 5 passes 110 (tick 23), and only then is input accepted.
        int half = this.tick * 5;
        if (half > 110) {
            half = 110;
            this.canContinue = true;
        } else {
            this.level.paint(g);
            this.canContinue = false;
        }

        g.setClipRect(0, 110 - half, 176, half << 1);
        g.setColor(0x042C69);
        g.fillRect(0, 110 - half, 176, half << 1);
        g.setClipRect(0, 0, 176, 220);

        this.menuLabels[0] = this.strings[72];
        // The second entry shows the current sound setting, matching the texts the main menu uses.
        if (this.soundOn) this.menuLabels[1] = this.strings[20];
        else this.menuLabels[1] = this.strings[21];
        this.menuLabels[2] = this.strings[73];
        int y = 98;
        for (int i = 0; i < 3; i++) {
            int x = 176 - this.textFont.measureWidth(this.menuLabels[i]) >> 1;
            // The entry under the cursor is hidden on 2 of every 4 frames.
            if (i != this.menuCursor || (this.tick & 3) <= 1) {
                this.textFont.drawString(x, y, this.menuLabels[i], g);
            }
            y += 8;
        }

        this.textFont.drawString(5, 210, this.strings[74], g);
        this.textFont.drawString(171 - this.textFont.measureWidth(this.strings[75]), 210,
            this.strings[75], g);
    }

    /** Help page: the pickups with their descriptions. */
    private void drawHelp(GfxContext g) {
        // Each pickup sprite animates with its own counter borrowed from bulletFrame, which
        // setState zeroes for the info pages; the cycle lengths match those used in play.
        this.titleFont.drawString(10, 10, this.strings[23], g);
        this.textFont.drawString(84, 40, this.strings[56], g);
        this.drawSpriteFrames(this.bgImage, g, 1555, this.bulletFrame[0], 47, 40);
        this.bulletFrame[0]++;
        if (this.bulletFrame[0] > 2) this.bulletFrame[0] = 0;
        this.textFont.drawString(84, 70, this.strings[57], g);
        this.drawSpriteFrames(this.spriteSheetA, g, 2495, this.bulletFrame[1], 39, 67);
        this.bulletFrame[1] = this.bulletFrame[1] + 1 & 7;
        this.textFont.drawString(84, 100, this.strings[58], g);
        this.drawSpriteFrames(this.spriteSheetA, g, 2398, this.bulletFrame[2], 39, 97);
        this.bulletFrame[2] = this.bulletFrame[2] + 1 & 7;
        this.textFont.drawString(84, 130, this.strings[68], g);
        this.drawSpriteFrames(this.spriteSheetA, g, 305, this.bulletFrame[3], 40, 125);
        this.bulletFrame[3] = this.bulletFrame[3] + 1;
        if (this.bulletFrame[3] >= 8) this.bulletFrame[3] = 0;
        this.textFont.drawString(84, 160, this.strings[69], g);
        this.drawSpriteFrames(this.spriteSheetC, g, 111, this.bulletFrame[4], 41, 156);
        this.bulletFrame[4] = this.bulletFrame[4] + 1;
        if (this.bulletFrame[4] >= 8) this.bulletFrame[4] = 0;
        this.textFont.drawString(84, 190, this.strings[59], g);
        this.drawSpriteFrames(this.spriteSheetC, g, 402, this.bulletFrame[5], 46, 188);
        this.bulletFrame[5] = this.bulletFrame[5] + 1;
        if (this.bulletFrame[5] >= 3) this.bulletFrame[5] = 0;

        this.textFont.drawString(171 - this.textFont.measureWidth(this.strings[51]), 210,
            this.strings[51], g);
    }

    /** About page: seven centred lines. */
    private void drawAbout(GfxContext g) {
        // Seven lines, texts 60..66, centred and spaced 16 px from y 46.
        int y = 54;
        y -= 8;
        for (int i = 0; i < 7; i++) {
            this.textFont.drawString(176 - this.textFont.measureWidth(this.strings[60 + i]) >> 1, y,
                this.strings[60 + i], g);
            y += 16;
        }
        this.textFont.drawString(171 - this.textFont.measureWidth(this.strings[51]), 210,
            this.strings[51], g);
    }

    /** High-score table with the selected difficulty blinking. */
    private void drawHighScores(GfxContext g) {
        // This page's tick only advances here, because updatePages does not count it.
        this.tick++;
        drawBigText(g, this.strings[19], 10, 10);
        this.highScores[this.difficulty].drawScores(this.textFont, g, 50, 20);
        this.textFont.drawString(171 - this.textFont.measureWidth(this.strings[51]), 210,
            this.strings[51], g);
        // The current difficulty's label blinks (hidden on 2 of every 4 frames). Left and right in
        // updatePages change which table is shown.
        if (this.difficulty != 0 || (this.tick & 3) <= 1)
            this.textFont.drawString(20, 39, this.strings[24], g);
        if (this.difficulty != 1 || (this.tick & 3) <= 1)
            this.textFont.drawString(68, 39, this.strings[25], g);
        if (this.difficulty != 2 || (this.tick & 3) <= 1)
            this.textFont.drawString(128, 39, this.strings[26], g);
    }

    /** Ship select: three ships with their stats, the selected one blinking. */
    private void drawShipSelect(GfxContext g) {
        drawBigText(g, this.strings[52], 10, 4);
        // Rows are 42 px apart; each shows two stat lines built from a label text plus a per-ship
        // value text.
        int y = 59;
        for (int i = 0; i < 3; i++) {
            if (i == this.selection) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x7F7F7F);
            }
            if (this.selection != i || (this.tick & 3) <= 1) {
                this.textFont.drawString(62, y, this.strings[53] + this.strings[32 + i], g);
                this.textFont.drawString(60, y + 10, this.strings[54] + this.strings[35 + i], g);
            }
            y += 42;
        }
        this.textFont.drawString(3, 210, this.strings[38], g);
        this.textFont.drawString(171 - this.textFont.measureWidth(this.strings[51]), 210,
            this.strings[51], g);
        if (this.selection == 0) {
            // The same a.dat offsets as updateShipSelect stores in shipEntry. Frame 1 is the ship
            // flying straight.
            this.drawSpriteFrames(this.shipImage, g, 74, 1, 15, 58);
        }
        if (this.selection == 1) {
            this.drawSpriteFrames(this.shipImage, g, 0, 1, 15, 100);
        }
        if (this.selection == 2) {
            this.drawSpriteFrames(this.shipImage, g, 37, 1, 15, 142);
        }
    }

    /** Difficulty select: three entries with descriptions, the selected one blinking. */
    private void drawDifficultySelect(GfxContext g) {
        this.drawBigText(g, this.strings[50], 10, 4);

        // Rows use titles 24..26 and descriptions 27..29. Easy and hard get an extra line (30,
        // 31), so they take 53 px and normal takes 43.
        int y = 43;
        for (int i = 0; i < 3; i++) {
            if (i != this.difficulty || (this.tick & 3) <= 1) {
                this.titleFont.drawString(15, y, this.strings[24 + i], g);
            }
            this.textFont.drawString(15, y + 12 + 8, this.strings[27 + i], g);
            if (i == 0) {
                this.textFont.drawString(15, y + 22 + 8, this.strings[30], g);
            }
            if (i == 2) {
                this.textFont.drawString(15, y + 22 + 8, this.strings[31], g);
            }
            if (i == 1) y += 43; else y += 53;
        }

        this.textFont.drawString(3, 210, this.strings[38], g);
        this.textFont.drawString(171 - this.textFont.measureWidth(this.strings[51]), 210,
            this.strings[51], g);
    }

    /**
     * Main menu. Item 2 shows either "sound off" or "sound on", so the label
     * index skips one of the two texts.
     */
    private void drawMainMenu(GfxContext g) {
        g.drawImage(this.bgImage, 8, 10);

        // Labels start at text 18. With sound on, items 0..4 use 18, 19, 20, 22 and 23, skipping
        // 21; with sound off, item 2 uses 21 and 20 is skipped. Item 5 uses text 49.
        int y = 85;
        int label = 0;
        int item = 0;
        while (item < 6) {
            if (item == 2 && !this.soundOn) {
                label++;
            }
            if (item != this.menuCursor || (this.tick & 3) <= 1) {
                if (item < 5) {
                    this.titleFont.drawString(15, y, this.strings[18 + label], g);
                } else {
                    this.titleFont.drawString(15, y, this.strings[49], g);
                }
            }
            if (item == 2 && this.soundOn) {
                label++;
            }
            y += 17;
            item++;
            label++;
        }

        this.textFont.drawString(14, 195, this.strings[70], g);
    }

    /** Game over. */
    private void drawGameOver(GfxContext g) {
        // The panel opens like the pause menu's, and the text appears after 30 frames.
        int half = this.tick * 5;
        if (half > 110) half = 110;
        g.setClipRect(0, 110 - half, 176, half << 1);
        g.setColor(0x042C69);
        g.fillRect(0, 110 - half, 176, half << 1);
        if (this.tick > 30) {
            this.textFont.drawString(176 - this.textFont.measureWidth(this.strings[48]) >> 1, 105,
                this.strings[48], g);
        }
    }

    /** Ending text after the last stage. */
    private void drawEnding(GfxContext g) {
        // The backdrop is revealed from the top, 10 px per frame. Lines appear at ticks 20, 30 and
        // 40; the last two depend on difficulty, and hard shows only the first line.
        int height = this.tick * 10;
        if (height > 220) height = 220;
        g.setClipRect(0, 0, 176, height);

        g.drawImage(this.titleImage, 0, 0);
        g.drawImage(this.bgImage, 8, 10);

        if (this.tick > 20) {
            this.textFont.drawString(5, 122, this.strings[43], g);
        }
        if (this.difficulty == 0) {
            if (this.tick > 30) this.textFont.drawString(5, 134, this.strings[44], g);
            if (this.tick > 40) {
                this.textFont.drawString(5, 146, this.strings[45], g);
                return;
            }
        } else if (this.difficulty == 1) {
            if (this.tick > 30) this.textFont.drawString(5, 134, this.strings[46], g);
            if (this.tick > 40) this.textFont.drawString(5, 146, this.strings[47], g);
        }
    }

    private void drawSplashScreen(GfxContext g) {
        // White background with the logo centred; the shift halves the whole difference because
        // subtraction binds tighter than >>.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 220);
        g.drawImage(this.titleImage, 176 - this.titleImage.getWidth() >> 1, 220 - this.titleImage.getHeight() >> 1);
    }

    /** Stage results, revealed line by line. */
    private void drawResults(GfxContext g) {
        // Uses the same pass test as updateResults, so the heading matches what happens next.
        int half = this.tick * 5;
        if (half > 110) half = 110;
        g.setClipRect(0, 110 - half, 176, half << 1);
        g.setColor(0x042C69);
        g.fillRect(0, 110 - half, 176, half << 1);

        int percent = 100 * this.hits / this.totalEnemyHp;
        boolean passed = false;
        if (this.difficulty == 0 && percent >= 50) passed = true;
        if (this.difficulty == 1 && percent >= 65) passed = true;
        if (this.difficulty == 2 && percent >= 80) passed = true;
        if (this.stage >= 5) passed = true;

        if (this.tick > 15) {
            if (passed) {
                this.textFont.drawString(88 - (this.textFont.measureWidth(this.strings[0]) >> 1), 53,
                    this.strings[0], g);
            } else {
                this.textFont.drawString(88 - (this.textFont.measureWidth(this.strings[1]) >> 1), 53,
                    this.strings[1], g);
            }
        }

        if (this.tick > 20) {
            this.textFont.drawString(88 - (this.textFont.measureWidth(this.strings[2]) >> 1), 72,
                this.strings[2], g);
        }
        // coins collected of coins dropped
        String msg = Integer.toString(this.coinsCollected) + " " + this.strings[42] + " " + Integer.toString(this.coinsDropped);
        // Lines appear one at a time every 5 frames from tick 15 to tick 55.
        if (this.tick > 25) {
            this.textFont.drawString(88 - (this.textFont.measureWidth(msg) >> 1), 84, msg, g);
        }

        String msg2 = Integer.toString(this.coinsCollected) + " X 50 = " + Integer.toString(this.coinsCollected * 50);
        if (this.tick > 30) {
            this.textFont.drawString(88 - (this.textFont.measureWidth(msg2) >> 1), 96, msg2, g);
        }

        if (this.tick > 35) {
            this.textFont.drawString(88 - (this.textFont.measureWidth(this.strings[3]) >> 1), 108,
                this.strings[3], g);
        }
        if (this.tick > 40) {
            int shown = 100 * this.hits / this.totalEnemyHp;
            if (shown > 100) shown = 100;
            this.percentText = "%" + Integer.toString(shown);
            this.textFont.drawString(88 - (this.textFont.measureWidth(this.percentText) >> 1), 120,
                this.percentText, g);
        }

        // The hit bonus shows every hit at 100 points, even when the displayed percentage is
        // capped at 100.
        String hitBonusText = Integer.toString(this.hits) + " X 100 = " + Integer.toString(100 * this.hits);
        if (this.tick > 45) {
            this.textFont.drawString(88 - (this.textFont.measureWidth(hitBonusText) >> 1), 132,
                hitBonusText, g);
        }
        if (this.tick > 50) {
            this.textFont.drawString(88 - (this.textFont.measureWidth(this.strings[4]) >> 1), 144,
                this.strings[4], g);
        }
        String scoreText = Integer.toString(this.score);
        if (this.tick > 55) {
            this.textFont.drawString(88 - (this.textFont.measureWidth(scoreText) >> 1), 156, scoreText, g);
        }
    }
}
