package osmium.runtime;

import java.util.Comparator;
import java.util.List;

import osmium.config.OsmiumConfig;
import osmium.scheduler.TextureUploadQueue;
import osmium.texture.PlaceholderTexture;
import osmium.texture.ResidencyState;
import osmium.texture.TextureDemoter;
import osmium.texture.TextureMemoryEstimator;
import osmium.texture.TextureRegistry;
import osmium.texture.TrackedTexture;

/**
 * Holds the mod's state and drives it once a client tick: uploads, then the residency rule.
 */
public final class OsmiumRuntime {
    private static final OsmiumRuntime INSTANCE = new OsmiumRuntime();

    private final TextureDemoter textureDemoter = new TextureDemoter();
    private OsmiumConfig config;
    private TextureUploadQueue textureUploadQueue;
    private volatile long currentTick;
    // Read by the load executor's thread to drop loads that a reload made stale.
    private volatile long resourceReloadGeneration;

    private OsmiumRuntime() {
    }

    public static OsmiumRuntime getInstance() {
        return INSTANCE;
    }

    public void init() {
        this.config = OsmiumConfig.load();
        this.textureUploadQueue = new TextureUploadQueue(this.config);
    }

    public OsmiumConfig getConfig() {
        return config;
    }

    public long getCurrentTick() {
        return currentTick;
    }

    public TextureRegistry getTextureRegistry() {
        return TextureRegistry.getInstance();
    }

    public TextureUploadQueue getTextureUploadQueue() {
        return textureUploadQueue;
    }

    public long getResourceReloadGeneration() {
        return resourceReloadGeneration;
    }

    public void onClientTick() {
        currentTick++;
        textureUploadQueue.processTick();
        applyResidencyRule();
    }

    /**
     * While the HOT bytes exceed the budget, idle HOT textures go WARM, least recently used first.
     * Every WARM texture idle long enough goes COLD. The demoter decides what may move.
     */
    private void applyResidencyRule() {
        TextureRegistry registry = getTextureRegistry();
        long budgetBytes = config.vramBudgetMB * TextureMemoryEstimator.BYTES_PER_MEGABYTE;
        long hotBytes = registry.getEstimatedHotBytes();
        List<TrackedTexture> idleHotTextures = registry.getAll().stream()
                .filter(texture -> texture.getState() == ResidencyState.HOT
                        && currentTick - texture.getLastUsedTick() >= config.warmAfterIdleTicks)
                .sorted(Comparator.comparingLong(TrackedTexture::getLastUsedTick))
                .toList();
        for (TrackedTexture texture : idleHotTextures) {
            if (hotBytes <= budgetBytes) {
                break;
            }
            if (textureDemoter.demoteToWarm(texture)) {
                hotBytes -= texture.getEstimatedBytes();
            }
        }

        for (TrackedTexture texture : registry.getAll()) {
            if (texture.getState() == ResidencyState.WARM
                    && currentTick - texture.getLastUsedTick() >= config.coldAfterIdleTicks) {
                textureDemoter.demoteToCold(texture);
            }
        }
    }

    /**
     * Drops the uploads queued before the reload and rebuilds the placeholder. Discarded tasks never
     * clear their entries' promotionQueued flag, so it is cleared here for the next use to queue
     * again.
     */
    public void onResourceReload() {
        resourceReloadGeneration++;
        textureUploadQueue.discardAll();
        PlaceholderTexture.getInstance().resetForResourceReload();
        for (TrackedTexture texture : getTextureRegistry().getAll()) {
            texture.setPromotionQueued(false);
        }
    }
}
