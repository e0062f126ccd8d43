/*
 * Checks game rules on a GameCanvas with no loop: key masks, the player Animator's actions,
 * Projectile sizes, slots, moves and blinking out, each level's ball odds, speed and spawn
 * interval, text paging, the unlock record, and music choice. Private members are reached by name
 * through Phone.call, get and set, so those names must match the game's.
 */
package cn.valnevel.app;

import static cn.valnevel.app.Phone.*;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play, menus and storage rest on, on classes the game builds, with no game loop
 * running. MicroEmulator is started with the engine MIDlet only to give the canvas a device.
 */
public class RulesTest {

    /**
     * Built once and shared by all cases, so fields such as balls and the loaded text carry over
     * between them.
     */
    static GameCanvas canvas;

    @BeforeClass
    public static void device() throws Exception {
        start("engine.base.MyMidlet");
        canvas = new GameCanvas();
    }

    static int mask(int keyCode) throws Exception {
        // keyToMask is static, so it is called on the class.
        return (Integer) call(GameCanvas.class, "keyToMask", keyCode);
    }

    @Test
    public void keyCodesMapToTheirMasks() throws Exception {
        set(GameCanvas.class, "keyLayout", 0);
        // '2', '8', '4', '6' and '5' give bits 11 to 15, '*' bit 16 and '#' bit 17. '0' gives bit
        // 1 and '9' bit 10.
        assertEquals(2048, mask('2'));
        assertEquals(4096, mask('8'));
        assertEquals(8192, mask('4'));
        assertEquals(16384, mask('6'));
        assertEquals(32768, mask('5'));
        assertEquals(65536, mask('*'));
        assertEquals(131072, mask('#'));
        assertEquals(1 << 1, mask('0'));
        assertEquals(1 << 10, mask('9'));
        // -1 to -5 share the masks of '2', '8', '4', '6' and '5', and -6 and -7 give bits 18 and
        // 19. Each code is expected to give the same mask as its positive form.
        int[] codes = { -1, -2, -3, -4, -5, -6, -7 };
        int[] masks = { 2048, 4096, 8192, 16384, 32768, 262144, 524288 };
        for (int i = 0; i < codes.length; i++) {
            assertEquals("key " + codes[i], masks[i], mask(codes[i]));
            assertEquals("key " + -codes[i], masks[i], mask(-codes[i]));
        }
        // -50 is expected to give the same mask as up. 0, -8 and 100 give no bits.
        assertEquals("negative codes fold", 2048, mask(-50));
        assertEquals(0, mask(0));
        assertEquals(0, mask(-8));
        assertEquals(0, mask(100));
    }

    /**
     * frames[i] is the frame after i + 1 updates.
     */
    static int[] run(Animator a, int ticks) {
        int[] frames = new int[ticks];
        for (int i = 0; i < ticks; i++) {
            a.update();
            frames[i] = a.getFrame();
        }
        return frames;
    }

    @Test
    public void animatorPlaysEachActionAndReturnsToIdle() throws Exception {
        Animator a = new Animator();
        // Idle (action 1) cycles frames 1, 2, 2, 1, 1, 2.
        a.setAction(1);
        assertArrayEquals(new int[] { 1, 2, 2, 1, 1, 2 }, run(a, 6));

        int shots = GameCanvas.totalShots;
        // A strike (action 2) adds one to totalShots, shows frame 2 on the seventh of eight ticks,
        // and is back at idle by the eighth.
        a.setAction(2);
        int[] strike = run(a, 8);
        assertEquals(shots + 1, GameCanvas.totalShots);
        assertEquals(2, strike[strike.length - 2]);
        assertEquals(1, a.getAction());

        // The charged strike (action 5) shows frame 3 with hit x 78 and width 79, then frame 4 on
        // tick 10, and is idle again after 12 ticks.
        a.setAction(5);
        int[] charged = new int[12];
        for (int i = 0; i < charged.length; i++) {
            a.update();
            charged[i] = a.getFrame();
            if (a.getFrame() == 3) {
                assertEquals(78, a.getHitX());
                assertEquals(79, a.getFrameWidth());
            }
        }
        assertTrue(Arrays.toString(charged), charged[9] == 4 && charged[8] == 3);
        assertEquals(1, a.getAction());

        a.setAction(6);
        run(a, 4);
        assertEquals(1, a.getAction());

        // Action 8 never returns to idle.
        a.setAction(8);
        run(a, 20);
        assertEquals("the end poses never leave", 8, a.getAction());

        // Action 7 returns to idle while lives remain. At 0 lives it holds at frame 2.
        GameCanvas.lives = 1;
        a.setAction(7);
        run(a, 6);
        assertEquals(1, a.getAction());
        GameCanvas.lives = 0;
        a.setAction(7);
        run(a, 10);
        assertEquals(7, a.getAction());
        assertEquals(2, a.getFrame());

        // For actions 2 to 4, the inner loop stops once the action falls back to idle and checks
        // that each frame's bottom, srcY + height, is 76.
        for (int action = 2; action <= 4; action++) {
            a.setAction(action);
            for (int i = 0; i < 6 && a.getAction() == action; i++) {
                a.update();
                assertEquals("strike " + action + " frame " + a.getFrame() + " stands on row 76", 76,
                        a.getSrcY() + a.getFrameHeight());
            }
        }
    }

    @Test
    public void aStrikeThatMeetsNothingShowsMiss() throws Exception {
        // Both flags start cleared so the assertion shows the strike set showMiss. No ball exists
        // for action 3 to meet.
        GameCanvas.showMiss = false;
        GameCanvas.effectPending = false;
        Animator a = new Animator();
        a.setAction(1);
        a.setAction(3);
        run(a, 8);
        assertEquals(1, a.getAction());
        assertTrue(GameCanvas.showMiss);
    }

    @Test
    public void projectileSizesSlotsMovesAndBlinksOut() throws Exception {
        // Width, height and health for types 1 to 6. Only type 2 starts with health 2.
        int[][] sizes = { { 23, 30, 1 }, { 25, 40, 2 }, { 29, 70, 1 }, { 30, 30, 1 }, { 30, 30, 1 }, { 30, 30, 1 } };
        for (int t = 1; t <= 6; t++) {
            Projectile p = new Projectile();
            p.setType(t);
            assertEquals(sizes[t - 1][0], p.getBallWidth());
            assertEquals(sizes[t - 1][1], p.getBallHeight());
            assertEquals(sizes[t - 1][2], p.getHealth());
        }
        // Each slot starts at x 220 and y 180 + 25 × slot: 180, 205, 230.
        for (int slot = 0; slot < 3; slot++) {
            Projectile p = new Projectile();
            p.setType(1);
            p.setSlot(slot);
            assertEquals(220, p.getX());
            assertEquals(180 + 25 * slot, p.getY());
        }
        Projectile strong = new Projectile();
        strong.setType(2);
        strong.setSlot(0);
        assertEquals("strong balls hang 10 px higher", 170, strong.getY());

        // Speed -3 gives 220 → 217. takeHit leaves health 1, and knockBack moves the ball back 25
        // to 242.
        strong.setSpeed(-3);
        strong.update();
        assertEquals(217, strong.getX());
        strong.takeHit();
        strong.knockBack();
        assertEquals(242, strong.getX());
        assertEquals(1, strong.getHealth());

        // A destroyed ball blinks: its type reads 0, 2, 0 over three updates, it is done after the
        // third, and it no longer moves.
        strong.setDestroyed(true);
        strong.update();
        assertEquals(0, strong.getType());
        strong.update();
        assertEquals(2, strong.getType());
        assertFalse(strong.isDone());
        strong.update();
        assertEquals(0, strong.getType());
        assertTrue(strong.isDone());
        assertEquals("no move while blinking", 242, strong.getX());
    }

    @Test
    public void theBallAfterAFinishedOneStillMovesThatFrame() throws Exception {
        // Two updates leave this ball one update short of done. The updateBalls call therefore
        // finishes and removes it, and the ball behind it in the vector still moves 220 → 217 in
        // that same call.
        Projectile gone = new Projectile();
        gone.setType(1);
        gone.setDestroyed(true);
        gone.update();
        gone.update();
        Projectile next = new Projectile();
        next.setType(1);
        next.setSlot(0);
        next.setSpeed(-3);
        Vector balls = new Vector();
        balls.addElement(gone);
        balls.addElement(next);
        set(canvas, "balls", balls);
        call(canvas, "updateBalls");
        assertEquals(1, balls.size());
        assertEquals(217, next.getX());
    }

    @Test
    public void eachLevelHasItsBallKindsSpeedAndSpawnInterval() throws Exception {
        // Counts are per 100 rolls after a shuffle, listed by type 1 to 6. Level 0, for example,
        // gives 35 plain, 20 strong, 10 heavy, no iron, 20 capsules and 15 clocks. Exact counts
        // mean each shuffle yields every kind a fixed number of times.
        int[][] kinds = { { 35, 20, 10, 0, 20, 15 }, { 25, 25, 20, 10, 10, 10 }, { 25, 25, 23, 16, 4, 7 } };
        int[] speeds = { -2, -3, -3 };
        int[][] intervals = { { 24, 36 }, { 20, 22 }, { 15, 17 } };
        for (int level = 0; level < 3; level++) {
            call(canvas, "shuffleRandomTable");
            int[] counts = new int[6];
            for (int i = 0; i < 100; i++) {
                counts[(Integer) call(canvas, "rollBallKind", level) - 1]++;
            }
            assertArrayEquals("level " + level, kinds[level], counts);
            assertEquals(speeds[level], call(GameCanvas.class, "getBallSpeed", level));
            // 200 draws must stay within each level's range, for example 24 to 36 for level 0.
            for (int i = 0; i < 200; i++) {
                int interval = (Integer) call(canvas, "getSpawnInterval", level);
                assertTrue("level " + level + ": " + interval,
                        interval >= intervals[level][0] && interval <= intervals[level][1]);
            }
        }
        // Level 3 is past the three levels and gives kind 0.
        assertEquals(0, call(canvas, "rollBallKind", 3));
    }

    @Test
    public void introTextSplitsOnBarsIntoPagesOfSix() throws Exception {
        // 13 bar-ended lines make pages of 6 + 6 + 1, so 3 pages. First.bin splits into lines of
        // at most eight characters on two pages.
        call(canvas, "loadText", "/thirteen.bin");
        Vector lines = (Vector) get(GameCanvas.class, "textLines");
        assertEquals("a short tail without a bar is dropped", 13, lines.size());
        assertEquals("第1行", lines.elementAt(0));
        assertEquals("第13行", lines.elementAt(12));
        assertEquals(3, getInt(canvas, "pageCount"));

        call(canvas, "loadText", "/first.bin");
        lines = (Vector) get(GameCanvas.class, "textLines");
        assertEquals(2, getInt(canvas, "pageCount"));
        for (Object line : lines) {
            assertTrue((String) line, ((String) line).length() <= 8);
        }
    }

    @Test
    public void theUnlockFlagIsSavedAndReadBack() throws Exception {
        // Deleting the store and loading again gives the defaults: not unlocked, and "noname"
        // rows.
        call(canvas, "loadRecords");
        // The first run closes the store it made, so it can be deleted.
        RecordStore.deleteRecordStore("third");
        call(canvas, "loadRecords");
        assertFalse((Boolean) get(GameCanvas.class, "unlocked"));
        assertEquals("noname", ((String[]) get(canvas, "highScoreNames"))[0]);
        call(GameCanvas.class, "saveUnlockFlag");
        // A second canvas reads the flag back from the store.
        call(new GameCanvas(), "loadRecords");
        assertTrue((Boolean) get(GameCanvas.class, "unlocked"));
    }

    /**
     * Reads until read returns 0 or -1, into at most 4096 bytes.
     */
    static byte[] bytes(InputStream in) throws Exception {
        byte[] data = new byte[4096];
        int n = 0;
        for (int r; (r = in.read(data, n, data.length - n)) > 0;) {
            n += r;
        }
        return Arrays.copyOf(data, n);
    }

    /** Which MIDI file each screen change picks; the files are standard MIDI. */
    @Test
    public void musicFollowsTheScreensAndSetMutedSetsBothFlags() throws Exception {
        // Each pair goes to changeState(first, 2, second). For the pair 10, 11, accuracy 80 picks
        // sound3 and 79 picks sound4.
        int[][] pairs = { { 15, 7 }, { 6, 5 }, { 11, 5 }, { 10, 11 }, { 10, 11 } };
        int[] accuracy = { 0, 0, 0, 80, 79 };
        String[] files = { "/sound2.mid", "/sound1.mid", "/sound1.mid", "/sound3.mid", "/sound4.mid" };
        for (int i = 0; i < pairs.length; i++) {
            canvas.changeState(pairs[i][0], 2, pairs[i][1]);
            set(GameCanvas.class, "accuracy", accuracy[i]);
            call(canvas, "playTransitionMusic");
            InputStream stream = (InputStream) get(canvas, "midiStream");
            // Skips the rest when the stream has no bytes available.
            assumeTrue("with no audio device the stream is left unread", stream.available() > 0);
            byte[] expected = bytes(getClass().getResourceAsStream(files[i]));
            assertArrayEquals(files[i], expected, bytes(stream));
            assertNotNull(MidiSystem.getSequence(getClass().getResourceAsStream(files[i])));
        }
        // true sets both flags and false clears both.
        GameMIDlet.setMuted(true);
        assertTrue(GameCanvas.musicOn && GameCanvas.musicPlaying);
        GameMIDlet.setMuted(false);
        assertFalse(GameCanvas.musicOn || GameCanvas.musicPlaying);
    }
}
