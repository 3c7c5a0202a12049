/*
 * Shared base for hit-counting riders: onHit counts hits, spawn clears the count, update destroys
 * the body after two hits, and destroy removes the body and clears the count. Subclasses that
 * override update without calling it replace this two-hit rule.
 */
package com.game.app.core.main.play.entity.rider;

import com.badlogic.gdx.physics.box2d.World;
import com.game.app.core.main.play.entity.Rider;
import com.game.app.core.main.play.screen.GameScreen;

public abstract class RiderBase extends Rider {
	/**
	 * Reset both on spawn and when the body is destroyed.
	 */
	protected int hits;

	public RiderBase(World world, GameScreen game) {
		super(world, game);
	}

	@Override
	public void spawn(float x, float y) {
		super.spawn(x, y);
		// Cleared after the parent's spawn so each ride starts with no hits.
		hits = 0;
	}

	@Override
	public void update(float delta) {
		// destroy after being hit twice
		if (hits >= 2) {
			// The null check in destroy makes repeated calls harmless once the body is gone.
			destroy();
		}
	}

	@Override
	public void destroy() {
		if (body != null) {
			// hits and body are reset only when a body existed.
			world.destroyBody(body);
			//reset the hits
			hits = 0;
			body = null;
		}
	}

	@Override
	public void onHit() {
		hits++;
	}
}
