/*
 * Three shared scratch Vector2s; each user must set one before use and not hold it across another
 * user's call.
 */
package com.game.app.core.main.play.physics;

import com.badlogic.gdx.math.Vector2;

/** Scratch vectors shared by the riders, so a frame allocates none. */
public final class PhysicsVectors {
	public static final Vector2 force = new Vector2();
	public static final Vector2 impulse = new Vector2();
	public static final Vector2 point = new Vector2();

	private PhysicsVectors() {
	}
}
