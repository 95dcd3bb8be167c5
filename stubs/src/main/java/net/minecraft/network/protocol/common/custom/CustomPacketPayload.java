// Stand-in for Minecraft's CustomPacketPayload: a mod payload, its type id, and a codec from write/read methods.
package net.minecraft.network.protocol.common.custom;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** encoder is the payload's own write(buffer); decoder reads a new payload from the buffer. */
    static <B, T extends CustomPacketPayload> StreamCodec<B, T> codec(BiConsumer<T, B> encoder, Function<B, T> decoder) {
        return new StreamCodec<>() {
            @Override
            public T decode(B buffer) {
                return decoder.apply(buffer);
            }

            @Override
            public void encode(B buffer, T value) {
                encoder.accept(value, buffer);
            }
        };
    }

    /** Equal ids make equal types, so a type found in a registry matches one created elsewhere. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
