/*
 * Wraps an LCDUI Graphics with helpers drawing from the top-left anchor; g may be null and is
 * assigned later, such as by the canvas before each onDraw. Width and height arguments are
 * ignored.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GfxContext {
	
	public Graphics g;
	
	public GfxContext(Graphics g, int width, int height) { this.g = g; }
	
	public GfxContext(int width, int height) { g = null; }
	
	public final void setClipRect(int x, int y, int width, int height) {
		// Moves a clip that starts off-screen to the edge and shrinks it by the overhang: x = -5,
		// width = 20 gives x = 0, width = 15.
		if(y < 0) {
			height += y;
			y = 0;
		}
		
		if(x < 0) {
			width += x;
			x = 0;
		}
		
		g.setClip(x, y, width, height);
	}	
	
	public final void drawText(String txt, int posX, int posY) { g.drawString(txt, posX, posY, Graphics.TOP | Graphics.LEFT); }
	
	public final void drawRoundedRect(int posX, int posY, int width, int height, int arcWidth, int arcHeight) {
		g.drawRoundRect(posX, posY, width, height, arcWidth, arcHeight);
	}
	
	public final void drawRect(int posX, int posY, int width, int height) { g.drawRect(posX, posY, width, height); }
	
	public final void fillRect(int posX, int posY, int width, int height) { g.fillRect(posX, posY, width, height); }
	
	public final void setColor(int value) { g.setColor(value); }
	
	public final void setRgbColor(int red, int green, int blue) { g.setColor(red, green, blue); }
	
	public final void drawImage(CachedImage image, int posX, int posY) { g.drawImage(image.image, posX, posY, Graphics.TOP | Graphics.LEFT); }
}
