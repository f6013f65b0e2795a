/*
 * Holds what is known about one texture id: its residency state, its GPU texture and CPU image,
 * its pixel size and byte estimate, the tick it was last used, and a set of flags. The flags mark
 * critical and atlas ids, whether the placeholder is being handed out in its place, whether a
 * promotion or a load is already queued, and whether a failure has already been logged. Each field
 * changes only through its own plain setter. The class enforces no order of states, so callers
 * must keep the state, the images and the flags consistent with each other.
 */
package osmium.texture;

import net.minecraft.client.texture.AbstractTexture;
import net.minecraft.client.texture.NativeImage;
import net.minecraft.util.Identifier;

/**
 * The residency entry of one texture id. The state and flags are volatile because the load
 * executor's thread reads them.
 */
public final class TrackedTexture {
    private final Identifier id;
    /**
     * A new entry starts HOT, so it counts toward the HOT byte total as soon as its estimate is
     * set.
     */
    private volatile ResidencyState state = ResidencyState.HOT;
    private volatile AbstractTexture gpuTexture;
    private volatile NativeImage cpuImage;
    private int width;
    private int height;
    private long estimatedBytes;
    /**
     * This starts at 0, so an entry never marked used counts as idle for the whole current tick
     * count.
     */
    private volatile long lastUsedTick;
    private volatile boolean critical;
    private volatile boolean atlasTexture;
    private volatile boolean usingPlaceholder;
    private volatile boolean promotionQueued;
    private volatile boolean loadQueued;
    private volatile boolean promotionFailureLogged;
    private volatile boolean loadFailureLogged;

    /**
     * The constructor's shape matches the mapping function that computeIfAbsent expects, which
     * lets the registry pass TrackedTexture::new.
     */
    public TrackedTexture(Identifier id) {
        this.id = id;
    }

    public Identifier getId() {
        return id;
    }

    public ResidencyState getState() {
        return state;
    }

    public void setState(ResidencyState state) {
        this.state = state;
    }

    public AbstractTexture getGpuTexture() {
        return gpuTexture;
    }

    public void setGpuTexture(AbstractTexture gpuTexture) {
        this.gpuTexture = gpuTexture;
    }

    public NativeImage getCpuImage() {
        return cpuImage;
    }

    public void setCpuImage(NativeImage cpuImage) {
        this.cpuImage = cpuImage;
    }

    /**
     * This is true while an image is held; setting the image to null makes it false.
     */
    public boolean hasCpuImage() {
        return cpuImage != null;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getEstimatedBytes() {
        return estimatedBytes;
    }

    public void setEstimatedBytes(long estimatedBytes) {
        this.estimatedBytes = estimatedBytes;
    }

    public long getLastUsedTick() {
        return lastUsedTick;
    }

    /**
     * The given tick is stored as it is rather than the larger of the old and new values, so the
     * last call wins.
     */
    public void markUsed(long tick) {
        this.lastUsedTick = tick;
    }

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public boolean isAtlasTexture() {
        return atlasTexture;
    }

    public void setAtlasTexture(boolean atlasTexture) {
        this.atlasTexture = atlasTexture;
    }

    public boolean isUsingPlaceholder() {
        return usingPlaceholder;
    }

    public void setUsingPlaceholder(boolean usingPlaceholder) {
        this.usingPlaceholder = usingPlaceholder;
    }

    public boolean isPromotionQueued() {
        return promotionQueued;
    }

    public void setPromotionQueued(boolean promotionQueued) {
        this.promotionQueued = promotionQueued;
    }

    public boolean isLoadQueued() {
        return loadQueued;
    }

    public void setLoadQueued(boolean loadQueued) {
        this.loadQueued = loadQueued;
    }

    public boolean isPromotionFailureLogged() {
        return promotionFailureLogged;
    }

    public void setPromotionFailureLogged(boolean promotionFailureLogged) {
        this.promotionFailureLogged = promotionFailureLogged;
    }

    public boolean isLoadFailureLogged() {
        return loadFailureLogged;
    }

    public void setLoadFailureLogged(boolean loadFailureLogged) {
        this.loadFailureLogged = loadFailureLogged;
    }
}
