package com.mojang.blaze3d.textures;

/**
 * Stand-in of the game's GPU texture view, not the real class: no renderer, so closing it frees
 * nothing.
 */
public class GpuTextureView implements AutoCloseable {
    @Override
    public void close() {
    }
}
