// Stand-in for Minecraft's Direction: the six block faces with their unit steps.
package net.minecraft.core;

import java.util.Locale;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    /** The lower-case name, e.g. "north". */
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Vector3fc getUnitVec3f() {
        return new Vector3f(stepX, stepY, stepZ);
    }

    /** The direction whose step lies closest to the vector (largest dot product). */
    public static Direction getApproximateNearest(float x, float y, float z) {
        Direction best = NORTH;
        // A zero vector leaves every dot at 0, so the first value, DOWN, wins; in Minecraft, whose
        // starting best is a tiny positive number, the answer stays NORTH.
        float bestDot = Float.NEGATIVE_INFINITY;
        for (Direction direction : values()) {
            float dot = x * direction.stepX + y * direction.stepY + z * direction.stepZ;
            if (dot > bestDot) {
                best = direction;
                bestDot = dot;
            }
        }
        return best;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }
}
