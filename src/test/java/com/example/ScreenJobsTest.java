/*
 * Drives each screen through Host.run: a command opens it, "screen" saves a picture, and the
 * script presses buttons by label, puts items into numbered slots or clicks chest slots. The tests
 * then check the chat, screen, entity and player lines. The picture tests pass the saved PNG and a
 * colour value to Host.titleShows.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The client screens, opened, drawn and clicked through the host: spawn, template, balance and control chest. */
class ScreenJobsTest {
    @Test
    void theSpawnScreenChangesTierEnchantsTheSelectedSlotAndSpawnsTheDraft() throws Exception {
        Path png = Files.createTempFile("spawn", ".png");
        // The script steps from Blue Naked to the next tier with >, fills slots 0 and 2, and
        // enchants. Prot IV, pressed after Head, goes to the helmet; Sharp V, pressed after 1,
        // goes to the sword in the main hand.
        String output = Host.run("/playernpc spawn blue", "screen " + png, "press >", "put 0 diamond_sword", "put 2 diamond_helmet", "press Head",
                "press Enchantments", "press Prot IV", "press 1", "press Sharp V", "press Equipment", "press Spawn", "entities");
        assertTrue(output.contains("[screen] opened Spawn NPC: Blue Naked"), output);
        assertTrue(Host.titleShows(png, 0xFF2A2A2A), output);
        String npc = Host.npcs(Host.lastEntities(output)).get(0);
        assertTrue(npc.contains("playersnpcmod.tier.blue_naked_mace"), npc);
        assertTrue(npc.contains("mainhand=minecraft:diamond_sword[minecraft:sharpness 5]"), npc);
        assertTrue(npc.contains("head=minecraft:diamond_helmet[minecraft:protection 4]"), npc);
    }

    @Test
    void templateModeSavesTheTemplateThatTheEditorShowsAgain() throws Exception {
        // There are two "player" dumps. The first is taken with the template editor reopened after
        // Save, the second with the knight profile editor opened after the template was reset.
        String output = Host.run("/playernpc configurable edit", "put 3 iron_chestplate", "press Save", "/playernpc configurable edit", "player",
                "close", "/playernpc profile save knight", "/playernpc configurable reset", "/playernpc profile edit knight", "player");
        assertTrue(output.contains("[screen] opened Template: Red Naked"), output);
        assertTrue(output.contains("[chat] Configured NPC template saved."), output);
        // The profile editor shows the profile, not the template that was reset.
        assertEquals(2, output.split("\\[player] screen slots: 3: minecraft:iron_chestplate", -1).length - 1, output);
        assertEquals(0, Host.npcs(Host.lines(output, "[entity] ")).size(), output);
    }

    @Test
    void aBalanceButtonChangesASettingAndTheStatusLineSaysSo() throws Exception {
        Path png = Files.createTempFile("balance", ".png");
        String output = Host.run("/playernpc balance gui", "screen " + png, "press Next Difficulty", "press Toggle Advanced PvP", "press Cancel", "player");
        assertTrue(output.contains("[screen] opened NPC Balance"), output);
        assertTrue(Host.titleShows(png, 0xFF263238), output);
        // The first status line follows Next Difficulty and the second follows Toggle Advanced
        // PvP; Cancel then leaves no screen or menu open.
        assertTrue(output.contains("[chat] Difficulty: Hard, range: 2.6, cooldown: on, advanced PvP: off"), output);
        assertTrue(output.contains("[chat] Difficulty: Hard, range: 2.6, cooldown: on, advanced PvP: on"), output);
        assertTrue(output.contains("[player] open menu: none, screen: none"), output);
    }

    @Test
    void controlChestSlotsActAndShowTheNewStateWithoutHandingOutItems() throws Exception {
        Path png = Files.createTempFile("control", ".png");
        String output = Host.run("/playernpc control", "screen " + png, "slot 2", "slot 10", "player", "slot 53", "player");
        assertTrue(Host.titleShows(png, 0xFF263238), output);
        assertTrue(output.contains("[chat] Difficulty: Hard, range: 2.6, cooldown: on, advanced PvP: off"), output);
        assertTrue(output.contains("[chat] Difficulty: Hard, range: 2.6, cooldown: on, advanced PvP: on"), output);
        assertTrue(output.contains("1: minecraft:diamond_sword \"Difficulty: Hard\""), output);
        assertTrue(output.contains("10: minecraft:netherite_sword \"Advanced PvP: on\""), output);
        assertTrue(output.contains("[player] open menu: none, screen: none"), output);
        // An empty inventory shows as "[player] inventory: " followed by a newline. Both player
        // dumps must show it, so clicking the slots gave the player nothing.
        assertEquals(2, output.split("\\[player] inventory: \n", -1).length - 1, output);
    }
}
