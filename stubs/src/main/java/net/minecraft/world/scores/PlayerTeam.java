// Stand-in for Minecraft's PlayerTeam: a scoreboard team and its member entries.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public class PlayerTeam extends Team {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();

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

    /** Colour, name tags and collisions show on no screen here, so these settings are not kept. */
    public void setColor(ChatFormatting color) {
    }

    public void setNameTagVisibility(Visibility visibility) {
    }

    public void setCollisionRule(CollisionRule rule) {
    }
}
