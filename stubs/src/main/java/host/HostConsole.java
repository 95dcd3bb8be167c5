// Stand-in host console: replaces the game's server and launcher, and drives the mod from typed lines.
package host;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.impl.networking.HostNetwork;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.lwjgl.glfw.GLFW;

/**
 * One server with a flat world; {@link #run} handles one typed line. The stand-in prints chat,
 * system messages and payloads to System.out, so the constructor points System.out at the given
 * stream. The mod is loaded once per JVM (its listeners stay registered on the static events and
 * take the server as an argument); each console fires the command registration anew into its own
 * dispatcher, so the development setting is read when the console is made.
 * <p>
 * Each console also starts a client afresh: the previous one is disconnected, a new {@link Minecraft}
 * is made (game directory {@code run/}, or the system property host.gameDir) before the client
 * entrypoints run the first time, and after them, as in the game, the key mappings go back to their
 * defaults and options.txt is loaded. The client connects as the player who joins while none is
 * connected, ticks after each server tick, and the client lines drive it.
 */
public class HostConsole {
    private static final String USAGE = "Lines: join NAME | leave NAME | NAME /command args | tick N"
            + " | NAME tp X Y Z [YAW PITCH] | NAME input KEYS|none | NAME use | NAME attack OTHER"
            + " | setblock X Y Z BLOCK | key TRANSLATION_KEY | click X Y [left|right|middle] | drag X Y"
            + " | release X Y | scroll N | type KEY [ctrl] | screen | hud";
    private static boolean modsLoaded;

    private final PrintStream out;
    private final MinecraftServer server = new MinecraftServer();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Minecraft mc;
    private int mouseButton;

    public HostConsole(PrintStream out) {
        this.out = out;
        System.setOut(out);
        if (Minecraft.getInstance() != null) {
            Minecraft.getInstance().disconnect();
        }
        mc = new Minecraft(new File(System.getProperty("host.gameDir", "run")));
        if (!modsLoaded) {
            modsLoaded = true;
            FabricLoader.getInstance().initializeMods(true);
        }
        for (KeyMapping mapping : KeyMapping.all()) {
            mapping.setKey(mapping.getDefaultKey());
            mapping.setDown(false);
            while (mapping.consumeClick()) {
            }
        }
        mc.options.load();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
    }

    public MinecraftServer server() {
        return server;
    }

    public Minecraft client() {
        return mc;
    }

    /** Reads standard input line by line until it ends, then stops the server. */
    public static void main(String[] args) throws IOException {
        HostConsole console = new HostConsole(System.out);
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (echo && !line.isBlank()) {
                console.out.println("> " + line);
            }
            try {
                console.run(line);
            } catch (RuntimeException e) {
                e.printStackTrace(console.out);
            }
        }
        console.stop();
    }

    /**
     * Handles one line. Payloads kept for players without a client are cleared first, so
     * HostNetwork.unsent() afterwards holds those sent while this line ran. Errors of the mod
     * are thrown, not caught.
     */
    public void run(String line) {
        HostNetwork.unsent().clear();
        String[] w = line.strip().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) {
            return;
        }
        if (w[0].equals("join") && w.length == 2) {
            join(w[1]);
        } else if (w[0].equals("leave") && w.length == 2) {
            leave(w[1]);
        } else if (w[0].equals("tick") && w.length == 2 && isInt(w[1])) {
            tick(Integer.parseInt(w[1]));
        } else if (w[0].equals("setblock") && w.length == 5 && isInt(w[1]) && isInt(w[2]) && isInt(w[3])) {
            setBlock(new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])), w[4]);
        } else if (w.length >= 2 && w[1].startsWith("/")) {
            command(w[0], line.strip().substring(w[0].length()).strip());
        } else if (List.of("key", "click", "drag", "release", "scroll", "type", "screen", "hud").contains(w[0])) {
            clientLine(w);
        } else if (w.length >= 2) {
            playerAction(w);
        } else {
            out.println(USAGE);
        }
    }

    /** Fires SERVER_STOPPING; the mod restores what it changed. */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        out.println("Server stopped");
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server);
            HostNetwork.deliverToServer(server);
            server.tickLevels();
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            mc.tick();
        }
    }

    private void join(String name) {
        if (server.getPlayerList().getPlayerByName(name) != null) {
            out.println(name + " is already online");
            return;
        }
        ServerPlayer player = new ServerPlayer(server, name);
        server.getPlayerList().add(player);
        out.println(name + " joined");
        if (mc.getConnection() == null) {
            mc.connect(player);
            out.println(name + " is at the keyboard");
        }
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerPlayConnectionEvents.Handler(player), null, server);
    }

    private void leave(String name) {
        ServerPlayer player = player(name);
        if (player == null) {
            return;
        }
        if (mc.player != null && mc.player.getUUID().equals(player.getUUID())) {
            mc.disconnect();
        }
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ServerPlayConnectionEvents.Handler(player), server);
        server.getPlayerList().remove(player);
        out.println(name + " left");
    }

    private void command(String name, String command) {
        ServerPlayer player = player(name);
        if (player == null) {
            return;
        }
        try {
            dispatcher.execute(command, new CommandSourceStack(server, player, 2));
        } catch (CommandSyntaxException e) {
            player.sendSystemMessage(Component.literal(e.getMessage()));
        }
    }

    private void playerAction(String[] w) {
        ServerPlayer player = player(w[0]);
        if (player == null) {
            return;
        }
        switch (w[1]) {
            case "tp" -> teleport(player, w);
            case "input" -> input(player, w);
            case "use" -> use(player);
            case "attack" -> attack(player, w);
            default -> out.println(USAGE);
        }
    }

    private void teleport(ServerPlayer player, String[] w) {
        if ((w.length != 5 && w.length != 7) || !isNumbers(w, 2)) {
            out.println("Usage: NAME tp X Y Z [YAW PITCH]");
            return;
        }
        float yaw = w.length == 7 ? Float.parseFloat(w[5]) : player.getYRot();
        float pitch = w.length == 7 ? Float.parseFloat(w[6]) : player.getXRot();
        player.teleportTo(player.level(), Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                Double.parseDouble(w[4]), Set.of(), yaw, pitch, true);
    }

    private void input(ServerPlayer player, String[] w) {
        List<String> keys = List.of("forward", "backward", "left", "right", "jump", "shift", "sprint");
        Set<String> held = new HashSet<>();
        for (int i = 2; i < w.length; i++) {
            for (String key : w[i].split(",")) {
                if (!keys.contains(key) && !key.equals("none")) {
                    out.println("Keys: " + String.join(" ", keys) + ", or none");
                    return;
                }
                held.add(key);
            }
        }
        player.setLastClientInput(new Input(held.contains("forward"), held.contains("backward"), held.contains("left"),
                held.contains("right"), held.contains("jump"), held.contains("shift"), held.contains("sprint")));
    }

    /** Right-click with the main hand: the callbacks decide, and on PASS the item's own use runs. */
    private void use(ServerPlayer player) {
        ServerLevel level = player.level();
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        InteractionResult result = UseItemCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND);
        if (result == InteractionResult.PASS && !stack.isEmpty()) {
            result = stack.getItem().use(level, player, InteractionHand.MAIN_HAND);
        }
        out.println(player.getScoreboardName() + " uses " + stack + ": " + result);
    }

    /** The callbacks decide; PASS means the plain attack would go on. */
    private void attack(ServerPlayer player, String[] w) {
        ServerPlayer target = w.length == 3 ? player(w[2]) : null;
        if (target == null) {
            return;
        }
        InteractionResult result = AttackEntityCallback.EVENT.invoker()
                .interact(player, player.level(), InteractionHand.MAIN_HAND, target, null);
        out.println(player.getScoreboardName() + " attacks " + target.getScoreboardName() + ": " + result);
    }

    /** For the player at the keyboard: keys go through the keyboard handler, the mouse to the open screen. */
    private void clientLine(String[] w) {
        if (mc.player == null) {
            out.println("No client is connected: join a player first");
            return;
        }
        switch (w[0]) {
            case "key" -> pressMapping(w.length == 2 ? KeyMapping.byName(w[1]) : null);
            case "click", "drag", "release" -> mouse(w);
            case "scroll" -> scroll(w);
            case "type" -> type(w);
            case "screen" -> printScreen();
            case "hud" -> mc.extractHud().texts().forEach(out::println);
            default -> out.println(USAGE);
        }
    }

    private void pressMapping(KeyMapping mapping) {
        if (mapping == null) {
            out.println("Key mappings: " + KeyMapping.all().stream().map(KeyMapping::getName).toList());
        } else if (mapping.getKey().type() == InputConstants.Type.KEYSYM) {
            pressKey(mapping.getKey().getValue(), 0);
        } else {
            KeyMapping.set(mapping.getKey(), true);
            KeyMapping.click(mapping.getKey());
            KeyMapping.set(mapping.getKey(), false);
        }
    }

    private void pressKey(int key, int modifiers) {
        long window = mc.getWindow().handle();
        mc.keyboardHandler.keyPress(window, GLFW.GLFW_PRESS, new KeyEvent(key, modifiers));
        mc.keyboardHandler.keyPress(window, GLFW.GLFW_RELEASE, new KeyEvent(key, modifiers));
    }

    /** KEY as named in options.txt without key.keyboard.: z, escape, left.control ... */
    private void type(String[] w) {
        InputConstants.Key key = w.length >= 2 ? InputConstants.getKey("key.keyboard." + w[1]) : null;
        if (key == null || w.length > 3 || (w.length == 3 && !w[2].equals("ctrl"))) {
            out.println("Usage: type KEY [ctrl], KEY a letter, a digit, escape, space, left.control ...");
            return;
        }
        pressKey(key.getValue(), w.length == 3 ? GLFW.GLFW_MOD_CONTROL : 0);
    }

    /**
     * click presses a button at X Y, drag moves it there held, release lets it go there. With no
     * screen open, click and release press and let go of the button's key mappings.
     */
    private void mouse(String[] w) {
        boolean click = w[0].equals("click");
        int button = click && w.length == 4 ? List.of("left", "right", "middle").indexOf(w[3]) : 0;
        if ((w.length != 3 && !(click && w.length == 4)) || !isNumbers(new String[] {w[1], w[2]}, 0) || button < 0) {
            out.println("Usage: click X Y [left|right|middle] | drag X Y | release X Y");
            return;
        }
        double x = Double.parseDouble(w[1]);
        double y = Double.parseDouble(w[2]);
        double dx = x - mc.mouseHandler.xpos();
        double dy = y - mc.mouseHandler.ypos();
        mc.mouseHandler.setCursor(x, y);
        if (click) {
            mouseButton = button;
        }
        MouseButtonEvent event = new MouseButtonEvent(x, y, mouseButton);
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(mouseButton);
        switch (w[0]) {
            case "click" -> {
                if (mc.screen != null) {
                    mc.screen.mouseClicked(event, false);
                } else {
                    KeyMapping.set(key, true);
                    KeyMapping.click(key);
                }
            }
            case "drag" -> {
                if (mc.screen != null) mc.screen.mouseDragged(event, dx, dy);
            }
            default -> {
                if (mc.screen != null) mc.screen.mouseReleased(event);
                KeyMapping.set(key, false);
            }
        }
    }

    private void scroll(String[] w) {
        if (w.length != 2 || !isNumbers(w, 1)) {
            out.println("Usage: scroll N");
        } else if (mc.screen != null) {
            mc.screen.mouseScrolled(mc.mouseHandler.xpos(), mc.mouseHandler.ypos(), 0, Double.parseDouble(w[1]));
        } else {
            mc.mouseHandler.onScroll(mc.getWindow().handle(), 0, Double.parseDouble(w[1]));
        }
    }

    /** The open screen's class and the text it draws, at the cursor, in one more frame. */
    private void printScreen() {
        if (mc.screen == null) {
            out.println("No screen");
            return;
        }
        out.println("Screen " + mc.screen.getClass().getSimpleName());
        GuiGraphicsExtractor gfx = new GuiGraphicsExtractor(mc.screen.width, mc.screen.height);
        int x = (int) mc.mouseHandler.xpos();
        int y = (int) mc.mouseHandler.ypos();
        mc.screen.extractBackground(gfx, x, y, 1.0f);
        mc.screen.extractRenderState(gfx, x, y, 1.0f);
        gfx.texts().forEach(text -> out.println("  " + text));
    }

    private void setBlock(BlockPos pos, String id) {
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
        if (block == null) {
            out.println("Unknown block " + id);
        } else if (!server.overworld().setBlockAndUpdate(pos, block.defaultBlockState())) {
            out.println("Out of the world: " + pos);
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            out.println("No player named " + name + " is online. " + USAGE);
        }
        return player;
    }

    private static boolean isInt(String s) {
        return s.matches("-?\\d{1,9}");
    }

    private static boolean isNumbers(String[] w, int from) {
        for (int i = from; i < w.length; i++) {
            if (!w[i].matches("-?\\d+(\\.\\d+)?")) {
                return false;
            }
        }
        return true;
    }
}
