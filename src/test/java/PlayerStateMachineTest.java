/*
 * Tests for PlayerStateMachine that replace the static Fighter.engine with a fresh Engine and
 * Session on each start, so no state carries over between scenarios. The helpers drive the screen
 * only through its public calls: dispatchKey for key presses and releases, onEnterFrame followed
 * by updateFrame for time, handleCommand, and onIdle. Assertions then read the fighters, the
 * layout elements and the session's cue queue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Drives the match screen the way Main does: keys, frames, commands and focus.
 */
public class PlayerStateMachineTest {
    /**
     * Both fields are replaced by each start call, so a test that calls start twice checks only
     * the second match.
     */
    private Fighter game;
    private PlayerStateMachine screen;

    /**
     * The engine and session must exist before setUp, because setUp takes hitboxes from
     * Fighter.engine.session.hitboxPool. The closing tick(100) runs one frame so each scenario
     * begins after a first frame.
     */
    private void start(int mode, int syncMode) {
        game = new Fighter(mode);
        game.syncMode = syncMode;
        Fighter.engine = new Engine();
        Fighter.engine.session = new Session(game);
        screen = new PlayerStateMachine((byte) 0, game);
        screen.setUp();
        tick(100);
    }

    /**
     * Bindings are applied before time advances, and pending is always 0, so ms is the only time
     * input.
     */
    private void tick(int ms) {
        screen.onEnterFrame();
        screen.updateFrame(0, ms);
    }

    /**
     * A press followed at once by a release never leaves a key held, so a tap cannot trigger the
     * 300 ms repeat.
     */
    private void tap(int key) {
        screen.dispatchKey(key, false);
        screen.dispatchKey(key, true);
    }

    private Fighter player(int i) {
        return game.moves[i].fighter;
    }

    /**
     * Each queued id gets a leading space, so ids 3 and 10 read " 3 10" and an empty queue reads
     * "". Only the first count entries are used.
     */
    private String cues() {
        CueQueue q = Fighter.engine.session.cues;
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < q.count; i++) {
            out.append(' ').append(q.ids[i]);
        }
        return out.toString();
    }

    /** Steps player 0 into reach of the opponent (60 -> 100 against 140). */
    private void closeIn() {
        for (int i = 0; i < 4; i++) {
            tap(4);
        }
    }

    /** Player 0 knocks out an opponent with one hit left. */
    private void knockOut(int mode) {
        start(mode, 0);
        player(1).gauges[0].value = 10;
        closeIn();
        tap(10);
        // The loop stops as soon as the phase leaves 3, running at most 600 ms of frames.
        for (int i = 0; i < 6 && screen.phase == 3; i++) {
            tick(100);
        }
    }

    @Test
    public void mainReadsLinesAndPrintsAStatusLineForEach() throws Exception {
        // The real streams are restored in finally so that later tests print normally even if main
        // throws.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Five commands are expected to give six output lines, and the unknown "bogus" command
        // gives the line that starts with "error:".
        System.setIn(new ByteArrayInputStream("tick 100\npress 4\nbogus\nrelease 4\ntick 100\n".getBytes("UTF-8")));
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Main.main(new String[] {"0"});
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String[] lines = printed.toString("UTF-8").split("\n");
        assertTrue(lines[0].startsWith("phase 3 life 100/100"));
        assertTrue(lines[1].startsWith("37=\"0\""));
        assertTrue(lines[2].startsWith("phase 3"));
        assertTrue(lines[3].startsWith("error:"));
        assertEquals(6, lines.length);
    }

    @Test
    public void setUpBindsTheLayoutAndTearDownGivesItBack() {
        // Only mode 4 makes both buffer slots share one sprite.
        for (int mode : new int[] {0, 4}) {
            game = new Fighter(mode);
            Fighter.engine = new Engine();
            Session session = new Session(game);
            Fighter.engine.session = session;
            // Slot 5 is preset to 9 to check that tearDown leaves it untouched, while slot 28 must
            // end at 0.
            session.slotMap[5] = 9;
            screen = new PlayerStateMachine((byte) 0, game);
            screen.setUp();
            assertEquals(3, screen.lifecycle);
            assertSame(screen.layout[37], screen.pointsEffect);
            assertSame(screen.layout[38], screen.chainEffect.container);
            assertEquals(mode == 4, screen.bufferSprites[1] == screen.bufferSprites[0]);
            assertEquals(2, screen.prompt);
            int taken = Fighter.engine.colliders.size();

            screen.tearDown();
            assertEquals(0, screen.lifecycle);
            assertEquals(null, screen.bufferSprites[0]);
            assertEquals(null, screen.bufferSprites[1]);
            assertEquals(0, Fighter.engine.colliders.size());
            // tearDown empties the colliders and returns one more hitbox to the pool than the
            // number of colliders counted.
            assertEquals(taken + 1, session.hitboxPool.size());
            assertEquals(9, session.slotMap[5]);
            assertEquals(0, session.slotMap[28]);
        }
    }

    @Test
    public void keysStepRepeatMirrorAndSwapOnce() {
        start(1, 0);
        assertEquals(3, screen.phase);
        tap(4);
        assertEquals(70, player(0).offset);
        tap(3);
        assertEquals(60, player(0).offset);

        // Both directions held cancel each other; the one still held then repeats after 300 ms.
        screen.dispatchKey(4, false);
        screen.dispatchKey(3, false);
        assertEquals(70, player(0).offset);
        screen.dispatchKey(3, true);
        // Releasing 3 leaves 4 as the held direction.
        assertEquals(4, screen.heldDirection);
        // After three 100 ms frames the offset has not moved, and the fourth frame, at 400 ms,
        // repeats one step from 70 to 80.
        for (int i = 0; i < 3; i++) {
            tick(100);
        }
        assertEquals(70, player(0).offset);
        tick(100);
        assertEquals(80, player(0).offset);
        screen.dispatchKey(4, true);

        // Right of the opponent the keys are mirrored: 4 steps left.
        player(0).offset = 150;
        tick(100);
        tap(4);
        assertEquals(140, player(0).offset);

        tap(7);
        Animation stored = player(0).storedAnimation;
        assertNotNull(stored);
        // A second tap of 7 keeps the same stored animation.
        tap(7);
        assertSame(stored, player(0).storedAnimation);
        tick(500);
        assertSame(stored, screen.storedSprite.animation);
        assertTrue(cues().endsWith(" 2"));
    }

    @Test
    public void strikesHitMissAndAreBlocked() {
        start(0, 0);
        // From the starting distance the strike misses, so the miss count rises and the gauge
        // stays full.
        tap(10);
        for (int i = 0; i < 3; i++) {
            tick(100);
        }
        assertEquals(1, player(0).misses);
        assertEquals(100, player(1).gauges[0].value);

        closeIn();
        tap(10);
        for (int i = 0; i < 6; i++) {
            tick(100);
        }
        // The hit takes 10 from the gauge and adds 10 points, shown as the text "10".
        assertEquals(90, player(1).gauges[0].value);
        assertEquals(10, player(0).points);
        assertEquals("10", screen.pointsEffect.projectile.frames);
        assertEquals(" 3", cues());

        // In versus the opponent strikes back high; holding the stance blocks it.
        start(3, 0);
        closeIn();
        // The key is pressed but not released, so the stance stays held through the opponent's
        // strike.
        screen.dispatchKey(2, false);
        for (int i = 0; i < 6; i++) {
            tick(100);
        }
        assertEquals(100, player(0).gauges[0].value);
        assertEquals(4, screen.prompt);
        screen.dispatchKey(2, true);
        for (int i = 0; i < 6; i++) {
            tick(100);
        }
        assertTrue(player(0).gauges[0].value < 100);
    }

    @Test
    public void aKnockOutEndsTheRoundAndTheScreenLeaves() {
        knockOut(0);
        assertEquals(6, screen.phase);
        assertEquals(1, player(0).mode);
        assertTrue(player(1).defeated);
        assertTrue(Fighter.isRunning(screen.resultHitbox));
        assertEquals(" 0 3 10 10", cues());
        // After the knockout the screen stays running for another 2900 ms and leaves on the next
        // 100 ms frame.
        tick(2900);
        assertEquals(3, screen.lifecycle);
        tick(100);
        assertEquals(6, screen.lifecycle);

        knockOut(0);
        // Once the screen is leaving, command 24 no longer pauses it.
        screen.handleCommand(24);
        assertEquals(6, screen.lifecycle);
    }

    @Test
    public void towerGoesToTheNextRoundUntilTheLast() {
        // In tower mode 5 a knockout moves to phase 4 and turn 1 and refills the opponent's gauge
        // to 100.
        knockOut(5);
        assertEquals(4, screen.phase);
        assertEquals(1, game.turn);
        assertEquals(100, player(1).gauges[0].value);
        tick(1000);
        assertEquals(7, screen.phase);
        assertEquals("#13#f13#75", screen.announceEffect.projectile.frames);
        assertEquals("#74", Fighter.engine.session.banner.frames);
        assertEquals(10, player(0).points);
        // Command 2 brings the announce phase 7 back to play and hides the announcement.
        screen.handleCommand(2);
        assertEquals(3, screen.phase);
        assertFalse(screen.announceEffect.shown);

        // This sets up the last round: player 0 is in reach at offset 100 and the opponent has one
        // hit left.
        game.turn = 1;
        player(0).offset = 100;
        player(1).gauges[0].value = 10;
        tap(10);
        for (int i = 0; i < 6; i++) {
            tick(100);
        }
        assertEquals(6, screen.phase);
    }

    @Test
    public void focusLossPausesAndVersusReachesItsGoalTime() {
        start(1, 0);
        // With focusState 0, onIdle pauses the screen, and the score is still 100 after the next
        // frame.
        Fighter.engine.session.focusState = 0;
        screen.onIdle();
        assertEquals(2, screen.lifecycle);
        tick(100);
        assertEquals(100, player(0).score);

        start(3, 0);
        tick(60000);
        // The flag is cleared after the 60000 ms frame, so only the next onEnterFrame can set it
        // again.
        screen.goalReached = false;
        screen.onEnterFrame();
        assertTrue(screen.goalReached);
        assertEquals("60", screen.timerEffect.projectile.frames);
    }

    @Test
    public void syncedSteppingKeepsTheRemainder() {
        start(1, 1);
        // With syncMode 1, a 120 ms frame leaves the timer at 20 and the score at 200.
        tick(120);
        assertEquals(200, player(0).score);
        assertEquals(20, game.timer);
    }
}
