package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.util.Identifier;

/**
 * Stand-in of Fabric API's ids of the vanilla HUD elements, not the real class.
 */
public final class VanillaHudElements {
    public static final Identifier CHAT = Identifier.of("minecraft", "chat");

    private VanillaHudElements() {
    }
}
