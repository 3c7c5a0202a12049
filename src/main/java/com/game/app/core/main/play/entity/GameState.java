/*
 * Holds the running ride's mode as one static value that the screen and the riders read and write.
 */
package com.game.app.core.main.play.entity;

/** The game's running state. */
public final class GameState {
	/** The ride running: its rider type's mode (8 bike ... 14 horse); 0 when no ride runs. */
	public static int mode;

	private GameState() {
	}
}
