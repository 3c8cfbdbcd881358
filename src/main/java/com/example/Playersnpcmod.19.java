package com.example;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.fabricmc.api.ModInitializer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class Playersnpcmod implements ModInitializer {
	/**
	 * These keys identify each saved-data entry in the level's storage, so renaming one means
	 * state saved under the old key is no longer found.
	 */
	private static final Identifier OP_TOTEM_STATE_KEY = Identifier.fromNamespaceAndPath("playersnpcmod", "op_totem");
	private static final Identifier AI_STATE_KEY = Identifier.fromNamespaceAndPath("playersnpcmod", "ai_control");
	private static final Identifier BUILD_MODE_STATE_KEY = Identifier.fromNamespaceAndPath("playersnpcmod", "build_mode");
	private static final Identifier PERFORMANCE_STATE_KEY = Identifier.fromNamespaceAndPath("playersnpcmod", "performance");
	private static final Identifier NAME_VISIBILITY_STATE_KEY = Identifier.fromNamespaceAndPath("playersnpcmod", "name_visibility");

	private enum AiMode {
		VANILLA("mode.playersnpcmod.vanilla"),
		LOCAL("mode.playersnpcmod.local"),
		OPENAI("mode.playersnpcmod.openai"),
		CLAUDE("mode.playersnpcmod.claude");
		private final String translationKey;
		AiMode(String translationKey) { this.translationKey = translationKey; }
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
			// The translation key is built from the id, so changing an id changes both the saved
			// value and the language key.
			this.translationKey = "buildmode.playersnpcmod." + id;
		}

		/**
		 * Accepts either the id or the constant name, ignoring case, so "archer-platform" and
		 * "ARCHER_PLATFORM" both match. Null or unknown input falls back to HOUSE.
		 */
		private static BuildMode fromName(String value) {
			for (BuildMode mode : values()) {
				if (mode.id.equalsIgnoreCase(value) || mode.name().equalsIgnoreCase(value)) return mode;
			}
			return HOUSE;
		}
	}

	private static class OpTotemState extends SavedData {
		/**
		 * A missing "charges" field loads as 5, the same as a new state.
		 */
		private static final Codec<OpTotemState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.INT.optionalFieldOf("charges", 5).forGetter(state -> state.charges)
		).apply(instance, OpTotemState::new));
		private static final SavedDataType<OpTotemState> TYPE = new SavedDataType<>(OP_TOTEM_STATE_KEY, OpTotemState::new, CODEC, null);

		private int charges;

		private OpTotemState() { this(5); }
		/**
		 * Values are clamped on every construction, including loads, so a saved 1500 becomes 999
		 * and -3 becomes 0.
		 */
		private OpTotemState(int charges) { this.charges = Math.clamp(charges, 0, 999); }
		/**
		 * When nothing is stored yet, the no-argument constructor supplies the defaults.
		 */
		private static OpTotemState get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }
	}

	private static class BuildModeState extends SavedData {
		/**
		 * The lowercase id is what gets saved, not the constant name. fromName reads both forms
		 * back.
		 */
		private static final Codec<BuildModeState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.STRING.optionalFieldOf("mode", BuildMode.HOUSE.id).forGetter(state -> state.mode.id)
		).apply(instance, BuildModeState::new));
		private static final SavedDataType<BuildModeState> TYPE = new SavedDataType<>(BUILD_MODE_STATE_KEY, BuildModeState::new, CODEC, null);
		private BuildMode mode;
		private BuildModeState() { this(BuildMode.HOUSE.id); }
		private BuildModeState(String mode) { this.mode = BuildMode.fromName(mode); }
		private static BuildModeState get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }
	}

	private static class PerformanceState extends SavedData {
		private static final Codec<PerformanceState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.INT.optionalFieldOf("aiTickInterval", 1).forGetter(state -> state.aiTickInterval)
		).apply(instance, PerformanceState::new));
		private static final SavedDataType<PerformanceState> TYPE = new SavedDataType<>(PERFORMANCE_STATE_KEY, PerformanceState::new, CODEC, null);
		private int aiTickInterval;
		private PerformanceState() { this(1); }
		/**
		 * The interval is kept within 1 to 20, so a saved 0 loads as 1 and 50 loads as 20.
		 */
		private PerformanceState(int aiTickInterval) { this.aiTickInterval = Math.clamp(aiTickInterval, 1, 20); }
		private static PerformanceState get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }
	}

	private static class NameVisibilityState extends SavedData {
		private static final Codec<NameVisibilityState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.BOOL.optionalFieldOf("visible", true).forGetter(state -> state.visible)
		).apply(instance, NameVisibilityState::new));
		private static final SavedDataType<NameVisibilityState> TYPE = new SavedDataType<>(NAME_VISIBILITY_STATE_KEY, NameVisibilityState::new, CODEC, null);
		private boolean visible;
		private NameVisibilityState() { this(true); }
		private NameVisibilityState(boolean visible) { this.visible = visible; }
		private static NameVisibilityState get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }
	}

	private static class AiControlState extends SavedData {
		/**
		 * The mode is saved by constant name, so renaming an AiMode constant makes older saves
		 * load as VANILLA.
		 */
		private static final Codec<AiControlState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.BOOL.optionalFieldOf("enabled", false).forGetter(state -> state.enabled),
				Codec.STRING.optionalFieldOf("model", "gpt-5.4").forGetter(state -> state.model),
				Codec.STRING.optionalFieldOf("mode", AiMode.VANILLA.name()).forGetter(state -> state.mode.name())
		).apply(instance, (enabled, model, mode) -> new AiControlState(enabled, model, mode)));
		private static final SavedDataType<AiControlState> TYPE = new SavedDataType<>(AI_STATE_KEY, AiControlState::new, CODEC, null);

		private boolean enabled;
		private String model;
		private AiMode mode;

		private AiControlState() { this(false, "gpt-5.4", AiMode.VANILLA); }
		private AiControlState(boolean enabled, String model) { this(enabled, model, AiMode.VANILLA); }
		private AiControlState(boolean enabled, String model, String modeName) { this(enabled, model, parseAiMode(modeName)); }
		private AiControlState(boolean enabled, String model, AiMode mode) {
			this.enabled = enabled;
			// A null or blank model is replaced with the same default the codec uses.
			this.model = model == null || model.isBlank() ? "gpt-5.4" : model;
			this.mode = mode == null ? AiMode.VANILLA : mode;
		}
		private static AiControlState get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }
		/**
		 * Unlike BuildMode.fromName, only constant names match here, ignoring case. Null or
		 * unknown input gives VANILLA.
		 */
		private static AiMode parseAiMode(String value) {
			if (value != null) {
				for (AiMode mode : AiMode.values()) {
					if (mode.name().equalsIgnoreCase(value)) return mode;
				}
			}
			return AiMode.VANILLA;
		}
	}
	private record AiDecision(String action, boolean sprint, String reason) {}
	private record RandomSummary(boolean anyEnabled, int averageChance, int averageInterval) {}
	private record JsonArrayOrNull(String Component) {}
}
