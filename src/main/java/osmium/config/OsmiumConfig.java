package osmium.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import net.fabricmc.loader.api.FabricLoader;

import osmium.Osmium;

/**
 * Settings read from osmium.json in the game's config folder. Ticks are client ticks, 20 a second.
 */
public final class OsmiumConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public boolean debugOverlay = false;
    public int vramBudgetMB = 512;
    public int maxUploadsPerTick = 4;
    public int warmAfterIdleTicks = 600;
    public int coldAfterIdleTicks = 6000;

    /**
     * A missing file gives the defaults and is written with them for the user to edit. A file that
     * cannot be read logs a warning and gives the defaults.
     */
    public static OsmiumConfig load() {
        Path path = FabricLoader.getInstance().getConfigDir().resolve("osmium.json");
        if (Files.notExists(path)) {
            OsmiumConfig defaults = new OsmiumConfig();
            try {
                Files.createDirectories(path.getParent());
                Files.writeString(path, GSON.toJson(defaults));
            } catch (IOException exception) {
                Osmium.LOGGER.warn("Could not write the Osmium config {}.", path, exception);
            }
            return defaults;
        }

        try (Reader reader = Files.newBufferedReader(path)) {
            OsmiumConfig config = GSON.fromJson(reader, OsmiumConfig.class);
            // An empty file reads as null.
            return config != null ? config : new OsmiumConfig();
        } catch (IOException | JsonParseException exception) {
            Osmium.LOGGER.warn("Could not read the Osmium config {}; using the defaults.", path, exception);
            return new OsmiumConfig();
        }
    }
}
