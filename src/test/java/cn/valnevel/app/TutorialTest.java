/*
 * Enters the tutorial from the menu on a game that is not yet unlocked. It makes one wrong strike,
 * then clears the seven stages and checks that the unlock is set and saved. Each ball is moved
 * near with bring before strikeAt presses its key.
 */
package cn.valnevel.app;

import static cn.valnevel.app.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * The tutorial's stages: the right strike moves on, a wrong one repeats the stage, and finishing
 * the seventh unlocks the level list.
 */
public class TutorialTest {

    /**
     * The key for stages 1 to 7. Slots cycle 0, 1, 2, met by '2', '6', '8'.
     */
    static final char[] KEYS = { '2', '6', '8', '2', '6', '8', '6' };

    static int stage() throws Exception {
        return getInt(GameCanvas.class, "stage");
    }

    static Projectile nextBall() throws Exception {
        Vector balls = (Vector) get(game, "balls");
        waitFor("a tutorial ball", () -> balls.size() > 0 && ((Projectile) balls.lastElement()).isActive(), 5000);
        return (Projectile) balls.lastElement();
    }

    @Test
    public void stagesAdvanceOnTheRightStrikeAndFinishingUnlocks() throws Exception {
        startAtMenu();
        press('5');
        waitScreen(16, 4000);

        // '8' on the first ball, in slot 0, is wrong: the stage stays 1 and the player takes
        // action 7.
        Projectile wrong = nextBall();
        bring(wrong, 100);
        strikeAt(wrong, 85, '8');
        waitFor("the wrong strike", () -> !wrong.isActive(), 3000);
        assertEquals("a wrong strike repeats the stage", 1, stage());
        assertEquals(7, ((Animator) get(game, "player")).getAction());

        for (int s = 1; s <= 7; s++) {
            Projectile ball = nextBall();
            // Stages 1 to 3 are plain, 4 to 6 strong, and 7 heavy.
            assertEquals(s <= 3 ? 1 : s <= 6 ? 2 : 3, ball.getType());
            assertEquals((s - 1) % 3, ball.getSlot());
            waitFor("idle", () -> ((Animator) get(game, "player")).getAction() == 1, 3000);
            bring(ball, 100);
            // Stage 7's heavy ball needs the charge from '5' and the strike at 95.
            if (s == 7) {
                press('5');
            }
            strikeAt(ball, s == 7 ? 95 : 85, KEYS[s - 1]);
            // A strong ball needs a second strike once its health is 1, and only that strike moves
            // the stage on.
            if (ball.getType() == 2) {
                waitFor("the knock-back", () -> ball.getHealth() == 1, 3000);
                assertEquals("one hit does not clear a strong ball", s, stage());
                strikeAt(ball, 85, KEYS[s - 1]);
            }
            final int next = s + 1;
            waitFor("stage " + next, () -> stage() == next, 3000);
        }
        waitScreen(2, 3000);
        assertTrue((Boolean) get(GameCanvas.class, "unlocked"));
        assertTrue(record("third", 2).readBoolean());
        assertEquals("the tutorial leaves the score alone", 0, getInt(GameCanvas.class, "score"));
        // On leaving the tutorial, lives read -1 and the score stays 0.
        assertEquals(-1, GameCanvas.lives);
        waitScreen(15, 4000);
    }
}
