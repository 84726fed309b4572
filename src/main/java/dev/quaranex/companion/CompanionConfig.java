/*
 * Loads config.json into an endpoint and a movement flag, first writing a default with an empty
 * endpoint if the file is missing. A blank or absent endpoint, an unreadable file or bad JSON logs
 * a warning and gives null.
 */
package dev.quaranex.companion;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

/** config.json; null from load leaves the plugin idle. */
record CompanionConfig(String endpoint, boolean trackMovement) {

    static CompanionConfig load(Path file, Logger logger) {
        Gson gson = new Gson();
        try {
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, gson.toJson(new CompanionConfig("", false)));
            }
            // An empty file makes fromJson return null, which the check below sends to idle.
            CompanionConfig config = gson.fromJson(Files.readString(file), CompanionConfig.class);
            if (config != null && config.endpoint() != null && !config.endpoint().isBlank()) {
                return config;
            }
            logger.warning("No endpoint set in " + file + "; idle.");
        } catch (Exception e) {
            logger.warning("Cannot read " + file + ": " + e.getMessage() + "; idle.");
        }
        return null;
    }
}
