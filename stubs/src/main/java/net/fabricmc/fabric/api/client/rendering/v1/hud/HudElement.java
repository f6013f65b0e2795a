package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.gui.DrawContext;
import net.minecraft.client.render.RenderTickCounter;

/**
 * Stand-in of Fabric API's HUD element, not the real class.
 */
@FunctionalInterface
public interface HudElement {
    void render(DrawContext context, RenderTickCounter tickCounter);
}
