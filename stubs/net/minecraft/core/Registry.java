// Stand-in for the game's registries: values registered under identifiers, looked up by id or key,
// iterated in registration order.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> idByValue = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        // Only a repeated id is refused; registration is never refused for coming late, whereas
        // the game's registries throw once frozen.
        if (registry.byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + registry.key.location());
        }
        registry.byId.put(id, new Holder.Reference<>(ResourceKey.create(registry.key, id), value));
        registry.idByValue.put(value, id);
        return value;
    }

    public T getValue(Identifier id) {
        // Null for an unknown id, where the game's item, block and entity type registries return
        // their default value.
        Holder.Reference<T> holder = byId.get(id);
        return holder == null ? null : holder.value();
    }

    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    public Identifier getKey(T value) {
        return idByValue.get(value);
    }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> valueKey) {
        Holder.Reference<T> holder = byId.get(valueKey.location());
        if (holder == null) {
            throw new IllegalStateException("Missing " + valueKey.location() + " in " + key.location());
        }
        return holder;
    }

    public Stream<Holder.Reference<T>> listElements() {
        return byId.values().stream();
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().stream().map(Holder.Reference::value).iterator();
    }
}
