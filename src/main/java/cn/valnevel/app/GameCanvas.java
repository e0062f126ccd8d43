/*
 * Runs a full-screen MIDP game as a single canvas. A worker thread started by startGame loops over
 * numbered screen states; on each pass it latches key bits, runs the update for the current
 * screenState, paces the frame, and then repaints synchronously so that paint draws the same
 * state. Play moves an animated player and a list of projectiles, checks their collisions and
 * keeps score, lives, time and a hit streak in static fields. Screens change through changeState,
 * and loadImages and playTransitionMusic choose their work from the fromScreen and toScreen pair,
 * so they must run after it. Scores, an unlock flag and a message count are kept in record stores.
 */
package cn.valnevel.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import sdk.GameShell;
import sdk.ShellConfig;
import sms.SmsConfig;

/**
 * Serves as both the drawing surface and the game loop. run updates state and paint draws it, and
 * the two alternate through the canDraw flag and serviceRepaints. commandAction receives the OK
 * command from the name-entry form that opens after a high score.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * Set by the exit page, by the 524288 key on the splash screen, and by the main menu's
     * external-request item. run stops looping once this is true and then calls notifyDestroyed.
     */
    private boolean            exitRequested           = false;
    /**
     * False while paint is running. run skips its whole update pass while this is false, so game
     * state is not changed halfway through drawing a frame.
     */
    private boolean            canDraw                           = true;
    /**
     * Copied from GameShell when the canvas is built, and most layout arithmetic uses these. Some
     * draws use fixed pixel positions instead, such as drawBottomUi at y 320 and the digit rows at
     * fixed x offsets.
     */
    private int                screenWidth                      = GameShell.screenWidth;
    private int                screenHeight                     = GameShell.screenHeight;
    private static Font        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * This is the font height plus two pixels of leading. drawHelp uses it as its line pitch, and
     * the message-count screen uses it to place its first line.
     */
    private static int         lineHeight              = font.getHeight() + 2;
    /**
     * Width of one full-width glyph. drawIntroText uses it to centre eight-glyph and six-glyph
     * lines.
     */
    private static int         chineseWidth       = font.stringWidth("田");
    /**
     * Holds the bits of mapped keys that are down right now: keyPressed sets a key's bit and
     * keyReleased clears it. anyKeyDown reads this mask, so a key that keyToMask maps to 0 never
     * counts as "any key".
     */
    private static int         keysDown;
    /**
     * Holds the raw code of the most recent press. It is passed unchanged to GameShell's intro,
     * confirm and exit handlers, and clearKeys resets it to 0.
     */
    private static int         lastKey;
    /**
     * Collects bits from keyPressed between frames. run copies it into keysHeld and zeroes it
     * under the canvas lock, so a press made between two frames is seen by the next frame even if
     * the key was already released.
     */
    private static int         keysPressed;
    private static int         keysReleased;
    /**
     * Holds the per-frame snapshot of keysPressed that isKeyHeld tests. It records presses since
     * the previous frame, not keys that are still held down.
     */
    private static int         keysHeld;
    /**
     * Selects a branch in keyToMask, and startGame sets it to 0. Layouts 0, 1 and 2 produce
     * identical masks.
     */
    private static int         keyLayout                = 2;
    /**
     * Counts update passes. Passes skipped while the canvas is hidden or while a paint is in
     * progress are not counted.
     */
    private static long        frameCount              = 0L;
    /**
     * Difficulty 0 to 2, copied from levelMenuIndex when a game starts. For any other value,
     * getSpawnInterval, getBallSpeed and rollBallKind return their zero defaults.
     */
    private int                level                   = 1;
    /**
     * Identifies the current screen, and both run and paint switch on it. Negative values belong
     * to the GameShell logo, intro and exit screens, 2 is the timed loading bar, 3 is play, 16 the
     * tutorial and 99 the intro text.
     */
    public int                 screenState            = 3;
    /**
     * Records the screen left by the last changeState. States 4 and 13 return to it, and
     * loadImages and playTransitionMusic use it together with toScreen to decide what to load.
     */
    private int                fromScreen             = 3;
    /**
     * Holds the destination after the loading bar. When state 2 ends it calls
     * changeState(fromScreen, toScreen, toScreen), so passing through loading leaves fromScreen
     * pointing at the screen that started the load.
     */
    private int                toScreen               = 3;
    /**
     * Index of the highlighted main-menu item; run wraps it over menuSize in state 5.
     */
    private int                menuIndex                    = 0;
    /**
     * Index of the highlighted pause-menu item. It is reset to 0 each time play is paused, so the
     * first item is preselected.
     */
    private int                subMenuIndex                       = 0;
    /**
     * Index of the highlighted difficulty in state 15. It wraps between 0 and 2 and is copied into
     * level when a choice is made.
     */
    private int                levelMenuIndex                       = 0;
    /**
     * Images are loaded in groups by loadSplash and loadImages, and a group is set to null when it
     * is swapped out. Each paint case may therefore draw only images from the group that its
     * screen's entry loaded.
     */
    private Image              splashImage;
    private Image              backgroundImage;
    private Image              textImage;
    private Image              rankTitleImage;
    private Image              rankFrameImage0;
    private Image              rankFrameImage1;
    private Image              personImage;
    private Image              yingziImage;
    private Image              danbaImage;
    private Image              qiangbaImage;
    private Image              zhongbaImage;
    private Image              jinshuImage;
    private Image              jiaonangImage;
    private Image              timeImage;
    private Image              lianziImage;
    private Image              battleBackgroundImage;
    private Image              daiImage;
    private Image              uiImage;
    private Image              zhizhenImage;
    private Image              timenumImage;
    private Image              jifennumImage;
    private Image              jidaImage;
    private Image              lianjiImage;
    private Image              missImage;
    private Image              houbaiImage;
    private Image              kaishiImage;
    private Image              anjianImage;
    private Image              overImage;
    /**
     * The player, replaced by a new Animator at the start of every game and every tutorial. Its
     * action number drives input and collisions: 1 accepts new moves, 2 to 6 are started by keys,
     * 7 is set after a failed collision, and 8 and 9 are set when a game ends.
     */
    private Animator           player;
    /**
     * Live projectiles in spawn order. updateBalls removes finished ones, and the collision loops
     * in states 3 and 16 scan the whole list every frame.
     */
    private Vector             balls  = new Vector();
    /**
     * Scratch reference that holds the newest spawn and is reused as the loop variable in the
     * collision checks.
     */
    private Projectile         ball;
    /**
     * Lane 0 to 2 for the next spawn. A collision counts as a correct strike only when the
     * player's move matches the ball's lane.
     */
    private int                ballSlot           = 0;
    private int                spawnInterval      = 30;
    /**
     * Frames left until the next spawn during play. It counts down once per update and is reloaded
     * from getSpawnInterval when it drops below 0.
     */
    private int                spawnTimer         = spawnInterval;
    /**
     * The kind is rolled one spawn ahead, so the spawn code knows that a kind-3 ball is coming and
     * can lengthen the gap before it.
     */
    private int                nextBallKind       = 0;
    /**
     * Counts consecutive successful collisions. Above 2 it shows the combo counter in paint and
     * earns bonus points in updateBalls.
     */
    private static int         hitStreak                   = 0;
    /**
     * Divisor of the accuracy percentage. The field is public, and it is reset to 0 when a game
     * starts.
     */
    public static int          totalShots                 = 0;
    private static int         hitCount               = 0;
    /**
     * Whole-number percentage hitCount * 100 / totalShots, computed when the game-over screen
     * ends. A value of 80 or more selects end action 9 and the sound3 track.
     */
    private static int         accuracy                  = 0;
    public static boolean      finished                      = false;
    public static boolean      showHitEffect                 = false;
    /**
     * Cleared by a failed collision, by an empty field, or while showMiss is set. At the end of a
     * frame's collision pass, a cleared flag zeroes hitStreak and is then set back to true.
     */
    private static boolean     streakActive         = true;
    /**
     * Public flag that makes paint draw the rising miss image for four frames; paint then clears
     * it along with effectPending.
     */
    public static boolean      showMiss                  = false;
    public static boolean      effectPending              = false;
    private int                missFrame                 = 0;
    private int                comboFrame                  = 0;
    /**
     * Tutorial step 1 to 7. Each step fixes the kind and lane of its single ball, and reaching 8
     * ends the tutorial.
     */
    private static int         stage                     = 1;
    /**
     * Tells the tutorial to spawn its next ball. It is raised again after each collision and held
     * false once stage reaches 8.
     */
    private static boolean     spawnPending          = true;
    /**
     * Blink phase of the tutorial key hint, advanced on each paint. Stages 1 to 6 use two phases
     * and stage 7 uses four.
     */
    private int                buttonFrame                     = 0;
    private static int         score                   = 0;
    /**
     * Play time measured in update frames. The clock shows timeLeft / 20, so 3600 reads 180, and a
     * kind-6 pickup adds 200 frames, which is 10 on the display.
     */
    private static int         timeLeft                = 3600;
    /**
     * Starts at 3 and is capped at 5 by kind-5 pickups. drawPointer draws only for 1 to 5, and the
     * tutorial sets -1 so that no pointer appears.
     */
    public static int          lives                 = 3;
    /**
     * Becomes true once the tutorial is finished or skipped, and is stored in record 2. While
     * true, the first menu item opens the difficulty menu instead of the tutorial.
     */
    private static boolean     unlocked               = false;
    /**
     * Six scores in descending order, with names at the same indexes. State 11 opens a slot for a
     * new entry, and commandAction fills it and saves both arrays to record 1.
     */
    private int[]              highScores              = new int[6];
    private String[]           highScoreNames                  = new String[6];
    private Command            okCommand                       = new Command("ok", Command.OK, 1);
    private Form               nameForm;
    private TextField          nameField;
    private StringItem         scoreItem;
    /**
     * Slot that state 11 prepares for the new score; commandAction writes the typed name and the
     * score there.
     */
    private int                insertIndex;
    private String             helpText;
    /**
     * Frame count for the start banner in state 7. Starting from 10, the banner lasts 11 frames
     * before play begins.
     */
    private int                blinkTimer                   = 10;
    /**
     * Frame count for the game-over screen. The banner slides down while the count is above 10,
     * and the results screen follows once it drops below 0, 51 frames in all.
     */
    private int                resultTimer                   = 50;
    /**
     * Countdown for the loading bar. State 2 lasts 21 frames, and the bar fills as this value
     * falls from 20 to 0.
     */
    private int                loadingTimer                   = 20;
    /**
     * Bottom-left anchor of the player sprite. The collision box and every hit, miss and key-hint
     * effect are placed relative to this point.
     */
    public static int          originX                   = 14;
    public static int          originY                   = 260;
    /**
     * musicOn is the setting shown on the music screen. musicPlaying takes its value when that
     * screen is confirmed with 262144, and it decides whether the splash and loading screens call
     * resumeMusic.
     */
    public static boolean      musicPlaying                  = false;
    public static boolean      musicOn              = false;
    /**
     * Shared by the intro text and the help box. loadText and drawHelp each recompute it for their
     * own text, and both screens page with pageIndex.
     */
    private int                pageCount;
    private boolean            needPaging             = true;
    private int                pageIndex;
    private Random             random;
    /**
     * A shuffled permutation of 0 to 99 that rollBallKind reads in order. Every block of 100 rolls
     * that follows a shuffle therefore contains each value exactly once.
     */
    private int[]              randomTable;
    private int                randomIndex;
    private int                paintCount;
    /**
     * requiredCount and sentCount gate the step from the intro text to the main menu. When
     * sentCount is at least requiredCount the menu loads; otherwise state 1 shows the remaining
     * count.
     */
    public SmsConfig           resourceLoader;
    public int                 requiredCount;
    public int                 sentCount;
    /**
     * Raised by the 524288 key on the message prompt in state 1. It is cleared just before state
     * 99 starts a LoadThread with this canvas.
     */
    public boolean             sendRequested             = false;
    /**
     * Only one player is kept at a time; each track change stops and closes the old one before
     * creating the next.
     */
    public Player              midiPlayer;
    private InputStream        midiStream;
    /**
     * Prefix for help, text and sound resource paths. Because it is empty, those paths start at
     * the resource root, for example "/sound1.mid".
     */
    private static String      resourceDir                 = "";
    /**
     * Item counts that drawPauseMenu and drawStartMenu set during paint and that run's wrap logic
     * reads. A menu must therefore be painted once before its up and down keys wrap correctly.
     */
    private static int         subMenuSize             = 0;
    private static int         menuSize               = 0;
    /**
     * Owning MIDlet, set by startGame. It is used for the platform request, for switching the
     * Display to the name form and back, and for notifyDestroyed.
     */
    private static MIDlet      midlet;
    /**
     * Set by hideNotify and showNotify on the UI thread and read by run, which skips updating and
     * repainting while it is true. It is volatile so the change is seen across threads.
     */
    private volatile boolean   hidden                    = false;
    private String             textContent;
    /**
     * Lines split from the intro text by loadText; drawIntroText shows six of them per page.
     */
    private static Vector      textLines;

    public GameCanvas() {
        this.pageIndex = 0;
        this.random = new Random();
        // The table is only allocated here; shuffleRandomTable fills it when a game starts, before
        // rollBallKind first reads it.
        this.randomTable = new int[100];
        this.randomIndex = 0;
        this.paintCount = 0;
        // Full-screen mode gives paint the whole display, which the fixed-position layout below
        // relies on.
        this.setFullScreenMode(true);
    }

    public final synchronized void keyPressed(final int keyCode) {
        // Holds the canvas lock, so these updates do not interleave with run's copy-and-clear of
        // keysPressed.
        final int p = keyToMask(keyCode);
        GameCanvas.keysPressed |= p;
        GameCanvas.keysDown |= p;
        GameCanvas.lastKey = keyCode;
    }

    public final void keyReleased(final int keyCode) {
        final int p = keyToMask(keyCode);
        // Only keysDown loses the bit; keysPressed keeps it, so a tap shorter than one frame is
        // still seen by the next update.
        GameCanvas.keysReleased |= p;
        GameCanvas.keysDown &= ~p;
    }

    private static boolean isKeyHeld(final int p) {
        // Tests the per-frame snapshot, so it is true only in the first update after a press, not
        // for as long as the key is held.
        return (GameCanvas.keysHeld & p) != 0x0;
    }

    private static boolean anyKeyDown() {
        return GameCanvas.keysDown != 0;
    }

    public final void changeState(final int fromState, final int toState, final int currentState) {
        // Keys are cleared at the end so the press that caused the change is not handled again by
        // the new screen in a later frame.
        this.fromScreen = fromState;
        this.screenState = toState;
        this.toScreen = currentState;
        clearKeys();
    }

    private static void clearKeys() {
        // Zeroes every mask and lastKey. Callers use this to require a fresh press before anything
        // acts on keys again.
        GameCanvas.keysDown = (GameCanvas.keysPressed = (GameCanvas.keysReleased = (GameCanvas.keysHeld = 0)));
        GameCanvas.lastKey = 0;
    }

    // Maps a key code to its bit in the key masks.
    private static final int keyToMask(final int keyCode) {
        // The sign is dropped, so a negative code maps like its positive value. Digit keys 2, 4,
        // 5, 6 and 8 are tested before the general digit range and get their own high bits.
        final int n = (keyCode < 0) ? (-keyCode) : keyCode;
        int p = 0;
        if (n == KEY_POUND) {
            p = 131072;
        }
        else if (n == KEY_STAR) {
            p = 65536;
        }
        else if (n == KEY_NUM5) {
            p = 32768;
        }
        else if (n == KEY_NUM2) {
            p = 2048;
        }
        else if (n == KEY_NUM8) {
            p = 4096;
        }
        else if (n == KEY_NUM4) {
            p = 8192;
        }
        else if (n == KEY_NUM6) {
            p = 16384;
        }
        else if (n >= KEY_NUM0 && n <= KEY_NUM9) {
            // The remaining digits take bit n - 47. With KEY_NUM0 = 48, digit 0 gives 2 and digit
            // 9 gives 1024, all below the bits used for 2, 4, 5, 6 and 8.
            p = 1 << n - 47;
        }
        else {
            // Raw codes 1 to 7 share bits with digit keys: 5 with KEY_NUM5, 1 with KEY_NUM2, 2
            // with KEY_NUM8, 3 with KEY_NUM4 and 4 with KEY_NUM6. Codes 6 and 7 get their own
            // bits, 262144 and 524288.
            switch (GameCanvas.keyLayout) {
                // Layout 0 falls through into layout 2, and layout 1 repeats the same table, so
                // the three layouts give the same masks. Any other layout value maps these codes
                // to 0.
                case 0: {}
                case 2: {
                    if (n == 5) {
                        p = 32768;
                        break;
                    }
                    if (n == 6) {
                        p = 262144;
                        break;
                    }
                    if (n == 7) {
                        p = 524288;
                        break;
                    }
                    if (n == 1) {
                        p = 2048;
                        break;
                    }
                    if (n == 2) {
                        p = 4096;
                        break;
                    }
                    if (n == 3) {
                        p = 8192;
                        break;
                    }
                    if (n == 4) {
                        p = 16384;
                        break;
                    }
                    break;
                }
                case 1: {
                    if (n == 5) {
                        p = 32768;
                        break;
                    }
                    if (n == 6) {
                        p = 262144;
                        break;
                    }
                    if (n == 7) {
                        p = 524288;
                        break;
                    }
                    if (n == 1) {
                        p = 2048;
                        break;
                    }
                    if (n == 2) {
                        p = 4096;
                        break;
                    }
                    if (n == 3) {
                        p = 8192;
                        break;
                    }
                    if (n == 4) {
                        p = 16384;
                        break;
                    }
                    break;
                }
            }
        }
        // A result of 0 means the key is unmapped; it sets no bit, so neither isKeyHeld nor
        // anyKeyDown reacts to it.
        return p;
    }

    protected final synchronized void paint(final Graphics g) {
        ++this.paintCount;
        // Tells run to skip updating until this paint finishes. It is set back to true at the end,
        // after any drawing exception has been caught.
        this.canDraw = false;
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
        // The whole screen is cleared to black first, so screens that draw only part of it, such
        // as the loading bar, start from a blank frame.
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setFont(GameCanvas.font);
        try {
            switch (this.screenState) {
                // States -1 and -2 advance inside paint itself. The logo moves on to -2 once
                // drawLogo returns true, and -2 prepares music and moves to the splash screen
                // without drawing anything.
                case -1: {
                    if (GameShell.drawLogo(g)) {
                        this.screenState = -2;
                        break;
                    }
                    break;
                }
                case -2: {
                    try {
                        // Any previous player is stopped and closed first. sound1 is then prepared
                        // to loop with no end but is not started; resumeMusic starts it later, and
                        // only while musicPlaying is true.
                        this.midiStream = null;
                        if (this.midiPlayer != null) {
                            this.midiPlayer.stop();
                            this.midiPlayer.close();
                            this.midiPlayer = null;
                        }
                        this.midiStream = this.getClass().getResourceAsStream(GameCanvas.resourceDir + "/sound1.mid");
                        this.midiPlayer = Manager.createPlayer(this.midiStream, "audio/midi");
                        this.midiPlayer.realize();
                        this.midiPlayer.prefetch();
                        this.midiPlayer.setLoopCount(-1);
                        this.midiPlayer.setMediaTime(0L);
                    }
                    catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    ShellConfig.init(this.screenWidth, this.screenHeight, new boolean[] { true, true, false, false });
                    this.screenState = 0;
                    break;
                }
                case -3: {
                    if (GameShell.drawIntro(g)) {
                        this.screenState = -1;
                        break;
                    }
                    break;
                }
                case -4: {
                    GameShell.drawExitConfirm(g);
                    break;
                }
                case -5: {
                    GameShell.drawExitPage(g);
                    break;
                }
                case -6: {
                    g.setClip(0, 0, GameShell.screenWidth, GameShell.screenHeight);
                    GameShell.drawExitConfirm(g);
                    break;
                }
                case 1: {
                    g.setColor(0);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    g.setColor(16777215);
                    // Every line starts at the same x, half the width of a fixed sample line to
                    // the left of centre. The lines step 20 pixels down from three line heights
                    // above the middle, and the first line includes requiredCount - sentCount.
                    final int length = GameCanvas.font.stringWidth("系统将4次发送文") / 2;
                    final int n = this.screenHeight / 2 - GameCanvas.lineHeight * 3;
                    g.drawString("游戏需发送" + (this.requiredCount - this.sentCount) + "条", this.screenWidth / 2 - length, n, 0);
                    g.drawString("短信，请确定发", this.screenWidth / 2 - length, n + 20, 0);
                    g.drawString("送后游戏即可开", this.screenWidth / 2 - length, n + 40, 0);
                    g.drawString("启！", this.screenWidth / 2 - length, n + 60, 0);
                    break;
                }
                case 0: {
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.drawImage(this.splashImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    GameShell.drawHint(g, "按任意键进入游戏", this.screenWidth, this.screenHeight);
                    break;
                }
                case 2: {
                    // The bar grows as loadingTimer falls. On a 240-pixel screen it is 0 wide at
                    // 20, 110 wide at 10 and 220 wide at 0.
                    final int barWidth = (this.screenWidth - 20) * (20 - this.loadingTimer) / 20;
                    g.setColor(16777215);
                    g.fillRect(10, this.screenHeight - 30, barWidth, 10);
                    break;
                }
                case 3: {
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    // The play screen draws the background raised 10 pixels, then the bars,
                    // pointer, score, clock, player and balls in that order, so later items are
                    // drawn over earlier ones.
                    g.drawImage(this.battleBackgroundImage, this.screenWidth / 2, this.screenHeight / 2 - 10, Graphics.HCENTER | Graphics.VCENTER);
                    drawTopBar(g);
                    drawBottomUi(g);
                    drawPointer(g);
                    drawScore(g);
                    drawTimer(g);
                    drawPlayer(g);
                    drawBalls(g);
                    if (GameCanvas.showMiss) {
                        // The miss image rises 4 pixels per frame for missFrame 0 to 3. After the
                        // fourth frame, the counter and both flags are reset.
                        drawClipped(g, this.missImage, 0, 0, 27, 8, GameCanvas.originX + 55, GameCanvas.originY - 70 - (this.missFrame << 2), 0);
                        ++this.missFrame;
                        if (this.missFrame > 3) {
                            this.missFrame = 0;
                            GameCanvas.showMiss = false;
                            GameCanvas.effectPending = false;
                        }
                    }
                    // A hit effect is drawn only while the player reports a non-zero hit point.
                    // With a streak of three or more, the combo image and the streak count replace
                    // the single-hit image.
                    if (GameCanvas.showHitEffect && this.player.getHitX() != 0 && this.player.getHitY() != 0) {
                        if (GameCanvas.hitStreak > 2) {
                            if (this.comboFrame == 0) {
                                this.comboFrame = 1;
                                drawClipped(g, this.lianjiImage, 0, 0, 41, 53, GameCanvas.originX + this.player.getHitX() - 15, GameCanvas.originY + this.player.getHitY() - 15, 0);
                            }
                            if (this.comboFrame == 1) {
                                this.comboFrame = 0;
                                drawClipped(g, this.lianjiImage, 0, 0, 41, 53, GameCanvas.originX + this.player.getHitX() - 15, GameCanvas.originY + this.player.getHitY() - 15, 0);
                            }
                            this.drawCombo(g, GameCanvas.originX + this.player.getHitX() - 15, GameCanvas.originY + this.player.getHitY() - 10);
                        }
                        else {
                            drawClipped(g, this.jidaImage, 0, 0, 20, 20, GameCanvas.originX + this.player.getHitX() - 5, GameCanvas.originY + this.player.getHitY() - 15, 0);
                        }
                    }
                    // An extra image is drawn over frame index 2 of action 5, the charged strike.
                    if (this.player.getAction() == 5 && this.player.getFrame() == 2) {
                        drawClipped(g, this.houbaiImage, 0, 0, 73, 36, GameCanvas.originX, GameCanvas.originY - 50, 0);
                    }
                    break;
                }
                case 4: {
                    drawHelp(g, this.helpText);
                    break;
                }
                case 5: {
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.drawImage(this.backgroundImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    drawStartMenu(g);
                    break;
                }
                case 6: {
                    // The pause screen draws the play background without the 10-pixel lift; it
                    // relies on the play images still being loaded, since pausing does not swap
                    // image groups.
                    g.drawImage(this.battleBackgroundImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    drawPauseMenu(g);
                    drawSoftKeys(g);
                    break;
                }
                case 9: {
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.drawImage(this.backgroundImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    drawRanking(g);
                    break;
                }
                // Start banner: the play field as in state 3, with the banner centred over it.
                case 7: {
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.drawImage(this.battleBackgroundImage, this.screenWidth / 2, this.screenHeight / 2 - 10, Graphics.HCENTER | Graphics.VCENTER);
                    drawTopBar(g);
                    drawBottomUi(g);
                    drawPointer(g);
                    drawScore(g);
                    drawTimer(g);
                    drawPlayer(g);
                    drawBalls(g);
                    drawClipped(g, this.kaishiImage, 0, 0, 49, 25, this.screenWidth / 2 - 25, this.screenHeight / 2 - 15, 0);
                    break;
                }
                case 10: {
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.drawImage(this.battleBackgroundImage, this.screenWidth / 2, this.screenHeight / 2 - 10, Graphics.HCENTER | Graphics.VCENTER);
                    drawTopBar(g);
                    drawBottomUi(g);
                    drawPointer(g);
                    drawScore(g);
                    drawTimer(g);
                    drawPlayer(g);
                    // The end banner slides down 2 pixels per frame, with y = (50 - resultTimer) *
                    // 2 + 80. That gives 80 at 50 and 158 at 11, after which it stays at 160.
                    if (this.resultTimer > 10) {
                        drawClipped(g, this.overImage, 0, 0, 83, 11, this.screenWidth / 2 - 41, (50 - this.resultTimer << 1) + 80, 0);
                        break;
                    }
                    drawClipped(g, this.overImage, 0, 0, 83, 11, this.screenWidth / 2 - 41, 160, 0);
                    break;
                }
                case 11: {
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.drawImage(this.backgroundImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    g.setColor(0);
                    // Results screen: score and accuracy text and the player's current frame.
                    // personImage is still loaded here because the 10-to-11 swap in loadImages
                    // keeps it.
                    g.drawString("得分:" + String.valueOf(GameCanvas.score), 12, this.screenHeight / 2 - 10, 0);
                    g.drawString("准确率:" + GameCanvas.accuracy + "%", 12, this.screenHeight / 2 + 10, 0);
                    drawClipped(g, this.personImage, this.player.getSrcX(), this.player.getSrcY(), this.player.getFrameWidth(), this.player.getFrameHeight(), this.screenWidth / 2, this.screenHeight / 2 + 30, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                }
                case 13: {
                    g.setColor(16777215);
                    g.drawString("音乐", this.screenWidth / 2 - 30, 50, 0);
                    if (GameCanvas.musicOn) {
                        g.drawString("开", this.screenWidth / 2 + 20, 50, 0);
                    }
                    else {
                        g.drawString("关", this.screenWidth / 2 + 20, 50, 0);
                    }
                    drawSoftKeys(g);
                    break;
                }
                case 15: {
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.drawImage(this.backgroundImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    drawLevelMenu(g);
                    drawSoftKeys(g);
                    break;
                }
                case 16: {
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.drawImage(this.battleBackgroundImage, this.screenWidth / 2, this.screenHeight / 2 - 10, Graphics.HCENTER | Graphics.VCENTER);
                    drawTopBar(g);
                    drawBottomUi(g);
                    drawPointer(g);
                    drawScore(g);
                    drawTimer(g);
                    // The hint glyph is taken from the digit strip used by drawScore and names the
                    // key for the stage's lane. Offset 5 is the 2 glyph for lane 0, 41 the 6 glyph
                    // for lane 1 and 59 the 8 glyph for lane 2, which match the keys that start
                    // actions 2, 3 and 4.
                    switch (GameCanvas.stage) {
                        case 1:
                        case 4: {
                            if (this.buttonFrame == 0) {
                                this.buttonFrame = 1;
                                drawClipped(g, this.anjianImage, 0, 0, 30, 13, GameCanvas.originX, GameCanvas.originY - 90, 0);
                            }
                            else {
                                this.buttonFrame = 0;
                                drawClipped(g, this.anjianImage, 0, 14, 30, 16, GameCanvas.originX, GameCanvas.originY - 93, 0);
                            }
                            drawClipped(g, this.jifennumImage, 5, 0, 9, 8, GameCanvas.originX + 10, GameCanvas.originY - 93, 0);
                            break;
                        }
                        case 2:
                        case 5: {
                            if (this.buttonFrame == 0) {
                                this.buttonFrame = 1;
                                drawClipped(g, this.anjianImage, 0, 0, 30, 13, GameCanvas.originX, GameCanvas.originY - 90, 0);
                            }
                            else {
                                this.buttonFrame = 0;
                                drawClipped(g, this.anjianImage, 0, 14, 30, 16, GameCanvas.originX, GameCanvas.originY - 93, 0);
                            }
                            drawClipped(g, this.jifennumImage, 41, 0, 9, 8, GameCanvas.originX + 10, GameCanvas.originY - 93, 0);
                            break;
                        }
                        case 3:
                        case 6: {
                            if (this.buttonFrame == 0) {
                                this.buttonFrame = 1;
                                drawClipped(g, this.anjianImage, 0, 0, 30, 13, GameCanvas.originX, GameCanvas.originY - 90, 0);
                            }
                            else {
                                this.buttonFrame = 0;
                                drawClipped(g, this.anjianImage, 0, 14, 30, 16, GameCanvas.originX, GameCanvas.originY - 93, 0);
                            }
                            drawClipped(g, this.jifennumImage, 59, 0, 9, 8, GameCanvas.originX + 10, GameCanvas.originY - 93, 0);
                            break;
                        }
                        // Stage 7 cycles through four phases. The first two show the 5 glyph on
                        // the first hint and the last two show the 6 glyph on a second hint 35
                        // pixels to the right, matching a charge with 5 followed by the 6 key for
                        // action 5.
                        case 7: {
                            if (this.buttonFrame == 0) {
                                this.buttonFrame = 1;
                                drawClipped(g, this.anjianImage, 0, 0, 30, 13, GameCanvas.originX, GameCanvas.originY - 90, 0);
                                drawClipped(g, this.anjianImage, 0, 14, 30, 16, GameCanvas.originX + 35, GameCanvas.originY - 93, 0);
                                drawClipped(g, this.jifennumImage, 32, 0, 9, 8, GameCanvas.originX + 10, GameCanvas.originY - 93, 0);
                                break;
                            }
                            if (this.buttonFrame == 1) {
                                this.buttonFrame = 2;
                                drawClipped(g, this.anjianImage, 0, 14, 30, 16, GameCanvas.originX, GameCanvas.originY - 93, 0);
                                drawClipped(g, this.anjianImage, 0, 0, 30, 13, GameCanvas.originX + 35, GameCanvas.originY - 90, 0);
                                drawClipped(g, this.jifennumImage, 32, 0, 9, 8, GameCanvas.originX + 10, GameCanvas.originY - 93, 0);
                                break;
                            }
                            if (this.buttonFrame == 2) {
                                this.buttonFrame = 3;
                                drawClipped(g, this.anjianImage, 0, 14, 30, 16, GameCanvas.originX, GameCanvas.originY - 93, 0);
                                drawClipped(g, this.anjianImage, 0, 0, 30, 13, GameCanvas.originX + 35, GameCanvas.originY - 90, 0);
                                drawClipped(g, this.jifennumImage, 41, 0, 9, 8, GameCanvas.originX + 10 + 35, GameCanvas.originY - 93, 0);
                                break;
                            }
                            if (this.buttonFrame == 3) {
                                this.buttonFrame = 0;
                                drawClipped(g, this.anjianImage, 0, 14, 30, 16, GameCanvas.originX, GameCanvas.originY - 93, 0);
                                drawClipped(g, this.anjianImage, 0, 0, 30, 13, GameCanvas.originX + 35, GameCanvas.originY - 90, 0);
                                drawClipped(g, this.jifennumImage, 41, 0, 9, 8, GameCanvas.originX + 10 + 35, GameCanvas.originY - 93, 0);
                                break;
                            }
                            break;
                        }
                    }
                    drawPlayer(g);
                    drawBalls(g);
                    break;
                }
                case 99: {
                    g.setColor(0);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    // Intro text pages are drawn on black by drawIntroText, using pageIndex, which
                    // state 99 sets.
                    this.drawIntroText(g);
                    break;
                }
            }
        }
        catch (Exception e3) {
            // Any drawing failure is printed and the rest of that frame's drawing is skipped;
            // canDraw is still restored below.
            e3.printStackTrace();
        }
        this.canDraw = true;
    }

    /**
     * Splits hitStreak into three digits, array[0] being the units, and draws them at x + (3 - k)
     * * 12 without leading zeros. A streak of 15 gives [5, 1, 0]: the hundreds digit is dropped, 1
     * goes at x + 24 and 5 at x + 36. Covers up to three digits.
     */
    private void drawCombo(final Graphics g, final int x, final int y) {
        int rest = GameCanvas.hitStreak;
        final int[] array = new int[3];
        int divisor = 100;
        for (int i = array.length - 1; i >= 0; --i) {
            array[i] = rest / divisor;
            rest %= divisor;
            divisor /= 10;
        }
        for (int k = array.length - 1; k >= 0; --k) {
            // Index 2 is drawn only when the hundreds digit is non-zero, and index 1 only when the
            // tens or hundreds digit is; index 0 is drawn every time.
            if (k != 2 || array[2] != 0) {
                if (k != 1 || array[1] != 0 || array[2] != 0) {
                    drawClipped(g, this.timenumImage, array[k] * 12, 0, 12, 15, x + (3 - k) * 12, y, 0);
                }
            }
        }
    }

    private void drawTimer(final Graphics g) {
        // Shows the number of whole 20-frame units as three digits with leading zeros at x 184,
        // 196 and 208. For example, 3600 frames read 180 and 39 frames read 001.
        int rest = GameCanvas.timeLeft / 20;
        final int[] array = new int[3];
        int divisor = 100;
        for (int i = array.length - 1; i >= 0; --i) {
            array[i] = rest / divisor;
            rest %= divisor;
            divisor /= 10;
        }
        final int y = this.screenHeight - 26;
        for (int j = array.length - 1; j >= 0; --j) {
            drawClipped(g, this.timenumImage, array[j] * 12, 0, 12, 15, 184 + (2 - j) * 12, y, 0);
        }
    }

    private void drawScore(final Graphics g) {
        // Splits the score into five digits, array[4] being the ten-thousands. They are drawn left
        // to right at 9-pixel steps from x 98, with leading zeros.
        int score = GameCanvas.score;
        final int[] array = new int[5];
        int divisor = 10000;
        for (int i = array.length - 1; i >= 0; --i) {
            array[i] = score / divisor;
            score %= divisor;
            divisor /= 10;
        }
        final int y = this.screenHeight - 21 - 3;
        for (int j = array.length - 1; j >= 0; --j) {
            // The digit strip is not evenly spaced. 1 is 5 pixels wide at column 0, digits 2 to 9
            // are 9 wide at 5 + 9 * (d - 2), and 0 sits last at 77. A top digit of 10 or more,
            // from a score above 99999, matches no case and is left blank.
            switch (array[j]) {
                case 0: {
                    drawClipped(g, this.jifennumImage, 77, 0, 9, 8, 98 + (4 - j) * 9, y, 0);
                    break;
                }
                case 1: {
                    drawClipped(g, this.jifennumImage, 0, 0, 5, 8, 98 + (4 - j) * 9, y, 0);
                    break;
                }
                case 2: {
                    drawClipped(g, this.jifennumImage, 5, 0, 9, 8, 98 + (4 - j) * 9, y, 0);
                    break;
                }
                case 3: {
                    drawClipped(g, this.jifennumImage, 14, 0, 9, 8, 98 + (4 - j) * 9, y, 0);
                    break;
                }
                case 4: {
                    drawClipped(g, this.jifennumImage, 23, 0, 9, 8, 98 + (4 - j) * 9, y, 0);
                    break;
                }
                case 5: {
                    drawClipped(g, this.jifennumImage, 32, 0, 9, 8, 98 + (4 - j) * 9, y, 0);
                    break;
                }
                case 6: {
                    drawClipped(g, this.jifennumImage, 41, 0, 9, 8, 98 + (4 - j) * 9, y, 0);
                    break;
                }
                case 7: {
                    drawClipped(g, this.jifennumImage, 50, 0, 9, 8, 98 + (4 - j) * 9, y, 0);
                    break;
                }
                case 8: {
                    drawClipped(g, this.jifennumImage, 59, 0, 9, 8, 98 + (4 - j) * 9, y, 0);
                    break;
                }
                case 9: {
                    drawClipped(g, this.jifennumImage, 68, 0, 9, 8, 98 + (4 - j) * 9, y, 0);
                    break;
                }
            }
        }
    }

    private void drawPointer(final Graphics g) {
        // The pointer turns with lives: 1 uses the 14 by 13 region rotated 180 degrees, 2 the same
        // region rotated 270, 3 the 7 by 17 region unrotated, 4 the 14 by 13 region unrotated and
        // 5 that region rotated 90. Any other count draws nothing, which hides the pointer during
        // the tutorial's -1.
        switch (GameCanvas.lives) {
            case 1: {
                drawRegionAt(g, this.zhizhenImage, 7, 4, 14, 13, Sprite.TRANS_ROT180, 26, this.screenHeight - 22, 0);
                break;
            }
            case 2: {
                drawRegionAt(g, this.zhizhenImage, 7, 4, 14, 13, Sprite.TRANS_ROT270, 27, this.screenHeight - 27, 0);
                break;
            }
            case 3: {
                drawRegionAt(g, this.zhizhenImage, 0, 0, 7, 17, Sprite.TRANS_NONE, 35, this.screenHeight - 32, 0);
                break;
            }
            case 4: {
                drawRegionAt(g, this.zhizhenImage, 7, 4, 14, 13, Sprite.TRANS_NONE, 36, this.screenHeight - 28, 0);
                break;
            }
            case 5: {
                drawRegionAt(g, this.zhizhenImage, 7, 4, 14, 13, Sprite.TRANS_ROT90, 36, this.screenHeight - 20, 0);
                break;
            }
        }
    }

    private void drawBottomUi(final Graphics graphics) {
        // Anchored by its bottom edge at a fixed y of 320, not at screenHeight.
        drawClipped(graphics, this.uiImage, 0, 0, 240, 50, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
    }

    private void drawTopBar(final Graphics graphics) {
        drawClipped(graphics, this.daiImage, 0, 0, 240, 60, 0, 0, 0);
    }

    private void drawLevelMenu(final Graphics g) {
        // Three slots, spaced (screenHeight - h/8 - h/4) / 2 apart, which is 100 pixels on a
        // 320-pixel screen. Highlight boxes are drawn only on screens at least 150 high, and the
        // labels come from columns 361, 387 and 413 of the text strip.
        final int top = this.screenHeight / 8;
        final int bottom = this.screenHeight / 4;
        final int spacing = (this.screenHeight - top - bottom) / 2;
        if (this.screenHeight >= 150) {
            for (int i = 0; i < 3; ++i) {
                if (this.levelMenuIndex == i) {
                    g.setColor(16762162);
                }
                else {
                    g.setColor(10053120);
                }
                g.fillRect(this.screenWidth / 2 - 32, top + spacing * i, 65, 20);
            }
        }
        drawClipped(g, this.textImage, 361, 0, 26, 13, this.screenWidth / 2 - 13, top + 0 + 3, 0);
        drawClipped(g, this.textImage, 387, 0, 26, 13, this.screenWidth / 2 - 13, top + spacing + 3, 0);
        drawClipped(g, this.textImage, 413, 0, 26, 13, this.screenWidth / 2 - 13, top + spacing * 2 + 3, 0);
    }

    private void drawBalls(final Graphics graphics) {
        for (int i = 0; i < this.balls.size(); ++i) {
            final Projectile projectile = (Projectile) this.balls.elementAt(i);
            // Kinds 1 to 6 each have their own image, drawn at the ball's top-left corner. A ball
            // of any other kind gets no body but its trail is still drawn.
            switch (projectile.getType()) {
                case 1: {
                    drawClipped(graphics, this.danbaImage, 0, 0, projectile.getBallWidth(), projectile.getBallHeight(), projectile.getX(), projectile.getY(), 0);
                    break;
                }
                case 2: {
                    drawClipped(graphics, this.qiangbaImage, 0, 0, projectile.getBallWidth(), projectile.getBallHeight(), projectile.getX(), projectile.getY(), 0);
                    break;
                }
                case 3: {
                    drawClipped(graphics, this.zhongbaImage, 0, 0, projectile.getBallWidth(), projectile.getBallHeight(), projectile.getX(), projectile.getY(), 0);
                    break;
                }
                case 4: {
                    drawClipped(graphics, this.jinshuImage, 0, 0, projectile.getBallWidth(), projectile.getBallHeight(), projectile.getX(), projectile.getY(), 0);
                    break;
                }
                case 5: {
                    drawClipped(graphics, this.jiaonangImage, 0, 0, projectile.getBallWidth(), projectile.getBallHeight(), projectile.getX(), projectile.getY(), 0);
                    break;
                }
                case 6: {
                    drawClipped(graphics, this.timeImage, 0, 0, projectile.getBallWidth(), projectile.getBallHeight(), projectile.getX(), projectile.getY(), 0);
                    break;
                }
            }
            final int[][] trail = projectile.trail;
            // Only the first half of the trail entries are drawn, for example 3 of 7 after integer
            // division.
            for (int j = 0; j < trail.length / 2; ++j) {
                drawClipped(graphics, this.lianziImage, 0, 0, 5, 5, trail[j][0], trail[j][1], 0);
            }
        }
    }

    private void drawPlayer(final Graphics graphics) {
        // The 46-pixel shadow is centred under the current frame width, 10 pixels above the anchor
        // line. The sprite is then drawn over it, bottom-anchored at the origin.
        drawClipped(graphics, this.yingziImage, 0, 0, 46, 11, GameCanvas.originX + this.player.getFrameWidth() / 2 - 23, GameCanvas.originY - 10, 0);
        drawClipped(graphics, this.personImage, this.player.getSrcX(), this.player.getSrcY(), this.player.getFrameWidth(), this.player.getFrameHeight(), GameCanvas.originX, GameCanvas.originY, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Lays the text out in lines of charsPerLine characters, each taken as wide as one full-width
     * glyph, with linesPerPage lines per page inside a box inset by h/8 and w/16. Total lines are
     * length / charsPerLine + 1, and pages are that rounded up over linesPerPage. For example, 10
     * lines at 5 per page give 10 / 5 + 1 = 3, cut to 2 because 10 % 5 == 0.
     */
    private void drawHelp(final Graphics g, final String text) {
        g.setColor(255, 255, 255);
        g.setFont(GameCanvas.font);
        // Margins are an eighth of the height above and below and a sixteenth of the width at each
        // side, and text starts 6 pixels inside the outer frame.
        final int top = this.screenHeight / 8;
        final int bottom = this.screenHeight / 8;
        final int left = this.screenWidth / 16;
        final int right = this.screenWidth / 16;
        final int textWidth = this.screenWidth - left - right - 12;
        final int textHeight = this.screenHeight - top - bottom - 12;
        final int linesPerPage = textHeight / GameCanvas.lineHeight;
        // The line length assumes full-width glyphs, so text is cut at this character count rather
        // than by measured width or at word breaks.
        final int charsPerLine = textWidth / GameCanvas.font.stringWidth("这");
        final int lineCount = text.length() / charsPerLine + 1;
        // Paging is computed only while needPaging is set. Later paints reuse pageCount and keep
        // the pageIndex that state 4's keys change, so redrawing does not jump back to the first
        // page.
        if (this.needPaging) {
            this.pageCount = lineCount / linesPerPage + 1;
            if (lineCount % linesPerPage == 0) {
                --this.pageCount;
            }
            this.pageIndex = 0;
            this.needPaging = false;
        }
        g.drawRoundRect(left, top, this.screenWidth - left - right, this.screenHeight - top - bottom, 10, 10);
        g.drawRect(left + 4, top + 4, this.screenWidth - left - right - 8, this.screenHeight - top - bottom - 8);
        // Arrows appear only when there is more than one page: a down arrow on the first page,
        // both arrows on middle pages and an up arrow on the last page.
        if (this.pageCount > 1) {
            if (this.pageIndex == 0) {
                g.fillTriangle(this.screenWidth / 2 - 4, this.screenHeight - bottom - 8, this.screenWidth / 2 + 4, this.screenHeight - bottom - 8, this.screenWidth / 2, this.screenHeight - bottom - 4);
            }
            if (this.pageIndex > 0 && this.pageIndex < this.pageCount - 1) {
                g.fillTriangle(this.screenWidth / 2 - 4, this.screenHeight - bottom - 8, this.screenWidth / 2 + 4, this.screenHeight - bottom - 8, this.screenWidth / 2, this.screenHeight - bottom - 4);
                g.fillTriangle(this.screenWidth / 2 - 5, this.screenHeight - bottom - 10, this.screenWidth / 2 + 5, this.screenHeight - bottom - 10, this.screenWidth / 2, this.screenHeight - bottom - 14);
            }
            if (this.pageIndex == this.pageCount - 1) {
                g.fillTriangle(this.screenWidth / 2 - 5, this.screenHeight - bottom - 8, this.screenWidth / 2 + 5, this.screenHeight - bottom - 8, this.screenWidth / 2, this.screenHeight - bottom - 12);
            }
        }
        // The line whose remaining text fits within charsPerLine characters is treated as the last
        // one and ends the loop.
        for (int i = this.pageIndex * linesPerPage; i < (this.pageIndex + 1) * linesPerPage; ++i) {
            if (text.substring(i * charsPerLine).length() <= charsPerLine) {
                g.drawSubstring(text.substring(i * charsPerLine), 0, text.substring(i * charsPerLine).length(), left + 6, top + 6 + (i - this.pageIndex * linesPerPage) * GameCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
                break;
            }
            // A full line draws charsPerLine characters starting at i * charsPerLine. Lines are
            // placed by their offset within the page, so the first line of each page sits at the
            // top.
            g.drawSubstring(text, i * charsPerLine, charsPerLine, left + 6, top + 6 + (i - this.pageIndex * linesPerPage) * GameCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        // Draws the soft-key label from column 309, bottom-anchored in the lower-left corner.
        drawClipped(g, this.textImage, 309, 0, 26, 13, 2, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }

    private void drawPauseMenu(final Graphics g) {
        final int top = this.screenHeight / 8;
        final int bottom = this.screenHeight / 4;
        // Setting subMenuSize here is what run's wrap logic in state 6 reads.
        GameCanvas.subMenuSize = 4;
        // On a 320-pixel screen the four slots are (320 - 40 - 80) / 3 = 66 pixels apart.
        final int spacing = (this.screenHeight - top - bottom) / (GameCanvas.subMenuSize - 1);
        if (this.screenHeight >= 150) {
            for (int i = 0; i < GameCanvas.subMenuSize; ++i) {
                if (this.subMenuIndex == i) {
                    g.setColor(16762162);
                }
                else {
                    g.setColor(10053120);
                }
                g.fillRect(this.screenWidth / 2 - 32, top + spacing * i, 65, 20);
            }
        }
        // Labels share text-strip columns with the main menu: 155, 103 and 258 are also the labels
        // of the main-menu items that open state 13, state 4 and the exit flow, matching what
        // pause items 1 to 3 do.
        drawClipped(g, this.textImage, 51, 0, 51, 13, this.screenWidth / 2 - 25, top + 0 + 3, 0);
        drawClipped(g, this.textImage, 155, 0, 51, 13, this.screenWidth / 2 - 25, top + spacing + 3, 0);
        drawClipped(g, this.textImage, 103, 0, 51, 13, this.screenWidth / 2 - 25, top + spacing * 2 + 3, 0);
        drawClipped(g, this.textImage, 258, 0, 51, 13, this.screenWidth / 2 - 25, top + spacing * 3 + 3, 0);
    }

    private void drawSoftKeys(final Graphics g) {
        // Left label from column 309 and right label from column 335, each 26 by 13, placed in the
        // bottom corners.
        drawClipped(g, this.textImage, 309, 0, 26, 13, 2, this.screenHeight - 15, 0);
        drawClipped(g, this.textImage, 335, 0, 26, 13, this.screenWidth - 28, this.screenHeight - 15, 0);
    }

    private void drawRanking(final Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Six rows spaced (screenHeight - 2 * screenHeight / 6) / 6 apart, which is 35 pixels on a
        // 320-pixel screen. Each row shows the rank, score and name over two frame images.
        final int top = this.screenHeight / 6;
        final int bottom = this.screenHeight / 6;
        final int length = this.highScores.length;
        final int spacing = (this.screenHeight - top - bottom) / length;
        g.setColor(255, 255, 255);
        drawClipped(g, this.rankTitleImage, 0, 0, 85, 25, this.screenWidth / 2 - 42, top - 25, 0);
        for (int i = 0; i < length; ++i) {
            drawClipped(g, this.rankFrameImage0, 0, 0, 30, 20, this.screenWidth / 2 - 80, top + 4 + spacing * i, 0);
            drawClipped(g, this.rankFrameImage1, 0, 0, 130, 20, this.screenWidth / 2 - 50, top + 4 + spacing * i, 0);
            g.setColor(255, 255, 255);
            g.drawString(String.valueOf(i + 1), this.screenWidth / 2 - 70, top + spacing * i + 2, 0);
            g.drawString(String.valueOf(this.highScoreNames[i]), this.screenWidth / 2 + 14, top + spacing * i + 2, 0);
            g.drawString(String.valueOf(this.highScores[i]), this.screenWidth / 2 - 20, top + spacing * i + 2, 0);
        }
        drawClipped(g, this.textImage, 309, 0, 26, 13, 2, this.screenHeight - 15, 0);
    }

    private void drawStartMenu(final Graphics g) {
        final int top = this.screenHeight / 8;
        final int bottom = this.screenHeight / 4;
        // Sets menuSize for run's wrap logic in state 5. On a 320-pixel screen the six slots are
        // (320 - 40 - 80) / 5 = 48 pixels apart.
        GameCanvas.menuSize = 6;
        final int spacing = (this.screenHeight - top - bottom) / (GameCanvas.menuSize - 1);
        if (this.screenHeight >= 150) {
            for (int i = 0; i < GameCanvas.menuSize; ++i) {
                if (this.menuIndex == i) {
                    g.setColor(180, 180, 0);
                }
                else {
                    g.setColor(60, 150, 0);
                }
                g.fillRect(this.screenWidth / 2 - 32, top + spacing * i, 65, 20);
            }
        }
        drawClipped(g, this.textImage, 0, 0, 51, 13, this.screenWidth / 2 - 25, top + 0 + 3, 0);
        // Item 1's label is read from the last 52 columns of the strip, so its source position
        // depends on the strip's width.
        drawClipped(g, this.textImage, this.textImage.getWidth() - 52, 0, 51, 13, this.screenWidth / 2 - 25, top + spacing + 3, 0);
        drawClipped(g, this.textImage, 155, 0, 51, 13, this.screenWidth / 2 - 25, top + spacing * 2 + 3, 0);
        drawClipped(g, this.textImage, 103, 0, 51, 13, this.screenWidth / 2 - 25, top + spacing * 3 + 3, 0);
        drawClipped(g, this.textImage, 206, 0, 51, 13, this.screenWidth / 2 - 25, top + spacing * 4 + 3, 0);
        drawClipped(g, this.textImage, 258, 0, 51, 13, this.screenWidth / 2 - 25, top + spacing * 5 + 3, 0);
    }

    /**
     * Draws a w by h region of a strip image at (x, y). It clips to the destination rectangle,
     * draws the whole image offset by the source corner, then restores the caller's clip. With a
     * bottom-left anchor the clip ends at y and the image's bottom edge sits on y, so the visible
     * rows are the image's last h rows and srcY takes no part. Callers otherwise pass 0, which
     * MIDP treats as top-left.
     */
    private static void drawClipped(final Graphics graphics, final Image image, final int srcX, final int srcY, final int w, final int h, final int x, final int y, final int anchor) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        if (anchor == (Graphics.BOTTOM | Graphics.LEFT)) {
            graphics.setClip(x, y - h, w, h);
            graphics.drawImage(image, x - srcX, y, anchor);
        }
        else {
            graphics.setClip(x, y, w, h);
            graphics.drawImage(image, x - srcX, y - srcY, anchor);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws a region with Graphics.drawRegion, using a top-left anchor. A transform above 7,
     * outside the Sprite range, becomes TRANS_NONE, and the clip is left covering the full screen
     * afterwards.
     */
    private void drawRegionAt(final Graphics graphics, final Image image, final int srcX, final int srcY, final int w, final int h, int transform, final int x, final int y, final int anchor) {
        if (transform > 7) {
            transform = 0;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.drawRegion(image, srcX, srcY, w, h, transform, x, y, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Game loop on its own thread, running until exitRequested. Each pass latches keys, runs the
     * current screen's update, paces the frame to about 100 ms, and repaints synchronously. While
     * the canvas is hidden, or while a paint is in progress, a pass does nothing at all.
     */
    public final void run() {
        while (!this.exitRequested) {
            // The start time is taken before the update, so the sleep below fills the rest of the
            // 100 ms budget.
            final long currentTimeMillis = System.currentTimeMillis();
            if (!this.hidden) {
                if (this.canDraw) {
                    ++GameCanvas.frameCount;
                    // keys pressed since the last frame are handled in this frame
                    synchronized (this) {
                        GameCanvas.keysHeld = GameCanvas.keysPressed;
                        GameCanvas.keysPressed = 0;
                        GameCanvas.keysReleased = 0;
                    }
                    // Any exception in the update or in pacing is swallowed, which ends that pass
                    // without a repaint.
                    try {
                        switch (this.screenState) {
                            case -3: {
                                // The intro passes the raw key to GameShell. Keys are cleared on
                                // every pass here, so only a press made since the previous frame
                                // reaches it.
                                if (GameShell.handleIntroKey(GameCanvas.lastKey)) {
                                    this.screenState = -1;
                                }
                                clearKeys();
                                break;
                            }
                            case -4: {
                                // Either of the bits for raw codes 6 and 7 lets GameShell decide
                                // from lastKey: a result of 2 leads to state -5, and anything else
                                // returns to the main menu.
                                if (isKeyHeld(524288) || isKeyHeld(262144)) {
                                    if (GameShell.handleConfirmKey(GameCanvas.lastKey) == 2) {
                                        this.screenState = -5;
                                    }
                                    else {
                                        this.screenState = 5;
                                    }
                                    break;
                                }
                                break;
                            }
                            case -5: {
                                if (isKeyHeld(524288) || isKeyHeld(262144)) {
                                    // A non-zero result from GameShell ends the loop, after which
                                    // notifyDestroyed runs.
                                    if (GameShell.handleExitKey(GameCanvas.midlet, GameCanvas.lastKey) != 0) {
                                        this.exitRequested = true;
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                            case -6: {
                                // Reached from the pause menu's last item: 524288 resumes play and
                                // 262144 goes to state -5. changeState clears keys, so once the
                                // first test fires the second one sees nothing.
                                if (isKeyHeld(524288)) {
                                    this.changeState(-6, 3, 3);
                                }
                                if (isKeyHeld(262144)) {
                                    this.changeState(6, -5, -5);
                                    break;
                                }
                                break;
                            }
                            case 1: {
                                if (isKeyHeld(524288)) {
                                    // Only raises the flag; state 1 has no other key handling
                                    // here.
                                    this.sendRequested = true;
                                    break;
                                }
                                break;
                            }
                            case 0: {
                                // While musicPlaying is set, music is resumed on every frame;
                                // resumeMusic leaves a player that is already started alone.
                                if (GameCanvas.musicPlaying) {
                                    this.resumeMusic();
                                }
                                // The 524288 key exits from the splash screen; any other mapped
                                // key opens the first page of the intro text.
                                if (isKeyHeld(524288)) {
                                    this.exitRequested = true;
                                    break;
                                }
                                if (anyKeyDown()) {
                                    this.screenState = 99;
                                    this.pageIndex = 0;
                                    // clearKeys makes the intro text wait for a new press, so the
                                    // key that left the splash screen does not also turn the page.
                                    clearKeys();
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                --this.loadingTimer;
                                if (this.loadingTimer < 0) {
                                    this.loadingTimer = 20;
                                    // Runs after 21 frames. Because changeState keeps fromScreen,
                                    // loading is transparent: after changeState(5, 2, 16), the bar
                                    // ends with changeState(5, 16, 16).
                                    this.changeState(this.fromScreen, this.toScreen, this.toScreen);
                                    if (GameCanvas.musicPlaying) {
                                        this.resumeMusic();
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                // Pausing does not end this pass, so the rest of the update,
                                // including moving the balls and running the clock, happens once
                                // more.
                                if (isKeyHeld(262144)) {
                                    this.subMenuIndex = 0;
                                    this.changeState(3, 6, 6);
                                }
                                // Moves start only from action 1, and the tests run in this order.
                                // When several keys arrive in one frame the first match wins, and
                                // the charge key at the end takes effect only if no move has
                                // started.
                                if (isKeyHeld(2048) && this.player.getAction() == 1) {
                                    this.player.setAction(2);
                                    this.player.setCharged(false);
                                }
                                if (isKeyHeld(4096) && this.player.getAction() == 1) {
                                    this.player.setAction(4);
                                    this.player.setCharged(false);
                                }
                                if (isKeyHeld(8192) && this.player.getAction() == 1) {
                                    this.player.setAction(6);
                                }
                                if (isKeyHeld(16384) && this.player.getAction() == 1) {
                                    // The 16384 key gives action 5 after a charge and action 3
                                    // otherwise, and both clear the charge; the 8192 key's action
                                    // 6 leaves the charge set.
                                    if (this.player.isCharged()) {
                                        this.player.setAction(5);
                                        this.player.setCharged(false);
                                    }
                                    else {
                                        this.player.setAction(3);
                                        this.player.setCharged(false);
                                    }
                                }
                                if (isKeyHeld(32768) && this.player.getAction() == 1) {
                                    this.player.setCharged(true);
                                }
                                // The player and balls move before spawning and collision, so the
                                // collision checks use this frame's positions.
                                this.player.update();
                                this.updateBalls();
                                --this.spawnTimer;
                                // When the timer drops below 0, a ball of the kind rolled last
                                // time is spawned and the following kind is rolled now.
                                if (this.spawnTimer < 0) {
                                    this.spawnTimer = this.getSpawnInterval(this.level);
                                    this.ball = new Projectile();
                                    this.ball.setType(this.nextBallKind);
                                    this.nextBallKind = this.rollBallKind(this.level);
                                    this.ball.setSpeed(getBallSpeed(this.level));
                                    // During play, kind 3 always comes in lane 0; other kinds take
                                    // lane 0 to 2 from abs(nextInt % 3).
                                    if (this.ball.getType() == 3) {
                                        this.ballSlot = 0;
                                    }
                                    else {
                                        this.ballSlot = Math.abs(this.random.nextInt() % 3);
                                    }
                                    // When a kind-3 ball is next, the gap before it grows by 10
                                    // frames; at level 1, for example, a gap of 21 becomes 31.
                                    if (this.nextBallKind == 3) {
                                        this.spawnTimer += 10;
                                    }
                                    this.ball.setSlot(this.ballSlot);
                                    this.balls.addElement(this.ball);
                                }
                                // The player's box runs from the origin to its frame width and
                                // from originY - frameHeight down to originY. A ball touches it
                                // when its left edge is at or left of the box's right edge and its
                                // vertical span overlaps the box.
                                final int top = GameCanvas.originY - this.player.getFrameHeight();
                                final int width = this.player.getFrameWidth();
                                final int height = this.player.getFrameHeight();
                                if (this.balls.size() == 0) {
                                    // An empty field breaks the streak, but the reset to 0 happens
                                    // in the reset step of a later frame that has balls.
                                    GameCanvas.streakActive = false;
                                }
                                else {
                                    for (int i = 0; i < this.balls.size(); ++i) {
                                        this.ball = (Projectile) this.balls.elementAt(i);
                                        // No ball collides while the player is in action 7, so a
                                        // ball reaching the player during that pose is not checked
                                        // in that frame.
                                        if (this.ball.isActive() && this.player.getAction() != 7) {
                                            final int x = this.ball.getX();
                                            final int y = this.ball.getY();
                                            final int ballHeight = this.ball.getBallHeight();
                                            if (x <= GameCanvas.originX + width && y > top - ballHeight && y < top + height) {
                                                switch (this.ball.getType()) {
                                                case 1: {
                                                    // Kind 1 is cleared by a matching strike at frame 2
                                                    // of action 2, 3 or 4 for lanes 0, 1 and 2. Any
                                                    // other touch still removes the ball, but it sets
                                                    // action 7 and costs a life.
                                                    if (this.player.getAction() == 2 && this.player.getFrame() == 2 && this.ball.getSlot() == 0) {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                    }
                                                    else if (this.player.getAction() == 3 && this.player.getFrame() == 2 && this.ball.getSlot() == 1) {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                    }
                                                    else if (this.player.getAction() == 4 && this.player.getFrame() == 2 && this.ball.getSlot() == 2) {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                    }
                                                    else {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                        this.player.setAction(7);
                                                        GameCanvas.lives--;
                                                    }
                                                    // After the chain above, the action is either the
                                                    // matching strike or 7, so this branch is reached
                                                    // only by a correct strike: 5 points, a counted hit,
                                                    // the hit effect and a longer streak.
                                                    if (this.player.getAction() != 7 && this.player.getAction() != 6) {
                                                        GameCanvas.score += 5;
                                                        ++GameCanvas.hitCount;
                                                        GameCanvas.showHitEffect = true;
                                                        GameCanvas.effectPending = true;
                                                        ++GameCanvas.hitStreak;
                                                        break;
                                                    }
                                                    GameCanvas.streakActive = false;
                                                    if (this.player.getAction() == 7) {
                                                        GameCanvas.effectPending = true;
                                                    }
                                                    break;
                                                }
                                                case 2: {
                                                    // Kind 2 takes a hit and is knocked back by a
                                                    // matching strike, and is removed only once its
                                                    // health reaches 0. Every strike counts as a hit,
                                                    // but the 10 points come only with the final one.
                                                    if (this.player.getAction() == 2 && this.player.getFrame() == 2 && this.ball.getSlot() == 0) {
                                                        this.ball.takeHit();
                                                        this.ball.knockBack();
                                                        if (this.ball.getHealth() <= 0) {
                                                            this.ball.setDestroyed(true);
                                                            this.ball.setActive(false);
                                                        }
                                                    }
                                                    else if (this.player.getAction() == 3 && this.player.getFrame() == 2 && this.ball.getSlot() == 1) {
                                                        this.ball.takeHit();
                                                        this.ball.knockBack();
                                                        if (this.ball.getHealth() <= 0) {
                                                            this.ball.setDestroyed(true);
                                                            this.ball.setActive(false);
                                                        }
                                                    }
                                                    else if (this.player.getAction() == 4 && this.player.getFrame() == 2 && this.ball.getSlot() == 2) {
                                                        this.ball.takeHit();
                                                        this.ball.knockBack();
                                                        if (this.ball.getHealth() <= 0) {
                                                            this.ball.setDestroyed(true);
                                                            this.ball.setActive(false);
                                                        }
                                                    }
                                                    else {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                        this.player.setAction(7);
                                                        GameCanvas.lives--;
                                                    }
                                                    if (this.player.getAction() != 7 && this.player.getAction() != 6) {
                                                        ++GameCanvas.hitCount;
                                                        GameCanvas.showHitEffect = true;
                                                        GameCanvas.effectPending = true;
                                                        ++GameCanvas.hitStreak;
                                                        if (this.player.getAction() != 7 && this.ball.getHealth() <= 0) {
                                                            GameCanvas.score += 10;
                                                        }
                                                        break;
                                                    }
                                                    GameCanvas.streakActive = false;
                                                    if (this.player.getAction() == 7) {
                                                        GameCanvas.effectPending = true;
                                                    }
                                                    break;
                                                }
                                                case 3: {
                                                    // Kind 3 is cleared only at frame 3 of action 5, the
                                                    // charged strike, and is worth 15 points.
                                                    if (this.player.getAction() == 5 && this.player.getFrame() == 3) {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                    }
                                                    else {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                        this.player.setAction(7);
                                                        GameCanvas.lives--;
                                                    }
                                                    if (this.player.getAction() != 7 && this.player.getAction() != 6) {
                                                        GameCanvas.score += 15;
                                                        ++GameCanvas.hitCount;
                                                        GameCanvas.showHitEffect = true;
                                                        GameCanvas.effectPending = true;
                                                        ++GameCanvas.hitStreak;
                                                        break;
                                                    }
                                                    GameCanvas.streakActive = false;
                                                    if (this.player.getAction() == 7) {
                                                        GameCanvas.effectPending = true;
                                                    }
                                                    break;
                                                }
                                                case 4: {
                                                    // Kind 4 is cleared during action 6 in any frame. It
                                                    // gives no score and counts no hit, and a successful
                                                    // clear leaves the streak unchanged.
                                                    if (this.player.getAction() == 6) {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                    }
                                                    else {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                        this.player.setAction(7);
                                                        GameCanvas.lives--;
                                                    }
                                                    if (this.player.getAction() == 7) {
                                                        GameCanvas.effectPending = true;
                                                        GameCanvas.streakActive = false;
                                                    }
                                                    break;
                                                }
                                                case 5: {
                                                    // Kind 5 is cleared like kind 1, but instead of
                                                    // points it gives a life, up to a cap of 5.
                                                    if (this.player.getAction() == 2 && this.player.getFrame() == 2 && this.ball.getSlot() == 0) {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                    }
                                                    else if (this.player.getAction() == 3 && this.player.getFrame() == 2 && this.ball.getSlot() == 1) {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                    }
                                                    else if (this.player.getAction() == 4 && this.player.getFrame() == 2 && this.ball.getSlot() == 2) {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                    }
                                                    else {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                        this.player.setAction(7);
                                                        GameCanvas.lives--;
                                                    }
                                                    if (this.player.getAction() != 7 && this.player.getAction() != 6) {
                                                        if (GameCanvas.lives < 5) {
                                                            ++GameCanvas.lives;
                                                        }
                                                        ++GameCanvas.hitCount;
                                                        GameCanvas.showHitEffect = true;
                                                        GameCanvas.effectPending = true;
                                                        ++GameCanvas.hitStreak;
                                                        break;
                                                    }
                                                    GameCanvas.streakActive = false;
                                                    if (this.player.getAction() == 7) {
                                                        GameCanvas.effectPending = true;
                                                    }
                                                    break;
                                                }
                                                case 6: {
                                                    // Kind 6 is cleared like kind 1, but instead of
                                                    // points it adds 200 frames, which is 10 on the
                                                    // clock.
                                                    if (this.player.getAction() == 2 && this.player.getFrame() == 2 && this.ball.getSlot() == 0) {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                    }
                                                    else if (this.player.getAction() == 3 && this.player.getFrame() == 2 && this.ball.getSlot() == 1) {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                    }
                                                    else if (this.player.getAction() == 4 && this.player.getFrame() == 2 && this.ball.getSlot() == 2) {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                    }
                                                    else {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                        this.player.setAction(7);
                                                        GameCanvas.lives--;
                                                    }
                                                    if (this.player.getAction() != 7 && this.player.getAction() != 6) {
                                                        GameCanvas.timeLeft += 200;
                                                        ++GameCanvas.hitCount;
                                                        GameCanvas.showHitEffect = true;
                                                        GameCanvas.effectPending = true;
                                                        ++GameCanvas.hitStreak;
                                                        break;
                                                    }
                                                    GameCanvas.streakActive = false;
                                                    if (this.player.getAction() == 7) {
                                                        GameCanvas.effectPending = true;
                                                    }
                                                    break;
                                                }
                                                }
                                            }
                                        }
                                    }
                                    // The streak is reset once per frame, after every ball has
                                    // been checked, so several clears in the same frame all add to
                                    // it first.
                                    if (!GameCanvas.streakActive) {
                                        GameCanvas.hitStreak = 0;
                                        GameCanvas.streakActive = true;
                                    }
                                }
                                // The clock runs only in play. Running out of time ends the game,
                                // and so does losing the last life, but the latter only once the
                                // action-7 pose reaches frame 2.
                                --GameCanvas.timeLeft;
                                if ((GameCanvas.lives <= 0 && this.player.getAction() == 7 && this.player.getFrame() == 2) || GameCanvas.timeLeft <= 0) {
                                    this.changeState(3, 10, 10);
                                    // The end pose is action 7 after losing all lives and action 8
                                    // after a time-out.
                                    if (GameCanvas.lives <= 0) {
                                        this.player.setAction(7);
                                    }
                                    else {
                                        this.player.setAction(8);
                                    }
                                    this.player.update();
                                }
                                // While the miss image is showing, the streak is marked broken, so
                                // the next frame's reset step zeroes it.
                                if (GameCanvas.showMiss) {
                                    GameCanvas.streakActive = false;
                                    break;
                                }
                                break;
                            }
                            case 4: {
                                if (isKeyHeld(262144)) {
                                    // Back returns to the screen that opened help. 4096 and 2048
                                    // turn pages with wraparound, so with 3 pages 4096 goes from
                                    // page 2 back to page 0.
                                    this.changeState(4, this.fromScreen, this.fromScreen);
                                }
                                if (isKeyHeld(4096)) {
                                    ++this.pageIndex;
                                    if (this.pageIndex == this.pageCount) {
                                        this.pageIndex = 0;
                                    }
                                }
                                if (isKeyHeld(2048)) {
                                    --this.pageIndex;
                                    if (this.pageIndex < 0) {
                                        this.pageIndex = this.pageCount - 1;
                                    }
                                    break;
                                }
                                break;
                            }
                            case 5: {
                                // Up and down wrap over menuSize items, so once the menu has been
                                // painted index 5 moves to 0 and 0 moves to 5.
                                if (isKeyHeld(4096)) {
                                    ++this.menuIndex;
                                    if (this.menuIndex >= GameCanvas.menuSize) {
                                        this.menuIndex = 0;
                                    }
                                }
                                if (isKeyHeld(2048)) {
                                    --this.menuIndex;
                                    if (this.menuIndex < 0) {
                                        this.menuIndex = GameCanvas.menuSize - 1;
                                    }
                                }
                                if (isKeyHeld(32768) || isKeyHeld(262144)) {
                                    switch (this.menuIndex) {
                                        case 0: {
                                            // Once unlocked, the first item opens the difficulty
                                            // menu. Otherwise it starts the tutorial through the
                                            // loading bar, with lives -1 to hide the pointer and
                                            // timeLeft 0, since state 16 does not run the clock.
                                            if (GameCanvas.unlocked) {
                                                this.changeState(5, 15, 15);
                                                break;
                                            }
                                            this.changeState(5, 2, 16);
                                            GameCanvas.stage = 1;
                                            GameCanvas.spawnPending = true;
                                            this.missFrame = 0;
                                            GameCanvas.score = 0;
                                            GameCanvas.timeLeft = 0;
                                            GameCanvas.lives = -1;
                                            this.player = new Animator();
                                            this.player.setAction(1);
                                            this.balls.removeAllElements();
                                            // loadImages runs after changeState, so it sees the
                                            // pair 5 and 16 and loads the play images.
                                            this.loadImages();
                                            break;
                                        }
                                        case 1: {
                                            try {
                                                // Asks the platform to open an outside page, then
                                                // ends the game loop whether or not the request
                                                // succeeds.
                                                GameCanvas.midlet.platformRequest("http://portal.example/games/more");
                                                this.exitRequested = true;
                                            }
                                            catch (Exception ex2) {
                                                this.exitRequested = true;
                                            }
                                            break;
                                        }
                                        case 2: {
                                            this.changeState(5, 13, 13);
                                            break;
                                        }
                                        case 4: {
                                            this.changeState(5, 9, 9);
                                            break;
                                        }
                                        case 3: {
                                            // The help text is read before entering state 4, whose
                                            // paint lays it out.
                                            this.loadHelp();
                                            this.changeState(5, 4, 4);
                                            break;
                                        }
                                        case 5: {
                                            // Set directly rather than through changeState, so
                                            // keys and fromScreen are left as they are.
                                            this.screenState = -4;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                break;
                            }
                            case 6: {
                                // Uses the same wrap logic over subMenuSize, which drawPauseMenu
                                // sets to 4.
                                if (isKeyHeld(4096)) {
                                    ++this.subMenuIndex;
                                    if (this.subMenuIndex >= GameCanvas.subMenuSize) {
                                        this.subMenuIndex = 0;
                                    }
                                }
                                if (isKeyHeld(2048)) {
                                    --this.subMenuIndex;
                                    if (this.subMenuIndex < 0) {
                                        this.subMenuIndex = GameCanvas.subMenuSize - 1;
                                    }
                                }
                                // 524288 resumes play directly; selecting item 3 moves to state -6
                                // instead.
                                if (isKeyHeld(524288)) {
                                    this.changeState(6, 3, 3);
                                }
                                if (isKeyHeld(32768) || isKeyHeld(262144)) {
                                    switch (this.subMenuIndex) {
                                        case 0: {
                                            this.changeState(6, 3, 3);
                                            break;
                                        }
                                        case 1: {
                                            this.changeState(6, 13, 13);
                                            break;
                                        }
                                        case 2: {
                                            this.loadHelp();
                                            this.changeState(6, 4, 4);
                                            break;
                                        }
                                        case 3: {
                                            this.changeState(6, -6, -6);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                break;
                            }
                            case 7: {
                                // The start banner stays for 11 frames while the player animates;
                                // balls do not move and the clock does not run during it.
                                --this.blinkTimer;
                                if (this.blinkTimer < 0) {
                                    this.blinkTimer = 10;
                                    this.changeState(7, 3, 3);
                                }
                                this.player.update();
                                break;
                            }
                            case 10: {
                                --this.resultTimer;
                                if (this.resultTimer < 0) {
                                    this.resultTimer = 50;
                                    // After 51 frames the results load. changeState runs first, so
                                    // loadImages and playTransitionMusic see the pair 10 and 11.
                                    this.changeState(10, 2, 11);
                                    this.loadImages();
                                    this.playTransitionMusic();
                                    // With no shots, accuracy is 0. Otherwise it uses whole-number
                                    // division: 45 hits out of 60 shots gives 75, which is below
                                    // 80, so action 8 is chosen.
                                    if (GameCanvas.totalShots == 0) {
                                        GameCanvas.accuracy = 0;
                                    }
                                    else {
                                        GameCanvas.accuracy = GameCanvas.hitCount * 100 / GameCanvas.totalShots;
                                    }
                                    if (GameCanvas.accuracy >= 80) {
                                        this.player.setAction(9);
                                    }
                                    if (GameCanvas.accuracy < 80) {
                                        this.player.setAction(8);
                                    }
                                    this.player.update();
                                }
                                // In action 7 the frame is pinned at 2 so the pose holds, while
                                // action 8 keeps animating.
                                if (this.player.getAction() == 7) {
                                    this.player.setFrame(2);
                                }
                                if (this.player.getAction() == 8) {
                                    this.player.update();
                                    break;
                                }
                                break;
                            }
                            case 16: {
                                // Skipping the tutorial with 262144 unlocks the game, persists the
                                // flag and swaps images just as finishing it does.
                                if (isKeyHeld(262144)) {
                                    this.changeState(16, 2, 15);
                                    GameCanvas.unlocked = true;
                                    saveUnlockFlag();
                                    this.loadImages();
                                }
                                // Moves are read exactly as in play, including the first-match
                                // order and the charge rule.
                                if (isKeyHeld(2048) && this.player.getAction() == 1) {
                                    this.player.setAction(2);
                                    this.player.setCharged(false);
                                }
                                if (isKeyHeld(4096) && this.player.getAction() == 1) {
                                    this.player.setAction(4);
                                    this.player.setCharged(false);
                                }
                                if (isKeyHeld(8192) && this.player.getAction() == 1) {
                                    this.player.setAction(6);
                                }
                                if (isKeyHeld(16384) && this.player.getAction() == 1) {
                                    if (this.player.isCharged()) {
                                        this.player.setAction(5);
                                        this.player.setCharged(false);
                                    }
                                    else {
                                        this.player.setAction(3);
                                        this.player.setCharged(false);
                                    }
                                }
                                if (isKeyHeld(32768) && this.player.getAction() == 1) {
                                    this.player.setCharged(true);
                                }
                                this.player.update();
                                this.updateBalls();
                                // Each tutorial stage spawns one slow ball at speed -1, with its
                                // kind and lane set by the stage. Stages 1 to 3 are kind 1 in
                                // lanes 0 to 2, stages 4 to 6 are kind 2 in lanes 0 to 2, and
                                // stage 7 is kind 3 in lane 0.
                                if (GameCanvas.spawnPending) {
                                    this.ball = new Projectile();
                                    this.ball.setSpeed(-1);
                                    int type = 0;
                                    int slot = 0;
                                    switch (GameCanvas.stage) {
                                        case 1: {
                                            slot = 0;
                                            type = 1;
                                            break;
                                        }
                                        case 2: {
                                            slot = 1;
                                            type = 1;
                                            break;
                                        }
                                        case 3: {
                                            slot = 2;
                                            type = 1;
                                            break;
                                        }
                                        case 4: {
                                            slot = 0;
                                            type = 2;
                                            break;
                                        }
                                        case 5: {
                                            slot = 1;
                                            type = 2;
                                            break;
                                        }
                                        case 6: {
                                            slot = 2;
                                            type = 2;
                                            break;
                                        }
                                        case 7: {
                                            slot = 0;
                                            type = 3;
                                            break;
                                        }
                                    }
                                    this.ball.setType(type);
                                    this.ball.setSlot(slot);
                                    this.balls.addElement(this.ball);
                                    GameCanvas.spawnPending = false;
                                }
                                final int top = GameCanvas.originY - this.player.getFrameHeight();
                                final int width = this.player.getFrameWidth();
                                final int height = this.player.getFrameHeight();
                                // Unlike play, collisions are checked in every action, and no
                                // life, score, time or streak changes. Action 6 clears any kind
                                // without failing.
                                for (int j = 0; j < this.balls.size(); ++j) {
                                    this.ball = (Projectile) this.balls.elementAt(j);
                                    if (this.ball.isActive()) {
                                        final int x = this.ball.getX();
                                        final int y = this.ball.getY();
                                        final int ballHeight = this.ball.getBallHeight();
                                        if (x <= GameCanvas.originX + width && y > top - ballHeight && y < top + height) {
                                            switch (this.ball.getType()) {
                                                case 1: {
                                                    if (this.player.getAction() == 2 && this.player.getFrame() == 2 && this.ball.getSlot() == 0) {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                        break;
                                                    }
                                                    if (this.player.getAction() == 3 && this.player.getFrame() == 2 && this.ball.getSlot() == 1) {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                        break;
                                                    }
                                                    if (this.player.getAction() == 4 && this.player.getFrame() == 2 && this.ball.getSlot() == 2) {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                        break;
                                                    }
                                                    if (this.player.getAction() == 6) {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                        break;
                                                    }
                                                    this.ball.setDestroyed(true);
                                                    this.ball.setActive(false);
                                                    this.player.setAction(7);
                                                    break;
                                                }
                                                case 2: {
                                                    if (this.player.getAction() == 2 && this.player.getFrame() == 2 && this.ball.getSlot() == 0) {
                                                        this.ball.takeHit();
                                                        this.ball.knockBack();
                                                        if (this.ball.getHealth() <= 0) {
                                                            this.ball.setDestroyed(true);
                                                            this.ball.setActive(false);
                                                        }
                                                        break;
                                                    }
                                                    if (this.player.getAction() == 3 && this.player.getFrame() == 2 && this.ball.getSlot() == 1) {
                                                        this.ball.takeHit();
                                                        this.ball.knockBack();
                                                        if (this.ball.getHealth() <= 0) {
                                                            this.ball.setDestroyed(true);
                                                            this.ball.setActive(false);
                                                        }
                                                        break;
                                                    }
                                                    if (this.player.getAction() == 4 && this.player.getFrame() == 2 && this.ball.getSlot() == 2) {
                                                        this.ball.takeHit();
                                                        this.ball.knockBack();
                                                        if (this.ball.getHealth() <= 0) {
                                                            this.ball.setDestroyed(true);
                                                            this.ball.setActive(false);
                                                        }
                                                        break;
                                                    }
                                                    if (this.player.getAction() == 6) {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                        break;
                                                    }
                                                    this.ball.setDestroyed(true);
                                                    this.ball.setActive(false);
                                                    this.player.setAction(7);
                                                    break;
                                                }
                                                case 3: {
                                                    if (this.player.getAction() == 5 && this.player.getFrame() == 3) {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                        break;
                                                    }
                                                    if (this.player.getAction() == 6) {
                                                        this.ball.setDestroyed(true);
                                                        this.ball.setActive(false);
                                                        break;
                                                    }
                                                    this.ball.setDestroyed(true);
                                                    this.ball.setActive(false);
                                                    this.player.setAction(7);
                                                    break;
                                                }
                                            }
                                            // A failure, or a clear by action 6, repeats the
                                            // stage. Any other clear advances it, except a kind-2
                                            // ball with health left, which stays in play with no
                                            // new spawn.
                                            if (this.player.getAction() == 7 || this.player.getAction() == 6) {
                                                GameCanvas.spawnPending = true;
                                            }
                                            else if (this.ball.getType() != 2) {
                                                ++GameCanvas.stage;
                                                GameCanvas.spawnPending = true;
                                            }
                                            else if (this.ball.getHealth() <= 0) {
                                                ++GameCanvas.stage;
                                                GameCanvas.spawnPending = true;
                                            }
                                            // Stage 8 stops spawning. The tutorial ends when stage
                                            // is exactly 8 and the player is back in action 1.
                                            if (GameCanvas.stage >= 8) {
                                                GameCanvas.spawnPending = false;
                                            }
                                        }
                                    }
                                }
                                if (GameCanvas.stage == 8 && this.player.getAction() == 1) {
                                    this.changeState(16, 2, 15);
                                    GameCanvas.unlocked = true;
                                    saveUnlockFlag();
                                    this.loadImages();
                                    break;
                                }
                                break;
                            }
                            case 9: {
                                if (isKeyHeld(262144)) {
                                    // Back goes to the main menu, with 4 recorded as fromScreen.
                                    this.changeState(4, 5, 5);
                                    break;
                                }
                                break;
                            }
                            case 11: {
                                // Any mapped key leaves the results screen. A score above the
                                // lowest entry opens the name form first, and commandAction later
                                // sends the display to the ranking.
                                if (anyKeyDown()) {
                                    if (GameCanvas.score > this.highScores[this.highScores.length - 1]) {
                                        this.insertIndex = this.highScores.length - 1;
                                        // The loop runs from the bottom and ends holding the
                                        // smallest index the score beats. With scores 90, 70, 50,
                                        // 30, 10, 0 and a new score of 60, insertIndex ends at 2.
                                        for (int k = this.highScores.length - 1; k >= 0; --k) {
                                            if (GameCanvas.score > this.highScores[k]) {
                                                this.insertIndex = k;
                                            }
                                        }
                                        // Entries from insertIndex to the second-to-last move one
                                        // place down and the last one is dropped. In the example,
                                        // slots 2 to 4 move to 3 to 5, and commandAction fills
                                        // slot 2.
                                        for (int l = this.highScores.length - 1; l >= this.insertIndex + 1; --l) {
                                            this.highScores[l] = this.highScores[l - 1];
                                            this.highScoreNames[l] = this.highScoreNames[l - 1];
                                        }
                                        this.nameForm = new Form("\u8f93\u5165");
                                        // The name field accepts at most 3 characters.
                                        this.nameField = new TextField("\u59d3\u540d\uff1a", "", 3, TextField.ANY);
                                        this.scoreItem = new StringItem("\u5f97\u5206\uff1a", String.valueOf(GameCanvas.score));
                                        this.nameForm.append(this.nameField);
                                        this.nameForm.append(this.scoreItem);
                                        this.nameForm.addCommand(this.okCommand);
                                        this.nameForm.setCommandListener(this);
                                        // Showing the form takes the canvas off the display, so
                                        // hideNotify pauses run until commandAction puts this
                                        // canvas back.
                                        Display.getDisplay(GameCanvas.midlet).setCurrent(this.nameForm);
                                    }
                                    // Without a new high score this leads to the main menu. With
                                    // one, commandAction later replaces the target with the
                                    // ranking before the loading bar runs.
                                    this.changeState(11, 2, 5);
                                    this.loadImages();
                                    this.playTransitionMusic();
                                }
                                this.player.update();
                                break;
                            }
                            case 13: {
                                // Any of the four direction masks toggles the setting, and 32768
                                // toggles it as well, so both arriving in the same frame cancel
                                // out.
                                if (isKeyHeld(4096) || isKeyHeld(2048) || isKeyHeld(8192) || isKeyHeld(16384)) {
                                    GameCanvas.musicOn = !GameCanvas.musicOn;
                                }
                                if (isKeyHeld(32768)) {
                                    GameCanvas.musicOn = !GameCanvas.musicOn;
                                }
                                if (isKeyHeld(262144)) {
                                    // 262144 applies the setting: musicPlaying copies musicOn, a
                                    // started player is stopped when the setting is off and
                                    // resumed when it is on, and the screen returns to fromScreen.
                                    // 524288 returns without touching musicPlaying.
                                    if (!(GameCanvas.musicPlaying = GameCanvas.musicOn)) {
                                        try {
                                            if (this.midiPlayer != null && this.midiPlayer.getState() == Player.STARTED) {
                                                this.midiPlayer.stop();
                                            }
                                        }
                                        catch (MediaException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    else {
                                        this.resumeMusic();
                                    }
                                    this.changeState(13, this.fromScreen, this.fromScreen);
                                }
                                if (isKeyHeld(524288)) {
                                    this.changeState(13, this.fromScreen, this.fromScreen);
                                    break;
                                }
                                break;
                            }
                            case 15: {
                                if (isKeyHeld(4096)) {
                                    ++this.levelMenuIndex;
                                    if (this.levelMenuIndex > 2) {
                                        this.levelMenuIndex = 0;
                                    }
                                }
                                if (isKeyHeld(2048)) {
                                    --this.levelMenuIndex;
                                    if (this.levelMenuIndex < 0) {
                                        this.levelMenuIndex = 2;
                                    }
                                }
                                if (isKeyHeld(32768) || isKeyHeld(262144)) {
                                    // Starting a game resets every counter, shuffles the kind
                                    // table, and places one kind-1 ball in lane 0 or 1 before
                                    // rolling the next kind. changeState comes first, so
                                    // loadImages and playTransitionMusic see the pair 15 and 7.
                                    this.changeState(15, 2, 7);
                                    this.level = this.levelMenuIndex;
                                    // The first spawn gap comes from the chosen level, for example
                                    // 20 to 22 frames at level 1.
                                    this.spawnInterval = this.getSpawnInterval(this.level);
                                    this.spawnTimer = this.spawnInterval;
                                    this.shuffleRandomTable();
                                    GameCanvas.finished = false;
                                    GameCanvas.showHitEffect = false;
                                    GameCanvas.streakActive = true;
                                    GameCanvas.showMiss = false;
                                    GameCanvas.effectPending = false;
                                    this.missFrame = 0;
                                    GameCanvas.score = 0;
                                    GameCanvas.timeLeft = 3600;
                                    GameCanvas.lives = 3;
                                    GameCanvas.hitStreak = 0;
                                    GameCanvas.totalShots = 0;
                                    GameCanvas.hitCount = 0;
                                    GameCanvas.accuracy = 0;
                                    this.player = new Animator();
                                    this.player.setAction(1);
                                    this.balls.removeAllElements();
                                    this.ball = new Projectile();
                                    this.ball.setType(1);
                                    this.ball.setSpeed(getBallSpeed(this.level));
                                    this.ballSlot = Math.abs(this.random.nextInt() % 2);
                                    this.ball.setSlot(this.ballSlot);
                                    this.balls.addElement(this.ball);
                                    this.nextBallKind = this.rollBallKind(this.level);
                                    this.loadImages();
                                    this.playTransitionMusic();
                                    this.player.update();
                                }
                                if (isKeyHeld(524288)) {
                                    this.changeState(15, 5, 5);
                                    break;
                                }
                                break;
                            }
                            case 99: {
                                if (anyKeyDown()) {
                                    // The first mapped key shows page 1. The next one either loads
                                    // the main menu, when sentCount has reached requiredCount, or
                                    // shows the message prompt in state 1 and starts a LoadThread
                                    // with this canvas.
                                    if (this.pageIndex == 0) {
                                        this.pageIndex = 1;
                                        clearKeys();
                                    }
                                    else if (this.pageIndex == 1) {
                                        if (this.sentCount >= this.requiredCount) {
                                            this.changeState(0, 2, 5);
                                            this.loadImages();
                                        }
                                        else {
                                            this.screenState = 1;
                                            this.sendRequested = false;
                                            final LoadThread loadThread = new LoadThread(this);
                                            loadThread.start();
                                        }
                                    }
                                    break;
                                }
                                break;
                            }
                        }
                        // The update's own time is subtracted from 100 ms, so a 30 ms update
                        // sleeps for 70 ms, and a slower update only yields. The logo screen
                        // always sleeps 60 ms.
                        final long elapsed = System.currentTimeMillis() - currentTimeMillis;
                        switch (this.screenState) {
                            case -1: {
                                sleep(60L);
                                break;
                            }
                            default: {
                                if (elapsed < 100L) {
                                    sleep(100L - elapsed);
                                }
                                else {
                                    Thread.yield();
                                }
                                break;
                            }
                        }
                        this.repaint();
                        // serviceRepaints waits for paint to finish, so the next update starts
                        // only after this frame has been drawn.
                        this.serviceRepaints();
                    }
                    catch (Exception ex3) {}
                }
            }
        }
        // Runs only after exitRequested has stopped the loop, telling the platform that the MIDlet
        // has ended.
        GameCanvas.midlet.notifyDestroyed();
    }

    private void loadHelp() {
        // Takes at most 1024 bytes from a single read and decodes them as UTF-8. A fixed credits
        // line is then appended, which drawHelp pages along with the rest.
        final byte[] array = new byte[1024];
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(GameCanvas.resourceDir + "/help");
        int read = 0;
        try {
            read = resourceAsStream.read(array, 0, 1024);
            resourceAsStream.close();
            this.helpText = new String(array, 0, read, "UTF-8");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.helpText += "开发商：示例游戏工作室，运营商：示例运营公司，客服电话：000-0000000，客服邮箱：support@studio.example";
    }

    private static int getBallSpeed(final int level) {
        // Level 0 gives -2, levels 1 and 2 give -3, and any other level gives 0; the value is
        // passed to Projectile.setSpeed.
        int speed = 0;
        switch (level) {
            case 0: {
                speed = -2;
                break;
            }
            case 1: {
                speed = -3;
                break;
            }
            case 2: {
                speed = -3;
                break;
            }
        }
        return speed;
    }

    private int getSpawnInterval(final int level) {
        // Java's % keeps the sign of nextInt, so nextInt() % 7 ranges from -6 to 6. Level 0 waits
        // 24 to 36 frames, level 1 waits 20 to 22, level 2 waits 15 to 17, and any other level
        // gives 0.
        int interval = 0;
        switch (level) {
            case 0: {
                interval = 30 + this.random.nextInt() % 7;
                break;
            }
            case 1: {
                interval = 21 + this.random.nextInt() % 2;
                break;
            }
            case 2: {
                interval = 16 + this.random.nextInt() % 2;
                break;
            }
        }
        return interval;
    }

    private int rollBallKind(final int level) {
        // Reads the next entry of the shuffled table and reshuffles after the 100th, so the bands
        // below are exact shares of each 100 spawns that follow a shuffle.
        final int roll = this.randomTable[this.randomIndex];
        ++this.randomIndex;
        if (this.randomIndex == 100) {
            this.shuffleRandomTable();
        }
        int type = 0;
        switch (level) {
            case 0: {
                // Level 0 bands: 35 kind 1, 20 kind 2, 10 kind 3, 20 kind 5 and 15 kind 6. No
                // range is given to kind 4.
                if (roll >= 0 && roll < 35) {
                    type = 1;
                }
                if (roll >= 35 && roll < 55) {
                    type = 2;
                }
                if (roll >= 55 && roll < 65) {
                    type = 3;
                }
                if (roll >= 65 && roll < 85) {
                    type = 5;
                }
                if (roll >= 85 && roll < 100) {
                    type = 6;
                    break;
                }
                break;
            }
            case 1: {
                // Level 1 bands give 25, 25, 20, 10, 10 and 10 rolls out of 100 to kinds 1 to 6.
                if (roll >= 0 && roll < 25) {
                    type = 1;
                }
                if (roll >= 25 && roll < 50) {
                    type = 2;
                }
                if (roll >= 50 && roll < 70) {
                    type = 3;
                }
                if (roll >= 70 && roll < 80) {
                    type = 4;
                }
                if (roll >= 80 && roll < 90) {
                    type = 5;
                }
                if (roll >= 90 && roll < 100) {
                    type = 6;
                    break;
                }
                break;
            }
            case 2: {
                // Level 2 bands give 25, 25, 23, 16, 4 and 7 rolls to kinds 1 to 6, so there are
                // more kind-3 and kind-4 balls and fewer pickups than at level 1.
                if (roll >= 0 && roll < 25) {
                    type = 1;
                }
                if (roll >= 25 && roll < 50) {
                    type = 2;
                }
                if (roll >= 50 && roll < 73) {
                    type = 3;
                }
                if (roll >= 73 && roll < 89) {
                    type = 4;
                }
                if (roll >= 89 && roll < 93) {
                    type = 5;
                }
                if (roll >= 93 && roll < 100) {
                    type = 6;
                    break;
                }
                break;
            }
        }
        return type;
    }

    private void updateBalls() {
        // Each ball moves once per frame. When a ball reports that it is done, it is removed and
        // the index is stepped back so the next ball is not skipped.
        for (int i = 0; i < this.balls.size(); ++i) {
            final Projectile projectile = (Projectile) this.balls.elementAt(i);
            projectile.update();
            if (projectile.isDone()) {
                this.balls.removeElementAt(i--);
                // Each finished ball adds a bonus while a streak is running: 1 point for a streak
                // of 3 to 10 and 2 points above 10.
                if (GameCanvas.hitStreak > 2 && GameCanvas.hitStreak <= 10) {
                    ++GameCanvas.score;
                }
                if (GameCanvas.hitStreak > 10) {
                    GameCanvas.score += 2;
                }
            }
        }
    }

    private static void sleep(final long millis) {
        // Interruption is ignored; the frame just ends early.
        try {
            Thread.sleep(millis);
        }
        catch (Exception ex) {}
    }

    /**
     * Prepares the game and starts the loop thread. The key layout, first screen and MIDlet are
     * set first, then records, intro text and splash image are loaded, so the screens the thread
     * reaches first already have their data.
     */
    public final void startGame(final int n, final MIDlet midlet, final int n2) {
        GameCanvas.keyLayout = 0;
        this.screenState = -3;
        GameCanvas.midlet = midlet;
        if (this.screenState == 0) {
            this.resourceLoader = new SmsConfig(GameCanvas.midlet, "/dffg.png");
            this.requiredCount = this.resourceLoader.readCount(100);
            this.loadSentCount();
        }
        this.loadRecords();
        this.loadText(GameCanvas.resourceDir + "/first.bin");
        this.loadSplash();
        new Thread(this).start();
    }

    /**
     * Reads store "third", where record 1 holds six name and score pairs and record 2 holds the
     * unlock flag. A new store gets two one-byte records, which take IDs 1 and 2, plus a default
     * table. A record 1 of 5 bytes or less means no table has been saved yet, so names become
     * "noname" and scores 0 while the flag is still read.
     */
    private void loadRecords() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("third", true);
            if (recordStore.getNumRecords() == 0) {
                final byte[] array = new byte[1];
                recordStore.addRecord(array, 0, array.length);
                recordStore.addRecord(array, 0, array.length);
                for (int i = 0; i < this.highScores.length; ++i) {
                    this.highScoreNames[i] = "noname";
                    this.highScores[i] = 0;
                }
                GameCanvas.unlocked = false;
                System.out.println("yanshien1111:" + GameCanvas.unlocked);
                return;
            }
            // A saved table is at least 36 bytes, because each of the six entries is a UTF string
            // with a 2-byte length followed by a 4-byte int. The size test therefore tells a saved
            // table from the one-byte placeholder.
            if (recordStore.getRecordSize(1) > 5) {
                final byte[] table = new byte[recordStore.getRecordSize(1)];
                recordStore.getRecord(1, table, 0);
                final DataInputStream tableIn = new DataInputStream(new ByteArrayInputStream(table));
                for (int j = 0; j < this.highScores.length; ++j) {
                    // Names and scores are read in the same order that commandAction writes them.
                    this.highScoreNames[j] = tableIn.readUTF();
                    this.highScores[j] = tableIn.readInt();
                }
                final byte[] flag = new byte[recordStore.getRecordSize(1)];
                recordStore.getRecord(2, flag, 0);
                final ByteArrayInputStream flagBytes = new ByteArrayInputStream(flag);
                final DataInputStream flagIn = new DataInputStream(flagBytes);
                // The placeholder byte 0 reads as false, and the byte written by saveUnlockFlag
                // reads as true.
                GameCanvas.unlocked = flagIn.readBoolean();
                System.out.println("yanshien:" + GameCanvas.unlocked);
                flagIn.close();
                flagBytes.close();
            }
            else {
                for (int k = 0; k < this.highScores.length; ++k) {
                    this.highScoreNames[k] = "noname";
                    this.highScores[k] = 0;
                }
                final byte[] flag = new byte[recordStore.getRecordSize(1)];
                recordStore.getRecord(2, flag, 0);
                final ByteArrayInputStream flagBytes = new ByteArrayInputStream(flag);
                final DataInputStream flagIn = new DataInputStream(flagBytes);
                GameCanvas.unlocked = flagIn.readBoolean();
                flagIn.close();
                flagBytes.close();
                System.out.println("yanshien222:" + GameCanvas.unlocked);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Draws up to six lines of the current page, starting at textLines index pageIndex * 6. Lines
     * are spaced (screenHeight - h/8 - h/4) / 6 apart, 33 pixels on a 320-pixel screen, and the
     * continue hint is placed at seven-eighths of the height.
     */
    private void drawIntroText(final Graphics g) {
        final int top = this.screenHeight / 8;
        final int bottom = this.screenHeight / 4;
        final int left = (this.screenWidth - (GameCanvas.chineseWidth << 3)) / 2;
        final int spacing = (this.screenHeight - top - bottom) / 6;
        g.setColor(16777215);
        for (int i = this.pageIndex * 6; i < this.pageIndex * 6 + 6 && i < GameCanvas.textLines.size(); ++i) {
            g.drawString((String) GameCanvas.textLines.elementAt(i), left, (i - this.pageIndex * 6) * spacing + top, 0);
        }
        g.drawString("按任意键继续", (this.screenWidth - 6 * GameCanvas.chineseWidth) / 2, this.screenHeight * 7 / 8, 0);
    }

    /**
     * Loads the intro text from a resource into textLines and sets pageCount for six-line pages,
     * starting from page 0.
     */
    private void loadText(final String name) {
        final byte[] array = new byte[1024];
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(name);
        int read = 0;
        try {
            read = resourceAsStream.read(array, 0, 1024);
            resourceAsStream.close();
            // At most 1024 bytes are read, and the first two are skipped before decoding as UTF-8.
            this.textContent = new String(array, 2, read - 2, "UTF-8");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        GameCanvas.textLines = new Vector();
        String s = null;
        int i = 0;
        int j = 0;
        // lines are separated by '|'
        while (i <= textContent.length() - 3) {
            char char1;
            // Every line must be closed by '|', since the scan for it has no end check. The outer
            // test stops once fewer than three characters remain, which drops up to two trailing
            // characters.
            for (char1 = textContent.charAt(i); char1 != '|'; char1 = textContent.charAt(i)) {
                ++i;
            }
            s = textContent.substring(j, i);
            GameCanvas.textLines.addElement(s);
            j = ++i;
        }
        // Pages round up: 13 lines give 3 pages and 12 lines give 2.
        this.pageCount = GameCanvas.textLines.size() / 6 + 1;
        if (GameCanvas.textLines.size() % 6 == 0) {
            --this.pageCount;
        }
        this.pageIndex = 0;
    }

    private void shuffleRandomTable() {
        // Starts from the identity 0 to 99 and makes 100 random swaps, so the table stays a
        // permutation. Taking abs of a remainder of 100 keeps both indices between 0 and 99.
        for (int i = 0; i < 100; ++i) {
            this.randomTable[i] = i;
        }
        for (int j = 0; j < 100; ++j) {
            final int a = Math.abs(this.random.nextInt() % 100);
            final int b = Math.abs(this.random.nextInt() % 100);
            final int swap = this.randomTable[a];
            this.randomTable[a] = this.randomTable[b];
            this.randomTable[b] = swap;
        }
        this.randomIndex = 0;
    }

    /**
     * Replaces the MIDI player for three transitions read from fromScreen and toScreen. 15 to 7
     * loads sound2, 6 or 11 to 5 loads sound1, and both loop. 10 to 11 loads sound3 when accuracy
     * is 80 or more and sound4 otherwise, played once. It only prepares the player; resumeMusic
     * starts it when musicPlaying is set.
     */
    private void playTransitionMusic() {
        try {
            if (this.fromScreen == 15 && this.toScreen == 7) {
                this.midiStream = null;
                if (this.midiPlayer != null) {
                    this.midiPlayer.stop();
                    this.midiPlayer.close();
                    this.midiPlayer = null;
                }
                this.midiStream = this.getClass().getResourceAsStream(GameCanvas.resourceDir + "/sound2.mid");
                this.midiPlayer = Manager.createPlayer(this.midiStream, "audio/midi");
                this.midiPlayer.realize();
                this.midiPlayer.prefetch();
                this.midiPlayer.setLoopCount(-1);
                this.midiPlayer.setMediaTime(0L);
            }
            if ((this.fromScreen == 6 && this.toScreen == 5) || (this.fromScreen == 11 && this.toScreen == 5)) {
                this.midiStream = null;
                if (this.midiPlayer != null) {
                    this.midiPlayer.stop();
                    this.midiPlayer.close();
                    this.midiPlayer = null;
                }
                this.midiStream = this.getClass().getResourceAsStream(GameCanvas.resourceDir + "/sound1.mid");
                this.midiPlayer = Manager.createPlayer(this.midiStream, "audio/midi");
                this.midiPlayer.realize();
                this.midiPlayer.prefetch();
                this.midiPlayer.setLoopCount(-1);
                this.midiPlayer.setMediaTime(0L);
            }
            if (this.fromScreen == 10 && this.toScreen == 11) {
                this.midiStream = null;
                if (this.midiPlayer != null) {
                    this.midiPlayer.stop();
                    this.midiPlayer.close();
                    this.midiPlayer = null;
                }
                if (GameCanvas.accuracy >= 80) {
                    this.midiStream = this.getClass().getResourceAsStream(GameCanvas.resourceDir + "/sound3.mid");
                }
                else {
                    this.midiStream = this.getClass().getResourceAsStream(GameCanvas.resourceDir + "/sound4.mid");
                }
                this.midiPlayer = Manager.createPlayer(this.midiStream, "audio/midi");
                this.midiPlayer.realize();
                this.midiPlayer.prefetch();
                // A loop count of 1 plays the end track once; the other tracks use -1 to loop with
                // no end.
                this.midiPlayer.setLoopCount(1);
                this.midiPlayer.setMediaTime(0L);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves the player from an earlier state on to STARTED. A null player is skipped, and a player
     * that is already STARTED or CLOSED matches no case and is left as it is.
     */
    private void resumeMusic() {
        try {
            if (this.midiPlayer == null) {
                return;
            }
            switch (this.midiPlayer.getState()) {
                case Player.UNREALIZED: {
                    this.midiPlayer.prefetch();
                    this.midiPlayer.realize();
                    this.midiPlayer.start();
                    break;
                }
                case Player.REALIZED: {
                    this.midiPlayer.prefetch();
                    this.midiPlayer.start();
                    break;
                }
                case Player.PREFETCHED: {
                    this.midiPlayer.start();
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadSplash() {
        try {
            // Loads the splash image that state 0 draws; loadImages drops it when the menu images
            // load.
            this.splashImage = Image.createImage("/fengmian.png");
            Image.createImage("/money0.png");
            Image.createImage("/money1.png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Swaps image groups according to fromScreen and toScreen, so it must run after changeState.
     * Intro to menu drops the splash and loads menu images. Tutorial, pause or results to the menu
     * or ranking drop every play image and reload menu images. Entering play or the tutorial drops
     * ranking images and loads every play image. Game over to results drops play images except
     * personImage, and results to menu drops personImage.
     */
    private void loadImages() {
        try {
            if (this.fromScreen == 0 && this.toScreen == 5) {
                this.splashImage = null;
                this.backgroundImage = Image.createImage("/beijing.png");
                this.textImage = Image.createImage("/zi.png");
                this.rankTitleImage = Image.createImage("/paihangzi.png");
                this.rankFrameImage0 = Image.createImage("/kuang0.png");
                this.rankFrameImage1 = Image.createImage("/kuang1.png");
            }
            if ((this.fromScreen == 16 && this.toScreen == 15) || (this.fromScreen == 6 && this.toScreen == 5) || (this.fromScreen == 11 && this.toScreen == 9)) {
                this.personImage = null;
                this.yingziImage = null;
                this.danbaImage = null;
                this.qiangbaImage = null;
                this.zhongbaImage = null;
                this.jinshuImage = null;
                this.jiaonangImage = null;
                this.timeImage = null;
                this.lianziImage = null;
                this.battleBackgroundImage = null;
                this.daiImage = null;
                this.uiImage = null;
                this.zhizhenImage = null;
                this.timenumImage = null;
                this.jifennumImage = null;
                this.jidaImage = null;
                this.lianjiImage = null;
                this.missImage = null;
                this.houbaiImage = null;
                this.kaishiImage = null;
                this.anjianImage = null;
                this.overImage = null;
                this.backgroundImage = Image.createImage("/beijing.png");
                this.rankTitleImage = Image.createImage("/paihangzi.png");
                this.rankFrameImage0 = Image.createImage("/kuang0.png");
                this.rankFrameImage1 = Image.createImage("/kuang1.png");
            }
            if ((this.fromScreen == 15 && this.toScreen == 7) || (this.fromScreen == 5 && this.toScreen == 16)) {
                this.backgroundImage = null;
                this.rankTitleImage = null;
                this.rankFrameImage0 = null;
                this.rankFrameImage1 = null;
                this.personImage = Image.createImage("/ren.png");
                this.yingziImage = Image.createImage("/yingzi.png");
                this.danbaImage = Image.createImage("/danba.png");
                this.qiangbaImage = Image.createImage("/qiangba.png");
                this.zhongbaImage = Image.createImage("/zhongba.png");
                this.jinshuImage = Image.createImage("/jinshu.png");
                this.jiaonangImage = Image.createImage("/jiaonang.png");
                this.timeImage = Image.createImage("/time.png");
                this.lianziImage = Image.createImage("/lianzi.png");
                this.battleBackgroundImage = Image.createImage("/zhandoubeijing.png");
                this.daiImage = Image.createImage("/dai.png");
                this.uiImage = Image.createImage("/ui.png");
                this.zhizhenImage = Image.createImage("/zhizhen.png");
                this.timenumImage = Image.createImage("/shijiannum.png");
                this.jifennumImage = Image.createImage("/jifennum.png");
                this.jidaImage = Image.createImage("/jida.png");
                this.lianjiImage = Image.createImage("/lianjixiaoguo.png");
                this.missImage = Image.createImage("/miss.png");
                this.houbaiImage = Image.createImage("/houbai.png");
                this.kaishiImage = Image.createImage("/kaishi.png");
                this.anjianImage = Image.createImage("/anjian.png");
                this.overImage = Image.createImage("/over.png");
            }
            if (this.fromScreen == 10 && this.toScreen == 11) {
                // personImage is not cleared here, because the results screen still draws the
                // player.
                this.yingziImage = null;
                this.danbaImage = null;
                this.qiangbaImage = null;
                this.zhongbaImage = null;
                this.jinshuImage = null;
                this.jiaonangImage = null;
                this.timeImage = null;
                this.lianziImage = null;
                this.battleBackgroundImage = null;
                this.daiImage = null;
                this.uiImage = null;
                this.zhizhenImage = null;
                this.timenumImage = null;
                this.jifennumImage = null;
                this.jidaImage = null;
                this.lianjiImage = null;
                this.missImage = null;
                this.houbaiImage = null;
                this.kaishiImage = null;
                this.anjianImage = null;
                this.overImage = null;
                this.backgroundImage = Image.createImage("/beijing.png");
                this.rankTitleImage = Image.createImage("/paihangzi.png");
                this.rankFrameImage0 = Image.createImage("/kuang0.png");
                this.rankFrameImage1 = Image.createImage("/kuang1.png");
            }
            if (this.fromScreen == 11 && this.toScreen == 5) {
                this.personImage = null;
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Overwrites record 2 of "third" with a single true byte. It only ever sets the flag, and any
     * failure is printed and otherwise ignored.
     */
    private static void saveUnlockFlag() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("third", true);
            dataOutputStream.writeBoolean(true);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            recordStore.setRecord(2, byteArray, 0, byteArray.length);
            dataOutputStream.close();
            byteArrayOutputStream.close();
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the count from record 1 of the "sms" store. When the store is empty, a zero record is
     * added first and the count reads 0.
     */
    private void loadSentCount() {
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("sms", true);
            final byte[] array = { 0, 0, 0, 0 };
            if (openRecordStore.getNumRecords() == 0) {
                openRecordStore.addRecord(array, 0, array.length);
            }
            else {
                openRecordStore.getRecord(1, array, 0);
            }
            final byte[] array2 = array;
            int n = 0;
            // four bytes, big-endian
            for (int i = 0; i < 3; ++i) {
                n += array2[i];
                // Adding 256 to a negative byte undoes Java's sign extension, so byte -1 counts as
                // 255 and the bytes 0, 0, 1, 2 decode to 258.
                if (array2[i] < 0) {
                    n += 256;
                }
                n <<= 8;
            }
            n += array2[3];
            if (array2[3] < 0) {
                n += 256;
            }
            this.sentCount = n;
            if (this.sentCount == this.requiredCount) {
                this.screenState = 0;
            }
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called when the canvas leaves the display, for example while the name form is showing; run
     * pauses until showNotify clears the flag.
     */
    protected final void hideNotify() {
        this.hidden = true;
    }

    protected final void showNotify() {
        this.hidden = false;
    }

    /**
     * Handles OK on the name form. It stores the typed name and the score in the slot that state
     * 11 prepared, rewrites the whole table to record 1 of "third" in the order loadRecords reads
     * it, then returns the display to this canvas and goes through the loading bar to the ranking.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.okCommand) {
            this.highScoreNames[this.insertIndex] = this.nameField.getString();
            this.highScores[this.insertIndex] = GameCanvas.score;
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                final RecordStore recordStore = RecordStore.openRecordStore("third", true);
                for (int i = 0; i < this.highScores.length; ++i) {
                    dataOutputStream.writeUTF(this.highScoreNames[i]);
                    dataOutputStream.writeInt(this.highScores[i]);
                }
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
                dataOutputStream.close();
                byteArrayOutputStream.close();
                recordStore.closeRecordStore();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            this.nameForm = null;
            this.changeState(11, 2, 9);
            // Putting the canvas back on the display triggers showNotify, so run resumes with the
            // loading state set just above.
            Display.getDisplay(GameCanvas.midlet).setCurrent(this);
        }
    }

    /**
     * Writes gameCanvas.sentCount to record 1 of the "sms" store as four big-endian bytes, so 258
     * becomes 0, 0, 1, 2. The store is opened without creating it, so a missing store ends in the
     * printed exception.
     */
    static void saveSentCount(final GameCanvas gameCanvas) {
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("sms", false);
            int sentCount = gameCanvas.sentCount;
            final byte[] array = new byte[4];
            for (int i = array.length - 1; i >= 0; --i) {
                // Each byte takes the low 8 bits, filling from the last byte to the first, and the
                // count is shifted right by 8 after each one.
                array[i] = new Integer(sentCount & 0xFF).byteValue();
                sentCount >>= 8;
            }
            final byte[] array2 = array;
            if (openRecordStore.getNumRecords() == 0) {
                openRecordStore.addRecord(array2, 0, array2.length);
            }
            else {
                openRecordStore.setRecord(1, array2, 0, array2.length);
            }
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Static entry that runs loadImages on the given canvas for its current fromScreen and
     * toScreen pair.
     */
    static void reloadImages(final GameCanvas gameCanvas) {
        gameCanvas.loadImages();
    }
}
