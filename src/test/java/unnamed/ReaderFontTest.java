/*
 * Checks DataReader in both modes and BitmapFont's widths against resource files, using a
 * Stepper's GameScreen with the host MIDlet started once. In mode 1 the reader parses text where
 * it stands: readInt, readShort and readLine leave pos unchanged, and only skipLine advances. Mode
 * 0 reads little-endian numbers and zero-ended strings. A missing file gives a reader of length 0
 * and moves its own GameScreen to state -2, with the file name in errorText.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The readers that every job's data goes through: DataReader and BitmapFont. */
public class ReaderFontTest {
    private static GameScreen game;

    @BeforeClass
    public static void startHost() {
        Phone.toMenu("memory");
        game = new Phone.Stepper().game;
    }

    @Test
    public void textModeReadsWhereItStandsAndOnlySkippingMoves() {
        DataReader text = new DataReader(game, "reader.txt", 1);
        assertTrue(text.skipLine());
        int at = text.pos;
        // The readInt and readLine calls on the same line show that pos returns to where it stood.
        assertEquals(42, text.readInt());
        assertEquals("42", text.readLine());
        assertEquals(at, text.pos);
        text.skipLine();
        assertEquals(-7, text.readShort());
        assertEquals("-7 text", text.readLine());
        assertTrue(text.skipLine());
        // the last line has no newline
        assertEquals(":end", text.readLine());
    }

    @Test
    public void binaryModeReadsLittleEndianAndZeroEndedLines() {
        DataReader bin = new DataReader(game, "reader.bin", 0);
        assertEquals(16, bin.readInt());
        assertEquals(0x1234, bin.readShort());
        assertEquals("ok", bin.readLine());
        assertEquals(":end", bin.readLine());
        assertEquals(0, bin.readByte());
    }

    @Test
    public void aMissingFileIsShownOnTheErrorScreen() {
        // The error test uses its own GameScreen, so the shared one is never put in state -2.
        GameScreen own = new Phone.Stepper().game;
        assertEquals(0, new DataReader(own, "missing.dat", 0).length);
        assertEquals(-2, own.state);
        assertEquals("file: missing.dat", Phone.get(own, "errorText"));
    }

    @Test
    public void fontWidthsComeFromItsMapAndUnknownCharactersTakeNone() {
        BitmapFont font = new BitmapFont(game, game.loadImage("font"), "font.txt");
        // Widths add up per character, taken from font.txt: "AM" is 13 and a space is 3.
        assertEquals(13, font.measureWidth("AM"));
        assertEquals(3, font.measureWidth(" "));
        assertEquals(6, font.measureWidth("a1"));
    }
}
