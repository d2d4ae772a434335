/*
 * Carries the storm list from server to client: writing puts a VarInt count before each storm's
 * own encoding, and reading takes them back in that order, so Storm.write and Storm.read must stay
 * in step.
 */
package com.welrinor.weather;

import com.welrinor.CreateSky;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server→client: the live storm list. */
public record StormsPayload(List<Storm> storms) implements CustomPacketPayload {

    public static final Type<StormsPayload> TYPE =
            new Type<>(CreateSky.id("storms"));

    public static final StreamCodec<FriendlyByteBuf, StormsPayload> CODEC =
            StreamCodec.of(StormsPayload::write, StormsPayload::read);

    private static void write(final FriendlyByteBuf buf, final StormsPayload payload) {
        buf.writeVarInt(payload.storms.size());
        for (final Storm s : payload.storms) s.write(buf);
    }

    /**
     * Mirrors write: the count comes first and sizes the list, then exactly that many storms are
     * read.
     */
    private static StormsPayload read(final FriendlyByteBuf buf) {
        final int n = buf.readVarInt();
        final List<Storm> storms = new ArrayList<>(n);
        for (int i = 0; i < n; i++) storms.add(Storm.read(buf));
        // List.copyOf makes the received list unmodifiable.
        return new StormsPayload(List.copyOf(storms));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
