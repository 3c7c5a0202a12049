/*
 * Base for riders drawn as the piggy: it gives each one a fresh bounds rectangle and a destroy
 * that removes the body once.
 */
package com.game.app.core.main.play.entity;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.physics.box2d.World;
import com.game.app.core.main.play.screen.GameScreen;

/** A rider drawn as the piggy. */
public abstract class Piggy extends Rider {
	/** Which golden piggy animation is drawn. */
	public enum Mode {
		normal, special
	}

	public Piggy(World world, GameScreen game) {
		super(world, game);
		this.bounds = new Rectangle();
	}

	@Override
	public void destroy() {
		if (body != null) {
			world.destroyBody(body);
			// Clearing body makes a second destroy do nothing and lets RiderControl.riding see the
			// ride as ended.
			body = null;
		}
	}
}
