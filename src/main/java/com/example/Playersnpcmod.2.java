package com.example;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.fabricmc.api.ModInitializer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public class Playersnpcmod implements ModInitializer {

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

		private static BuildMode fromName(String name) {
			for (BuildMode mode : values()) {
				if (mode.id.equalsIgnoreCase(name) || mode.name().equalsIgnoreCase(name)) {
					return mode;
				}
			}

			return HOUSE;
		}
	}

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

	private static void registerCommands(
			CommandDispatcher<CommandSourceStack> dispatcher
	) {
		LiteralArgumentBuilder<CommandSourceStack> randomNode =
				Commands.literal("random")
						.then(
								Commands.literal("status")
										.executes(context -> showRandomStatus(context.getSource()))
						)
						.then(buildTeamRandomNode("red", BattleFaction.RED))
						.then(buildTeamRandomNode("blue", BattleFaction.BLUE))
						.then(buildTeamRandomNode("natural", BattleFaction.NATURAL));

		dispatcher.register(
				Commands.literal("playernpc")
						.then(
								Commands.literal("spawn")
										.executes(
												context -> openSpawnGui(
														context.getSource(),
														NpcTier.RED_NAKED
												)
										)
										.then(
												Commands.literal("red")
														.executes(
																context -> openSpawnGui(
																		context.getSource(),
																		NpcTier.RED_NAKED
																)
														)
										)
										.then(
												Commands.literal("blue")
														.executes(
																context -> openSpawnGui(
																		context.getSource(),
																		NpcTier.BLUE_NAKED
																)
														)
										)
										.then(
												Commands.literal("natural")
														.executes(
																context -> openSpawnGui(
																		context.getSource(),
																		NpcTier.NATURAL_NAKED
																)
														)
										)
						)
						.then(
								Commands.literal("configurable")
										.then(
												Commands.literal("edit")
														.executes(
																context -> openConfiguredTemplateGui(
																		context.getSource()
																)
														)
										)
										.then(
												Commands.literal("reset")
														.executes(
																context -> resetConfiguredTemplate(
																		context.getSource()
																)
														)
										)
						)
						.then(
								Commands.literal("profile")
										.then(
												Commands.literal("edit")
														.then(
																Commands.argument("name", StringArgumentType.word())
																		.executes(
																				context -> openProfileTemplateGui(
																						context.getSource(),
																						StringArgumentType.getString(context, "name")
																				)
																		)
														)
										)
										.then(
												Commands.literal("save")
														.then(
																Commands.argument("name", StringArgumentType.word())
																		.executes(
																				context -> saveProfileFromConfigured(
																						context.getSource(),
																						StringArgumentType.getString(context, "name")
																				)
																		)
														)
										)
										.then(
												Commands.literal("select")
														.then(
																Commands.argument("name", StringArgumentType.word())
																		.executes(
																				context -> selectProfile(
																						context.getSource(),
																						StringArgumentType.getString(context, "name")
																				)
																		)
														)
										)
										.then(
												Commands.literal("spawn")
														.then(
																Commands.argument("name", StringArgumentType.word())
																		.executes(
																				context -> spawnProfile(
																						context.getSource(),
																						StringArgumentType.getString(context, "name")
																				)
																		)
														)
										)
										.then(
												Commands.literal("delete")
														.then(
																Commands.argument("name", StringArgumentType.word())
																		.executes(
																				context -> deleteProfile(
																						context.getSource(),
																						StringArgumentType.getString(context, "name")
																				)
																		)
														)
										)
										.then(
												Commands.literal("list")
														.executes(
																context -> listProfiles(context.getSource())
														)
										)
						)
						.then(
								Commands.literal("summon")
										.then(buildTeamSpawnNode("red", BattleFaction.RED))
										.then(buildTeamSpawnNode("blue", BattleFaction.BLUE))
										.then(buildTeamSpawnNode("natural", BattleFaction.NATURAL))
						)
						.then(
								Commands.literal("give-naked")
										.then(
												Commands.argument("item", StringArgumentType.word())
														.executes(
																context -> giveItemToNearestNakedNpc(
																		context.getSource(),
																		StringArgumentType.getString(context, "item"),
																		1
																)
														)
														.then(
																Commands.argument("count", IntegerArgumentType.integer(1, 64))
																		.executes(
																				context -> giveItemToNearestNakedNpc(
																						context.getSource(),
																						StringArgumentType.getString(context, "item"),
																						IntegerArgumentType.getInteger(context, "count")
																				)
																		)
														)
										)
						)
						.then(
								Commands.literal("skin")
										.then(
												Commands.argument("player_name", StringArgumentType.word())
														.executes(
																context -> setNearestNpcSkin(
																		context.getSource(),
																		StringArgumentType.getString(context, "player_name")
																)
														)
										)
						)
						.then(
								Commands.literal("difficulty")
										.then(
												Commands.literal("status")
														.executes(
																context -> showDifficulty(context.getSource())
														)
										)
										.then(
												Commands.literal("set")
														.then(
																Commands.literal("very-easy")
																		.executes(
																				context -> setDifficulty(
																						context.getSource(),
																						CombatDifficulty.VERY_EASY
																				)
																		)
														)
														.then(
																Commands.literal("super-easy")
																		.executes(
																				context -> setDifficulty(
																						context.getSource(),
																						CombatDifficulty.EXTREMELY_EASY
																				)
																		)
														)
														.then(
																Commands.literal("peaceful")
																		.executes(
																				context -> setDifficulty(
																						context.getSource(),
																						CombatDifficulty.PEACEFUL
																				)
																		)
														)
														.then(
																Commands.literal("easy")
																		.executes(
																				context -> setDifficulty(
																						context.getSource(),
																						CombatDifficulty.EASY
																				)
																		)
														)
														.then(
																Commands.literal("normal")
																		.executes(
																				context -> setDifficulty(
																						context.getSource(),
																						CombatDifficulty.NORMAL
																				)
																		)
														)
														.then(
																Commands.literal("hard")
																		.executes(
																				context -> setDifficulty(
																						context.getSource(),
																						CombatDifficulty.HARD
																				)
																		)
														)
														.then(
																Commands.literal("impossible")
																		.executes(
																				context -> setDifficulty(
																						context.getSource(),
																						CombatDifficulty.IMPOSSIBLE
																				)
																		)
														)
										)
						)
						.then(
								Commands.literal("range")
										.then(
												Commands.literal("status")
														.executes(
																context -> showAttackRange(context.getSource())
														)
										)
										.then(
												Commands.literal("set")
														.then(
																Commands.argument("distance", DoubleArgumentType.doubleArg(1.5, 8.0))
																		.executes(
																				context -> setAttackRange(
																						context.getSource(),
																						DoubleArgumentType.getDouble(context, "distance")
																				)
																		)
														)
										)
						)
						.then(
								Commands.literal("cooldown")
										.then(
												Commands.literal("status")
														.executes(
																context -> showCooldown(context.getSource())
														)
										)
										.then(
												Commands.literal("enable")
														.executes(
																context -> setCooldownEnabled(
																		context.getSource(),
																		true
																)
														)
										)
										.then(
												Commands.literal("disable")
														.executes(
																context -> setCooldownEnabled(
																		context.getSource(),
																		false
																)
														)
										)
						)
						.then(
								Commands.literal("advanced-pvp")
										.then(
												Commands.literal("status")
														.executes(
																context -> showAdvancedPvp(context.getSource())
														)
										)
										.then(
												Commands.literal("enable")
														.executes(
																context -> setAdvancedPvpEnabled(
																		context.getSource(),
																		true
																)
														)
										)
										.then(
												Commands.literal("disable")
														.executes(
																context -> setAdvancedPvpEnabled(
																		context.getSource(),
																		false
																)
														)
										)
						)
						.then(
								Commands.literal("name")
										.then(
												Commands.literal("visibility")
														.then(
																Commands.literal("status")
																		.executes(
																				context -> showNameVisibility(context.getSource())
																		)
														)
														.then(
																Commands.literal("show")
																		.executes(
																				context -> setNameVisibility(
																						context.getSource(),
																						true
																				)
																		)
														)
														.then(
																Commands.literal("hide")
																		.executes(
																				context -> setNameVisibility(
																						context.getSource(),
																						false
																				)
																		)
														)
										)
						)
						.then(
								Commands.literal("behavior")
										.then(
												Commands.literal("status")
														.executes(context -> showNearestNpcBehavior(context.getSource()))
										)
										.then(
												Commands.literal("clear")
														.executes(context -> clearNearestNpcBehavior(context.getSource()))
										)
										.then(
												Commands.literal("set")
														.then(
																Commands.literal("aggressive")
																		.executes(
																				context -> setNearestNpcBehavior(
																						context.getSource(),
																						NpcBehaviorPreset.AGGRESSIVE
																				)
																		)
														)
														.then(
																Commands.literal("defensive")
																		.executes(
																				context -> setNearestNpcBehavior(
																						context.getSource(),
																						NpcBehaviorPreset.DEFENSIVE
																				)
																		)
														)
														.then(
																Commands.literal("builder")
																		.executes(
																				context -> setNearestNpcBehavior(
																						context.getSource(),
																						NpcBehaviorPreset.BUILDER
																				)
																		)
														)
														.then(
																Commands.literal("archer")
																		.executes(
																				context -> setNearestNpcBehavior(
																						context.getSource(),
																						NpcBehaviorPreset.ARCHER
																				)
																		)
														)
														.then(
																Commands.literal("runner")
																		.executes(
																				context -> setNearestNpcBehavior(
																						context.getSource(),
																						NpcBehaviorPreset.RUNNER
																				)
																		)
														)
														.then(
																Commands.literal("boss")
																		.executes(
																				context -> setNearestNpcBehavior(
																						context.getSource(),
																						NpcBehaviorPreset.BOSS
																				)
																		)
														)
										)
						)
						.then(
								Commands.literal("commander")
										.then(
												Commands.literal("status")
														.executes(context -> showNearestCommander(context.getSource()))
										)
										.then(
												Commands.literal("set")
														.executes(context -> setNearestCommander(context.getSource(), true))
										)
										.then(
												Commands.literal("clear")
														.executes(context -> setNearestCommander(context.getSource(), false))
										)
						)
						.then(
								Commands.literal("build-mode")
										.then(
												Commands.literal("status")
														.executes(context -> showBuildMode(context.getSource()))
										)
										.then(
												Commands.literal("set")
														.then(
																Commands.literal("house")
																		.executes(context -> setBuildMode(context.getSource(), BuildMode.HOUSE))
														)
														.then(
																Commands.literal("tower")
																		.executes(context -> setBuildMode(context.getSource(), BuildMode.TOWER))
														)
														.then(
																Commands.literal("bridge")
																		.executes(context -> setBuildMode(context.getSource(), BuildMode.BRIDGE))
														)
														.then(
																Commands.literal("barricade")
																		.executes(context -> setBuildMode(context.getSource(), BuildMode.BARRICADE))
														)
														.then(
																Commands.literal("archer-platform")
																		.executes(context -> setBuildMode(context.getSource(), BuildMode.ARCHER_PLATFORM))
														)
														.then(
																Commands.literal("random")
																		.executes(context -> setBuildMode(context.getSource(), BuildMode.RANDOM))
														)
										)
						)
						.then(
								Commands.literal("performance")
										.then(
												Commands.literal("status")
														.executes(
																context -> showPerformance(context.getSource())
														)
										)
										.then(
												Commands.literal("set")
														.then(
																Commands.argument("tick_interval", IntegerArgumentType.integer(1, 20))
																		.executes(
																				context -> setPerformanceInterval(
																						context.getSource(),
																						IntegerArgumentType.getInteger(context, "tick_interval")
																				)
																		)
														)
										)
						)
						.then(
								Commands.literal("control")
										.executes(
												context -> openNpcControlChest(context.getSource())
										)
										.then(
												Commands.literal("chest")
														.executes(
																context -> openNpcControlChest(context.getSource())
														)
										)
						)
						.then(
								Commands.literal("balance")
										.executes(
												context -> showBalance(context.getSource())
										)
										.then(
												Commands.literal("gui")
														.executes(
																context -> openBalanceGui(context.getSource())
														)
										)
						)
						.then(
								Commands.literal("loot")
										.then(
												Commands.literal("status")
														.executes(
																context -> showLootDrops(context.getSource())
														)
										)
										.then(
												Commands.literal("enable")
														.executes(
																context -> setLootDropsEnabled(
																		context.getSource(),
																		true
																)
														)
										)
										.then(
												Commands.literal("disable")
														.executes(
																context -> setLootDropsEnabled(
																		context.getSource(),
																		false
																)
														)
										)
										.then(
												Commands.literal("count")
														.then(
																Commands.argument("count", IntegerArgumentType.integer(0, 100))
																		.executes(
																				context -> setLootDropStacks(
																						context.getSource(),
																						IntegerArgumentType.getInteger(context, "count")
																				)
																		)
														)
										)
						)
						.then(
								Commands.literal("totem")
										.then(
												Commands.literal("status")
														.executes(
																context -> showOpTotemStatus(context.getSource())
														)
										)
										.then(
												Commands.literal("set")
														.then(
																Commands.argument("count", IntegerArgumentType.integer(0, 999))
																		.executes(
																				context -> setOpTotemCharges(
																						context.getSource(),
																						IntegerArgumentType.getInteger(context, "count")
																				)
																		)
														)
										)
						)
						.then(
								Commands.literal("ai")
										.then(Commands.literal("status")
												.executes(context -> showAiStatus(context.getSource())))
										.then(Commands.literal("enable")
												.executes(context -> setAiEnabled(context.getSource(), true)))
										.then(Commands.literal("disable")
												.executes(context -> setAiEnabled(context.getSource(), false)))
										.then(Commands.literal("mode")
												.then(Commands.literal("status")
														.executes(context -> showAiModeStatus(context.getSource())))
												.then(Commands.literal("set")
														.then(Commands.literal("vanilla")
																.executes(context -> setAiMode(context.getSource(), AiMode.VANILLA)))
														.then(Commands.literal("local")
																.executes(context -> setAiMode(context.getSource(), AiMode.LOCAL)))
														.then(Commands.literal("openai")
																.executes(context -> setAiMode(context.getSource(), AiMode.OPENAI)))
														.then(Commands.literal("claude")
																.executes(context -> setAiMode(context.getSource(), AiMode.CLAUDE)))))
										.then(Commands.literal("model")
												.then(Commands.literal("status")
														.executes(context -> showAiModelStatus(context.getSource())))
												.then(Commands.literal("set")
														.then(Commands.argument("model", StringArgumentType.greedyString())
																.executes(context -> setAiModel(
																		context.getSource(),
																		StringArgumentType.getString(context, "model")
																)))))
										.then(Commands.literal("key")
												.then(Commands.literal("status")
														.executes(context -> showAiKeyStatus(context.getSource())))
												.then(Commands.literal("openai")
														.then(Commands.literal("status")
																.executes(context -> showAiKeyStatus(context.getSource(), AiProvider.OPENAI)))
														.then(Commands.literal("set")
																.then(Commands.argument("key", StringArgumentType.greedyString())
																		.executes(context -> setAiKey(
																				context.getSource(),
																				AiProvider.OPENAI,
																				StringArgumentType.getString(context, "key")
																		))))
														.then(Commands.literal("clear")
																.executes(context -> clearAiKey(context.getSource(), AiProvider.OPENAI))))
												.then(Commands.literal("claude")
														.then(Commands.literal("status")
																.executes(context -> showAiKeyStatus(context.getSource(), AiProvider.CLAUDE)))
														.then(Commands.literal("set")
																.then(Commands.argument("key", StringArgumentType.greedyString())
																		.executes(context -> setAiKey(
																				context.getSource(),
																				AiProvider.CLAUDE,
																				StringArgumentType.getString(context, "key")
																		))))
														.then(Commands.literal("clear")
																.executes(context -> clearAiKey(context.getSource(), AiProvider.CLAUDE)))))
										)
						.then(
								Commands.literal("msg")
										.then(
												Commands.argument("message", StringArgumentType.greedyString())
														.executes(
																context -> chatWithNearestNpc(
																		context.getSource(),
																		StringArgumentType.getString(context, "message")
																)
														)
										)
						)
						.then(randomNode)
		);
	}

	private static ArgumentBuilder<CommandSourceStack, ?> buildSpawnCommand(String literal, NpcTier tier) {
		return Commands.literal(literal)
				.executes(context -> spawnTier(context.getSource(), tier, null))
				.then(
						Commands.literal("skin")
								.then(
										Commands.argument("player_name", StringArgumentType.word())
												.executes(
														context -> spawnTier(
																context.getSource(),
																tier,
																StringArgumentType.getString(context, "player_name")
														)
												)
								)
				);
	}

}
