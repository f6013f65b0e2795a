package com.mojang.blaze3d.textures;

/**
 * Stand-in of the game's GPU texture view, not the real class: no renderer, only a closed flag.
 */
public class GpuTextureView implements AutoCloseable {
    private boolean closed;

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
