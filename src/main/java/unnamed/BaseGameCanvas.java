/*
 * Runs a full-screen 176x220 game loop for a Nokia 7650 MIDlet and supplies shared services to
 * subclasses. start hands the canvas to the Display and launches a thread whose run loop calls
 * onUpdate while running is set, then repaints synchronously; paint throttles to 20 fps and calls
 * onDraw, or draws an error screen once setError has set state to -2. Key callbacks keep boolean
 * flags that onUpdate can poll, and loadImage, createBlankImage, getText and cacheText keep
 * resources in fixed-size arrays looked up by name. stop nulls the thread reference, which ends
 * the loop.
 */
package unnamed;

import engine.midlet.nokia7650.Start;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Base canvas for a 176x220 full-screen game: one thread calls onUpdate then repaints until stop,
 * and paint calls onDraw with a frame cap of 20 fps.
 */
public abstract class BaseGameCanvas extends GameCanvas implements Runnable {

	public Start parent;
	private Thread animation;
	public GfxContext gfx;
	private Display display;
	public boolean showMessage;
	public String message;
	
	/**
	 * The value -2 is set by setError and makes paint draw the error screen instead of calling
	 * onDraw.
	 */
	public int state;
	
	private String errorText;
	public boolean running;
	
	public boolean keyDown;			public boolean inputEnabled;
	public boolean leftSoftKeyPressed;	private int anchor;
	/**
	 * The image cache holds at most 400 entries and the text cache at most 200; entries are only
	 * ever appended.
	 */
	public boolean rightSoftKeyPressed;	private int cacheSize;
	public boolean starKeyPressed;		private int imageCount;
	public boolean key0Pressed;			private String[] iKeys;
	public boolean leftPressed;			private CachedImage[] iCache;
	public boolean rightPressed;		private int textCacheSize;
	public boolean upPressed;			private int textCount;
	public boolean downPressed;			private String[] tKeys;
	public boolean firePressed;			private StringBuffer[] tCache;
	
	private int randomSeed;
	
	private long start;
	private long end;
	
	public BaseGameCanvas() {
		super(false);
		this.setFullScreenMode(true);
		
		gfx = new GfxContext(176, 220);
		anchor = Graphics.TOP | Graphics.LEFT;
		cacheSize = 400;
		imageCount = 0;
		
		textCacheSize = 200;
		textCount = 0;
		
		this.message = " ";
		this.state = 0;
		this.errorText = "";
		randomSeed = 12345;
		
		inputEnabled = true;
		key0Pressed = false;
		leftPressed = false;
		rightPressed = false;
		upPressed = false;
		downPressed = false;
		firePressed = false;
		starKeyPressed = false;
		keyDown = false;
		
		// Replaces the fixed seed set above, so nextRandom gives a different sequence on each run.
		randomSeed = (int) System.currentTimeMillis();
		
		this.iKeys = new String[cacheSize];
		this.iCache = new CachedImage[cacheSize];
		
		this.tKeys = new String[textCacheSize];
		this.tCache = new StringBuffer[textCacheSize];
		
		// Called last so that onInit can already use the caches. Subclass field initializers have
		// not run yet at this point and will run after it.
		onInit();
	}
	
	public final void start(Display display) {
		// Only the first call takes effect, so a second start from the MIDlet does not create a
		// second game thread.
		if(this.display == null) {
			this.display = display;
			this.display.setCurrent(this);
			this.animation = new Thread(this);
    		this.animation.start();
		} 
	}
	
	public final void pause() {
		onPause();
	}
	
	/**
	 * Clearing animation ends the while loop in run after its current pass.
	 */
	public final void stop() {
		this.animation = null;
		onPause();
	}

	public final void keyPressed(int keyCode) {
		// The body runs unless a key is still held and input is disabled; with inputEnabled true
		// every press is handled.
		if(!keyDown || inputEnabled) {
			int gameAction = 0;
	        
	        try {
	        	// If the lookup throws, gameAction stays 0, which matches none of the cases, so
	        	// only the key-code switch below applies.
	        	gameAction = this.getGameAction(keyCode);
	        } catch(Exception e) {}
	        
	        keyDown = true;
	        
	        switch(gameAction) {
	        	case UP:
	        		upPressed = true;
	        		break;
	        	case DOWN:
	        		downPressed = true;
	        		break;
	        	case LEFT:
	        		leftPressed = true;
	        		break;
	        	case RIGHT:
	        		rightPressed = true;
	        		break;
	        	case FIRE:
	        		firePressed = true;
	        		break;
	        }
	        
	        switch(keyCode) {
	        	case KEY_NUM0:			key0Pressed = true; 		   break;
	        	case KEY_NUM1:			                                break;
	        	case KEY_NUM2:			                                break;
	        	case KEY_NUM3:			                                break;
	        	case KEY_NUM4:			                                break;
	        	case KEY_NUM5:			                                break;
	        	case KEY_NUM6:			                                break;
	        	case KEY_NUM7:			                                break;
	        	case KEY_NUM8:			                                break;
	        	case KEY_NUM9:			                                break;
	        	case KEY_STAR:			starKeyPressed = true;
				   
				    break;
	        	// The negative codes -7 and -6 are compared as raw key codes for the right and
	        	// left soft keys.
	        	case -7:               rightSoftKeyPressed = true;
	               return;
	            case -6:               leftSoftKeyPressed = true;
	               return;
	        }
		}
		
	}       
	
	public final void keyReleased(int keyCode) {
		int gameAction = 0;
        
        try {
        	gameAction = this.getGameAction(keyCode);
        } catch(Exception e) {}
        
        // keyDown is one flag for all keys, so releasing any key clears it even if another key is
        // still held.
        keyDown = false;
        
        switch(gameAction) {
        	case UP:			upPressed = false;		   break;
        	case DOWN:			downPressed = false;       break;
        	case LEFT:			leftPressed = false; 	   break;
        	case RIGHT:			rightPressed = false;      break;
        	case FIRE:			firePressed = false;       break;
        }
        
        switch(keyCode) {
        	case KEY_NUM0:			key0Pressed = false; 		   break;
        	case KEY_NUM1:			                                break;
        	case KEY_NUM2:			                                break;
        	case KEY_NUM3:			                                break;
        	case KEY_NUM4:			                                break;
        	case KEY_NUM5:			                                break;
        	case KEY_NUM6:			                                break;
        	case KEY_NUM7:			                                break;
        	case KEY_NUM8:			                                break;
        	case KEY_NUM9:			                                break;
        	case KEY_STAR:			starKeyPressed = false;
			   
			    break;
        	case -7:               rightSoftKeyPressed = false;
               return;
            case -6:               leftSoftKeyPressed = false;
               return;
        }
	}
	
	public final void run() {
		try {
    		while (animation != null) {		
				// Repainting continues while running is false, so paint can still draw the message
				// or the error screen.
				if (running) onUpdate();
    			
	            repaint();
				serviceRepaints();
    		}
    	} catch (OutOfMemoryError e) { quit(); }
	}

	
	/**
	 * Sleeps so that consecutive calls are at least 1000/fps ms apart; fps must be positive
	 * because it divides 1000. At 20 fps the target is 50 ms: if 30 ms passed since the last call,
	 * it sleeps 20 ms.
	 */
	public final void limitFrameRate(int fps) {
		this.start = this.end;
		this.end = System.currentTimeMillis();
		long delta = this.end - this.start;
		long target = 1000 / fps;
		
		// A zero or negative delta, such as two calls in the same millisecond, is treated as 10
		// ms, so at 20 fps the sleep is 40 ms.
		if(delta <= 0)
			delta = 10;

		if(delta < target) {
			sleep((int)(target - delta));
		}
	}
	
	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch(InterruptedException ie) {}
	}

	public final void paint(Graphics g) {
		if(this.state != -2) {
			if(running && gfx != null) {
		        limitFrameRate(20);
		        
				// onDraw draws through gfx, so it only works while gfx wraps the current paint
				// Graphics.
				gfx.g = g;
				onDraw(gfx);					
			}
			
			if(showMessage) {
				// The message is kept out of the bottom 12 pixels of the 220-pixel screen.
				g.setClip(0, 0, 176, 208);

				g.setColor(0, 0, 0);
				// Six black copies offset by one pixel around (1, 21) form an outline for the
				// white text drawn last.
				g.drawString(this.message, 0, 20, anchor);
				g.drawString(this.message, 2, 20, anchor);
				g.drawString(this.message, 0, 21, anchor);
				g.drawString(this.message, 2, 21, anchor);
				g.drawString(this.message, 0, 22, anchor);
				g.drawString(this.message, 2, 22, anchor);
				g.setColor(255, 255, 255);
				g.drawString(this.message, 1, 21, anchor);
			}
			
		} else {
			g.setColor(40, 0, 0);
			g.fillRect(0, 0, 176, 208);
			g.setColor(255, 255, 255);
			
			g.drawString("!! ERROR !!", 32, 25, anchor);
			g.drawString(this.errorText, 5, 75, anchor);
			
			if(showMessage) {
				g.setClip(0, 0, 176, 208);

				g.setColor(0, 0, 0);
				g.drawString(this.message, 0, 20, anchor);
				g.drawString(this.message, 2, 20, anchor);
				g.drawString(this.message, 0, 21, anchor);
				g.drawString(this.message, 2, 21, anchor);
				g.drawString(this.message, 0, 22, anchor);
				g.drawString(this.message, 2, 22, anchor);
				g.setColor(255, 255, 255);
				g.drawString(this.message, 1, 21, anchor);
			}
		}
		
	}

	/**
	 * running is left true so that paint keeps refreshing the error screen; state -2 stops paint
	 * from calling onDraw.
	 */
	public final void setError(String text) {
		this.running = false;
		this.errorText = text;
		this.state = -2;
		this.running = true;
	}
	
	public final StringBuffer getText(String fileName) {
		// Linear search by name; compareTo returning 0 means the strings are equal. Returns null
		// when the name was never cached.
		for(int c = 0; c < this.textCount; c ++) {
			if(this.tKeys[c] != null) {
				if(this.tKeys[c].compareTo(fileName) == 0) {
					return this.tCache[c];
				}
			}
		}
		
		return null;
	}
	
	public final void cacheText(StringBuffer file, String fileName) {
		int c;
		
		// The empty loop leaves c equal to textCount, so the entry goes into the next free slot.
		for(c = 0; c < this.textCount; c ++) {}
		
		// Nothing checks for an existing key, so caching the same name twice adds a second entry
		// and lookups return the first.
		this.tKeys[c] = fileName;
		this.tCache[c] = file;
		
		this.textCount ++;
	}
	
	private CachedImage getCachedImage(String imageFileName) {
		for(int c = 0; c < this.imageCount; c ++) {
			if(this.iKeys[c] != null) {
				if(this.iKeys[c].compareTo(imageFileName) == 0) {
					return this.iCache[c];
				}
			}
		}
		
		return null;
	}
	
	private void cacheImage(CachedImage img, String imageFileName) {
		int c;
		
		for(c = 0; c < this.imageCount; c ++) {}
		
		this.iKeys[c] = imageFileName;
		this.iCache[c] = img;
		
		this.imageCount ++;
	}
	
	public final CachedImage loadImage(String imageFileName) {
		CachedImage cachedImage = null;
		Image newImage = null;
		
		if((cachedImage = getCachedImage(imageFileName)) != null) {
			return cachedImage;
		}
		
		try {
			// The name is given without a path or extension; "title" loads the resource
			// "/title.png".
			newImage = Image.createImage("/" + imageFileName + ".png");
		
		}catch(IOException ie) {
			this.setError("load: " + imageFileName);
			return null;
		}

		// Loaded images get a null Graphics, so their graphics wrapper has nothing to draw with.
		cachedImage = new CachedImage(newImage, null);
		this.cacheImage(cachedImage, imageFileName);
		
		return cachedImage;
	}
	
	public final CachedImage createBlankImage(int width, int height) {
		CachedImage cachedImage;
		Image newImage;
		Graphics gfx;
		
		// blank images are cached by their size
		String imageFileName = "w:" + width + " h:" + height;
		
		if((cachedImage = getCachedImage(imageFileName)) != null) {
			return cachedImage;
		}
		
		if((newImage = Image.createImage(width, height)) == null) {
			this.setError("create image");
			return null;
		}
		
		// Blank images are mutable, so their Graphics lets code draw into them through the cached
		// graphics wrapper.
		gfx = newImage.getGraphics();
		cachedImage = new CachedImage(newImage, gfx);
		this.cacheImage(cachedImage, imageFileName);
		
		return cachedImage;
	}
	
	/**
	 * Returns a value from 0 to num - 1 for positive num, and 0 when num is 0.
	 */
	public final int nextRandom(int num) {
		if(num == 0) return 0;
		
	    randomSeed = 12345 * randomSeed + 0x41c64e6d;
	    // Keeping the low 15 bits makes the seed 0..32767 and non-negative, so the remainder below
	    // never comes out negative for positive num.
	    randomSeed &= 0x7fff;
	    return randomSeed % num;
	}
	
	/**
	 * parent must have been assigned before this is called.
	 */
	public final void quit() { parent.notifyDestroyed(); }
	
	public abstract void onInit(); public abstract void onPause(); public abstract void onUpdate(); public abstract void onDraw(GfxContext g);
}
