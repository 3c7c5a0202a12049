/*
 * Loads every game picture into static fields. Each name under art/ becomes a Strip of square
 * frames, and single pictures keep only their first frame as a TextureRegion. load must run once
 * the libGDX application has its graphics context, because Texture needs it; until then the fields
 * are null.
 */
package com.game.app.core.main.play;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/** The pictures the game draws, read from art/ by load(); a strip holds square frames side by side. */
public final class Assets {
	public static Strip apeHigh, apeLow, apeFlying, apeAnimation, bikeRider, piggyFlying, piggySwimming, fartCloud,
			birdLongWings, birdShortWings, birdRider, goldenPiggy, goldenPiggySpecial, horseRunning, horseJumping;
	public static TextureRegion bikeRearWheel, bikeFrontWheel, birdBody, birdPropeller, goldenBucket, horseKnee,
			ground, obstacle;

	private Assets() {
	}

	public static void load() {
		apeHigh = strip("ape_high");
		apeLow = strip("ape_low");
		// the ape's flying strip; the rider sets its clock back in the sky and ground bands
		apeAnimation = apeFlying = strip("ape_flying");
		bikeRider = strip("bike_rider");
		// drawn the size of the bike rider's outline, turned about its centre
		bikeRider.sprite.setSize(3.25f, 2.05f);
		// Comes after setSize, so the origin is the centre of the new size.
		bikeRider.sprite.setOriginCenter();
		piggyFlying = strip("piggy_flying");
		piggySwimming = strip("piggy_swimming");
		fartCloud = strip("fart_cloud");
		birdLongWings = strip("bird_long_wings");
		birdShortWings = strip("bird_short_wings");
		birdRider = strip("bird_rider");
		goldenPiggy = strip("golden_piggy");
		goldenPiggySpecial = strip("golden_piggy_special");
		horseRunning = strip("horse_running");
		horseJumping = strip("horse_jumping");
		// Only the first square frame is taken, whatever the texture's width.
		bikeRearWheel = strip("bike_rear_wheel").getFrame(0);
		bikeFrontWheel = strip("bike_front_wheel").getFrame(0);
		birdBody = strip("bird_body").getFrame(0);
		birdPropeller = strip("bird_propeller").getFrame(0);
		goldenBucket = strip("golden_bucket").getFrame(0);
		horseKnee = strip("horse_knee").getFrame(0);
		ground = strip("ground").getFrame(0);
		obstacle = strip("obstacle").getFrame(0);
	}

	private static Strip strip(String name) {
		Texture texture = new Texture(Gdx.files.internal("art/" + name + ".png"));
		// Frames are height×height cut from the top row, so a 384×128 picture gives three 128×128
		// frames.
		return new Strip(TextureRegion.split(texture, texture.getHeight(), texture.getHeight())[0]);
	}

	/** Frames of one animation, each shown FRAME_TIME seconds, looping. */
	public static final class Strip {
		static final float FRAME_TIME = 0.15f;
		private final TextureRegion[] frames;
		final Sprite sprite;
		/** the animation's clock, for a drawer that keeps none */
		public float time;

		Strip(TextureRegion[] frames) {
			this.frames = frames;
			sprite = new Sprite(frames[0]);
		}

		public TextureRegion getFrame(int i) {
			return frames[i];
		}

		/** The frame shown t seconds after frame i. */
		public TextureRegion getAnimatedFrame(int i, float t) {
			// With three frames, i 1 and t 0.31: 1 + 2 = 3, and 3 % 3 wraps back to frame 0.
			return frames[(i + (int) (t / FRAME_TIME)) % frames.length];
		}

		/** getAnimatedFrame(0, t) in the strip's one sprite. */
		public Sprite getSprite(float t) {
			// The strip has one sprite, so each call changes it for every holder; draw it before
			// the next call.
			sprite.setRegion(getAnimatedFrame(0, t));
			return sprite;
		}
	}
}
