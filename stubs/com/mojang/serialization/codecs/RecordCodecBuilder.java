// Stand-in for Mojang's codec library RecordCodecBuilder: builds a codec for an object from its fields.
package com.mojang.serialization.codecs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Part of a record codec: writes fields of an O into a JSON object and reads an F back from one. */
public final class RecordCodecBuilder<O, F> {
    private final BiConsumer<O, JsonObject> encoder;
    private final Function<JsonObject, F> decoder;

    private RecordCodecBuilder(BiConsumer<O, JsonObject> encoder, Function<JsonObject, F> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> field) {
        return new RecordCodecBuilder<>((value, object) -> field.encode(getter.apply(value), object), field::decode);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        return new Codec<>() {
            @Override
            public JsonElement encode(O value) {
                JsonObject object = new JsonObject();
                record.encoder.accept(value, object);
                return object;
            }

            @Override
            public O decode(JsonElement json) {
                if (!(json instanceof JsonObject object)) {
                    throw new IllegalArgumentException("expected an object, got " + (json == null ? "nothing" : json.toString()));
                }
                return record.decoder.apply(object);
            }
        };
    }

    @FunctionalInterface
    public interface Function3<T1, T2, T3, R> {
        R apply(T1 t1, T2 t2, T3 t3);
    }

    /**
     * Groups only one to three fields, while the library's Instance groups up to sixteen.
     */
    public static final class Instance<O> {
        private Instance() {
        }

        public <T1> P1<O, T1> group(RecordCodecBuilder<O, T1> f1) {
            return new P1<>(f1);
        }

        public <T1, T2> P2<O, T1, T2> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2) {
            return new P2<>(f1, f2);
        }

        public <T1, T2, T3> P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3) {
            return new P3<>(f1, f2, f3);
        }
    }

    public static final class P1<O, T1> {
        private final RecordCodecBuilder<O, T1> f1;

        private P1(RecordCodecBuilder<O, T1> f1) {
            this.f1 = f1;
        }

        /**
         * The instance argument is unused here, while in the library it supplies the applicative
         * that combines the field results.
         */
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<T1, O> function) {
            return new RecordCodecBuilder<>(f1.encoder,
                    object -> function.apply(f1.decoder.apply(object)));
        }
    }

    public static final class P2<O, T1, T2> {
        private final RecordCodecBuilder<O, T1> f1;
        private final RecordCodecBuilder<O, T2> f2;

        private P2(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2) {
            this.f1 = f1;
            this.f2 = f2;
        }

        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<T1, T2, O> function) {
            // Decoding stops at the first field that throws, while the library returns a
            // DataResult error instead.
            return new RecordCodecBuilder<>(f1.encoder.andThen(f2.encoder),
                    object -> function.apply(f1.decoder.apply(object), f2.decoder.apply(object)));
        }
    }

    public static final class P3<O, T1, T2, T3> {
        private final RecordCodecBuilder<O, T1> f1;
        private final RecordCodecBuilder<O, T2> f2;
        private final RecordCodecBuilder<O, T3> f3;

        private P3(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
        }

        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<T1, T2, T3, O> function) {
            return new RecordCodecBuilder<>(f1.encoder.andThen(f2.encoder).andThen(f3.encoder),
                    object -> function.apply(f1.decoder.apply(object), f2.decoder.apply(object), f3.decoder.apply(object)));
        }
    }
}
