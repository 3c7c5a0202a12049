/*
 * Running and swimming piggy rider built on Piggy rather than RiderBase, with its own hit counter.
 * While GameState.mode is 12, update sets pose from height, raises a target speed in bands of
 * distance travelled, holds horizontal speed near that target, and turns touch into upward force
 * and no touch into downward force. Outside any mode check, two hits end the ride. render picks
 * sprites by pose, game mode, vertical velocity and the animation mode, then draws the bucket on
 * top.
 */
package com.game.app.core.main.play.entity.rider;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.World;
import com.game.app.core.main.play.Assets;
import com.game.app.core.main.play.data.riders.RiderCatalog.RiderType;
import com.game.app.core.main.play.entity.GameState;
import com.game.app.core.main.play.entity.Piggy;
import com.game.app.core.main.play.physics.BodyFactory;
import com.game.app.core.main.play.physics.PhysicsVectors;
import com.game.app.core.main.play.screen.GameScreen;

/** RUN PIGGY RUN */
public final class PiggyRider extends Piggy {
	/**
	 * Counted by onHit and reset only in createBody, so ending the ride after two hits depends on
	 * a fresh body.
	 */
	protected int hitCount;
	/**
	 * Recomputed every update in mode 12 from the 1.74 height line; createBody starts it at 1.
	 */
	public int pose; // 0 = swim mode, 1 = run mode
	/**
	 * Target horizontal speed, chosen by distance in update.
	 */
	private float speed = 3.5f; // starting speed
	// animation start time
	private float elapsed = 0;
	// animation modes
	private Piggy.Mode mode;

	/**
	 * Hit counting is in hitCount, not RiderBase's hits.
	 */
	public PiggyRider(World world, GameScreen game) {
		super(world, game);
	}

	@Override
	public final RiderType getType() {
		return RiderType.GOLDEN_BUCKET;
	}

	@Override
	protected final void createBody() {
		hitCount = 0;
		pose = 1;
		// normal animation mode
		mode = Piggy.Mode.normal;
		// The body shape is loaded from a data file instead of built from numbers.
		body = BodyFactory.createFromFile(world, BodyDef.BodyType.DynamicBody, "data/piggy", "piggyrun");
		body.setFixedRotation(true);
		// Restarts the animation clock with each new body.
		elapsed = 0;
	}

	@Override
	public final void update(float delta) {
		// Pose, speed and touch forces change only in this mode.
		if (GameState.mode == 12) {
			// increase animation time
			elapsed += delta;
			// set bounds
			bounds.set((body.getPosition().x - 0.9f), (body.getPosition().y - 0.5f), 1.8f, 1.0f);

			// set mode
			if (body.getPosition().y < 1.74) {
				// swim mode
				pose = 0;
			} else {
				// run mode
				pose = 1;
			}
			// increase speed with distance
			if (body.getPosition().x < 150) {
				// Bands of 150 units: x = 320 gives 4.5; x exactly 150, 300, 450, 600 or 750, or
				// beyond 900, matches no branch and keeps the previous speed.
				speed = 3.5f;
			} else if (body.getPosition().x > 150 && body.getPosition().x < 300) {
				speed = 4.0f;
			} else if (body.getPosition().x > 300 && body.getPosition().x < 450) {
				speed = 4.5f;
			} else if (body.getPosition().x > 450 && body.getPosition().x < 600) {
				speed = 5.0f;
			} else if (body.getPosition().x > 600 && body.getPosition().x < 750) {
				speed = 5.5f;
			} else if (body.getPosition().x > 750 && body.getPosition().x < 900) {
				speed = 5.5f;
			}
			// simulate wild acceleration
			if (body.getLinearVelocity().x < (speed / 1.1f)) {
				// Only when speed falls below about 91% of the target, for example 4.09 when the
				// target is 4.5; vertical velocity is kept.
				body.setLinearVelocity(speed, body.getLinearVelocity().y);
			}
			// not touched: push down
			if (!Gdx.input.isTouched(0) && !Gdx.input.isTouched(1)) {
				// A touch from either of the first two pointers counts; with neither, a downward
				// force of 2 pulls the piggy toward the water.
				PhysicsVectors.force.set(0, -2f);
				body.applyForceToCenter(PhysicsVectors.force, true);
			} else {
				// touched: push up, less when already rising
				if (body.getLinearVelocity().y > 0.3f) {
					// While already rising faster than 0.3 the lift drops from 20 to 5, limiting
					// how fast the piggy climbs.
					PhysicsVectors.force.set(0, 5f);
				} else {
					PhysicsVectors.force.set(0, 20f);
				}
				body.applyForceToCenter(PhysicsVectors.force, true);
			}
		}
		// if hit die
		if (hitCount >= 2) {
			// Sits outside the mode check, so two hits end the ride in any mode, and it is called
			// again on every update while hitCount stays at 2 or more.
			game.riderControl.endRide();
		}
	}

	@Override
	public final void render(SpriteBatch batch) {
		// In mode 12, pose 0 swims and pose 1 flies while rising or shows a still swim frame while
		// falling; in other modes both poses draw the golden piggy, choosing the special sprite
		// when mode is not normal.
		switch (pose) {
			case 0:
				// golden bucket mode
				if (GameState.mode == 12) {
					batch.draw(Assets.piggySwimming.getAnimatedFrame(0, elapsed), (body.getPosition().x - 1.125f),
							(body.getPosition().y - 0.75f), 2.25f, 1.5f);
					// golden piggy swim mode
				} else if (mode == Piggy.Mode.normal) {
					batch.draw(Assets.goldenPiggy.getAnimatedFrame(0, elapsed), (body.getPosition().x - 1.525f),
							(body.getPosition().y - 0.85f), 3.05f, 1.7f);
				} else {
					batch.draw(Assets.goldenPiggySpecial.getAnimatedFrame(0, elapsed), (body.getPosition().x - 1.525f),
							(body.getPosition().y - 0.85f), 3.05f, 1.7f);
				}
				break;
			case 1:
				// golden bucket mode
				if (GameState.mode == 12) {
					// flying in the air
					if (body.getLinearVelocity().y > 0) {
						// Rising above the water line uses the flying animation.
						batch.draw(Assets.piggyFlying.getAnimatedFrame(0, elapsed), (body.getPosition().x - 1.125f),
								(body.getPosition().y - 0.75f), 2.25f, 1.5f);
					} else {
						// swim mode
						batch.draw(Assets.piggySwimming.getAnimatedFrame(0, 0), (body.getPosition().x - 1.125f),
								(body.getPosition().y - 0.75f), 2.25f, 1.5f);
					}
					// golden piggy swim mode
				} else if (mode == Piggy.Mode.normal) {
					batch.draw(Assets.goldenPiggy.getAnimatedFrame(0, elapsed), (body.getPosition().x - 1.525f),
							(body.getPosition().y - 0.85f), 3.05f, 1.7f);
				} else {
					batch.draw(Assets.goldenPiggySpecial.getAnimatedFrame(0, elapsed), (body.getPosition().x - 1.525f),
							(body.getPosition().y - 0.85f), 3.05f, 1.7f);
				}
				break;
		}
		// draw the bucket
		batch.draw(Assets.goldenBucket, (body.getPosition().x - 0.2f), (body.getPosition().y - 0.59999996f), 1.2f, 1.8f);
	}

	@Override
	public final void onHit() {
		// Counts hits; update ends the ride at two.
		hitCount++;
	}
}
