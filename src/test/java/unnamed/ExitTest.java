/*
 * Checks, against the MIDlet running in MicroEmulator, that leaving through the main menu keeps
 * what a later start needs, and that the lifecycle calls stop the music and the game thread. The
 * first test wipes the emulator's home folder so the file-backed record stores start empty. It
 * then has a separate Stepper put a score in the difficulty-1 table, turns sound off, exits by
 * menu, and launches a second MIDlet on the same "file" store to read both back. The second test
 * uses the in-memory store.
 */
package unnamed;

import static org.junit.Assert.*;

import engine.midlet.nokia7650.Start;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 12 with what must outlive it: the sound choice (job 11) and the scores (job 9). */
public class ExitTest {

    /**
     * Deletes depth first, because File.delete fails on a directory that still has entries;
     * listFiles gives null for a plain file or a missing path, which ends the recursion.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /**
     * Reads the game's private "animation" field by reflection, so the test can join that thread
     * after destroyApp.
     */
    private static Thread loop(GameScreen game) {
        return (Thread) Phone.get(game, "animation");
    }

    @Test
    public void exitSavesTableZeroAndEndsAndTheNextStartReadsItBack() throws Exception {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        Start first = Phone.toMenu("file");
        GameScreen game = first.game;
        // An offscreen GameScreen writes score 4321 on difficulty 1 through name entry, which one
        // frame and FIRE confirm, into the store the live game reads.
        Phone.Stepper scorer = new Phone.Stepper();
        scorer.endGame(1, 4321);
        scorer.step(1);
        scorer.tapAction(Canvas.FIRE);

        // Each press is held until the game thread has moved the cursor, so the next press starts
        // from the item checked here; FIRE on item 2 turns soundOn false.
        Phone.press(game, Phone.action(game, Canvas.DOWN), () -> Phone.get(game, "menuCursor").equals(1));
        Phone.press(game, Phone.action(game, Canvas.DOWN), () -> Phone.get(game, "menuCursor").equals(2));
        Phone.press(game, Phone.fire(game), () -> Phone.get(game, "soundOn").equals(false));

        Phone.press(game, Phone.action(game, Canvas.UP), () -> Phone.get(game, "menuCursor").equals(1));
        Phone.press(game, Phone.action(game, Canvas.UP), () -> Phone.get(game, "menuCursor").equals(0));
        // UP from item 0 wraps to item 5, whose FIRE ends the MIDlet; the wait ends once
        // MIDletBridge reports another instance.
        Phone.press(game, Phone.action(game, Canvas.UP), () -> Phone.get(game, "menuCursor").equals(5));
        game.keyPressed(Phone.fire(game));
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != first);

        Start second = Phone.toMenu("file");
        assertEquals(false, Phone.get(second.game, "soundOn"));
        Phone.Stepper viewer = Phone.Stepper.atMenu();
        viewer.tapAction(Canvas.DOWN);
        viewer.tapAction(Canvas.FIRE);
        assertEquals(8, viewer.state());
        // Index 1 of highScores is the difficulty-1 table that the first run wrote to.
        HighScoreTable normal = ((HighScoreTable[]) Phone.get(viewer.game, "highScores"))[1];
        assertEquals(4321, ((int[]) Phone.get(normal, "scores"))[0]);
    }

    @Test
    public void pauseAppStopsTheMusicAndDestroyAppStopsTheGame() throws Exception {
        Start start = Phone.toMenu("memory");
        Phone.waitFor(() -> Phone.musicPlays(start.game));
        start.pauseApp();
        assertFalse(Phone.musicPlays(start.game));
        Thread running = loop(start.game);
        start.destroyApp(true);
        // The join is bounded, so a thread that keeps running fails the assert instead of hanging
        // the run.
        running.join(5000);
        assertFalse(running.isAlive());
    }
}
