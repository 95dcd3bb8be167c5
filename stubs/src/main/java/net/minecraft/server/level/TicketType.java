// Stand-in for Minecraft's TicketType: a kind of chunk-loading ticket.
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
}
