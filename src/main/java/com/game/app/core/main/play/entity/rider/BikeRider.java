/*
 * Bike built from a five-point polygon chassis and two circular wheel bodies held to it by
 * revolute joints. createBody makes all three bodies and joints, spawn places the wheels at the
 * joint offsets around the spawn point, and update, only while GameState.mode is 8, refreshes the
 * bounds, lets a touch jump the bike when both wheels are low and crashes with code 1 on a hit.
 * render layers rear wheel, rider sprite, then front wheel, and destroy removes the wheels before
 * the chassis.
 */
package com.game.app.core.main.play.entity.rider;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.game.app.core.main.play.Assets;
import com.game.app.core.main.play.data.riders.RiderCatalog.RiderType;
import com.game.app.core.main.play.entity.GameState;
import com.game.app.core.main.play.physics.BodyFactory;
import com.game.app.core.main.play.physics.PhysicsVectors;
import com.game.app.core.main.play.screen.GameScreen;

/** Let's go for a ride */
public final class BikeRider extends RiderBase {
	// body pieces
	public Body frontWheel = null;
	/**
	 * Null until createBody runs and again after destroy, so render and update assume the bike has
	 * been created.
	 */
	public Body rearWheel = null;
	// joints
	RevoluteJointDef joint;

	// rider size
	public float width;
	/**
	 * width and height size the outline, the bounds and the sprite offset together.
	 */
	public float height;
	/**
	 * Advances only inside update during mode 8 and is reset on spawn, so the rider animation
	 * restarts with each ride.
	 */
	private float animTime;

	// outline of bike rider
	private Vector2 outline[];

	public BikeRider(World world, GameScreen game) {
		super(world, game);
		width = 3.25f;
		height = 2.05f;
		joint = new RevoluteJointDef();
		// With width 3.25 and height 2.05 the points are (1.625, -0.5125), (-0.542, 0.82),
		// (-1.625, -0.5125), (-1.625, -1.025) and (1.625, -1.025): a flat base with a peak toward
		// the rear; it is fixed at construction, so later width or height changes do not reshape
		// it.
		outline = new Vector2[]{
				new Vector2((width / 2f), (-height / 4f)),
				new Vector2((-width / 6f), (height / 2.5f)),
				new Vector2((-width / 2f), (-height / 4f)),
				new Vector2((-width / 2f), (-height / 2f)),
				new Vector2((width / 2f), (-height / 2f))
		};
		this.bounds = new Rectangle();
	}

	@Override
	public final RiderType getType() {
		return RiderType.GOLDEN_BIKE;
	}

	@Override
	public final void spawn(float x, float y) {
		super.spawn(x, y);
		// set position of wheels
		frontWheel.setTransform(x + 1.4f, y - 0.75f, 0);
		rearWheel.setTransform(x - 1.4f, y - 0.75f, 0);
		// reset animation time
		animTime = 0;
	}

	@Override
	protected final void createBody() {
		body = BodyFactory.createPolygon(world, BodyDef.BodyType.DynamicBody, outline);
		frontWheel = BodyFactory.createCircle(world, BodyDef.BodyType.DynamicBody, 0,
				0.4f, 0.9f, BodyFactory.RIDER, BodyFactory.RIDER_MASK, false);
		rearWheel = BodyFactory.createCircle(world, BodyDef.BodyType.DynamicBody, 0,
				0.4f, 0.9f, BodyFactory.RIDER, BodyFactory.RIDER_MASK, false);
		// join front wheel to rider
		joint.bodyA = body;
		joint.bodyB = frontWheel;
		joint.collideConnected = false;
		// Front anchor in chassis-local coordinates, matching the front wheel's spawn offset.
		joint.localAnchorA.set(1.4f, -0.75f);
		joint.localAnchorB.set(0, 0);
		joint.enableMotor = true;
		// The same joint definition is reused for the rear wheel; each createJoint reads its
		// fields at call time, so both assignments must be completed before each call.
		world.createJoint(joint);
		// join rear wheel to rider
		joint.bodyA = body;
		joint.bodyB = rearWheel;
		joint.collideConnected = false;
		joint.localAnchorA.set(-1.4f, -0.75f);
		joint.localAnchorB.set(0, 0);
		joint.enableMotor = true;
		world.createJoint(joint);
		// go go go
		body.setLinearVelocity(4.5f, 0f);
		frontWheel.setLinearVelocity(4.5f, 0f);
		rearWheel.setLinearVelocity(4.5f, 0f);
	}

	@Override
	public final void destroy() {
		// destroy wheels
		if (frontWheel != null) {
			// Wheels go first; super.destroy then removes the chassis, and Box2D also deletes the
			// joints attached to a destroyed body.
			world.destroyBody(frontWheel);
			frontWheel = null;
		}

		if (rearWheel != null) {
			world.destroyBody(rearWheel);
			rearWheel = null;
		}

		super.destroy();
	}

	@Override
	public final void update(float delta) {
		if (GameState.mode == 8) {
			// Covers the central two thirds of the width, 2.167 units starting 1.083 left of
			// centre, and 1.64 units up from the chassis bottom.
			bounds.set((body.getPosition().x - (width / 3f)), (body.getPosition().y - (height / 2f)), (width / 1.5f), (height / 1.25f));
			// must be on the ground and click
			if ((frontWheel.getPosition().y < 1.22f) && (rearWheel.getPosition().y < 1.22f) && Gdx.input.justTouched()) {
				// Jumping needs a fresh touch while both wheel centres are below 1.22, so the bike
				// cannot jump again in mid-air.
				PhysicsVectors.force.set(0, 60f);
				// offset the force to rear of bike a smidge
				PhysicsVectors.point.set(body.getPosition().x - 0.08f, body.getPosition().y);
				// The upward 60 impulse acts 0.08 behind centre, adding an angular impulse of
				// -0.08 × 60 = -4.8, a slight clockwise tip that lifts the rear.
				body.applyLinearImpulse(PhysicsVectors.force, PhysicsVectors.point, true);
			}
			// keep animating the rider
			animTime += delta;
			// if hit die
			if (hits > 0) {
				game.hud.timer.stop();
				// update does not call super.update, so any single hit crashes the bike rather
				// than waiting for two.
				game.riderControl.crash(1);
			}
		}
	}

	/**
	 * Both wheels spin by the shared GameScreen.spinAngle instead of their own body angles; the
	 * rider sprite is the only part that follows the chassis angle.
	 */
	@Override
	public final void render(SpriteBatch batch) {
		// draw rear wheel
		batch.draw(Assets.bikeRearWheel, (rearWheel.getPosition().x - 0.4f), (rearWheel.getPosition().y - 0.4f), 0.4f, 0.4f, 0.8f, 0.8f, 1, 1,
				GameScreen.spinAngle);
		// draw rider
		Sprite riderSprite = Assets.bikeRider.getSprite(animTime);
		// The sprite's lower-left corner is the chassis centre minus half the rider size.
		riderSprite.setPosition(((body.getPosition().x - (width / 2))), ((body.getPosition().y - (height / 2))));
		// set rotation in degrees
		riderSprite.setRotation((float) Math.toDegrees(body.getAngle()));
		// draw when we're done!
		riderSprite.draw(batch);
		// draw front wheel
		batch.draw(Assets.bikeFrontWheel, (frontWheel.getPosition().x - 0.375f), (frontWheel.getPosition().y - 0.375f), 0.375f, 0.375f, 0.75f, 0.75f,
				1, 1, GameScreen.spinAngle);
	}

	@Override
	public final void onHit() {
		// Counts hits exactly as RiderBase does; update reacts to the first one.
		hits++;
	}
}
