/*
 * Unit tests for OwnTimeClock that feed its tick method one tick at a time for a single owner with
 * the flag set to true, through run, which stops at the first wake. They cover the settle delay
 * after a task ends, the single free-moment wake, silence after a dispatch or a call to her side,
 * and which doing strings count as tasks.
 */
package com.zallabex.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class OwnTimeClockTest {

    private final OwnTimeClock clock = new OwnTimeClock();
    private final UUID owner = UUID.randomUUID();

    /** Ticks the clock from {@code from} to {@code to} inclusive and returns the first wake. */
    private OwnTimeClock.Wake run(String doing, long from, long to) {
        for (long t = from; t <= to; t++) {
            OwnTimeClock.Wake w = clock.tick(owner, doing, t, true);
            if (w != null) return w;
        }
        return null;
    }

    @Test
    void finishedTaskIsAskedAboutAfterSettlingThenFreeMomentOnce() {
        run("mine:log", 0, 100);
        // Ticks 101 through 99 + SETTLE_TICKS stay silent after the task's last tick at 100; the
        // step-done wake must then arrive by tick 200.
        assertNull(run(null, 101, 101 + OwnTimeClock.SETTLE_TICKS - 2));
        OwnTimeClock.Wake done = run(null, 101 + OwnTimeClock.SETTLE_TICKS - 1, 200);
        assertEquals(new OwnTimeClock.Wake("goal_step_done", "mine:log"), done);
        // The free-moment wake follows the step-done one, no later than IDLE_TICKS + 10 past tick
        // 101.
        OwnTimeClock.Wake free = run(null, 200, 101 + OwnTimeClock.IDLE_TICKS + 10);
        assertEquals("free_moment", free.triggerType());
        assertNull(run(null, 1000, 3000), "one wake per arming");
    }

    @Test
    void interruptionByAnotherVerbOrCallOverRaisesNoStepDone() {
        run("mine:log", 0, 100);
        // A dispatch of another verb at tick 95, while the task is still running, counts as an
        // interruption, so no step-done wake follows.
        clock.noteDispatch(owner, 95, "follow", "follow");
        assertNull(run(null, 101, 101 + OwnTimeClock.SETTLE_TICKS + 5));

        // reset clears the whole clock, so the second case starts with no history.
        clock.reset();
        run("farm", 0, 100);
        clock.noteCalledOver(owner, 100);
        assertNull(run(null, 101, 2000));
        assertEquals("called to her side, staying until something happens", clock.whyNot(owner, null, 2000));
    }

    @Test
    void onlyRealWorkIsATask() {
        // A verb like follow and a string with an empty first part are not tasks, while a
        // capitalised Mine with extra parts still counts.
        assertEquals(false, OwnTimeClock.isTask("follow:Steve"));
        assertEquals(false, OwnTimeClock.isTask(":x"));
        assertEquals(true, OwnTimeClock.isTask("Mine:iron:3"));
    }
}
