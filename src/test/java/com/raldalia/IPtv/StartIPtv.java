package com.raldalia.IPtv;

import org.junit.Test;

/**
 * The start command (see README): runs ActivityMain on the stand-in server, lets it load the list
 * and start the current channel, prints what the screen shows and ends. Not part of the test run.
 */
public class StartIPtv extends AppTestBase {

	@Test
	public void run() {
		ActivityMain a = start();
		System.out.println("=== IPtv screen ===");
		// Blank texts are skipped.
		for (String t : texts(a.findViewById(R.id.mainFrame))) if (!t.trim().isEmpty()) System.out.println(t);
		// The channel URL handed to the player.
		System.out.println("=== playing: " + a.playingUrl + " ===");
	}
}
