package host;

/** Placeholder. */
public class HostConsole {
    public static void main(String[] args) {
    }
}
