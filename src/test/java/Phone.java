import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.fail;

/**
 * Runs DepthCharge on MicroEmulator's headless phone, as the descriptor starts it, and plays it as
 * the keypad does. The game's classes come from the emulator's MIDlet class loader, so they are
 * reached by reflection.
 */
class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = '2', LEFT = '4', SELECT = '5', DOWN = '8';
    static final int MENU = 1, RUNNING = 2, TITLE = 3, SPLASH = 4, CONFIRM = 5, CHECK = 64;
    static HttpServer server;

    /** Starts the game on a new phone from DepthCharge.jad, each given "Key: value" line in place of its key's
     * ("Key:" leaves the key out). */
    static MIDlet start(String... lines) throws Exception {
        List<String> jad = new ArrayList<String>();
        for (String line : Files.readAllLines(Paths.get("DepthCharge.jad"))) {
            if (!given(lines, line.substring(0, line.indexOf(':') + 1))) {
                jad.add(line);
            }
        }
        for (String line : lines) {
            if (!line.endsWith(":")) {
                jad.add(line);
            }
        }
        File file = File.createTempFile("test", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad);
        Headless.main(new String[]{"DepthCharge", "--propertiesjad", file.getPath()});
        return midlet();
    }

    private static boolean given(String[] lines, String key) {
        for (String line : lines) {
            if (line.startsWith(key)) {
                return true;
            }
        }
        return false;
    }

    /** Starts the game again on the same phone, with the same descriptor and record stores. */
    static void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    /** Serves the descriptor's subscription URL with the handler; returns the descriptor line. */
    static String serve(HttpHandler handler) throws IOException {
        if (server != null) {
            server.stop(0);
        }
        server = SubscriptionServer.start(0, handler);
        return "MIDxlet-User-URL: http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** The subscription stand-in, set to paid by this test code. */
    static String paid() throws IOException {
        return serve(new SubscriptionServer() {
            protected String answer() {
                return "00";
            }
        });
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Object game() {
        return get(midlet(), "game");
    }

    static Displayable current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int num(String name) {
        return (Integer) get(game(), name);
    }

    static boolean is(String name) {
        return (Boolean) get(game(), name);
    }

    static void set(String name, Object value) throws Exception {
        field(game(), name).set(game(), value);
    }

    static int[] row(String name, int index) {
        return ((int[][]) get(game(), name))[index];
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Holds the phone's key past one 100 ms frame, through the keypad's input method as the window does. */
    static void press(int key) throws Exception {
        J2SEInputMethod keypad = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            J2SEButton button = (J2SEButton) b;
            if (button.getKeyCode() == key) {
                keypad.buttonPressed(button, '\0');
                Thread.sleep(250);
                keypad.buttonReleased(button, '\0');
                Thread.sleep(150);
                return;
            }
        }
        fail("no key " + key);
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void awaitState(int state) throws Exception {
        await("screen state " + state, () -> num("screenState") == state);
    }

    /** Skips the splash with select and waits out the title. */
    static void toMenu() throws Exception {
        awaitState(SPLASH);
        press(SELECT);
        awaitState(MENU);
    }

    /** From the menu, starts a game and waits out the mission's opening message. */
    static void play() throws Exception {
        press(SELECT);
        awaitState(RUNNING);
        await("the mission to open", () -> !is("gameOver") && !is("showingMessage"));
    }

    /** The text that the game's screen paints now, each string followed by '|'. */
    static String screen() throws Exception {
        Text g = new Text();
        call(game(), "paint", g);
        return g.text.toString();
    }

    /** The text of the subscription check's screen. */
    static String status() throws Exception {
        Text g = new Text();
        call(game(), "drawSubscriptionStatus", g);
        return g.text.toString();
    }

    /** The alert now shown, read and dismissed as its OK key does; returns its title and text. */
    static String dismiss() throws Exception {
        await("an alert", () -> current() instanceof Alert);
        Alert alert = (Alert) current();
        Thread.sleep(300);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
        await("the alert to go", () -> current() != alert);
        return alert.getTitle() + "|" + alert.getString();
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /** Threads of the phone that run the game loop. */
    static int gameThreads() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("SpaceXCanvas") && e.getMethodName().equals("run")) {
                    n++;
                }
            }
        }
        return n;
    }

    /** A screen that keeps the strings drawn on it, those in red marked with '*'. */
    static class Text extends Graphics {
        StringBuilder text = new StringBuilder();
        int color;

        public void drawString(String s, int x, int y, int anchor) {
            text.append(color == 0xff0000 ? "*" : "").append(s).append('|');
        }

        public void drawImage(Image img, int x, int y, int anchor) {
        }

        public void drawRect(int x, int y, int width, int height) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void setClip(int x, int y, int width, int height) {
        }

        public void setColor(int rgb) {
            color = rgb;
        }

        public void setFont(Font font) {
        }
    }
}
