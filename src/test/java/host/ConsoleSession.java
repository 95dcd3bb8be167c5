package host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Plays the host console as a user types into it, and keeps what it printed.
 */
public final class ConsoleSession {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    public final HostConsole console = new HostConsole(new PrintStream(printed, true, StandardCharsets.UTF_8));

    /** Runs the lines in order and returns what they printed. */
    public String run(String... lines) {
        int from = printed.size();
        for (String line : lines) {
            console.run(line);
        }
        byte[] bytes = printed.toByteArray();
        return new String(bytes, from, bytes.length - from, StandardCharsets.UTF_8);
    }
}
