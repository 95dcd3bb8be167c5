/*
 * Holds one named pose as two per-part maps: rotations, converted to radians, and pivots, kept as
 * given. fromJson reads a "parts" object whose entries may each carry a three-element "rotate"
 * array in degrees and a three-element "pivot" array. get and pivot return null for any part
 * missing from the matching map.
 */
package me.dranevex.camocraft.client.pose;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public final class MechaPose {
    public final String name;
    public final Map<String, float[]> rotations = new HashMap<>();
    public final Map<String, float[]> pivots = new HashMap<>();

    public MechaPose(String name) {
        this.name = name;
    }

    public static MechaPose fromJson(JsonObject json) {
        // A missing "name" falls back to "?". A missing "parts" object returns a pose with both
        // maps empty.
        MechaPose pose = new MechaPose(json.has("name") ? json.get("name").getAsString() : "?");
        if (!json.has("parts")) return pose;
        JsonObject parts = json.getAsJsonObject("parts");
        for (String key : parts.keySet()) {
            JsonObject part = parts.getAsJsonObject(key);
            if (part.has("rotate")) {
                JsonArray rot = part.getAsJsonArray("rotate");
                // Degrees become radians here, so [90, 0, 0] stores about [1.5708, 0, 0]. Any
                // array elements past the third are ignored.
                pose.rotations.put(key, new float[]{
                    (float) Math.toRadians(rot.get(0).getAsDouble()),
                    (float) Math.toRadians(rot.get(1).getAsDouble()),
                    (float) Math.toRadians(rot.get(2).getAsDouble())
                });
            }
            if (part.has("pivot")) {
                JsonArray pivot = part.getAsJsonArray("pivot");
                // Pivots are stored without conversion, and a part may have a pivot without a
                // rotation, or the reverse.
                pose.pivots.put(key, new float[]{
                    pivot.get(0).getAsFloat(),
                    pivot.get(1).getAsFloat(),
                    pivot.get(2).getAsFloat()
                });
            }
        }
        return pose;
    }

    /** Rotation (rx, ry, rz) in radians, or null if the part has none. */
    public float[] get(String part) {
        return rotations.get(part);
    }

    /** Pivot (x, y, z), or null if the part has none. */
    public float[] pivot(String part) {
        return pivots.get(part);
    }
}
