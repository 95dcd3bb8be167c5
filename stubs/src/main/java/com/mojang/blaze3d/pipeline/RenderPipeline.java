// Stand-in for Minecraft's RenderPipeline: a named pipeline; nothing is drawn with it.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
