// Stand-in for Minecraft's Team: the rule enums of a scoreboard team.
package net.minecraft.world.scores;

public abstract class Team {
    public abstract String getName();

    public enum Visibility {
        NEVER
    }

    public enum CollisionRule {
        NEVER
    }
}
