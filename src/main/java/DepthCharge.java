/*
 * Runs the game as a MIDlet: the constructor reads the TXT application property to pick a language
 * and fills the shared labels table, startApp shows a SpaceXCanvas and runs it on its own thread,
 * and destroyApp stops that canvas and clears the display. Because game is set to null on
 * teardown, the next startApp after a destroyApp builds a new canvas rather than reusing the
 * stopped one.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DepthCharge extends MIDlet {
    public final byte language;
    private SpaceXCanvas game;
    /**
     * Static, so every construction replaces the table for the whole program; entry positions
     * should match between the two language branches.
     */
    public static String[] labels;

    public DepthCharge() {
        // getAppProperty returns null when TXT is absent, and parseByte then throws
        // NumberFormatException, so construction fails unless TXT holds a number from -128 to 127.
        language = Byte.parseByte(getAppProperty("TXT"));
        loadLabels(language);
    }

    protected void destroyApp(boolean unconditional) {
        // The null check lets destroyApp run safely before startApp ever created a canvas, or a
        // second time.
        if (game != null) {
            game.stopGame();
            game = null;
        }
        Display.getDisplay(this).setCurrent(null);
    }

    /**
     * Does nothing, so pausing leaves the canvas and its thread as they are.
     */
    protected void pauseApp() {
    }

    protected void startApp() {
        // startApp is called again on resume after a pause; the guard makes only the first call
        // create the canvas and thread.
        if (game == null) {
            game = new SpaceXCanvas(this);
            Display.getDisplay(this).setCurrent(game);
            try {
                // An Error here, such as running out of memory for the thread, tears the canvas
                // down and ends the MIDlet instead of leaving a screen with no game loop.
                new Thread(game).start();
            } catch (Error e) {
                destroyApp(false);
                notifyDestroyed();
            }
        }
    }

    // 1 selects the English texts, any other value the Chinese ones
    private static void loadLabels(byte lang) {
        if (lang == 1) {
            labels = new String[]{
                "Sleep", "Wake", "Resume", "Start", "Pause", "Exit",
                "Quit", "Done", "Yes", "No", " ",
                "Congratulations!",
                "Your score is in the Top 5! Please enter your initials(after 10 sec, it will auto exit):",
                "Score: ", "Are you sure you", "want to exit game?",
                "want to quit?", "Depth Charge", "Play", "About", "Help",
                "High Scores", "Game Over", "Paused", "Mission Complete",
                "Health Restored", "Enemy Escaped", "No Health Bonus",
                "Destroy", "All Enemies", "For Health Bonus", "Mission ",
                "Destroy ", " Subs", " Planes", "Depth Charge Help",
                "Right - move ship right\nLeft - move ship left\nUp - fire bullets at bombers\nDown - release depth charge\nUse # button to toggle sounds on and off\n",
                "About Depth Charge", "Acme Depth Charge Version 1.3\n", "Now Loading..."};
        } else {
            labels = new String[]{
                "\u4f11\u7720", "\u53eb\u9192", "\u6062\u5fa9", "\u958b\u59cb", "\u66ab\u505c", "\u96e2\u958b",
                "\u9000\u51fa", "\u78ba\u5b9a", "\u662f", "\u5426", " ", "\u606d\u559c!",
                "\u4f60\u7684\u5206\u6578\u9054\u5230\u524d\u4e94\u540d! \u8acb\u7559\u4e0b\u4f60\u7684\u5927\u540d(10\u79d2\u5f8c\u5c07\u81ea\u52d5\u96e2\u958b\u9078\u9805):",
                "\u5206\u6578: ", "\u4f60\u78ba\u5b9a\u8981", "\u96e2\u958b\u904a\u6232\u55ce?",
                "\u9000\u51fa\u55ce?", "\u6df1\u6c34\u70b8\u5f48", "\u958b\u59cb\u904a\u6232",
                "\u95dc\u65bc", "\u64cd\u4f5c\u8aaa\u660e", "\u672c\u6a5f\u6392\u884c\u699c", "\u904a\u6232\u7d50\u675f",
                "\u66ab\u505c", "\u4efb\u52d9\u5b8c\u6210", "\u751f\u547d\u503c\u56de\u5fa9", "\u6575\u4eba\u812b\u9003",
                "\u7121\u6cd5\u7372\u5f97\u88dc\u7d66", "\u6d88\u6ec5", "\u6240\u6709\u6575\u4eba", "\u53ef\u4ee5\u7372\u5f97\u88dc\u7d66",
                "\u4efb\u52d9 ", "\u6d88\u6ec5 ", " \u8258\u8239", " \u67b6\u98db\u6a5f",
                "\u64cd\u4f5c\u8aaa\u660e",
                "\u53f3\u9375[6] - \u8239\u5f80\u53f3\u79fb\n\u5de6\u9375[4] - \u8239\u5f80\u5de6\u79fb\n\u4e0a\u9375[2] - \u5c0d\u7a7a\u767c\u5c04\u5b50\u5f48\n\u4e0b\u9375[8] - \u6295\u4e0b\u6df1\u6c34\u70b8\u5f48\n[#] - \u975c\u97f3\u5207\u63db\n",
                "\u95dc\u65bc\u6df1\u6c34\u70b8\u5f48",
                "\u6df1\u6c34\u70b8\u5f48\u7248\u672c 1.3\n",
                "\u8f09\u5165\u4e2d..."
            };
        }
    }
}
