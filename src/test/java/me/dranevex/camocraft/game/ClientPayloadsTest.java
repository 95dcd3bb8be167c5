/*
 * Each test starts a round with Play, moves it to the needed phase, then sends payloads as a
 * client would. It checks what the server did through the printed log, the payloads other players
 * received, the points, or the entities in the world.
 */
package me.dranevex.camocraft.game;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import me.dranevex.camocraft.net.MechaPayloads.FreecamStateC2S;
import me.dranevex.camocraft.net.MechaPayloads.GameStateS2C;
import me.dranevex.camocraft.net.MechaPayloads.HunterCrawlS2C;
import me.dranevex.camocraft.net.MechaPayloads.ModelRotationS2C;
import me.dranevex.camocraft.net.MechaPayloads.PlaceCloneC2S;
import me.dranevex.camocraft.net.MechaPayloads.PoseS2C;
import me.dranevex.camocraft.net.MechaPayloads.SetModelRotationC2S;
import me.dranevex.camocraft.net.MechaPayloads.SetPoseC2S;
import me.dranevex.camocraft.net.MechaPayloads.SkinDataS2C;
import me.dranevex.camocraft.net.MechaPayloads.ToggleHunterCrawlC2S;
import me.dranevex.camocraft.net.MechaPayloads.UploadSkinC2S;
import me.dranevex.camocraft.net.MechaPayloads.UseInvisibilityC2S;
import me.dranevex.camocraft.net.MechaPayloads.WhistleC2S;

import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.phys.AABB;

/**
 * The payloads only a client sends, each encoded through its codec and handed to CamoCraft's
 * receiver on the next tick. Bob hunts Alice and Cara, all at the map centre.
 */
class ClientPayloadsTest {

    private static Play round(String startLine, GamePhase phase) {
        Play play = new Play("Alice", "Bob", "Cara");
        play.start("Alice", "Bob", startLine, phase);
        return play;
    }

    private static UUID alice(Play play) {
        return play.player("Alice").getUUID();
    }

    @Test
    void aWhistleWhileSeekingGivesFivePointsAndTheSoundOncePerFiveSeconds() {
        // No whistle sound during HIDING.
        Play play = round("/start 5 10 1", GamePhase.HIDING);
        assertFalse(play.send("Alice", new WhistleC2S()).contains("camocraft:whistle"));
        play.until(GamePhase.SEEKING);

        // The whistle plays to others and gives Alice 5 points. A second whistle right away is
        // refused. Each send takes one tick, so 98 ticks plus the two sends make the 100 ticks of
        // five seconds.
        String printed = play.send("Alice", new WhistleC2S());
        assertTrue(printed.contains("Sound camocraft:whistle -> Bob"), printed);
        assertEquals(5, play.points("Cara", "Alice"));
        assertFalse(play.send("Alice", new WhistleC2S()).contains("camocraft:whistle"));
        play.run("tick 98");
        assertTrue(play.send("Alice", new WhistleC2S()).contains("Sound camocraft:whistle -> Cara"));
    }

    @Test
    void freecamOnRefusesTheWhistleAndOffAllowsIt() {
        Play play = round("/start 5 10 1", GamePhase.SEEKING);
        // While freecam is on, the whistle makes no sound. Turning freecam off lets it sound
        // again.
        play.send("Alice", new FreecamStateC2S(true));
        assertFalse(play.send("Alice", new WhistleC2S()).contains("camocraft:whistle"));
        play.send("Alice", new FreecamStateC2S(false));
        assertTrue(play.send("Alice", new WhistleC2S()).contains("Sound camocraft:whistle -> Bob"));
    }

    @Test
    void aCloneIsPlacedOnlyWithACharge() {
        // With no charge, no clone appears. After 1000 ticks a charge is available, so one
        // mannequin is spawned, and its rotation of 900 tenths is broadcast under the clone's own
        // UUID. The next placement finds no charge and spawns nothing.
        Play play = round("/start 5 60 1", GamePhase.SEEKING);
        AABB around = new AABB(-5, 60, -5, 5, 70, 5);
        play.send("Alice", new PlaceCloneC2S(900));
        assertEquals(0, play.server().overworld().getEntitiesOfClass(Mannequin.class, around, e -> true).size());

        play.run("tick 1000");
        play.send("Alice", new PlaceCloneC2S(900));
        List<Mannequin> clones = play.server().overworld().getEntitiesOfClass(Mannequin.class, around, e -> true);
        assertEquals(1, clones.size());
        assertTrue(play.sent("Bob", ModelRotationS2C.class).contains(new ModelRotationS2C(clones.get(0).getUUID(), 900)));
        play.send("Alice", new PlaceCloneC2S(900));
        assertEquals(1, play.server().overworld().getEntitiesOfClass(Mannequin.class, around, e -> true).size());
    }

    @Test
    void invisibilityListsTheHiderFor60TicksAndEarnsNoPoints() {
        Play play = round("/start 5 80 1", GamePhase.SEEKING);
        // After 1500 seeking ticks invisibility can be used. Alice stays listed for 60 ticks: the
        // send tick plus 58, then 2 more clear her. Her points are read while she is still
        // invisible.
        play.run("tick 1500");
        play.send("Alice", new UseInvisibilityC2S());
        assertEquals(List.of(alice(play)), play.last("Bob", GameStateS2C.class).invisibleHiders());
        play.run("tick 58");
        assertEquals(List.of(alice(play)), play.last("Bob", GameStateS2C.class).invisibleHiders());
        assertEquals(75, play.points("Cara", "Alice"));
        play.run("tick 2");
        assertEquals(List.of(), play.last("Bob", GameStateS2C.class).invisibleHiders());
    }

    @Test
    void aPoseIsBroadcastInClassicModeAndRefusedOutOfRangeOrInBlockMode() {
        Play play = round("/start 5 10 1", GamePhase.HIDING);
        // Pose 3 is broadcast. Pose 9 is past the last id, so it is refused. In block mode no pose
        // is accepted.
        play.send("Alice", new SetPoseC2S(3));
        assertEquals(List.of(new PoseS2C(alice(play), 3)), play.sent("Bob", PoseS2C.class));
        play.send("Alice", new SetPoseC2S(9));
        assertEquals(List.of(), play.sent("Bob", PoseS2C.class));

        play = round("/startblock 5 10 1", GamePhase.HIDING);
        play.send("Alice", new SetPoseC2S(3));
        assertEquals(List.of(), play.sent("Bob", PoseS2C.class));
    }

    @Test
    void aModelRotationIsBroadcastAtMostTwiceATickAndOnlyWhenItChanges() {
        Play play = round("/start 5 10 1", GamePhase.HIDING);
        // Three rotations in one tick: only the first two reach Bob. Sending the current value
        // 1800 again broadcasts nothing.
        play.send("Alice", new SetModelRotationC2S(900), new SetModelRotationC2S(1800), new SetModelRotationC2S(2700));
        assertEquals(List.of(new ModelRotationS2C(alice(play), 900), new ModelRotationS2C(alice(play), 1800)),
                play.sent("Bob", ModelRotationS2C.class));
        play.send("Alice", new SetModelRotationC2S(1800));
        assertEquals(List.of(), play.sent("Bob", ModelRotationS2C.class));
    }

    @Test
    void aValidSkinIsBroadcastAndAMalformedOneRefused() {
        Play play = round("/start 5 10 1", GamePhase.HIDING);
        // Every non-transparent texel of the grey skin is painted opaque red, and transparent ones
        // stay 0. The skin decompressed on Bob's side must equal the one sent.
        int[] painted = MechaSkins.createGreySkin();
        for (int i = 0; i < painted.length; i++) {
            painted[i] = painted[i] == 0 ? 0 : 0xFFCC2200;
        }
        play.send("Alice", new UploadSkinC2S(MechaSkins.compress(painted)));
        List<SkinDataS2C> skins = play.sent("Bob", SkinDataS2C.class);
        assertEquals(1, skins.size());
        assertEquals(alice(play), skins.get(0).uuid());
        assertArrayEquals(painted, MechaSkins.decompress(skins.get(0).data()));

        int[] holed = painted.clone();
        // Index 8 + 8*64 is texel u 8, v 8 in rows 64 wide. Zero alpha there makes the skin
        // invalid, just as three stray bytes are. Neither is broadcast.
        holed[8 + 8 * 64] = 0x00CC2200; // a head texel, which must stay opaque
        for (byte[] malformed : List.of(new byte[] {1, 2, 3}, MechaSkins.compress(holed))) {
            play.send("Alice", new UploadSkinC2S(malformed));
            assertEquals(List.of(), play.sent("Bob", SkinDataS2C.class));
        }
    }

    @Test
    void onlyASeekingHunterCanCrawl() {
        Play play = round("/start 5 10 1", GamePhase.SEEKING);
        // Alice is a hider, so her crawl request is ignored. Bob, the seeking hunter, is broadcast
        // to Cara and marked as crawling.
        play.send("Alice", new ToggleHunterCrawlC2S(true));
        assertEquals(List.of(), play.sent("Cara", HunterCrawlS2C.class));
        assertFalse(GameManager.isHunterCrawling(play.player("Alice")));

        play.send("Bob", new ToggleHunterCrawlC2S(true));
        assertEquals(List.of(new HunterCrawlS2C(play.player("Bob").getUUID(), true)), play.sent("Cara", HunterCrawlS2C.class));
        assertTrue(GameManager.isHunterCrawling(play.player("Bob")));
    }
}
