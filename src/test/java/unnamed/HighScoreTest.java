/*
 * Tests name entry, the table screen, and HighScoreTable's own rules: ordering, ties, letter and
 * cursor wrap, and the version stored with a store. The host MIDlet is started once so RecordStore
 * calls have an emulator behind them. Most tests then build their own Stepper, or a table on a
 * store name no other test uses, so rows never mix. The record helper reads a stored row back as a
 * score int followed by a UTF name.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 8 and 9, name entry and the high-score table, and the rules of HighScoreTable. */
public class HighScoreTest {

    @BeforeClass
    public static void startHost() {
        Phone.toMenu("memory");
    }

    /**
     * Decodes one record as an int then a UTF string, the layout DataOutputStream's writeInt and
     * writeUTF produce; the store is closed before the fields are read from the copied bytes.
     */
    private static Object[] record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
        rs.closeRecordStore();
        return new Object[] {in.readInt(), in.readUTF()};
    }

    private static int[] scores(HighScoreTable table) {
        return (int[]) Phone.get(table, "scores");
    }

    @Test
    public void nameEntryStoresAQualifyingScoreInTheDifficultysStore() throws Exception {
        // Score 1234 on difficulty 2 opens name entry. UP turns the first letter from A to B,
        // RIGHT moves to the second letter, and DOWN steps it back from A to the last character,
        // stored as a space. The row lands in SF_S66002, whose name ends in the difficulty.
        Phone.Stepper s = Phone.Stepper.atMenu();
        s.endGame(2, 1234);
        assertEquals(7, s.state());
        s.step(1);
        s.tapAction(Canvas.UP);
        s.tapAction(Canvas.RIGHT);
        s.tapAction(Canvas.DOWN);
        s.tapAction(Canvas.FIRE);
        assertEquals(8, s.state());
        assertArrayEquals(new Object[] {1234, "B AAAA"}, record("SF_S66002", 1));
    }

    @Test
    public void aScoreThatBeatsNoStoredSlotGoesToTheMenu() {
        // The five slots of the difficulty-1 store are filled with 500, so 400 beats none and
        // returns to the menu (state 2), while 501 opens name entry (state 7).
        HighScoreTable earlier = new HighScoreTable(5, "SF_S66001");
        for (int i = 0; i < 5; i++) {
            earlier.score = 500;
            earlier.submit();
        }
        Phone.Stepper s = Phone.Stepper.atMenu();
        s.endGame(1, 400);
        assertEquals(2, s.state());
        s.endGame(1, 501);
        assertEquals(7, s.state());
    }

    @Test
    public void tableSwitchesDifficultyWithLeftAndRightAndGoesBack() {
        // DOWN then FIRE on the main menu opens the table at difficulty 1. RIGHT cycles 1, 2, 0,
        // LEFT from 0 wraps to 2, and BACK returns to the menu.
        Phone.Stepper s = Phone.Stepper.atMenu();
        s.tapAction(Canvas.DOWN);
        s.tapAction(Canvas.FIRE);
        assertEquals(8, s.state());
        assertEquals(1, s.intField("difficulty"));
        s.tapAction(Canvas.RIGHT);
        assertEquals(2, s.intField("difficulty"));
        s.tapAction(Canvas.RIGHT);
        assertEquals(0, s.intField("difficulty"));
        s.tapAction(Canvas.LEFT);
        assertEquals(2, s.intField("difficulty"));
        s.tap(Phone.BACK);
        assertEquals(2, s.state());
    }

    @Test
    public void aBetterScoreShiftsTheLowerRowsDownAndATieDoesNotQualify() {
        // Submitting 300, then 100, then 200 inserts 200 between them and shifts 100 and the empty
        // rows down; the bottom row keeps the name EMPTY.
        HighScoreTable table = new HighScoreTable(5, "rules-shift");
        table.score = 300;
        table.submit();
        table.score = 100;
        table.submit();
        table.score = 200;
        assertTrue(table.isHighScore());
        table.submit();
        assertArrayEquals(new int[] {300, 200, 100, 0, 0}, scores(table));
        String[] names = (String[]) Phone.get(table, "names");
        assertEquals("EMPTY", names[4]);

        // With both slots at 50, a further 50 does not count, so a score must be strictly higher
        // than the lowest row to qualify.
        HighScoreTable full = new HighScoreTable(2, "rules-tie");
        for (int i = 0; i < 2; i++) {
            full.score = 50;
            full.submit();
        }
        full.score = 50;
        assertFalse(full.isHighScore());
    }

    @Test
    public void lettersWrapAndTheCursorStaysInTheName() {
        // charIndex runs from 0 to 36 and wraps both ways. cursor stays between 0 and 5, the last
        // index of the six-letter name, even after eight moves right.
        HighScoreTable table = new HighScoreTable(5, "rules-letters");
        table.nameInput = "AAAAAA";
        table.prevChar();
        assertEquals(36, ((Integer) Phone.get(table, "charIndex")).intValue());
        table.nextChar();
        assertEquals(0, ((Integer) Phone.get(table, "charIndex")).intValue());
        table.prevPosition();
        assertEquals(0, ((Integer) Phone.get(table, "cursor")).intValue());
        for (int i = 0; i < 8; i++) table.nextPosition();
        assertEquals(5, ((Integer) Phone.get(table, "cursor")).intValue());
    }

    @Test
    public void theSoundSettingRidesOnTheVersionOfANewOrSavedStore() throws IOException {
        // A new store is written with version 1. Saving version 0 and opening a third table reads
        // 0 back with all scores still zero, so the version is kept apart from the rows.
        HighScoreTable fresh = new HighScoreTable(5, "rules-version");
        fresh.ensureStoreOpen();
        HighScoreTable reread = new HighScoreTable(5, "rules-version");
        reread.ensureStoreOpen();
        assertEquals(1, reread.version);

        reread.version = 0;
        reread.save();
        HighScoreTable again = new HighScoreTable(5, "rules-version");
        again.ensureStoreOpen();
        assertEquals(0, again.version);
        assertArrayEquals(new int[5], scores(again));
    }
}
