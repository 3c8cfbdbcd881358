/*
 * Plays scenes for summoner items, archers, OP NPCs, faction fights, commanders, roaming and
 * building, and the local AI, each through Host.run. It then checks the log's use, entity, block
 * and chat lines. The assertions take the player as entity #1 and later spawns as #2, #3 and so on
 * in order. They also expect a summoned NPC at the player's position plus 2 on z. The entity
 * helper picks one entity line by id, and distance measures between two such lines on the ground
 * plane.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 6 (summoner items), 17 (the AI tick), 18 (free roam and building) and 19 (LOCAL mode). */
class NpcJobsTest {
    /**
     * The space after the id keeps #2 from also matching #20; a missing id fails with the whole
     * listing.
     */
    private static String entity(List<String> entities, int id) {
        return entities.stream().filter(line -> line.startsWith("[entity] #" + id + " ")).findFirst()
                .orElseThrow(() -> new AssertionError("No entity #" + id + " in " + entities));
    }

    /**
     * y is ignored; e.g. a player at (0, 0, 14) and an NPC at (0, 0, 2) are 12 apart.
     */
    private static double distance(String a, String b) {
        return Math.hypot(Host.x(a) - Host.x(b), Host.z(a) - Host.z(b));
    }

    private static long count(List<String> lines, String text) {
        return lines.stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void summonerItemsSpawnTheirTierTheConfiguredDraftOrARandomTier() throws Exception {
        // Five uses happen: blue-gold summoners in survival then creative (#2, #3), the configured
        // summoner on the block at (3, -1, 3) (#4), the same summoner again after selecting the
        // knight profile (#5), and the random summoner (#6). The three "player" dumps follow the
        // first, second and fourth use.
        String output = Host.run(
                "give playersnpcmod:blue_gold_summon 2", "use", "player", "gamemode creative", "use", "player", "gamemode survival",
                "/playernpc configurable edit", "put 0 diamond_sword", "press Save", "close",
                "give playersnpcmod:configured_summon 2", "use on 3 -1 3",
                "/playernpc profile save knight", "/playernpc configurable reset", "/playernpc profile select knight", "use", "player",
                "give playersnpcmod:random_summoner", "use", "entities");
        assertEquals(5, Host.lines(output, "[use] ").stream().filter(line -> line.endsWith(": SUCCESS")).count(), output);
        List<String> players = Host.lines(output, "[entity] #1 minecraft:player");
        // Survival uses one of the two, creative none; the last configured summoner is used up.
        assertTrue(players.get(0).contains("mainhand=playersnpcmod:blue_gold_summon offhand"), players.get(0));
        assertTrue(players.get(1).contains("mainhand=playersnpcmod:blue_gold_summon offhand"), players.get(1));
        assertTrue(players.get(2).contains("mainhand=empty"), players.get(2));

        List<String> entities = Host.lastEntities(output);
        for (int id : new int[] {2, 3}) {
            String npc = entity(entities, id);
            assertTrue(npc.contains("playersnpcmod.tier.blue_gold") && npc.contains("pos=(0.00, 0.00, 2.00)")
                    && npc.contains("mainhand=minecraft:golden_sword") && npc.contains("head=minecraft:golden_helmet"), npc);
        }
        // The template (a diamond sword on red naked) on top of the clicked block.
        String template = entity(entities, 4);
        // Clicking the block at (3, -1, 3) puts the NPC at its top centre: x and z are 3 + 0.5,
        // and y is -1 + 1 = 0.
        assertTrue(template.contains("playersnpcmod.tier.red_naked") && template.contains("pos=(3.50, 0.00, 3.50)")
                && template.contains("mainhand=minecraft:diamond_sword"), template);
        // The selected profile wins over the template, which was reset to an empty hand.
        String profile = entity(entities, 5);
        assertTrue(profile.contains("pos=(0.00, 0.00, 2.00)") && profile.contains("mainhand=minecraft:diamond_sword"), profile);
        String random = entity(entities, 6);
        // The random summoner may pick any of the three factions; a non-empty main hand shows the
        // tier's gear was applied.
        assertTrue(random.matches(".*playersnpcmod\\.tier\\.(red|blue|natural)_.*") && random.contains("playersnpcmod.npc")
                && !random.contains("mainhand=empty"), random);
    }

    @Test
    void anArcherHurtsThePlayerFromRange() throws Exception {
        // The NPC starts at (0, 0, 2) and the player 12 blocks off at (0, 0, 14). Twelve rounds of
        // 5 ticks give 60 ticks, with a listing after each so that an arrow in flight can show up.
        List<String> lines = new ArrayList<>(List.of("/playernpc summon red iron_archer", "tp 0 0 14"));
        for (int i = 0; i < 12; i++) {
            lines.addAll(List.of("tick 5", "entities"));
        }
        String output = Host.run(lines.toArray(String[]::new));
        assertTrue(output.contains("minecraft:arrow"), output);
        List<String> entities = Host.lastEntities(output);
        String player = entity(entities, 1);
        assertTrue(Host.health(player) < 20.0, player);
        assertTrue(distance(player, entity(entities, 2)) > 6.0, String.join("\n", entities));
    }

    @Test
    void anOpNpcPearlsToAFarTargetAndTrapsANearOne() throws Exception {
        // The player stands 20 blocks off at (0, 0, 22), and the pearl may appear anywhere in the
        // log. After 42 ticks the traps must lie near the player: x -2 to 2, y 0 or 1, z 20 to 24.
        String output = Host.run("/playernpc summon red op", "tp 0 0 22", "tick 2", "entities", "tick 40", "blocks");
        assertTrue(output.contains("minecraft:ender_pearl"), output);
        List<String> traps = Host.lines(output, "[block] ").stream()
                .filter(line -> line.matches("\\[block\\] minecraft:(lava|cobweb) at -?[0-2] [0-1] 2[0-4]")).toList();
        assertTrue(!traps.isEmpty(), output);
    }

    @Test
    void redAndBlueNpcsFightEachOther() throws Exception {
        // The red NPC spawns at (0, 0, 2) and the blue at (0, 0, 12), 10 blocks apart. The
        // creative player then moves to z -20 and must keep its full 20 health.
        String output = Host.run("gamemode creative", "/playernpc summon red iron", "tp 0 0 10", "/playernpc summon blue iron",
                "tp 0 0 -20", "tick 60", "entities");
        List<String> entities = Host.lastEntities(output);
        assertTrue(Host.health(entity(entities, 2)) < 20.0, output);
        assertTrue(Host.health(entity(entities, 3)) < 20.0, output);
        assertEquals(20.0, Host.health(entity(entities, 1)), output);
    }

    @Test
    void followersOfACommanderSteerTowardIt() throws Exception {
        // The same scene twice (same seed), once with the first NPC made commander. The commander
        // stands far to the left of the follower's straight path to the player.
        String[] scene = {"tp -16 0 8", "/playernpc summon red iron", null, "tp 0 0 -2", "/playernpc summon red iron",
                "tp 0 0 22", "tick 20", "entities"};
        scene[2] = "/playernpc commander set";
        String led = Host.run(scene);
        scene[2] = "/playernpc commander status";
        String alone = Host.run(scene);
        assertTrue(led.contains("[chat] Commander for Kirmizi: on."), led);
        assertTrue(alone.contains("[chat] Commander status of Kirmizi: off."), alone);
        String ledFollower = entity(Host.lastEntities(led), 3);
        String aloneFollower = entity(Host.lastEntities(alone), 3);
        // The led follower must end over half a block further toward negative x and nearer the
        // commander.
        assertTrue(Host.x(ledFollower) < Host.x(aloneFollower) - 0.5, ledFollower + "\n" + aloneFollower);
        assertTrue(distance(ledFollower, entity(Host.lastEntities(led), 2))
                < distance(aloneFollower, entity(Host.lastEntities(alone), 2)), led + alone);
    }

    @Test
    void anIdleNpcExploresAndABuilderBuildsTheModesStructure() throws Exception {
        // The builder (#2) spawns at (0, 0, 2) and the explorer (#3) at (30, 0, 2). The explorer
        // is killed after the listing, so any later blocks come from the builder. The first blocks
        // command runs after 200 + 999 = 1199 ticks, the second after 4199.
        String output = Host.run("/playernpc build-mode set tower", "/playernpc summon red iron", "/playernpc behavior set builder",
                "tp 30 0 0", "/playernpc summon red iron", "gamemode creative", "tick 200", "entities", "kill 3",
                "tick 999", "blocks", "tick 3000", "blocks");
        assertTrue(output.contains("[chat] Build mode set to Tower."), output);
        assertTrue(output.contains("[chat] Kirmizi now uses the Builder behavior."), output);
        String explorer = entity(Host.lastEntities(output), 3);
        assertTrue(Math.hypot(Host.x(explorer) - 30.0, Host.z(explorer) - 2.0) > 0.2, explorer);

        // Splitting at the two blocks commands leaves the first listing in parts[1] and the second
        // in parts[2].
        String[] parts = output.split("> blocks");
        assertEquals(0, Host.lines(parts[1], "[block] ").size(), "no build before 1200 ticks\n" + parts[1]);
        List<String> blocks = Host.lines(parts[2], "[block] ");
        assertTrue(!blocks.isEmpty(), "a build by 3600 ticks (and a walk)\n" + parts[2]);
        assertTrue(blocks.stream().allMatch(line -> line.matches("\\[block\\] minecraft:(oak_planks|oak_fence|cobblestone|stone_bricks) .*")),
                parts[2]);
    }

    @Test
    void theLocalMindDecidesAndSpeaks() throws Exception {
        // For the first 85 ticks the player is in creative and the NPC stands at (0, 0, 2). Then
        // the survival player moves 12 blocks off to (0, 0, -10) for 60 ticks. After that the NPC
        // must be within 4 blocks and must have hurt the player.
        String output = Host.run("/playernpc ai enable", "/playernpc summon red iron", "gamemode creative", "tick 85", "entities",
                "gamemode survival", "tp 0 0 -10", "tick 60", "entities");
        assertTrue(output.contains("[chat] NPC AI control: on."), output);
        assertTrue(output.contains("[chat] Kirmizi: No target. I'm scouting, clearing the path, and getting ready to build."), output);
        // With no build due, it roams rather than stand where it spawned.
        assertTrue(!Host.lines(output, "[entity] #2 ").get(0).contains("pos=(0.00, 0.00, 2.00)"), output);
        assertTrue(output.contains("[chat] Kirmizi: I need to close the gap and stop giving you room."), output);
        List<String> entities = Host.lastEntities(output);
        String player = entity(entities, 1);
        assertTrue(Host.health(player) < 20.0, output);
        assertTrue(distance(player, entity(entities, 2)) < 4.0, output);
    }
}
