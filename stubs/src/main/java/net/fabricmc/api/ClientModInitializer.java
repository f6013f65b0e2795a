package net.fabricmc.api;

/**
 * Stand-in of Fabric Loader's client entrypoint type, not the real class.
 */
public interface ClientModInitializer {
    void onInitializeClient();
}
