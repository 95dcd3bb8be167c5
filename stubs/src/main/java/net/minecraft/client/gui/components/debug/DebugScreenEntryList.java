// Stand-in for Minecraft's DebugScreenEntryList: the status of each debug entry, NEVER by default.
package net.minecraft.client.gui.components.debug;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class DebugScreenEntryList {
    private final Map<Identifier, DebugScreenEntryStatus> statuses = new HashMap<>();

    public DebugScreenEntryStatus getStatus(Identifier id) {
        return statuses.getOrDefault(id, DebugScreenEntryStatus.NEVER);
    }

    public void setStatus(Identifier id, DebugScreenEntryStatus status) {
        statuses.put(id, status);
    }

    /** Targeted by DebugScreenEntryListMixin; nothing here toggles an entry, so it reports no change. */
    public boolean toggleStatus(Identifier id) {
        return false;
    }
}
