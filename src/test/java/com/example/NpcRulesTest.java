/*
 * Tests how AI replies in two HTTP formats are parsed, how summon words pick an NPC tier, and two
 * movement and block rules. runAgainst serves canned JSON from a local HttpServer, points the host
 * at it through a -D property, and runs the four targetless NPCs of NATURALS.
 * assertMovedOnlyWithADecision then works out which replies became decisions from which NPCs
 * moved. The other tests run plain scenes through Host.run and read entity and block lines.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** The rules under jobs 17-19: AI reply parsing and tier lookups. */
class NpcRulesTest {
    /** Four natural NPCs 6 blocks apart, at x = 0, 6, 12, 18 (ids #2-#5), with a creative player: none has a target. */
    private static final String[] NATURALS = {"gamemode creative", "/playernpc summon natural iron", "tp 6 0 0",
            "/playernpc summon natural chain", "tp 12 0 0", "/playernpc summon natural copper", "tp 18 0 0",
            "/playernpc summon natural netherite"};

    private static String entity(List<String> entities, int id) {
        return entities.stream().filter(line -> line.startsWith("[entity] #" + id + " ")).findFirst()
                .orElseThrow(() -> new AssertionError("No entity #" + id + " in " + entities));
    }

    /**
     * Serves the crafted reply whose tier name the request's prompt carries, runs the scene with
     * real-time ticks and returns the output.
     */
    private static String runAgainst(String path, String urlProperty, Map<String, String> replies, String... setup) throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // URL; a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            String request;
            try (InputStream body = exchange.getRequestBody()) {
                request = new String(body.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Each NPC's request carries its tier, so each NPC gets its own reply. The comma after
            // the name keeps a key from matching a longer tier name that starts with it. A request
            // that matches no key gets an empty object.
            String reply = replies.entrySet().stream().filter(entry -> request.contains("tier=" + entry.getKey() + ","))
                    .map(Map.Entry::getValue).findFirst().orElse("{}");
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is that of the encoded bytes, not of the string, so replies with
            // non-ASCII text are sent whole.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            // The key and mode commands run before the NPCs are summoned, so the mode is set
            // before any NPC exists.
            List<String> lines = new ArrayList<>(List.of(setup));
            lines.addAll(List.of(NATURALS));
            lines.addAll(List.of("tick 60", "entities"));
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
            // With standin.tickMillis at 50, tick 60 takes about 60 × 50 ms = 3 seconds of real
            // time, during which the replies can come back.
            return Host.run(List.of("-D" + urlProperty + "=" + url, "-Dstandin.tickMillis=50"), Host.newWorld(), lines.toArray(String[]::new));
        } finally {
            // The finally block stops the server without delay whether or not the run throws,
            // which frees the port.
            server.stop(0);
        }
    }

    /**
     * Without a target, EXPLORE walks every tick and CHASE (the action a decision without one
     * gets) wanders every 20 ticks, while no decision falls back to BUILD_HOUSE, which stands
     * still until a build is due.
     */
    private static void assertMovedOnlyWithADecision(String output) {
        List<String> entities = Host.lastEntities(output);
        assertTrue(!entity(entities, 2).contains("pos=(0.00, 0.00, 2.00)"), "EXPLORE moves\n" + output);
        assertTrue(!entity(entities, 3).contains("pos=(6.00, 0.00, 2.00)"), "CHASE wanders\n" + output);
        assertTrue(entity(entities, 4).contains("pos=(12.00, 0.00, 2.00)"), "no decision stands\n" + output);
        assertTrue(entity(entities, 5).contains("pos=(18.00, 0.00, 2.00)"), "no decision stands\n" + output);
    }

    /**
     * Puts the content parts in a message that follows a reasoning item, so a parser that read
     * only the first output item would find no text.
     */
    private static String openAi(String... content) {
        return "{\"output\":[{\"type\":\"reasoning\",\"summary\":[]},{\"type\":\"message\",\"role\":\"assistant\",\"content\":["
                + String.join(",", content) + "]}]}";
    }

    private static String claude(String... content) {
        return "{\"type\":\"message\",\"role\":\"assistant\",\"content\":[" + String.join(",", content) + "]}";
    }

    @Test
    void openAiRepliesAreParsedFromTheirOutputText() throws Exception {
        // Iron's reply has JSON with action "explore" inside prose, so that NPC moves. Chain's
        // JSON has no action, so it gets CHASE and wanders. Copper's reply has no JSON, and
        // netherite's JSON sits in a refusal part rather than output_text, so neither gets a
        // decision and both stand.
        String output = runAgainst("/v1/responses", "playersnpcmod.openai.url", Map.of(
                "natural_iron", openAi("{\"type\":\"output_text\",\"text\":\"Sure! {\\\"action\\\":\\\"explore\\\",\\\"sprint\\\":false} Have fun.\"}"),
                "natural_chain", openAi("{\"type\":\"output_text\",\"text\":\"{\\\"sprint\\\":false,\\\"reason\\\":\\\"none\\\"}\"}"),
                "natural_copper", openAi("{\"type\":\"output_text\",\"text\":\"I would rather not decide.\"}"),
                "natural_netherite", openAi("{\"type\":\"refusal\",\"refusal\":\"{\\\"action\\\":\\\"EXPLORE\\\"}\"}")),
                "/playernpc ai key openai set test-key", "/playernpc ai mode set openai");
        assertTrue(output.contains("[chat] AI mode set to OpenAI."), output);
        assertMovedOnlyWithADecision(output);
    }

    @Test
    void claudeRepliesAreParsedFromTheFirstTextWithJson() throws Exception {
        // Iron's first text has no JSON, so its decision ("Explore", in mixed case) comes from the
        // second text. Chain's JSON lacks an action and gets CHASE. Copper's text has no JSON, and
        // netherite's action is in a tool_use block rather than text, so those two stand.
        String output = runAgainst("/v1/messages", "playersnpcmod.claude.url", Map.of(
                "natural_iron", claude("{\"type\":\"text\",\"text\":\"Let me think.\"}",
                        "{\"type\":\"text\",\"text\":\"Decision: {\\\"action\\\":\\\"Explore\\\"} done\"}"),
                "natural_chain", claude("{\"type\":\"text\",\"text\":\"{\\\"reason\\\":\\\"just because\\\"}\"}"),
                "natural_copper", claude("{\"type\":\"text\",\"text\":\"No decision today.\"}"),
                "natural_netherite", claude("{\"type\":\"tool_use\",\"id\":\"toolu_1\",\"name\":\"decide\",\"input\":{\"action\":\"EXPLORE\"}}")),
                "/playernpc ai key claude set test-key", "/playernpc ai mode set claude");
        assertTrue(output.contains("[chat] AI mode set to Claude."), output);
        assertMovedOnlyWithADecision(output);
    }

    @Test
    void teamFamilyWeaponAndCrystalWordsResolveToTheirTier() throws Exception {
        // The NPCs are summoned in this order: #2 natural copper archer, #3 red naked, #4 blue lt1
        // crystal.
        String output = Host.run("/playernpc summon natural copper_archer", "/playernpc summon red naked",
                "/playernpc summon blue lt1_crystal", "entities");
        assertTrue(output.contains("[chat] Spawned Natural Copper Archer NPC."), output);
        assertTrue(output.contains("[chat] Spawned Blue LT1 Crystal NPC."), output);
        List<String> entities = Host.lastEntities(output);
        String archer = entity(entities, 2);
        assertTrue(archer.contains("name=\"Natural\"") && archer.contains("playersnpcmod.faction.natural")
                && archer.contains("playersnpcmod.tier.natural_copper_archer") && archer.contains("playersnpcmod.army.rear"), archer);
        assertTrue(archer.contains("mainhand=minecraft:bow[minecraft:power 2, minecraft:unbreaking 1] offhand=minecraft:copper_axe")
                && archer.contains("head=minecraft:copper_helmet") && archer.contains("feet=minecraft:copper_boots"), archer);
        String naked = entity(entities, 3);
        assertTrue(naked.contains("name=\"Kirmizi\"") && naked.contains("mainhand=minecraft:wooden_sword")
                && naked.contains("head=empty chest=empty legs=empty feet=empty"), naked);
        // "lt1" is not "ht1": the name carries the crystal tier and the totems the NPC holds.
        String crystal = entity(entities, 4);
        assertTrue(crystal.contains("name=\"Mavi LT1 [10 Totem]\"") && crystal.contains("playersnpcmod.tier.blue_lt1_crystal")
                && crystal.contains("mainhand=minecraft:end_crystal offhand=10x minecraft:totem_of_undying")
                && crystal.contains("legs=minecraft:netherite_leggings[minecraft:blast_protection 4"), crystal);
    }

    @Test
    void aRetreatingNpcBacksAwayFromItsTarget() throws Exception {
        // The defensive preset retreats from a near target that it need not press (a zombie two blocks on).
        String output = Host.run("gamemode creative", "/playernpc summon red iron", "/playernpc behavior set defensive",
                "summon zombie 0 0 4", "tick 10", "entities");
        String npc = entity(Host.lastEntities(output), 2);
        // The zombie spawns at (0, 0, 4), two blocks from the NPC at (0, 0, 2). The distance is
        // measured to that spawn point, so more than 2.5 means the NPC moved away from it.
        assertTrue(Math.hypot(Host.x(npc), Host.z(npc) - 4.0) > 2.5, output);
    }

    @Test
    void anchorsAndRescueWaterLeaveTheGroundAsItWas() throws Exception {
        // Anchors may be placed once 600 ticks have passed; this one goes on the ground, not into it.
        String crystal = Host.run("tick 600", "/playernpc summon red ht1_crystal", "tick 1", "blocks", "tick 3", "blocks");
        // The NPC spawns at (0, 0, 2). The anchor at (-1, 0, -1) may show in either blocks
        // listing, after 1 tick or after 4.
        assertTrue(crystal.contains("[block] minecraft:respawn_anchor at -1 0 -1"), crystal);
        assertTrue(!crystal.contains("minecraft:air at"), crystal);
        // Two OP NPCs trap each other in lava; each keeps at most its one pending water.
        String op = Host.run("gamemode creative", "/playernpc summon red op", "tp 0 0 8", "/playernpc summon blue op", "tp 0 0 -30",
                "tick 200", "blocks");
        // Allowing at most two water lines in the one blocks listing gives one pending water per
        // NPC.
        assertTrue(Host.lines(op, "[block] minecraft:water").size() <= 2, op);
    }
}
