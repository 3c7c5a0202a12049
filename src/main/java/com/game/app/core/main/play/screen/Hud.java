/*
 * Draws text over the ride with a projection reset to the window's pixel size every frame, so a
 * resize needs no extra step. GameScreen calls render after its own batch ends and advances timer
 * once a frame.
 */
package com.game.app.core.main.play.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

/** Text over the ride, in screen pixels: the rider, the ride's countdown once started, and the ride's end. */
public class Hud {
	public final Timer timer = new Timer();
	private final BitmapFont font = new BitmapFont();
	private final Matrix4 pixels = new Matrix4();

	void render(SpriteBatch batch, RiderControl control) {
		float top = Gdx.graphics.getHeight() - 10;
		pixels.setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		batch.setProjectionMatrix(pixels);
		batch.begin();
		font.draw(batch, control.type.name(), 10, top);
		// Shown while running, or when stopped with time left; ceil makes 2.3 seconds read 3, and
		// only 0 reads 0.
		if (timer.running || timer.left > 0) {
			font.draw(batch, "TIME " + (int) Math.ceil(timer.left), 10, top - 20);
		}
		if (!control.riding()) {
			font.draw(batch, (control.crashKind > 0 ? "CRASH" : "RIDE OVER") + " - tap to ride again", 10, top - 40);
		}
		batch.end();
	}

	/** Counts a ride's seconds down to 0; stop() holds it where it is. */
	public static class Timer {
		public float left;
		boolean running;

		public void start(float seconds) {
			left = seconds;
			running = true;
		}

		public void stop() {
			running = false;
		}

		void update(float delta) {
			if (running) {
				// Clamps at 0 but leaves running set, so a finished countdown keeps showing TIME
				// 0.
				left = Math.max(0, left - delta);
			}
		}
	}
}
