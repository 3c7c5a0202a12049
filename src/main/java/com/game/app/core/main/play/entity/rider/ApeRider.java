/*
 * Box-shaped rider that, while GameState.mode is 13, is pushed up or down by a fixed impulse every
 * update, with each fresh touch flipping the push between up and down. The impulse sign lives in
 * direction, update keeps the collision bounds on the body, and any recorded hit stops the HUD
 * timer and crashes the ride with code 3. Rendering does not use the body's angle and picks one of
 * three sprites by height alone.
 */
package com.game.app.core.main.play.entity.rider;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.World;
import com.game.app.core.main.play.Assets;
import com.game.app.core.main.play.SoundEffects;
import com.game.app.core.main.play.data.riders.RiderCatalog.RiderType;
import com.game.app.core.main.play.entity.GameState;
import com.game.app.core.main.play.physics.BodyFactory;
import com.game.app.core.main.play.physics.PhysicsVectors;
import com.game.app.core.main.play.screen.GameScreen;

/** Golden ape rider */
public final class ApeRider extends RiderBase {
	/**
	 * Sign of the vertical impulse, 1 for up and -1 for down; only a touch in update changes it.
	 */
	public float direction = 1;

	public ApeRider(World world, GameScreen game) {
		super(world, game);
		this.bounds = new Rectangle();
	}

	@Override
	public final RiderType getType() {
		return RiderType.GOLDEN_APE;
	}

	@Override
	protected final void createBody() {
		body = BodyFactory.createBox(world, BodyDef.BodyType.DynamicBody, 1.47f, 2.875f,
				1.0f, 0, BodyFactory.RIDER, BodyFactory.RIDER_MASK, (short) 1, false);
		body.setFixedRotation(true);
		// Launches up and to the right at (8, 3) as soon as the body exists.
		body.setLinearVelocity(8, 3);
		SoundEffects.play(SoundEffects.ape);
	}

	@Override
	public final void update(float delta) {
		if (GameState.mode == 13) {
			PhysicsVectors.force.set(0, direction);
			// The box is 3.675 wide but starts only 1.225 left of centre, so it reaches 2.45 to
			// the right; vertically it spans 1.15 either side of centre.
			bounds.set((body.getPosition().x - 1.225f), (body.getPosition().y - 1.150f), 3.675f, (1.150f * 2f));
			// Applied once per update and not scaled by delta, so the ape keeps speeding up
			// vertically in one direction until a touch flips it.
			body.applyLinearImpulse(PhysicsVectors.force, body.getPosition(), true);
			// flip direction
			if (Gdx.input.justTouched()) {
				// Multiplying by -1 switches between exactly 1 and -1.
				direction *= -1;
			}
			// if hit die
			if (hits > 0) {
				game.hud.timer.stop();
				// update does not call super.update, so RiderBase's two-hit destroy never runs
				// here; a single hit is enough to crash.
				game.riderControl.crash(3);
			}
		}
	}

	/**
	 * Above y 9 the sky sprite is drawn and below y 3 the ground sprite; both reset the shared ape
	 * animation time, and in between a fixed flying frame is drawn.
	 */
	@Override
	public final void render(SpriteBatch batch) {
		// high up in the air
		if (body.getPosition().y > 9) {
			// use the sky sprite
			batch.draw(Assets.apeHigh.getFrame(0), (body.getPosition().x - 1.5625f),
					(body.getPosition().y - 2.05f), 3.125f, 4.1f);
			// reset the ape animation time
			Assets.apeAnimation.time = 0;
			// close to the ground
		} else if (body.getPosition().y < 3) {
			// use the ground sprite
			batch.draw(Assets.apeLow.getFrame(0), (body.getPosition().x - 2.4125f),
					(body.getPosition().y - 1.65f), 4.825f, 3.3f);
			// reset the ape animation time
			Assets.apeAnimation.time = 0;
		} else {
			// draw ape sprite
			batch.draw(Assets.apeFlying.getFrame(1), (body.getPosition().x - 1.8375f),
					(body.getPosition().y - 1.9375f), 3.675f, 3.875f);
		}
	}
}
