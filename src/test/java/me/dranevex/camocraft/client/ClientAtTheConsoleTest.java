/*
 * Runs whole rounds through the console-backed Play harness and checks what the player at the
 * keyboard sees and sends: HUD lines, the help prompt, the pose wheel, painting, hider abilities,
 * hunter crawl, and the client reset on stop or leave. Each test builds its own Play, turns keys
 * and clicks into console lines, and then runs at least one tick so the C2S packet is handled and
 * the S2C replies show up in the log. Painted skins are read back texel by texel through
 * ClientSkinManager.sampleOverridePixel and compared with the payload Bob was sent, so client and
 * server views of a skin are checked against each other.
 */
package me.dranevex.camocraft.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import host.ConsoleSession;
import me.dranevex.camocraft.client.camera.RoundCamera;
import me.dranevex.camocraft.client.pose.PoseManager;
import me.dranevex.camocraft.client.skin.ClientSkinManager;
import me.dranevex.camocraft.game.GameManager;
import me.dranevex.camocraft.game.GamePhase;
import me.dranevex.camocraft.game.MechaSkins;
import me.dranevex.camocraft.game.Play;
import me.dranevex.camocraft.net.MechaPayloads.HunterCrawlS2C;
import me.dranevex.camocraft.net.MechaPayloads.ModelRotationS2C;
import me.dranevex.camocraft.net.MechaPayloads.PoseS2C;
import me.dranevex.camocraft.net.MechaPayloads.SkinDataS2C;

import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client jobs of the player at the keyboard, played at the host console with the keys, clicks
 * and screens a player uses. Alice is at the keyboard unless a test says otherwise.
 */
class ClientAtTheConsoleTest {
    /**
     * Full-alpha ARGB values; count compares with ==, so a colour off in any channel counts as
     * zero.
     */
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;
    /** What the picker reads from the stone floor. */
    private static final int STONE = 0xFF7F7F7F;

    /**
     * Returns a Play already in HIDING, started by names[0] with the given command line and Bob as
     * the second name, so callers list Bob among the names.
     */
    private static Play hiding(String startLine, String... names) {
        Play play = new Play(names);
        play.start(names[0], "Bob", startLine, GamePhase.HIDING);
        return play;
    }

    private static UUID uuid(Play play, String name) {
        return play.player(name).getUUID();
    }

    private static List<String> hud(Play play) {
        return play.run("hud").lines().toList();
    }

    /**
     * The condition is checked before each tick, so nothing runs if it already holds; the
     * 3000-tick cap turns a charge that never arrives into a failure instead of a hang.
     */
    private static void until(Play play, BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 3000, "not reached in 3000 ticks");
            play.run("tick 1");
        }
    }

    /**
     * Row-major over the 64x64 override: index i is x = i % 64, y = i / 64, so i = 130 reads texel
     * (2, 2).
     */
    private static int[] skin(UUID player) {
        int[] pixels = new int[64 * 64];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = ClientSkinManager.sampleOverridePixel(player, i % 64, i / 64);
        }
        return pixels;
    }

    private static int count(UUID player, int colour) {
        return count(player, colour, 0, 0, 64, 64);
    }

    /** Texels of the colour in the rectangle of the player's skin (the back of the body is 32 20 8 12). */
    private static int count(UUID player, int colour, int x0, int y0, int w, int h) {
        // Visits w*h texels; the back of the body, 8 by 12, gives 96, the count a full fill there
        // must reach.
        int n = 0;
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                n += ClientSkinManager.sampleOverridePixel(player, x, y) == colour ? 1 : 0;
            }
        }
        return n;
    }

    private static void assertBobWasSentTheSkinOf(Play play, UUID player) {
        // reduce keeps the later element, so this is the newest skin Bob got for that player;
        // orElseThrow fails the test if Bob got none.
        SkinDataS2C sent = play.sent("Bob", SkinDataS2C.class).stream()
                .filter(skin -> skin.uuid().equals(player)).reduce((first, last) -> last).orElseThrow();
        assertArrayEquals(skin(player), MechaSkins.decompress(sent.data()));
    }

    @Test
    void theHudShowsEachPhaseToAHiderAndToAHunter() {
        Play play = new Play("Alice", "Bob");
        // The first two numbers of /start show up below as the 0:05 hide and 0:10 search timers.
        play.run("Alice /hunter Bob", "Alice /start 5 10 1", "tick 1");
        assertTrue(hud(play).contains("SELECTING THE HUNTER..."));
        play.until(GamePhase.COUNTDOWN);
        assertTrue(hud(play).contains("3"));
        play.until(GamePhase.HIDING);
        assertTrue(hud(play).contains("HIDE: 0:05"));
        play.until(GamePhase.SEEKING);
        List<String> seeking = hud(play);
        assertTrue(seeking.containsAll(List.of("SEARCH: 0:10", "POINTS", "Alice: 0", "2", "3", "x0")), seeking.toString());
        play.until(GamePhase.ENDED);
        assertTrue(hud(play).containsAll(List.of("THE HIDERS WIN!", "Survivors: Alice")));

        play.until(GamePhase.IDLE);
        // Second round with Alice as hunter, so the hider lines give way to the hunter's timer,
        // Bob's score and the ammo readout.
        play.run("Alice /hunter Alice", "Alice /start 5 10 1");
        play.until(GamePhase.HIDING);
        assertTrue(hud(play).containsAll(List.of("HIDE TIME", "0:05")));
        play.until(GamePhase.SEEKING);
        List<String> hunting = hud(play);
        assertTrue(hunting.containsAll(List.of("SEARCH: 0:10", "UPDATE: 30s", "Bob: 0", "AMMO", "05")), hunting.toString());
        // Yaw 0 looks along +Z, so Alice faces Bob 10 blocks away and one shot hits him within 3
        // ticks, which ends the round.
        play.run("Alice tp 0.5 64 0.5 0 0", "Bob tp 0.5 64 10.5", "Alice use", "tick 3");
        assertTrue(hud(play).contains("THE HUNTERS WIN!"));
    }

    @Test
    void theHelpPromptShowsUntilTheHelpKeyOpensHelpThenStaysGone() throws IOException {
        Play play = new Play("Hanna");
        play.run("tick 1");
        // A fresh game directory has no seen flag, so the prompt shows on the first tick.
        assertTrue(hud(play).contains("Press Y for help"));
        assertTrue(play.run("key key.camocraft.help", "tick 1", "screen").startsWith("Screen HelpScreen"));
        Properties saved = new Properties();
        // HelpScreen.init called HelpPromptState.markOpened, which wrote the seen flag for this
        // player's UUID to the client properties file.
        try (Reader in = Files.newBufferedReader(play.session.gameDir.resolve("config/camocraft-client.properties"))) {
            saved.load(in);
        }
        assertEquals("true", saved.getProperty("seen." + uuid(play, "Hanna")));
        // HelpScreen.keyPressed consumes the help key, suppresses it until release and closes, so
        // the same key does not reopen the screen on the next tick.
        assertEquals("No screen\n", play.run("key key.camocraft.help", "tick 1", "screen"));

        // After rejoining, the saved flag keeps the prompt hidden and the HUD has no lines at all.
        play.run("leave Hanna", "join Hanna", "tick 1");
        assertEquals(List.of(), hud(play));
    }

    @Test
    void aClickOnThePoseWheelComesBackFromTheServerAsThePoseAndTheCentreClearsIt() {
        Play play = hiding("/start 5 10 1", "Alice", "Bob");
        UUID alice = uuid(play, "Alice");
        assertTrue(play.run("key key.camocraft.pose", "tick 1", "screen").startsWith("Screen PoseWheelScreen"));
        // The click closes the wheel at once, but the pose only exists on the client after the
        // next tick brings the server's reply.
        assertEquals("No screen\n", play.run("click 320 60", "screen"));
        assertTrue(play.run("tick 1").contains("C2S set_pose <- Alice"));
        assertEquals(List.of(new PoseS2C(alice, 0)), play.sent("Bob", PoseS2C.class));
        assertEquals(0, PoseManager.getPoseId(alice));

        // A click on the centre of the wheel sends a clear, which the client stores as pose id -1.
        play.run("key key.camocraft.pose", "tick 1", "click 320 180", "tick 1");
        assertEquals(-1, PoseManager.getPoseId(alice));
    }

    @Test
    void thePaintScreenPaintsUndoesFillsPicksUploadsAndTurnsTheModel() {
        Play play = hiding("/start 5 10 1", "Alice", "Bob");
        UUID alice = uuid(play, "Alice");
        assertTrue(play.run("key key.camocraft.paint", "tick 1", "screen").startsWith("Screen PaintScreen"));
        // Brush, full saturation and value, then green on the hue strip; a stroke down the back.
        play.run("click 40 170", "click 97 12", "release 97 12", "click 110 41", "release 110 41");
        play.run("click 320 180", "drag 320 200", "drag 320 230", "release 320 230");
        int stroke = count(alice, GREEN);
        assertTrue(stroke > 0);
        // The stroke is uploaded on the next tick, and Bob's copy must match the local skin texel
        // for texel.
        assertTrue(play.run("tick 1").contains("C2S upload_skin <- Alice"));
        assertBobWasSentTheSkinOf(play, alice);

        // Undo removes every green texel of the stroke and redo restores exactly the same count.
        play.run("type z ctrl");
        assertEquals(0, count(alice, GREEN));
        play.run("type y ctrl");
        assertEquals(stroke, count(alice, GREEN));

        // Fill on the back of the body; then the 3D brush in blue reaches the head as well.
        play.run("click 40 190", "click 330 240", "release 330 240");
        // The fill covers the whole 8 by 12 back, all 96 texels.
        assertEquals(96, count(alice, GREEN, 32, 20, 8, 12));
        play.run("click 110 70", "release 110 70", "click 110 170", "click 310 200", "release 310 200");
        assertTrue(count(alice, BLUE, 32, 20, 8, 12) > 0 && count(alice, BLUE, 0, 0, 64, 16) > 0);
        // The picker on the floor, then the fill with what it picked.
        play.run("click 110 190", "click 320 350", "release 320 350", "click 40 190", "click 330 240", "release 330 240");
        // The picker took the floor colour, so the second fill turns every green texel of the back
        // into stone grey.
        assertEquals(0, count(alice, GREEN, 32, 20, 8, 12));
        assertTrue(count(alice, STONE, 32, 20, 8, 12) > 0);

        play.run("click 150 212", "release 150 212", "tick 1");
        // The model rotation button sends 1800 tenths; Bob receives it and the client keeps the
        // same value.
        assertEquals(new ModelRotationS2C(alice, 1800), play.last("Bob", ModelRotationS2C.class));
        assertEquals(1800, ModelRotationManager.getTenths(alice));
    }

    @Test
    void inBlockModeAFaceIsCopiedAndPastedOntoAnother() {
        Play play = hiding("/startblock 5 10 1", "Alice", "Bob");
        UUID alice = uuid(play, "Alice");
        play.run("key key.camocraft.paint", "tick 1", "click 40 170", "click 97 12", "release 97 12",
                "click 110 41", "release 110 41", "click 330 240", "release 330 240");
        int painted = count(alice, GREEN);
        assertTrue(painted > 0);
        // Copy Face, the back face hovered for ctrl+c, the top face for ctrl+v.
        play.run("click 40 206", "click 320 250", "tick 1", "type c ctrl", "click 320 220", "tick 1", "type v ctrl");
        // The top face starts without green and takes the same number of texels as the back, so
        // pasting exactly doubles the count.
        assertEquals(2 * painted, count(alice, GREEN));
        play.run("tick 1");
        assertBobWasSentTheSkinOf(play, alice);
    }

    @Test
    void aSeekingHiderWhistlesClonesAndTurnsInvisibleUntilFreecamRefusesThem() {
        Play play = new Play("Alice", "Bob");
        play.start("Alice", "Bob", "/start 5 200 1", GamePhase.SEEKING);
        UUID alice = uuid(play, "Alice");
        assertTrue(play.run("key key.camocraft.whistle", "tick 2").contains("Sound camocraft:whistle -> Bob"));
        // The whistle gave Alice 5 points on the HUD.
        assertTrue(hud(play).contains("Alice: 5"));

        until(play, () -> ClientGameState.cloneCharges == 1);
        assertTrue(hud(play).contains("x1"));
        assertTrue(play.run("key key.camocraft.clone", "tick 2").contains("C2S place_clone <- Alice"));
        AABB around = new AABB(-5, 60, -5, 5, 70, 5);
        // Exactly one Mannequin stands in the 10-block box around spawn, and the charge is used
        // up.
        assertEquals(1, play.server().overworld().getEntitiesOfClass(Mannequin.class, around, e -> true).size());
        assertEquals(0, ClientGameState.cloneCharges);

        until(play, () -> ClientGameState.invisibilityCharges == 1);
        play.run("key key.camocraft.invisibility", "tick 2");
        assertTrue(ClientGameState.invisibleHiders.contains(alice));
        // Invisibility still holds 57 ticks after the key press and is gone by 62, so it lasts
        // between those.
        play.run("tick 55");
        assertTrue(ClientGameState.invisibleHiders.contains(alice));
        play.run("tick 5");
        assertFalse(ClientGameState.invisibleHiders.contains(alice));

        until(play, () -> ClientGameState.cloneCharges == 1);
        assertTrue(play.run("key key.camocraft.freecam", "tick 2").contains("C2S freecam_state <- Alice"));
        assertTrue(RoundCamera.freecam);
        assertTrue(hud(play).contains("FREECAM"));
        // A clone charge is held here, yet in freecam neither the whistle nor the clone reaches
        // the server, and the Mannequin count stays at one.
        String refused = play.run("key key.camocraft.whistle", "key key.camocraft.clone", "tick 2");
        assertFalse(refused.contains("camocraft:whistle") || refused.contains("place_clone"), refused);
        assertEquals(1, play.server().overworld().getEntitiesOfClass(Mannequin.class, around, e -> true).size());
    }

    @Test
    void theHuntersCrawlTogglesAtOnceOnTheClientAndReachesEveryPlayer() {
        Play play = new Play("Alice", "Bob");
        play.start("Alice", "Alice", "/start 5 20 1", GamePhase.SEEKING);
        UUID alice = uuid(play, "Alice");
        play.run("key key.camocraft.hunter_crawl", "tick 1");
        // The client flips its own flag on the key press, while the server only learns of it when
        // the next tick handles the packet.
        assertTrue(ClientGameState.isHunterCrawling(alice));
        assertFalse(GameManager.isHunterCrawling(play.player("Alice")));
        assertTrue(play.run("tick 1").contains("C2S toggle_hunter_crawl <- Alice"));
        assertEquals(List.of(new HunterCrawlS2C(alice, true)), play.sent("Bob", HunterCrawlS2C.class));
        assertTrue(GameManager.isHunterCrawling(play.player("Alice")));

        // Toggling again after 4 more ticks turns the crawl off, and Bob is told so.
        play.run("tick 4", "key key.camocraft.hunter_crawl", "tick 2");
        assertFalse(ClientGameState.isHunterCrawling(alice));
        assertEquals(List.of(new HunterCrawlS2C(alice, false)), play.sent("Bob", HunterCrawlS2C.class));
    }

    @Test
    void aRoundResetClearsSkinsPosesAndRotationsOnTheClient() {
        Play play = hiding("/start 5 10 1", "Alice", "Bob");
        UUID alice = uuid(play, "Alice");
        play.run("key key.camocraft.pose", "tick 1", "click 320 60", "key key.camocraft.paint", "tick 1",
                "click 40 170", "click 330 240", "release 330 240", "click 150 212", "release 150 212", "tick 2");
        assertTrue(ClientSkinManager.hasOverride(alice));
        assertEquals(0, PoseManager.getPoseId(alice));
        assertEquals(1800, ModelRotationManager.getTenths(alice));

        // /stop sends round_reset, which drops skin overrides for every player, not just the one
        // at the keyboard.
        assertTrue(play.run("Alice /stop", "tick 1").contains("S2C round_reset -> Alice"));
        assertFalse(ClientSkinManager.hasOverride(alice) || ClientSkinManager.hasOverride(uuid(play, "Bob")));
        assertEquals(-1, PoseManager.getPoseId(alice));
        // The rotation entry is removed rather than set to 0, so the lookup gives null.
        assertNull(ModelRotationManager.getTenths(alice));
    }

    @Test
    void leavingResetsTheClientWhileTheRoundGoesOnForTheOthers() {
        Play play = hiding("/start 5 10 1", "Alice", "Bob", "Cara");
        UUID alice = uuid(play, "Alice");
        play.run("key key.camocraft.pose", "tick 1", "click 320 60", "tick 2");
        assertEquals(0, PoseManager.getPoseId(alice));

        // Only Alice's client resets: the server round stays in HIDING for Bob and Cara, while her
        // client drops to IDLE with no participants and no overrides.
        play.run("leave Alice");
        assertEquals(GamePhase.HIDING, play.phase());
        assertEquals(GamePhase.IDLE, ClientGameState.phase);
        assertTrue(ClientGameState.participants.isEmpty());
        assertFalse(ClientSkinManager.hasOverride(uuid(play, "Cara")));
        assertEquals(-1, PoseManager.getPoseId(alice));
    }

    @Test
    void aFrozenHunterGetsTheHudForcedOnAndHisOwnHideGuiBackAfter() {
        Play play = new Play("Alice", "Bob");
        // F1 first, so the player's own hideGui setting is on before the round begins.
        play.run("type f1");
        assertTrue(play.session.console.client().options.hideGui);
        play.start("Alice", "Alice", "/start 5 10 1", GamePhase.HIDING);
        play.run("tick 1");
        // A frozen hunter in HIDING has the HUD forced on, and pressing F1 cannot hide it.
        assertFalse(play.session.console.client().options.hideGui);
        assertTrue(hud(play).contains("HIDE TIME"));
        play.run("type f1", "tick 1");
        assertFalse(play.session.console.client().options.hideGui);

        play.until(GamePhase.SEEKING);
        play.run("tick 1");
        // Once SEEKING starts, the hideGui the player set before the round comes back.
        assertTrue(play.session.console.client().options.hideGui);
    }

    @Test
    void aCrawlKeySavedAsLeftControlIsMovedToQAndSavedAtStart(@TempDir Path dir) throws IOException {
        // A crawl binding saved as left control is read at start, moved to Q and written back to
        // options.txt within one tick.
        Files.writeString(dir.resolve("options.txt"), "key_key.camocraft.hunter_crawl:key.keyboard.left.control\n");
        new ConsoleSession(dir).run("tick 1");
        assertEquals("key.keyboard.q", CamoCraftClient.HUNTER_CRAWL_KEY_MAPPING.saveString());
        assertTrue(Files.readAllLines(dir.resolve("options.txt")).contains("key_key.camocraft.hunter_crawl:key.keyboard.q"));
    }
}
