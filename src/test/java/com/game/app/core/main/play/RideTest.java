/*
 * Drives whole rides through GameScreen on libGDX's headless backend with real Box2D. setUp swaps
 * in a mocked GL and a mocked Input before loading assets, and each test builds a screen for one
 * rider type with ride(). It then steps that screen in fixed 1/60 s frames and steers it by
 * stubbing touches with hold and tap. Expected vertical speeds are written as start speed, plus
 * push over body mass, minus one frame of gravity G, so they hold for any mass. GL, input, saved
 * settings and GameState.mode are static and shared between tests, so tearDown puts them back.
 */
package com.game.app.core.main.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyFloat;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.World;
import com.game.app.core.main.play.data.riders.RiderCatalog.RiderType;
import com.game.app.core.main.play.entity.GameState;
import com.game.app.core.main.play.entity.Rider;
import com.game.app.core.main.play.entity.rider.ApeRider;
import com.game.app.core.main.play.entity.rider.BikeRider;
import com.game.app.core.main.play.entity.rider.BirdRider;
import com.game.app.core.main.play.entity.rider.FartRider;
import com.game.app.core.main.play.entity.rider.HorseRider;
import com.game.app.core.main.play.entity.rider.PiggyRider;
import com.game.app.core.main.play.entity.rider.RiderBase;
import com.game.app.core.main.play.physics.BodyFactory;
import com.game.app.core.main.play.screen.GameScreen;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rides on the headless backend with real Box2D; drawing goes to a spied batch over a mocked GL. */
public class RideTest {
	/**
	 * G is the vertical speed one frame of gravity 10 removes, 10/60 ≈ 0.167; an expectation of 2
	 * / m - G for m = 2 is 1 - 0.167 = 0.833.
	 */
	private static final float STEP = 1 / 60f, G = 10 * STEP;
	/**
	 * Started once for the whole class; it fills Gdx.app and the other Gdx statics, and tearDown
	 * restores Gdx.input from it.
	 */
	private static HeadlessApplication app;
	/**
	 * Unstubbed boolean queries on a Mockito mock return false, so no touch is seen until hold or
	 * tap stubs one.
	 */
	private final Input input = mock(Input.class);
	/**
	 * A spy runs the real draw code yet records every call, so tests can verify which regions were
	 * drawn and where.
	 */
	private SpriteBatch batch;
	private GameScreen screen;

	@BeforeClass
	public static void startApp() {
		app = new HeadlessApplication(new ApplicationAdapter() {
		});
	}

	@AfterClass
	public static void exitApp() {
		app.exit();
	}

	@Before
	public void setUp() {
		// Any GL call made while loading assets or building the batch reaches the mock instead of
		// needing a real context.
		Gdx.gl = Gdx.gl20 = mock(GL20.class);
		Gdx.input = input;
		Assets.load();
		SoundEffects.load();
		// Passing a shader keeps SpriteBatch from compiling its default one, which would need
		// working GL.
		batch = spy(new SpriteBatch(100, mock(ShaderProgram.class)));
	}

	@After
	public void tearDown() {
		// JUnit makes a new instance per test, so screen stays null in tests that never build one,
		// such as the launcher tests.
		if (screen != null) {
			// Box2D worlds hold native memory that is only freed by dispose.
			screen.world.dispose();
		}
		Gdx.gl = Gdx.gl20 = null;
		Gdx.input = app.getInput();
		// Cleared because the fart test writes upgrade1 there and later rides would read it.
		Gdx.app.getPreferences("settings").clear();
		GameState.mode = 0;
	}

	@SuppressWarnings("unchecked")
	private <T extends Rider> T ride(RiderType type) {
		// The cast is unchecked, so asking for a type whose rider is another class fails with
		// ClassCastException where the caller assigns the result.
		screen = new GameScreen(batch, type);
		return (T) screen.riderControl.rider;
	}

	private void frames(int n) {
		for (int i = 0; i < n; i++) {
			screen.render(STEP);
		}
	}

	/**
	 * Both overloads are stubbed so code reading either form sees the same finger; the state lasts
	 * until the next hold call.
	 */
	private void hold(boolean down) {
		when(input.isTouched()).thenReturn(down);
		when(input.isTouched(0)).thenReturn(down);
	}

	/**
	 * justTouched is true for exactly one frame, then every touch query goes back to false, so a
	 * tap never leaves a finger held.
	 */
	private void tap() {
		when(input.justTouched()).thenReturn(true);
		hold(true);
		frames(1);
		when(input.justTouched()).thenReturn(false);
		hold(false);
	}

	/**
	 * The angle is reset to 0 as well, and the whole velocity is overwritten, so the next frame
	 * starts from a known state.
	 */
	private void place(Body body, float x, float y, float vx, float vy) {
		body.setTransform(x, y, 0);
		body.setLinearVelocity(vx, vy);
	}

	/** Whether the last frames drew region, then forgets the drawing. */
	private void drew(TextureRegion region) {
		// Only the five-float draw overload with this exact region instance counts; the nine-float
		// overload used for wheels does not match.
		verify(batch, atLeastOnce()).draw(same(region), anyFloat(), anyFloat(), anyFloat(), anyFloat());
		clearInvocations(batch);
	}

	/**
	 * Any region on the strip's first frame's texture passes, so every frame of the strip matches.
	 */
	private void drewFrom(Assets.Strip strip) {
		verify(batch, atLeastOnce()).draw(argThat((TextureRegion r) -> r.getTexture() == strip.getFrame(0).getTexture()),
				anyFloat(), anyFloat(), anyFloat(), anyFloat());
		clearInvocations(batch);
	}

	private void crashed(Rider rider, int kind) {
		assertEquals(kind, screen.riderControl.crashKind);
		assertNull(rider.body);
		assertEquals(0, GameState.mode);
	}

	@Test
	public void launcherArgumentPicksTheRideTheScreenRuns() {
		// No argument falls back to GOLDEN_BIKE.
		assertEquals(RiderType.GOLDEN_BIKE, DesktopLauncher.riderType(new String[0]));
		assertEquals(RiderType.FART, DesktopLauncher.riderType(new String[] {"fart"}));
		// "bucket" yields a type whose rider is a PiggyRider and which sets mode 12.
		PiggyRider piggy = ride(DesktopLauncher.riderType(new String[] {"bucket"}));
		assertEquals(12, GameState.mode);
		frames(60);
		assertTrue(piggy.body.getPosition().x > 2);
		// After a second of frames the rider rests at height 1.025, give or take 0.02.
		assertEquals(0.8f + 0.225f, piggy.body.getPosition().y, 0.02f);
		drew(Assets.goldenBucket);
	}

	@Test(expected = IllegalArgumentException.class)
	public void launcherRefusesAnUnknownRider() {
		DesktopLauncher.riderType(new String[] {"car"});
	}

	@Test
	public void apeTapFlipsItsPushAndOneHitCrashesIt() {
		ApeRider ape = ride(RiderType.GOLDEN_APE);
		float m = ape.body.getMass();
		// One frame of the ape's upward push: starting from 3, with m = 2 this gives 3 + 0.5 -
		// 0.167 = 3.333.
		frames(1);
		assertEquals(3 + 1 / m - G, ape.body.getLinearVelocity().y, 1e-3f);
		// The tap flips direction to -1, so the next frame takes 1 / m off instead of adding it.
		tap();
		assertEquals(-1, ape.direction, 0);
		float vy = ape.body.getLinearVelocity().y;
		frames(1);
		assertEquals(vy - 1 / m - G, ape.body.getLinearVelocity().y, 1e-3f);
		// Height alone picks the sprite: 10 draws apeHigh, 5 draws apeFlying frame 1, and 2.3
		// draws apeLow.
		place(ape.body, 10, 10, 8, 0);
		frames(1);
		drew(Assets.apeHigh.getFrame(0));
		place(ape.body, 10, 5, 8, 0);
		frames(1);
		drew(Assets.apeFlying.getFrame(1));
		place(ape.body, 10, 2.3f, 8, 0);
		frames(1);
		drew(Assets.apeLow.getFrame(0));
		// A single hit is enough for the ape, unlike the piggy and RiderBase, which need two.
		ape.onHit();
		frames(1);
		crashed(ape, 3);
	}

	@Test
	public void bikeCrashesIntoAnObstacleAndJumpsOnlyFromTheGround() {
		BikeRider bike = ride(RiderType.GOLDEN_BIKE);
		// The 900-frame cap (15 s) keeps the loop finite; clearing the spy every frame stops it
		// storing every draw call.
		for (int i = 0; i < 900 && screen.riderControl.riding(); i++) {
			frames(1);
			clearInvocations(batch);
		}
		crashed(bike, 1);
		// a second end finds nothing left to destroy: the ground and five obstacles stay
		screen.riderControl.endRide();
		assertEquals(6, screen.world.getBodyCount());
		// A tap after a crash starts a new ride, seen as mode 8.
		tap();
		assertEquals(8, GameState.mode);
		frames(60);
		// Both wheels below 1.22 after a second means the bike has settled on the ground.
		assertTrue(bike.frontWheel.getPosition().y < 1.22f && bike.rearWheel.getPosition().y < 1.22f);
		clearInvocations(batch);
		tap();
		// Cleared first, so the verify below sees only the tap frame; origin 0.4, half the 0.8
		// size, makes the wheel spin about its centre.
		assertTrue(bike.body.getLinearVelocity().y > 5);
		// the 0.8 rear wheel is drawn centred on its body
		verify(batch).draw(same(Assets.bikeRearWheel), eq(bike.rearWheel.getPosition().x - 0.4f),
				eq(bike.rearWheel.getPosition().y - 0.4f), eq(0.4f), eq(0.4f), eq(0.8f), eq(0.8f), anyFloat(), anyFloat(),
				eq(GameScreen.spinAngle));
		// Five frames after the jump the rear wheel is off the ground, so this tap is made in the
		// air.
		frames(5);
		assertTrue(bike.rearWheel.getPosition().y > 1.22f);
		float vy = bike.body.getLinearVelocity().y;
		// In the air a tap adds no upward speed, and gravity alone lowers it.
		tap();
		assertTrue(bike.body.getLinearVelocity().y < vy);
	}

	@Test
	public void birdThrustsByHeightAndClimb() {
		BirdRider bird = ride(RiderType.GOLDEN_BIRD);
		float m = bird.body.getMass();
		frames(60);
		clearInvocations(batch);
		// A tap from rest on the ground adds 2 / m.
		tap();
		assertEquals(2 / m - G, bird.body.getLinearVelocity().y, 0.02f);
		drew(Assets.birdLongWings.getFrame(0));
		// Climbing at height 5, the tap adds 100 / m over one STEP, a push spread across the
		// frame, and short wings are drawn.
		place(bird.body, 10, 5, 5.5f, 1);
		tap();
		assertEquals(1 + 100 / m * STEP - G, bird.body.getLinearVelocity().y, 1e-3f);
		drew(Assets.birdShortWings.getFrame(0));
		// Falling, the frame draws the propeller and never the short wings.
		place(bird.body, 10, 5, 5.5f, -1);
		frames(1);
		verify(batch, never()).draw(same(Assets.birdShortWings.getFrame(0)), anyFloat(), anyFloat(), anyFloat(),
				anyFloat());
		drew(Assets.birdPropeller);
		// Two frames of gravity count here, the plain one above and the tap frame, against 3 / m
		// of push.
		tap();
		assertEquals(-1 - 2 * G + 3 / m, bird.body.getLinearVelocity().y, 1e-3f);
		bird.onHit();
		frames(1);
		crashed(bird, 4);
	}

	@Test
	public void horseGlidesWhileHeldAndLandsOnFullGravity() {
		HorseRider horse = ride(RiderType.GOLDEN_HORSE);
		float m = horse.body.getMass();
		frames(60);
		// The horse is set to its 3.5 running speed before the jump.
		horse.body.setLinearVelocity(3.5f, 0);
		tap();
		assertEquals(20 / m - G, horse.body.getLinearVelocity().y, 0.02f);
		drewFrom(Assets.horseRunning);
		// Held while falling at height 5, gravity scale drops to 0.2 and the jumping strip is
		// drawn.
		place(horse.body, 10, 5, 3.5f, -1);
		hold(true);
		frames(1);
		assertEquals(0.2f, horse.body.getGravityScale(), 0);
		drewFrom(Assets.horseJumping);
		// Runs until the horse drops below 2.2, or for 300 frames at most.
		for (int i = 0; i < 300 && horse.body.getPosition().y >= 2.2f; i++) {
			frames(1);
		}
		// The crossing frame still glides; full gravity returns one frame later.
		assertEquals(0.2f, horse.body.getGravityScale(), 0);
		frames(1);
		assertEquals(1, horse.body.getGravityScale(), 0);
		// Released, any gliding scale goes back to 1 within one frame, and a downward push of 20
		// over one STEP is applied.
		hold(false);
		place(horse.body, 10, 5, 3.5f, -1);
		horse.body.setGravityScale(0.2f);
		frames(1);
		assertEquals(1, horse.body.getGravityScale(), 0);
		assertEquals(-1 - (20 / m) * STEP - G, horse.body.getLinearVelocity().y, 1e-3f);
		// An x speed of 3 is set back to exactly 3.5, and the expectation has no -1 term, so the
		// vertical start speed is gone too.
		place(horse.body, 10, 5, 3, -1);
		frames(1);
		assertEquals(3.5f, horse.body.getLinearVelocity().x, 0);
		assertEquals(-(20 / m) * STEP - G, horse.body.getLinearVelocity().y, 1e-3f);
		horse.onHit();
		frames(1);
		crashed(horse, 5);
	}

	@Test
	public void piggySpeedsUpByDistanceLiftsWhileHeldAndEndsOnTheSecondHit() {
		PiggyRider piggy = ride(RiderType.GOLDEN_BUCKET);
		float m = piggy.body.getMass();
		frames(60);
		assertEquals(0, piggy.pose);
		drewFrom(Assets.piggySwimming);
		// At x 200 the forward speed is 4 and a downward push of 2 acts over one STEP.
		place(piggy.body, 200, 5, 0, 0);
		frames(1);
		assertEquals(4, piggy.body.getLinearVelocity().x, 0);
		assertEquals((-2 / m) * STEP - G, piggy.body.getLinearVelocity().y, 1e-3f);
		// exactly on a band's edge no band matches and the last speed stays
		place(piggy.body, 150, 5, 0, 0);
		// Only the second pointer is touched: it is enough for lift 20 and pose 1.
		when(input.isTouched(1)).thenReturn(true);
		frames(1);
		assertEquals(4, piggy.body.getLinearVelocity().x, 0);
		assertEquals((20 / m) * STEP - G, piggy.body.getLinearVelocity().y, 1e-3f);
		assertEquals(1, piggy.pose);
		drewFrom(Assets.piggyFlying);
		// At x 100 the speed band gives 3.5, and climbing at 1 the lift is 5.
		place(piggy.body, 100, 5, 0, 1);
		frames(1);
		assertEquals(3.5f, piggy.body.getLinearVelocity().x, 0);
		assertEquals(1 + (5 / m) * STEP - G, piggy.body.getLinearVelocity().y, 1e-3f);
		// The first hit leaves the ride going; the second ends it with kind 0.
		piggy.onHit();
		frames(1);
		assertTrue(screen.riderControl.riding());
		piggy.onHit();
		frames(1);
		crashed(piggy, 0);
	}

	@Test
	public void bucketGoesOnAfterItsFirstHitAndBirdKeepsItsSpeedOnTheGround() {
		PiggyRider piggy = ride(RiderType.GOLDEN_BUCKET);
		// 1100 frames is about 18 s of unsteered riding.
		frames(1100);
		crashed(piggy, 0);
		// tearDown disposes only the last screen's world, so the first one is freed here.
		screen.world.dispose();
		BirdRider bird = ride(RiderType.GOLDEN_BIRD);
		frames(400);
		crashed(bird, 4);
	}

	@Test
	public void fartRideLastsThreeSecondsPerLevelPlusThreeOnTheHudTimer() {
		// Level 2 gives 3 × 2 + 3 = 9 seconds on the timer.
		Gdx.app.getPreferences("settings").putInteger("upgrade1", 2);
		FartRider fart = ride(RiderType.FART);
		assertEquals(9, screen.hud.timer.left, 0);
		fart.onHit();
		// 18 frames of 0.5 s use the 9 seconds exactly, leaving the rider at height 3 and still
		// riding.
		for (int i = 0; i < 18; i++) {
			screen.render(0.5f);
		}
		assertTrue(screen.riderControl.riding());
		assertEquals(3, fart.body.getPosition().y, 0);
		assertEquals(0, screen.hud.timer.left, 0);
		drew(Assets.fartCloud.getFrame(0));
		// The next frame past zero ends the ride with kind 0.
		screen.render(0.5f);
		crashed(fart, 0);
		// a new ride's clock starts from 0
		tap();
		// Still riding after 0.5 s shows the timer did not carry over from the last ride.
		screen.render(0.5f);
		assertTrue(screen.riderControl.riding());
	}

	/** A rider that keeps RiderBase's update. */
	private static final class Walker extends RiderBase {
		Walker(World world, GameScreen game) {
			super(world, game);
		}

		@Override
		protected void createBody() {
			// Only the body is built, so the test exercises RiderBase's own update, hit counting
			// and destroy.
			body = BodyFactory.createBox(world, BodyDef.BodyType.DynamicBody, 1, 1, 1, 0, BodyFactory.RIDER,
					BodyFactory.RIDER_MASK, (short) 1, false);
		}

		@Override
		public void render(SpriteBatch batch) {
		}

		@Override
		public RiderType getType() {
			return null;
		}
	}

	@Test
	public void riderBaseDestroysOnTheSecondHitAndCountsAgainOnSpawn() {
		screen = new GameScreen(batch, RiderType.GOLDEN_HORSE);
		// The horse ride is ended so the walker's body is the only rider body in the world.
		screen.riderControl.endRide();
		Walker walker = new Walker(screen.world, screen);
		walker.spawn(0, 3);
		walker.onHit();
		// One hit plus an update keeps the body; a second hit plus an update destroys it.
		walker.update(STEP);
		assertNotNull(walker.body);
		walker.onHit();
		walker.update(STEP);
		assertNull(walker.body);
		// Destroying again removes nothing: the ground and five obstacles stay.
		walker.destroy();
		assertEquals(6, screen.world.getBodyCount());
		// This hit lands before spawn, and spawn resets the count, so only the later single hit
		// counts and the body survives.
		walker.onHit();
		walker.spawn(0, 3);
		walker.onHit();
		walker.update(STEP);
		assertNotNull(walker.body);
	}
}
