// Stand-in for the game's ByteBufCodecs: the stream codecs the mod uses.
package net.minecraft.network.codec;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override
        public Integer decode(FriendlyByteBuf buffer) {
            return buffer.readVarInt();
        }

        @Override
        public void encode(FriendlyByteBuf buffer, Integer value) {
            buffer.writeVarInt(value);
        }
    };

    private ByteBufCodecs() {
    }
}
