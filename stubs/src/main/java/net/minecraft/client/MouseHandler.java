// Stand-in for Minecraft's MouseHandler: only the members CamoCraft calls and its mixin targets.
package net.minecraft.client;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The stand-in has no cursor to capture. */
    public void grabMouse() {
    }

    /** Host-facing: the cursor is now at x, y in GUI-scaled coordinates, where the open screen sees it. */
    public void setCursor(double x, double y) {
        xpos = x;
        ypos = y;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    /** Targeted by MouseHandlerMixin, which redirects the turn call; the console moves no mouse, so the turn is nil. */
    public void turnPlayer(double movementTime) {
        if (minecraft.player != null) {
            minecraft.player.turn(0.0, 0.0);
        }
    }

    /** Targeted by MouseHandlerMixin; with no screen open the stand-in's hotbar does not scroll. */
    public void onScroll(long window, double horizontal, double vertical) {
    }
}
