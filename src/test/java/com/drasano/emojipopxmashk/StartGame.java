package com.drasano.emojipopxmashk;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game (README: mvn test -Dtest=StartGame), prints its first screen and saves it as
 * target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {

	@Test
	public void start() throws Exception {
		Activity game = GameRun.launch().get();
		System.out.println(GameRun.describe(game));
		GameRun.saveScreen(game, new File("target/screen.png"));
		System.out.println("screen saved as target/screen.png");
	}
}
