/*
 * Sets up Osmium on the client side. It initializes the shared runtime singleton, registers the
 * resource reload listener and the debug HUD overlay, then forwards every end-of-client-tick event
 * to the runtime's tick handler.
 */
package osmium;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import osmium.debug.OsmiumDebugOverlay;
import osmium.resource.OsmiumResourceReloadListener;
import osmium.runtime.OsmiumRuntime;

public final class OsmiumClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        Osmium.LOGGER.info("Osmium client initialization has started.");

        OsmiumRuntime runtime = OsmiumRuntime.getInstance();
        runtime.init();

        OsmiumResourceReloadListener.register();
        OsmiumDebugOverlay.register();

        ClientTickEvents.END_CLIENT_TICK.register(client -> runtime.onClientTick());
    }
}
