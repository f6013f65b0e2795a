/*
 * Keeps one residency entry per texture id in a concurrent map. Entries are created on first
 * request, and no method here removes them. The counts and the HOT byte total are recomputed by a
 * full pass over the entries on every call. The static helpers classify an id by its path alone.
 */
package osmium.texture;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Identifier;

/**
 * Thread-safe map from texture id to its residency entry.
 */
public final class TextureRegistry {
    private static final TextureRegistry INSTANCE = new TextureRegistry();

    private final Map<Identifier, TrackedTexture> textures = new ConcurrentHashMap<>();

    private TextureRegistry() {
    }

    public static TextureRegistry getInstance() {
        return INSTANCE;
    }

    public TrackedTexture get(Identifier id) {
        return textures.get(id);
    }

    public TrackedTexture getOrCreate(Identifier id) {
        // computeIfAbsent makes creation atomic, so concurrent callers asking for the same new id
        // all receive the same entry.
        return textures.computeIfAbsent(id, TrackedTexture::new);
    }

    public Collection<TrackedTexture> getAll() {
        // This is a live view of the map, so entries added later show up in it, and iterating it
        // while another thread adds entries does not throw.
        return textures.values();
    }

    public int count() {
        return textures.size();
    }

    public int countByState(ResidencyState state) {
        return (int) textures.values().stream().filter(texture -> texture.getState() == state).count();
    }

    public long getEstimatedHotBytes() {
        // Only HOT entries add their estimate; WARM and COLD entries add nothing to the sum.
        return textures.values().stream()
                .filter(texture -> texture.getState() == ResidencyState.HOT)
                .mapToLong(TrackedTexture::getEstimatedBytes)
                .sum();
    }

    /**
     * GUI and font textures and the light map must never be swapped for the placeholder.
     */
    public static boolean isLikelyCritical(Identifier id) {
        String path = id.getPath();
        // The namespace is ignored, and the light map test matches anywhere in the path, so
        // dynamic/light_map_1 counts as critical.
        return path.startsWith("textures/gui/")
                || path.startsWith("textures/font/")
                || path.contains("light_map")
                || path.contains("lightmap");
    }

    public static boolean isLikelyAtlasTexture(Identifier id) {
        return id.getPath().startsWith("textures/atlas/");
    }
}
