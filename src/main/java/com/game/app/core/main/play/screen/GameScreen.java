/*
 * Builds the world once in the constructor: a static ground, five sensor obstacles and the rider,
 * whose first ride starts at once. Each frame either updates the rider or restarts a ride on tap.
 * It then steps the world, advances the timer and the wheel angle, and moves the camera after the
 * rider. Last it draws the world and the Hud. Contact callbacks fired inside the step pass
 * obstacle touches to the rider's onHit.
 */
package com.game.app.core.main.play.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.game.app.core.main.play.Assets;
import com.game.app.core.main.play.data.riders.RiderCatalog.RiderType;
import com.game.app.core.main.play.physics.BodyFactory;

/**
 * The ride: a world with gravity, a ground whose top is at y 0.8, a few obstacles on it and one rider,
 * followed by the camera. A rider touching an obstacle is hit and passes through it (the obstacles are
 * sensors), so a rider that survives a hit goes on; once a ride ends a tap starts another.
 */
public class GameScreen extends ScreenAdapter implements ContactListener {
	/** degrees for turning wheels, one turn a second clockwise */
	public static float spinAngle;
	static final float VIEW_WIDTH = 24;
	static final float GROUND_TOP = 0.8f;
	static final short GROUND = 2, OBSTACLE = 4, RIDER = 16;

	public final World world = new World(new Vector2(0, -10), true);
	public final Hud hud = new Hud();
	public final RiderControl riderControl;
	private final Array<Body> obstacles = new Array<>();
	private final OrthographicCamera camera = new OrthographicCamera();
	private final SpriteBatch batch;

	public GameScreen(SpriteBatch batch, RiderType type) {
		this.batch = batch;
		camera.setToOrtho(false, VIEW_WIDTH, VIEW_WIDTH * 9 / 16);
		world.setContactListener(this);
		// A 4000 by 1.6 box centred at x 1950, y 0 spans x -50 to 3950 and y -0.8 to 0.8, so its
		// top is GROUND_TOP.
		BodyFactory.createBox(world, BodyDef.BodyType.StaticBody, 4000, 2 * GROUND_TOP, 1, 0, GROUND, RIDER,
				(short) 0, false).setTransform(1950, 0, 0);
		for (int i = 1; i <= 5; i++) {
			// Obstacles sit at x 30, 60 ... 150; centred at y 1.4, each stands from 0.8 to 2.0
			// and, as a sensor, reports contacts without blocking.
			Body obstacle = BodyFactory.createBox(world, BodyDef.BodyType.StaticBody, 0.8f, 1.2f, 1, 0, OBSTACLE,
					RIDER, (short) 0, true);
			obstacle.setTransform(30 * i, GROUND_TOP + 0.6f, 0);
			obstacles.add(obstacle);
		}
		riderControl = new RiderControl(this, type);
		riderControl.startRide();
	}

	@Override
	public void render(float delta) {
		if (riderControl.riding()) {
			riderControl.rider.update(delta);
		} else if (Gdx.input.justTouched()) {
			riderControl.startRide();
		}
		// one fixed step a frame: the riders push once a frame, and the window runs at 60 frames a second
		world.step(1 / 60f, 6, 2);
		hud.timer.update(delta);
		// Subtracting turns clockwise. Java's % keeps the sign, so the angle stays in (-360, 0];
		// at 60 frames a second it falls 6 each frame.
		spinAngle = (spinAngle - 360 * delta) % 360;
		// Read again after update and step, so the camera and the drawing use the ride's state as
		// it stands now; body is null once a ride ends.
		boolean riding = riderControl.riding();
		if (riding) {
			Vector2 at = riderControl.rider.body.getPosition();
			// the rider a quarter of the view left of centre; the view rises only to keep it 2 below the top
			float y = Math.max(camera.viewportHeight / 2, at.y + 2 - camera.viewportHeight / 2);
			camera.position.set(at.x + VIEW_WIDTH / 4, y, 0);
		}
		camera.update();
		Gdx.gl.glClearColor(0.55f, 0.75f, 0.95f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		batch.setProjectionMatrix(camera.combined);
		batch.begin();
		batch.draw(Assets.ground, camera.position.x - VIEW_WIDTH / 2, 0, VIEW_WIDTH, GROUND_TOP);
		for (Body obstacle : obstacles) {
			batch.draw(Assets.obstacle, obstacle.getPosition().x - 0.4f, GROUND_TOP, 0.8f, 1.2f);
		}
		if (riding) {
			riderControl.rider.render(batch);
		}
		batch.end();
		// Called after batch.end, because Hud begins the batch again with its own pixel
		// projection.
		hud.render(batch, riderControl);
	}

	@Override
	public void resize(int width, int height) {
		camera.setToOrtho(false, VIEW_WIDTH, VIEW_WIDTH * height / width);
	}

	@Override
	public void beginContact(Contact contact) {
		// Each rider fixture entering an obstacle begins its own contact, so a rider built of
		// several fixtures can report several hits for one obstacle.
		if (hits(contact.getFixtureA(), contact.getFixtureB()) || hits(contact.getFixtureB(), contact.getFixtureA())) {
			riderControl.rider.onHit();
		}
	}

	private static boolean hits(Fixture obstacle, Fixture rider) {
		return obstacle.getFilterData().categoryBits == OBSTACLE && rider.getFilterData().categoryBits == RIDER;
	}

	@Override
	public void endContact(Contact contact) {
	}

	@Override
	public void preSolve(Contact contact, Manifold oldManifold) {
		// the ground (obstacles are sensors, never solved) has no friction: the riders alone set their speed
		contact.setFriction(0);
	}

	@Override
	public void postSolve(Contact contact, ContactImpulse impulse) {
	}
}
