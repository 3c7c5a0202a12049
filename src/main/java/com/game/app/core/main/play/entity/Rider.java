/*
 * Base of every rideable thing. A subclass builds its body in createBody, spawn places it, and
 * update and render run each frame while the ride lasts. destroy removes the body again. It shares
 * the screen's World with the ground and the obstacles, and GameScreen calls onHit from its
 * contact listener.
 */
package com.game.app.core.main.play.entity;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.World;
import com.game.app.core.main.play.data.riders.RiderCatalog.RiderType;
import com.game.app.core.main.play.screen.GameScreen;

/** Something the player rides: a Box2D body in the screen's world, moved by update while its mode runs. */
public abstract class Rider {
	protected final World world;
	protected final GameScreen game;
	/** null before spawn and after destroy */
	public Body body;
	/** area the rider covers, kept by update */
	public Rectangle bounds;

	public Rider(World world, GameScreen game) {
		this.world = world;
		this.game = game;
	}

	/** Creates the body and places it at x, y. */
	public void spawn(float x, float y) {
		// createBody must set body, because setTransform runs on it straight after.
		createBody();
		body.setTransform(x, y, 0);
	}

	protected abstract void createBody();

	public abstract void update(float delta);

	public abstract void render(SpriteBatch batch);

	public abstract void destroy();

	/** Called when the rider touches an obstacle; a rider that counts no hits ignores it. */
	public void onHit() {
	}

	public abstract RiderType getType();
}
