// Stand-in for the game's ParticleOptions: what a particle effect shows.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
