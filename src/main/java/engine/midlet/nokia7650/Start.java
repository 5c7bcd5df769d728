/*
 * Hands the MIDlet lifecycle to a GameScreen: the constructor runs RegStarter's startup check,
 * builds the screen and links it back, and startApp, pauseApp and destroyApp then forward to it.
 */
package engine.midlet.nokia7650;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.RegStarter;

public class Start extends MIDlet
{
    public GameScreen game;
    public Display display;

    public Start()
    {
        RegStarter.start(this);
        display = Display.getDisplay(this);
        game = new GameScreen();
        game.parent = this;
    }

    public void startApp()
    {
        game.start(display);
    }

    public void pauseApp()
    {
        game.pause();
    }

    public void destroyApp(boolean unconditional)
    {
        game.stop();
    }
}
