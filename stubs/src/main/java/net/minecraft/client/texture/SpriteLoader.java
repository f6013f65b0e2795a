package net.minecraft.client.texture;

/**
 * Stand-in of the game's sprite loader, not the real class: only the stitched size.
 */
public final class SpriteLoader {
    public record StitchResult(int width, int height) {
    }
}
