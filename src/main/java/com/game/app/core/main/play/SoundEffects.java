/*
 * Static holder for the game's sounds; load must run before play, because until then the field is
 * null.
 */
package com.game.app.core.main.play;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;

/** The game's sounds, read from sound/ by load(). */
public final class SoundEffects {
	public static Sound ape;

	private SoundEffects() {
	}

	public static void load() {
		ape = Gdx.audio.newSound(Gdx.files.internal("sound/ape.wav"));
	}

	public static void play(Sound sound) {
		sound.play();
	}
}
