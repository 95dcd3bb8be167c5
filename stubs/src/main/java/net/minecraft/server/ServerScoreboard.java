// Stand-in for Minecraft's ServerScoreboard: teams by name, and each entry in at most one team.
package net.minecraft.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.scores.PlayerTeam;

public class ServerScoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamOfEntry = new HashMap<>();

    public PlayerTeam getPlayerTeam(String teamName) {
        return teams.get(teamName);
    }

    public PlayerTeam getPlayersTeam(String entry) {
        return teamOfEntry.get(entry);
    }

    public PlayerTeam addPlayerTeam(String teamName) {
        if (teams.containsKey(teamName)) {
            throw new IllegalArgumentException("A team named '" + teamName + "' already exists");
        }
        PlayerTeam team = new PlayerTeam(teamName);
        teams.put(teamName, team);
        return team;
    }

    public void removePlayerTeam(PlayerTeam team) {
        teams.remove(team.getName());
        for (String entry : team.getPlayers()) {
            teamOfEntry.remove(entry);
        }
        team.getPlayers().clear();
    }

    /** Moves the entry into the team, out of any team it was in. */
    public boolean addPlayerToTeam(String entry, PlayerTeam team) {
        PlayerTeam previous = teamOfEntry.get(entry);
        if (previous != null) {
            previous.getPlayers().remove(entry);
        }
        teamOfEntry.put(entry, team);
        team.getPlayers().add(entry);
        return true;
    }

    /** Throws when the entry is not in that team. */
    public void removePlayerFromTeam(String entry, PlayerTeam team) {
        if (teamOfEntry.get(entry) != team) {
            throw new IllegalStateException("'" + entry + "' is not in team '" + team.getName() + "'");
        }
        teamOfEntry.remove(entry);
        team.getPlayers().remove(entry);
    }
}
