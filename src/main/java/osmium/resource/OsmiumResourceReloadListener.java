/*
 * Registers a single client-resource reloader that tells the OsmiumRuntime singleton a resource
 * reload has happened. register adds it to Fabric's client ResourceLoader under
 * osmium:client_resources and orders it relative to the vanilla fonts, atlas and textures
 * reloaders. reload then forwards each reload pass to onResourceReload.
 */
package osmium.resource;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.reloader.ResourceReloaderKeys;
import net.minecraft.resource.ResourceManager;
import net.minecraft.resource.ResourceType;
import net.minecraft.resource.SynchronousResourceReloader;
import net.minecraft.util.Identifier;

import osmium.runtime.OsmiumRuntime;

public final class OsmiumResourceReloadListener implements SynchronousResourceReloader {
    private static final Identifier ID = Identifier.of("osmium", "client_resources");
    private static final OsmiumResourceReloadListener INSTANCE = new OsmiumResourceReloadListener();

    /**
     * Makes register idempotent, so repeated calls register neither the reloader nor its orderings
     * twice.
     */
    private static boolean registered = false;

    private OsmiumResourceReloadListener() {
    }

    public static void register() {
        if (registered) {
            return;
        }

        ResourceLoader resourceLoader = ResourceLoader.get(ResourceType.CLIENT_RESOURCES);
        resourceLoader.registerReloader(ID, INSTANCE);

        // Each ordering names this reloader first and the vanilla one second, asking Fabric to run
        // it ahead of fonts, atlases and textures.
        resourceLoader.addReloaderOrdering(
                ID,
                ResourceReloaderKeys.Client.FONTS
        );

        resourceLoader.addReloaderOrdering(
                ID,
                ResourceReloaderKeys.Client.ATLAS
        );

        resourceLoader.addReloaderOrdering(
                ID,
                ResourceReloaderKeys.Client.TEXTURES
        );

        registered = true;
    }

    @Override
    public void reload(ResourceManager manager) {
        OsmiumRuntime.getInstance().onResourceReload();
    }

    @Override
    public String getName() {
        return "Osmium client resource reload reset";
    }
}
