// Stand-in for Minecraft's PlayerTeam: a scoreboard team, its settings and its member entries.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public class PlayerTeam extends Team {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private ChatFormatting color;
    private Visibility nameTagVisibility = Visibility.ALWAYS;
    private CollisionRule collisionRule = CollisionRule.ALWAYS;

    public PlayerTeam(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The scoreboard names in this team; change them through the scoreboard. */
    public Collection<String> getPlayers() {
        return players;
    }

    public void setColor(ChatFormatting color) {
        this.color = color;
    }

    public void setNameTagVisibility(Visibility visibility) {
        this.nameTagVisibility = visibility;
    }

    public void setCollisionRule(CollisionRule rule) {
        this.collisionRule = rule;
    }
}
