// Stand-in for Minecraft's ServerChunkCache: nothing is loaded or unloaded; chunk tickets are counted.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    private record Ticket(TicketType type, ChunkPos pos, int radius) {
    }

    private final Map<Ticket, Integer> tickets = new HashMap<>();

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.merge(new Ticket(type, pos, radius), 1, Integer::sum);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.computeIfPresent(new Ticket(type, pos, radius), (ticket, count) -> count > 1 ? count - 1 : null);
    }

    /** Host-facing: how many tickets are held, over all chunks and types. */
    public int ticketCount() {
        return tickets.values().stream().mapToInt(Integer::intValue).sum();
    }
}
