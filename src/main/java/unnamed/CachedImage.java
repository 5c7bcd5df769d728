/*
 * Pairs a loaded or blank image with a drawing wrapper around its Graphics, which is null for
 * images loaded from files.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CachedImage {
	public Image image = null;
	public GfxContext graphics = null; 
	
	public CachedImage(Image image, Graphics gfx) {
		this.image = image;
		graphics = new GfxContext(gfx, this.image.getWidth(), this.image.getHeight());
	}
	
	public final int getHeight() { return image.getHeight(); }
	
	public final int getWidth() { return image.getWidth(); }
}
