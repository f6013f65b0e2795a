/*
 * Draws an optional text panel in the top-right corner of the HUD with Osmium's runtime counters:
 * the tick, tracked texture counts per residency state, estimated HOT memory, the upload and async
 * load backlogs, and the configured budget. register attaches a render callback to Fabric's HUD
 * registry once. On each frame, render checks the config and client state, buildLines samples the
 * runtime and texture registry into strings, and renderLines measures and draws them. Every value
 * is read fresh from the OsmiumRuntime singleton on each frame, so nothing is cached here.
 */
package osmium.debug;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.MinecraftClient;
import net.minecraft.client.font.TextRenderer;
import net.minecraft.client.gui.DrawContext;
import net.minecraft.util.Identifier;

import osmium.runtime.OsmiumRuntime;
import osmium.scheduler.TextureLoadExecutor;
import osmium.texture.ResidencyState;
import osmium.texture.TextureMemoryEstimator;
import osmium.texture.TextureRegistry;

public final class OsmiumDebugOverlay {
    private static final Identifier OVERLAY_ID = Identifier.of("osmium", "debug_overlay");

    private static final int MARGIN = 4;
    /**
     * These are ARGB colors; the 0x90 alpha makes the background a translucent black, while both
     * text colors are fully opaque.
     */
    private static final int BACKGROUND_COLOR = 0x90000000;
    private static final int TITLE_COLOR = 0xFF8EB2C9;
    private static final int TEXT_COLOR = 0xFFFFFFFF;

    /**
     * Keeps the element from being attached twice when register is called again.
     */
    private static boolean registered = false;

    private OsmiumDebugOverlay() {
    }

    public static void register() {
        if (registered) {
            return;
        }

        // The element is drawn before the vanilla chat layer, so chat draws over the panel.
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                OVERLAY_ID,
                (context, tickCounter) -> render(context)
        );

        registered = true;
    }

    private static void render(DrawContext context) {
        OsmiumRuntime runtime = OsmiumRuntime.getInstance();
        // This check comes first because buildLines reads the config budget without a null check
        // of its own.
        if (runtime.getConfig() == null || !runtime.getConfig().debugOverlay) {
            return;
        }

        MinecraftClient client = MinecraftClient.getInstance();
        // The panel is skipped while the HUD is hidden with F1, or before a text renderer exists.
        if (client == null || client.options.hudHidden || client.textRenderer == null) {
            return;
        }

        TextureRegistry textureRegistry = runtime.getTextureRegistry();
        if (textureRegistry == null) {
            return;
        }

        String[] lines = buildLines(runtime, textureRegistry);
        renderLines(context, client.textRenderer, lines);
    }

    private static String[] buildLines(OsmiumRuntime runtime, TextureRegistry textureRegistry) {
        // Index 0 is the title, and renderLines colors it differently, so it must stay first.
        return new String[]{
                "Osmium",
                "Tick: " + runtime.getCurrentTick(),
                "Tracked: " + textureRegistry.count(),
                "HOT: " + textureRegistry.countByState(ResidencyState.HOT),
                "WARM: " + textureRegistry.countByState(ResidencyState.WARM),
                "COLD: " + textureRegistry.countByState(ResidencyState.COLD),
                "HOT VRAM: " + TextureMemoryEstimator.formatMegabytes(textureRegistry.getEstimatedHotBytes()),
                "Upload Queue: " + runtime.getTextureUploadQueue().size(),
                "Async Loads: " + TextureLoadExecutor.getInstance().getPendingLoadCount(),
                "Budget: " + runtime.getConfig().vramBudgetMB + " MB"
        };
    }

    private static void renderLines(DrawContext context, TextRenderer textRenderer, String[] lines) {
        // Adds two pixels of spacing between rows.
        int lineHeight = textRenderer.fontHeight + 2;

        int maxWidth = 0;
        for (String line : lines) {
            maxWidth = Math.max(maxWidth, textRenderer.getWidth(line));
        }

        // Right-aligned panel in the top corner
        int x = context.getScaledWindowWidth() - maxWidth - MARGIN * 2;
        int y = MARGIN;

        // Example: with a scaled width of 320 and a widest line of 100, x is 320 - 100 - 8 = 212
        // and the background spans 210 to 314. With fontHeight 9 and ten lines, its bottom is 4 +
        // 10 * 11 = 114.
        int backgroundLeft = x - 2;
        int backgroundTop = y - 2;
        int backgroundRight = x + maxWidth + 2;
        int backgroundBottom = y + lines.length * lineHeight;

        context.fill(backgroundLeft, backgroundTop, backgroundRight, backgroundBottom, BACKGROUND_COLOR);

        for (int i = 0; i < lines.length; i++) {
            int color = i == 0 ? TITLE_COLOR : TEXT_COLOR;

            context.drawTextWithShadow(
                    textRenderer,
                    lines[i],
                    x,
                    y + i * lineHeight,
                    color
            );
        }
    }
}
