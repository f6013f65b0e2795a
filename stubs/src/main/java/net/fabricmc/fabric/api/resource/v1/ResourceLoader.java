package net.fabricmc.fabric.api.resource.v1;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resource.ResourceManager;
import net.minecraft.resource.ResourceType;
import net.minecraft.resource.SynchronousResourceReloader;
import net.minecraft.util.Identifier;

/**
 * Stand-in of Fabric API's resource loader, not the real class: reload runs every reloader once,
 * each after those ordered before it, otherwise in the order registered.
 */
public final class ResourceLoader {
    private static final Map<ResourceType, ResourceLoader> LOADERS = new EnumMap<>(ResourceType.class);

    private final Map<Identifier, SynchronousResourceReloader> reloaders = new LinkedHashMap<>();
    private final List<Identifier[]> orderings = new ArrayList<>();

    private ResourceLoader() {
    }

    public static synchronized ResourceLoader get(ResourceType type) {
        return LOADERS.computeIfAbsent(type, key -> new ResourceLoader());
    }

    public void registerReloader(Identifier id, SynchronousResourceReloader reloader) {
        reloaders.put(id, reloader);
    }

    public void addReloaderOrdering(Identifier first, Identifier second) {
        orderings.add(new Identifier[]{first, second});
    }

    /**
     * Fabric API's loader has no reload method; here it runs each registered reloader in turn on
     * the calling thread, and an ordering cycle throws IllegalStateException.
     */
    public void reload(ResourceManager manager) {
        List<Identifier> pending = new ArrayList<>(reloaders.keySet());
        while (!pending.isEmpty()) {
            Identifier next = pending.stream()
                    .filter(id -> orderings.stream().noneMatch(order -> order[1].equals(id) && pending.contains(order[0])))
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("Reloader orderings form a cycle"));
            pending.remove(next);
            reloaders.get(next).reload(manager);
        }
    }
}
