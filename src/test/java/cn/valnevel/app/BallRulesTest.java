/*
 * Drives one running game in MicroEmulator to check what each ball kind pays or costs when it is
 * struck, struck wrongly or dodged, the combo bonus, and how the game ends when time runs out. The
 * class setup walks from the menu into a level once. Each case then calls send to clear the field,
 * stop spawning, reset lives, time and score, and drop in its own ball. It then calls hit to press
 * a key as the ball arrives and wait for the result. Methods run in name order, so the z_ case,
 * which ends the game, runs last.
 */
package cn.valnevel.app;

import static cn.valnevel.app.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What each ball kind gives for the matching strike, a wrong one and the dodge, the combo bonus,
 * and the game's end when the timer runs out. Each case sends one ball of its own at speed -1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BallRulesTest {

    /**
     * Ball x positions at which hit presses the key: 85 for an ordinary strike, 95 for the charged
     * strike, 74 for the dodge.
     */
    static final int STRIKE = 85, CHARGED = 95, DODGE = 74;

    @BeforeClass
    public static void play() throws Exception {
        // From the menu, '5' enters the tutorial (screen 16), the left soft key skips it to the
        // level list (15), and '5' there starts a level (3).
        startAtMenu();
        press('5');
        waitScreen(16, 4000);
        press(-6);
        waitScreen(15, 4000);
        press('5');
        waitScreen(3, 6000);
    }

    /**
     * A huge spawnTimer stops the game adding balls. The poll empties the vector each time until
     * the player is back at action 1, so no ball spawned while the player was busy survives.
     */
    static Projectile send(int type, int slot) throws Exception {
        set(game, "spawnTimer", 100000);
        Vector balls = (Vector) get(game, "balls");
        waitFor("an empty field", () -> {
            balls.removeAllElements();
            return ((Animator) get(game, "player")).getAction() == 1;
        }, 5000);
        Projectile ball = new Projectile();
        ball.setType(type);
        // Speed -1 from x 100 gives the slowest approach to the strike points 85, 95 and 74.
        ball.setSpeed(-1);
        ball.setSlot(slot);
        set(ball, "x", 100);
        // Fixed values make each assertion absolute: for example, a wrong strike leaves lives 2
        // and score 0.
        GameCanvas.lives = 3;
        set(GameCanvas.class, "timeLeft", 3000);
        set(GameCanvas.class, "score", 0);
        balls.addElement(ball);
        // The frames with an empty field have reset the streak by now.
        Thread.sleep(250);
        return ball;
    }

    static void hit(Projectile ball, int x, int key) throws Exception {
        strikeAt(ball, x, key);
        // A strong ball (type 2) stays active after its first strike and only drops from health 2
        // to 1, so that case counts as met too.
        waitFor("the ball to be met", () -> !ball.isActive() || ball.getHealth() < 2 && ball.getType() == 2, 3000);
    }

    static int score() throws Exception {
        return getInt(GameCanvas.class, "score");
    }

    static int streak() throws Exception {
        return getInt(GameCanvas.class, "hitStreak");
    }

    @Test
    public void plainBallPaysOnlyForTheMatchingStrike() throws Exception {
        int hits = getInt(GameCanvas.class, "hitCount");
        // A ball in slot 2 is met by '8'. The same ball in slot 0 met by '6' is the wrong strike:
        // it costs a life and resets the streak.
        hit(send(1, 2), STRIKE, '8');
        assertEquals(5, score());
        assertEquals(hits + 1, getInt(GameCanvas.class, "hitCount"));
        assertEquals(1, streak());
        assertEquals(3, GameCanvas.lives);

        hit(send(1, 0), STRIKE, '6');
        assertEquals(0, score());
        assertEquals(2, GameCanvas.lives);
        assertEquals(0, streak());
    }

    @Test
    public void strongBallTakesTwoStrikesAndPaysTenOnTheSecond() throws Exception {
        Projectile ball = send(2, 1);
        // The first strike on a strong ball pays nothing but still counts for the streak. The
        // second strike pays 10.
        hit(ball, STRIKE, '6');
        assertTrue("knocked back, still in play", ball.isActive());
        assertEquals(0, score());
        assertEquals(1, streak());
        hit(ball, STRIKE, '6');
        assertFalse(ball.isActive());
        assertEquals(10, score());
        assertEquals(3, GameCanvas.lives);
    }

    @Test
    public void heavyBallNeedsTheChargedStrike() throws Exception {
        Projectile ball = send(3, 0);
        // '5' charges before the strike. The second ball gets the same strike at 95 without '5',
        // and that costs a life.
        press('5');
        hit(ball, CHARGED, '6');
        assertEquals(15, score());
        assertEquals(3, GameCanvas.lives);

        hit(send(3, 0), CHARGED, '6');
        assertEquals("an uncharged strike", 0, score());
        assertEquals(2, GameCanvas.lives);
    }

    @Test
    public void ironBallIsDodgedAndHurtsWhenStruck() throws Exception {
        // '4' dodges the iron ball with nothing lost. Striking it with '6' costs a life.
        hit(send(4, 1), DODGE, '4');
        assertEquals(0, score());
        assertEquals(3, GameCanvas.lives);

        hit(send(4, 1), STRIKE, '6');
        assertEquals(2, GameCanvas.lives);
    }

    @Test
    public void capsuleAddsALifeUpToFive() throws Exception {
        hit(send(5, 0), STRIKE, '2');
        assertEquals(4, GameCanvas.lives);

        Projectile ball = send(5, 0);
        // Set after send, because send resets lives to 3. At five, a capsule adds nothing.
        GameCanvas.lives = 5;
        hit(ball, STRIKE, '2');
        assertEquals(5, GameCanvas.lives);
        assertEquals(0, score());
    }

    @Test
    public void clockAddsTwoHundredFrames() throws Exception {
        hit(send(6, 2), STRIKE, '8');
        // Above the 3000 that send set.
        assertTrue(getInt(GameCanvas.class, "timeLeft") > 3000);
        assertEquals(0, score());
    }

    @Test
    public void comboBonusPaysOneFromThreeAndTwoAboveTen() throws Exception {
        Projectile ball = send(1, 0);
        set(GameCanvas.class, "hitStreak", 3);
        hit(ball, STRIKE, '2');
        // The score is read only after the ball has left the vector.
        waitFor("the ball to go", () -> ((Vector) get(game, "balls")).isEmpty(), 2000);
        assertEquals(5 + 1, score());

        ball = send(1, 0);
        set(GameCanvas.class, "hitStreak", 10);
        hit(ball, STRIKE, '2');
        waitFor("the ball to go", () -> ((Vector) get(game, "balls")).isEmpty(), 2000);
        assertEquals(5 + 2, score());
    }

    @Test
    public void z_timeRunningOutEndsTheGameAndALowScoreGoesBackToTheMenu() throws Exception {
        set(GameCanvas.class, "score", 0);
        set(GameCanvas.class, "timeLeft", 5);
        // timeLeft 5 runs out within a few frames. Screen 10 shows the player in end pose 8, and
        // screen 11 follows.
        waitScreen(10, 2000);
        assertEquals("time out, lives left", 8, ((Animator) get(game, "player")).getAction());
        waitScreen(11, 10000);
        press('5');
        // A score of 0 is not above the lowest ranking row, so '5' opens no name form and the game
        // returns to menu 5.
        assertNull("no name form for a score not above the lowest row", get(game, "nameForm"));
        waitScreen(5, 4000);
    }
}
