package net.minecraft.client.render;

/**
 * Stand-in of the game's frame timing, not the real class: it holds nothing.
 */
public class RenderTickCounter {
}
