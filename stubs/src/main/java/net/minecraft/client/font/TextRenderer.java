package net.minecraft.client.font;

/**
 * Stand-in of the game's text renderer, not the real class: a fixed line height and character width.
 */
public class TextRenderer {
    public final int fontHeight = 9;

    public int getWidth(String text) {
        return text.length() * 6;
    }
}
