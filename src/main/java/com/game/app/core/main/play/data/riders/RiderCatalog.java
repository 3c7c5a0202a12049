/*
 * Holds the RiderType enum; each constant fixes the mode number its ride runs under.
 */
package com.game.app.core.main.play.data.riders;

/** The riders there are. */
public final class RiderCatalog {
	private RiderCatalog() {
	}

	public enum RiderType {
		GOLDEN_BIKE(8), FART(10), GOLDEN_BIRD(11), GOLDEN_BUCKET(12), GOLDEN_APE(13), GOLDEN_HORSE(14);

		/** GameState.mode while this rider's ride runs */
		public final int mode;

		RiderType(int mode) {
			this.mode = mode;
		}
	}
}
