/*
 * Entry point for the desktop build. It opens a 960×540 window titled Ride, capped at 60 frames
 * per second in the foreground, and runs a RideGame for the rider named by the first argument.
 */
package com.game.app.core.main.play;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.game.app.core.main.play.data.riders.RiderCatalog.RiderType;
import java.util.Locale;

/** Opens the game in a window; the argument picks the rider: bike (when none), fart, bird, bucket, ape or horse. */
public final class DesktopLauncher {
	private DesktopLauncher() {
	}

	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Ride");
		config.setWindowedMode(960, 540);
		config.setForegroundFPS(60);
		new Lwjgl3Application(new RideGame(riderType(args)), config);
	}

	static RiderType riderType(String[] args) {
		if (args.length == 0) {
			return RiderType.GOLDEN_BIKE;
		}
		String name = args[0].toUpperCase(Locale.ROOT);
		for (RiderType type : RiderType.values()) {
			// Case is ignored and the GOLDEN_ prefix may be left out: bird becomes BIRD and
			// matches GOLDEN_BIRD, and fart matches FART. Arguments after the first are ignored.
			if (type.name().equals(name) || type.name().equals("GOLDEN_" + name)) {
				return type;
			}
		}
		throw new IllegalArgumentException("no rider " + args[0] + ": bike, fart, bird, bucket, ape or horse");
	}
}
