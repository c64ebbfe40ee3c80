/*
 * Starts the game: main opens an LWJGL3 window, and the Game's create hands its frames to one Xogo
 * screen, which dispose releases after Game's own teardown.
 */
package com.valleza.xogo3dentregar;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * The start: a desktop window whose Game sets a new Xogo as its screen. Game.dispose only hides
 * the screen, so dispose also disposes it.
 */
public class Xogo3D extends Game {

	@Override
	public void create() {
		setScreen(new Xogo());
	}

	@Override
	public void dispose() {
		super.dispose();
		getScreen().dispose();
	}

	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Xogo3D");
		config.setWindowedMode(800, 480);
		// The Lwjgl3Application constructor runs the main loop, so main returns only when the
		// window closes.
		new Lwjgl3Application(new Xogo3D(), config);
	}
}
