// Stand-in for the game's LivingEntity: health, equipment, hurt and death, jumping, knockback and
// travel under gravity. tick, die and isImmobile are the methods the mod's mixin targets.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private float health;
    public int hurtTime;
    public boolean swinging;
    private int swingTime;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private ItemStack useItem = ItemStack.EMPTY;
    private float yBodyRot;
    private float yHeadRot;
    private boolean sprinting;
    private float speed;
    private boolean dead;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    public float getMaxHealth() {
        // Fixed at 20 here, while the game reads the max health attribute.
        return 20.0F;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    public void swing(InteractionHand hand, boolean broadcast) {
        if (!swinging || swingTime >= 3) {
            swingTime = 0;
            swinging = true;
        }
    }

    public void startUsingItem(InteractionHand hand) {
        useItem = getItemInHand(hand);
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    protected ItemStack getUseItem() {
        return useItem;
    }

    public boolean isBlocking() {
        return useItem.is(Items.SHIELD);
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    /**
     * Only stored, since travel here never reads it, while the game moves mobs by their input
     * scaled by speed.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /** Leaves the ground at 0.42 blocks a tick, with a push along the facing while sprinting. */
    public void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        Vec3 jump = new Vec3(motion.x, 0.42D, motion.z);
        if (sprinting) {
            double yaw = Math.toRadians(getYRot());
            jump = jump.add(-Math.sin(yaw) * 0.2D, 0.0D, Math.cos(yaw) * 0.2D);
        }
        setDeltaMovement(jump);
    }

    /** Pushes away from the direction (x, z), which points from this entity toward the attacker. */
    public void knockback(double strength, double x, double z, DamageSource source, float multiplier) {
        strength *= multiplier;
        Vec3 away = new Vec3(x, 0.0D, z);
        if (strength <= 0.0D || away.lengthSqr() < 1.0E-5D) {
            return;
        }
        away = away.normalize().scale(strength);
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x / 2.0D - away.x, onGround() ? Math.min(0.4D, motion.y / 2.0D + strength) : motion.y, motion.z / 2.0D - away.z);
    }

    public DamageSources damageSources() {
        return level().damageSources();
    }

    protected boolean isInvulnerableTo(DamageSource source) {
        return false;
    }

    /** Lowers health and starts the hurt time; at zero health a totem in either hand is used up, else the entity dies. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isDeadOrDying() || isRemoved() || isInvulnerableTo(source) || amount <= 0.0F) {
            return false;
        }
        // The full amount comes off at every call, with no armour, absorption, shield or the
        // game's short invulnerability after a hit.
        setHealth(health - amount);
        hurtTime = 10;
        if (isDeadOrDying() && !useTotem()) {
            die(source);
        }
        return true;
    }

    private boolean useTotem() {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = getItemInHand(hand);
            if (stack.is(Items.TOTEM_OF_UNDYING)) {
                stack.shrink(1);
                // Only health is restored here, while the game's totem also clears effects and
                // grants regeneration, absorption and fire resistance.
                setHealth(1.0F);
                return true;
            }
        }
        return false;
    }

    public void animateHurt(float yaw) {
        hurtTime = 10;
    }

    public void die(DamageSource source) {
        if (!dead) {
            dead = true;
            if (removedOnDeath()) {
                // Removed at once here, while the game keeps a dying mob through a short death
                // animation before removing it.
                discard();
            }
        }
    }

    /** Mobs leave the world when they die; a player stays, dead. */
    protected boolean removedOnDeath() {
        return true;
    }

    public boolean isImmobile() {
        // The game's LivingEntity checks only for dying here, and the standing-still flag is this
        // stub's own.
        return isDeadOrDying() || getType().standsStill;
    }

    /** Burning in lava, then movement: an immobile entity drops its own horizontal motion, and only one with effective AI or simulated movement travels. */
    @Override
    public void tick() {
        super.tick();
        if (isInBlock(Blocks.LAVA) && level() instanceof ServerLevel serverLevel) {
            igniteForTicks(300);
            if (tickCount % 10 == 0) {
                hurtServer(serverLevel, damageSources().lava(), 4.0F);
            }
        }
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
        if (isImmobile()) {
            setDeltaMovement(0.0D, getDeltaMovement().y, 0.0D);
        }
        if (isAlive() && (isEffectiveAi() || canSimulateMovement())) {
            travel();
        }
    }

    /** Moves by the velocity, then applies gravity, air drag and ground or water friction. */
    protected void travel() {
        move(MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        double friction = isInBlock(Blocks.WATER) ? 0.8D : onGround() ? 0.546D : 0.91D;
        double fall = (motion.y - (isNoGravity() ? 0.0D : 0.08D)) * 0.98D;
        setDeltaMovement(motion.x * friction, fall, motion.z * friction);
    }
}
