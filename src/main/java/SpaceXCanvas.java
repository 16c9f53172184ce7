/*
 * Runs a side-view naval game on a full-screen canvas with its own thread: run first drives a
 * startup credit check that paint advances one step per repaint, then loads images and saved high
 * scores, shows a splash and a title screen, and alternates between the menu loop and the game
 * loop until stopped. The game loop steps the ship, submarines, bombers and four kinds of
 * projectile about every 100 ms. Each object lives in a small int array whose first field is an
 * active flag, and a flat level script decides what spawns and when. Key callbacks on the display
 * thread only set bits in keyMask, and soft-key callbacks only set request flags, which the game
 * thread polls and clears. paint draws a fixed 180 by 144 field centred on the screen, either
 * through a translated Graphics or into an offscreen image, and the game thread sleeps on the lock
 * object that stopGame and showNotify wake.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * run is the body of a separate thread, while paint, key and visibility callbacks come from the
 * display system; the two sides share plain fields, and only screenState is declared volatile.
 */
class SpaceXCanvas extends FullCanvas implements Runnable {

    /**
     * Logical size of the play field in pixels; loadResources centres it on the real screen with
     * offsetX and offsetY, and every sprite coordinate below lies inside this box.
     */
    private static final int GAME_WIDTH = 180;
    private static final int GAME_HEIGHT = 144;

    /**
     * Screen states that the game thread sets and paint and drawScreen read to choose what to
     * draw. paint draws nothing of the game for STATE_INIT or for the three startup states 64 to
     * 66, which belong to the credit check that runs before resources load.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_MENU = 1;
    private static final int STATE_RUNNING = 2;
    private static final int STATE_TITLE = 3;
    private static final int STATE_SPLASH = 4;
    private static final int STATE_CONFIRM = 5;
    private static final int STATE_SUB_INIT = 64;
    private static final int STATE_SUB_WAIT_STATUS = 65;
    private static final int STATE_START = 66;

    /**
     * Soft-key codes are indexes into softKeyLabels, so SK_NONE selects the single-space label at
     * index 10; onSoftKey turns the code currently shown on a key into the matching request flag.
     */
    private static final byte SK_RESUME = 2;
    private static final byte SK_RESTART = 3;
    private static final byte SK_PAUSE = 4;
    private static final byte SK_EXIT = 5;
    private static final byte SK_QUIT = 6;
    private static final byte SK_YES = 8;
    private static final byte SK_NO = 9;
    private static final byte SK_NONE = 10;

    /**
     * Track numbers handed to SoundManager.playTrack for explosions, cannon shots and a bomber
     * passing over the ship.
     */
    private static final byte SE_EXPLOSION = 0;
    private static final byte SE_SHOT = 1;
    private static final byte SE_BOMBING = 2;

    /**
     * Steps of the startup credit check kept in subscriptionState. checkSubscription moves one
     * step per call, and drawSubscriptionStatus shows a text for states 1 to 4 by indexing its
     * table with the state minus one.
     */
    private static final int SUB_CHECK_LOCAL = 0;
    private static final int SUB_NEED_SERVER = 1;
    private static final int SUB_SERVER_OK = 2;
    private static final int SUB_SERVER_DENIED = 3;
    private static final int SUB_CONNECTION_ERROR = 4;
    private static final int SUB_DEDUCT = 5;
    private static final int SUB_PERMITTED = 6;

    /**
     * Set by stopGame from another thread; the startup loop in run and the loops of runMenu and
     * runMainLoop test it to finish.
     */
    private boolean stopped = false;
    /**
     * gameOver starts true, so the first restart request in runMainLoop calls resetGame; paused
     * freezes the simulation while the pause text is drawn.
     */
    public boolean gameOver = true;
    public boolean paused = false;
    /**
     * True between hideNotify and showNotify; the game loop blocks on lock while it is set.
     */
    private boolean isHidden = false;
    private int score = 0;

    /**
     * Real canvas size and the offsets that centre the 180 by 144 field; an offset goes negative
     * when the screen is smaller than the field, and the border fill in paint runs only for
     * positive offsets.
     */
    private int screenWidth;
    private int screenHeight;
    private int offsetX;
    private int offsetY;
    /**
     * Created only when the platform does not double-buffer the canvas; paint then draws the field
     * into it and copies it to the screen in one call.
     */
    private Image offscreenBuffer;
    private Graphics bufferGraphics;
    /**
     * When set, the next paint fills the margins outside the field with white and clears the flag;
     * it is set on every screen change and on show or hide.
     */
    private boolean needsClear = true;
    /**
     * Target length of one menu or game cycle; the loops wait for whatever part of the 100 ms the
     * update and repaint did not use.
     */
    private int frameMillis = 100;
    private int frameCount = 0;

    /**
     * Share of the screen width that wrapText may fill, set to 95 in loadResources; zero or less
     * turns wrapping off.
     */
    private int textWidthPercent;
    /**
     * Overlay state for drawMessage: messageType 0 is the level intro, 1 the cleared-wave text, 3
     * the repair text and 4 the escaped-enemy text, and messageTimer counts the paints left before
     * it closes. While showingMessage is set, updateGame does nothing.
     */
    private boolean showingMessage;
    private int messageType;
    private int messageTimer;

    private Image logoImage;

    private Image titleImage;

    private Image tmImage;

    private Image copyImage;

    /**
     * Ship hit points from 0 to 25; drawHud draws armor times 3/2 pixels, so full armor fills all
     * 37 pixels of the outline.
     */
    private int shipArmor;

    /**
     * Chooses the second line of the confirm prompt: the exit-application text from the menu, the
     * quit-game text from the game.
     */
    private boolean confirmingExit;

    /**
     * Bottom-left corner of the ship sprite, since every sprite here is drawn with BOTTOM | LEFT
     * anchors; handleInput moves it in 6-pixel steps.
     */
    private int shipX;

    private int shipY;

    /**
     * Set when armor reaches zero; handleInput then plays the sinking frames and ends the game
     * instead of reading keys.
     */
    private boolean shipDestroyed;

    /**
     * Index into shipFrames while sinking; loadLevel resets it to 0.
     */
    private int destroyedFrame;

    private final int shipFrameCount = 5;
    /**
     * Set by damageShip and cleared after one paint, so the hit sprite flashes for a single frame
     * at hitX.
     */
    private boolean shipHit;

    /**
     * x where the torpedo or bomb that last hit the ship landed; the hit sprite is drawn there at
     * the ship's y.
     */
    private int hitX;

    private Image shipImage;

    private Image hitShipImage;

    private Image[] shipFrames = new Image[shipFrameCount];
    private final int maxMessageLines = 20;
    private final int maxDisplayLines = 15;
    /**
     * Updates runWaveScript waits before retrying a spawn that found every slot in use.
     */
    private final int repeatDelay = 10;
    private final int titleVariant = 5;
    private Image skyTile;

    private Image waterTile;
    private final int maxTorpedoes = 4;
    private final int maxBombs = 4;

    /**
     * Monitor for waitFor. stopGame and showNotify call notifyAll on it, which wakes the game
     * thread both from an endless wait and from a frame delay.
     */
    public Object lock = new Object();
    /**
     * One large system font serves all text, so lineHeight, its height plus 2, is the row step of
     * every menu and message.
     */
    private static final Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_LARGE);

    /**
     * Owning MIDlet; supplies the language value, application properties and destroyApp.
     */
    private DepthCharge midlet;

    public Display display;
    private boolean soundToggleEnabled;

    private boolean soundMuted;
    /**
     * Written by the game thread and, during startup, by paint on the display thread; volatile
     * makes each write visible to the other thread.
     */
    private volatile int screenState = STATE_INIT;  // one of the STATE_* constants
    private int clearColor;
    /**
     * Recomputed by drawCenteredText on every call, so textWidth holds the width of the last
     * centred string and lineHeight stays at font height plus 2.
     */
    int lineHeight;
    int textWidth;
    private Image depthChargeImage;

    /**
     * Four depth-charge slots of {active, x, y}; y grows one pixel per update until the charge
     * passes the field bottom.
     */
    private int[][] depthCharges = new int[4][3];
    private final int maxDepthCharges = 5;
    /**
     * Bomb slots of {active, x, y, horizontal step, fall speed in 1/256 pixels}; updateBombs adds
     * 384 to the last field on each update.
     */
    private int[][] bombs = new int[maxBombs][5];

    private Image torpedoImage;

    private Image mineImage;
    private Image bombImage;

    /**
     * Torpedo slots of {active, x, y, kind}; kind 1 draws the torpedo image and kind 0 the mine
     * image, chosen by launch depth in fireTorpedo.
     */
    private int[][] torpedoes = new int[maxTorpedoes][4];
    private Image bulletImage;

    /**
     * Cannon shell slots of {active, x, y, drift}; drift 1 moves right, 0 left and 2 straight up,
     * each by 6 pixels per update.
     */
    private int[][] shells = new int[8][4];
    private final int maxShells = 8;

    /**
     * Hit box of a submarine, also used for bombers in updateShells, measured right and up from
     * the sprite's bottom-left corner.
     */
    private final int enemyWidth = 36;
    private final int enemyHeight = 12;

    private Image subImage;
    private Image deepSubImage;

    private final int subFrameCount = 5;
    private Image[] subFrames = new Image[subFrameCount];
    private Image[] deepSubFrames = new Image[subFrameCount];
    private final int destroyerFrameCount = 3;

    private final int maxBombers = 4;
    private final int maxSubs = 5;
    private final int enemyLayoutIndex = 6;
    /**
     * Enemy rows hold {active, x, y, direction, fire counter, dying flag, dying frame}. y is the
     * row baseline such as 97, 118 or 141, direction 1 means moving right, and dying frames run 0
     * to 4 over the sinking images.
     */
    private final int enemyFields = 7;
    private int[][] enemies = new int[8][enemyFields];
    private final int maxWaves = 4;

    private final int bombWidth = 36;
    private final int bombHeight = 12;
    /**
     * Bomber rows hold {active, x, y, direction, fire counter, falling flag}; a shot bomber keeps
     * its slot while it falls, until updateBombers scores it.
     */
    private final int bomberFields = 6;
    private Image bomberImage;

    private Image bomberFrame;

    private Image bomberFlipImage;

    private Image bomberFlipFrame;

    private int[][] bombers = new int[maxBombers][bomberFields];
    private final int stateIdle = 0;

    private final int stateAttack = 1;

    private final int stateRetreat = 2;

    private final int stateScore = 3;

    private final int stateEnd = 4;
    private int levelIndex;  // the current level number

    /**
     * Counts levels that are not final waves; shown in the level intro text.
     */
    private int waveNumber;

    /**
     * Set when a level header's first value is 99. In such a level enemies do not fire, the spawn
     * list is not repeated, and an escaping enemy or an empty field ends the level.
     */
    private boolean finalWave;
    /**
     * Updates left before the next script entry spawns; loaded from the delay field of each entry.
     */
    private int waitCounter;

    /**
     * scriptPos is the read position in levelScript: at a level header inside loadLevel and at a
     * spawn entry's delay field afterwards. scriptLoopStart is the first spawn entry of the
     * current level, where a non-final level's list restarts.
     */
    private int scriptPos;
    private int scriptLoopStart;

    /**
     * Kills needed to clear the level; runWaveScript compares enemiesDestroyed and
     * bombersDestroyed with targetEnemies and targetBombers.
     */
    private int targetEnemies;

    private int targetBombers;

    /**
     * An enemy or bomber gets a chance to fire once its fire counter exceeds this many updates, so
     * 30 means every 31st update.
     */
    private int enemyFireInterval;

    /**
     * Pixels per update for subs on row 97, row 118 and any other row, in that order; bomberSpeed
     * moves bombers and is also the sideways step of their bombs.
     */
    private int shallowSpeed;

    private int middleSpeed;

    private int deepSpeed;

    private int bomberSpeed;
    private int enemiesDestroyed;
    private int bombersDestroyed;
    /**
     * Each level is a 7-value header, then 4-value spawn entries, then -1, and a second -1 ends
     * the script. The header is target subs, target bombers, fire interval, three sub speeds and
     * bomber speed; an entry is delay, y, direction and bomber flag. The first level reads
     * 5,0,30,1,1,1,1, so 5 subs and no bombers, and its first entry 20,97,1,0 spawns a
     * right-moving sub on row 97 after 20 updates. A header starting with 99 marks a final wave.
     */
    private final int[] levelScript = {5, 0, 30, 1, 1, 1, 1, 20, 97, 1, 0, 50, 97, 1, 0, 50, 118, 0, 0, 50, 118, 0, 0, -1, 0, 6, 25, 1,
            3, 1, 6, 8, 37, 0, 1, 20, 37, 0, 1, 2, 97, 1, 0, 50, 97, 1, 0, 50, 97, 1, 0, 8, 37, 1, 1, 20, 37, 1, 1,
            2, 118, 0, 0, 50, 118, 0, 0, 50, 118, 0, 0, -1, 6, 6, 20, 3, 3, 1, 4, 10, 97, 0, 0, 40, 97, 0, 0, 40,
            97, 0, 0, 20, 37, 0, 1, 10, 118, 1, 0, 40, 118, 1, 0, 40, 118, 1, 0, 4, 37, 1, 1, 15, 37, 1, 1, 15, 37,
            1, 1, 15, 37, 1, 1, 20, 97, 1, 0, 40, 97, 1, 0, 40, 97, 1, 0, 10, 37, 0, 1, 10, 118, 0, 0, 40, 118, 0,
            0, 40, 118, 0, 0, 4, 37, 1, 1, -1, 99, 99, 99, 1, 1, 1, 1, 20, 97, 1, 0, 50, 118, 0, 0, 50, 97, 1, 0,
            50, 118, 0, 0, -1, 15, 0, 15, 4, 1, 3, 4, 20, 97, 0, 0, 20, 118, 1, 0, 20, 141, 0, 0, -1, 0, 15, 10, 4,
            1, 4, 6, 20, 37, 0, 1, 2, 141, 0, 0, 10, 37, 0, 1, 2, 118, 1, 0, 3, 97, 0, 0, 35, 141, 0, 0, 30, 118, 1,
            0, 30, 97, 0, 0, 1, 37, 1, 1, 15, 37, 1, 1, 15, 37, 1, 1, 15, 37, 1, 1, 15, 37, 1, 1, 15, 37, 1, 1, 15,
            37, 1, 1, 30, 97, 0, 0, -1, 12, 12, 7, 4, 3, 4, 6, 10, 97, 0, 0, 40, 97, 0, 0, 40, 97, 0, 0, 20, 37, 0,
            1, 10, 118, 1, 0, 40, 118, 1, 0, 40, 118, 1, 0, 4, 37, 1, 1, 15, 37, 1, 1, 15, 37, 1, 1, 15, 37, 1, 1,
            20, 97, 1, 0, 40, 97, 1, 0, 40, 97, 1, 0, 10, 37, 0, 1, 10, 118, 0, 0, 40, 118, 0, 0, 40, 118, 0, 0, 4,
            37, 1, 1, -1, 99, 99, 99, 4, 4, 4, 4, 4, 37, 1, 1, 20, 97, 1, 0, 4, 37, 1, 1, 50, 118, 0, 0, 4, 37, 0,
            1, 50, 97, 1, 0, 50, 118, 0, 0, 4, 37, 0, 1, -1, 14, 14, 4, 4, 3, 4, 6, 10, 97, 0, 0, 40, 97, 0, 0, 40,
            97, 0, 0, 20, 37, 0, 1, 10, 118, 1, 0, 40, 118, 1, 0, 40, 118, 1, 0, 4, 37, 1, 1, 15, 37, 1, 1, 15, 37,
            1, 1, 15, 37, 1, 1, 20, 97, 1, 0, 40, 97, 1, 0, 40, 97, 1, 0, 10, 37, 0, 1, 10, 118, 0, 0, 40, 118, 0,
            0, 40, 118, 0, 0, 4, 37, 1, 1, -1, -1};
    /**
     * Five ranked scores, highest first, with three-letter names in the matching slots; scoreSlots
     * + 2 is the slot count every loop uses, and the literals are the defaults kept when no record
     * exists.
     */
    public int[] highScores = new int[]{500, 400, 300, 200, 100};
    public final int scoreSlots = 3;
    public String[] highScoreNames = new String[]{"ABC", "DEF", "GHI", "JKL", "MNO"};

    /**
     * Layout of the high-score record: five 3-byte names at offsets 0 to 14, then five 3-byte
     * big-endian scores at 15 to 29.
     */
    private byte[] recordData = new byte[30];
    private RecordStore recordStore;

    /**
     * True if loading or saving the high score list failed
     */
    boolean storageFailed = false;

    /**
     * While either this or isHidden is set, runMainLoop waits on lock instead of stepping the
     * game.
     */
    private boolean networkPending = false;
    /**
     * Requests raised by onSoftKey on the display thread and consumed by runMenu or runMainLoop,
     * which clear each one as they act on it.
     */
    private boolean resumeRequested;
    private boolean restartRequested;
    private boolean pauseRequested;
    private boolean exitRequested;
    private boolean quitRequested;
    private boolean confirmed;
    private boolean declined;

    /**
     * Labels 0 to 9 come from the label table, and index 10 is a single space for SK_NONE, so
     * drawSoftKeys shows nothing readable there.
     */
    private String[] softKeyLabels = new String[]{getText(0), getText(1),
            getText(2), getText(3), getText(4),
            getText(5), getText(6), getText(7), getText(8),
            getText(9), " "};

    private byte leftSoftKey = SK_NONE;
    private byte rightSoftKey = SK_NONE;

    /**
     * Built by buildHighScoreText and shown in the high-score alert.
     */
    private String highScoreText;

    /**
     * Source of left padding in buildHighScoreText; it holds 17 spaces, so a padding count must
     * stay at 17 or less for substring.
     */
    String scoreSpaces = "                 ";

    /**
     * Name-entry form shown by enterHighScore; it and alert are dropped after use.
     */
    Form nameForm;

    Alert alert;

    /**
     * Seeded with 0, so the sequence of fire decisions from randomInt is the same on every launch.
     */
    private Random random = new Random(0);
    private String helpText;
    private String aboutText;
    private String messageText = "";

    /**
     * The row drawn in red, 0 to 3; menuSelection copies it only in the cycle where select was
     * pressed and is -1 otherwise.
     */
    private int menuHighlight;

    int menuSelection = -1;

    private int statusCode;

    /**
     * True when record store p had no credit record, so saveCredit must add a record rather than
     * replace record 1.
     */
    private static boolean credentialsMissing;

    /**
     * Static, as are the fields below, so the static fetchUrl and readResponse can record the
     * server outcome here.
     */
    static int subscriptionState = SUB_CHECK_LOCAL;

    private static int creditCount;  // 残りクレジット数

    /**
     * Bytes of record p; the first four hold the credit count, and a fresh 12-byte buffer is used
     * when no record exists.
     */
    private static byte[] creditData;
    static int soundStatus = 0;
    /**
     * Time stamp for the 3-second status display during startup.
     */
    long lastMillis = 0L;
    /**
     * Bits of keys pressed and not yet released or consumed: digits 0 to 9 are 0x1 to 0x200, '*'
     * 0x400, '#' 0x800, the game actions up, left, right, down and fire 0x1000 to 0x10000, and the
     * soft keys 0x20000 and 0x40000.
     */
    private int keyMask = 0;

    /**
     * Each mask joins a game-action bit with a keypad digit, so either key works: KEY_LEFT 0x2010
     * is left 0x2000 plus digit 4 at 0x10, KEY_UP is up plus 2, KEY_RIGHT right plus 6, KEY_DOWN
     * down plus 8 and KEY_SELECT fire plus 5.
     */
    public static int KEY_SELECT = 0x10020;
    public static int KEY_LEFT = 0x2010;
    public static int KEY_UP = 0x1004;
    public static int KEY_RIGHT = 0x4040;
    public static int KEY_DOWN = 0x8100;
    public static int KEY_DIRECTIONS = KEY_LEFT | KEY_RIGHT | KEY_UP | KEY_DOWN;

    /**
     * Progress bar fill in 256ths, raised by drawSplash on each splash paint.
     */
    private int splashProgress = 0;

    /**
     * Only stores the MIDlet and reads the help and about texts; display, images and scores are
     * set up later by loadResources on the game thread.
     */
    public SpaceXCanvas(DepthCharge parent) {
        this.midlet = parent;
        helpText = getText(36);
        aboutText = getText(38);
    }

    /**
     * Runs once on the game thread after the credit check. It hands the display and class to
     * SoundManager, centres the field (a 176 by 208 screen gives offsetX -2 and offsetY 32) and
     * loads every image. An IOException stops loading at the failing image and leaves it and the
     * rest null. It then loads high scores, which can block on an error alert.
     */
    private void loadResources() {
        display = Display.getDisplay(midlet);
        SoundManager.resourceClass = getClass();
        SoundManager.screen = display;
        SoundManager.preloadPlayers();
        screenWidth = getWidth();
        screenHeight = getHeight();
        offsetX = (screenWidth - GAME_WIDTH) / 2;
        offsetY = (screenHeight - GAME_HEIGHT) / 2;
        // With platform double buffering paint draws straight to the screen; otherwise an
        // offscreen image of the field size keeps partly drawn frames off the screen.
        if (!isDoubleBuffered()) {
            offscreenBuffer = Image.createImage(GAME_WIDTH, GAME_HEIGHT);
            bufferGraphics = offscreenBuffer.getGraphics();
        }
        gameOver = true;
        levelIndex = 0;
        lineHeight = font.getHeight() + 2;
        // Width of one full-width space in the font; drawCenteredText overwrites this value on its
        // first call.
        textWidth = font.stringWidth("　");
        try {
            bomberImage = Image.createImage("/bomber00.png");
            bomberFrame = Image.createImage("/bomber01.png");
            bomberFlipImage = Image.createImage("/bomber00flip.png");
            bomberFlipFrame = Image.createImage("/bomber01flip.png");
            shipImage = Image.createImage("/ship00.png");
            hitShipImage = Image.createImage("/hit-ship.png");  // the ship when hit
            shipFrames[0] = Image.createImage("/ship01.png");
            shipFrames[1] = Image.createImage("/ship02.png");
            shipFrames[2] = Image.createImage("/ship03.png");
            shipFrames[3] = Image.createImage("/ship04.png");
            shipFrames[4] = Image.createImage("/ship05.png");
            bombImage = Image.createImage("/bomb.png");
            depthChargeImage = Image.createImage("/dc.png");
            bulletImage = Image.createImage("/bullet.png");
            torpedoImage = Image.createImage("/torp.png");
            mineImage = Image.createImage("/mine02.png");
            skyTile = Image.createImage("/tile-sky.png");
            waterTile = Image.createImage("/tile-water.png");
            subImage = Image.createImage("/sub1-00.png");
            subFrames[0] = Image.createImage("/sub1-01.png");
            subFrames[1] = Image.createImage("/sub1-02.png");
            subFrames[2] = Image.createImage("/sub1-03.png");
            subFrames[3] = Image.createImage("/sub1-04.png");
            subFrames[4] = Image.createImage("/sub1-05.png");
            deepSubImage = Image.createImage("/sub3-00.png");
            deepSubFrames[0] = Image.createImage("/sub3-01.png");
            deepSubFrames[1] = Image.createImage("/sub3-02.png");
            deepSubFrames[2] = Image.createImage("/sub3-03.png");
            deepSubFrames[3] = Image.createImage("/sub3-04.png");
            deepSubFrames[4] = Image.createImage("/sub3-05.png");
            // The title image is picked by the MIDlet's language value, so language 1 loads
            // /title1.png.
            titleImage = Image.createImage("/title" + midlet.language + ".png");
            tmImage = Image.createImage("/tm.png");
            copyImage = Image.createImage("/copy.png");
            logoImage = Image.createImage("/logos.png");
        } catch (IOException e) {
        }
        // Must come after display is set, since a load error shows an alert on it.
        loadHighScores();
        soundToggleEnabled = false;
        soundMuted = false;
        textWidthPercent = 95;
    }

    /**
     * Sets stopped before waking the lock, so a thread released from waitFor sees the flag and
     * leaves its loop.
     */
    public void stopGame() {
        stopped = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Rewrites text with line breaks so each line fits maxWidth as measured by the font. The text
     * is copied 30 chars into a larger buffer and rewritten in place from index 0; cutting a
     * too-long word adds a newline without consuming a char, and the 30 slots of headroom keep the
     * writer behind the reader. Spaces where a line breaks, and trailing spaces, are dropped, and
     * existing newlines are kept.
     */
    private String wrapText(String text) {
        if (textWidthPercent <= 0) {
            return text;
        }
        // A 176-pixel screen at 95 percent gives 167 pixels.
        int maxWidth = (screenWidth * textWidthPercent) / 100;
        // Different widths for W and '.' mean a proportional font; one more character width is
        // then kept free as slack.
        if (font.charWidth('W') != font.charWidth('.')) {
            maxWidth -= font.charWidth('/');
        }
        char[] buffer = new char[text.length() + 30];
        text.getChars(0, text.length(), buffer, 30);
        int writeIdx = 0;
        int scanIdx = 30;
        int lineStart = 30;
        int wordEnd = lineStart;
        // writeIdx marks output, scanIdx input, and lineStart the input index where the current
        // output line began, used to measure that line.
        while (scanIdx < buffer.length) {
            if (buffer[scanIdx] == '\n') {
                buffer[writeIdx++] = buffer[scanIdx++];
                lineStart = scanIdx;
                continue;
            }
            int j;
            // Skip the spaces before the next word without copying them yet.
            for (j = scanIdx; j < buffer.length && buffer[j] == ' '; j++) {
            }
            // only trailing spaces are left
            if (j == buffer.length) {
                break;
            }
            // Spaces just before a newline are dropped by jumping to the newline.
            if (buffer[j] == '\n') {
                scanIdx = j;
                continue;
            }
            int wordStart = j;
            for (; j < buffer.length && buffer[j] != ' ' && buffer[j] != '\n'; j++) {
            }
            // A word narrower than the line is never split: it is appended with its leading spaces
            // when the line still fits; otherwise a newline replaces those spaces and the word is
            // copied on the next pass as the start of a new line.
            if (font.charsWidth(buffer, wordStart, j - wordStart) < maxWidth) {
                if (font.charsWidth(buffer, lineStart, j - lineStart) < maxWidth) {
                    while (scanIdx < j) {
                        buffer[writeIdx++] = buffer[scanIdx++];
                    }
                } else {
                    buffer[writeIdx++] = '\n';
                    for (; buffer[scanIdx] == ' '; scanIdx++) {
                    }
                    lineStart = scanIdx;
                }
            } else {
                // A word as wide as a whole line is cut: characters are copied while the line
                // stays under maxWidth, then a newline is added and the rest continues as a new
                // line.
                while (font.charsWidth(buffer, lineStart, scanIdx - lineStart + 1) < maxWidth) {
                    buffer[writeIdx++] = buffer[scanIdx++];
                }
                buffer[writeIdx++] = '\n';
                lineStart = scanIdx;
            }
        }
        return new String(buffer, 0, writeIdx);
    }

    /**
     * Reads record 1 of the high-score store into the name and score arrays when the store has any
     * record; an empty or new store leaves the defaults. step records progress, so finally closes
     * the store only when it was opened and the normal close did not run. On failure it sets
     * storageFailed, which skips all later loads and saves, shows a modal alert and waits on lock
     * until a notify such as showNotify.
     */
    private void loadHighScores() {
        if (storageFailed) {
            return;
        }
        int step = 0;
        String errorMsg = null;
        try {
            recordStore = RecordStore.openRecordStore("spacex", true);
            step = 1;
            if (recordStore.getNumRecords() != 0) {
                step = 2;
                recordData = recordStore.getRecord(1);
                int pos = 0;
                int idx = 0;
                while (idx < scoreSlots + 2) {
                    highScoreNames[idx] = new String(recordData, pos, 3);
                    idx++;
                    pos += 3;
                }
                for (int k = 0; k < scoreSlots + 2; k++) {
                    highScores[k] = 0;
                    for (int b = 0; b < 3; b++) {
                        // Three big-endian bytes per score; bytes 00 01 F4 give (1 << 8) | 0xF4 =
                        // 500.
                        highScores[k] = (highScores[k] << 8) | (recordData[pos++] & 0xFF);
                    }
                }
            }
            step = 5;
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            errorMsg = "Persistent storage is full. The list will not be kept between sessions";
        } catch (RecordStoreException e) {
            errorMsg = "Error loading high score list. The list will not be kept between sessions";
        } finally {
            if (step != 0 && step != 5) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
        if (errorMsg != null) {
            storageFailed = true;
            alert = new Alert("Load Error", errorMsg, null, AlertType.ERROR);
            // -2 is Alert.FOREVER, so the alert stays until the user dismisses it.
            alert.setTimeout(-2);
            display.setCurrent(alert);
            // Integer.MAX_VALUE makes waitFor wait with no timeout.
            waitFor(Integer.MAX_VALUE);
            alert = null;
        }
    }

    /**
     * Packs names and scores into recordData and writes it as record 1, adding it when the store
     * is empty. Errors are handled as in loadHighScores: storageFailed is set, an alert is shown
     * and the thread waits on lock.
     */
    private void saveHighScores() {
        if (storageFailed) {
            return;
        }
        int pos = 0;
        int step = 0;
        String errorMsg = null;
        int rankIdx = 0;
        while (rankIdx < scoreSlots + 2) {
            // Each name slot is space-filled first, so a shorter name is padded; enterHighScore
            // cuts names to 3 chars, since a longer one would run into the next slot.
            recordData[pos] = recordData[pos + 1] = recordData[pos + 2] = 0x20;  // 0x20 is a space
            System.arraycopy(highScoreNames[rankIdx].getBytes(), 0,
                    recordData, pos, highScoreNames[rankIdx].length());
            rankIdx++;
            pos += 3;
        }
        for (int s = 0; s < scoreSlots + 2; s++) {
            // Only the low 24 bits of each score are written, so values up to 16,777,215 survive a
            // save and load; 500 is stored as 00 01 F4.
            for (int shift = 16; shift >= 0; shift -= 8) {
                recordData[pos++] = (byte) ((highScores[s] >> shift) & 0xFF);
            }
        }
        try {
            step = 0;
            recordStore = RecordStore.openRecordStore("spacex", true);
            step = 1;
            // The first record added to a new store gets ID 1, which setRecord and loadHighScores
            // use from then on.
            if (recordStore.getNumRecords() == 0) {
                step = 3;
                recordStore.addRecord(recordData, 0, recordData.length);
            } else {
                step = 4;
                recordStore.setRecord(1, recordData, 0, recordData.length);
            }
            step = 5;
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            errorMsg = "Persistent storage is full.  The list will not be kept between sessions";
        } catch (RecordStoreException e) {
            errorMsg = "Error saving high score list. The list will not be kept between sessions";
        } finally {
            if (step != 0 && step != 5) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
        if (errorMsg != null) {
            storageFailed = true;
            alert = new Alert("Save Error", errorMsg, null, AlertType.ERROR);
            alert.setTimeout(-2);
            display.setCurrent(alert);
            waitFor(Integer.MAX_VALUE);
            alert = null;
        }
    }

    /**
     * Starts a new game: score and counters reset, full armor of 25, the ship's bottom-left at
     * (90, 73), and the script read from its first level header.
     */
    private void resetGame() {
        score = 0;
        levelIndex = 0;
        waveNumber = 0;
        gameOver = false;
        shipArmor = 25;
        shipX = 90;
        shipY = 73;
        scriptPos = 0;
        loadLevel();
    }

    /**
     * Reads the 7-value header at scriptPos, leaves scriptPos on the first spawn entry and loads
     * its delay, clears every object slot including dying and falling flags, and starts the
     * 40-paint intro message. For the first level this gives 5 target subs, 0 bombers, a fire
     * chance every 31 updates and speed 1 everywhere.
     */
    private void loadLevel() {
        levelIndex++;
        destroyedFrame = 0;
        shipDestroyed = false;
        targetEnemies = levelScript[scriptPos++];
        // 99 as the first header value marks a final wave, which does not count toward waveNumber.
        if (targetEnemies == 99) {
            finalWave = true;
        } else {
            waveNumber++;
            finalWave = false;
        }
        targetBombers = levelScript[scriptPos++];
        enemyFireInterval = levelScript[scriptPos++];
        shallowSpeed = levelScript[scriptPos++];
        middleSpeed = levelScript[scriptPos++];
        deepSpeed = levelScript[scriptPos++];
        bomberSpeed = levelScript[scriptPos++];
        scriptLoopStart = scriptPos;
        bombersDestroyed = 0;
        enemiesDestroyed = 0;
        waitCounter = levelScript[scriptPos];
        for (int k = 0; k < 4; k++) {
            depthCharges[k][0] = 0;
        }
        for (int k = 0; k < maxTorpedoes; k++) {
            torpedoes[k][0] = 0;
        }
        for (int k = 0; k < maxBombs; k++) {
            bombs[k][0] = 0;
        }
        for (int k = 0; k < 8; k++) {
            enemies[k][0] = 0;
            enemies[k][5] = 0;
        }
        for (int k = 0; k < maxBombers; k++) {
            bombers[k][0] = 0;
            bombers[k][5] = 0;
        }
        for (int k = 0; k < maxShells; k++) {
            shells[k][0] = 0;
        }
        showingMessage = true;
        messageTimer = 40;
        messageType = 0;
    }

    /**
     * drawMessage restores 2 armor per paint over its 20 paints, capped at 25, then advances the
     * level.
     */
    private void beginRepair() {
        showingMessage = true;
        messageTimer = 20;
        messageType = 3;
    }

    /**
     * Shown when an enemy leaves the field during a final wave; when it closes drawMessage
     * advances the level just as after a cleared wave.
     */
    private void showEscapedMessage() {
        showingMessage = true;
        messageTimer = 20;
        messageType = 4;
    }

    /**
     * Moves scriptPos to the next level's header: just past the -1 ending the current spawn list
     * or, when another -1 follows, back to the header of the last level so that level repeats.
     * With -1, -1 at the end, the two decrements land on the last value of the final entry, the
     * backward scan stops on the -1 before the last header, and the increment steps onto that
     * header.
     */
    private void advanceLevel() {
        while (levelScript[scriptPos] != -1) {
            scriptPos++;
        }
        scriptPos++;
        if (levelScript[scriptPos] == -1) {
            scriptPos--;
            scriptPos--;
            while (levelScript[scriptPos] != -1) {
                scriptPos--;
            }
            scriptPos++;
        }
        loadLevel();
    }

    private void markGameOver() {
        gameOver = true;
    }

    /**
     * Vibrates for 500 ms, flags the one-frame hit sprite and subtracts damage; armor is clamped
     * at 0, and shipDestroyed starts the sinking sequence in handleInput.
     */
    private void damageShip(int damage) {
        SoundManager.vibrate(500);
        shipHit = true;
        if ((shipArmor -= damage) <= 0) {
            shipDestroyed = true;
            shipArmor = 0;
        }
    }

    /**
     * Tests point (x, y) against a box whose bottom-left corner is (ox, oy), inclusive on all
     * edges, matching the BOTTOM | LEFT drawing anchors. For a sub at (10, 97) with the 36 by 12
     * box, x 10 to 46 and y 85 to 97 count as hits.
     */
    private boolean overlaps(int x, int y,
                             int ox, int oy, int width, int height) {
        if ((y <= oy && y >= (oy - height))
                && (x >= ox && x <= (ox + width))) {
            return true;
        }
        return false;
    }

    /**
     * True when value lies in [min, min + span], both ends included.
     */
    private boolean inRange(int value, int min, int span) {
        if (value >= min && value <= (min + span)) {
            return true;
        }
        return false;
    }

    /**
     * Takes the first free of the 4 slots and places the charge 21 pixels right of and 9 above the
     * ship's bottom-left; with all slots busy the press is lost.
     */
    private void dropDepthCharge() {
        for (int k = 0; k < 4; k++) {
            if (depthCharges[k][0] == 0) {
                depthCharges[k][0] = 1;
                depthCharges[k][1] = shipX + 21;
                depthCharges[k][2] = shipY - 9;
                return;
            }
        }
    }

    /**
     * Sinks each charge one pixel per update. A charge that touches a sub not already dying is
     * removed and starts that sub's dying animation at frame 0; the score comes later from
     * updateEnemies when the animation ends. One charge hits at most one sub.
     */
    private void updateDepthCharges() {
        for (int i = 0; i < 4; i++) {
            if (depthCharges[i][0] == 1) {
                depthCharges[i][2]++;
                if (depthCharges[i][2] > GAME_HEIGHT) {
                    depthCharges[i][0] = 0;
                    return;
                }
                for (int e = 0; e < 8; e++) {
                    if (enemies[e][0] == 0
                            || enemies[e][5] == 1) {
                        continue;
                    }
                    if (overlaps(depthCharges[i][1], depthCharges[i][2],
                            enemies[e][1], enemies[e][2], enemyWidth, enemyHeight)) {
                        SoundManager.playTrack(SE_EXPLOSION, 1);
                        depthCharges[i][0] = 0;
                        enemies[e][5] = 1;
                        enemies[e][6] = 0;
                        break;
                    }
                }
            }
        }
    }

    private void drawDepthCharges(Graphics g) {
        for (int i = 0; i < 4; i++) {
            if (depthCharges[i][0] == 1) {
                g.drawImage(depthChargeImage, depthCharges[i][1], depthCharges[i][2],
                        Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * Launches from the first free slot, or not at all in a final wave or with all 4 slots busy. A
     * launch y of 126 or more gets the torpedo image: a sub on row 141 fires from 135, while rows
     * 118 and 97 fire from 112 and 91 and get mines.
     */
    private void fireTorpedo(int x, int y) {
        if (finalWave) {
            return;
        }
        for (int k = 0; k < maxTorpedoes; k++) {
            if (torpedoes[k][0] == 0) {
                if (y >= 126) {
                    torpedoes[k][3] = 1;
                } else {
                    torpedoes[k][3] = 0;
                }
                torpedoes[k][0] = 1;
                torpedoes[k][1] = x;
                torpedoes[k][2] = y;
                return;
            }
        }
    }

    /**
     * Raises each torpedo one pixel per update. When it passes above y 76 it disappears, costing 3
     * armor if its x is within 45 pixels right of shipX; with shipX 90, x 90 to 135 hits.
     */
    private void updateTorpedoes() {
        for (int t = 0; t < maxTorpedoes; t++) {
            if (torpedoes[t][0] == 1) {
                torpedoes[t][2]--;
                if (torpedoes[t][2] < 76) {
                    torpedoes[t][0] = 0;
                    if (inRange(torpedoes[t][1], shipX, 45)) {
                        SoundManager.playTrack(SE_EXPLOSION, 1);
                        hitX = torpedoes[t][1];
                        damageShip(3);
                        return;
                    }
                }
            }
        }
    }

    private void drawTorpedoes(Graphics g) {
        for (int i = 0; i < maxTorpedoes; i++) {
            if (torpedoes[i][0] == 1) {
                if (torpedoes[i][3] == 1) {
                    g.drawImage(torpedoImage, torpedoes[i][1], torpedoes[i][2],
                            Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    g.drawImage(mineImage, torpedoes[i][1], torpedoes[i][2],
                            Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Takes the first free bomb slot, or none in a final wave; the bomb inherits the bomber's
     * horizontal speed and direction and starts with zero fall speed.
     */
    private void fireBomb(int bx, int by, int direction) {
        if (finalWave) {
            return;
        }
        for (int k = 0; k < maxBombs; k++) {
            if (bombs[k][0] == 0) {
                bombs[k][0] = 1;
                bombs[k][1] = bx;
                bombs[k][2] = by;
                bombs[k][4] = 0;
                if (direction == 1) {
                    bombs[k][3] = bomberSpeed;
                } else {
                    bombs[k][3] = -bomberSpeed;
                }
                return;
            }
        }
    }

    /**
     * Moves bombs with a growing fall speed: adding 384 per update and shifting right by 8 gives
     * drops of 1, 3, 4, 6 and 7 pixels on successive updates. A bomb below y 70 is removed before
     * the hit test; otherwise a point inside the 45 by 18 box above the ship's bottom-left costs 4
     * armor. With shipY 73 the box spans y 55 to 73, so hits land at y 55 to 70.
     */
    private void updateBombs() {
        for (int b = 0; b < maxBombs; b++) {
            if (bombs[b][0] == 1) {
                bombs[b][4] += 384;
                bombs[b][2] += bombs[b][4] >> 8;
                bombs[b][1] += bombs[b][3];
                if (bombs[b][2] > 70) {
                    bombs[b][0] = 0;
                    return;
                }
                if (overlaps(bombs[b][1], bombs[b][2],
                        shipX, shipY, 45, 18)) {
                    SoundManager.playTrack(SE_EXPLOSION, 1);
                    bombs[b][0] = 0;
                    hitX = bombs[b][1];
                    damageShip(4);
                    return;
                }
            }
        }
    }

    private void drawBombs(Graphics g) {
        for (int i = 0; i < maxBombs; i++) {
            if (bombs[i][0] == 1) {
                g.drawImage(bombImage, bombs[i][1], bombs[i][2],
                        Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * Advances each active sub. A dying sub steps its frame each update and at frame 5 frees its
     * slot and adds 100 points and one kill, so drawEnemies only sees frames 0 to 4. A live sub
     * may fire, then moves by the speed of its row.
     */
    private void updateEnemies() {
        for (int e = 0; e < 8; e++) {
            if (enemies[e][0] == 1) {
                if (enemies[e][5] == 1) {
                    enemies[e][6]++;
                    if (enemies[e][6] == subFrameCount) {
                        enemies[e][5] = 0;
                        enemies[e][0] = 0;
                        score += 100;
                        enemiesDestroyed++;
                    }
                } else {
                    enemies[e][4]++;
                    if (enemies[e][4] > enemyFireInterval) {
                        enemies[e][4] = 0;
                        // randomInt(100) is 0 to 99, so values 51 to 99 fire: 49 chances in 100.
                        if (randomInt(100) > 50) {
                            fireTorpedo(enemies[e][1] + 12, enemies[e][2] - 6);
                        }
                    }
                    int speed;
                    // Row 97 is shallow and 118 middle; any other row, such as 141, uses
                    // deepSpeed.
                    if (enemies[e][2] == 97) {
                        speed = shallowSpeed;
                    } else if (enemies[e][2] == 118) {
                        speed = middleSpeed;
                    } else {
                        speed = deepSpeed;
                    }
                    if (enemies[e][3] == 1) {
                        enemies[e][1] += speed;
                    } else {
                        enemies[e][1] -= speed;
                    }
                    // A sub is removed once fully past the edge it moves toward: x above 180 when
                    // moving right, below -36 when moving left. No points are given, and in a
                    // final wave the escape message then ends the level.
                    if (enemies[e][1] > GAME_WIDTH && enemies[e][3] == 1
                            || enemies[e][1] < -enemyWidth && enemies[e][3] == 0) {
                        enemies[e][0] = 0;
                        if (finalWave) {
                            showEscapedMessage();
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the first free of the 8 slots and returns false when none is free, so runWaveScript
     * retries later. If an active sub on the same row travels the other way, the requested
     * direction is flipped so the new sub follows the traffic already there. Right-movers enter at
     * x -30 and left-movers at 210, both off the 180-pixel field.
     */
    private boolean spawnEnemy(int row, int direction) {
        for (int e = 0; e < 8; e++) {
            if (enemies[e][0] == 0) {
                for (int i = 0; i < 8; i++) {
                    if (enemies[i][0] != 0) {
                        if (enemies[i][2] == row && enemies[i][3] != direction) {
                            direction ^= 1;
                            break;
                        }
                    }
                }
                enemies[e][0] = 1;
                if (direction == 1) {
                    enemies[e][1] = -30;
                } else {
                    enemies[e][1] = 210;
                }
                enemies[e][2] = row;
                enemies[e][3] = direction;
                return true;
            }
        }
        return false;
    }

    /**
     * Row 141 uses the deep sub images and other rows the standard ones; a dying sub shows the
     * sinking frame stored in field 6.
     */
    private void drawEnemies(Graphics g) {
        for (int i = 0; i < 8; i++) {
            if (enemies[i][0] == 1) {
                if (enemies[i][2] == 141) {
                    if (enemies[i][5] == 1) {
                        g.drawImage(deepSubFrames[enemies[i][6]],
                                enemies[i][1], enemies[i][2], Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        g.drawImage(deepSubImage, enemies[i][1], enemies[i][2],
                                Graphics.BOTTOM | Graphics.LEFT);
                    }
                } else if (enemies[i][5] == 1) {
                    g.drawImage(subFrames[enemies[i][6]],
                            enemies[i][1], enemies[i][2], Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    g.drawImage(subImage, enemies[i][1], enemies[i][2],
                            Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Plays the shot sound even when no slot is free. Type 2, the type handleInput uses, fills one
     * slot with a right-drifting shell 31 pixels into the ship and then leaves the first loop for
     * the second, which adds a left-drifting shell 10 pixels in; type 1 fires only the right one
     * and type 3 a single straight shell.
     */
    private void fireCannon(int type) {
        SoundManager.playTrack(SE_SHOT, 1);
        for (int k = 0; k < maxShells; k++) {
            if (shells[k][0] == 0) {
                shells[k][0] = 1;
                if (type == 1 || type == 2) {
                    shells[k][3] = 1;
                    shells[k][1] = shipX + 31;
                    shells[k][2] = shipY - 16;
                    if (type == 2) {
                        break;
                    }
                    return;
                } else if (type == 0) {
                    break;
                } else if (type == 3) {
                    shells[k][3] = 2;
                    shells[k][1] = shipX + 21;
                    shells[k][2] = shipY - 16;
                    return;
                }
            }
        }
        for (int k = 0; k < maxShells; k++) {
            if (shells[k][0] == 0) {
                shells[k][3] = 0;
                shells[k][0] = 1;
                shells[k][1] = shipX + 10;
                shells[k][2] = shipY - 16;
                return;
            }
        }
    }

    /**
     * Moves shells 6 pixels up and, unless straight, 6 sideways, so a shell pair flies out at 45
     * degrees. A shell that leaves the top or a side is removed; one that touches a flying bomber
     * inside the 36 by 12 box is removed and sets that bomber falling.
     */
    private void updateShells() {
        for (int s = 0; s < maxShells; s++) {
            if (shells[s][0] == 1) {
                shells[s][2] -= 6;
                if (shells[s][2] < 0 || shells[s][1] < 0
                        || shells[s][1] > GAME_WIDTH) {
                    shells[s][0] = 0;
                    return;
                }
                if (shells[s][3] == 1) {
                    shells[s][1] += 6;
                } else if (shells[s][3] == 0) {
                    shells[s][1] -= 6;
                }
                for (int b = 0; b < maxBombers; b++) {
                    if (bombers[b][0] == 0
                            || bombers[b][5] == 1) {
                        continue;
                    }
                    if (overlaps(shells[s][1], shells[s][2],
                            bombers[b][1], bombers[b][2], enemyWidth, enemyHeight)) {
                        shells[s][0] = 0;
                        bombers[b][5] = 1;
                        SoundManager.playTrack(SE_EXPLOSION, 1);
                        break;
                    }
                }
            }
        }
    }

    private void drawShells(Graphics g) {
        for (int i = 0; i < maxShells; i++) {
            if (shells[i][0] == 1) {
                g.drawImage(bulletImage, shells[i][1], shells[i][2],
                        Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * Advances bombers. A falling bomber keeps its course and drops 3 pixels per update; once it
     * reaches y 49 it scores 150 and a kill and frees its slot, which from the script's y 37 takes
     * 4 updates. A flying bomber may drop a bomb, moves, leaves the field as a sub does, and plays
     * the bombing sound on the update its x passes shipX.
     */
    private void updateBombers() {
        for (int b = 0; b < maxBombers; b++) {
            if (bombers[b][0] == 1) {
                if (bombers[b][5] == 1) {
                    if (bombers[b][3] == 1) {
                        bombers[b][1] += bomberSpeed;
                    } else {
                        bombers[b][1] -= bomberSpeed;
                    }
                    bombers[b][2] += 3;
                    if (bombers[b][2] < 49) {
                        return;
                    }
                    score += 150;
                    bombers[b][0] = 0;
                    bombersDestroyed++;
                    bombers[b][5] = 0;
                    continue;
                }
                bombers[b][4]++;
                if (bombers[b][4] > enemyFireInterval) {
                    bombers[b][4] = 0;
                    if (randomInt(100) > 50) {
                        fireBomb(bombers[b][1] + 12, bombers[b][2] + 6, bombers[b][3]);
                    }
                }
                int prevX = bombers[b][1];
                if (bombers[b][3] == 1) {
                    bombers[b][1] += bomberSpeed;
                } else {
                    bombers[b][1] -= bomberSpeed;
                }
                if (bombers[b][1] > GAME_WIDTH && bombers[b][3] == 1
                        || bombers[b][1] < -enemyWidth && bombers[b][3] == 0) {
                    bombers[b][0] = 0;
                    if (finalWave) {
                        showEscapedMessage();
                    }
                }
                // Sound when shipX lies between the old and new x in either direction: moving
                // right from 88 to 94 over shipX 90 plays it once.
                if (prevX >= shipX && shipX >= bombers[b][1]
                        || prevX <= shipX && shipX <= bombers[b][1]) {
                    SoundManager.playTrack(SE_BOMBING, 1);
                }
            }
        }
    }

    /**
     * Fills the first free of the 4 bomber slots at the given height and returns false when all
     * are busy; entry x is -30 for right-movers and 210 for left-movers.
     */
    private boolean spawnBomber(int y, int direction) {
        for (int b = 0; b < maxBombers; b++) {
            if (bombers[b][0] == 0) {
                bombers[b][0] = 1;
                if (direction == 1) {
                    bombers[b][1] = -30;
                } else {
                    bombers[b][1] = 210;
                }
                bombers[b][2] = y;
                bombers[b][3] = direction;
                return true;
            }
        }
        return false;
    }

    /**
     * Right-moving bombers use the flipped images; a falling bomber shows frame 01 instead of 00.
     */
    private void drawBombers(Graphics g) {
        for (int i = 0; i < maxBombers; i++) {
            if (bombers[i][0] == 1) {
                if (bombers[i][3] == 1) {
                    if (bombers[i][5] == 1) {
                        g.drawImage(bomberFlipFrame, bombers[i][1], bombers[i][2],
                                Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        g.drawImage(bomberFlipImage, bombers[i][1], bombers[i][2],
                                Graphics.BOTTOM | Graphics.LEFT);
                    }
                } else if (bombers[i][5] == 1) {
                    g.drawImage(bomberFrame, bombers[i][1], bombers[i][2],
                            Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    g.drawImage(bomberImage, bombers[i][1], bombers[i][2],
                            Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * True when no bomber or sub slot is active; falling bombers and dying subs still count as
     * active.
     */
    private boolean isFieldClear() {
        for (int b = 0; b < maxBombers; b++) {
            if (bombers[b][0] == 1) {
                return false;
            }
        }
        for (int e = 0; e < 8; e++) {
            if (enemies[e][0] == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called once per update. When both kill targets are met it opens the cleared message, which
     * advances the level when it closes. At the -1 ending the spawn list, a final wave waits for
     * an empty field and then starts the repair message, while other levels restart the list at
     * scriptLoopStart. Otherwise it counts down waitCounter, spawns the entry at scriptPos and
     * loads the next entry's delay.
     */
    private void runWaveScript() {
        if (enemiesDestroyed >= targetEnemies
                && bombersDestroyed >= targetBombers) {
            showingMessage = true;
            messageTimer = 20;
            messageType = 1;
            return;
        }
        if (levelScript[scriptPos] == -1) {
            if (finalWave) {
                if (isFieldClear()) {
                    beginRepair();
                }
                return;
            }
            // After a wrap waitCounter still holds the -1 read from the end marker, so the
            // decrement leaves it below 1 and the first entry spawns at once rather than after its
            // delay.
            scriptPos = scriptLoopStart;
        }
        waitCounter--;
        if (waitCounter > 0) {
            return;
        }
        // Entry layout from scriptPos is delay, y, direction, bomber flag; 8,37,0,1 spawns a
        // left-moving bomber at y 37 after 8 updates.
        if (levelScript[scriptPos + 3] == 1) {
            if (!spawnBomber(levelScript[scriptPos + 1],
                    levelScript[scriptPos + 2])) {
                // No slot free: the entry stays current and is tried again after repeatDelay
                // updates.
                waitCounter = repeatDelay;
                return;
            }
        } else if (!spawnEnemy(levelScript[scriptPos + 1],
                levelScript[scriptPos + 2])) {
            waitCounter = repeatDelay;
            return;
        }
        scriptPos += 4;
        waitCounter = levelScript[scriptPos];
    }

    /**
     * While sinking, each update moves to the next sink frame and the fifth ends the game, with
     * keys ignored. Otherwise up fires a shell pair, down drops a depth charge, and left or right
     * move 6 pixels. Up and down act once per press through isKeyHeld, while left and right keep
     * moving as long as held. From the start x of 90, the limits let shipX range from 0 to 138.
     */
    private void handleInput() {
        if (shipDestroyed) {
            if (++destroyedFrame >= shipFrameCount) {
                shipDestroyed = false;
                markGameOver();
            }
            return;
        }
        if (isKeyHeld(KEY_UP) > 0) {
            fireCannon(2);
        }
        if (isKeyHeld(KEY_DOWN) > 0) {
            dropDepthCharge();
        }
        if (isKeyHeld(KEY_LEFT) > 0 && shipX > 0) {
            shipX -= 6;
        }
        if (isKeyHeld(KEY_RIGHT) > 0 && shipX < 135) {
            shipX += 6;
        }
    }

    /**
     * Runs on the display thread and only records presses as bits in keyMask, except that the soft
     * keys also go to onSoftKey at once and '#' flips SoundManager.enabled at once. -6 is handled
     * as the left soft key and -7 as the right one; keys without a case of their own go through
     * getGameAction.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -7:
                keyMask |= 0x40000;
                onSoftKey(false);
                break;
            case -6:
                keyMask |= 0x20000;
                onSoftKey(true);
                break;
            case '#':
                keyMask |= 0x800;
                SoundManager.enabled = !SoundManager.enabled;
                break;
            case '*':
                keyMask |= 0x400;
                break;
            case '0':
                keyMask |= 0x1;
                break;
            case '1':
                keyMask |= 0x2;
                break;
            case '2':
                keyMask |= 0x4;
                break;
            case '3':
                keyMask |= 0x8;
                break;
            case '4':
                keyMask |= 0x10;
                break;
            case '5':
                keyMask |= 0x20;
                break;
            case '6':
                keyMask |= 0x40;
                break;
            case '7':
                keyMask |= 0x80;
                break;
            case '8':
                keyMask |= 0x100;
                break;
            case '9':
                keyMask |= 0x200;
                break;
            default:
                switch (getGameAction(keyCode)) {
                    case UP:
                        keyMask |= 0x1000;
                        break;
                    case LEFT:
                        keyMask |= 0x2000;
                        break;
                    case RIGHT:
                        keyMask |= 0x4000;
                        break;
                    case DOWN:
                        keyMask |= 0x8000;
                        break;
                    case FIRE:
                        keyMask |= 0x10000;
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Clears the bit keyPressed set, so left and right stay set only while held. Soft-key releases
     * also accept the codes -21, 21, -22 and 22 besides -6 and -7.
     */
    protected final void keyReleased(int keyCode) {
        switch (keyCode) {
            case -22:
            case -7:
            case 22:
                keyMask &= ~0x40000;
                break;
            case -21:
            case -6:
            case 21:
                keyMask &= ~0x20000;
                break;
            case '#':
                keyMask &= ~0x800;
                break;
            case '*':
                keyMask &= ~0x400;
                break;
            case '0':
                keyMask &= ~0x1;
                break;
            case '1':
                keyMask &= ~0x2;
                break;
            case '2':
                keyMask &= ~0x4;
                break;
            case '3':
                keyMask &= ~0x8;
                break;
            case '4':
                keyMask &= ~0x10;
                break;
            case '5':
                keyMask &= ~0x20;
                break;
            case '6':
                keyMask &= ~0x40;
                break;
            case '7':
                keyMask &= ~0x80;
                break;
            case '8':
                keyMask &= ~0x100;
                break;
            case '9':
                keyMask &= ~0x200;
                break;
            default:
                switch (getGameAction(keyCode)) {
                    case UP:
                        keyMask &= ~0x1000;
                        break;
                    case LEFT:
                        keyMask &= ~0x2000;
                        break;
                    case RIGHT:
                        keyMask &= ~0x4000;
                        break;
                    case DOWN:
                        keyMask &= ~0x8000;
                        break;
                    case FIRE:
                        keyMask &= ~0x10000;
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Builds one line per rank as padding, score, " - " and name, padding with spaces so the
     * scores line up on the right: the pad is the width gap to the widest score in space widths,
     * rounded, plus 5. With a 4-pixel space, a 24-pixel 1000 and an 18-pixel 500, the 500 gets (6
     * + 2) / 4 + 5 = 7 spaces and the 1000 gets 5.
     */
    private void buildHighScoreText() {
        int[] scorePixelWidths = new int[5];
        int spacePixelWidth = font.charWidth(' ');
        int maxPixelWidth = 0;
        for (int k = 0; k < scoreSlots + 2; k++) {
            StringBuffer sb = new StringBuffer().append(highScores[k]);
            scorePixelWidths[k] = font.stringWidth(sb.toString());
            if (scorePixelWidths[k] > maxPixelWidth) {
                maxPixelWidth = scorePixelWidths[k];
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int k = 0; k < scoreSlots + 2; k++) {
            int padSpaces = (maxPixelWidth - scorePixelWidths[k]
                    + spacePixelWidth / 2) / spacePixelWidth + 5;
            sb.append(scoreSpaces.substring(0, padSpaces))
                    .append(highScores[k])
                    .append(" - ")
                    .append(highScoreNames[k])
                    .append('\n');
        }
        highScoreText = sb.toString();
    }

    /**
     * Runs only when the score beats the lowest entry. It shows a form with a 4-character text
     * field, waits up to 10 seconds or until lock is notified, then takes what was typed, cut to 3
     * chars, inserts it, saves and rebuilds the table text.
     */
    private void enterHighScore() {
        if (score <= highScores[4]) {
            return;
        }
        nameForm = new Form(getText(11));
        nameForm.append(new StringItem(
                wrapText(getText(12)), null));
        TextField nameField = new TextField(null, null, 4, 0);
        nameForm.append(nameField);
        String scoreStr = new StringBuffer().append(score).toString();
        nameForm.append(new StringItem(getText(13), scoreStr));
        display.setCurrent(nameForm);
        waitFor(10000);
        String entry = nameField.getString();
        if (entry.length() > 3) {
            entry = entry.substring(0, 3);
        }
        // Walks up from the last rank; each rank the score beats is pushed down one place and
        // overwritten, so the score settles just below the first higher one. Inserting 350 into
        // 500,400,300,200,100 gives 500,400,350,300,200, with 100 dropped.
        for (int k = scoreSlots + 2 - 1; k >= 0; k--) {
            if (score > highScores[k]) {
                if (k != scoreSlots + 2 - 1) {
                    highScores[k + 1] = highScores[k];
                    highScoreNames[k + 1] = highScoreNames[k];
                }
                highScores[k] = score;
                highScoreNames[k] = entry;
            }
        }
        // Waits until the canvas is shown again before saving, and again after, since a save error
        // puts an alert in front.
        display.setCurrent(this);
        while (!isShown()) {
            waitFor(frameMillis);
        }
        saveHighScores();
        while (!isShown()) {
            waitFor(frameMillis);
        }
        buildHighScoreText();
        nameForm = null;
    }

    /**
     * Turns the label currently on a soft key into a request flag for the game thread; labels with
     * no action, such as SK_NONE, are ignored.
     */
    public void onSoftKey(boolean isLeft) {

        if (isLeft) {
            if (leftSoftKey == SK_PAUSE) {
                pauseRequested = true;
            } else if (leftSoftKey == SK_RESTART) {
                restartRequested = true;
            } else if (leftSoftKey == SK_RESUME) {
                resumeRequested = true;
            } else if (leftSoftKey == SK_NO) {
                declined = true;
            }
        } else if (rightSoftKey == SK_EXIT) {
            exitRequested = true;
        } else if (rightSoftKey == SK_QUIT) {
            quitRequested = true;
        } else if (rightSoftKey == SK_YES) {
            confirmed = true;
        }
    }

    /**
     * Fills the background for the current state: the splash undoes the field translation and clip
     * because it draws across the whole screen, the title draws a light sky over a dark sea with
     * logo placement chosen by language, a running game tiles sky and water, and any overlay state
     * gets plain white.
     */
    private void drawBackground(Graphics g) {
        if (screenState == STATE_SPLASH) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, screenWidth, screenHeight);
            drawSplash(g, 10);
        } else if (screenState == STATE_TITLE) {
            g.setColor(187, 204, 221);
            g.fillRect(0, 0, GAME_WIDTH, 78);
            g.setColor(68, 85, 153);
            g.fillRect(0, 78, GAME_WIDTH, 66);

            if (midlet.language == 1) {
                g.drawImage(titleImage, 45, 103,
                        Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(tmImage, 132, 103,
                        Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.drawImage(titleImage, 37, 31,
                        Graphics.TOP | Graphics.LEFT);
                g.drawImage(tmImage, 132, 82, Graphics.TOP | Graphics.LEFT);
            }

            g.drawImage(copyImage, (GAME_WIDTH - copyImage.getWidth()) / 2,
                    120, Graphics.TOP | Graphics.LEFT);
        } else if (screenState != STATE_CONFIRM && !gameOver && !paused
                && !showingMessage) {
            // Four 45-pixel tiles cover the 180-pixel width; the water tiles start at y 67.
            int p = 0;
            for (int k = 0; k < 4; k++) {
                g.drawImage(skyTile, p, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(waterTile, p, 67,
                        Graphics.TOP | Graphics.LEFT);
                p += 45;
            }
        } else {
            g.setColor(0xffffff);
            g.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
        }
    }

    /**
     * Draws the current state over the background: the confirm prompt, the menu, or during a game
     * the HUD plus one of game over, pause text, a message, or the ship and every object.
     */
    private void drawScreen(Graphics g) {
        drawBackground(g);

        if (screenState != STATE_TITLE
                && screenState != STATE_SPLASH) {

            // Both prompts share getText(14) on the line above centre; the second line differs for
            // exit and quit.
            if (screenState == STATE_CONFIRM) {
                if (confirmingExit) {
                    drawCenteredText(g, getText(14), 67 - lineHeight,
                            0);
                    drawCenteredText(g, getText(15),
                            67, 0);
                } else {
                    drawCenteredText(g, getText(14), 67 - lineHeight,
                            0);
                    drawCenteredText(g, getText(16),
                            67, 0);
                }
            } else if (screenState == STATE_MENU && menuSelection == -1) {
                drawCenteredText(g, " ", 67 - (lineHeight * 2), 0x808080);
                drawCenteredText(g, getText(17),
                        67 - (lineHeight * 2), 0x808080);
                drawCenteredText(g, getText(18), 67 - lineHeight, 0);
                drawCenteredText(g, getText(19), 67, 0);
                drawCenteredText(g, getText(20), 67 + lineHeight, 0);
                drawCenteredText(g, getText(21), 67 + (lineHeight * 2), 0);

                // The highlighted row is drawn again in red over its black copy.
                g.setColor(0xff0000);
                switch (menuHighlight) {
                    case 0:
                        drawCenteredText(g, getText(18),
                                67 - lineHeight, 0xff0000);
                        break;
                    case 1:
                        drawCenteredText(g, getText(19), 67,
                                0xff0000);
                        break;
                    case 2:
                        drawCenteredText(g, getText(20),
                                67 + lineHeight, 0xff0000);
                        break;
                    case 3:
                        drawCenteredText(g, getText(21),
                                67 + (lineHeight * 2), 0xff0000);
                        break;
                    default:
                        break;
                }
            } else {
                if (screenState != STATE_MENU) {
                    drawHud(g);
                }
                if (gameOver && screenState != STATE_MENU) {
                    drawCenteredText(g, getText(22),
                            67, 0);
                } else if (paused) {
                    drawCenteredText(g, getText(23),
                            67, 0);
                } else if (showingMessage) {
                    drawMessage(g);
                } else {
                    if (screenState != STATE_MENU) {
                        // A sinking ship shows its sink frame; with zero armor and no sinking
                        // under way nothing is drawn.
                        if (shipDestroyed) {
                            g.drawImage(shipFrames[destroyedFrame], shipX, shipY,
                                    Graphics.BOTTOM | Graphics.LEFT);
                        } else if (shipArmor != 0) {
                            g.drawImage(shipImage, shipX, shipY,
                                    Graphics.BOTTOM | Graphics.LEFT);
                        }
                        // The hit sprite is drawn once and the flag cleared here, so the hit flash
                        // lasts one paint.
                        if (shipHit) {
                            shipHit = false;
                            g.drawImage(hitShipImage, hitX, shipY,
                                    Graphics.BOTTOM | Graphics.LEFT);
                        }
                        drawEnemies(g);
                        drawBombers(g);
                        drawDepthCharges(g);
                        drawShells(g);
                        drawTorpedoes(g);
                        drawBombs(g);
                    }
                }
            }
        } else if (screenState == STATE_SPLASH) {
            // The splash covers the whole screen, so the border fill in paint is switched off.
            needsClear = false;
        }
    }

    /**
     * Draws text centred across the field on a white box reaching one pixel past it on the left
     * and two on the right, with y as the top of the box. As a side effect it refreshes lineHeight
     * and textWidth.
     */
    private void drawCenteredText(Graphics g, String text, int y, int color) {
        lineHeight = font.getHeight() + 2;
        textWidth = font.stringWidth(text);
        g.setColor(255, 255, 255);
        g.fillRect((GAME_WIDTH - textWidth) / 2 - 1, y, textWidth + 3,
                lineHeight);
        g.setColor(color);
        g.setFont(font);
        g.drawString(text, (GAME_WIDTH - textWidth) / 2, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Counts messageTimer down once per paint, so a message lasts a number of paints rather than
     * updates. When it runs out, messages 1, 3 and 4 call advanceLevel, while the intro message 0
     * just ends and play begins.
     */
    private void drawMessage(Graphics g) {
        messageTimer--;
        if (messageTimer < 0) {
            showingMessage = false;
            if (messageType == 1 || messageType == 4
                    || messageType == 3) {
                advanceLevel();
            }
            return;
        }
        if (messageType == 1) {
            drawCenteredText(g, getText(24),
                    67, 0);
        } else if (messageType == 3) {
            // Repair adds 2 armor per paint, so 20 paints could restore 40, capped at 25.
            shipArmor += 2;
            if (shipArmor > 25) {
                shipArmor = 25;
            }
            drawCenteredText(g, getText(25),
                    67, 0);
        } else if (messageType == 4) {
            drawCenteredText(g, getText(26),
                    67, 0);
            drawCenteredText(g, getText(27),
                    67 + lineHeight, 0);
        } else {
            // A final-wave intro shows three fixed lines; other levels show the wave number and
            // one line for each nonzero target.
            if (finalWave) {
                drawCenteredText(g, getText(28),
                        67 - lineHeight, 0);
                drawCenteredText(g, getText(29),
                        67, 0);
                drawCenteredText(g, getText(30),
                        67 + lineHeight, 0);
            } else {
                drawCenteredText(g, getText(31) + waveNumber,
                        67, 0);
                int ty = 67 + lineHeight;
                if (targetEnemies != 0) {
                    drawCenteredText(g, getText(32) + targetEnemies +
                                    getText(33),
                            ty, 0);
                    ty += lineHeight;
                }
                if (targetBombers != 0) {
                    drawCenteredText(g, getText(32) + targetBombers +
                                    getText(34),
                            ty, 0);
                }
            }
        }
    }

    /**
     * Draws the score on the left and the best score on the right, each padded to 5 digits: 350
     * becomes 00350. The armor bar is armor * 3 / 2 pixels inside a 37-pixel outline, filling it
     * at 25. The right figure shows the current score once it passes the top entry.
     */
    private void drawHud(Graphics g) {
        g.setColor(0xff0000);
        String scoreStr = String.valueOf(score);
        g.drawString("00000".substring(scoreStr.length()).concat(scoreStr),
                10, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xff0000);
        g.fillRect(70, 6, shipArmor * 3 / 2, 9);
        g.setColor(0);
        g.drawRect(70, 6, 37, 9);
        g.setColor(0xff0000);
        if (score > highScores[0]) {
            scoreStr = String.valueOf(score);
        } else {
            scoreStr = String.valueOf(highScores[0]);
        }
        g.drawString("00000".substring(scoreStr.length()).concat(scoreStr),
                GAME_WIDTH - 11, 0, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Drives both startup and play. In STATE_SUB_INIT each paint runs one step of
     * checkSubscription and, when the network property starts with Y, draws its status and blocks
     * 500 ms; otherwise the check is skipped. Permission leads to a 3-second wait state and then
     * STATE_START, which run is polling for. In later states paint clears the screen, draws the
     * field, fills the margins when needsClear is set and draws the soft keys last.
     */
    public void paint(Graphics g) {

        if (screenState == STATE_INIT) {
            // nothing is drawn before the game thread starts
            return;
        }

        if (screenState == STATE_SUB_INIT) {
            display = Display.getDisplay(midlet);
            screenWidth = getWidth();
            screenHeight = getHeight();
            // The check runs only when this application property begins with Y.
            String network = midlet.getAppProperty("MIDxlet-Network");

            if (network.charAt(0) == 'Y') {
                if (checkSubscription() == true) {
                    lastMillis = System.currentTimeMillis();
                    screenState = STATE_SUB_WAIT_STATUS;
                }
                g.setFont(font);
                drawSubscriptionStatus(g);
                waitMillis(500L);
            } else {
                lastMillis = System.currentTimeMillis();
                screenState = STATE_START;
            }
        }

        if (screenState == STATE_SUB_WAIT_STATUS) { // 3秒後にステートを変更する
            if ((System.currentTimeMillis() - lastMillis) > 3000L) {
                lastMillis = System.currentTimeMillis();
                screenState = STATE_START;
            }
        }

        if (! (screenState == STATE_INIT
            || screenState == STATE_SUB_INIT
             ||  screenState == STATE_SUB_WAIT_STATUS
             ||  screenState == STATE_START)) {

            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);

            Graphics gr;
            // Without an offscreen image the screen Graphics is shifted and clipped to the field,
            // and the shift is undone afterwards so the soft keys use screen coordinates.
            if (offscreenBuffer == null) {
                gr = g;
                gr.translate(offsetX, offsetY);
                gr.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
            } else {
                gr = bufferGraphics;
            }
            gr.setFont(font);
            drawScreen(gr);
            if (offscreenBuffer == null) {
                gr.translate(-gr.getTranslateX(), -gr.getTranslateY());
            } else {
                g.drawImage(offscreenBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
            }

            // Fills the top, bottom, left and right margins around the field; an offset of 0 or
            // less skips its pair.
            if (needsClear) {
                if (offscreenBuffer == null) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                g.setColor(0xffffff);
                if (offsetY > 0) {
                    g.fillRect(0, 0, screenWidth, offsetY);
                    g.fillRect(0, screenHeight - offsetY, screenWidth, offsetY);
                }
                if (offsetX > 0) {
                    g.fillRect(0, 0, offsetX, screenHeight);
                    g.fillRect(screenWidth - offsetX, 0, offsetX, screenHeight);
                }
                needsClear = false;
            }

            drawSoftKeys(g);
        }
    }

    /**
     * Takes the top 16 bits of a random int as 0 to 65535, scales by upperBound and keeps the top
     * 16 bits, giving 0 to upperBound - 1. With 100 and a top half of 32768 the result is 50;
     * bounds up to 32768 keep the product within int.
     */
    private int randomInt(int upperBound) {
        return (upperBound * (random.nextInt() >>> 16)) >>> 16;
    }

    /**
     * Only pauses a running, live, unpaused game; the soft keys switch to resume and quit, and
     * stale quit or resume requests are cleared first.
     */
    public void pause() {
        if (screenState == STATE_RUNNING && !paused && !gameOver) {
            quitRequested = false;
            resumeRequested = false;
            setSoftKeys(SK_RESUME, SK_QUIT);
            paused = true;
        }
    }

    /**
     * Called when the canvas leaves the screen, for example behind an alert; it pauses the game
     * and makes the next paint redraw the margins.
     */
    protected void hideNotify() {
        isHidden = true;
        super.hideNotify();
        needsClear = true;
        pause();
    }

    /**
     * Wakes any wait on lock, which is how the game thread resumes after an alert shown with this
     * canvas as the next screen is dismissed.
     */
    protected void showNotify() {
        needsClear = true;
        isHidden = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Sleeps on lock for the given milliseconds, or with no limit for Integer.MAX_VALUE, and
     * returns early on notify. Zero or negative durations return at once, so a frame that used its
     * full 100 ms is not delayed further.
     */
    private void waitFor(int duration) {
        if (duration <= 0) {
            return;
        }
        try {
            synchronized (lock) {
                if (duration == Integer.MAX_VALUE) {
                    lock.wait();
                } else {
                    lock.wait(duration);
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * One game step, skipped while a message shows. The script spawns first and input is read
     * second; subs and bombers then move before depth charges and shells are tested against them,
     * and torpedoes and bombs are tested against the ship last.
     */
    private void updateGame() {
        if (soundToggleEnabled && isKeyHeld(0x800) > 0) {
            soundMuted = !soundMuted;
        }
        if (showingMessage) {
            return;
        }
        runWaveScript();
        handleInput();
        updateEnemies();
        updateBombers();
        updateDepthCharges();
        updateShells();
        updateTorpedoes();
        updateBombs();
    }

    /**
     * Menu loop, one cycle per 100 ms. Up and down move the highlight, select chooses it, and the
     * right soft key asks to exit. Option 0 returns to run, which starts the game; 1, 2 and 3 show
     * the about, help and high-score alerts and wait until the canvas is shown again.
     */
    private void runMenu() {
        screenState = STATE_MENU;
        clearColor = 0xffffff;
        needsClear = true;
        setSoftKeys(SK_NONE, SK_EXIT);
        exitRequested = false;
        while (!stopped) {
            long cycleStart = System.currentTimeMillis();

            if (isKeyHeld(KEY_DOWN) > 0 && menuHighlight < 3) {
                menuHighlight++;
            }
            if (isKeyHeld(KEY_UP) > 0 && menuHighlight > 0) {
                menuHighlight--;
            }
            if (isKeyHeld(KEY_SELECT) > 0) {
                menuSelection = menuHighlight;
            } else {
                menuSelection = -1;
            }
            // The confirm prompt repaints in a tight loop until a soft key answers; yes ends the
            // application and no restores the menu.
            if (exitRequested) {
                setSoftKeys(SK_NO, SK_YES);
                declined = false;
                confirmed = false;
                screenState = STATE_CONFIRM;
                confirmingExit = true;
                while (!declined && !confirmed) {
                    repaint();
                }
                if (confirmed) {
                    midlet.destroyApp(false);
                    midlet.notifyDestroyed();
                    return;
                }
                if (declined) {
                    setSoftKeys(SK_NONE, SK_EXIT);
                    exitRequested = false;
                    screenState = STATE_MENU;
                }
            }
            if (menuSelection == 0) {
                break;
            }
            boolean showConfirmDialog = false;
            switch (menuSelection) {
                case 1:
                    alert = new Alert(getText(37), wrapText(aboutText),
                            null, null);
                    alert.setTimeout(-2);
                    display.setCurrent(alert, this);
                    showConfirmDialog = false;
                    waitFor(Integer.MAX_VALUE);
                    break;
                case 2:
                    alert = new Alert(getText(35), wrapText(helpText),
                            null, null);
                    alert.setTimeout(-2);
                    display.setCurrent(alert, this);
                    showConfirmDialog = false;
                    waitFor(Integer.MAX_VALUE);
                    break;
                case 3:
                    buildHighScoreText();
                    alert = new Alert(getText(21),
                            highScoreText, null, null);
                    alert.setTimeout(-2);
                    display.setCurrent(alert, this);
                    waitFor(Integer.MAX_VALUE);
                // Case 3 falls into default, which does nothing.
                default:
                    break;
            }
            if (showConfirmDialog) {
                alert = new Alert("", messageText, null, null);
                alert.setTimeout(1);
                display.setCurrent(alert, this);
                showConfirmDialog = false;
            }
            repaint();
            // The next cycle starts after the unused part of the 100 ms: a cycle that took 30 ms
            // waits 70.
            int elapsed = (int) (System.currentTimeMillis() - cycleStart);
            waitFor(frameMillis - elapsed);
            frameCount++;
        }
    }

    /**
     * Game loop. restartRequested starts true while gameOver is true, so the first pass calls
     * resetGame, and scoreChecked, cleared by that restart, makes high-score entry happen once per
     * game. Each pass handles visibility, quit, resume, restart and pause requests, then runs one
     * update and repaint or idles while paused. It returns to run after a confirmed quit or two
     * seconds after game over.
     */
    private void runMainLoop() {
        if (stopped) {
            return;
        }
        boolean scoreChecked = true;
        gameOver = true;
        paused = false;
        screenState = STATE_RUNNING;
        needsClear = true;
        restartRequested = true;
        while (!stopped) {
            // Blocks with no timeout until showNotify or stopGame notifies lock.
            if (networkPending || isHidden) {
                waitFor(Integer.MAX_VALUE);
                continue;
            }
            if (quitRequested) {
                quitRequested = false;
                setSoftKeys(SK_NO, SK_YES);
                declined = false;
                confirmed = false;
                screenState = STATE_CONFIRM;
                confirmingExit = false;
                // Unlike the menu prompt, a confirmed quit only leaves the game, and run then
                // shows the menu again.
                while (!declined && !confirmed) {
                    repaint();
                }
                if (confirmed) {
                    return;
                }
                if (declined) {
                    setSoftKeys(SK_RESUME, SK_QUIT);
                    resumeRequested = false;
                    screenState = STATE_RUNNING;
                }
            }
            if (resumeRequested) {
                resumeRequested = false;
                setSoftKeys(SK_PAUSE, SK_NONE);
                pauseRequested = false;
                paused = false;
            }
            if (restartRequested) {
                restartRequested = false;
                setSoftKeys(SK_PAUSE, SK_NONE);
                pauseRequested = false;
                // A restart request while paused only unpauses; otherwise it starts a new game.
                if (paused) {
                    paused = false;
                } else {
                    scoreChecked = false;
                    resetGame();
                }
            }
            if (pauseRequested) {
                pauseRequested = false;
                if (!gameOver) {
                    setSoftKeys(SK_RESUME, SK_QUIT);
                    quitRequested = false;
                    resumeRequested = false;
                    paused = true;
                }
            }
            if (gameOver) {
                waitFor(2000);
            }
            // A score above the lowest entry opens name entry, then shows the updated table until
            // dismissed.
            if (gameOver && !scoreChecked) {
                scoreChecked = true;
                if (score > highScores[4]) {
                    enterHighScore();
                    alert = new Alert(getText(21),
                            highScoreText, null, null);
                    alert.setTimeout(-2);
                    display.setCurrent(alert, this);
                    waitFor(Integer.MAX_VALUE);
                    alert = null;
                }
            }
            if (gameOver) {
                break;
            }
            // While paused, each pass repaints and loops again without a frame delay.
            if (isHidden || gameOver || paused) {
                if (!isHidden) {
                    needsClear = true;
                    repaint();
                }
                continue;
            }
            long cycleStart = System.currentTimeMillis();
            updateGame();
            repaint();
            int elapsed = (int) (System.currentTimeMillis() - cycleStart);
            waitFor(frameMillis - elapsed);
            frameCount++;
            // A game that ended during this step drops any pending restart, so the next pass
            // reaches the game-over handling.
            if (gameOver) {
                restartRequested = false;
            }
        }
    }

    /**
     * Thread body. It repaints until paint's credit check reaches STATE_START, loads resources,
     * shows the splash until select is pressed or 6 seconds pass, shows the title for 6 seconds,
     * then alternates menu and game until stopped.
     */
    public void run() {
        screenState = STATE_SUB_INIT;
        do {
            if (stopped) {
                return;
            }
            repaint();
        } while (screenState != STATE_START);

        Thread.yield();

        loadResources();

        screenState = STATE_SPLASH;
        needsClear = true;
        long startTime = System.currentTimeMillis();
        while (isKeyHeld(KEY_SELECT) == 0) {
            repaint();
            if (System.currentTimeMillis() - startTime > 6000L) {
                break;
            }
        }

        screenState = STATE_TITLE;
        needsClear = true;
        startTime = System.currentTimeMillis();
        do {
            repaint();
        } while (System.currentTimeMillis() - startTime <= 6000L);

        while (!stopped) {
            runMenu();
            runMainLoop();
        }
    }

    /**
     * drawSubscriptionStatus compares this value with 49 on a connection error.
     */
    protected int getStatusCode() {
        if (statusCode != 0) {
            return statusCode;
        }
        return 0;
    }

    /**
     * One step of the credit check per call, returning true once permission is reached. A stored
     * count above 0 goes straight to deducting: states 0, 5, 6 over two calls. Otherwise the user
     * URL property is fetched; a 00 reply or an empty URL leads to SUB_SERVER_OK, the count is
     * reset from the credit property, and one credit is deducted. A denied or failed fetch leaves
     * the state there, so later calls change nothing and the status text stays.
     */
    protected final boolean checkSubscription() {
        switch (subscriptionState) {
            case SUB_CHECK_LOCAL:
                creditData = loadRecord("p");
                credentialsMissing = (creditData == null);
                if (!credentialsMissing) {
                    creditCount = readInt(creditData, 0);
                }
                // A missing record leaves creditCount at its current value, 0 on first use, which
                // sends the check to the server.
                subscriptionState = (creditCount <= 0) ? SUB_NEED_SERVER : SUB_DEDUCT;
                break;

            case SUB_NEED_SERVER:
                if (creditData == null) {
                    // Room for the 4-byte count when the record did not exist.
                    creditData = new byte[12];
                }
                String url = "";
                try {
                    url = midlet.getAppProperty("MIDxlet-User-URL");
                } catch (Throwable t) {
                }
                try {
                    if (url == null || url.length() == 0) {
                        subscriptionState = SUB_SERVER_OK;
                    } else {
                        fetchUrl(url);
                    }
                } catch (Throwable t) {
                }
                if (subscriptionState == SUB_CONNECTION_ERROR) {
                }
                break;

            case SUB_SERVER_OK:
                parseCredit();
                subscriptionState = SUB_DEDUCT;
                break;
            case SUB_DEDUCT:
                creditCount--;
                saveCredit();
                subscriptionState = SUB_PERMITTED;
                creditData = null;
                break;
            default:
                break;
        }
        return subscriptionState == SUB_PERMITTED;
    }

    protected final void drawSubscriptionStatus(Graphics g) {
        String[][] statusMessages = {
                {"\u8eab\u4efd\u78ba\u8a8d\u4e2d..."},
                {""},
                {"Please check your", "subscription."},
                {"Connection", "Error."},
                {""}};

        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (subscriptionState == SUB_CHECK_LOCAL
                || subscriptionState == SUB_DEDUCT
                || subscriptionState == SUB_PERMITTED) {
            return;
        }
        if (subscriptionState == SUB_CONNECTION_ERROR
                && getStatusCode() == 49) {
        }
        g.setColor(0xffffff);
        for (int row = statusMessages[subscriptionState - 1].length - 1; row >= 0; row--) {
            g.drawString(statusMessages[subscriptionState - 1][row],
                    screenWidth / 2, (screenWidth - statusMessages[subscriptionState - 1].length * 18) / 2
                            + row * 18,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Resets the credit count from the credit application property, read as a decimal integer.
     */
    private final void parseCredit() {
        creditCount = Integer.parseInt(midlet.getAppProperty("AGES-CREDIT"));
    }

    /**
     * Stores the count big-endian at offset 0 and writes record p, adding it the first time;
     * afterwards the record exists, so the flag is cleared.
     */
    private static final void saveCredit() {
        writeInt(creditData, 0, creditCount);
        saveRecord("p", creditData, credentialsMissing);
        credentialsMissing = false;
    }

    /**
     * Reads a big-endian 32-bit int; the four shifted bytes never overlap, so adding them equals
     * OR-ing them. Bytes 00 00 01 2C give 300.
     */
    public static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24)
                + ((data[offset + 1] & 0xFF) << 16)
                + ((data[offset + 2] & 0xFF) << 8)
                + (data[offset + 3] & 0xFF);
    }

    /**
     * Writes value big-endian: 300 becomes 00 00 01 2C.
     */
    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    /**
     * Returns record 1 of an existing store, or null when the store does not exist or any other
     * error occurs; the store is never created here.
     */
    public static byte[] loadRecord(String storeName) {
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes data as record 1, adding it when isNew, and on any exception repeats the whole open,
     * write and close with no limit, returning only after one attempt completes.
     */
    static void saveRecord(String storeName, byte[] data, boolean isNew) {
        for (;;) {
            try {
                RecordStore rs = RecordStore.openRecordStore(storeName, true);
                if (isNew) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
                rs.closeRecordStore();
                return;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Waits on this canvas's own monitor, not on lock, so notifies on lock do not cut it short;
     * paint uses it for the 500 ms status delay.
     */
    public synchronized void waitMillis(long ms) {
        try {
            wait(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Returns 1 when any bit of mask is in keyMask. For masks without left or right bits it then
     * clears the whole mask, so a press counts once and every other key reads as released until
     * pressed again; left and right stay set until keyReleased.
     */
    public int isKeyHeld(int mask) {
        if (mask == 0) {
            return 0;
        }
        if ((mask & keyMask) != 0) {
            if ((mask & (KEY_LEFT | KEY_RIGHT)) == 0) {
                keyMask = 0;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Both arguments are SK_* indexes into softKeyLabels; drawSoftKeys shows them on the next
     * paint.
     */
    public void setSoftKeys(byte left, byte right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    /**
     * Resets the clip to the whole screen, since paint may have left it on the field, and writes
     * the labels in the bottom corners, one lineHeight above the bottom edge.
     */
    private void drawSoftKeys(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
        if (softKeyLabels[leftSoftKey] != null) {
            g.drawString(softKeyLabels[leftSoftKey], 4, screenHeight - lineHeight,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (softKeyLabels[rightSoftKey] != null) {
            g.drawString(softKeyLabels[rightSoftKey], screenWidth - 4,
                    screenHeight - lineHeight, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draws the whole-screen splash: logo, texts and a 100-pixel progress bar that grows by
     * increment 256ths per paint, with the COPY application property as the bottom line when
     * present. At progress 128 the bar is 50 pixels, and at 10 per paint it is full after 26
     * paints.
     */
    private void drawSplash(Graphics g, int increment) {
        String appProperty = "Powered by Example Platform";
        try {
            String copyright = midlet.getAppProperty("COPY");
            if (copyright != null) {
                appProperty = copyright;
            }
        } catch (Throwable e) {
        }
        splashProgress += increment;
        if (splashProgress > 256) {
            splashProgress = 256;
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(logoImage, screenWidth / 2, 15, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawString("ACME GAMES", screenWidth / 2, screenHeight / 2 - 7,
                Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(getText(39),
                screenWidth / 2, screenHeight / 2 + 12 + 7,
                Graphics.TOP | Graphics.HCENTER);
        g.drawString(appProperty, screenWidth / 2, screenHeight - 7,
                Graphics.BOTTOM | Graphics.HCENTER);
        // A white 102 by 14 frame is drawn first, and the orange fill sits one pixel inside it.
        g.fillRect((screenWidth - 100) / 2, screenHeight / 2, 102, 14);
        g.setColor(0xff8040);
        g.fillRect((screenWidth - 100) / 2 + 1, screenHeight / 2 + 1,
                (100 * splashProgress) / 256, 12);
    }

    /**
     * Looks up label id in the MIDlet's static label table.
     */
    private String getText(int id) {
        return DepthCharge.labels[id];
    }

    /**
     * Requests url for reading with timeouts enabled. A non-200 reply or any exception sets
     * SUB_CONNECTION_ERROR, and a 200 reply's body goes to readResponse. The connection is closed
     * in every case, including the return from the catch block.
     */
    public static void fetchUrl(String url) throws IOException {
        HttpConnection conn = null;
        try {
            conn = (HttpConnection) Connector.open(url, Connector.READ, true);
            conn.setRequestProperty("User-Agent", "XXX");
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                subscriptionState = SUB_CONNECTION_ERROR;
            } else {
                DataInputStream dis = conn.openDataInputStream();
                readResponse(dis);
                dis.close();
            }
        } catch (Throwable t) {
            subscriptionState = SUB_CONNECTION_ERROR;
            return;
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Reads one modified UTF-8 string; exactly "00" means success and anything else a denial.
     */
    public static void readResponse(DataInputStream dis) throws Exception {

        String str = dis.readUTF();
        if (str != null) {
            try {
                if (str.compareTo("00") == 0) {
                    subscriptionState = SUB_SERVER_OK;
                } else {
                    subscriptionState = SUB_SERVER_DENIED;
                }
            } catch (Throwable t) {
                subscriptionState = SUB_SERVER_DENIED;
            }
        }
    }
}
