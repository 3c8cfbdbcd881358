/*
 * Checks the edges the command jobs rely on. These are nearest-NPC commands with no suitable NPC,
 * profile names in any case, numbers outside a command's range, and hand-written settings files
 * with out-of-range or unknown values. It also checks that the command replies, the balance
 * summary and the control chest agree. said and entity come from CommandJobsTest; count adds the
 * number of identical chat replies, so a message expected once for each failing command can be
 * checked by its total.
 */
package com.example;

import static com.example.CommandJobsTest.entity;
import static com.example.CommandJobsTest.said;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The rules the command jobs rest on: harmless mistakes, clamping on load, one setting seen by every path. */
class CommandRulesTest {
    static long count(String output, String text) {
        return Host.lines(output, "[chat] ").stream().filter(line -> line.equals("[chat] " + text)).count();
    }

    @Test
    void nearestNpcCommandsAndGiveNakedReportWhatIsMissing() throws Exception {
        // The first nine commands run while no NPC exists at all.
        String output = Host.run("/playernpc behavior status", "/playernpc behavior set boss", "/playernpc behavior clear",
                "/playernpc commander status", "/playernpc commander set", "/playernpc msg hello", "/playernpc skin Alex",
                "/playernpc give-naked diamond", "/playernpc give-naked nosuchitem",
                // A red team naked NPC is not of the plain naked tier.
                "/playernpc summon red naked", "/playernpc give-naked diamond",
                // A plain naked NPC has no team, so it cannot be a commander.
                "tp 0 0 -4", "give playersnpcmod:naked_summon", "use", "/playernpc commander set", "/playernpc commander clear", "entities");
        // Six commands give this reply: behavior status, set and clear, commander status and set,
        // and msg.
        assertEquals(6, count(output, "No NPC nearby."), output);
        assertEquals(1, count(output, "No NPC nearby to change the skin of."), output);
        // One comes from the first give with no NPC. The other comes after the red naked summon,
        // because that NPC is not of the plain naked tier.
        assertEquals(2, count(output, "No naked NPC nearby."), output);
        // The unknown item gets only this reply, not the naked NPC reply as well.
        assertEquals(1, count(output, "Unknown item: nosuchitem."), output);
        // Set and clear are both refused for the plain naked NPC #3, which is the nearest after
        // the move.
        assertEquals(2, count(output, "Only a red, blue or natural team NPC can be a commander."), output);
        // #3 still has just its two tags, so no commander tag was added.
        assertTrue(entity(output, 3).contains("tags=[playersnpcmod.npc, playersnpcmod.tier.naked]"), output);
        // #2 kept its loadout, because no give reached it.
        assertTrue(entity(output, 2).contains("mainhand=minecraft:wooden_sword offhand=minecraft:wooden_axe head=empty"), output);
    }

    @Test
    void profileNamesAreNormalisedAndDeletingTheSelectedProfileDropsTheSelection() throws Exception {
        // Names are matched in lower case: ghost, GHOST and Ghost all miss the same profile.
        // Knight.V2 and KNIGHT.v2 both save knight.v2, and the list still shows it once.
        String output = Host.run("/playernpc profile list", "/playernpc profile select ghost", "/playernpc profile spawn GHOST",
                "/playernpc profile delete Ghost", "/playernpc profile save bad%name", "/playernpc profile save Knight.V2",
                "/playernpc profile save KNIGHT.v2", "/playernpc configurable edit", "press >", "press Save", "/playernpc profile save Mace",
                "/playernpc configurable reset", "/playernpc profile list", "/playernpc profile select MACE", "/playernpc profile delete knight.V2",
                "give playersnpcmod:configured_summon 2", "use", "/playernpc profile delete mace", "use", "/playernpc profile list", "entities");
        assertTrue(said(output, "No saved profiles."), output);
        // Select, spawn and delete each miss ghost, whatever its case.
        assertEquals(3, count(output, "No profile named ghost."), output);
        // The name argument stops at %, and the parser rejects the %name that remains.
        assertTrue(output.contains("[chat] Expected a space after 'name', found '%name'"), output);
        assertEquals(2, count(output, "Saved profile knight.v2."), output);
        assertTrue(said(output, "Profiles: knight.v2, mace"), output);
        assertTrue(said(output, "Selected profile mace.") && said(output, "Deleted profile knight.v2."), output);
        // One comes from the first list and one from the last, after both profiles are deleted.
        assertEquals(2, count(output, "No saved profiles."), output);
        // Deleting another profile keeps the selection; deleting the selected one falls back to the template.
        assertTrue(entity(output, 2).contains("playersnpcmod.tier.red_naked_mace"), output);
        // The template was reset after Mace was saved, so the fallback tier is plain red_naked
        // rather than red_naked_mace.
        assertTrue(entity(output, 3).contains("playersnpcmod.tier.red_naked,"), output);
    }

    @Test
    void numbersOutsideTheRangeACommandDeclaresAreRejectedAndChangeNothing() throws Exception {
        // Every number here is one step past a declared bound, so each command is refused when it
        // is parsed.
        String output = Host.run("/playernpc summon red iron", "give playersnpcmod:naked_summon", "use",
                "/playernpc range set 8.5", "/playernpc give-naked diamond 0", "/playernpc loot count -1", "/playernpc totem set 1000",
                "/playernpc performance set 21", "/playernpc random red iron chance 101", "/playernpc random red iron interval 19",
                "/playernpc random red iron interval 72001", "/playernpc balance", "/playernpc random red iron status", "entities");
        // The bounds are range 8.0, give count at least 1, loot count at least 0, totems 999, AI
        // interval 20, chance 100, and spawn interval 20 to 72000.
        for (String error : List.of("8.5 is above the maximum 8.0", "0 is below the minimum 1", "-1 is below the minimum 0",
                "1000 is above the maximum 999", "21 is above the maximum 20", "101 is above the maximum 100",
                "19 is below the minimum 20", "72001 is above the maximum 72000")) {
            // The parser's message ends with the cursor position, so only its start is matched.
            assertTrue(output.contains("[chat] " + error + " at position "), error + "\n" + output);
        }
        // The balance line shows every default still in place: range 2.6, loot 4 stacks, 5 totems
        // and AI every tick.
        assertTrue(said(output, "Difficulty: Normal, range: 2.6, cooldown: on, advanced PvP: off, loot: on (4 stacks), OP totems: 5, "
                + "AI mode: Vanilla, build mode: House, AI every 1 ticks."), output);
        assertTrue(said(output, "Random spawns for Red Iron: off, chance 20 percent, every 6000 ticks."), output);
        assertFalse(output.contains("[chat] Gave "), output);
        // #3, from the naked summon item, keeps its starting main hand because no give went
        // through.
        assertTrue(entity(output, 3).contains("mainhand=minecraft:wooden_sword"), output);
    }

    @Test
    void savedSettingsAreClampedWhenTheyLoad() throws Exception {
        Path world = Host.newWorld();
        // The files go into the world's data folder before the host starts, so they are read when
        // it loads.
        Path data = Files.createDirectories(world.resolve("data/playersnpcmod"));
        // Each file holds a value that is out of range or unknown. These are range 10, interval 0,
        // 1500 totems, -5 stacks, an unknown difficulty, an upper-case build mode, a blank model,
        // and spawn chance and interval past both ends.
        Map<String, String> files = Map.of(
                "combat_range.json", "{\"attackRange\": 10.0}",
                "performance.json", "{\"aiTickInterval\": 0}",
                "op_totem.json", "{\"charges\": 1500}",
                "loot_drop.json", "{\"enabled\": true, \"stacksToDrop\": -5}",
                "combat_difficulty.json", "{\"difficulty\": \"no-such-difficulty\"}",
                "build_mode.json", "{\"mode\": \"TOWER\"}",
                "ai_control.json", "{\"enabled\": true, \"model\": \" \", \"mode\": \"claude\"}",
                "random_spawn_settings.json", "{\"red_iron\": {\"enabled\": true, \"chancePercent\": 150, \"intervalTicks\": 10},"
                        + " \"blue_gold\": {\"chancePercent\": 0, \"intervalTicks\": 100000}}");
        for (Map.Entry<String, String> file : files.entrySet()) {
            Files.writeString(data.resolve(file.getKey()), file.getValue());
        }
        String output = Host.run(world, "/playernpc range status", "/playernpc performance status", "/playernpc totem status",
                "/playernpc loot status", "/playernpc difficulty status", "/playernpc build-mode status", "/playernpc ai status",
                "/playernpc random red iron status", "/playernpc random blue gold status", "/playernpc balance", "gamemode creative",
                "tick 20", "entities");
        // Each number is pulled to its nearest bound: 10.0 to 8.0, 0 to 1, 1500 to 999 and -5 to
        // 0.
        assertTrue(said(output, "NPC attack range: 8.0 blocks."), output);
        assertTrue(said(output, "NPC AI runs every 1 ticks."), output);
        assertTrue(said(output, "OP NPC totems: 999."), output);
        assertTrue(said(output, "NPC loot drops: on, 0 stacks."), output);
        // The unknown difficulty loads as Normal, and the rest of the line is not checked.
        assertTrue(output.contains("[chat] NPC difficulty: Normal ("), output);
        // The upper-case TOWER still loads.
        assertTrue(said(output, "Build mode: Tower."), output);
        // The blank model falls back to gpt-5.4, and the lower-case claude still loads as the
        // mode.
        assertTrue(said(output, "AI control: on, mode: Claude, model: gpt-5.4, OpenAI key: missing, Claude key: missing."), output);
        // Chance 150 becomes 100, and interval 10 becomes 20.
        assertTrue(said(output, "Random spawns for Red Iron: on, chance 100 percent, every 20 ticks."), output);
        // Chance 0 becomes 1 and 100000 ticks becomes 72000; with no enabled field, the tier reads
        // as off.
        assertTrue(said(output, "Random spawns for Blue Gold: off, chance 1 percent, every 72000 ticks."), output);
        assertTrue(said(output, "Difficulty: Normal, range: 8.0, cooldown: on, advanced PvP: off, loot: on (0 stacks), OP totems: 999, "
                + "AI mode: Claude, build mode: Tower, AI every 1 ticks."), output);
        // The clamped interval of 20 ticks gives one red iron NPC in 20 ticks, not two.
        assertEquals(1, Host.npcs(Host.lastEntities(output)).size(), output);
    }

    @Test
    void aSettingChangedByCommandIsWhatTheBalanceLineAndTheControlChestShow() throws Exception {
        // Every setting is moved off its default by command. Then the control chest is opened, and
        // slots 9 and 18 are clicked before it is closed.
        String output = Host.run("/playernpc summon red iron", "/playernpc difficulty set hard", "/playernpc range set 3.5",
                "/playernpc cooldown disable", "/playernpc advanced-pvp enable", "/playernpc loot count 9", "/playernpc totem set 7",
                "/playernpc ai enable", "/playernpc build-mode set bridge", "/playernpc performance set 3", "/playernpc random red iron enable",
                "/playernpc behavior set archer", "/playernpc commander set", "/playernpc balance", "/playernpc control", "player",
                "slot 9", "slot 18", "close", "/playernpc cooldown status", "/playernpc loot status");
        // The balance line reports exactly the values the commands set.
        assertTrue(said(output, "Difficulty: Hard, range: 3.5, cooldown: off, advanced PvP: on, loot: on (9 stacks), OP totems: 7, "
                + "AI mode: Local, build mode: Bridge, AI every 3 ticks."), output);
        // Only the first listing of the chest is checked, the one printed before the slot clicks.
        String chest = Host.lines(output, "[player] screen slots: ").get(0);
        // Each entry is the slot index, the item and its name with the current value. Slots 36 and
        // 37 follow the nearest NPC, Kirmizi, with its commander state and behavior.
        for (String slot : List.of("1: minecraft:diamond_sword \"Difficulty: Hard\"", "5: minecraft:spyglass \"Attack Range: 3.5\"",
                "9: minecraft:clock \"Attack Cooldown: off\"", "10: minecraft:netherite_sword \"Advanced PvP: on\"",
                "11: minecraft:comparator \"AI Mode: Local\"", "12: minecraft:crafting_table \"Build Mode: Bridge\"",
                "14: minecraft:repeater \"AI Tick Interval: 3\"", "18: minecraft:chest \"Loot Drops: on, 9 stacks\"",
                "25: minecraft:spawner \"Random Spawns: on\"", "36: minecraft:paper \"Toggle Commander: Kirmizi (on)\"",
                "37: minecraft:name_tag \"Nearest NPC: Kirmizi (Archer)\"")) {
            assertTrue(chest.contains(slot), slot + "\n" + chest);
        }
        // And the other way: chest slots change what the status commands report.
        assertTrue(said(output, "Attack cooldown is on."), output);
        assertTrue(said(output, "NPC loot drops: off, 9 stacks."), output);
    }

    @Test
    void crystalNpcsBelongToTheirTeam() throws Exception {
        String output = Host.run("/playernpc summon blue ht2_crystal", "/playernpc commander set", "entities");
        // The crystal tier NPC carries the blue faction tag, so commander set accepts it.
        assertTrue(entity(output, 2).contains("playersnpcmod.faction.blue"), output);
        assertFalse(said(output, "Only a red, blue or natural team NPC can be a commander."), output);
    }
}
