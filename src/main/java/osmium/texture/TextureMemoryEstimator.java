/*
 * Converts pixel dimensions into byte estimates, and byte counts into megabyte text for display.
 */
package osmium.texture;

import java.util.Locale;

/**
 * Estimates texture memory as uncompressed RGBA8, four bytes a pixel.
 */
public final class TextureMemoryEstimator {
    public static final long BYTES_PER_MEGABYTE = 1024L * 1024L;
    private static final long BYTES_PER_PIXEL = 4L;

    private TextureMemoryEstimator() {
    }

    public static long estimateBytes(int width, int height) {
        // Widening to long before multiplying keeps the product exact: 65536 by 65536 gives
        // 17,179,869,184 bytes instead of overflowing int.
        return (long) width * height * BYTES_PER_PIXEL;
    }

    public static String formatMegabytes(long bytes) {
        // Locale.ROOT keeps the decimal sign a dot whatever the user's locale.
        return String.format(Locale.ROOT, "%.2f MB", (double) bytes / BYTES_PER_MEGABYTE);
    }
}
