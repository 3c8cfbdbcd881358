// Stand-in for Mojang's codec library Codec: a two-way conversion between a value and a gson tree.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Values are encoded and decoded directly as gson trees, and bad input throws, whereas the
 * library's codecs work through DynamicOps and report failure as a DataResult.
 */
public interface Codec<A> {
    Codec<String> STRING = of(JsonPrimitive::new, json -> {
        if (json instanceof JsonPrimitive primitive && primitive.isString()) {
            return primitive.getAsString();
        }
        throw wrongType("a string", json);
    });

    Codec<Integer> INT = of(JsonPrimitive::new, json -> {
        if (json instanceof JsonPrimitive primitive && primitive.isNumber()) {
            try {
                // A fractional or out-of-range number is rejected here, while the library's int
                // codec takes Number.intValue and so truncates it.
                return new BigDecimal(primitive.getAsString()).intValueExact();
            } catch (ArithmeticException | NumberFormatException e) {
                throw wrongType("an int", json);
            }
        }
        throw wrongType("an int", json);
    });

    Codec<Boolean> BOOL = of(JsonPrimitive::new, json -> {
        if (json instanceof JsonPrimitive primitive && primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        throw wrongType("a boolean", json);
    });

    Codec<Double> DOUBLE = of(JsonPrimitive::new, json -> {
        if (json instanceof JsonPrimitive primitive && primitive.isNumber()) {
            return primitive.getAsDouble();
        }
        throw wrongType("a number", json);
    });

    /** Turns a value into a gson tree. */
    JsonElement encode(A value);

    /** Reads a value from a gson tree; throws IllegalArgumentException when the tree has the wrong shape. */
    A decode(JsonElement json);

    /**
     * Encoding through this field always writes the value, while the library leaves out a value
     * equal to the default.
     */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new MapCodec<>(name, this, defaultValue);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(value -> self.encode(from.apply(value)), json -> to.apply(self.decode(json)));
    }

    /** A JSON object: each key is written through the key codec, which must give a JSON string. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return of(map -> {
            JsonObject object = new JsonObject();
            for (Map.Entry<K, V> entry : map.entrySet()) {
                JsonElement key = keyCodec.encode(entry.getKey());
                if (!(key instanceof JsonPrimitive primitive && primitive.isString())) {
                    throw new IllegalArgumentException("map key " + entry.getKey() + " does not encode to a string");
                }
                object.add(key.getAsString(), valueCodec.encode(entry.getValue()));
            }
            return object;
        }, json -> {
            if (!(json instanceof JsonObject object)) {
                throw wrongType("an object", json);
            }
            Map<K, V> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> member : object.entrySet()) {
                try {
                    map.put(keyCodec.decode(new JsonPrimitive(member.getKey())), valueCodec.decode(member.getValue()));
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("key '" + member.getKey() + "': " + e.getMessage(), e);
                }
            }
            return map;
        });
    }

    private static <A> Codec<A> of(Function<A, JsonElement> encoder, Function<JsonElement, A> decoder) {
        return new Codec<>() {
            @Override
            public JsonElement encode(A value) {
                return encoder.apply(value);
            }

            @Override
            public A decode(JsonElement json) {
                return decoder.apply(json);
            }
        };
    }

    private static IllegalArgumentException wrongType(String expected, JsonElement json) {
        return new IllegalArgumentException("expected " + expected + ", got " + (json == null ? "nothing" : json.toString()));
    }
}
