/*
 * Registers a screen constructor for each of the three menu types, so that when one of those menus
 * opens on the client, the matching screen is built for it.
 */
package com.example.client;

import com.example.Playersnpcmod;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.gui.screens.MenuScreens;

public class PlayersnpcmodClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		MenuScreens.register(Playersnpcmod.NPC_SPAWN_SCREEN_HANDLER, NpcSpawnScreen::new);
		MenuScreens.register(Playersnpcmod.BALANCE_SCREEN_HANDLER, BalanceScreen::new);
		MenuScreens.register(Playersnpcmod.NPC_CONTROL_CHEST_SCREEN_HANDLER, NpcControlChestScreen::new);
	}
}
