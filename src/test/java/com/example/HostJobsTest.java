/*
 * Runs scripted sessions through Host.run, which takes command lines and returns the host's text
 * log, and checks that log with substring matches. Each test starts a fresh run except the
 * settings test. That test passes the same world folder to two runs, so the second can only pass
 * if the first saved its settings. Host.lines, Host.lastEntities and Host.npcs pick lines out of
 * the log, and Host.x and Host.health read numbers from one entity line.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The jobs the host issue names: loading, summon, a saved setting, the AI tick and death loot. */
class HostJobsTest {
    @Test
    void loadingRegistersItemsTabCommandsMenusAndScreens() throws Exception {
        // The balance GUI, control and spawn commands each open a screen, hence the three
        // "[screen] opened" lines asserted below.
        String output = Host.run("tab playersnpcmod:npc_menu", "/playernpc balance gui", "/playernpc control", "/playernpc spawn");
        assertTrue(output.contains("playersnpcmod loaded"), output);
        // The configured and random summoners, then one summoner per battle tier.
        assertTrue(output.contains("[tab] Player NPCs (icon minecraft:player_head): 113 items"), output);
        assertTrue(output.contains("[tab] playersnpcmod:configured_summon"), output);
        assertTrue(output.contains("[tab] playersnpcmod:natural_lt5_crystal_summon"), output);
        assertEquals(3, Host.lines(output, "[screen] opened").size(), output);
    }

    @Test
    void summonPutsATaggedEquippedNpcTwoBlocksAhead() throws Exception {
        String output = Host.run("/playernpc summon blue iron_archer", "/playernpc summon red op_mace skin Alex", "entities");
        assertTrue(output.contains("[chat] Spawned Blue Iron Archer NPC."), output);
        assertTrue(output.contains("[chat] Spawned Red OP Mace NPC with skin Alex."), output);
        // Host.npcs keeps only the NPC lines, and the indexes below take them in summon order: the
        // archer first, the mace second.
        List<String> npcs = Host.npcs(Host.lastEntities(output));
        assertEquals(2, npcs.size(), output);
        String archer = npcs.get(0);
        assertTrue(archer.contains("name=\"Mavi\" shown"), archer);
        assertTrue(archer.contains("playersnpcmod.tier.blue_iron_archer") && archer.contains("playersnpcmod.faction.blue"), archer);
        // Summon places the NPC two blocks along z from the player, who is still at the origin
        // here, giving (0, 0, 2).
        assertTrue(archer.contains("pos=(0.00, 0.00, 2.00)"), archer);
        // Only "bow[" is matched, so any enchantment list on the bow passes.
        assertTrue(archer.contains("mainhand=minecraft:bow[") && archer.contains("head=minecraft:iron_helmet") && archer.contains("feet=minecraft:iron_boots"), archer);
        String mace = npcs.get(1);
        assertTrue(mace.contains("mainhand=minecraft:mace[minecraft:wind_burst 3, minecraft:unbreaking 3]"), mace);
        assertTrue(mace.contains("chest=minecraft:netherite_chestplate[minecraft:protection 4, minecraft:unbreaking 3]"), mace);
        assertTrue(mace.contains("skin=Alex"), mace);
    }

    @Test
    void aSettingIsSavedWithTheWorldAndARangeAboveItsBoundIsRejected() throws Exception {
        Path world = Host.newWorld();
        String first = Host.run(world, "/playernpc difficulty set hard", "/playernpc range set 9");
        assertTrue(first.contains("[chat] NPC difficulty set to Hard."), first);
        assertTrue(first.contains("[chat] 9 is above the maximum 8.0"), first);
        String second = Host.run(world, "/playernpc difficulty status", "/playernpc range status");
        assertTrue(second.contains("[chat] NPC difficulty: Hard"), second);
        // 2.6 is still in force because the rejected 9 changed nothing; Hard survives only through
        // the saved world.
        assertTrue(second.contains("[chat] NPC attack range: 2.6 blocks."), second);
    }

    @Test
    void anNpcChasesAndHitsASurvivalPlayer() throws Exception {
        // After tp 8 0 0 the NPC at (0, 0, 2) is about 8.2 blocks from the player (the root of 64
        // + 4). So x above 4 shows it covered ground, and health under 20 shows a hit landed.
        String output = Host.run("/playernpc summon red iron", "tp 8 0 0", "tick 100", "entities");
        List<String> entities = Host.lastEntities(output);
        String npc = Host.npcs(entities).get(0);
        String player = entities.stream().filter(line -> line.contains("minecraft:player")).findFirst().orElseThrow();
        assertTrue(Host.x(npc) > 4.0, npc);
        assertTrue(Host.health(player) < 20.0, player);
    }

    @Test
    void aDeadNpcScattersLootPerTheLootSetting() throws Exception {
        // The player is #1 and the NPC #2, so kill 2 kills the NPC between the two listings.
        String output = Host.run("/playernpc summon natural gold", "entities", "kill 2", "entities");
        assertTrue(output.contains("#2 minecraft:mannequin"), output);
        List<String> after = Host.lastEntities(output);
        assertEquals(0, Host.npcs(after).size(), output);
        // The space after minecraft:item keeps ids such as minecraft:item_frame out of the count.
        assertEquals(4, after.stream().filter(line -> line.contains("minecraft:item ")).count(), output);

        String disabled = Host.run("/playernpc loot disable", "/playernpc summon natural gold", "kill 2", "entities");
        assertTrue(disabled.contains("[chat] Killed Natural"), disabled);
        assertEquals(0, Host.lastEntities(disabled).stream().filter(line -> line.contains("minecraft:item ")).count(), disabled);
    }
}
