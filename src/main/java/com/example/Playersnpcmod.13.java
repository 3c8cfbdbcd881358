package com.example;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Locale;

import net.fabricmc.api.ModInitializer;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class Playersnpcmod implements ModInitializer {

    /**
     * The id forms both the entity tag and the translation key. Renaming an id leaves NPCs already
     * tagged with the old id reading as DEFAULT.
     */
    private enum NpcBehaviorPreset {
        DEFAULT("default"),
        AGGRESSIVE("aggressive"),
        DEFENSIVE("defensive"),
        BUILDER("builder"),
        ARCHER("archer"),
        RUNNER("runner"),
        BOSS("boss");

        private final String id;
        private final String translationKey;

        NpcBehaviorPreset(String id) {
            this.id = id;
            this.translationKey = "behavior.playersnpcmod." + id;
        }
    }

    private static class DifficultyState extends SavedData {
        /**
         * The difficulty is saved by its display name. If the field is missing, the NORMAL display
         * name is used.
         */
        private static final Codec<DifficultyState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.optionalFieldOf("difficulty", CombatDifficulty.NORMAL.displayName).forGetter(state -> state.difficulty.displayName)
        ).apply(instance, DifficultyState::new));

        private static final SavedDataType<DifficultyState> TYPE = new SavedDataType<>(DIFFICULTY_STATE_KEY, DifficultyState::new, CODEC, null);

        private CombatDifficulty difficulty;

        private DifficultyState() {
            this(CombatDifficulty.NORMAL.displayName);
        }

        private DifficultyState(String difficultyName) {
            this.difficulty = CombatDifficulty.fromName(difficultyName);
        }

        private static DifficultyState get(ServerLevel level) {
            // Creates and registers a default state the first time a level asks. State is read
            // from the level passed in, so values follow whichever level the source or player is
            // in.
            return level.getDataStorage().computeIfAbsent(TYPE);
        }
    }

    private static class AttackRangeState extends SavedData {
        private static final Codec<AttackRangeState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.DOUBLE.optionalFieldOf("attackRange", 2.6D).forGetter(state -> state.attackRange)
        ).apply(instance, AttackRangeState::new));

        private static final SavedDataType<AttackRangeState> TYPE = new SavedDataType<>(RANGE_STATE_KEY, AttackRangeState::new, CODEC, null);

        private double attackRange;

        private AttackRangeState() {
            this(2.6D);
        }

        private AttackRangeState(double attackRange) {
            // Saved or default ranges are forced into 1.5 to 8.0 on load, so a stored 10.0 comes
            // back as 8.0 and a stored 0.5 as 1.5.
            this.attackRange = Math.clamp(attackRange, 1.5D, 8.0D);
        }

        private static AttackRangeState get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }
    }

    private static class BuildModeState extends SavedData {
        private static final Codec<BuildModeState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.optionalFieldOf("mode", BuildMode.HOUSE.id).forGetter(state -> state.mode.id)
        ).apply(instance, BuildModeState::new));

        private static final SavedDataType<BuildModeState> TYPE = new SavedDataType<>(BUILD_MODE_STATE_KEY, BuildModeState::new, CODEC, null);

        private BuildMode mode;

        private BuildModeState() {
            this(BuildMode.HOUSE.id);
        }

        private BuildModeState(String modeName) {
            this.mode = BuildMode.fromName(modeName);
        }

        private static BuildModeState get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }
    }

    private static class PerformanceState extends SavedData {
        private static final Codec<PerformanceState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.optionalFieldOf("aiTickInterval", 1).forGetter(state -> state.aiTickInterval)
        ).apply(instance, PerformanceState::new));

        private static final SavedDataType<PerformanceState> TYPE = new SavedDataType<>(PERFORMANCE_STATE_KEY, PerformanceState::new, CODEC, null);

        private int aiTickInterval;

        private PerformanceState() {
            this(1);
        }

        private PerformanceState(int aiTickInterval) {
            // Stored intervals are clamped to 1 to 20 on load, so a hand-edited 0 or a negative
            // value reads back as 1. Keep these bounds equal to the ones in
            // setPerformanceInterval.
            this.aiTickInterval = Math.clamp(aiTickInterval, 1, 20);
        }

        private static PerformanceState get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }
    }

    private static void clearBehaviorTags(Mannequin npc) {
        // Removes every tag with the behavior prefix, including ones that match no current preset.
        // This keeps getBehaviorPreset from seeing more than one behavior.
        npc.entityTags().removeIf(tag -> tag.startsWith("playersnpcmod.behavior."));
    }

    private static NpcBehaviorPreset getBehaviorPreset(Mannequin npc) {
        for (NpcBehaviorPreset preset : NpcBehaviorPreset.values()) {
            // If an NPC carries several behavior tags, the first preset in declaration order wins.
            // DEFAULT is skipped because an NPC with no behavior tag is DEFAULT.
            if (preset != NpcBehaviorPreset.DEFAULT && npc.entityTags().contains(getBehaviorTag(preset))) {
                return preset;
            }
        }
        return NpcBehaviorPreset.DEFAULT;
    }

    private static String getBehaviorTag(NpcBehaviorPreset preset) {
        // This prefix must stay identical to the one in clearBehaviorTags, or cleared NPCs would
        // keep their old behavior.
        return "playersnpcmod.behavior." + preset.id;
    }

    private static boolean isCommander(Mannequin npc) {
        return npc.entityTags().contains("playersnpcmod.commander");
    }

    private static int setLootDropsEnabled(CommandSourceStack source, boolean enabled) {
        LootDropState state = LootDropState.get(source.getLevel());
        state.enabled = enabled;
        // Without setDirty the change would only live in memory and would not be written on save.
        state.setDirty();
        // Passing true also reports the change to other operators. The read-only status commands
        // pass false.
        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.loot_status",
                Component.translatable(enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off"),
                state.stacksToDrop), true);
        // A return of 1 tells Brigadier the command succeeded once.
        return 1;
    }

    private static int setLootDropStacks(CommandSourceStack source, int stacks) {
        LootDropState state = LootDropState.get(source.getLevel());
        // Stack counts outside 0 to 100 are clamped, so -5 is saved as 0.
        state.stacksToDrop = Math.clamp(stacks, 0, 100);
        state.setDirty();
        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.loot_amount_set", state.stacksToDrop), true);
        return 1;
    }

    private static int showLootDrops(CommandSourceStack source) {
        LootDropState state = LootDropState.get(source.getLevel());
        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.loot_status",
                Component.translatable(state.enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off"),
                state.stacksToDrop), false);
        return 1;
    }

    private static int setBuildMode(CommandSourceStack source, BuildMode mode) {
        BuildModeState state = BuildModeState.get(source.getLevel());
        state.mode = mode;
        state.setDirty();
        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.build_mode_set", Component.translatable(mode.translationKey)), true);
        return 1;
    }

    private static int showBuildMode(CommandSourceStack source) {
        BuildMode mode = BuildModeState.get(source.getLevel()).mode;
        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.build_mode_status", Component.translatable(mode.translationKey)), false);
        return 1;
    }

    private static int setPerformanceInterval(CommandSourceStack source, int tickInterval) {
        PerformanceState state = PerformanceState.get(source.getLevel());
        // Same bounds as the PerformanceState constructor, so a command value of 50 is saved and
        // reported as 20.
        state.aiTickInterval = Math.clamp(tickInterval, 1, 20);
        state.setDirty();
        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.performance_set", state.aiTickInterval), true);
        return 1;
    }

    private static int showPerformance(CommandSourceStack source) {
        int tickInterval = PerformanceState.get(source.getLevel()).aiTickInterval;
        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.performance_status", tickInterval), false);
        return 1;
    }

    private static int showBalance(CommandSourceStack source) {
        source.sendSuccess(() -> createBalanceStatusComponent(source.getLevel()), false);
        return 1;
    }

    private static int openBalanceGui(CommandSourceStack source) throws CommandSyntaxException {
        // This throws a command syntax exception when the command comes from a non-player source
        // such as the console.
        ServerPlayer player = source.getPlayerOrException();
        player.openMenu(new BalanceScreenFactory());
        player.sendSystemMessage(createBalanceStatusComponent(source.getLevel()), false);
        return 1;
    }

    private static int openNpcControlChest(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        player.openMenu(new NpcControlChestScreenFactory());
        player.sendSystemMessage(createBalanceStatusComponent(source.getLevel()), false);
        return 1;
    }

    public static void populateNpcControlChest(ServerPlayer player, SimpleContainer inventory) {
        ServerLevel level = player.level();
        // Every slot first gets a filler pane, so slots that are never set below, such as 3, 7 and
        // 16, show a pane instead of staying empty. The later setItem calls overwrite the filler.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            inventory.setItem(slot, controlItem(Items.GLASS_PANE, "control.playersnpcmod.empty"));
        }

        CombatDifficulty difficulty = DifficultyState.get(level).difficulty;
        AttackRangeState range = AttackRangeState.get(level);
        AttackCooldownState cooldown = AttackCooldownState.get(level);
        AdvancedPvpState advancedPvp = AdvancedPvpState.get(level);
        LootDropState loot = LootDropState.get(level);
        OpTotemState.get(level);
        AiControlState ai = AiControlState.get(level);
        BuildModeState build = BuildModeState.get(level);
        PerformanceState performance = PerformanceState.get(level);
        RandomSummary random = getRandomSummary(level);
        // Looks only within 32 blocks. When nothing is found, the nearest-NPC labels show "none"
        // instead of a name.
        Mannequin nearest = findNearestManagedNpc(level, playerPosition(player), 32.0D);
        Component nearestName = nearest == null ? Component.translatable("control.playersnpcmod.none") : nearest.getName();
        Component nearestBehavior = nearest == null
                ? Component.translatable("control.playersnpcmod.none")
                : Component.translatable(getBehaviorPreset(nearest).translationKey);
        Component commander = nearest == null
                ? Component.translatable("control.playersnpcmod.none")
                : Component.translatable(isCommander(nearest) ? "state.playersnpcmod.on" : "state.playersnpcmod.off");

        // These slot numbers are the contract with handleNpcControlChestSlot. Moving an item here
        // without changing the matching case there makes the slot do the wrong thing. Slot 53
        // needs a container of at least 54 slots.
        inventory.setItem(0, controlItem(Items.REDSTONE, "control.playersnpcmod.difficulty_prev"));
        inventory.setItem(1, controlItem(Items.DIAMOND_SWORD, "control.playersnpcmod.difficulty", Component.translatable(difficulty.translationKey)));
        inventory.setItem(2, controlItem(Items.EMERALD, "control.playersnpcmod.difficulty_next"));

        inventory.setItem(4, controlItem(Items.REDSTONE, "control.playersnpcmod.range_down"));
        // Locale.ROOT keeps the decimal point a dot whatever the server locale is, so 2.6 always
        // shows as "2.6".
        inventory.setItem(5, controlItem(Items.SPYGLASS, "control.playersnpcmod.range", String.format(Locale.ROOT, "%.1f", range.attackRange)));
        inventory.setItem(6, controlItem(Items.GLOWSTONE_DUST, "control.playersnpcmod.range_up"));
        inventory.setItem(8, controlItem(Items.BOOK, "control.playersnpcmod.summary"));

        inventory.setItem(9, controlItem(Items.CLOCK, "control.playersnpcmod.cooldown", Component.translatable(cooldown.enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off")));
        inventory.setItem(10, controlItem(Items.NETHERITE_SWORD, "control.playersnpcmod.advanced_pvp", Component.translatable(advancedPvp.enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off")));
        inventory.setItem(11, controlItem(Items.COMPARATOR, "control.playersnpcmod.ai_mode", Component.translatable(ai.mode.translationKey)));
        inventory.setItem(12, controlItem(Items.CRAFTING_TABLE, "control.playersnpcmod.build_mode", Component.translatable(build.mode.translationKey)));
        inventory.setItem(13, controlItem(Items.REDSTONE_TORCH, "control.playersnpcmod.performance_down"));
        inventory.setItem(14, controlItem(Items.REPEATER, "control.playersnpcmod.performance", performance.aiTickInterval));
        inventory.setItem(15, controlItem(Items.REDSTONE_TORCH, "control.playersnpcmod.performance_up"));

        inventory.setItem(18, controlItem(Items.CHEST, "control.playersnpcmod.loot", Component.translatable(loot.enabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off"), loot.stacksToDrop));
        inventory.setItem(19, controlItem(Items.HOPPER, "control.playersnpcmod.loot_down"));
        inventory.setItem(20, controlItem(Items.EMERALD, "control.playersnpcmod.loot_up"));
        inventory.setItem(22, controlItem(Items.TOTEM_OF_UNDYING, "control.playersnpcmod.totem_down"));
        inventory.setItem(23, controlItem(Items.TOTEM_OF_UNDYING, "control.playersnpcmod.totem_up"));

        inventory.setItem(25, controlItem(Items.SPAWNER, "control.playersnpcmod.random_toggle", Component.translatable(random.anyEnabled ? "state.playersnpcmod.on" : "state.playersnpcmod.off")));
        inventory.setItem(26, controlItem(Items.EXPERIENCE_BOTTLE, "control.playersnpcmod.random_status", random.averageChance, random.averageInterval));

        inventory.setItem(27, controlItem(Items.IRON_SWORD, "control.playersnpcmod.behavior_aggressive", nearestName));
        inventory.setItem(28, controlItem(Items.SHIELD, "control.playersnpcmod.behavior_defensive", nearestName));
        inventory.setItem(29, controlItem(Items.BRICKS, "control.playersnpcmod.behavior_builder", nearestName));
        inventory.setItem(30, controlItem(Items.BOW, "control.playersnpcmod.behavior_archer", nearestName));
        inventory.setItem(31, controlItem(Items.FEATHER, "control.playersnpcmod.behavior_runner", nearestName));
        inventory.setItem(32, controlItem(Items.NETHER_STAR, "control.playersnpcmod.behavior_boss", nearestName));
        inventory.setItem(33, controlItem(Items.BARRIER, "control.playersnpcmod.behavior_clear", nearestBehavior));

        inventory.setItem(36, controlItem(Items.PAPER, "control.playersnpcmod.commander_toggle", nearestName, commander));
        inventory.setItem(37, controlItem(Items.NAME_TAG, "control.playersnpcmod.nearest", nearestName, nearestBehavior));
        inventory.setItem(39, controlItem(Items.PLAYER_HEAD, "control.playersnpcmod.open_spawn"));
        inventory.setItem(40, controlItem(Items.WRITABLE_BOOK, "control.playersnpcmod.open_configured"));
        inventory.setItem(41, controlItem(Items.BOOK, "control.playersnpcmod.open_balance"));
        inventory.setItem(45, controlItem(Items.REDSTONE, "control.playersnpcmod.random_chance_down"));
        inventory.setItem(46, controlItem(Items.EMERALD, "control.playersnpcmod.random_chance_up"));
        inventory.setItem(47, controlItem(Items.CLOCK, "control.playersnpcmod.random_interval_down"));
        inventory.setItem(48, controlItem(Items.CLOCK, "control.playersnpcmod.random_interval_up"));
        inventory.setItem(49, controlItem(Items.PAPER, "control.playersnpcmod.refresh"));
        inventory.setItem(53, controlItem(Items.BARRIER, "control.playersnpcmod.close"));
    }

    public static void handleNpcControlChestSlot(ServerPlayer player, int slot) {
        ServerLevel level = player.level();
        // Slots with no case, including the display slots 1, 5 and 14 and every filler pane, fall
        // to default and change nothing, but they still get the status message below.
        switch (slot) {
            case 0 -> cycleDifficulty(level, -1);
            case 2 -> cycleDifficulty(level, 1);
            case 4 -> adjustAttackRange(level, -0.1D);
            case 6 -> adjustAttackRange(level, 0.1D);
            case 8, 26, 37, 49 -> player.sendSystemMessage(createBalanceStatusComponent(level), false);
            case 9 -> {
                AttackCooldownState state = AttackCooldownState.get(level);
                state.enabled = !state.enabled;
                state.setDirty();
            }
            case 10 -> {
                AdvancedPvpState state = AdvancedPvpState.get(level);
                state.enabled = !state.enabled;
                state.setDirty();
            }
            case 11 -> cycleAiMode(level);
            case 12 -> cycleBuildMode(level);
            case 13 -> adjustPerformance(level, -1);
            case 15 -> adjustPerformance(level, 1);
            case 18 -> {
                LootDropState state = LootDropState.get(level);
                state.enabled = !state.enabled;
                state.setDirty();
            }
            case 19 -> adjustLootStacks(level, -1);
            case 20 -> adjustLootStacks(level, 1);
            case 22 -> adjustOpTotems(level, -1);
            case 23 -> adjustOpTotems(level, 1);
            case 25 -> toggleAllRandomSpawns(level);
            case 27 -> setNearestNpcBehaviorFromPlayer(player, NpcBehaviorPreset.AGGRESSIVE);
            case 28 -> setNearestNpcBehaviorFromPlayer(player, NpcBehaviorPreset.DEFENSIVE);
            case 29 -> setNearestNpcBehaviorFromPlayer(player, NpcBehaviorPreset.BUILDER);
            case 30 -> setNearestNpcBehaviorFromPlayer(player, NpcBehaviorPreset.ARCHER);
            case 31 -> setNearestNpcBehaviorFromPlayer(player, NpcBehaviorPreset.RUNNER);
            case 32 -> setNearestNpcBehaviorFromPlayer(player, NpcBehaviorPreset.BOSS);
            case 33 -> clearNearestNpcBehaviorFromPlayer(player);
            case 36 -> toggleNearestCommanderFromPlayer(player);
            case 39 -> openSpawnGuiForPlayer(player, NpcTier.RED_NAKED);
            case 40 -> openConfiguredTemplateGuiForPlayer(player);
            case 41 -> player.openMenu(new BalanceScreenFactory());
            case 45 -> adjustAllRandomChance(level, -5);
            case 46 -> adjustAllRandomChance(level, 5);
            // Each click moves the random interval by 200. The chance buttons above step by 5.
            case 47 -> adjustAllRandomInterval(level, -200);
            case 48 -> adjustAllRandomInterval(level, 200);
            case 53 -> player.closeContainer();
            default -> {
            }
        }

        // Slots that open another screen or close the chest skip the status message
        if (slot != 39 && slot != 40 && slot != 41 && slot != 53) {
            player.sendSystemMessage(createBalanceStatusComponent(level), false);
        }
    }

    private static ItemStack controlItem(Item item, String translationKey, Object... args) {
        ItemStack stack = new ItemStack(item);
        // The style is applied to the custom name so control items stand out from ordinary item
        // names.
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(translationKey, args).withStyle(ChatFormatting.AQUA));
        return stack;
    }

    private static void openSpawnGuiForPlayer(ServerPlayer player, NpcTier tier) {
        NpcSpawnDraft draft = new NpcSpawnDraft(tier);
        // Any earlier draft for this player is replaced. The draft is stored before the menu opens
        // so the screen can find it by the player's UUID.
        SPAWN_DRAFTS.put(player.getUUID(), draft);
        player.openMenu(new NpcSpawnScreenFactory(tier));
    }

    private static void openConfiguredTemplateGuiForPlayer(ServerPlayer player) {
        // Any active profile-edit entry for this player is dropped before the template screen
        // opens.
        ACTIVE_PROFILE_EDIT.remove(player.getUUID());
        NpcSpawnDraft draft = getConfiguredTemplateDraft(player.getUUID(), NpcTier.RED_NAKED);
        SPAWN_DRAFTS.put(player.getUUID(), draft);
        // The screen is opened with the draft's own tier. RED_NAKED is only the fallback passed to
        // getConfiguredTemplateDraft, so the draft's tier can differ from it.
        player.openMenu(new NpcSpawnScreenFactory(draft.tier(), true));
    }

    /**
     * The id is what BuildModeState saves. Renaming one makes worlds saved with the old id fall
     * back to HOUSE.
     */
    private enum BuildMode {
        HOUSE("house"),
        TOWER("tower"),
        BRIDGE("bridge"),
        BARRICADE("barricade"),
        ARCHER_PLATFORM("archer-platform"),
        RANDOM("random");

        private final String id;
        private final String translationKey;

        BuildMode(String id) {
            this.id = id;
            this.translationKey = "buildmode.playersnpcmod." + id;
        }

        /**
         * Matches either the id or the enum constant name, ignoring case, so "archer-platform" and
         * "ARCHER_PLATFORM" both give ARCHER_PLATFORM. Null, empty or unknown names give HOUSE.
         */
        private static BuildMode fromName(String name) {
            for (BuildMode mode : values()) {
                if (mode.id.equalsIgnoreCase(name) || mode.name().equalsIgnoreCase(name)) return mode;
            }
            return HOUSE;
        }
    }
}
