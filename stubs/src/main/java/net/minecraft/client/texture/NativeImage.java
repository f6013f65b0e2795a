package net.minecraft.client.texture;

/**
 * Stand-in of the game's CPU image, not the real class: ARGB pixels in an array, freed by close().
 */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setColorArgb(int x, int y, int color) {
        if (pixels == null) {
            throw new IllegalStateException("Image is closed");
        }
        pixels[x + y * width] = color;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
