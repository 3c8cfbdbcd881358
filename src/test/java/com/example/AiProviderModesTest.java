package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.provider.AiProviderServer;

/**
 * OPENAI and CLAUDE modes against the stand-in provider: with a key the NPC's free-roam decisions
 * come from the provider (it answers EXPLORE while no build anchor is set, so the NPC walks off);
 * without one no request is sent and the NPC keeps still until a build is due.
 */
class AiProviderModesTest {
    private AiProviderServer provider;

    @BeforeEach
    void startProvider() throws Exception {
        provider = AiProviderServer.start(0);
    }

    @AfterEach
    void stopProvider() {
        provider.stop();
    }

    private String run(String mode, boolean withKey) throws Exception {
        List<String> settings = List.of("-Dstandin.tickMillis=50",
                "-Dplayersnpcmod.openai.url=http://127.0.0.1:" + provider.port() + "/v1/responses",
                "-Dplayersnpcmod.claude.url=http://127.0.0.1:" + provider.port() + "/v1/messages");
        return Host.run(settings, Host.newWorld(), withKey ? "/playernpc ai key " + mode + " set test-key" : "/playernpc ai status",
                "/playernpc ai enable", "/playernpc ai mode set " + mode, "gamemode creative", "/playernpc summon red iron", "tick 30", "entities");
    }

    @ParameterizedTest
    @CsvSource({"openai, /v1/responses", "claude, /v1/messages"})
    void theNpcActsOnTheProvidersDecisionsOnlyWithAKey(String mode, String path) throws Exception {
        String output = run(mode, true);
        assertTrue(provider.requests().stream().anyMatch(line -> line.startsWith("POST " + path + " key=test-key") && line.endsWith("action=EXPLORE")), provider.requests() + output);
        assertNotEquals("pos=(0.00, 0.00, 2.00)", position(output), output);

        int answered = provider.requests().size();
        String withoutKey = run(mode, false);
        assertEquals(answered, provider.requests().size(), withoutKey);
        assertEquals("pos=(0.00, 0.00, 2.00)", position(withoutKey), withoutKey);
    }

    private static String position(String output) {
        String npc = Host.npcs(Host.lastEntities(output)).get(0);
        return npc.substring(npc.indexOf("pos="), npc.indexOf(")", npc.indexOf("pos=")) + 1);
    }
}
