package net.minecraft.client.texture;

/**
 * Stand-in of the game's ticking texture, not the real class.
 */
public interface TextureTickListener {
    void tick();
}
