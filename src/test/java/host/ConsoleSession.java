package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Plays the host console as a user types into it, and keeps what it printed. The client's game
 * directory (options.txt, config/) is a fresh temporary one unless given.
 */
public final class ConsoleSession {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    public final Path gameDir;
    public final HostConsole console;

    public ConsoleSession() {
        this(freshDir());
    }

    public ConsoleSession(Path gameDir) {
        this.gameDir = gameDir;
        System.setProperty("host.gameDir", gameDir.toString());
        console = new HostConsole(new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    /** Runs the lines in order and returns what they printed. */
    public String run(String... lines) {
        int from = printed.size();
        for (String line : lines) {
            console.run(line);
        }
        byte[] bytes = printed.toByteArray();
        return new String(bytes, from, bytes.length - from, StandardCharsets.UTF_8);
    }

    private static Path freshDir() {
        try {
            Path dir = Files.createTempDirectory("camocraft-client");
            // Deleted at exit in the reverse order: the files the client writes, then their folders.
            for (String name : List.of("", "config", "config/camocraft-client.properties", "options.txt")) {
                dir.resolve(name).toFile().deleteOnExit();
            }
            return dir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
