/*
 * Draws text from one tall font image in which glyph i of the map sits i*lineHeight pixels down.
 * The constructor reads the glyph count, line height, space width and each glyph's code and width
 * through DataReader. drawString clips to one cell and shifts the image up so only that glyph
 * shows.
 */
package unnamed;

public final class BitmapFont
{

    public BitmapFont(BaseGameCanvas game, CachedImage image, String map)
    {
        firstChar = 32;
        this.game = game;
        fontImage = image;
        DataReader reader = new DataReader(this.game, map, 1);
        reader.skipLine();
        charCount = reader.readInt();
        reader.readLine();
        reader.skipLine();
        lineHeight = reader.readInt();
        charOffsets = new int[256];
        charWidths = new int[256];
        reader.readLine();
        reader.skipLine();
        // Only the space (32) gets a width here; its image offset stays 0 unless the map lists it
        // again.
        charWidths[firstChar] = reader.readInt();
        for(int i = 0; i < charCount; i++)
        {
            reader.readLine();
            reader.skipLine();
            char c = (char)(reader.readByte() & 0xff);
            charOffsets[c] = i * lineHeight;
            reader.readLine();
            charWidths[c] = reader.readInt();
        }

    }

    public final void drawString(int x, int y, String text, GfxContext g)
    {
        for(int i = 0; i < text.length(); i++)
        {
            // Codes the map never listed keep width 0, so they draw nothing and don't advance x.
            char c = (char)(text.charAt(i) & 0xff);
            g.setClipRect(x, y, charWidths[c], lineHeight);
            g.drawImage(fontImage, x, y - charOffsets[c]);
            x += charWidths[c];
        }

    }

    public final int measureWidth(String text)
    {
        int width = 0;
        for(int i = 0; i < text.length(); i++)
        {
            char c = (char)(text.charAt(i) & 0xff);
            width += charWidths[c];
        }

        return width;
    }

    private CachedImage fontImage;
    private int firstChar;
    private int charOffsets[];
    private int charWidths[];
    private int lineHeight;
    private int charCount;
    private BaseGameCanvas game;
}
