package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.DrawContext;
import net.minecraft.client.render.RenderTickCounter;
import net.minecraft.util.Identifier;

/**
 * Stand-in of Fabric API's HUD element registry, not the real class: keeps the elements in order,
 * and render is the stand-in host drawing them.
 */
public final class HudElementRegistry {
    private static final List<Identifier> IDS = new ArrayList<>(List.of(VanillaHudElements.CHAT));
    private static final List<HudElement> ELEMENTS = new ArrayList<>(List.of((context, tickCounter) -> { }));

    private HudElementRegistry() {
    }

    public static void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        int index = IDS.indexOf(beforeThis);
        if (index < 0) {
            throw new IllegalArgumentException("No HUD element " + beforeThis);
        }
        IDS.add(index, id);
        ELEMENTS.add(index, element);
    }

    public static void render(DrawContext context) {
        ELEMENTS.forEach(element -> element.render(context, new RenderTickCounter()));
    }
}
