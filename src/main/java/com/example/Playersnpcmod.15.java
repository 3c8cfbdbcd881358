package com.example;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Playersnpcmod implements ModInitializer {
	public static final Logger LOGGER = LoggerFactory.getLogger("playersnpcmod");

    /**
     * At 20 ticks per second this is four seconds.
     */
    private static final long SAY_COOLDOWN_TICKS = 80L;
    private static final int MIND_MEMORY_LIMIT = 8;
    private static final Map<UUID, Integer> OP_TOTEM_REMAINING = new HashMap<>();
    private static final Map<UUID, Integer> CRYSTAL_TOTEM_REMAINING = new HashMap<>();
    private static final Map<UUID, LocalMindState> LOCAL_MIND = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> AUTONOMOUS_BUILD_STEPS = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> AUTONOMOUS_BUILD_ACTIVE = new ConcurrentHashMap<>();

    /**
     * Per-NPC state, created on first use and keyed by UUID. Fear, aggression and confidence stay
     * in 0..1 through clamp01, and Long.MIN_VALUE ticks mean "never".
     */
    private static final class LocalMindState {
        private final Deque<String> memory = new ArrayDeque<>();
        private String strategy = "observe";
        private String lastThought = "";
        private String lastPlayerMessage = "";
        private String lastMessageSpeaker = "";
        private float fear = 0.25F;
        private float aggression = 0.55F;
        private float confidence = 0.5F;
        private double lastNpcHealth = -1.0D;
        private double lastTargetHealth = -1.0D;
        private long lastThinkTick = Long.MIN_VALUE;
        private long lastSpeakTick = Long.MIN_VALUE;
        private long lastMessageTick = Long.MIN_VALUE;
    }

    private static int chatWithNearestNpc(CommandSourceStack source, String message) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel Level = source.getLevel();
        // The search box is a cube of half-width 24, so a corner NPC can be about 41.6 blocks
        // away. The nearest is chosen by squared distance.
        Mannequin npc = findNearestManagedNpc(Level, new Vec3(player.getX(), player.getY(), player.getZ()), 24.0D);
        if (npc == null) {
            source.sendFailure(Component.translatable("message.playersnpcmod.no_nearby_npc"));
            return 0;
        }

        LocalMindState mind = getLocalMindState(npc);
        // A missing NPC is reported before an empty message is checked.
        String cleanMessage = message == null ? "" : message.trim();
        if (cleanMessage.isEmpty()) {
            source.sendFailure(Component.translatable("message.playersnpcmod.message_empty"));
            return 0;
        }

        // The reply is built before this message is remembered, so lastPlayerMessage inside it
        // still holds the previous chat.
        String reply = generateLocalChatReply(mind, npc, player, cleanMessage);
        rememberLocalChat(mind, player.getName().getString(), cleanMessage, reply, Level.getGameTime());
        source.sendSuccess(() -> Component.literal(player.getName().getString() + ": " + cleanMessage), false);
        sayNpcLine(Level, npc, npc.getName().getString() + ": " + reply);
        // Resetting the speak tick here makes a chat reply also hold back spoken thoughts for
        // SAY_COOLDOWN_TICKS.
        mind.lastSpeakTick = Level.getGameTime();
        mind.lastThought = reply;
        source.sendSuccess(() -> Component.literal(npc.getName().getString() + " -> " + reply), false);
        return 1;
    }

    private static Mannequin findNearestManagedNpc(ServerLevel Level, Vec3 origin, double radius) {
        AABB searchAABB = boxAround(origin, radius, radius, radius);
        Mannequin nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Mannequin npc : Level.getEntitiesOfClass(Mannequin.class, searchAABB, Playersnpcmod::isManagedNpc)) {
            if (!npc.isAlive()) {
                continue;
            }
            double distance = npc.distanceToSqr(origin);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = npc;
            }
        }
        return nearest;
    }

    private static AABB boxAround(Vec3 center, double xRadius, double yRadius, double zRadius) {
        return new AABB(center.x - xRadius, center.y - yRadius, center.z - zRadius,
                center.x + xRadius, center.y + yRadius, center.z + zRadius);
    }

    private static LocalMindState getLocalMindState(Mannequin npc) {
        return LOCAL_MIND.computeIfAbsent(npc.getUUID(), ignored -> new LocalMindState());
    }

    private static void rememberLocalChat(LocalMindState mind, String speaker, String message, String reply, long now) {
        mind.lastPlayerMessage = message;
        mind.lastMessageSpeaker = speaker;
        mind.lastMessageTick = now;
        pushLocalMemory(mind, "P: " + speaker + " -> " + message);
        pushLocalMemory(mind, "N: " + reply);
    }

    private static void pushLocalMemory(LocalMindState mind, String entry) {
        if (entry == null || entry.isBlank()) {
            return;
        }
        // Each chat pushes two entries, so at most eight entries hold the last four exchanges when
        // no thoughts interleave.
        while (mind.memory.size() >= MIND_MEMORY_LIMIT) {
            mind.memory.removeFirst();
        }
        mind.memory.addLast(entry);
    }

    private static void sayNpcLine(ServerLevel Level, Mannequin npc, String line) {
        if (line == null || line.isBlank()) {
            return;
        }
        Component chat = Component.literal(line);
        for (ServerPlayer player : Level.players()) {
            // 1024 is 32 squared, so players within 32 blocks of the NPC get the line.
            if (player.distanceToSqr(npc) <= 1024.0D) {
                player.sendSystemMessage(chat, false);
            }
        }
        LOGGER.info("[NPC CHAT] {}", line);
    }

    private static String generateLocalChatReply(LocalMindState mind, Mannequin npc, Player player, String message) {
        String lower = message.toLowerCase(Locale.ROOT);
        // Max health is floored at 1 so the ratio never divides by zero. 7 of 20 health gives
        // 0.35, the boundary used below.
        double healthRatio = npc.getHealth() / Math.max(1.0F, npc.getMaxHealth());
        boolean playerBlocking = player.isBlocking();

        // Checks run in order and match substrings, so the first matching keyword wins. "help me
        // run" gets the build answer, and "running" also matches "run".
        if (lower.contains("help") || lower.contains("build") || lower.contains("house")) {
            return "I can build, scout, and fight. Right now my plan is " + describeLocalStrategy(mind.strategy) + ".";
        }
        if (lower.contains("run") || lower.contains("flee") || lower.contains("escape")) {
            return mind.fear > 0.7F ? "I already want space. One more hit and I'm backing off." : "Not yet. I still think I can win this trade.";
        }
        if (lower.contains("strategy") || lower.contains("plan") || lower.contains("think")) {
            return "I read health, spacing, shield timing, and damage trades. If I get low, I retreat.";
        }
        if (lower.contains("shield")) {
            return "A shield changes the rhythm. I watch for an angle or a break.";
        }
        if (lower.contains("attack") || lower.contains("fight") || lower.contains("pvp")) {
            return healthRatio < 0.35 ? "I'm hurt, so I'm staying sharp and looking for a safer opening." : "Good. I'll keep pressure and punish mistakes.";
        }
        if (playerBlocking) {
            return "Your shield is up. I'm reading your spacing before I commit.";
        }

        if (mind.fear > 0.8F) {
            return "I'm under too much pressure. I need to disengage before I die.";
        }
        if ("flee".equals(mind.strategy)) {
            return "I'm too weak to force it right now. I'm backing out and waiting for a better angle.";
        }
        if ("break_shield".equals(mind.strategy)) {
            return "Your defense is the problem. I'm looking for the break.";
        }
        if ("pressure".equals(mind.strategy)) {
            return "I found an opening. I'm staying close and trading hits.";
        }
        if ("close_distance".equals(mind.strategy)) {
            return "You're too far. I'm closing the gap and narrowing your options.";
        }
        if (!mind.lastPlayerMessage.isBlank()) {
            return "I heard you. I'm still adapting to the last thing you said.";
        }
        return "I hear you. I'm watching your movement and choosing the next angle.";
    }

    /**
     * Strategies with no case here, such as "hide", "patrol" and "circle", and null are described
     * as "observe".
     */
    private static String describeLocalStrategy(String strategy) {
        return switch (strategy == null ? "" : strategy) {
            case "flee" -> "fall back";
            case "break_shield" -> "break the shield";
            case "pressure" -> "pressure the target";
            case "close_distance" -> "close distance";
            case "search" -> "search and build";
            default -> "observe";
        };
    }

    private static void updateLocalMind(ServerLevel Level, Mannequin npc, LivingEntity target, long now, double distanceSq, double attackRange, AiControlState aiState, LocalMindState mind) {
        double healthRatio = npc.getHealth() / Math.max(1.0F, npc.getMaxHealth());
        double targetHealthRatio = target == null ? 1.0D : target.getHealth() / Math.max(1.0F, target.getMaxHealth());
        double distance = target == null ? Double.MAX_VALUE : Math.sqrt(distanceSq);
        boolean targetBlocking = target instanceof Player player && player.isBlocking();
        // Danger example: half health gives 0.725 and just being hurt adds 0.45. A healthier
        // target at distance 1 with attackRange 3 adds (5.5 - 1) / 5.5 * 0.75 ≈ 0.61 plus 0.35.
        // The sum is about 2.14, which maps to a fear target of about 0.97.
        double danger = (1.0D - healthRatio) * 1.45D;
        if (npc.hurtTime > 0) {
            danger += 0.45D;
        }
        if (target != null) {
            // The proximity term is 0 at attackRange + 2.5 or farther and rises to 0.75 at
            // contact.
            danger += Math.max(0.0D, (attackRange + 2.5D - distance) / (attackRange + 2.5D)) * 0.75D;
            if (targetHealthRatio > healthRatio) {
                danger += 0.35D;
            }
            if (targetBlocking && isAxe(npc.getOffhandItem())) {
                danger += 0.12D;
            }
        }

        float fearTarget = (float) Math.clamp(danger / 2.2D, 0.0D, 1.0D);
        // Fear moves toward 1.6 times its target, not the target itself: 0.1 of the old value is
        // dropped and 0.16 of the target is added. A steady fearTarget of 0.625 or more drives
        // fear to 1. Example: fear 0.25 with target 0.97 gives 0.225 + 0.155 = 0.38.
        mind.fear = clamp01(mind.fear * 0.9F + fearTarget * 0.16F);
        float aggressionTarget = target == null ? 0.2F : clamp01((float) (0.65D + (1.0D - targetHealthRatio) * 0.22D - mind.fear * 0.18D));
        // For the same reason aggression settles at 1.5 times its target (0.08 dropped, 0.12
        // added). With no target that is 0.3.
        mind.aggression = clamp01(mind.aggression * 0.92F + aggressionTarget * 0.12F);
        // Confidence is rebuilt from fear and aggression on every update, so the bump from dealing
        // damage below lasts only until the next call.
        mind.confidence = clamp01(0.3F + mind.aggression * 0.5F - mind.fear * 0.42F);

        double previousNpcHealth = mind.lastNpcHealth;
        double previousTargetHealth = mind.lastTargetHealth;
        // A negative stored health means there is no earlier reading, so the first update never
        // counts as damage taken. The 0.01 margin ignores float noise.
        boolean tookDamage = previousNpcHealth >= 0.0D && npc.getHealth() < previousNpcHealth - 0.01D;
        boolean dealtDamage = target != null && previousTargetHealth >= 0.0D && target.getHealth() < previousTargetHealth - 0.01D;
        if (tookDamage) {
            mind.fear = clamp01(mind.fear + 0.12F);
            mind.aggression = clamp01(mind.aggression - 0.05F);
        }
        if (dealtDamage) {
            mind.confidence = clamp01(mind.confidence + 0.08F);
            mind.aggression = clamp01(mind.aggression + 0.06F);
            mind.fear = clamp01(mind.fear - 0.04F);
        }

        String previousStrategy = mind.strategy;
        // Branch order is priority: with a target, fleeing beats shield-breaking, which beats
        // every distance band. With attackRange 3, up to 3.8 is pressure and below 5.4 is pressure
        // or circle by aggression. Anything farther is close_distance.
        if (target == null) {
            if (mind.fear > 0.75F) {
                mind.strategy = "hide";
            } else if (!AUTONOMOUS_BUILD_ACTIVE.getOrDefault(npc.getUUID(), false) && AUTONOMOUS_BUILD_STEPS.getOrDefault(npc.getUUID(), 0) >= 40) {
                mind.strategy = "patrol";
            } else {
                mind.strategy = "search";
            }
        } else if (mind.fear > 0.78F || healthRatio < 0.28D) {
            mind.strategy = "flee";
        } else if (targetBlocking) {
            mind.strategy = "break_shield";
        } else if (distance > attackRange + 3.0D) {
            mind.strategy = "close_distance";
        } else if (distance <= attackRange + 0.8D) {
            mind.strategy = "pressure";
        } else if (distance < attackRange * 1.8D) {
            mind.strategy = mind.aggression > 0.55F ? "pressure" : "circle";
        } else {
            mind.strategy = "close_distance";
        }

        mind.lastNpcHealth = npc.getHealth();
        // Storing -1 when there is no target keeps the next update with a target from counting a
        // drop as damage dealt.
        mind.lastTargetHealth = target == null ? -1.0D : target.getHealth();
        mind.lastThinkTick = now;

        // "observe" is never assigned here, so the first update always counts as a strategy
        // change.
        boolean strategyChanged = previousStrategy == null || !previousStrategy.equals(mind.strategy);
        String thought = composeLocalThought(mind, npc, target, distance, attackRange, aiState, strategyChanged, tookDamage, dealtDamage);
        mind.lastThought = thought;

        // Thoughts are spoken only on a change or a hit, and at most once per cooldown. Unspoken
        // thoughts still replace lastThought but are not added to memory.
        if ((strategyChanged || tookDamage || dealtDamage) && shouldSpeakLocalThought(now, mind, thought)) {
            mind.lastSpeakTick = now;
            pushLocalMemory(mind, "T: " + thought);
            sayNpcLine(Level, npc, npc.getName().getString() + ": " + thought);
        }
    }

    private static boolean shouldSpeakLocalThought(long now, LocalMindState mind, String thought) {
        if (thought == null || thought.isBlank()) {
            return false;
        }
        // Without this check, now minus Long.MIN_VALUE would overflow to a negative number, and
        // the first thought could never pass the cooldown.
        if (mind.lastSpeakTick == Long.MIN_VALUE) {
            return true;
        }
        return now - mind.lastSpeakTick >= SAY_COOLDOWN_TICKS;
    }

    private static String composeLocalThought(LocalMindState mind, Mannequin npc, LivingEntity target, double distance, double attackRange, AiControlState aiState, boolean strategyChanged, boolean tookDamage, boolean dealtDamage) {
        if (target == null) {
            if ("search".equals(mind.strategy)) {
                return "No target. I'm scouting, clearing the path, and getting ready to build.";
            }
            if ("hide".equals(mind.strategy)) {
                return "I'm too exposed. I'll stay quiet until I recover.";
            }
            return "I'm roaming and watching for a new opening.";
        }

        boolean targetBlocking = target instanceof Player player && player.isBlocking();
        // These are the flee thresholds from updateLocalMind, checked first so the retreat line
        // outranks the hit and strategy lines.
        if (mind.fear > 0.78F || npc.getHealth() / Math.max(1.0F, npc.getMaxHealth()) < 0.28D) {
            return "Too risky. I'm retreating before I get finished off.";
        }
        if (tookDamage) {
            return "That hit hurt. I'm changing spacing and looking for safety.";
        }
        if (dealtDamage) {
            return "That trade worked. I'll keep the pressure on.";
        }
        if (targetBlocking) {
            return "Shield up. I need angle control or a shield break.";
        }
        if ("close_distance".equals(mind.strategy)) {
            return "I need to close the gap and stop giving you room.";
        }
        if ("break_shield".equals(mind.strategy)) {
            return "I'm reading your shield timing and waiting for a crack.";
        }
        if ("pressure".equals(mind.strategy)) {
            return distance <= attackRange + 0.2 ? "You're in range. I'm forcing the trade." : "I found the range. I'm keeping the fight tight.";
        }
        if ("circle".equals(mind.strategy)) {
            return "Straight lines are bad. I'm circling for a better angle.";
        }
        if ("flee".equals(mind.strategy)) {
            return "I'm near collapse. Breaking off now.";
        }
        return strategyChanged ? "I'm recalculating. Your movement changed the plan." : "I'm watching your rhythm and adapting.";
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private static void equipTier(ServerLevel Level, LivingEntity npc, NpcTier tier) {
        // The weapon must be in the mainhand first, because applyOpSword and applyOpMace read it
        // back from there to enchant it.
        npc.setItemSlot(EquipmentSlot.MAINHAND, tier.weapon == null ? ItemStack.EMPTY : new ItemStack(tier.weapon));
        npc.setItemSlot(EquipmentSlot.OFFHAND, tier.axe == null ? ItemStack.EMPTY : new ItemStack(tier.axe));
        npc.setItemSlot(EquipmentSlot.HEAD, createStack(tier.helmet));
        npc.setItemSlot(EquipmentSlot.CHEST, createStack(tier.chestplate));
        npc.setItemSlot(EquipmentSlot.LEGS, createStack(tier.leggings));
        npc.setItemSlot(EquipmentSlot.FEET, createStack(tier.boots));

        // Crystal tiers return here, so the hands and armor set above are replaced and the op
        // enchantments are never applied.
        if (isCrystalTier(tier)) {
            applyCrystalSet(Level, npc);
            return;
        }

        if ("op".equals(tier.familyId)) {
            applyProtectionSet(Level, npc);
            // putIfAbsent keeps an existing charge count when the NPC is re-equipped, while the
            // crystal path resets its count to 10.
            OP_TOTEM_REMAINING.putIfAbsent(npc.getUUID(), getOpTotemCharges(Level));

            if (tier.weapon == Items.MACE) {
                applyOpMace(Level, npc);
            } else if (tier.weapon == Items.BOW) {
                applyArcherBow(Level, npc, tier);
            } else {
                applyOpSword(Level, npc);
            }
        } else if (tier.weapon == Items.BOW) {
            applyArcherBow(Level, npc, tier);
        }
    }

    private static ItemStack createStack(Item item) {
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    private static void applyCrystalSet(ServerLevel Level, LivingEntity npc) {
        npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.END_CRYSTAL));
        npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.TOTEM_OF_UNDYING, 10));
        CRYSTAL_TOTEM_REMAINING.put(npc.getUUID(), 10);

        npc.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
        npc.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.NETHERITE_CHESTPLATE));
        npc.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.NETHERITE_LEGGINGS));
        npc.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.NETHERITE_BOOTS));

        Holder<Enchantment> protection = getEnchantment(Level, Enchantments.PROTECTION);
        Holder<Enchantment> blastProtection = getEnchantment(Level, Enchantments.BLAST_PROTECTION);
        Holder<Enchantment> unbreaking = getEnchantment(Level, Enchantments.UNBREAKING);

        // Legs get Blast Protection instead of Protection. Unbreaking is then added to every
        // equipped armor piece.
        enchantStack(npc, EquipmentSlot.HEAD, protection, 4);
        enchantStack(npc, EquipmentSlot.CHEST, protection, 4);
        enchantStack(npc, EquipmentSlot.FEET, protection, 4);
        enchantStack(npc, EquipmentSlot.LEGS, blastProtection, 4);
        enchantEquippedArmor(npc, unbreaking, 3);
    }

    private static void ensureCrystalLoadout(ServerLevel Level, LivingEntity npc) {
        if (!npc.getMainHandItem().is(Items.END_CRYSTAL)) {
            npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.END_CRYSTAL));
        }
        int remaining = getCrystalTotemCharges(npc);
        // The tracked count is the authority, and the offhand stack is rebuilt whenever its item
        // or size differs from it.
        if (remaining > 0 && (!npc.getOffhandItem().is(Items.TOTEM_OF_UNDYING) || npc.getOffhandItem().getCount() != remaining)) {
            npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.TOTEM_OF_UNDYING, remaining));
        } else if (remaining <= 0 && npc.getOffhandItem().is(Items.TOTEM_OF_UNDYING)) {
            npc.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
    }

    private static void applyProtectionSet(ServerLevel Level, LivingEntity npc) {
        Holder<Enchantment> protection = getEnchantment(Level, Enchantments.PROTECTION);
        Holder<Enchantment> unbreaking = getEnchantment(Level, Enchantments.UNBREAKING);

        enchantEquippedArmor(npc, protection, 4);
        enchantEquippedArmor(npc, unbreaking, 3);
    }

    private static void applyOpSword(ServerLevel Level, LivingEntity npc) {
        ItemStack sword = npc.getMainHandItem();

        sword.enchant(getEnchantment(Level, Enchantments.FIRE_ASPECT), 2);
        sword.enchant(getEnchantment(Level, Enchantments.SHARPNESS), 5);
        sword.enchant(getEnchantment(Level, Enchantments.UNBREAKING), 3);

        npc.setItemSlot(EquipmentSlot.MAINHAND, sword);
    }

    private static void applyOpMace(ServerLevel Level, LivingEntity npc) {
        ItemStack mace = npc.getMainHandItem();

        mace.enchant(getEnchantment(Level, Enchantments.WIND_BURST), 3);
        mace.enchant(getEnchantment(Level, Enchantments.UNBREAKING), 3);

        npc.setItemSlot(EquipmentSlot.MAINHAND, mace);
    }

    private static void equipOpBow(ServerLevel Level, LivingEntity npc) {
        // A bow already in hand is kept as it is, with no enchantments added.
        if (npc.getMainHandItem().is(Items.BOW)) {
            return;
        }
        ItemStack bow = new ItemStack(Items.BOW);

        bow.enchant(getEnchantment(Level, Enchantments.POWER), 5);
        bow.enchant(getEnchantment(Level, Enchantments.PUNCH), 2);
        bow.enchant(getEnchantment(Level, Enchantments.FLAME), 1);
        bow.enchant(getEnchantment(Level, Enchantments.INFINITY), 1);
        bow.enchant(getEnchantment(Level, Enchantments.UNBREAKING), 3);

        npc.setItemSlot(EquipmentSlot.MAINHAND, bow);
    }

}
