/*
 * Holds the one logger that the mod's classes write warnings to.
 */
package osmium;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Osmium {
    public static final Logger LOGGER = LoggerFactory.getLogger("osmium");

    private Osmium() {
    }
}
