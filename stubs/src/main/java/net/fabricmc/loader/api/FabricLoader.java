// Stand-in for Fabric Loader's FabricLoader: the development flag, and for the host the start of the mods' entrypoints.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** On only when started with -Dfabric.development=true. */
    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    /**
     * Host-facing: reads every fabric.mod.json on the classpath, creates each "main" entrypoint
     * (no-arg constructor) and runs onInitialize, then, when client is true, does the same with
     * the "client" entrypoints and onInitializeClient.
     */
    public void initializeMods(boolean client) {
        List<JsonObject> entrypoints = readEntrypoints();
        for (JsonObject mod : entrypoints) {
            for (String className : classNames(mod, "main")) {
                create(className, ModInitializer.class).onInitialize();
            }
        }
        if (client) {
            for (JsonObject mod : entrypoints) {
                for (String className : classNames(mod, "client")) {
                    create(className, ClientModInitializer.class).onInitializeClient();
                }
            }
        }
    }

    private static List<JsonObject> readEntrypoints() {
        List<JsonObject> entrypoints = new ArrayList<>();
        try {
            Enumeration<URL> files = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                    if (mod.has("entrypoints")) {
                        entrypoints.add(mod.getAsJsonObject("entrypoints"));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read fabric.mod.json", e);
        }
        return entrypoints;
    }

    /** An entry is a class name, or an object whose "value" is one. */
    private static List<String> classNames(JsonObject entrypoints, String kind) {
        List<String> names = new ArrayList<>();
        if (entrypoints.has(kind)) {
            for (JsonElement entry : entrypoints.getAsJsonArray(kind)) {
                names.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
            }
        }
        return names;
    }

    private static <T> T create(String className, Class<T> type) {
        try {
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + className, e);
        }
    }
}
