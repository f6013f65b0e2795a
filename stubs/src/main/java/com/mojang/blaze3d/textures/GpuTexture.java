package com.mojang.blaze3d.textures;

/**
 * Stand-in of the game's GPU texture, not the real class: no renderer, only a label and a closed
 * flag.
 */
public class GpuTexture implements AutoCloseable {
    private final String label;
    private boolean closed;

    public GpuTexture(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
