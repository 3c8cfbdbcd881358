package com.example;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class Playersnpcmod implements ModInitializer {
    /**
     * Holds one pending draft per player UUID. Opening any spawn GUI replaces the previous entry.
     */
    public static final Map<UUID, NpcSpawnDraft> SPAWN_DRAFTS = new ConcurrentHashMap<>();
    /**
     * Holds each player's saved template, keyed by UUID. Entries are written from copy() and
     * handed out through copy(), never as the stored instance.
     */
    private static final Map<UUID, NpcSpawnDraft> CONFIGURED_NPC_TEMPLATES = new ConcurrentHashMap<>();
    private static final Map<UUID, Map<String, NpcSpawnDraft>> NPC_PROFILES = new ConcurrentHashMap<>();
    /**
     * Holds profile names, not drafts. The draft is looked up again on use, so a missing profile
     * resolves to null.
     */
    private static final Map<UUID, String> SELECTED_NPC_PROFILES = new ConcurrentHashMap<>();
    /**
     * Holds the profile that the open template GUI will save into. saveConfiguredTemplate removes
     * the entry, so it applies to only one save.
     */
    private static final Map<UUID, String> ACTIVE_PROFILE_EDIT = new ConcurrentHashMap<>();

    /**
     * Builds one child per tier family under the given literal. Each child resolves its tier
     * through teamTier for this faction, so the same family names serve every team.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> buildTeamSpawnNode(String literal, BattleFaction faction) {
        return Commands.literal(literal)
                .then(buildSpawnCommand("naked", teamTier(faction, "naked")))
                .then(buildSpawnCommand("naked_mace", teamTier(faction, "naked_mace")))
                .then(buildSpawnCommand("naked_archer", teamTier(faction, "naked_archer")))
                .then(buildSpawnCommand("leather", teamTier(faction, "leather")))
                .then(buildSpawnCommand("leather_mace", teamTier(faction, "leather_mace")))
                .then(buildSpawnCommand("leather_archer", teamTier(faction, "leather_archer")))
                .then(buildSpawnCommand("gold", teamTier(faction, "gold")))
                .then(buildSpawnCommand("gold_mace", teamTier(faction, "gold_mace")))
                .then(buildSpawnCommand("gold_archer", teamTier(faction, "gold_archer")))
                .then(buildSpawnCommand("iron", teamTier(faction, "iron")))
                .then(buildSpawnCommand("iron_mace", teamTier(faction, "iron_mace")))
                .then(buildSpawnCommand("iron_archer", teamTier(faction, "iron_archer")))
                .then(buildSpawnCommand("chain", teamTier(faction, "chain")))
                .then(buildSpawnCommand("chain_mace", teamTier(faction, "chain_mace")))
                .then(buildSpawnCommand("chain_archer", teamTier(faction, "chain_archer")))
                .then(buildSpawnCommand("copper", teamTier(faction, "copper")))
                .then(buildSpawnCommand("copper_mace", teamTier(faction, "copper_mace")))
                .then(buildSpawnCommand("copper_archer", teamTier(faction, "copper_archer")))
                .then(buildSpawnCommand("diamond", teamTier(faction, "diamond")))
                .then(buildSpawnCommand("diamond_mace", teamTier(faction, "diamond_mace")))
                .then(buildSpawnCommand("diamond_archer", teamTier(faction, "diamond_archer")))
                .then(buildSpawnCommand("netherite", teamTier(faction, "netherite")))
                .then(buildSpawnCommand("netherite_mace", teamTier(faction, "netherite_mace")))
                .then(buildSpawnCommand("netherite_archer", teamTier(faction, "netherite_archer")))
                .then(buildSpawnCommand("op", teamTier(faction, "op")))
                .then(buildSpawnCommand("op_mace", teamTier(faction, "op_mace")))
                .then(buildSpawnCommand("op_archer", teamTier(faction, "op_archer")))
                .then(buildSpawnCommand("ht1_crystal", teamTier(faction, "ht1_crystal")))
                .then(buildSpawnCommand("lt1_crystal", teamTier(faction, "lt1_crystal")))
                .then(buildSpawnCommand("ht2_crystal", teamTier(faction, "ht2_crystal")))
                .then(buildSpawnCommand("lt2_crystal", teamTier(faction, "lt2_crystal")))
                .then(buildSpawnCommand("ht3_crystal", teamTier(faction, "ht3_crystal")))
                .then(buildSpawnCommand("lt3_crystal", teamTier(faction, "lt3_crystal")))
                .then(buildSpawnCommand("ht4_crystal", teamTier(faction, "ht4_crystal")))
                .then(buildSpawnCommand("lt4_crystal", teamTier(faction, "lt4_crystal")))
                .then(buildSpawnCommand("ht5_crystal", teamTier(faction, "ht5_crystal")))
                .then(buildSpawnCommand("lt5_crystal", teamTier(faction, "lt5_crystal")));
    }

    /**
     * A fresh draft for this tier overwrites any pending draft of the player.
     */
    private static int openSpawnGui(CommandSourceStack source, NpcTier tier) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();

        NpcSpawnDraft draft = new NpcSpawnDraft(tier);
        SPAWN_DRAFTS.put(player.getUUID(), draft);

        player.openMenu(new NpcSpawnScreenFactory(tier));
        return 1;
    }

    private static int openConfiguredTemplateGui(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Clears any earlier profile edit, so saving from this GUI updates the configured template
        // rather than a stale profile.
        ACTIVE_PROFILE_EDIT.remove(player.getUUID());
        NpcSpawnDraft draft = getConfiguredTemplateDraft(player.getUUID(), NpcTier.RED_NAKED);

        SPAWN_DRAFTS.put(player.getUUID(), draft);

        player.openMenu(new NpcSpawnScreenFactory(draft.tier(), true));
        return 1;
    }

    /**
     * With no saved template, the player gets a new draft of fallbackTier. Either way the result
     * is a copy() the caller may change.
     */
    public static NpcSpawnDraft getConfiguredTemplateDraft(UUID playerUuid, NpcTier fallbackTier) {
        NpcSpawnDraft saved = CONFIGURED_NPC_TEMPLATES.get(playerUuid);
        return saved == null ? new NpcSpawnDraft(fallbackTier).copy() : saved.copy();
    }

    public static void saveConfiguredTemplate(ServerPlayer player, NpcSpawnDraft draft) {
        // Removing here makes the profile route one-shot. Without it, every later template save
        // would keep writing into that profile.
        String profileName = ACTIVE_PROFILE_EDIT.remove(player.getUUID());
        if (profileName != null) {
            saveNpcProfile(player, profileName, draft);
            return;
        }
        // Stores draft.copy() rather than the draft still referenced from SPAWN_DRAFTS.
        CONFIGURED_NPC_TEMPLATES.put(player.getUUID(), draft.copy());
        player.sendSystemMessage(Component.translatable("message.playersnpcmod.configured_template_saved"), false);
    }

    private static int resetConfiguredTemplate(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Drops both the saved template and the pending draft, so the next GUI starts from the
        // fallback tier.
        CONFIGURED_NPC_TEMPLATES.remove(player.getUUID());
        SPAWN_DRAFTS.remove(player.getUUID());
        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.configured_template_reset"), true);
        return 1;
    }

    private static int openProfileTemplateGui(CommandSourceStack source, String rawName) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        String profileName = normalizeProfileName(rawName);
        // Null, empty and all-space names all normalize to "", so a blank key never reaches a
        // profile map.
        if (profileName.isBlank()) {
            source.sendFailure(Component.translatable("message.playersnpcmod.profile_invalid"));
            return 0;
        }

        NpcSpawnDraft draft = getNpcProfileDraft(player.getUUID(), profileName);
        // A new profile name starts from the player's configured template, or from RED_NAKED if
        // none is saved.
        if (draft == null) {
            draft = getConfiguredTemplateDraft(player.getUUID(), NpcTier.RED_NAKED);
        }

        // This must be set before the menu opens, because saveConfiguredTemplate reads it to send
        // the save to this profile.
        ACTIVE_PROFILE_EDIT.put(player.getUUID(), profileName);
        SPAWN_DRAFTS.put(player.getUUID(), draft);
        player.openMenu(new NpcSpawnScreenFactory(draft.tier(), true));
        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.profile_editing", profileName), false);
        return 1;
    }

    private static int saveProfileFromConfigured(CommandSourceStack source, String rawName) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        String profileName = normalizeProfileName(rawName);
        if (profileName.isBlank()) {
            source.sendFailure(Component.translatable("message.playersnpcmod.profile_invalid"));
            return 0;
        }

        NpcSpawnDraft draft = getConfiguredTemplateDraft(player.getUUID(), NpcTier.RED_NAKED);
        saveNpcProfile(player, profileName, draft);
        return 1;
    }

    private static void saveNpcProfile(ServerPlayer player, String profileName, NpcSpawnDraft draft) {
        getProfileMap(player.getUUID()).put(profileName, draft.copy());
        player.sendSystemMessage(Component.translatable("message.playersnpcmod.profile_saved", profileName), false);
    }

    private static int selectProfile(CommandSourceStack source, String rawName) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        String profileName = normalizeProfileName(rawName);
        // A blank name fails here as missing, since blank names are never stored.
        if (getNpcProfileDraft(player.getUUID(), profileName) == null) {
            source.sendFailure(Component.translatable("message.playersnpcmod.profile_missing", profileName));
            return 0;
        }

        SELECTED_NPC_PROFILES.put(player.getUUID(), profileName);
        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.profile_selected", profileName), true);
        return 1;
    }

    private static int spawnProfile(CommandSourceStack source, String rawName) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        String profileName = normalizeProfileName(rawName);
        NpcSpawnDraft draft = getNpcProfileDraft(player.getUUID(), profileName);
        if (draft == null) {
            source.sendFailure(Component.translatable("message.playersnpcmod.profile_missing", profileName));
            return 0;
        }

        // The spawn point comes from the source position and the player's yaw, and the NPC faces
        // the same yaw.
        Vec3 spawnPos = getFrontSpawnPos(source.getPosition(), player.getYRot());
        int spawned = spawnFromDraftAt(source.getLevel(), draft, spawnPos, player.getYRot());
        // The count spawned is the command result. Success is reported only when at least one NPC
        // appeared.
        if (spawned > 0) {
            source.sendSuccess(() -> Component.translatable("message.playersnpcmod.profile_spawned", profileName), true);
        }
        return spawned;
    }

    private static int deleteProfile(CommandSourceStack source, String rawName) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        String profileName = normalizeProfileName(rawName);
        // getProfileMap creates an empty map for a player who has none, even when deleting or
        // listing.
        NpcSpawnDraft removed = getProfileMap(player.getUUID()).remove(profileName);
        // The two-argument remove clears the selection only if it names this profile. It runs
        // before the missing check and has no effect then.
        SELECTED_NPC_PROFILES.remove(player.getUUID(), profileName);
        if (removed == null) {
            source.sendFailure(Component.translatable("message.playersnpcmod.profile_missing", profileName));
            return 0;
        }

        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.profile_deleted", profileName), true);
        return 1;
    }

    private static int listProfiles(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        Map<String, NpcSpawnDraft> profiles = getProfileMap(player.getUUID());
        if (profiles.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("message.playersnpcmod.profile_list_empty"), false);
            return 1;
        }

        List<String> names = new ArrayList<>(profiles.keySet());
        // Keys are already lowercase from normalizeProfileName, so this sort gives the plain
        // alphabetical order.
        names.sort(String::compareToIgnoreCase);
        source.sendSuccess(() -> Component.translatable("message.playersnpcmod.profile_list", String.join(", ", names)), false);
        return 1;
    }

    private static NpcSpawnDraft getSelectedProfileDraft(UUID playerUuid) {
        String profileName = SELECTED_NPC_PROFILES.get(playerUuid);
        return profileName == null ? null : getNpcProfileDraft(playerUuid, profileName);
    }

    private static NpcSpawnDraft getNpcProfileDraft(UUID playerUuid, String rawName) {
        String profileName = normalizeProfileName(rawName);
        NpcSpawnDraft draft = getProfileMap(playerUuid).get(profileName);
        // The caller gets a copy(), not the entry held in the profile map.
        return draft == null ? null : draft.copy();
    }

    private static Map<String, NpcSpawnDraft> getProfileMap(UUID playerUuid) {
        // computeIfAbsent creates each player's map at most once, even under concurrent access.
        return NPC_PROFILES.computeIfAbsent(playerUuid, ignored -> new ConcurrentHashMap<>());
    }

    /**
     * Trims, lowercases with Locale.ROOT and turns spaces into hyphens, so "  My Knight " becomes
     * "my-knight". Tabs and other whitespace inside the name are kept.
     */
    private static String normalizeProfileName(String rawName) {
        if (rawName == null) {
            return "";
        }
        return rawName.trim().toLowerCase(Locale.ROOT).replace(' ', '-');
    }

    /**
     * A tier matches by id, familyId or enum name, ignoring case, and the first one in declaration
     * order wins. Null or unknown input yields RED_NAKED.
     */
    private static NpcTier parseTier(String value) {
        if (value != null) {
            for (NpcTier tier : NpcTier.values()) {
                if (tier.id.equalsIgnoreCase(value) || tier.familyId.equalsIgnoreCase(value) || tier.name().equalsIgnoreCase(value)) {
                    return tier;
                }
            }
        }
        return NpcTier.RED_NAKED;
    }

    private enum BattleFaction {
        RED,
        BLUE,
        NATURAL
    }

    private static ArgumentBuilder<CommandSourceStack, ?> buildTeamRandomNode(String literal, BattleFaction faction) {
        return Commands.literal(literal)
                .then(buildRandomTierNode("naked", teamTier(faction, "naked")))
                .then(buildRandomTierNode("naked_mace", teamTier(faction, "naked_mace")))
                .then(buildRandomTierNode("naked_archer", teamTier(faction, "naked_archer")))
                .then(buildRandomTierNode("leather", teamTier(faction, "leather")))
                .then(buildRandomTierNode("leather_mace", teamTier(faction, "leather_mace")))
                .then(buildRandomTierNode("leather_archer", teamTier(faction, "leather_archer")))
                .then(buildRandomTierNode("gold", teamTier(faction, "gold")))
                .then(buildRandomTierNode("gold_mace", teamTier(faction, "gold_mace")))
                .then(buildRandomTierNode("gold_archer", teamTier(faction, "gold_archer")))
                .then(buildRandomTierNode("iron", teamTier(faction, "iron")))
                .then(buildRandomTierNode("iron_mace", teamTier(faction, "iron_mace")))
                .then(buildRandomTierNode("iron_archer", teamTier(faction, "iron_archer")))
                .then(buildRandomTierNode("chain", teamTier(faction, "chain")))
                .then(buildRandomTierNode("chain_mace", teamTier(faction, "chain_mace")))
                .then(buildRandomTierNode("chain_archer", teamTier(faction, "chain_archer")))
                .then(buildRandomTierNode("copper", teamTier(faction, "copper")))
                .then(buildRandomTierNode("copper_mace", teamTier(faction, "copper_mace")))
                .then(buildRandomTierNode("copper_archer", teamTier(faction, "copper_archer")))
                .then(buildRandomTierNode("diamond", teamTier(faction, "diamond")))
                .then(buildRandomTierNode("diamond_mace", teamTier(faction, "diamond_mace")))
                .then(buildRandomTierNode("diamond_archer", teamTier(faction, "diamond_archer")))
                .then(buildRandomTierNode("netherite", teamTier(faction, "netherite")))
                .then(buildRandomTierNode("netherite_mace", teamTier(faction, "netherite_mace")))
                .then(buildRandomTierNode("netherite_archer", teamTier(faction, "netherite_archer")))
                .then(buildRandomTierNode("op", teamTier(faction, "op")))
                .then(buildRandomTierNode("op_mace", teamTier(faction, "op_mace")))
                .then(buildRandomTierNode("op_archer", teamTier(faction, "op_archer")))
                .then(buildRandomTierNode("ht1_crystal", teamTier(faction, "ht1_crystal")))
                .then(buildRandomTierNode("lt1_crystal", teamTier(faction, "lt1_crystal")))
                .then(buildRandomTierNode("ht2_crystal", teamTier(faction, "ht2_crystal")))
                .then(buildRandomTierNode("lt2_crystal", teamTier(faction, "lt2_crystal")))
                .then(buildRandomTierNode("ht3_crystal", teamTier(faction, "ht3_crystal")))
                .then(buildRandomTierNode("lt3_crystal", teamTier(faction, "lt3_crystal")))
                .then(buildRandomTierNode("ht4_crystal", teamTier(faction, "ht4_crystal")))
                .then(buildRandomTierNode("lt4_crystal", teamTier(faction, "lt4_crystal")))
                .then(buildRandomTierNode("ht5_crystal", teamTier(faction, "ht5_crystal")))
                .then(buildRandomTierNode("lt5_crystal", teamTier(faction, "lt5_crystal")));
    }

    /**
     * Both the bare literal and "status" report the current settings. The chance is a percentage
     * from 1 to 100, and the interval runs from 20 to 72000 ticks, which is one second to one hour
     * at 20 ticks per second.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> buildRandomTierNode(String literal, NpcTier tier) {
        return Commands.literal(literal)
                .executes(context -> showRandomTierStatus(context.getSource(), tier))
                .then(Commands.literal("status").executes(context -> showRandomTierStatus(context.getSource(), tier)))
                .then(Commands.literal("enable").executes(context -> setRandomEnabled(context.getSource(), tier, true)))
                .then(Commands.literal("disable").executes(context -> setRandomEnabled(context.getSource(), tier, false)))
                .then(Commands.literal("chance")
                        .then(Commands.argument("percent", IntegerArgumentType.integer(1, 100))
                                .executes(context -> setRandomChance(context.getSource(), tier, IntegerArgumentType.getInteger(context, "percent")))))
                .then(Commands.literal("interval")
                        .then(Commands.argument("tick", IntegerArgumentType.integer(20, 72000))
                                .executes(context -> setRandomInterval(context.getSource(), tier, IntegerArgumentType.getInteger(context, "tick")))));
    }

    private static int spawnTier(CommandSourceStack source, NpcTier tier, String skinName) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        Vec3 spawnPos = getFrontSpawnPos(source.getPosition(), player.getYRot());
        return spawnTierAt(source.getLevel(), tier, spawnPos, player.getYRot(), skinName, source);
    }

}
