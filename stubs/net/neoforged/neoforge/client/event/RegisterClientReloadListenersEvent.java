// Stand-in for NeoForge's RegisterClientReloadListenersEvent: listeners the client's resource
// manager runs on every resource reload.
package net.neoforged.neoforge.client.event;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.neoforged.bus.api.Event;

public final class RegisterClientReloadListenersEvent extends Event {
    private final ReloadableResourceManager resources;

    public RegisterClientReloadListenersEvent(ReloadableResourceManager resources) {
        this.resources = resources;
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        resources.registerReloadListener(listener);
    }
}
