// Stand-in for the game's RegistryAccess: the registries a world can look up by key.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public final class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    /**
     * A way to fill registries by hand that the game's RegistryAccess, an interface, does not
     * offer.
     */
    public <T> RegistryAccess with(ResourceKey<Registry<T>> key, Registry<T> registry) {
        registries.put(key, registry);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> registry = registries.get(key);
        if (registry == null) {
            throw new IllegalStateException("Missing registry " + key.location());
        }
        return (Registry<E>) registry;
    }
}
