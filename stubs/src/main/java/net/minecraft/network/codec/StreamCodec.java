// Stand-in for Minecraft (stubs/): a pair of encoder and decoder over a buffer type.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {

    V decode(B buffer);

    void encode(B buffer, V value);

    @FunctionalInterface
    interface StreamDecoder<B, V> {
        V decode(B buffer);
    }

    @FunctionalInterface
    interface StreamEncoder<B, V> {
        void encode(B buffer, V value);
    }

    /** An encoder that takes the value first, like a member method of the value. */
    @FunctionalInterface
    interface StreamMemberEncoder<B, V> {
        void encode(V value, B buffer);
    }

    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buffer) {
                return decoder.decode(buffer);
            }

            @Override
            public void encode(B buffer, V value) {
                encoder.encode(buffer, value);
            }
        };
    }

    static <B, V> StreamCodec<B, V> ofMember(StreamMemberEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return of((buffer, value) -> encoder.encode(value, buffer), decoder);
    }
}
