/*
 * Owns one rider, built for the type and reused for every ride. startRide gives it a new body and
 * sets GameState.mode; endRide and crash destroy the body and clear the mode. A ride counts as
 * running only while both hold, which GameScreen and Hud check every frame.
 */
package com.game.app.core.main.play.screen;

import com.game.app.core.main.play.data.riders.RiderCatalog.RiderType;
import com.game.app.core.main.play.entity.GameState;
import com.game.app.core.main.play.entity.Rider;
import com.game.app.core.main.play.entity.rider.ApeRider;
import com.game.app.core.main.play.entity.rider.BikeRider;
import com.game.app.core.main.play.entity.rider.BirdRider;
import com.game.app.core.main.play.entity.rider.FartRider;
import com.game.app.core.main.play.entity.rider.HorseRider;
import com.game.app.core.main.play.entity.rider.PiggyRider;

/** Starts and ends the rides of the screen's one rider. */
public class RiderControl {
	public final RiderType type;
	public final Rider rider;
	/** the number the last ride crashed with, 0 when it ended without a crash */
	public int crashKind;

	RiderControl(GameScreen game, RiderType type) {
		this.type = type;
		rider = create(game, type);
	}

	/** Spawns the rider at the start, above the ground, in its mode. */
	public void startRide() {
		crashKind = 0;
		// x 0, y 3 puts the body above the ground's top at 0.8, so it drops onto it.
		rider.spawn(0, 3);
		GameState.mode = type.mode;
	}

	/** Whether the ride runs: its mode set and its body not destroyed. */
	public boolean riding() {
		return GameState.mode == type.mode && rider.body != null;
	}

	public void crash(int kind) {
		// Set before the ride ends, so Hud shows CRASH for any kind above 0.
		crashKind = kind;
		endRide();
	}

	/** Destroys the rider and leaves its mode. */
	public void endRide() {
		rider.destroy();
		GameState.mode = 0;
	}

	private static Rider create(GameScreen game, RiderType type) {
		switch (type) {
			case GOLDEN_APE:
				return new ApeRider(game.world, game);
			case GOLDEN_BIKE:
				return new BikeRider(game.world, game);
			case FART:
				return new FartRider(game.world, game);
			case GOLDEN_BIRD:
				return new BirdRider(game.world, game);
			case GOLDEN_BUCKET:
				return new PiggyRider(game.world, game);
			// Every type not listed above gets a HorseRider.
			default:
				return new HorseRider(game.world, game);
		}
	}
}
