/*
 * Plays stages on Stepper-driven GameScreens one frame at a time, and sets private arrays through
 * Phone's reflection helpers to put shots, bullets, pickups and enemies exactly where the next
 * frame tests them. The helpers build a game at its stage banner or past it. They turn the ship's
 * 8-bit fixed-point x into screen pixels and add the map's scroll offset to get world positions.
 * The last two tests call IntMath.sqrt and a TileMap directly. The host MIDlet is started once so
 * resources and record stores can be loaded.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 4 to 7: a stage, its results, the pause menu and game over, stepped frame by frame. */
public class PlayTest {

    @BeforeClass
    public static void startHost() {
        Phone.toMenu("memory");
    }

    /** A new game on normal with the middle ship, at its stage banner. */
    private static Phone.Stepper playing() {
        Phone.Stepper s = Phone.Stepper.atMenu();
        // Three FIREs from the main menu pass through new game, difficulty 1 and ship selection 1;
        // the state after that reaches 3 within ten frames.
        for (int i = 0; i < 3; i++) s.tapAction(Canvas.FIRE);
        s.stepUntil(() -> s.state() == 3, 10);
        return s;
    }

    /** Past the banner, the ship in view. */
    private static Phone.Stepper flying() {
        Phone.Stepper s = playing();
        // FIRE leaves the banner, and 31 frames are one more than the first test needs to see the
        // ship climb above y 200.
        s.tapAction(Canvas.FIRE);
        s.step(31);
        return s;
    }

    private static TileMap level(Phone.Stepper s) {
        return (TileMap) Phone.get(s.game, "level");
    }

    private static int[] ints(Phone.Stepper s, String name) {
        return (int[]) Phone.get(s.game, name);
    }

    private static short[] shorts(Phone.Stepper s, String name) {
        return (short[]) Phone.get(s.game, name);
    }

    private static int shipX(Phone.Stepper s) {
        // shipX holds pixels shifted left by 8, so the shift gives whole screen pixels.
        return s.intField("shipX") >> 8;
    }

    /** An enemy shot of type 0 standing on the ship. */
    private static void shoot(Phone.Stepper s, int slot) {
        ints(s, "shotKind")[slot] = 0;
        // Java's + binds tighter than <<, so the whole sum is shifted into fixed point. With the
        // ship at screen x 80 and the map scrolled 16, that is (80 + 6 + 16) << 8 = 26112. shotY
        // adds shipY unshifted, since shipY is in pixels.
        ints(s, "shotX")[slot] = shipX(s) + 6 + level(s).getPixelX() << 8;
        ints(s, "shotY")[slot] = s.intField("shipY") + level(s).getPixelY() << 8;
        ints(s, "shotVelX")[slot] = 0;
        ints(s, "shotVelY")[slot] = 0;
    }

    /** A player bullet at a screen position, where the next frame tests it. */
    private static void bullet(Phone.Stepper s, int slot, int x, int y) {
        ints(s, "bulletFrame")[slot] = 0;
        // Bullets keep plain world pixels; x is stored 4 left of the given screen x, plus the
        // scroll.
        ints(s, "bulletX")[slot] = x - 4 + level(s).getPixelX();
        ints(s, "bulletY")[slot] = y;
    }

    /** Puts an enemy in flight, standing still with its top-left corner at a screen position. */
    private static void place(Phone.Stepper s, int i, int x, int y) {
        // The base holds the world position: screen x plus the map's x scroll, and y unchanged.
        // The zero velocities and offsets, with a timer of 30000, keep the enemy fixed for the few
        // frames a test steps. Setting firstActive to 0 lets a scan from firstActive include index
        // i.
        shorts(s, "enemyStep")[i] = 1;
        shorts(s, "enemyTimer")[i] = 30000;
        shorts(s, "enemyVelX")[i] = 0;
        shorts(s, "enemyVelY")[i] = 0;
        shorts(s, "enemyPosX")[i] = 0;
        shorts(s, "enemyPosY")[i] = 0;
        shorts(s, "enemyBaseX")[i] = (short) (x + level(s).getPixelX());
        shorts(s, "enemyBaseY")[i] = (short) y;
        Phone.set(s.game, "firstActive", 0);
    }

    private static int kindAt(Phone.Stepper s, int i) {
        // enemyType maps a slot to a type index and enemyKind maps that index to a kind, so two
        // lookups give slot i's kind.
        return shorts(s, "enemyKind")[((byte[]) Phone.get(s.game, "enemyType"))[i]];
    }

    @Test
    public void aStageWaitsForFireThenScrollsFliesAndShoots() {
        Phone.Stepper s = playing();
        // Before FIRE the banner holds: tick stays 0 and the ship waits at y 301, below the
        // 220-pixel screen.
        s.step(20);
        assertEquals(0, s.intField("tick"));
        assertEquals(301, s.intField("shipY"));
        s.tapAction(Canvas.FIRE);
        s.step(30);
        assertTrue(s.intField("shipY") < 200);
        // The map scrolls up, so its y offset falls.
        int top = level(s).getPixelY();
        s.step(8);
        assertTrue(level(s).getPixelY() < top);
        // A bulletFrame other than -1 shows the ship has fired on its own, with no key held.
        boolean shooting = false;
        for (int frame : ints(s, "bulletFrame")) shooting |= frame != -1;
        assertTrue(shooting);
        // Each FIRE tap toggles autoFire, off and then on again.
        s.tapAction(Canvas.FIRE);
        assertEquals(false, Phone.get(s.game, "autoFire"));
        s.tapAction(Canvas.FIRE);
        assertEquals(true, Phone.get(s.game, "autoFire"));

        int mapX = level(s).getPixelX();
        int x = s.intField("shipX");
        // Holding RIGHT moves both the ship and the map's x scroll.
        s.hold(s.game.getKeyCode(Canvas.RIGHT), 5);
        assertTrue(level(s).getPixelX() > mapX);
        assertTrue(s.intField("shipX") > x);

        // After 1500 more frames the game is still in state 3, with hits, at least 100 points and
        // coins dropped.
        s.step(1500);
        assertEquals(3, s.state());
        assertTrue(s.intField("hits") > 0);
        assertTrue(s.intField("score") >= 100);
        assertTrue(s.intField("coinsDropped") > 0);
    }

    @Test
    public void shotsAndRamsCostHealthThenALifeWithInvulnerability() {
        Phone.Stepper s = flying();
        s.tapAction(Canvas.FIRE);
        s.step(20);
        // A type-0 shot placed on the ship takes 1 health in the next frame.
        int max = s.intField("healthMax");
        shoot(s, 0);
        s.step(1);
        assertEquals(max - 1, s.intField("health"));

        // The scan from the first active enemy stops at the first of kind 11. Placed over the
        // ship, it takes 2 more health and is marked dead.
        int rammer = s.intField("firstActive");
        while (kindAt(s, rammer) != 11) rammer++;
        place(s, rammer, shipX(s) - 5, s.intField("shipY") - 3);
        s.step(1);
        assertEquals(max - 3, s.intField("health"));
        assertTrue(((boolean[]) Phone.get(s.game, "enemyDead"))[rammer]);

        // At health 1 a shot costs a life: lives go from 3 to 2, health is refilled to the
        // maximum, and invulnerableTimer is set to 64. A further shot then takes no health.
        Phone.set(s.game, "health", 1);
        shoot(s, 1);
        s.step(1);
        assertEquals(2, s.intField("lives"));
        assertEquals(max, s.intField("health"));
        assertEquals(64, s.intField("invulnerableTimer"));
        shoot(s, 2);
        s.step(1);
        assertEquals(max, s.intField("health"));
    }

    @Test
    public void theLastLifeLostEndsTheGameThenTheNameEntryOpens() {
        Phone.Stepper s = flying();
        // With one life, the first hit leaves lives 0 but state 3. Only a hit after
        // invulnerability is cleared to -1 moves to state 11, which reaches name entry within 110
        // frames, as 99999 qualifies.
        Phone.set(s.game, "score", 99999);
        Phone.set(s.game, "lives", 1);
        Phone.set(s.game, "health", 1);
        shoot(s, 0);
        s.step(1);
        assertEquals(0, s.intField("lives"));
        assertEquals(3, s.state());
        Phone.set(s.game, "invulnerableTimer", -1);
        Phone.set(s.game, "health", 1);
        shoot(s, 1);
        s.step(1);
        assertEquals(11, s.state());
        s.stepUntil(() -> s.state() == 7, 110);
    }

    @Test
    public void pickupsAtTheShipUpgradeHealAndArm() {
        Phone.Stepper s = flying();
        // Kind-1 upgrades raise weaponLevel by one and stop at 4; kind 0 then takes it on to 9 and
        // stops there. The eleven pickups leave the score at 550 or more.
        int[] expected = {1, 2, 3, 4, 4};
        for (int level : expected) {
            drop(s, 1);
            assertEquals(level, s.intField("weaponLevel"));
        }
        int[] doubled = {5, 6, 7, 8, 9, 9};
        for (int level : doubled) {
            drop(s, 0);
            assertEquals(level, s.intField("weaponLevel"));
        }
        assertTrue(s.intField("score") >= 11 * 50);

        // Coin, health pickup, missile and laser are each put on the ship's world point and
        // collected in a single frame.
        ints(s, "coinFrame")[0] = 0;
        ints(s, "coinX")[0] = worldX(s) + 2;
        ints(s, "coinY")[0] = worldY(s) + 2;
        s.step(1);
        assertEquals(1, s.intField("coinsCollected"));

        int max = s.intField("healthMax");
        Phone.set(s.game, "health", max - 1);
        ((boolean[]) Phone.get(s.game, "pickupActive"))[0] = true;
        ints(s, "pickupX")[0] = worldX(s);
        ints(s, "pickupY")[0] = worldY(s);
        s.step(1);
        assertEquals(max, s.intField("health"));

        // The missile pickup turns homing on, and within 45 frames a missile is flying.
        Phone.set(s.game, "missilePickup", true);
        Phone.set(s.game, "missileX", worldX(s));
        Phone.set(s.game, "missileY", worldY(s));
        s.step(1);
        assertEquals(true, Phone.get(s.game, "homingActive"));
        s.stepUntil(() -> Phone.get(s.game, "missileFlying").equals(true), 45);

        // The laser pickup sets laserCharge to 256. FIRE then sets laserTimer to 19 and leaves the
        // charge at 253.
        Phone.set(s.game, "laserPickup", true);
        Phone.set(s.game, "laserX", worldX(s));
        Phone.set(s.game, "laserY", worldY(s));
        s.step(1);
        assertEquals(256, s.intField("laserCharge"));
        s.tapAction(Canvas.FIRE);
        assertEquals(19, s.intField("laserTimer"));
        assertEquals(253, s.intField("laserCharge"));
    }

    private static int worldX(Phone.Stepper s) {
        // The same world point that shoot() uses: screen x plus 6 plus the scroll.
        return shipX(s) + 6 + level(s).getPixelX();
    }

    private static int worldY(Phone.Stepper s) {
        return s.intField("shipY") + level(s).getPixelY();
    }

    /**
     * Puts upgrade slot 0, of the given kind, 2 pixels right of and below the ship's world point,
     * and steps one frame to collect it.
     */
    private static void drop(Phone.Stepper s, int kind) {
        ((byte[]) Phone.get(s.game, "upgradeKind"))[0] = (byte) kind;
        shorts(s, "upgradeX")[0] = (short) (worldX(s) + 2);
        shorts(s, "upgradeY")[0] = (short) (worldY(s) + 2);
        s.step(1);
    }

    @Test
    public void bossesFallWithTheirTurrets() {
        Phone.Stepper s = flying();
        // On stage 0, lastBossIndex holds a kind-0 boss. Placed at screen (40, 0) with all three
        // turrets at 1 hp, three bullets on its turrets kill it in one frame.
        int boss = s.intField("lastBossIndex");
        assertEquals(0, kindAt(s, boss));
        place(s, boss, 40, 0);
        Phone.set(s.game, "leftTurretHp", 1);
        Phone.set(s.game, "rightTurretHp", 1);
        Phone.set(s.game, "rearTurretHp", 1);
        bullet(s, 0, 39, 67);
        bullet(s, 1, 64, 67);
        bullet(s, 2, 52, 40);
        s.step(1);
        assertTrue(((boolean[]) Phone.get(s.game, "enemyDead"))[boss]);

        // Stage 2 after resetLevel has a kind-1 boss. One bullet at (39, 44) leaves wingHp at 80,
        // and two bullets drop both lower turrets. With wing, rear turret and belly at 1 hp, three
        // bullets start bossPhase, and state 13 follows within 170 frames.
        Phone.set(s.game, "stage", 2);
        Phone.call(s.game, "resetLevel");
        skipBanner(s);
        boss = s.intField("lastBossIndex");
        assertEquals(1, kindAt(s, boss));
        place(s, boss, 0, 0);
        bullet(s, 0, 39, 44);
        s.step(1);
        assertEquals(80, s.intField("wingHp"));
        Phone.set(s.game, "leftTurretHp", 1);
        Phone.set(s.game, "rightTurretHp", 1);
        bullet(s, 0, 65, 115);
        bullet(s, 1, 93, 115);
        s.step(1);
        assertEquals(true, Phone.get(s.game, "lowerTurretsDown"));
        Phone.set(s.game, "wingHp", 1);
        Phone.set(s.game, "rearTurretHp", 1);
        Phone.set(s.game, "bellyHp", 1);
        bullet(s, 0, 39, 44);
        bullet(s, 1, 118, 44);
        bullet(s, 2, 80, 51);
        s.step(1);
        assertTrue(s.intField("bossPhase") > 0);
        s.stepUntil(() -> s.state() == 13, 170);
    }

    /** Ends the stage as reaching the top of the map does, and waits for its results. */
    private static void finishStage(Phone.Stepper s, int hits) {
        // bossPhase 1 ends the stage. totalEnemyHp and hits are set once state 13 is reached, so
        // the results use 100 as the total and the given hits.
        Phone.set(s.game, "bossPhase", 1);
        s.stepUntil(() -> s.state() == 13, 170);
        Phone.set(s.game, "totalEnemyHp", 100);
        Phone.set(s.game, "hits", hits);
        s.stepUntil(() -> s.state() == 3, 110);
    }

    private static void skipBanner(Phone.Stepper s) {
        s.tapAction(Canvas.FIRE);
        s.step(31);
    }

    @Test
    public void resultsReplayAFailedStageFromItsStartAndLoadTheNextOnAPass() {
        Phone.Stepper s = flying();
        // On difficulty 1, 64 hits of 100 fail. The stage restarts at 0 with score 0, three lives,
        // full health and weaponLevel 0, all reset from the values set here.
        int max = s.intField("healthMax");
        Phone.set(s.game, "score", 5000);
        Phone.set(s.game, "lives", 1);
        Phone.set(s.game, "health", 2);
        Phone.set(s.game, "weaponLevel", 3);
        finishStage(s, 64);
        assertEquals(0, s.intField("stage"));
        assertEquals(0, s.intField("score"));
        assertEquals(3, s.intField("lives"));
        assertEquals(max, s.intField("health"));
        assertEquals(0, s.intField("weaponLevel"));

        skipBanner(s);
        Phone.set(s.game, "score", 5000);
        Phone.set(s.game, "bossPhase", 1);
        s.stepUntil(() -> s.state() == 13, 170);
        Phone.set(s.game, "totalEnemyHp", 100);
        // 165 hits against 100 still show %100 after 42 frames, so the shown percentage stops at
        // 100. The pass loads stage 1 and keeps the score.
        Phone.set(s.game, "hits", 165);
        s.step(42);
        assertEquals("%100", Phone.get(s.game, "percentText"));
        s.stepUntil(() -> s.state() == 3, 110);
        assertEquals(1, s.intField("stage"));
        assertTrue(s.intField("score") >= 5000);

        // With stage set to 5 and 0 hits, the results go to state 12 and then to name entry.
        Phone.set(s.game, "stage", 5);
        skipBanner(s);
        Phone.set(s.game, "bossPhase", 1);
        s.stepUntil(() -> s.state() == 13, 170);
        Phone.set(s.game, "hits", 0);
        s.stepUntil(() -> s.state() == 12, 110);
        s.stepUntil(() -> s.state() == 7, 110);
    }

    @Test
    public void easyPassesAtHalfTheHitsAndHardAtFourFifths() {
        Phone.Stepper s = flying();
        // Easy fails at 49 hits of 100 and passes at 50; hard fails at 79 and passes at 80.
        // Difficulty is changed between stages to pick the threshold.
        Phone.set(s.game, "difficulty", 0);
        finishStage(s, 49);
        assertEquals(0, s.intField("stage"));
        skipBanner(s);
        finishStage(s, 50);
        assertEquals(1, s.intField("stage"));
        Phone.set(s.game, "difficulty", 2);
        skipBanner(s);
        finishStage(s, 79);
        assertEquals(1, s.intField("stage"));
        skipBanner(s);
        finishStage(s, 80);
        assertEquals(2, s.intField("stage"));
    }

    @Test
    public void pauseMenuResumesSwitchesSoundAndQuitsOnlyWhenConfirmed() {
        Phone.Stepper s = flying();
        // The 0 key opens pause, state 14; 23 frames are stepped each time it opens, before keys
        // are sent.
        s.tap(Canvas.KEY_NUM0);
        assertEquals(14, s.state());
        s.step(23);
        // The second item turns sound off and then on again. The third leads to state 3 with
        // quitConfirm set, where BACK returns to pause. DOWN and FIRE then resume play with
        // quitConfirm false, and the map scrolls again.
        s.tapAction(Canvas.DOWN);
        s.tapAction(Canvas.FIRE);
        assertFalse(Phone.musicPlays(s.game));
        s.tapAction(Canvas.FIRE);
        assertTrue(Phone.musicPlays(s.game));
        s.tapAction(Canvas.DOWN);
        s.tapAction(Canvas.FIRE);
        assertEquals(3, s.state());
        assertEquals(true, Phone.get(s.game, "quitConfirm"));
        s.tap(Phone.BACK);
        assertEquals(14, s.state());
        s.tapAction(Canvas.DOWN);
        s.tapAction(Canvas.FIRE);
        assertEquals(3, s.state());
        assertEquals(false, Phone.get(s.game, "quitConfirm"));
        int top = level(s).getPixelY();
        s.step(4);
        assertTrue(level(s).getPixelY() < top);

        // BACK also pauses, and FIRE on the first item resumes. hideNotify pauses at once, and the
        // music plays on the next frame.
        s.tap(Phone.BACK);
        assertEquals(14, s.state());
        s.step(23);
        s.tapAction(Canvas.FIRE);
        assertEquals(3, s.state());
        s.game.hideNotify();
        assertEquals(14, s.state());
        s.step(1);
        assertTrue(Phone.musicPlays(s.game));

        s.step(23);
        // UP and FIRE from the third item reach the quit choice, and SELECT confirms it, ending at
        // the main menu.
        s.tapAction(Canvas.UP);
        s.tapAction(Canvas.FIRE);
        s.tap(Phone.SELECT);
        assertEquals(2, s.state());
    }

    @Test
    public void pathsAndAimedShotsTakeTheFloorOfTheSquareRoot() {
        // Exact squares, one below a square, zero, and the int maximum, whose root stops at the
        // 46340 cap.
        assertEquals(50, IntMath.sqrt(2500));
        assertEquals(49, IntMath.sqrt(2499));
        assertEquals(0, IntMath.sqrt(0));
        assertEquals(46340, IntMath.sqrt(Integer.MAX_VALUE));
    }

    @Test
    public void theMapStartsAtTheBottomReadsLittleEndianAndStopsAtItsEdges() {
        // tiles.bin is read as little-endian shorts, matching the test's formula: entry k holds k
        // mod 7 in its low byte and k mod 3 in its high byte.
        GameScreen owner = new Phone.Stepper().game;
        TileMap map = new TileMap(owner, (short) 8, (short) 8, (short) 22, (short) 28, (short) 24, (short) 40, 2, 1);
        map.loadTiles(new DataReader(owner, "tiles.bin", 0));
        for (int k : new int[] {0, 1, 5, 959}) {
            assertEquals((k % 7) | ((k % 3) << 8), map.tileIndices[k]);
        }
        // The map opens at y offset 88. x scroll stays at 0 on the left and stops at 16 on the
        // right, and one scrollUp lowers y by a single pixel.
        assertEquals(88, map.getPixelY());
        map.tileSheet = owner.loadImage("t");
        map.draw();
        assertFalse(map.canScrollLeft());
        map.scrollLeft();
        assertEquals(0, map.getPixelX());
        for (int i = 0; i < 20 && map.canScrollRight(); i++) map.scrollRight();
        assertEquals(16, map.getPixelX());
        map.scrollRight();
        assertEquals(16, map.getPixelX());
        map.scrollUp();
        assertEquals(87, map.getPixelY());
        // rows above the top fold into rows 0..23
        assertEquals(3, Phone.call(map, "tileIndex", 3, -24));
        // rowOffset of row -24 is 0, the same as row 0.
        assertEquals(0, Phone.call(map, "rowOffset", -24));
    }
}
