package net.minecraft.resource;

/**
 * Stand-in of the game's reloader that runs in one step, not the real class.
 */
public interface SynchronousResourceReloader {
    void reload(ResourceManager manager);

    default String getName() {
        return getClass().getSimpleName();
    }
}
