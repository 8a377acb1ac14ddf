/*
 * Process-wide holder for the assessment service's JSON configuration, read from the file named by
 * the oli.assessment2.config system property or by a default path. getInstance loads it on first
 * use while holding the class lock, and callers read the parsed root object through getConfig.
 */
package edu.cmu.oli.question;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class Assessment2ServiceConfig {

    private static Assessment2ServiceConfig instance;

    private JsonObject config;

    private Assessment2ServiceConfig(JsonObject config) {
        this.config = config;
    }

    public static synchronized Assessment2ServiceConfig getInstance()
            throws IOException {
        if (instance == null) {
            loadConfiguration();
        }
        return instance;
    }

    /**
     * Each call rereads the file and replaces the shared instance; a root that is not a JSON
     * object makes getAsJsonObject throw IllegalStateException.
     */
    static synchronized void loadConfiguration() throws IOException {
        String filename = System.getProperty("oli.assessment2.config", "/oli/repository/oli-assessment2.json");
        if (filename == null) {
            throw new RuntimeException("property 'oli.assessment2.config' undefined");
        }
        JsonParser parser = new JsonParser();
        JsonElement root = parser.parse(new FileReader(new File(filename)));
        instance = new Assessment2ServiceConfig(root.getAsJsonObject());
    }

    public JsonObject getConfig() {
        return config;
    }

}
