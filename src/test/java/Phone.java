import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: the MIDlet Main as MicroEmulator's headless 240x320 device starts it, with keys and
 * taps sent through the emulator's event queue and paints run on its event thread.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final Main midlet;
    final GameCanvas canvas;
    final Thread gameThread;
    private final Display display;
    private final Image screen = Image.createImage(240, 320);

    private Phone() {
        midlet = (Main) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        canvas = midlet.gameCanvas;
        gameThread = canvas.gameThread;
        // The display shows the canvas a moment after startApp, and run sets lastTick once the
        // first screen's images are loaded.
        for (int i = 0; i < 500 && (display.getCurrent() != canvas || canvas.lastTick == 0); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (canvas.lastTick == 0) {
            throw new AssertionError("the game did not start");
        }
    }

    /** A first start: the emulator with empty record stores, and the slider as a new VM has it. */
    static Phone start() {
        Assets.flagIndex = 0;
        Assets.movingForward = false;
        Assets.movingBack = false;
        Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--rms", "memory",
                "--appclassloader", "system", "Main" });
        return new Phone();
    }

    /** Starts Main again in the same emulator, with the record stores it has. */
    Phone restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new Phone();
    }

    void press(int keyCode) {
        access().keyPressed(keyCode);
        onEventThread(() -> { });
    }

    void release(int keyCode) {
        access().keyReleased(keyCode);
        onEventThread(() -> { });
    }

    void tap(int x, int y) {
        access().pointerPressed(x, y);
        onEventThread(() -> { });
    }

    /** One paint of the canvas, as the emulator runs it. */
    void paint() {
        onEventThread(() -> canvas.paint(screen.getGraphics()));
    }

    /** The colour at x, y after the last paint. */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Paints as many times, each with every time gate passed. */
    void skip(int paints) {
        for (int i = 0; i < paints; i++) {
            canvas.lastTick = 0;
            canvas.lastTimerTick = 0;
            canvas.lastScrollTick = 0;
            canvas.lastTemperatureTick = 0;
            canvas.lastBlinkTick = 0;
            paint();
        }
    }

    /** Paints with every time gate passed until done holds. */
    void skipUntil(BooleanSupplier done) {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            skip(1);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("state not reached; screen " + canvas.screenState);
        }
    }

    /** From the start to the menu in the language at flagIndex. */
    void toMenu(int flagIndex) {
        skipUntil(() -> canvas.screenState == 7);
        Assets.flagIndex = flagIndex;
        press(FIRE);
    }

    /** Quits from the menu and waits for the game loop to end. */
    void quit() throws InterruptedException {
        for (int i = canvas.menuIndex; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        gameThread.join(5000);
    }

    void stop() throws InterruptedException {
        canvas.exitRequested = true;
        gameThread.join(5000);
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private void onEventThread(Runnable task) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        display.callSerially(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("event thread did not answer");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] != null) {
            throw new AssertionError("paint or key failed", failure[0]);
        }
    }
}
