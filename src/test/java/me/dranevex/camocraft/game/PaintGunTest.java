/*
 * Tests the hunter's paint gun during seeking: a use fires a PaintballEntity that later ticks
 * carry to a hider or a block, and an attack with the gun captures within reach. Ammo is read from
 * the last HunterAmmoS2C a player was sent and paintballs are counted in the world, so each test
 * checks both chat and world state.
 */
package me.dranevex.camocraft.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.dranevex.camocraft.CamoCraft;
import me.dranevex.camocraft.entity.PaintballEntity;
import me.dranevex.camocraft.net.MechaPayloads.HunterAmmoS2C;

import org.junit.jupiter.api.Test;

import net.minecraft.world.phys.AABB;

/** Job 5: the hunter's paint gun, shot and swung, and its ammo. Bob hunts Alice and Cara. */
class PaintGunTest {

    /**
     * Bob stands at the centre facing +Z (yaw 0), with the hiders 30 blocks to either side along
     * X, out of his line of fire.
     */
    private static Play seeking(String startLine) {
        Play play = new Play("Alice", "Bob", "Cara");
        play.start("Alice", "Bob", startLine, GamePhase.SEEKING);
        play.run("Bob tp 0.5 64 0.5 0 0", "Alice tp 30.5 64 0.5", "Cara tp -30.5 64 0.5");
        return play;
    }

    private static int paintballs(Play play) {
        return play.server().overworld().getEntitiesOfClass(PaintballEntity.class,
                new AABB(-1000, -1000, -1000, 1000, 1000, 1000), e -> true).size();
    }

    @Test
    void aShotFliesAndCapturesTheHiderItHitsAndPaysTheShooter() {
        Play play = seeking("/start 5 10 1");
        // Cara now stands 10 blocks straight ahead of Bob, in the shot's path.
        play.run("Cara tp 0.5 64 10.5");
        assertTrue(play.run("Bob use").contains("Bob uses 1 camocraft:paint_gun: SUCCESS"));
        assertEquals(4, play.last("Bob", HunterAmmoS2C.class).ammo());
        assertEquals(1, paintballs(play));

        String printed = play.run("tick 3");
        assertTrue(printed.contains("[Alice] Cara was found and is now a HUNTER!"), printed);
        // The hit pays Bob: the 4 left after the shot become 6. Cara, now a hunter, gets the gun
        // with 5.
        assertEquals(6, play.last("Bob", HunterAmmoS2C.class).ammo());
        assertEquals(5, play.last("Cara", HunterAmmoS2C.class).ammo());
        assertTrue(play.player("Cara").getInventory().getSelectedItem().is(CamoCraft.PAINT_GUN));
        assertEquals(0, paintballs(play));
        assertEquals(GamePhase.SEEKING, play.phase());
    }

    @Test
    void aShotIntoAWallCapturesNobody() {
        Play play = seeking("/start 5 10 1");
        // The stone at 0 65 5 sits halfway along the line from Bob's eyes to Cara.
        play.run("Cara tp 0.5 64 10.5", "setblock 0 65 5 minecraft:stone");
        assertTrue(play.run("Bob use").contains(": SUCCESS"));
        String printed = play.run("tick 3");
        assertFalse(printed.contains("was found"), printed);
        assertEquals(0, paintballs(play));
        assertFalse(play.player("Cara").getInventory().getSelectedItem().is(CamoCraft.PAINT_GUN));
    }

    @Test
    void aShotAtTheUpperBodyOverABlockBeforeTheFeetCaptures() {
        Play play = seeking("/start 5 10 1");
        // Bob stands two blocks higher, pitched 12.5 degrees down at Cara; the stone at 0 64 9 is
        // just before her feet, so only a path to her upper body clears it.
        play.run("Bob tp 0.5 66 0.5 0 12.5", "Cara tp 0.5 64 10.5", "setblock 0 64 9 minecraft:stone");
        assertTrue(play.run("Bob use").contains(": SUCCESS"));
        String printed = play.run("tick 3");
        assertTrue(printed.contains("[Alice] Cara was found and is now a HUNTER!"), printed);
    }

    @Test
    void withoutAmmoNothingIsFiredUntilTheRefill() {
        Play play = seeking("/start 5 61 1");
        // Pitch -90 aims straight up, so the five shots hit nobody.
        play.run("Bob tp 0.5 64 0.5 0 -90");
        for (int shot = 0; shot < 5; shot++) {
            play.run("Bob use");
        }
        assertEquals(0, play.last("Bob", HunterAmmoS2C.class).ammo());
        assertTrue(play.run("Bob use").contains(": FAIL"));
        // The five fired balls are still in flight; the refused sixth added none.
        assertEquals(5, paintballs(play));

        play.run("tick 1190");
        assertTrue(play.run("Bob use").contains(": FAIL"));
        play.run("tick 10");
        // One shot comes back between 1190 and 1200 ticks after the magazine emptied.
        assertEquals(1, play.last("Bob", HunterAmmoS2C.class).ammo());
        assertTrue(play.run("Bob use").contains(": SUCCESS"));
    }

    @Test
    void aSwingWithTheGunCapturesWithinFiveBlocksOncePerTenSeconds() {
        Play play = seeking("/start 5 20 1");
        // Both hiders are within five blocks (Cara 4, Alice 3.5), so Alice's failure next comes
        // from the cooldown, not distance.
        play.run("Cara tp 0.5 64 4.5", "Alice tp 0.5 64 4");
        String printed = play.run("Bob attack Cara");
        assertTrue(printed.contains("Bob attacks Cara: SUCCESS"), printed);
        assertTrue(printed.contains("[Alice] Cara was found and is now a HUNTER!"), printed);
        assertTrue(play.run("Bob attack Alice").contains("Bob attacks Alice: FAIL"));

        play.run("tick 200");
        printed = play.run("Bob attack Alice");
        assertTrue(printed.contains("Bob attacks Alice: SUCCESS"), printed);
        // Cara is a hunter now, so capturing Alice leaves no hider.
        assertTrue(printed.contains("[Cara] THE HUNTERS WIN!"), printed);
        assertEquals(GamePhase.ENDED, play.phase());
    }

    @Test
    void aSwingOutOfReachFailsAndStillSpendsTheTenSeconds() {
        Play play = seeking("/start 5 20 1");
        // Cara at 5.5 blocks is out of reach.
        play.run("Cara tp 0.5 64 6");
        assertTrue(play.run("Bob attack Cara").contains("Bob attacks Cara: FAIL"));
        play.run("Cara tp 0.5 64 3");
        // At 2.5 blocks she is in reach, yet the missed swing already started the ten seconds.
        assertTrue(play.run("Bob attack Cara").contains("Bob attacks Cara: FAIL"));
        play.run("tick 200");
        assertTrue(play.run("Bob attack Cara").contains("Bob attacks Cara: SUCCESS"));
    }
}
