/*
 * Plays one launch of GameMIDlet through each step a player takes, in name order t01 to t12, with
 * each case starting on the screen the one before left. The steps are launch, intro text, menu,
 * settings, help, ranking, tutorial skip, level list, pause menu, a level played to its end, a
 * ranking name, and the exit. All cases share Phone.game and its screenState, so an earlier
 * failure can leave later cases on an unexpected screen.
 */
package cn.valnevel.app;

import static cn.valnevel.app.Phone.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One short test for each thing a player does, in the order a player meets them, on one start of
 * GameMIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJourneyTest {

    /**
     * Key codes passed to keyPressed for the left and right soft keys.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Each distinct screenState seen during launch, in order, for t01 to check.
     */
    static List<Integer> screens = new ArrayList<Integer>();

    @BeforeClass
    public static void launch() throws Exception {
        startGame();
        // Records each screen the start-up passes through.
        waitFor("the splash", () -> {
            int s = screen();
            // The poll runs every 5 ms, so only a change from the last recorded value is added.
            // This gives -3, -1, -2, 0 rather than runs of repeats.
            if (screens.isEmpty() || screens.get(screens.size() - 1) != s) {
                screens.add(s);
            }
            return s == 0;
        }, 15000);
    }

    @Test
    public void t01_launchRunsIntroLogoMusicThenSplash() throws Exception {
        assertEquals(Arrays.asList(-3, -1, -2, 0), screens);
        assertEquals("the shell gets the screen's height", 320, sdk.ShellConfig.height);
        assertNotNull(get(game, "splashImage"));
    }

    @Test
    public void t02_introTextTurnsTwoPagesThenLoadsTheMenu() throws Exception {
        press('5');
        // Splash '5' opens screen 99 with 12 lines. At six lines a page that makes pages 0 and 1,
        // and the third '5' leaves through screen 2 to menu 5.
        assertEquals(99, screen());
        assertEquals(12, ((Vector) get(GameCanvas.class, "textLines")).size());
        assertEquals(0, getInt(game, "pageIndex"));
        press('5');
        assertEquals(1, getInt(game, "pageIndex"));
        press('5');
        waitScreen(2, 1000);
        waitScreen(5, 4000);
        assertNotNull(get(game, "textImage"));
    }

    @Test
    public void t03_menuWrapsBothWaysAndPicks() throws Exception {
        // '2' on item 0 wraps to item 5, the last of six, and '8' wraps back to 0. Two -2 presses
        // move down to item 2, where the left soft key opens settings (13).
        press('2');
        assertEquals(5, getInt(game, "menuIndex"));
        press('8');
        assertEquals(0, getInt(game, "menuIndex"));
        press(-2, -2);
        press(LEFT_SOFT);
        assertEquals(13, screen());
        press(RIGHT_SOFT);
        assertEquals(5, screen());
    }

    @Test
    public void t04_settingsTurnMusicOnOnlyWhenApplied() throws Exception {
        // '5' on item 2 also opens settings. Leaving by the right soft key keeps musicPlaying
        // false, while the left soft key applies it.
        press('5');
        assertEquals(13, screen());
        press('2');
        assertTrue(GameCanvas.musicOn);
        press(RIGHT_SOFT);
        assertFalse("leaving does not apply", GameCanvas.musicPlaying);
        press('5');
        press(LEFT_SOFT);
        assertTrue(GameCanvas.musicPlaying);
        assertEquals(5, screen());
    }

    @Test
    public void t05_helpPagesBothWaysWithWrapThenBack() throws Exception {
        // '8' moves to item 3, help (screen 4). '2' on page 0 wraps to the last page and '8' wraps
        // back to 0.
        press('8', '5');
        assertEquals(4, screen());
        String help = (String) get(game, "helpText");
        assertTrue(help.startsWith("【操作】") && help.endsWith("support@studio.example"));
        int pages = getInt(game, "pageCount");
        assertTrue("help has several pages", pages >= 2);
        press('2');
        assertEquals(pages - 1, getInt(game, "pageIndex"));
        press('8');
        assertEquals(0, getInt(game, "pageIndex"));
        press('8');
        assertEquals(1, getInt(game, "pageIndex"));
        press(LEFT_SOFT);
        assertEquals(5, screen());
    }

    @Test
    public void t06_rankingShowsSixDefaultRowsThenBack() throws Exception {
        // Item 4 opens the ranking (9), with six zero scores and the default name.
        press('8', '5');
        assertEquals(9, screen());
        assertArrayEquals(new int[6], (int[]) get(game, "highScores"));
        assertEquals("noname", ((String[]) get(game, "highScoreNames"))[5]);
        press(LEFT_SOFT);
        assertEquals(5, screen());
    }

    @Test
    public void t07_firstStartRunsTheTutorialAndSkippingUnlocksTheLevels() throws Exception {
        // Four '2' presses from item 4 wrap to item 0. On a first start the game goes to tutorial
        // stage 1. Skipping sets unlocked and writes true as record 2 of store "third".
        press('2', '2', '2', '2', '5');
        waitScreen(16, 4000);
        assertEquals(1, getInt(GameCanvas.class, "stage"));
        press(LEFT_SOFT);
        assertTrue((Boolean) get(GameCanvas.class, "unlocked"));
        assertTrue(record("third", 2).readBoolean());
        waitScreen(15, 4000);
    }

    @Test
    public void t08_levelListWrapsBacksOutAndStartsALevel() throws Exception {
        // '2' from level 0 wraps to 2, the last of three. Back at the menu, index 0 with unlocked
        // set leads to the level list, and '5' starts level 0 through screen 7 into play (3) with
        // 3 lives.
        press('2');
        assertEquals(2, getInt(game, "levelMenuIndex"));
        press('8');
        assertEquals(0, getInt(game, "levelMenuIndex"));
        press(RIGHT_SOFT);
        assertEquals(5, screen());
        press('5');
        assertEquals("unlocked: start goes to the level list", 15, screen());
        press('5');
        waitScreen(7, 4000);
        waitScreen(3, 3000);
        assertEquals(0, getInt(game, "level"));
        assertEquals(3, GameCanvas.lives);
    }

    @Test
    public void t09_pauseMenuReachesSettingsHelpExitAndResumes() throws Exception {
        // The pause menu keeps its index, so each '8' then '5' reaches the next item: settings 13,
        // help 4, then screen -6. The right soft key there resumes play (3).
        press(LEFT_SOFT);
        assertEquals(6, screen());
        press('8', '5');
        assertEquals(13, screen());
        press(RIGHT_SOFT);
        assertEquals(6, screen());
        press('8', '5');
        assertEquals(4, screen());
        press(LEFT_SOFT);
        assertEquals(6, screen());
        press('8', '5');
        assertEquals(-6, screen());
        press(RIGHT_SOFT);
        assertEquals(3, screen());
    }

    @Test
    public void t10_playStrikesABallThenEndsWhenLivesRunOut() throws Exception {
        // Built like BallRulesTest.send, but score and lives are not reset. Slot 1 is met by '6'
        // at x 85, which adds 5.
        Projectile ball = new Projectile();
        ball.setType(1);
        ball.setSpeed(-1);
        ball.setSlot(1);
        set(game, "spawnTimer", 100000);
        Thread.sleep(200);
        ((Vector) get(game, "balls")).removeAllElements();
        ((Vector) get(game, "balls")).addElement(ball);
        int score = getInt(GameCanvas.class, "score");
        waitFor("the ball", () -> ball.getX() <= 85, 20000);
        press('6');
        waitFor("the strike", () -> !ball.isActive(), 2000);
        assertEquals(score + 5, getInt(GameCanvas.class, "score"));
        assertEquals(3, GameCanvas.lives);
        set(game, "spawnTimer", 0);
        waitScreen(10, 60000);
        assertEquals(0, GameCanvas.lives);
    }

    @Test
    public void t11_resultNameGoesIntoTheRankingAndIsSaved() throws Exception {
        set(game, "highScores", new int[] { 50, 40, 30, 20, 10, 0 });
        set(GameCanvas.class, "score", 35);
        waitScreen(11, 10000);
        // The level's only strike met its ball.
        assertEquals("one strike, one hit", 100, getInt(GameCanvas.class, "accuracy"));
        press('5');
        Form form = (Form) get(game, "nameForm");
        waitFor("the name form", () -> Display.getDisplay(GameMIDlet.instance).getCurrent() == form, 2000);
        ((TextField) get(game, "nameField")).setString("ABC");
        // okCommand is sent straight to commandAction once the name form is current, as pressing
        // OK would do.
        game.commandAction((javax.microedition.lcdui.Command) get(game, "okCommand"), form);
        waitScreen(9, 4000);
        assertArrayEquals(new int[] { 50, 40, 35, 30, 20, 10 }, (int[]) get(game, "highScores"));
        // Record 1 holds six pairs of a UTF name and an int score, in ranking order.
        DataInputStream in = record("third", 1);
        String[] names = new String[6];
        int[] scores = new int[6];
        for (int i = 0; i < 6; i++) {
            names[i] = in.readUTF();
            scores[i] = in.readInt();
        }
        assertArrayEquals(new int[] { 50, 40, 35, 30, 20, 10 }, scores);
        assertEquals("ABC", names[2]);
        set(game, "highScores", new int[6]);
        call(game, "loadRecords");
        assertArrayEquals("read back", scores, (int[]) get(game, "highScores"));
        press(LEFT_SOFT);
        assertEquals(5, screen());
    }

    @Test
    public void t12_exitConfirmsThenTheExitPageEndsTheGame() throws Exception {
        // '2' from item 0 wraps to item 5, the exit confirm (-4). The right soft key cancels it,
        // and the menu keeps item 5, so '5' confirms again. Two left soft presses go through -5
        // and set exitRequested, after which the MIDlet stops being current.
        press('2', '5');
        assertEquals(-4, screen());
        press(RIGHT_SOFT);
        assertEquals(5, screen());
        press('5');
        assertEquals(-4, screen());
        press(LEFT_SOFT);
        assertEquals(-5, screen());
        press(LEFT_SOFT);
        assertTrue((Boolean) get(game, "exitRequested"));
        waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance, 3000);
    }
}
