// Stand-in for Mojang's codec library MapCodec: one optional named field of a JSON object, with a default.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public final class MapCodec<A> {
    private final String name;
    private final Codec<A> codec;
    private final A defaultValue;

    MapCodec(String name, Codec<A> codec, A defaultValue) {
        this.name = name;
        this.codec = codec;
        this.defaultValue = defaultValue;
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** Writes the value as this field of the object. */
    public void encode(A value, JsonObject object) {
        object.add(name, codec.encode(value));
    }

    /** Reads this field of the object: absent or JSON null gives the default; a wrong type throws. */
    public A decode(JsonObject object) {
        JsonElement json = object.get(name);
        if (json == null || json.isJsonNull()) {
            return defaultValue;
        }
        try {
            return codec.decode(json);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("field '" + name + "': " + e.getMessage(), e);
        }
    }
}
