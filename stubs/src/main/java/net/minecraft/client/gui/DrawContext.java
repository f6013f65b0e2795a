package net.minecraft.client.gui;

import java.util.function.Consumer;

import net.minecraft.client.font.TextRenderer;

/**
 * Stand-in of the game's draw context, not the real class: no renderer; each string drawn goes to
 * the printer.
 */
public class DrawContext {
    private final Consumer<String> printer;

    public DrawContext(Consumer<String> printer) {
        this.printer = printer;
    }

    public int getScaledWindowWidth() {
        return 427;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void drawTextWithShadow(TextRenderer textRenderer, String text, int x, int y, int color) {
        printer.accept(text);
    }
}
