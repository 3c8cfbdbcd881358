/*
 * Opens the NPC spawn editor for a tier, either to spawn an NPC or to edit a template. The tier is
 * reduced to its position in NpcTier.battleValues(). Template mode adds an offset to that
 * position. createMenu and getScreenOpeningData send the same integer, so the server handler and
 * the client decode the same tier and mode. NpcSpawnScreenHandler splits the integer back with
 * floorMod and a comparison against the offset.
 */
package com.example;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class NpcSpawnScreenFactory implements ExtendedMenuProvider<Integer> {
    /**
     * This must equal the handler's offset of the same name, and tier indices must stay below it
     * so the remainder recovers the index.
     */
    private static final int TEMPLATE_MODE_OFFSET = 1000;

    private final Playersnpcmod.NpcTier tier;
    private final boolean templateMode;

    public NpcSpawnScreenFactory(Playersnpcmod.NpcTier tier) {
        this(tier, false);
    }

    public NpcSpawnScreenFactory(Playersnpcmod.NpcTier tier, boolean templateMode) {
        this.tier = tier;
        this.templateMode = templateMode;
    }

    /**
     * A tier that is not in battleValues(), the list the editor cycles through, is shown and
     * encoded as RED_NAKED.
     */
    private Playersnpcmod.NpcTier guiTier() {
        for (Playersnpcmod.NpcTier candidate : Playersnpcmod.NpcTier.battleValues()) {
            if (candidate == this.tier) {
                return candidate;
            }
        }

        return Playersnpcmod.NpcTier.RED_NAKED;
    }

    private int guiTierIndex() {
        Playersnpcmod.NpcTier guiTier = this.guiTier();
        Playersnpcmod.NpcTier[] tiers = Playersnpcmod.NpcTier.battleValues();

        for (int i = 0; i < tiers.length; i++) {
            if (tiers[i] == guiTier) {
                return i;
            }
        }

        return 0;
    }

    @Override
    public Component getDisplayName() {
        Playersnpcmod.NpcTier guiTier = this.guiTier();
        String key = this.templateMode
            ? "message.playersnpcmod.gui_template_title"
            : "message.playersnpcmod.gui_title";
        return Component.translatable(key, Component.translatable(guiTier.translationKey));
    }

    @Override
    public AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player player) {
        return new NpcSpawnScreenHandler(syncId, inventory, this.encodedData());
    }

    @Override
    public Integer getScreenOpeningData(ServerPlayer player) {
        return this.encodedData();
    }

    // Tier index, plus the offset when the screen edits a template
    private int encodedData() {
        // For example, the third battle tier in template mode encodes as 2 + 1000 = 1002, which
        // the handler reads back as index 2 and template mode.
        return this.guiTierIndex() + (this.templateMode ? TEMPLATE_MODE_OFFSET : 0);
    }
}
