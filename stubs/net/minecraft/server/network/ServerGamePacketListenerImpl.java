// Stand-in for Minecraft's server-side connection of a player: knows which payload channels the
// client registered and carries encoded payloads to it.
package net.minecraft.server.network;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    private final Set<ResourceLocation> channels;
    private final Consumer<byte[]> client;
    /** Packets sent so far. */
    public int sent;

    public ServerGamePacketListenerImpl(Set<ResourceLocation> channels, Consumer<byte[]> client) {
        this.channels = channels;
        this.client = client;
    }

    public boolean hasChannel(ResourceLocation id) { return channels.contains(id); }

    public void send(CustomPacketPayload payload) {
        byte[] bytes = NetworkRegistry.encode(payload);
        sent++;
        client.accept(bytes);
    }
}
