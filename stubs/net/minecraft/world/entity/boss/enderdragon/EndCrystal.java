// Stand-in for the game's EndCrystal: a crystal standing on its block until something sets it off.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EndCrystal extends Entity {
    private boolean showBottom = true;

    public EndCrystal(Level level, double x, double y, double z) {
        super(EntityType.END_CRYSTAL, level);
        setPos(x, y, z);
    }

    public void setShowBottom(boolean showBottom) {
        this.showBottom = showBottom;
    }
}
