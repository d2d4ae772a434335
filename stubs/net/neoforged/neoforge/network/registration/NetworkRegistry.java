// Stand-in for NeoForge's network registry: encodes a payload with its registered codec into
// bytes and, on the receiving client, decodes them and calls the handler.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Entry<T extends CustomPacketPayload>(StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            String version, boolean optional) {}

    private static final Map<ResourceLocation, Entry<?>> PAYLOADS = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version, boolean optional) {
        PAYLOADS.put(type.id(), new Entry<>(codec, handler, version, optional));
    }

    /** The channels this side registered, as its connection announces them to the other side. */
    public static Set<ResourceLocation> channels() {
        return Set.copyOf(PAYLOADS.keySet());
    }

    @SuppressWarnings("unchecked")
    public static byte[] encode(CustomPacketPayload payload) {
        ResourceLocation id = payload.type().id();
        Entry<CustomPacketPayload> entry = (Entry<CustomPacketPayload>) PAYLOADS.get(id);
        if (entry == null) throw new IllegalStateException("Unknown payload " + id);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeUtf(id.toString());
        entry.codec().encode(buf, payload);
        return buf.toByteArray();
    }

    /** Decodes a received packet with the registered codec and runs its handler for {@code receiver}. */
    @SuppressWarnings("unchecked")
    public static void receive(byte[] bytes, Player receiver) {
        FriendlyByteBuf buf = new FriendlyByteBuf(bytes);
        Entry<CustomPacketPayload> entry = (Entry<CustomPacketPayload>) PAYLOADS.get(ResourceLocation.parse(buf.readUtf()));
        if (entry == null) return;
        CustomPacketPayload payload = entry.codec().decode(buf);
        if (buf.readableBytes() != 0) throw new IllegalStateException("Payload left " + buf.readableBytes() + " bytes unread");
        entry.handler().handle(payload, () -> receiver);
    }
}
