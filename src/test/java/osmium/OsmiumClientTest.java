/*
 * Starts one game client in a temporary game directory, shared by all tests. The tests drive that
 * client tick by tick and through resource reloads; they write PNG resources to disk and register
 * or use them through the texture manager. Before each test, background loads drain and the
 * runtime is re-initialized with a zero budget and idle thresholds too large to reach, so nothing
 * is demoted until a test lowers them. The runtime, registry and client persist across tests, so
 * entries left by earlier tests stay tracked.
 */
package osmium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.MinecraftClient;
import net.minecraft.client.gui.DrawContext;
import net.minecraft.client.texture.AbstractTexture;
import net.minecraft.client.texture.NativeImage;
import net.minecraft.client.texture.NativeImageBackedTexture;
import net.minecraft.util.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import osmium.config.OsmiumConfig;
import osmium.mixin.client.AbstractTextureAccessor;
import osmium.mixin.client.TextureManagerAccessor;
import osmium.runtime.OsmiumRuntime;
import osmium.scheduler.TextureLoadExecutor;
import osmium.scheduler.TextureUploadQueue;
import osmium.scheduler.TextureUploadTask;
import osmium.texture.PlaceholderTexture;
import osmium.texture.ResidencyState;
import osmium.texture.TextureMemoryEstimator;
import osmium.texture.TextureRegistry;
import osmium.texture.TrackedTexture;
import standin.Launcher;

/**
 * The mod as the stand-in launcher starts it, on one client whose resources the tests write.
 */
class OsmiumClientTest {
    /**
     * The runtime compares the idle time against this with >=, so it is not reached until the tick
     * count passes about 2.1 billion; assigning it switches a demotion step off.
     */
    private static final int IDLE_NEVER = Integer.MAX_VALUE;
    private static final OsmiumRuntime RUNTIME = OsmiumRuntime.getInstance();
    private static final TextureRegistry REGISTRY = TextureRegistry.getInstance();
    private static Path gameDir;
    private static MinecraftClient client;
    private OsmiumConfig config;

    @BeforeAll
    static void start() throws Exception {
        gameDir = Files.createTempDirectory("osmium");
        client = Launcher.start(gameDir);
    }

    @BeforeEach
    void freshConfigAndQueueWithNothingIdleEnough() throws Exception {
        // Lets loads left running by the previous test finish before the runtime is
        // re-initialized.
        awaitLoads();
        // init rereads the config file and builds a new upload queue, so each test gets its own
        // config object and queue.
        RUNTIME.init();
        config = RUNTIME.getConfig();
        // With a budget of zero, any HOT bytes count as over budget, so the idle thresholds alone
        // decide which textures go WARM.
        config.vramBudgetMB = 0;
        config.warmAfterIdleTicks = IDLE_NEVER;
        config.coldAfterIdleTicks = IDLE_NEVER;
    }

    @Test
    void startReadsTheConfigAndRegistersReloaderHudAndTickHandler() throws Exception {
        Path file = gameDir.resolve("config/osmium.json");
        // Deleting the file sends init down the missing-file path, which writes the defaults back
        // to disk.
        Files.delete(file);
        RUNTIME.init();
        assertEquals(new OsmiumConfig().coldAfterIdleTicks, RUNTIME.getConfig().coldAfterIdleTicks);
        assertTrue(Files.readString(file).contains("\"vramBudgetMB\": " + new OsmiumConfig().vramBudgetMB));
        // A file that sets only one field keeps the defaults for every field it leaves out.
        Files.writeString(file, "{\"vramBudgetMB\": 7}");
        RUNTIME.init();
        assertEquals(7, RUNTIME.getConfig().vramBudgetMB);
        assertEquals(new OsmiumConfig().warmAfterIdleTicks, RUNTIME.getConfig().warmAfterIdleTicks);
        // Malformed JSON is caught, and init falls back to the defaults.
        Files.writeString(file, "{not json");
        RUNTIME.init();
        assertEquals(new OsmiumConfig().vramBudgetMB, RUNTIME.getConfig().vramBudgetMB);

        long tick = RUNTIME.getCurrentTick();
        long generation = RUNTIME.getResourceReloadGeneration();
        // One tick and one reload must raise the tick count and the generation by exactly one
        // each, which shows that both handlers are hooked into the client.
        client.tick();
        client.reloadResources();
        assertEquals(tick + 1, RUNTIME.getCurrentTick());
        assertEquals(generation + 1, RUNTIME.getResourceReloadGeneration());
        RUNTIME.getConfig().debugOverlay = true;
        assertEquals("Osmium", hud().get(0));
        // Removing the file makes the next init write the defaults again.
        Files.delete(file);
    }

    @Test
    void tracksRegisteredUsedReloadedAndAtlasTextures() throws Exception {
        TrackedTexture registered = REGISTRY.get(register("tracking/registered.png", 4, 2));
        // A 4 by 2 image at four bytes a pixel comes to 32 bytes.
        assertEquals(List.of(4, 2, 32L), List.of(registered.getWidth(), registered.getHeight(), registered.getEstimatedBytes()));
        assertTrue(registered.hasCpuImage());

        Identifier used = png("tracking/used.png", 8, 8);
        // Using an id through the manager creates its entry and stamps it with the current tick; 8
        // by 8 pixels give 256 bytes.
        use(used);
        assertEquals(256L, REGISTRY.get(used).getEstimatedBytes());
        assertEquals(RUNTIME.getCurrentTick(), REGISTRY.get(used).getLastUsedTick());
        // Rewriting the PNG at a larger size and then reloading must refresh the entry's width.
        png("tracking/used.png", 16, 8);
        client.reloadResources();
        assertEquals(16, REGISTRY.get(used).getWidth());

        Identifier atlasId = Identifier.of("osmium", "textures/atlas/blocks.png");
        Launcher.run(client, "atlas " + atlasId + " 64 32");
        assertTrue(REGISTRY.get(atlasId).isAtlasTexture());
        // 64 by 32 at four bytes a pixel gives 8192 bytes.
        assertEquals(64 * 32 * 4L, REGISTRY.get(atlasId).getEstimatedBytes());

        assertTrue(REGISTRY.get(register("textures/gui/hotbar.png", 2, 2)).isCritical());
        assertTrue(TextureRegistry.isLikelyCritical(Identifier.of("minecraft", "textures/font/ascii.png")));
        assertTrue(TextureRegistry.isLikelyCritical(Identifier.of("minecraft", "dynamic/light_map_1")));
        assertFalse(TextureRegistry.isLikelyCritical(Identifier.of("minecraft", "textures/block/stone.png")));
    }

    @Test
    void demotesIdleHotTexturesLeastRecentlyUsedFirstWhileOverBudget() throws Exception {
        // Demotes whatever earlier tests left HOT, so the HOT total used below is mostly this
        // test's own textures.
        config.warmAfterIdleTicks = 0;
        client.tick();
        Identifier critical = register("textures/gui/lru.png", 2, 2);
        // 512 by 512 at four bytes a pixel is exactly 1 MiB.
        Identifier oldest = register("lru/oldest.png", 512, 512);
        Identifier middle = register("lru/middle.png", 512, 512);
        Identifier newest = register("lru/newest.png", 512, 512);
        config.warmAfterIdleTicks = IDLE_NEVER;
        // Each use is followed by one tick, so the four ids get increasing last-used ticks in list
        // order.
        for (Identifier id : List.of(critical, oldest, middle, newest)) {
            use(id);
            client.tick();
        }
        // Three 1 MiB textures over whatever small ones cannot be demoted: two must go.
        config.vramBudgetMB = (int) (REGISTRY.getEstimatedHotBytes() / TextureMemoryEstimator.BYTES_PER_MEGABYTE) - 1;
        // The budget set above is the HOT total in whole MiB minus one: about 3 MiB plus the small
        // textures floors to 3, so the budget is 2 MiB.
        config.warmAfterIdleTicks = 4;
        // On this tick the idle counts are 5, 4, 3 and 2 for critical, oldest, middle and newest,
        // so a threshold of 4 makes only the first two eligible; of those, only oldest is expected
        // to leave HOT.
        client.tick();
        assertEquals(List.of(ResidencyState.HOT, ResidencyState.WARM, ResidencyState.HOT), states(critical, oldest, middle));
        config.warmAfterIdleTicks = 1;
        // Middle (idle 4) and newest (idle 3) now qualify as well. Middle goes first as the least
        // recently used, which drops HOT from about 2 MiB plus the small textures to about 1 MiB
        // plus them, under the 2 MiB budget, so newest stays HOT.
        client.tick();
        assertEquals(List.of(ResidencyState.HOT, ResidencyState.WARM, ResidencyState.WARM, ResidencyState.HOT),
                states(critical, oldest, middle, newest));

        // A WARM id used through the manager gets the placeholder, and the texture registered
        // under that id has let go of its GL texture.
        assertTrue(PlaceholderTexture.getInstance().isPlaceholderTexture(use(oldest)));
        assertNull(((AbstractTextureAccessor) registered(oldest)).osmium$getGlTexture());
    }

    @Test
    void dropsTheCpuImageOfIdleWarmTexturesWhoseResourceRemains() throws Exception {
        Identifier kept = register("cold/kept.png", 4, 4);
        Identifier missing = register("cold/missing.png", 4, 4);
        use(kept);
        // With its file deleted, this entry has no resource to reload from.
        Files.delete(resource(missing));
        config.warmAfterIdleTicks = 0;
        config.coldAfterIdleTicks = 2;
        // With the warm threshold at 0, both entries go WARM on this tick; kept has been idle for
        // only one tick, which is under the cold threshold of 2.
        client.tick();
        assertEquals(List.of(ResidencyState.WARM, ResidencyState.WARM), states(kept, missing));
        // Kept now reaches an idle count of 2 and goes COLD, dropping its image in both the entry
        // and the registered texture, while missing is expected to stay WARM.
        client.tick();
        assertEquals(List.of(ResidencyState.COLD, ResidencyState.WARM), states(kept, missing));
        assertFalse(REGISTRY.get(kept).hasCpuImage());
        assertNull(((NativeImageBackedTexture) registered(kept)).getImage());
    }

    @Test
    void promotesWarmTexturesOnUseWithinTheUploadCap() throws Exception {
        Identifier[] ids = {register("warm/a.png", 4, 4), register("warm/b.png", 4, 4), register("warm/c.png", 4, 4)};
        // An IDLE_NEVER cold threshold takes every entry to WARM but not on to COLD.
        demoteAll(IDLE_NEVER);
        config.maxUploadsPerTick = 2;
        // Three uses queue three promotions; a cap of 2 lets two of them upload on the next tick,
        // and the third uploads on the tick after.
        Arrays.stream(ids).forEach(OsmiumClientTest::use);
        client.tick();
        assertEquals(2, states(ids).stream().filter(ResidencyState.HOT::equals).count());
        client.tick();
        assertEquals(3, states(ids).stream().filter(ResidencyState.HOT::equals).count());
        // Once the id is HOT again, the manager hands back the registered texture rather than the
        // placeholder.
        assertSame(registered(ids[0]), use(ids[0]));
        assertNotNull(((AbstractTextureAccessor) registered(ids[0])).osmium$getGlTexture());

        demoteAll(IDLE_NEVER);
        config.maxUploadsPerTick = 0;
        Arrays.stream(ids).forEach(OsmiumClientTest::use);
        client.tick();
        assertEquals(1, states(ids).stream().filter(ResidencyState.HOT::equals).count());
    }

    @Test
    void promotesColdTexturesThroughTheLoadExecutor() throws Exception {
        Identifier readable = register("cold/readable.png", 4, 4);
        Identifier unreadable = register("cold/unreadable.png", 4, 4);
        // A cold threshold of 0 is always met, so every entry goes WARM and then COLD within the
        // same tick.
        demoteAll(0);
        // Replacing the PNG with plain text makes the reload of that id fail.
        Files.writeString(resource(unreadable), "not a png");
        use(readable);
        use(unreadable);
        // The loads run on the background thread, so this wait lets them finish before the tick.
        awaitLoads();
        client.tick();
        assertSame(registered(readable), use(readable));
        assertNotNull(((NativeImageBackedTexture) registered(readable)).getImage());
        assertEquals(List.of(ResidencyState.HOT, ResidencyState.COLD), states(readable, unreadable));
        // The entry whose load failed stays COLD and keeps receiving the placeholder.
        assertTrue(PlaceholderTexture.getInstance().isPlaceholderTexture(use(unreadable)));
    }

    @Test
    void resourceReloadDropsStaleUploadsRemakesThePlaceholderAndKeepsQueuedPromotions() throws Exception {
        Identifier id = register("reload/a.png", 4, 4);
        demoteAll(IDLE_NEVER);
        // While the id is WARM, this use returns the placeholder and queues a promotion.
        AbstractTexture placeholder = use(id);
        TextureUploadQueue queue = RUNTIME.getTextureUploadQueue();
        AtomicBoolean uploaded = new AtomicBoolean();
        NativeImage coldImage = new NativeImage(1, 1, false);
        // This task is queued before the reload under the generation current at that time, so the
        // reload's discardAll must drop it.
        queue.enqueue(new TextureUploadTask(null, coldImage, () -> uploaded.set(true), "cold", RUNTIME.getResourceReloadGeneration(), true));

        client.reloadResources();
        NativeImage staleImage = new NativeImage(1, 1, false);
        // This task is queued after the reload but carries the previous generation, so it is stale
        // and must be dropped on the tick rather than run.
        queue.enqueue(new TextureUploadTask(null, staleImage, () -> uploaded.set(true), "stale", RUNTIME.getResourceReloadGeneration() - 1, true));
        client.tick();
        assertFalse(uploaded.get());
        // A closed NativeImage throws IllegalStateException on access, so these two assertions
        // show that both dropped tasks closed their images.
        assertThrows(IllegalStateException.class, () -> coldImage.setColorArgb(0, 0, 0));
        assertThrows(IllegalStateException.class, () -> staleImage.setColorArgb(0, 0, 0));
        // The promotion queued before the reload was discarded along with its task, so the entry
        // is still WARM.
        assertEquals(ResidencyState.WARM, REGISTRY.get(id).getState());

        // The reload cleared promotionQueued, so this use can queue a fresh promotion, and the
        // tick below brings the id back to HOT.
        AbstractTexture newPlaceholder = use(id);
        // The reload rebuilt the placeholder, so a different object comes back this time.
        assertNotSame(placeholder, newPlaceholder);
        assertTrue(PlaceholderTexture.getInstance().isPlaceholderTexture(newPlaceholder));
        client.tick();
        assertSame(registered(id), use(id));
    }

    @Test
    void hudPanelShowsTheCountsOnlyWhenEnabledAndShown() {
        // The overlay is off in the defaults, so the panel draws no lines.
        assertEquals(List.of(), hud());
        config.debugOverlay = true;
        // The queue and async load counts read 0 after the fresh init and the drain, and the
        // budget is the 0 set before each test.
        assertEquals(List.of("Osmium", "Tick: " + RUNTIME.getCurrentTick(), "Tracked: " + REGISTRY.count(),
                "HOT: " + REGISTRY.countByState(ResidencyState.HOT), "WARM: " + REGISTRY.countByState(ResidencyState.WARM),
                "COLD: " + REGISTRY.countByState(ResidencyState.COLD),
                "HOT VRAM: " + TextureMemoryEstimator.formatMegabytes(REGISTRY.getEstimatedHotBytes()),
                "Upload Queue: 0", "Async Loads: 0", "Budget: 0 MB"), hud());
        // Hiding the HUD must suppress the panel even with the overlay on.
        client.options.hudHidden = true;
        assertEquals(List.of(), hud());
        client.options.hudHidden = false;
    }

    @Test
    void estimatesRgbaBytesWithoutOverflowAndFormatsMegabytes() {
        assertEquals(17_179_869_184L, TextureMemoryEstimator.estimateBytes(65536, 65536));
        // 3 times 512 times 1024 bytes is 1.5 MiB.
        assertEquals("1.50 MB", TextureMemoryEstimator.formatMegabytes(3L * 512 * 1024));
    }

    @Test
    void uploadQueueTakesOneTaskPerIdUntilItRuns() {
        TextureUploadQueue queue = RUNTIME.getTextureUploadQueue();
        Identifier id = Identifier.of("osmium", "queue/a.png");
        assertTrue(queue.enqueue(new TextureUploadTask(id, null, () -> { })));
        // A second task for an id is refused while the first is still queued.
        assertFalse(queue.enqueue(new TextureUploadTask(id, null, () -> { })));
        // Tasks with a null id are not deduplicated, so both of these are accepted.
        assertTrue(queue.enqueue(new TextureUploadTask(null, null, () -> { })));
        assertTrue(queue.enqueue(new TextureUploadTask(null, null, () -> { })));
        client.tick();
        // The tick ran the earlier task, so the same id can be queued again.
        assertTrue(queue.enqueue(new TextureUploadTask(id, null, () -> { })));
    }

    /**
     * Runs one tick with the warm threshold at 0 and the given cold threshold, then switches both
     * thresholds off again; IDLE_NEVER leaves entries WARM, while 0 takes them to COLD in the same
     * tick.
     */
    private void demoteAll(int coldAfterIdleTicks) {
        config.warmAfterIdleTicks = 0;
        config.coldAfterIdleTicks = coldAfterIdleTicks;
        client.tick();
        config.warmAfterIdleTicks = IDLE_NEVER;
        config.coldAfterIdleTicks = IDLE_NEVER;
    }

    /**
     * Writes a blank ARGB PNG of the given size to where the client reads osmium resources, and
     * returns its id.
     */
    private static Identifier png(String path, int width, int height) throws Exception {
        Identifier id = Identifier.of("osmium", path);
        Files.createDirectories(resource(id).getParent());
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", resource(id).toFile());
        return id;
    }

    private static Identifier register(String path, int width, int height) throws Exception {
        Identifier id = png(path, width, height);
        Launcher.run(client, "register " + id);
        return id;
    }

    private static Path resource(Identifier id) {
        return gameDir.resolve("assets").resolve(id.namespace()).resolve(id.path());
    }

    /**
     * Goes through getTexture, so it counts as a use and returns what rendering would receive,
     * placeholder included.
     */
    private static AbstractTexture use(Identifier id) {
        return client.getTextureManager().getTexture(id);
    }

    /**
     * Reads the manager's map directly, bypassing the getTexture hook, so it returns the real
     * texture and records no use.
     */
    private static AbstractTexture registered(Identifier id) {
        return ((TextureManagerAccessor) client.getTextureManager()).osmium$getTextures().get(id);
    }

    private static List<ResidencyState> states(Identifier... ids) {
        return Arrays.stream(ids).map(id -> REGISTRY.get(id).getState()).toList();
    }

    /**
     * Renders every registered HUD element once and collects each text line they draw, in order.
     */
    private static List<String> hud() {
        List<String> lines = new ArrayList<>();
        HudElementRegistry.render(new DrawContext(lines::add));
        return lines;
    }

    /**
     * Polls every 10 ms for at most 500 rounds, about five seconds, and then returns even if loads
     * are still pending.
     */
    private static void awaitLoads() throws InterruptedException {
        for (int wait = 0; wait < 500 && TextureLoadExecutor.getInstance().getPendingLoadCount() > 0; wait++) {
            Thread.sleep(10);
        }
    }
}
