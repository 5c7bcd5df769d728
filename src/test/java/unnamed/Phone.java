package unnamed;

import static org.junit.Assert.assertTrue;

import engine.midlet.nokia7650.Start;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator and drives a GameScreen with its keys. */
final class Phone {
    static final String JAD = "src/main/jad/SkyForce.jad";
    static final int BACK = -7;
    static final int SELECT = -6;

    /** Starts the game's class as the suite that the JAD describes; returns the running MIDlet. */
    static MIDlet launch(String jad, String rms) {
        // The game class loads from the test classpath, and the JAD supplies its properties. rms
        // is the store kind the tests pass: "memory", or "file" when stores must outlive the
        // MIDlet.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "--propertiesjad", jad,
            "engine.midlet.nokia7650.Start"});
        return MIDletBridge.getCurrentMIDlet();
    }

    /** The real MIDlet, waited for until its main menu shows. */
    static Start toMenu(String rms) {
        Start start = (Start) launch(JAD, rms);
        waitFor(() -> start.game.state == 2);
        return start;
    }

    static void waitFor(BooleanSupplier condition) {
        // Every wait is bounded by 20 seconds and polls every 5 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            BaseGameCanvas.sleep(5);
        }
    }

    /** A key held until the game thread has seen it (the flag it sets is consumed), then let go. */
    static void press(GameScreen game, int code, BooleanSupplier seen) {
        // Released only after the game thread has acted on the key, so a press that falls between
        // frames is not lost.
        game.keyPressed(code);
        waitFor(seen);
        game.keyReleased(code);
    }

    /** Whether the game's music player is playing. */
    static boolean musicPlays(GameScreen game) {
        MidiPlayer music = (MidiPlayer) get(game, "music");
        // A missing player counts as not playing, whether the field or the player itself is null.
        return music != null && music.player != null && music.player.getState() == Player.STARTED;
    }

    /** Calls one of the game's own private steps, with int arguments. */
    static Object call(Object target, String method, Object... args) {
        // Every argument is matched as int, so only methods whose parameters are all int can be
        // found. invoke unboxes the Integer arguments.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, int.class);
        try {
            Method m = target.getClass().getDeclaredMethod(method, types);
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            // Reflection failures fail the test instead of being hidden.
            throw new AssertionError(e);
        }
    }

    static int action(GameScreen game, int gameAction) {
        // Game actions are turned into key codes by the screen itself, because the codes differ
        // between devices.
        return game.getKeyCode(gameAction);
    }

    static int fire(GameScreen game) {
        return action(game, Canvas.FIRE);
    }

    /** A GameScreen of its own, stepped frame by frame on an offscreen image without the cap. */
    static final class Stepper {
        final GameScreen game = new GameScreen();
        private final GfxContext gfx;

        Stepper() {
            // Frames draw into an offscreen 176 by 220 image.
            Image screen = Image.createImage(176, 220);
            gfx = new GfxContext(screen.getGraphics(), 176, 220);
            // No thread is started. running is set by hand and step drives update and draw on the
            // test thread.
            game.running = true;
        }

        /** A new GameScreen with splash and loading skipped by key, at its main menu. */
        static Stepper atMenu() {
            Stepper s = new Stepper();
            // The first fire skips the splash and the second skips the loading.
            s.tapAction(Canvas.FIRE);
            s.tapAction(Canvas.FIRE);
            return s;
        }

        /** Enters the name entry the way the end of a game does, with the given score. */
        void endGame(int difficulty, int score) {
            set(game, "difficulty", difficulty);
            set(game, "score", score);
            // setState is private and takes an int, so it is reached through call.
            call(game, "setState", 7);
        }

        void step(int frames) {
            while (frames-- > 0) {
                if (game.running) game.onUpdate();
                // State -2 is the error screen, which is not drawn here.
                if (game.running && game.state != -2) game.onDraw(gfx);
            }
        }

        /** Steps until the condition holds, at most the given frames. */
        void stepUntil(BooleanSupplier condition, int frames) {
            while (!condition.getAsBoolean()) {
                // The condition is checked before each frame, so a budget of 0 passes only if it
                // already holds.
                assertTrue("not reached in time", frames-- > 0);
                step(1);
            }
        }

        /** One key held for one frame. */
        void tap(int code) {
            hold(code, 1);
        }

        void hold(int code, int frames) {
            game.keyPressed(code);
            step(frames);
            game.keyReleased(code);
        }

        void tapAction(int gameAction) {
            tap(game.getKeyCode(gameAction));
        }

        int state() {
            return game.state;
        }

        int intField(String name) {
            return ((Number) get(game, name)).intValue();
        }
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        // Walks up the class chain so inherited fields are found as well.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }
}
