// Stand-in for Minecraft's ClientPacketListener: the client's connection to the console's server; only whether there is one counts.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
