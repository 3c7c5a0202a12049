/*
 * Gives one shared instance, made on first use, that reads upgrade levels from libGDX preferences
 * on every call.
 */
package com.game.app.core.main.play.settings;

import com.badlogic.gdx.Gdx;

/** The player's settings, kept in the "settings" preferences. */
public final class GameSettings {
	private static GameSettings instance;

	public static GameSettings getInstance() {
		if (instance == null) {
			instance = new GameSettings();
		}
		return instance;
	}

	/** Level bought of upgrade id (1: the fart ride's length), 0 before any. */
	public int getUpgradeLevel(int id) {
		// The key is "upgrade" plus the id, so id 1 reads "upgrade1".
		return Gdx.app.getPreferences("settings").getInteger("upgrade" + id, 0);
	}
}
