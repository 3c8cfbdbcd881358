/*
 * Drives the host through whole command sessions and checks its chat replies and the entity lines
 * printed after the last "entities" input. Each test hands a list of input lines to Host.run,
 * which returns everything the host printed. said looks for one exact chat line, and entity picks
 * one entity line by its number. The tests expect the first NPC spawned in a run to print as #2
 * and the next as #3.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The command jobs 5, 7-11 and 14-16 of JOBS.md, one short test each, through the host. */
class CommandJobsTest {
    /**
     * Whole lines are compared, so text that is only part of a longer chat line does not count.
     */
    static boolean said(String output, String text) {
        return Host.lines(output, "[chat] ").contains("[chat] " + text);
    }

    /**
     * Only the listing after the last "> entities" echo is searched, so earlier listings in the
     * same output are ignored. The trailing space in the prefix keeps #2 from matching #20.
     */
    static String entity(String output, int id) {
        return Host.lastEntities(output).stream().filter(line -> line.startsWith("[entity] #" + id + " ")).findFirst()
                .orElseThrow(() -> new AssertionError("No entity #" + id + " in " + output));
    }

    @Test
    void profilesSaveTheTemplateListSelectSpawnAndDelete() throws Exception {
        // The template is edited and saved first, so the saved profile carries the template's
        // tier. The mixed-case name Knight is stored and listed as knight.
        String output = Host.run("/playernpc configurable edit", "press >", "press Save", "/playernpc profile save Knight",
                "/playernpc profile list", "/playernpc profile select knight", "tp 10 0 0 90", "/playernpc profile spawn knight",
                "/playernpc profile edit scout", "press Save", "/playernpc profile delete knight", "/playernpc profile list", "entities");
        assertTrue(said(output, "Saved profile knight."), output);
        assertTrue(said(output, "Profiles: knight"), output);
        assertTrue(said(output, "Selected profile knight."), output);
        assertTrue(said(output, "Spawned profile knight."), output);
        // Editing a name that does not exist yet starts profile scout, and Save stores it.
        assertTrue(said(output, "Editing profile scout.") && said(output, "Saved profile scout."), output);
        assertTrue(said(output, "Deleted profile knight."), output);
        // After knight is deleted, only scout is left in the list.
        assertTrue(said(output, "Profiles: scout"), output);
        // Facing -x (yaw 90) from 10 0 0: two blocks ahead, in the template's tier.
        String npc = entity(output, 2);
        assertTrue(npc.contains("playersnpcmod.tier.red_naked_mace") && npc.contains("pos=(8.00, 0.00, 0.00)"), npc);
    }

    @Test
    void giveNakedPutsArmourInItsSlotAndOtherItemsInTheMainHandOfTheNearestNakedNpc() throws Exception {
        // The item spawns #2 while the player is at the origin. The red naked #3 is summoned after
        // the move to z -4, so #3 is nearer to the player than #2 is.
        String output = Host.run("give playersnpcmod:naked_summon", "use", "tp 0 0 -4", "/playernpc summon red naked",
                "/playernpc give-naked diamond_chestplate", "/playernpc give-naked ender_pearl 16", "/playernpc give-naked shield", "entities");
        // Armour goes to its own slot, a shield to the off hand and anything else to the main
        // hand. With no count typed, one item is given.
        assertTrue(said(output, "Gave minecraft:diamond_chestplate x1 to the nearest naked NPC (chest)."), output);
        assertTrue(said(output, "Gave minecraft:ender_pearl x16 to the nearest naked NPC (main hand)."), output);
        assertTrue(said(output, "Gave minecraft:shield x1 to the nearest naked NPC (off hand)."), output);
        // The plain naked NPC at 0 0 2 gets them, not the nearer red team naked one at 0 0 -2.
        String naked = entity(output, 2);
        assertTrue(naked.contains("playersnpcmod.tier.naked]"), naked);
        // Each give fills only its own slot, so all three items sit together on #2.
        assertTrue(naked.contains("mainhand=16x minecraft:ender_pearl offhand=minecraft:shield head=empty chest=minecraft:diamond_chestplate"), naked);
        String red = entity(output, 3);
        // #3 still has its summon loadout, which shows it received nothing.
        assertTrue(red.contains("mainhand=minecraft:wooden_sword offhand=minecraft:wooden_axe head=empty chest=empty"), red);
    }

    @Test
    void skinSetsTheSkinProfileOfTheNearestNpc() throws Exception {
        // The blue NPC is summoned after the move to 0 0 20, so it is the nearest when the skin is
        // set.
        String output = Host.run("/playernpc summon red iron", "tp 0 0 20", "/playernpc summon blue iron", "/playernpc skin Alex", "entities");
        assertTrue(said(output, "Set the nearest NPC's skin to Alex."), output);
        assertTrue(entity(output, 3).endsWith("skin=Alex"), output);
        // #2 keeps the default skin, so only one NPC changes.
        assertTrue(entity(output, 2).endsWith("skin=default"), output);
    }

    @Test
    void settingsAreSetSavedWithTheWorldAndLoadedAgain() throws Exception {
        // Both runs use this folder, so the second run reads what the first one saved.
        Path world = Host.newWorld();
        String first = Host.run(world, "/playernpc summon red iron", "/playernpc range set 4.5", "/playernpc cooldown disable",
                "/playernpc advanced-pvp enable", "/playernpc name visibility hide", "/playernpc loot disable", "/playernpc loot count 7",
                "/playernpc totem set 12", "/playernpc performance set 5", "/playernpc build-mode set archer-platform", "entities");
        // The disable reply still shows the default of 4 stacks, because the count only becomes 7
        // with the next command.
        for (String reply : List.of("NPC attack range: 4.5 blocks.", "Attack cooldown: off.", "Advanced PvP: on.", "NPC name tags: off.",
                "NPC loot drops: off, 4 stacks.", "NPC loot drops set to 7 stacks.", "OP NPC totems set to 12.",
                "NPC AI now runs every 5 ticks.", "Build mode set to Archer Platform.")) {
            assertTrue(said(first, reply), reply + "\n" + first);
        }
        // Hiding name tags also changes the NPC that was already spawned.
        assertTrue(entity(first, 2).contains("name=\"Kirmizi\" hidden"), first);

        // Only status queries come before the summon, so every status reply here reflects values
        // loaded from the world.
        String second = Host.run(world, "/playernpc range status", "/playernpc cooldown status", "/playernpc advanced-pvp status",
                "/playernpc name visibility status", "/playernpc loot status", "/playernpc totem status", "/playernpc performance status",
                "/playernpc build-mode status", "/playernpc summon blue gold", "entities", "/playernpc name visibility show",
                "/playernpc loot enable", "entities");
        // The last two replies come from the changes at the end of the run, and enabling loot
        // keeps the loaded count of 7.
        for (String reply : List.of("NPC attack range: 4.5 blocks.", "Attack cooldown is off.", "Advanced PvP is on.",
                "NPC name tags are off.", "NPC loot drops: off, 7 stacks.", "OP NPC totems: 12.", "NPC AI runs every 5 ticks.",
                "Build mode: Archer Platform.", "NPC name tags: on.", "NPC loot drops: on, 7 stacks.")) {
            assertTrue(said(second, reply), reply + "\n" + second);
        }
        // A new NPC takes the loaded setting; "show" then applies to the NPCs around.
        String beforeShow = second.substring(0, second.lastIndexOf("> /playernpc name visibility show"));
        assertTrue(entity(beforeShow, 2).contains("name=\"Mavi\" hidden"), second);
        // The full output ends with the second listing, taken after show.
        assertTrue(entity(second, 2).contains("name=\"Mavi\" shown"), second);
    }

    @Test
    void behaviorIsShownSetAndClearedOnTheNearestNpc() throws Exception {
        // Boss is set right after builder, so the second set must replace the first.
        String output = Host.run("/playernpc summon red iron", "/playernpc behavior status", "/playernpc behavior set builder",
                "/playernpc behavior set boss", "/playernpc behavior status", "entities", "/playernpc behavior clear", "/playernpc behavior status");
        assertTrue(said(output, "Kirmizi now uses the Builder behavior."), output);
        assertTrue(said(output, "Kirmizi now uses the Boss behavior."), output);
        assertTrue(said(output, "Cleared the behavior of Kirmizi."), output);
        String npc = entity(output, 2);
        // One behavior tag at a time.
        assertTrue(npc.contains("playersnpcmod.behavior.boss]") && !npc.contains("behavior.builder"), npc);
        // Host.lines keeps these replies in order: Default before any set, Boss after both sets,
        // and Default again after clear.
        assertEquals(List.of("[chat] Kirmizi uses the Default behavior.", "[chat] Kirmizi uses the Boss behavior.", "[chat] Kirmizi uses the Default behavior."),
                Host.lines(output, "[chat] Kirmizi uses the "), output);
    }

    @Test
    void commanderIsShownSetAndClearedOnTheNearestNpc() throws Exception {
        // Status is asked three times: before set, after set and after clear.
        String output = Host.run("/playernpc summon blue iron", "/playernpc commander status", "/playernpc commander set", "entities",
                "/playernpc commander status", "/playernpc commander clear", "/playernpc commander status");
        assertTrue(said(output, "Commander status of Mavi: off."), output);
        assertTrue(said(output, "Commander for Mavi: on."), output);
        assertTrue(said(output, "Commander status of Mavi: on."), output);
        assertTrue(said(output, "Commander for Mavi: off."), output);
        // The listing is taken while commander is on, so #2 carries the commander tag at that
        // point.
        assertTrue(entity(output, 2).contains("playersnpcmod.commander]"), output);
        assertEquals(List.of("[chat] Commander status of Mavi: off.", "[chat] Commander status of Mavi: on.", "[chat] Commander status of Mavi: off."),
                Host.lines(output, "[chat] Commander status of "), output);
    }

    @Test
    void aiCommandsReportAndChangeTheAiSettingsAndNeverEchoAKey() throws Exception {
        // The session takes each AI setting from its default through a change, and the OpenAI key
        // through set and clear.
        String output = Host.run("/playernpc ai status", "/playernpc ai mode status", "/playernpc ai model status", "/playernpc ai key status",
                "/playernpc ai enable", "/playernpc ai mode status", "/playernpc ai mode set claude", "/playernpc ai model set my-model v2",
                "/playernpc ai key openai set sk-test-4711", "/playernpc ai status", "/playernpc ai disable", "/playernpc ai mode status",
                "/playernpc ai key openai clear", "/playernpc ai key openai status");
        // The first status shows the defaults: control off, mode Vanilla, model gpt-5.4 and no
        // keys.
        assertTrue(said(output, "AI control: off, mode: Vanilla, model: gpt-5.4, OpenAI key: missing, Claude key: missing."), output);
        assertTrue(said(output, "AI mode: Vanilla."), output);
        assertTrue(said(output, "AI model: gpt-5.4."), output);
        assertTrue(said(output, "OpenAI API key: missing.") && said(output, "Claude API key: missing."), output);
        assertTrue(said(output, "NPC AI control: on."), output);
        // Enabling control alone turns the reported mode from Vanilla to Local.
        assertTrue(said(output, "AI mode: Local."), output);
        assertTrue(said(output, "AI mode set to Claude."), output);
        // The model name keeps its inner space, so the rest of the line is taken as one value.
        assertTrue(said(output, "AI model set to my-model v2."), output);
        assertTrue(said(output, "Set the openai API key."), output);
        // Status shows only whether each key is present or missing, never the key itself.
        assertTrue(said(output, "AI control: on, mode: Claude, model: my-model v2, OpenAI key: present, Claude key: missing."), output);
        assertTrue(said(output, "NPC AI control: off."), output);
        // Index 2 is the third mode status, the one after disable. It reports Vanilla even though
        // Claude was set.
        assertEquals("[chat] AI mode: Vanilla.", Host.lines(output, "[chat] AI mode: ").get(2), output);
        assertTrue(said(output, "Cleared the openai API key."), output);
        // Index 1 is the reply after clear; index 0 comes from the earlier key status, which
        // reports both keys.
        assertEquals("[chat] OpenAI API key: missing.", Host.lines(output, "[chat] OpenAI API key: ").get(1), output);
        // Only the echo of the typed line shows the key.
        assertEquals(1, output.split("sk-test-4711", -1).length - 1, output);
    }

    @Test
    void msgMakesTheNearestNpcAnswerInChat() throws Exception {
        // Kirmizi is the only NPC, so it answers both questions. Each question is echoed as a
        // Player line before the answer.
        String output = Host.run("/playernpc summon red iron", "/playernpc msg can you build a house", "/playernpc msg what is your plan");
        assertTrue(said(output, "Player: can you build a house"), output);
        // The two questions get different answers: the build question gets the capability line
        // with the current plan, and the plan question gets the combat line.
        assertTrue(said(output, "Kirmizi: I can build, scout, and fight. Right now my plan is observe."), output);
        assertTrue(said(output, "Player: what is your plan"), output);
        assertTrue(said(output, "Kirmizi: I read health, spacing, shield timing, and damage trades. If I get low, I retreat."), output);
    }

    @Test
    void randomSpawnsAreShownSetAndSpawnNearThePlayerOnTheirInterval() throws Exception {
        // A chance of 100 and an interval of 20, the lowest value the interval command accepts,
        // make the spawns fall on a fixed beat.
        String output = Host.run("gamemode creative", "/playernpc random status", "/playernpc random red iron status",
                "/playernpc random red iron chance 100", "/playernpc random red iron interval 20", "/playernpc random red iron enable",
                "/playernpc random red iron", "tick 40", "entities", "/playernpc random red iron disable", "tick 40", "entities");
        List<String> statuses = Host.lines(output, "[chat] Random spawns for ");
        // Tiers that were never changed report the defaults: chance 20 and every 6000 ticks.
        assertTrue(statuses.contains("[chat] Random spawns for Natural LT5 Crystal: off, chance 20 percent, every 6000 ticks."), output);
        // 111 battle tiers in "random status", then the two tier status lines and the two toggles.
        assertEquals(111 + 4, statuses.size(), output);
        assertTrue(said(output, "Random spawns for Red Iron: off, chance 20 percent, every 6000 ticks."), output);
        assertTrue(said(output, "Random spawn chance for Red Iron: 100 percent."), output);
        assertTrue(said(output, "Random spawn interval for Red Iron: 20 ticks."), output);
        assertTrue(said(output, "Random spawns for Red Iron: on."), output);
        assertTrue(said(output, "Random spawns for Red Iron: on, chance 100 percent, every 20 ticks."), output);
        assertTrue(said(output, "Random spawns for Red Iron: off."), output);
        // Cutting at disable makes the listing taken after the first 40 ticks the last one.
        String afterForty = output.substring(0, output.indexOf("> /playernpc random red iron disable"));
        List<String> spawned = Host.npcs(Host.lastEntities(afterForty));
        // Forty ticks at one spawn every 20 ticks gives two NPCs. The bare tier command only
        // printed its status.
        assertEquals(2, spawned.size(), output);
        for (String npc : spawned) {
            // Each spawn lands within 14 blocks of x 0, where the player stands.
            assertTrue(npc.contains("playersnpcmod.tier.red_iron") && Math.abs(Host.x(npc)) <= 14.0, npc);
        }
        // After disable, the next 40 ticks add no NPC, so the count stays at 2.
        assertEquals(2, Host.npcs(Host.lastEntities(output)).size(), output);
    }
}
