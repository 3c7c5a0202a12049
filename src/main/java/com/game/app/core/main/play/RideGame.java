/*
 * libGDX Game whose create runs once the graphics context exists. It fills the static pictures and
 * sounds before opening the one GameScreen for the chosen rider.
 */
package com.game.app.core.main.play;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.game.app.core.main.play.data.riders.RiderCatalog.RiderType;
import com.game.app.core.main.play.screen.GameScreen;

/** The game: reads its pictures and sounds, then opens the ride of one rider. */
public class RideGame extends Game {
	private final RiderType type;

	public RideGame(RiderType type) {
		this.type = type;
	}

	@Override
	public void create() {
		Assets.load();
		SoundEffects.load();
		setScreen(new GameScreen(new SpriteBatch(), type));
	}
}
