/*
 * Fixed-rotation box rider that, while GameState.mode is 11, times how long it has been above
 * ground and turns each fresh touch into lift. A touch on the ground gives a small impulse, one
 * while rising adds a force, and one while falling gives a larger impulse; any hit stops the HUD
 * timer and crashes with code 4. render uses the same ground height and vertical velocity tests to
 * choose wing sprites and animates the rider by time in the air.
 */
package com.game.app.core.main.play.entity.rider;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.World;
import com.game.app.core.main.play.Assets;
import com.game.app.core.main.play.data.riders.RiderCatalog.RiderType;
import com.game.app.core.main.play.entity.GameState;
import com.game.app.core.main.play.physics.BodyFactory;
import com.game.app.core.main.play.physics.PhysicsVectors;
import com.game.app.core.main.play.screen.GameScreen;

/** Golden bird rider */
public final class BirdRider extends RiderBase {
	// flight time
	private float airTime;

	/**
	 * bounds is allocated here and repositioned every update during mode 11.
	 */
	public BirdRider(World world, GameScreen game) {
		super(world, game);
		this.bounds = new Rectangle();
	}

	@Override
	public final RiderType getType() {
		return RiderType.GOLDEN_BIRD;
	}

	@Override
	protected final void createBody() {
		body = BodyFactory.createBox(world, BodyDef.BodyType.DynamicBody, 3.1136363f, 1.5666666f,
				0.2f, 0, BodyFactory.RIDER, BodyFactory.RIDER_MASK, (short) 1, false);
		body.setFixedRotation(true);
		// Restarts flight time for each newly created body.
		airTime = 0;
		body.setLinearVelocity(5.5f, 0);
	}

	@Override
	public final void update(float delta) {
		if (GameState.mode == 11) {
			// Centred box 3.425 wide and 2.35 tall around the body position.
			bounds.set((body.getPosition().x - 1.7125f), (body.getPosition().y - 1.175f), (1.7125f * 2f), (1.175f * 2f));
			// reset flight time while on the ground
			if (body.getPosition().y < 1.8f) {
				// 1.8 is the ground line used by both update and render; below it the rider
				// animation stays at its start.
				airTime = 0f;
			} else {
				airTime += delta;
			}
			if (Gdx.input.justTouched()) {
				// on the ground: short thrust
				if (body.getPosition().y < 1.8f) {
					// Ground tap: an upward impulse of 2.
					PhysicsVectors.force.set(0, 2f);
					// ... on y-axis only
					body.applyLinearImpulse(PhysicsVectors.force, body.getPosition(), true);
				} else if (body.getLinearVelocity().y > 0) {
					// already flying up so give it an extra boost
					body.applyForceToCenter(0, 100, true);
				} else {
					// thrust!
					PhysicsVectors.force.set(0, 3f);
					// ... on y-axis only
					body.applyLinearImpulse(PhysicsVectors.force, body.getPosition(), true);
				}
			}
			// if hit die
			if (hits > 0) {
				game.hud.timer.stop();
				// update does not call super.update, so one hit ends the ride instead of two.
				game.riderControl.crash(4);
			}
		}
	}

	/**
	 * On the ground long wings and propeller are drawn, rising shows short wings at the propeller
	 * position, and falling shows the propeller alone; the rider is drawn last, animated by
	 * airTime.
	 */
	@Override
	public final void render(SpriteBatch batch) {
		//long wingspan
		if (body.getPosition().y < 1.8f) {
			// body
			batch.draw(Assets.birdBody, (body.getPosition().x - 1.7125f), (body.getPosition().y - 1.175f), 3.425f, 2.35f);
			// super long wings
			batch.draw(Assets.birdLongWings.getFrame(0), (body.getPosition().x - 1.5f), (body.getPosition().y - 1.6f), 2.7f, 1.35f);
			// spinning propellor
			batch.draw(Assets.birdPropeller, (body.getPosition().x + 1.53f), (body.getPosition().y - 0.32f), 1.025f, 1.05f);
			// short wing span
		} else if (body.getLinearVelocity().y > 0) {
			// body
			batch.draw(Assets.birdBody, (body.getPosition().x - 1.7125f), (body.getPosition().y - 1.175f), 3.425f, 2.35f);
			// super short wings
			batch.draw(Assets.birdShortWings.getFrame(0), (body.getPosition().x + 1.53f), (body.getPosition().y - 0.32f), 1.025f, 1.05f);
		} else {
			// body
			batch.draw(Assets.birdBody, (body.getPosition().x - 1.7125f), (body.getPosition().y - 1.175f), 3.425f, 2.35f);
			// spinning propellor
			batch.draw(Assets.birdPropeller, (body.getPosition().x + 1.53f), (body.getPosition().y - 0.32f), 1.025f, 1.05f);
		}
		// rider, animated by flight time
		batch.draw(Assets.birdRider.getAnimatedFrame(0, airTime), (body.getPosition().x - 1.2f), (body.getPosition().y - 1.0f),
					1.925f, 1.175f);
	}
}
