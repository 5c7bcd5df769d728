/*
 * Drives the main menu of the live MIDlet with real key events, each held until the game thread
 * shows it has acted, so these tests follow the running thread instead of stepping frames. The
 * tests share one started MIDlet and its GameScreen; moveTo and pick work from wherever the last
 * test left the cursor, and each test ends back in state 2. The new-game test uses its own Stepper
 * and checks the path frame by frame.
 */
package unnamed;

import static org.junit.Assert.*;

import engine.midlet.nokia7650.Start;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2, 3, 10 and 11: the menus of the MIDlet running in MicroEmulator. */
public class MenuTest {
    private static GameScreen game;

    @BeforeClass
    public static void startGame() {
        Start start = Phone.toMenu("memory");
        game = start.game;
    }

    private static int cursor() {
        return ((Integer) Phone.get(game, "menuCursor")).intValue();
    }

    /**
     * Keeps pressing DOWN, each time waiting only for the cursor to change, until it equals item;
     * an item that DOWN never reaches ends in the waitFor timeout.
     */
    private static void moveTo(int item) {
        while (cursor() != item) {
            int from = cursor();
            Phone.press(game, Phone.action(game, Canvas.DOWN), () -> cursor() != from);
        }
    }

    /**
     * Holds FIRE until the game's state equals the given value.
     */
    private static void pick(int state) {
        Phone.press(game, Phone.fire(game), () -> game.state == state);
    }

    @Test
    public void mainMenuWrapsAndPicks() {
        moveTo(0);
        // From item 0, UP wraps to 5, RIGHT steps forward across the wrap to 0 and LEFT back to 5.
        // SELECT on item 1 opens state 8, as FIRE does.
        Phone.press(game, Phone.action(game, Canvas.UP), () -> cursor() == 5);
        Phone.press(game, Phone.action(game, Canvas.RIGHT), () -> cursor() == 0);
        Phone.press(game, Phone.action(game, Canvas.LEFT), () -> cursor() == 5);
        moveTo(1);
        Phone.press(game, Phone.SELECT, () -> game.state == 8);
        Phone.press(game, Phone.BACK, () -> game.state == 2);
        moveTo(0);
        pick(4);
        Phone.press(game, Phone.BACK, () -> game.state == 2);
    }

    @Test
    public void aboutAndHelpPagesOpenAndGoBack() {
        // Item 3 opens state 9 and returns on BACK; item 4 opens state 10 and returns on the 0
        // key.
        moveTo(3);
        pick(9);
        Phone.press(game, Phone.BACK, () -> game.state == 2);
        moveTo(4);
        pick(10);
        Phone.press(game, Canvas.KEY_NUM0, () -> game.state == 2);
    }

    @Test
    public void soundSwitchesTheMenuMusicAndIsKeptInTableZero() {
        // Table 0 keeps the sound choice in its version, 0 when off and 1 when on, so each FIRE
        // waits on the version itself.
        HighScoreTable table = ((HighScoreTable[]) Phone.get(game, "highScores"))[0];
        moveTo(2);
        Phone.waitFor(() -> Phone.musicPlays(game));
        Phone.press(game, Phone.fire(game), () -> table.version == 0);
        assertFalse(Phone.musicPlays(game));
        Phone.press(game, Phone.fire(game), () -> table.version == 1);
        Phone.waitFor(() -> Phone.musicPlays(game));
        assertEquals(2, game.state);
    }

    @Test
    public void aMidiPlayerThatNeverPlayedStops() {
        // stop on a player that was never started must return without throwing; the test has no
        // other check.
        new MidiPlayer(game, "m.mid").stop();
    }

    @Test
    public void newGameGoesThroughDifficultyAndShipAndBackOneStepAtATime() {
        Phone.Stepper s = Phone.Stepper.atMenu();
        assertEquals(2, s.state());
        // FIRE on item 0 opens state 4, where DOWN raises difficulty from 1 to 2. FIRE then opens
        // state 5 with selection 1.
        s.tapAction(Canvas.FIRE);
        assertEquals(4, s.state());
        s.tapAction(Canvas.DOWN);
        assertEquals(2, s.intField("difficulty"));
        s.tapAction(Canvas.FIRE);
        assertEquals(5, s.state());
        assertEquals(1, s.intField("selection"));
        // 0 held for a few frames goes back to the difficulty select only
        s.hold(Canvas.KEY_NUM0, 3);
        assertEquals(4, s.state());
        // Back in state 4, FIRE returns to state 5 and RIGHT moves selection to 2 before it is
        // confirmed.
        s.tapAction(Canvas.FIRE);
        s.tapAction(Canvas.RIGHT);
        assertEquals(2, s.intField("selection"));
        s.tapAction(Canvas.FIRE);
        assertEquals(6, s.state());
        // State 6 turns into 3 within ten frames, with health 10, three lives, stage 0 and the
        // music playing. BACK held for one frame leaves the state at 3.
        s.stepUntil(() -> s.state() == 3, 10);
        assertEquals(37, s.intField("shipEntry"));
        assertEquals(10, s.intField("health"));
        assertEquals(3, s.intField("lives"));
        assertEquals(0, s.intField("stage"));
        assertTrue(Phone.musicPlays(s.game));
        s.hold(Phone.BACK, 1);
        assertEquals(3, s.state());
    }
}
