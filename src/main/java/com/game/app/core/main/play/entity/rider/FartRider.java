/*
 * Gliding rider that extends Rider directly, so it has no hit counter and ends by time alone.
 * createBody turns off gravity, launches the body at speed 15, derives the ride duration from an
 * upgrade level and starts the HUD timer with it. While GameState.mode is 10, update advances its
 * own timer and ends the ride once the timer passes that duration; destroy clears the timer for
 * the next ride.
 */
package com.game.app.core.main.play.entity.rider;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.World;
import com.game.app.core.main.play.Assets;
import com.game.app.core.main.play.data.riders.RiderCatalog.RiderType;
import com.game.app.core.main.play.entity.GameState;
import com.game.app.core.main.play.entity.Rider;
import com.game.app.core.main.play.physics.BodyFactory;
import com.game.app.core.main.play.screen.GameScreen;
import com.game.app.core.main.play.settings.GameSettings;

/** Fart rider */
public final class FartRider extends Rider {
	// duration of effect in seconds
	public int duration = 5;
	// internal timer
	private float timer;

	/**
	 * bounds is allocated here and moved every update during mode 10.
	 */
	public FartRider(World world, GameScreen game) {
		super(world, game);
		this.bounds = new Rectangle();
	}

	@Override
	public final void update(float delta) {
		if (GameState.mode == 10) {
			// A 1 by 1 box centred on the body.
			bounds.set((body.getPosition().x - 0.5f), (body.getPosition().y - 0.5f), 1.0f, 1.0f);
			// increase timer
			timer += delta;
			// Strictly greater, so with duration 9 the ride ends on the first update after 9
			// seconds have accumulated.
			if (timer > duration) {
				game.riderControl.endRide();
			}
		}
	}

	@Override
	public final void render(SpriteBatch batch) {
		// rider
		batch.draw(Assets.piggyFlying.getFrame(0), (body.getPosition().x - 1.125f),
				(body.getPosition().y - 0.75f), 2.25f, 1.5f);
		// fart cloud behind the rider
		batch.draw(Assets.fartCloud.getFrame(0), (body.getPosition().x - 2.8125f),
				(body.getPosition().y - 0.75f), 2.25f, 1.5f);
	}

	@Override
	public final void destroy() {
		if (body != null) {
			// The timer is reset only here, so a new ride starts from zero only after the previous
			// body was destroyed.
			world.destroyBody(body);
			// reset the timer
			timer = 0;
			body = null;
		}
	}

	@Override
	public final RiderType getType() {
		return RiderType.FART;
	}

	@Override
	protected final void createBody() {
		body = BodyFactory.createBox(world, BodyDef.BodyType.DynamicBody, 0.4f, 1.25f, 1.0f, 0, BodyFactory.RIDER,
				BodyFactory.RIDER_MASK, (short) 1, false);
		// glide!
		body.setGravityScale(0);
		body.setLinearVelocity(15, 0);
		// ride duration grows with the upgrade level
		duration = GameSettings.getInstance().getUpgradeLevel(1) * 3 + 3;
		// The HUD countdown receives the same duration that update checks.
		game.hud.timer.start(duration);
	}
}
