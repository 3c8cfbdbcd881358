// Stand-in for the game's Zombie: a hostile mob the host can summon to set a scene; it has no AI of its own.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Zombie extends LivingEntity implements Enemy {
    public Zombie(EntityType<Zombie> type, Level level) {
        super(type, level);
    }
}
