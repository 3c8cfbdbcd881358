// Stand-in for the game's ParticleTypes: the particle kinds the mod sends.
package net.minecraft.core.particles;

/**
 * Only the five particle kinds the mod sends, unlike the game's much longer ParticleTypes.
 */
public final class ParticleTypes {
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>("minecraft:block");
    public static final SimpleParticleType CLOUD = new SimpleParticleType("minecraft:cloud");
    public static final SimpleParticleType CRIT = new SimpleParticleType("minecraft:crit");
    public static final SimpleParticleType TOTEM_OF_UNDYING = new SimpleParticleType("minecraft:totem_of_undying");
    public static final SimpleParticleType GLOW = new SimpleParticleType("minecraft:glow");

    private ParticleTypes() {
    }
}
