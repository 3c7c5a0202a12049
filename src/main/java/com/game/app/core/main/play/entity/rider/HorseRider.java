/*
 * Fixed-rotation box rider that, while GameState.mode is 14, jumps on a touch near the ground,
 * glides with reduced gravity while falling and held, and falls faster when released. A floor on
 * horizontal speed keeps it moving forward, and any hit stops the HUD timer and crashes with code
 * 5. render uses the same 2.2 ground height to choose running or jumping frames and adds two
 * spinning knee sprites.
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

/** Golden horse rider */
public final class HorseRider extends RiderBase
{
	/**
	 * Side length of each knee sprite, which rotates about its centre.
	 */
	public float kneeSize;
	/**
	 * Animation clock for both body animations, reset in createBody.
	 */
	private float elapsed = 0;

	public HorseRider( World world, GameScreen game )
	{
		super( world, game );
		// size of the knee sprites
		kneeSize = 0.75f;
		this.bounds = new Rectangle();
	}

	@Override
	public final RiderType getType()
	{
		return RiderType.GOLDEN_HORSE;
	}

	@Override
	protected final void createBody()
	{
		body = BodyFactory.createBox( world, BodyDef.BodyType.DynamicBody, 3.02f, 1.6833334f, 1.0f, 0, BodyFactory.RIDER,
				BodyFactory.RIDER_MASK, (short) 1, false );
		body.setFixedRotation(true);
		// Restarts the animation for each new body.
		elapsed = 0;
	}

	@Override
	public final void update( float delta )
	{
		if( GameState.mode == 14 )
		{
			// increase frame elapsed time
			elapsed += delta;
			// Centred box 3.775 wide and 2.525 tall.
			bounds.set( ( body.getPosition().x - 1.8875f ), ( body.getPosition().y - 1.2625f ), ( 1.8875f * 2f ),
						( 1.2625f * 2f ) );
			// on the ground
			if( body.getPosition().y < 2.2f )
			{
				// A jump needs a fresh touch while the body is below the 2.2 ground line.
				if( Gdx.input.justTouched() )
				{
					// Upward impulse of 20 on the y axis only.
					PhysicsVectors.impulse.set( 0, 20f );
					// ... on y-axis only
					body.applyLinearImpulse( PhysicsVectors.impulse, body.getPosition(), true );
				}
				// land gracefully
				if( body.getGravityScale() < 0.5f )
				{
					// Restores full gravity on landing in case the ride touched down while gliding
					// at 0.2.
					body.setGravityScale( 1 );
				}
			} else if( body.getLinearVelocity().y < 0 )
			{
				// falling while touched: glide
				if( Gdx.input.isTouched() )
				{
					// reduce falling speed by reducing gravity effect
					if( body.getGravityScale() > 0.5 )
					{
						// Checking against 0.5 means the scale is set once, only when switching
						// from normal gravity.
						body.setGravityScale( 0.2f );
					}		
					// falling speed back to normal
				} else
				{
					// restore normal gravity
					if( body.getGravityScale() < 0.5f )
					{
						// Releasing mid-fall restores full gravity.
						body.setGravityScale( 1 );
					}
					// Added each update while falling untouched, so releasing drops the horse
					// faster than gravity alone.
					body.applyForceToCenter( 0, -20, true );
				}
			}
			// keep a minimum forward speed
			if (body.getLinearVelocity().x < 3.2f) {
				// Below 3.2 the velocity is reset to (3.5, 0), which also clears any vertical
				// velocity in that update.
				body.setLinearVelocity(3.5f, 0);
			}
			// if hit die
			if( hits > 0 )
			{
				game.hud.timer.stop();
				// update does not call super.update, so a single hit crashes the ride.
				game.riderControl.crash( 5 );
			}
		}
	}

	@Override
	public final void render( SpriteBatch batch )
	{
		// Both knees spin at four times the shared spin angle, in the opposite direction.
		if( body.getPosition().y < 2.2f )
		{
			// body
			batch.draw( Assets.horseRunning.getAnimatedFrame( 0, elapsed ), ( body.getPosition().x - 1.8875f ),
						( body.getPosition().y - 1.2625f ), 3.775f, 2.525f );
		} else
		{
			// body
			batch.draw( Assets.horseJumping.getAnimatedFrame( 0, elapsed ), ( body.getPosition().x - 1.8875f ),
						( body.getPosition().y - 1.2625f ), 3.775f, 2.525f );
		}
		// rear knee
		batch.draw( Assets.horseKnee, ( body.getPosition().x - 1.55f ), ( body.getPosition().y - 1.5f ), kneeSize / 2, kneeSize / 2, kneeSize, kneeSize, 1, 1,
					-GameScreen.spinAngle * 4 );
		// front knee
		batch.draw( Assets.horseKnee, ( 0.55f + body.getPosition().x ), ( body.getPosition().y - 1.5f ), kneeSize / 2, kneeSize / 2, kneeSize, kneeSize, 1, 1,
					-GameScreen.spinAngle * 4 );
	}
}
