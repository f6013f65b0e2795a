package net.minecraft.client;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.reloader.ResourceReloaderKeys;
import net.minecraft.client.font.TextRenderer;
import net.minecraft.client.option.GameOptions;
import net.minecraft.client.texture.TextureManager;
import net.minecraft.resource.ResourceManager;
import net.minecraft.resource.ResourceType;

/**
 * Stand-in of the game's client, not the real class: the thread that creates it is the client
 * thread; work handed to execute runs at the next tick.
 */
public class MinecraftClient {
    private static MinecraftClient instance;

    public final GameOptions options = new GameOptions();
    public final TextRenderer textRenderer = new TextRenderer();
    public final Path runDirectory;
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ResourceManager resourceManager;
    private final TextureManager textureManager;

    public MinecraftClient(Path runDirectory) {
        this.runDirectory = runDirectory;
        this.resourceManager = new ResourceManager(runDirectory);
        this.textureManager = new TextureManager(resourceManager);
        ResourceLoader resourceLoader = ResourceLoader.get(ResourceType.CLIENT_RESOURCES);
        resourceLoader.registerReloader(ResourceReloaderKeys.Client.TEXTURES, textureManager::reload);
        // Fonts and atlases do nothing on reload here, unlike the game, which reloads its fonts
        // and restitches its atlases; registering these keys still lets orderings against them
        // take effect.
        resourceLoader.registerReloader(ResourceReloaderKeys.Client.FONTS, manager -> { });
        resourceLoader.registerReloader(ResourceReloaderKeys.Client.ATLAS, manager -> { });
        instance = this;
    }

    public static MinecraftClient getInstance() {
        return instance;
    }

    public boolean isOnThread() {
        return Thread.currentThread() == thread;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /**
     * One client tick: the work queued before it, then the end-of-tick listeners.
     */
    public void tick() {
        for (int queued = tasks.size(); queued > 0; queued--) {
            tasks.poll().run();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public void reloadResources() {
        ResourceLoader.get(ResourceType.CLIENT_RESOURCES).reload(resourceManager);
    }
}
