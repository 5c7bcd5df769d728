/*
 * Tests the startup path through the Phone test harness. A suite whose JAD leaves out a
 * declaration must not start. The declared suite reaches the menu with its strings and data stream
 * loaded. Waiting or pressing FIRE advances the state.
 */
package unnamed;

import static org.junit.Assert.*;

import engine.midlet.nokia7650.Start;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 1: the security check, then splash, loading and the main menu. */
public class StartTest {

    @Test
    public void onlyTheDeclaredSuiteGetsPastTheCheckAndReachesTheMenu() {
        // The undeclared JAD fails the MIDlet-n declaration check, so launch must return something
        // other than a Start.
        assertFalse(Phone.launch("src/test/resources/undeclared.jad", "memory") instanceof Start);

        Start start = Phone.toMenu("memory");
        String[] strings = (String[]) Phone.get(start.game, "strings");
        assertEquals(76, strings.length);
        assertEquals("NEW GAME", strings[18]);
        assertEquals("BACK", strings[75]);
        assertNotNull(Phone.get(start.game, "dataStream"));
    }

    @Test
    public void aKeySkipsSplashAndLoading() {
        Phone.toMenu("memory");
        Phone.Stepper waiting = new Phone.Stepper();
        waiting.step(40);
        assertEquals(0, waiting.state());
        // Forty steps leave state at 0, and the forty-first moves it to 1.
        waiting.step(1);
        assertEquals(1, waiting.state());

        Phone.Stepper skipping = new Phone.Stepper();
        skipping.tapAction(Canvas.FIRE);
        assertEquals(1, skipping.state());
        skipping.tapAction(Canvas.FIRE);
        assertEquals(2, skipping.state());
    }
}
