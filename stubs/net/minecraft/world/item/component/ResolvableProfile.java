// Stand-in for the game's ResolvableProfile: a player profile (skin) known by name until resolved.
package net.minecraft.world.item.component;

public record ResolvableProfile(String name) {
    public static ResolvableProfile createUnresolved(String name) {
        return new ResolvableProfile(name);
    }
}
