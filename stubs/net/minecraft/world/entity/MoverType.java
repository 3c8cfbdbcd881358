// Stand-in for the game's MoverType: who asked an entity to move.
package net.minecraft.world.entity;

public enum MoverType {
    SELF
}
