// Stand-in for Minecraft's MouseButtonEvent: a button at a GUI-scaled position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
