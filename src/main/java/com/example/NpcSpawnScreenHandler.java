/*
 * Menu for editing an NPC spawn draft: 42 draft slots (6 equipment, 27 backpack, 9 in a lower row)
 * followed by the player's 36 inventory slots. The draft is stored per player in
 * Playersnpcmod.SPAWN_DRAFTS, and its own container backs the draft slots, so slot edits land in
 * the stored draft. Three synced data values carry the tier index, the selected draft slot and the
 * template flag. Buttons cycle the tier, move the selection and enchant the selected stack. Button
 * 10 saves a template or spawns the NPC, then drops the stored draft and closes the menu.
 */
package com.example;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;

public class NpcSpawnScreenHandler extends AbstractContainerMenu {
    /**
     * Draft slots are menu indices 0-41, and the player inventory follows at 42-77, with
     * PLAYER_INV_END exclusive.
     */
    private static final int DRAFT_SLOTS = 42;
    private static final int PLAYER_INV_START = DRAFT_SLOTS;
    private static final int PLAYER_INV_END = PLAYER_INV_START + 36;
    /**
     * Indices into the three synced data values.
     */
    private static final int TIER_PROPERTY = 0;
    private static final int SELECTED_SLOT_PROPERTY = 1;
    private static final int MODE_PROPERTY = 2;
    /**
     * This must equal NpcSpawnScreenFactory's offset, which it uses to encode the opening data.
     */
    private static final int TEMPLATE_MODE_OFFSET = 1000;
    /**
     * The order of this array defines the synced tier index and the order in which buttons 0 and 1
     * cycle.
     */
    private static final Playersnpcmod.NpcTier[] GUI_TIERS = Playersnpcmod.NpcTier.battleValues();

    private final SimpleContainer draftInventory;
    private final ContainerData properties;
    private final NpcSpawnDraft draft;

    /**
     * Both sides build the menu from the factory's encoded integer. The template flag is written
     * after the chained call because that call must come first and the private constructor only
     * receives the draft.
     */
    public NpcSpawnScreenHandler(int syncId, Inventory inventory, int encodedData) {
        this(syncId, inventory, createDraft(inventory, tierOrdinal(encodedData), isTemplateMode(encodedData)), new SimpleContainerData(3));
        this.setTemplateMode(isTemplateMode(encodedData));
    }

    private static int tierOrdinal(int encodedData) {
        // floorMod keeps the result in 0-999 even for negative input; for example 1002 gives 2,
        // and -1 gives 999 rather than -1.
        return Math.floorMod(encodedData, TEMPLATE_MODE_OFFSET);
    }

    private static boolean isTemplateMode(int encodedData) {
        return encodedData >= TEMPLATE_MODE_OFFSET;
    }

    private static NpcSpawnDraft createDraft(Inventory inventory, int tierOrdinal, boolean templateMode) {
        Playersnpcmod.NpcTier tier = tierFromOrdinal(tierOrdinal);
        // Either mode edits the draft its opener stored (a template or profile copy in template mode).
        NpcSpawnDraft draft = Playersnpcmod.SPAWN_DRAFTS.computeIfAbsent(inventory.player.getUUID(), ignored -> templateMode
                ? Playersnpcmod.getConfiguredTemplateDraft(inventory.player.getUUID(), tier)
                : new NpcSpawnDraft(tier));
        // A draft the player already has keeps its items but takes the tier being opened;
        // computeIfAbsent builds a new one only when none is stored.
        draft.setTier(tier);
        Playersnpcmod.SPAWN_DRAFTS.put(inventory.player.getUUID(), draft);
        return draft;
    }

    private NpcSpawnScreenHandler(int syncId, Inventory inventory, NpcSpawnDraft draft, ContainerData properties) {
        super(Playersnpcmod.NPC_SPAWN_SCREEN_HANDLER, syncId);
        this.draft = draft;
        this.properties = properties;
        this.draftInventory = draft.inventory;
        // Rejects a data container with fewer than the three values the indices above need.
        checkContainerDataCount(properties, 3);
        // Registers the values for syncing, which is how getTier, getSelectedSlot and
        // isTemplateMode see server changes on the client.
        this.addDataSlots(properties);

        // Equipment slots 0-5. Each menu index equals its container index, and clicked and
        // quickMoveStack rely on that for all 42 draft slots.
        this.addSlot(new Slot(this.draftInventory, 0, 28, 24));
        this.addSlot(new Slot(this.draftInventory, 1, 64, 24));
        this.addSlot(new Slot(this.draftInventory, 2, 108, 8));
        this.addSlot(new Slot(this.draftInventory, 3, 126, 8));
        this.addSlot(new Slot(this.draftInventory, 4, 144, 8));
        this.addSlot(new Slot(this.draftInventory, 5, 162, 8));

        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Backpack rows use container slots 6-32; for example row 1, column 2 is 6 + 9 + 2
                // = 17.
                int index = 6 + row * 9 + col;
                this.addSlot(new Slot(this.draftInventory, index, 8 + col * 18, 74 + row * 18));
            }
        }

        for (int col = 0; col < 9; ++col) {
            // Container slots 33-41 form a separate row below the backpack.
            int index = 33 + col;
            this.addSlot(new Slot(this.draftInventory, index, 8 + col * 18, 132));
        }

        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Player main inventory: container indices 9-35 become menu indices 42-68.
                this.addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 170 + row * 18));
            }
        }

        for (int col = 0; col < 9; ++col) {
            // Hotbar: container indices 0-8 become menu indices 69-77.
            this.addSlot(new Slot(inventory, col, 8 + col * 18, 228));
        }

        // Publishes the draft's tier as its index in GUI_TIERS.
        this.setTier(draft.tier());
        // draftInventory is draft.inventory itself, so this rewrites each draft slot with a copy
        // of its own stack.
        copyDraftToInventory(draft, this.draftInventory);
    }

    private static void copyDraftToInventory(NpcSpawnDraft draft, SimpleContainer target) {
        for (int i = 0; i < target.getContainerSize(); i++) {
            target.setItem(i, draft.stack(i));
        }
    }

    private static Playersnpcmod.NpcTier tierFromOrdinal(int ordinal) {
        // Any ordinal outside GUI_TIERS maps to RED_NAKED.
        if (ordinal >= 0 && ordinal < GUI_TIERS.length) {
            return GUI_TIERS[ordinal];
        }

        return Playersnpcmod.NpcTier.RED_NAKED;
    }

    public Playersnpcmod.NpcTier getTier() {
        // Reads the synced index, so on the client it follows the server once the data values
        // arrive.
        int ordinal = this.properties.get(TIER_PROPERTY);
        return tierFromOrdinal(ordinal);
    }

    private void setTier(Playersnpcmod.NpcTier tier) {
        this.properties.set(TIER_PROPERTY, tierIndex(tier));
        // Keeps the draft's tier in step with the synced index.
        this.draft.setTier(tier);
    }

    public int getSelectedSlot() {
        return this.properties.get(SELECTED_SLOT_PROPERTY);
    }

    private void setSelectedSlot(int slot) {
        // Clamped to 0-41. For example, button 2 at slot 0 asks for -1 and stays at 0, and button
        // 3 at slot 41 stays at 41.
        this.properties.set(SELECTED_SLOT_PROPERTY, Math.clamp(slot, 0, DRAFT_SLOTS - 1));
    }

    public boolean isTemplateMode() {
        return this.properties.get(MODE_PROPERTY) == 1;
    }

    private void setTemplateMode(boolean templateMode) {
        this.properties.set(MODE_PROPERTY, templateMode ? 1 : 0);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Buttons 0 and 1 cycle the tier with wraparound, 2 and 3 step the selection, and 4-9
        // select equipment slots 0-5.
        if (id == 0) {
            this.setTier(previousTier(this.getTier()));
            return true;
        }

        if (id == 1) {
            this.setTier(nextTier(this.getTier()));
            return true;
        }

        if (id == 2) {
            this.setSelectedSlot(this.getSelectedSlot() - 1);
            return true;
        }

        if (id == 3) {
            this.setSelectedSlot(this.getSelectedSlot() + 1);
            return true;
        }

        if (id == 4) {
            this.setSelectedSlot(0);
            return true;
        }

        if (id == 5) {
            this.setSelectedSlot(1);
            return true;
        }

        if (id == 6) {
            this.setSelectedSlot(2);
            return true;
        }

        if (id == 7) {
            this.setSelectedSlot(3);
            return true;
        }

        if (id == 8) {
            this.setSelectedSlot(4);
            return true;
        }

        if (id == 9) {
            this.setSelectedSlot(5);
            return true;
        }

        // Runs only on the server. It first stores the latest slots in the draft, then saves a
        // template or spawns the NPC. Removing the stored draft makes the next open start from a
        // new draft, or from the configured template in template mode.
        if (id == 10 && player instanceof ServerPlayer serverPlayer) {
            this.copyInventoryToDraft(this.draft);
            ServerLevel level = serverPlayer.level();
            if (this.isTemplateMode()) {
                Playersnpcmod.saveConfiguredTemplate(serverPlayer, this.draft);
            } else {
                Playersnpcmod.spawnFromDraft(level, serverPlayer, this.draft);
            }
            Playersnpcmod.SPAWN_DRAFTS.remove(serverPlayer.getUUID());
            serverPlayer.closeContainer();
            return true;
        }

        // Ids 200-241 select a draft slot directly; for example id 207 selects slot 7.
        if (id >= 200 && id < 200 + DRAFT_SLOTS) {
            this.setSelectedSlot(id - 200);
            return true;
        }

        // Buttons 100-110 enchant the stack in the selected slot on the server, and an empty slot
        // is left alone. Ids 111-199 match no case but still write the stack back and return true.
        if (id >= 100 && id < 200 && player instanceof ServerPlayer serverPlayer) {
            ItemStack stack = this.draftInventory.getItem(this.getSelectedSlot());
            if (stack.isEmpty()) {
                return true;
            }

            ServerLevel level = serverPlayer.level();
            switch (id) {
                case 100 -> Playersnpcmod.applyEnchantmentToStack(level, stack, Enchantments.PROTECTION, 4);
                case 101 -> Playersnpcmod.applyEnchantmentToStack(level, stack, Enchantments.UNBREAKING, 3);
                case 102 -> Playersnpcmod.applyEnchantmentToStack(level, stack, Enchantments.SHARPNESS, 5);
                case 103 -> Playersnpcmod.applyEnchantmentToStack(level, stack, Enchantments.FIRE_ASPECT, 2);
                case 104 -> Playersnpcmod.applyEnchantmentToStack(level, stack, Enchantments.WIND_BURST, 3);
                case 105 -> Playersnpcmod.applyEnchantmentToStack(level, stack, Enchantments.POWER, 5);
                case 106 -> Playersnpcmod.applyEnchantmentToStack(level, stack, Enchantments.PUNCH, 2);
                case 107 -> Playersnpcmod.applyEnchantmentToStack(level, stack, Enchantments.FLAME, 1);
                case 108 -> Playersnpcmod.applyEnchantmentToStack(level, stack, Enchantments.INFINITY, 1);
                case 109 -> Playersnpcmod.applyEnchantmentToStack(level, stack, Enchantments.MENDING, 1);
                case 110 -> Playersnpcmod.applyAllEnchantments(level, stack);
            }

            // Writes the stack back through the container so its change notification runs, then
            // copies the slots into the draft.
            this.draftInventory.setItem(this.getSelectedSlot(), stack);
            this.copyInventoryToDraft(this.draft);
            return true;
        }

        return super.clickMenuButton(player, id);
    }

    @Override
    public void clicked(int slotIndex, int button, ContainerInput actionType, Player player) {
        // A pickup click on a draft slot also selects it, so the enchant buttons act on the slot
        // clicked last; the click itself still goes through.
        if (slotIndex >= 0 && slotIndex < DRAFT_SLOTS && actionType == ContainerInput.PICKUP) {
            this.setSelectedSlot(slotIndex);
        }

        super.clicked(slotIndex, button, actionType, player);
    }

    private void copyInventoryToDraft(NpcSpawnDraft draft) {
        // Replaces each draft slot with a copy of its current stack.
        for (int i = 0; i < DRAFT_SLOTS; i++) {
            draft.setItem(i, this.draftInventory.getItem(i));
        }
    }

    private static Playersnpcmod.NpcTier previousTier(Playersnpcmod.NpcTier tier) {
        int index = tierIndex(tier);
        // Adding the length before the modulo makes index 0 wrap to the last tier instead of -1;
        // with 4 tiers, 0 gives (0 - 1 + 4) % 4 = 3.
        return GUI_TIERS[(index - 1 + GUI_TIERS.length) % GUI_TIERS.length];
    }

    private static Playersnpcmod.NpcTier nextTier(Playersnpcmod.NpcTier tier) {
        int index = tierIndex(tier);
        return GUI_TIERS[(index + 1) % GUI_TIERS.length];
    }

    /**
     * A tier that is not in GUI_TIERS maps to index 0.
     */
    private static int tierIndex(Playersnpcmod.NpcTier tier) {
        for (int i = 0; i < GUI_TIERS.length; i++) {
            if (GUI_TIERS[i] == tier) {
                return i;
            }
        }

        return 0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // On shift-click, draft stacks move into the player inventory, filling from index 77 (the
        // hotbar end) downward. Player stacks move into the first draft slots that accept them.
        Slot slotRef = this.slots.get(slot);
        if (slotRef == null || !slotRef.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack original = slotRef.getItem();
        ItemStack copy = original.copy();
        if (slot < DRAFT_SLOTS) {
            if (!this.moveItemStackTo(original, PLAYER_INV_START, PLAYER_INV_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!this.moveItemStackTo(original, 0, DRAFT_SLOTS, false)) {
            return ItemStack.EMPTY;
        }

        // moveItemStackTo shrinks original in place, so an emptied slot is cleared and a partly
        // moved one is marked changed.
        if (original.isEmpty()) {
            slotRef.set(ItemStack.EMPTY);
        } else {
            slotRef.setChanged();
        }

        // A non-empty return means something moved, and EMPTY means nothing moved.
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void slotsChanged(Container inventory) {
        super.slotsChanged(inventory);
        if (inventory == this.draftInventory) {
            this.copyInventoryToDraft(this.draft);
        }
    }
}
