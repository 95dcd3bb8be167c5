/*
 * Tests the points a hider earns while the hunter can see them, read from PointsS2C payloads
 * through Play.points. Alice hunts facing +Z with Bob 5 blocks ahead, so each test changes only
 * the view, the distance or the ticks.
 */
package me.dranevex.camocraft.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.dranevex.camocraft.net.MechaPayloads;

import org.junit.jupiter.api.Test;

/** Job 6: a hider the hunter can see gains a point a second. Alice hunts Bob. */
class ScoringTest {

    private static Play seeking(String startLine) {
        Play play = new Play("Alice", "Bob");
        play.start("Alice", "Alice", startLine, GamePhase.SEEKING);
        play.run("Alice tp 0.5 64 0.5 0 0", "Bob tp 0.5 64 5.5");
        return play;
    }

    @Test
    void aHiderInSightGainsAPointASecond() {
        Play play = seeking("/start 5 10 1");
        play.run("tick 100");
        // 100 ticks are 5 seconds at 20 ticks a second, hence 5 points.
        assertEquals(5, play.points("Bob", "Bob"));
    }

    @Test
    void aHiderBehindBlocksOrBeyond32BlocksGainsNothing() {
        Play play = seeking("/start 5 10 1");
        for (int x = -1; x <= 1; x++) {
            for (int y = 64; y <= 66; y++) {
                play.run("setblock " + x + " " + y + " 3 minecraft:stone");
            }
        }
        play.run("tick 100");
        assertEquals(0, play.points("Bob", "Bob"));

        // Bob is now behind Alice at 34 blocks, beyond 32; the later 31.5 blocks earn a point in
        // 20 ticks, so her facing does not matter.
        play.run("Bob tp 0.5 64 -33.5");
        play.run("tick 40");
        assertEquals(0, play.points("Bob", "Bob"));
        play.run("Bob tp 0.5 64 -31");
        play.run("tick 20");
        assertEquals(1, play.points("Bob", "Bob"));
    }

    @Test
    void huntersGetAnEarlySnapshotThatCountsToTheNextOne() {
        Play play = new Play("Alice", "Bob", "Cara");
        play.start("Alice", "Cara", "/start 5 60 1", GamePhase.SEEKING);
        play.run("tick 40");
        List<MechaPayloads.PointsS2C> snapshots = play.sent("Cara", MechaPayloads.PointsS2C.class);
        assertEquals(1, snapshots.size());
        // Forty ticks into seeking, Cara has had one snapshot, 580 ticks before the next.
        assertEquals(580, snapshots.get(0).snapshotTicksLeft());
    }

    @Test
    void chargesForACloneAndInvisibilityAreEarnedAt50And75Points() {
        Play play = seeking("/start 5 80 1");
        // A point every 20 ticks gives 49 at tick 990 and 50 at 1000; 75 comes 500 ticks later,
        // and Alice, the hunter, is told nothing.
        assertFalse(play.run("tick 990").contains("You earned"));
        assertTrue(play.run("tick 10").contains("[Bob] 50 points! You earned a clone."));
        String printed = play.run("tick 500");
        assertTrue(printed.contains("[Bob] 75 points! You earned invisibility."), printed);
        assertFalse(printed.contains("[Alice]"), printed);
    }
}
