// Stand-in for the game's Mannequin: a player-shaped figure that stands still on its own and wears a skin profile.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Mannequin extends LivingEntity {
    public Mannequin(EntityType<Mannequin> type, Level level) {
        super(type, level);
    }
}
