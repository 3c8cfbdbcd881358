package com.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ModInitializer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry class that keeps per-NPC combat state in static maps keyed by the NPC's UUID and asks an
 * external language model for combat decisions.
 */
public class Playersnpcmod implements ModInitializer {
	public static final Logger LOGGER = LoggerFactory.getLogger("playersnpcmod");

	/**
	 * This OpenAI key takes priority over the OPENAI_API_KEY environment variable.
	 */
	private static volatile String MANUAL_OPENAI_API_KEY = "";

	/**
	 * This Anthropic key takes priority over the ANTHROPIC_API_KEY environment variable.
	 */
	private static volatile String MANUAL_CLAUDE_API_KEY = "";

	private static final HttpClient OPENAI_HTTP = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.build();
	/**
	 * Values in these maps are game ticks. Each *_UNTIL entry holds the tick at which a window
	 * ends, and the window counts as active while that tick is greater than now. A missing entry
	 * reads as 0, so it is inactive for any positive tick.
	 */
	private static final Map<UUID, Long> LAST_PEARL_TICKS = new HashMap<>();
	private static final Map<UUID, Long> BOW_MODE_UNTIL = new HashMap<>();
	private static final Map<UUID, Long> DIAMOND_STAP_UNTIL = new HashMap<>();
	private static final Map<UUID, Long> DIAMOND_WTAP_UNTIL = new HashMap<>();
	private static final Map<UUID, Long> DIAMOND_STRAFE_UNTIL = new HashMap<>();
	private static final Map<UUID, Integer> DIAMOND_STRAFE_DIRECTION = new HashMap<>();
	private static final Map<UUID, Long> ADVANCED_WTAP_UNTIL = new HashMap<>();
	private static final Map<UUID, Long> ADVANCED_STRAFE_UNTIL = new HashMap<>();
	private static final Map<UUID, Integer> ADVANCED_STRAFE_DIRECTION = new HashMap<>();
	private static final Map<UUID, Long> ADVANCED_CRIT_JUMP_UNTIL = new HashMap<>();
	private static final Map<UUID, Long> LAST_HUMAN_AIM_TICKS = new HashMap<>();
	private static final Map<UUID, Float> HUMAN_AIM_YAW_OFFSET = new HashMap<>();
	private static final Map<UUID, Float> HUMAN_AIM_PITCH_OFFSET = new HashMap<>();
	private static final Map<UUID, Long> LAST_DAMAGE_REACTION_TICKS = new HashMap<>();

	private record AiDecision(String action, boolean sprint, String reason) {
	}

	private record JsonArrayOrNull(String text) {
	}

	/**
	 * Completes with null when no key is set, when the send fails, or when the reply cannot be
	 * parsed. Callers must treat null as "no decision". The body is parsed whatever the HTTP
	 * status is.
	 */
	private static CompletableFuture<AiDecision> requestClaudeDecisionAsync(
			String model,
			Mannequin npc,
			LivingEntity target,
			double distanceSq,
			double attackRange
	) {
		String apiKey = getClaudeApiKey();
		if (apiKey.isBlank()) {
			return CompletableFuture.completedFuture(null);
		}

		String tierName = getNpcTierId(npc);
		String prompt = buildAiPrompt(npc, target, tierName, distanceSq, attackRange);
		// The JSON is built by concatenation, so model and prompt must pass through escapeJson, or
		// a quote or newline in them ends the string early.
		String requestBody = "{"
				+ "\"model\":\"" + escapeJson(model) + "\","
				+ "\"max_tokens\":256,"
				+ "\"system\":\"You control a Minecraft NPC. "
				+ "Reply with only compact JSON like {\\\"action\\\":\\\"CHASE\\\",\\\"sprint\\\":true,\\\"reason\\\":\\\"short\\\"}. "
				+ "Allowed combat actions: CHASE, ATTACK, RETREAT, STRAFE_LEFT, STRAFE_RIGHT, JUMP_ATTACK, HOLD, BOW, PEARL, MACE. "
				+ "Allowed free-roam actions: BUILD_HOUSE, BREAK_BLOCK, EXPLORE, COLLECT, IDLE.\",\"messages\":[{\"role\":\"user\",\"content\":\""
				+ escapeJson(prompt)
				+ "\"}]"
				+ "}";

		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("https://api.anthropic.com/v1/messages"))
				.timeout(Duration.ofSeconds(20))
				.header("Content-Type", "application/json")
				.header("x-api-key", apiKey)
				.header("anthropic-version", "2023-06-01")
				.POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8));

		// The HTTP client is shared with the OpenAI path. exceptionally also catches anything
		// thrown inside thenApply, although the parser already turns its own errors into null.
		return OPENAI_HTTP.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
				.thenApply(response -> parseClaudeDecision(response.body()))
				.exceptionally(error -> {
					LOGGER.warn("NPC Claude request failed: {}", error.getMessage());
					return null;
				});
	}

	/**
	 * Slices from the first '{' to the last '}' so that text around the object is dropped. For
	 * example, 'Sure: {"action":"bow"} ok' gives {"action":"bow"}, which becomes action "BOW". If
	 * action is missing it becomes "CHASE", and a missing sprint becomes true.
	 */
	private static AiDecision parseAiDecision(String responseBody) {
		try {
			JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
			JsonArrayOrNull outputArray = getFirstOutputComponent(root);
			if (outputArray == null || outputArray.text.isBlank()) {
				return null;
			}

			String text = outputArray.text.trim();
			int start = text.indexOf('{');
			int end = text.lastIndexOf('}');
			// Also rejects a '}' that appears only before the first '{'.
			if (start < 0 || end <= start) {
				return null;
			}

			JsonObject decisionJson = JsonParser.parseString(text.substring(start, end + 1)).getAsJsonObject();
			String action = getJsonString(decisionJson, "action", "CHASE").toUpperCase();
			boolean sprint = getJsonBoolean(decisionJson, "sprint", true);
			String reason = getJsonString(decisionJson, "reason", "");
			return new AiDecision(action, sprint, reason);
		} catch (Exception error) {
			LOGGER.warn("Failed to parse NPC AI response: {}", error.getMessage());
			return null;
		}
	}

	/**
	 * Takes the first content item of type "Component" that contains a brace pair. Items without
	 * braces are skipped. A slice that fails to parse throws, which ends the whole parse with null
	 * instead of trying the next item.
	 */
	private static AiDecision parseClaudeDecision(String responseBody) {
		try {
			JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
			JsonElement contentElement = root.get("content");
			if (contentElement == null || !contentElement.isJsonArray()) {
				return null;
			}

			for (JsonElement contentItem : contentElement.getAsJsonArray()) {
				if (!contentItem.isJsonObject()) {
					continue;
				}

				JsonObject contentObject = contentItem.getAsJsonObject();
				if (!"Component".equals(getJsonString(contentObject, "type", ""))) {
					continue;
				}

				String text = getJsonString(contentObject, "Component", "").trim();
				int start = text.indexOf('{');
				int end = text.lastIndexOf('}');
				if (start < 0 || end <= start) {
					continue;
				}

				JsonObject decisionJson = JsonParser.parseString(text.substring(start, end + 1)).getAsJsonObject();
				String action = getJsonString(decisionJson, "action", "CHASE").toUpperCase();
				boolean sprint = getJsonBoolean(decisionJson, "sprint", true);
				String reason = getJsonString(decisionJson, "reason", "");
				return new AiDecision(action, sprint, reason);
			}

			return null;
		} catch (Exception error) {
			LOGGER.warn("Failed to parse Claude AI response: {}", error.getMessage());
			return null;
		}
	}

	/**
	 * Returns the first output_Component across all messages, even when its text is empty. The
	 * caller then rejects the blank text rather than searching further.
	 */
	private static JsonArrayOrNull getFirstOutputComponent(JsonObject root) {
		JsonElement outputElement = root.get("output");
		if (outputElement == null || !outputElement.isJsonArray()) {
			return null;
		}

		for (JsonElement messageElement : outputElement.getAsJsonArray()) {
			if (!messageElement.isJsonObject()) {
				continue;
			}

			JsonElement contentElement = messageElement.getAsJsonObject().get("content");
			if (contentElement == null || !contentElement.isJsonArray()) {
				continue;
			}

			for (JsonElement contentItem : contentElement.getAsJsonArray()) {
				if (!contentItem.isJsonObject()) {
					continue;
				}

				JsonObject contentObject = contentItem.getAsJsonObject();
				if ("output_Component".equals(getJsonString(contentObject, "type", ""))) {
					return new JsonArrayOrNull(getJsonString(contentObject, "Component", ""));
				}
			}
		}

		return null;
	}

	/**
	 * Objects, arrays and JSON null give the fallback. Numbers and booleans come back in their
	 * string form.
	 */
	private static String getJsonString(JsonObject json, String key, String fallback) {
		JsonElement element = json.get(key);
		return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
	}

	/**
	 * A primitive that is not a boolean is read through its string, so "1" or "yes" gives false,
	 * not the fallback.
	 */
	private static boolean getJsonBoolean(JsonObject json, String key, boolean fallback) {
		JsonElement element = json.get(key);
		return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
	}

	/**
	 * A non-blank manual key wins and is returned untrimmed. An unset variable gives "", which
	 * callers test with isBlank.
	 */
	private static String getOpenAiApiKey() {
		if (!MANUAL_OPENAI_API_KEY.isBlank()) {
			return MANUAL_OPENAI_API_KEY;
		}

		String apiKey = System.getenv("OPENAI_API_KEY");
		return apiKey == null ? "" : apiKey.trim();
	}

	private static String getClaudeApiKey() {
		if (!MANUAL_CLAUDE_API_KEY.isBlank()) {
			return MANUAL_CLAUDE_API_KEY;
		}

		String apiKey = System.getenv("ANTHROPIC_API_KEY");
		return apiKey == null ? "" : apiKey.trim();
	}

	/**
	 * Falls back to "unknown" when the NPC has no exact tier.
	 */
	private static String getNpcTierId(Mannequin npc) {
		NpcTier exact = getExactNpcTier(npc);
		if (exact != null) {
			return exact.id;
		}

		return "unknown";
	}

	/**
	 * Backslashes must be escaped first, or the backslashes added for quotes and line breaks would
	 * be doubled.
	 */
	private static String escapeJson(String value) {
		return value.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("\r", "\\r")
				.replace("\n", "\\n");
	}

	private enum AiMode {
		VANILLA("mode.playersnpcmod.vanilla"),
		LOCAL("mode.playersnpcmod.local"),
		OPENAI("mode.playersnpcmod.openai"),
		CLAUDE("mode.playersnpcmod.claude");

		private final String translationKey;

		AiMode(String translationKey) {
			this.translationKey = translationKey;
		}
	}

	private enum AiProvider {
		OPENAI,
		CLAUDE
	}

	private enum BattleFaction {
		RED,
		BLUE,
		NATURAL
	}

	private enum ArmyRole {
		VANGUARD,
		FLANK_LEFT,
		FLANK_RIGHT,
		REAR
	}

	/**
	 * The translation key is derived from the id, so BOSS maps to "behavior.playersnpcmod.boss".
	 */
	private enum NpcBehaviorPreset {
		DEFAULT("default"),
		AGGRESSIVE("aggressive"),
		DEFENSIVE("defensive"),
		BUILDER("builder"),
		ARCHER("archer"),
		RUNNER("runner"),
		BOSS("boss");

		private final String id;
		private final String translationKey;

		NpcBehaviorPreset(String id) {
			this.id = id;
			this.translationKey = "behavior.playersnpcmod." + id;
		}
	}

	private enum BuildMode {
		HOUSE("house"),
		TOWER("tower"),
		BRIDGE("bridge"),
		BARRICADE("barricade"),
		ARCHER_PLATFORM("archer-platform"),
		RANDOM("random");

		private final String id;
		private final String translationKey;

		BuildMode(String id) {
			this.id = id;
			this.translationKey = "buildmode.playersnpcmod." + id;
		}

		/**
		 * Matches either the hyphenated id or the constant name, ignoring case, so
		 * "archer-platform" and "ARCHER_PLATFORM" both resolve. Unknown or null names give HOUSE.
		 */
		private static BuildMode fromName(String name) {
			for (BuildMode mode : values()) {
				if (mode.id.equalsIgnoreCase(name) || mode.name().equalsIgnoreCase(name)) {
					return mode;
				}
			}

			return HOUSE;
		}
	}

	/**
	 * A health of -1 means not yet observed, and Long.MIN_VALUE ticks mean never.
	 */
	private static final class LocalMindState {
		private final Deque<String> memory = new ArrayDeque<>();
		private String strategy = "observe";
		private String lastThought = "";
		private String lastPlayerMessage = "";
		private String lastMessageSpeaker = "";
		private float fear = 0.25F;
		private float aggression = 0.55F;
		private float confidence = 0.5F;
		private double lastNpcHealth = -1.0D;
		private double lastTargetHealth = -1.0D;
		private long lastThinkTick = Long.MIN_VALUE;
		private long lastSpeakTick = Long.MIN_VALUE;
		private long lastMessageTick = Long.MIN_VALUE;
	}

	/**
	 * A null target clears every diamond window so none carries over to the next target.
	 */
	private static void handleDiamondPvpMovement(
			ServerLevel level,
			Mannequin npc,
			LivingEntity target,
			long now,
			double distanceSq,
			boolean damagedRecently
	) {
		if (target == null) {
			DIAMOND_STAP_UNTIL.remove(npc.getUUID());
			DIAMOND_WTAP_UNTIL.remove(npc.getUUID());
			DIAMOND_STRAFE_UNTIL.remove(npc.getUUID());
			DIAMOND_STRAFE_DIRECTION.remove(npc.getUUID());
			LAST_DAMAGE_REACTION_TICKS.remove(npc.getUUID());
			return;
		}

		// 20.25 is 4.5 squared, so this triggers within 4.5 blocks with a 1-in-18 chance per call.
		// The W-tap window outlasts the S-tap by 6 ticks.
		if (distanceSq <= 20.25D && level.getRandom().nextInt(18) == 0) {
			// Short S-tap followed by a longer W-tap window.
			DIAMOND_STAP_UNTIL.put(npc.getUUID(), now + 4L);
			DIAMOND_WTAP_UNTIL.put(npc.getUUID(), now + 10L);
		}

		// 36 is 6 squared, so a strafe can start within 6 blocks.
		if (distanceSq <= 36.0D && level.getRandom().nextInt(14) == 0) {
			// Start a side strafe in a random direction.
			DIAMOND_STRAFE_UNTIL.put(npc.getUUID(), now + 12L);
			DIAMOND_STRAFE_DIRECTION.put(npc.getUUID(), level.getRandom().nextBoolean() ? 1 : -1);
		}

		if (damagedRecently && npc.onGround()) {
			Long lastReaction = LAST_DAMAGE_REACTION_TICKS.get(npc.getUUID());
			// With no earlier reaction recorded, the NPC reacts at once.
			if (lastReaction == null || now - lastReaction >= 10L) {
				// After taking damage, jump and start a W-tap, at most once every 10 ticks.
				npc.jumpFromGround();
				DIAMOND_WTAP_UNTIL.put(npc.getUUID(), now + 8L);
				LAST_DAMAGE_REACTION_TICKS.put(npc.getUUID(), now);
			}
		}
	}

	private static boolean isDiamondSTapActive(LivingEntity npc, long now) {
		return DIAMOND_STAP_UNTIL.getOrDefault(npc.getUUID(), 0L) > now;
	}

	private static boolean isDiamondWTapActive(LivingEntity npc, long now) {
		return DIAMOND_WTAP_UNTIL.getOrDefault(npc.getUUID(), 0L) > now;
	}

	private static boolean isDiamondStrafeActive(LivingEntity npc, long now) {
		return DIAMOND_STRAFE_UNTIL.getOrDefault(npc.getUUID(), 0L) > now;
	}

	private static int getDiamondStrafeDirection(LivingEntity npc) {
		return DIAMOND_STRAFE_DIRECTION.getOrDefault(npc.getUUID(), 1);
	}

	/**
	 * Aim is updated on every call with a target. 49 is 7 squared, so strafes start within 7
	 * blocks. Difficulty supplies each chance.
	 */
	private static void handleAdvancedPvpMovement(
			ServerLevel level,
			Mannequin npc,
			LivingEntity target,
			long now,
			double distanceSq,
			boolean damagedRecently,
			double attackRange,
			CombatDifficulty difficulty
	) {
		if (target == null) {
			ADVANCED_WTAP_UNTIL.remove(npc.getUUID());
			ADVANCED_STRAFE_UNTIL.remove(npc.getUUID());
			ADVANCED_STRAFE_DIRECTION.remove(npc.getUUID());
			ADVANCED_CRIT_JUMP_UNTIL.remove(npc.getUUID());
			return;
		}

		trackTargetLikePlayer(level, npc, target, difficulty);

		if (distanceSq <= 49.0D && level.getRandom().nextFloat() < difficulty.advancedStrafeChance) {
			ADVANCED_STRAFE_UNTIL.put(npc.getUUID(), now + 14L);
			ADVANCED_STRAFE_DIRECTION.put(npc.getUUID(), level.getRandom().nextBoolean() ? 1 : -1);
		}

		// Allows a 0.9-block margin past attack range. For example, a range of 3 gives 3.9² =
		// 15.21.
		if (distanceSq <= Math.pow(attackRange + 0.9D, 2.0D)
				&& npc.onGround()
				&& level.getRandom().nextFloat() < difficulty.critJumpChance) {
			// Jump while close to set up a critical hit.
			npc.jumpFromGround();
			npc.setSprinting(true);
			ADVANCED_CRIT_JUMP_UNTIL.put(npc.getUUID(), now + 8L);
		}

		// Unlike the diamond path there is no cooldown here, only the chance roll.
		if (damagedRecently && npc.onGround() && level.getRandom().nextFloat() < difficulty.damageReactionChance) {
			npc.jumpFromGround();
			ADVANCED_WTAP_UNTIL.put(npc.getUUID(), now + 5L);
		}
	}

	/**
	 * Movement is horizontal only. Under 0.01 squared apart the method returns, because
	 * normalizing a near-zero vector has no usable direction.
	 */
	private static void handleAdvancedCloseRangeMovement(
			Mannequin npc,
			LivingEntity target,
			long now
	) {
		Vec3 direction = new Vec3(target.getX() - npc.getX(), 0.0D, target.getZ() - npc.getZ());
		if (direction.lengthSqr() < 0.0001D) {
			return;
		}

		Vec3 normalized = direction.normalize();
		// (-z, x) is perpendicular to the approach direction. For a target due +x, the side vector
		// is (0, 0, ±0.12).
		Vec3 side = new Vec3(-normalized.z, 0.0D, normalized.x)
				.scale(0.12D * getAdvancedStrafeDirection(npc));
		// During a W-tap the NPC backs off at 0.08 per call; otherwise it closes at 0.05.
		Vec3 forward = isAdvancedWTapActive(npc, now)
				? normalized.scale(-0.08D)
				: normalized.scale(0.05D);
		moveNpcSafely(npc, forward.add(side), true);
	}

	private static boolean isAdvancedWTapActive(LivingEntity npc, long now) {
		return ADVANCED_WTAP_UNTIL.getOrDefault(npc.getUUID(), 0L) > now;
	}

	private static boolean isAdvancedStrafeActive(LivingEntity npc, long now) {
		return ADVANCED_STRAFE_UNTIL.getOrDefault(npc.getUUID(), 0L) > now;
	}

	private static int getAdvancedStrafeDirection(LivingEntity npc) {
		return ADVANCED_STRAFE_DIRECTION.getOrDefault(npc.getUUID(), 1);
	}

	/**
	 * Yaw uses atan2(-dx, dz), and pitch is negative when looking up. Aim offsets are resampled
	 * only every reactionTicks, so the error holds steady in between. Pitch error is 55% of yaw
	 * error, and pitch turns at 75% of the yaw rate.
	 */
	private static void trackTargetLikePlayer(ServerLevel level, Mannequin npc, LivingEntity target, CombatDifficulty difficulty) {
		Vec3 delta = target.getEyePosition().subtract(npc.getEyePosition());
		double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
		float targetYaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
		float targetPitch = (float) -Math.toDegrees(Math.atan2(delta.y, horizontal));
		long now = level.getGameTime();
		Long lastAim = LAST_HUMAN_AIM_TICKS.get(npc.getUUID());
		if (lastAim == null || now - lastAim >= difficulty.reactionTicks) {
			HUMAN_AIM_YAW_OFFSET.put(npc.getUUID(), randomAimOffset(level, difficulty.aimErrorDegrees));
			HUMAN_AIM_PITCH_OFFSET.put(npc.getUUID(), randomAimOffset(level, difficulty.aimErrorDegrees * 0.55F));
			LAST_HUMAN_AIM_TICKS.put(npc.getUUID(), now);
		}

		targetYaw += HUMAN_AIM_YAW_OFFSET.getOrDefault(npc.getUUID(), 0.0F);
		targetPitch += HUMAN_AIM_PITCH_OFFSET.getOrDefault(npc.getUUID(), 0.0F);

		float yaw = rotateToward(npc.getYRot(), targetYaw, difficulty.maxTurnDegrees);
		// Pitch is clamped to ±75 both as a target and after turning.
		float pitch = rotateToward(npc.getXRot(), Math.clamp(targetPitch, -75.0F, 75.0F), difficulty.maxTurnDegrees * 0.75F);
		npc.setYRot(yaw);
		npc.setYBodyRot(yaw);
		npc.setYHeadRot(yaw);
		npc.setXRot(Math.clamp(pitch, -75.0F, 75.0F));
	}

	/**
	 * Uniform in [-maxOffset, maxOffset).
	 */
	private static float randomAimOffset(ServerLevel level, float maxOffset) {
		return (level.getRandom().nextFloat() * 2.0F - 1.0F) * maxOffset;
	}

	/**
	 * Turns the short way round. From 170 toward -170 the wrapped delta is 20, not -340. The
	 * result is not wrapped and can pass 180.
	 */
	private static float rotateToward(float current, float target, float maxStep) {
		float delta = wrapDegrees(target - current);
		float step = Math.clamp(delta, -maxStep, maxStep);
		return current + step;
	}

	/**
	 * Maps into [-180, 180). Java's % keeps the dividend's sign: 190 becomes -170, and -190
	 * becomes 170.
	 */
	private static float wrapDegrees(float value) {
		float wrapped = value % 360.0F;
		if (wrapped >= 180.0F) {
			wrapped -= 360.0F;
		}

		if (wrapped < -180.0F) {
			wrapped += 360.0F;
		}

		return wrapped;
	}

	/**
	 * Compares against the current rotation, so the turn lag from trackTargetLikePlayer delays
	 * attacks. The pitch cone is 80% of the yaw cone.
	 */
	private static boolean hasHumanAttackAngle(Mannequin npc, LivingEntity target, CombatDifficulty difficulty) {
		Vec3 delta = target.getEyePosition().subtract(npc.getEyePosition());
		double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
		float targetYaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
		float targetPitch = (float) -Math.toDegrees(Math.atan2(delta.y, horizontal));
		float yawGap = Math.abs(wrapDegrees(targetYaw - npc.getYRot()));
		float pitchGap = Math.abs(wrapDegrees(Math.clamp(targetPitch, -75.0F, 75.0F) - npc.getXRot()));
		return yawGap <= difficulty.attackConeDegrees && pitchGap <= difficulty.attackConeDegrees * 0.80F;
	}

	private static void handleOpRangedBehavior(
			ServerLevel level,
			Mannequin npc,
			LivingEntity target,
			long now,
			double distanceSq
	) {
		// 100 is 10 squared, so nothing happens within 10 blocks.
		if (distanceSq <= 100.0D) {
			return;
		}

		Long lastPearl = LAST_PEARL_TICKS.get(npc.getUUID());
		// Pearls are thrown at most every 60 ticks. Each throw opens a 100-tick bow window.
		if (lastPearl == null || now - lastPearl >= 60L) {
			throwEnderPearl(level, npc, target);
			LAST_PEARL_TICKS.put(npc.getUUID(), now);
			BOW_MODE_UNTIL.put(npc.getUUID(), now + 100L);
		}
	}

}
