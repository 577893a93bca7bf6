/*
 * Boots the midlet headless in MicroEmulator, waits for sixty frames, then checks the shown
 * canvas, a visitor and the screen width.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.Headless;

public class StartTest
{
	@Test
	public void theMidletShowsTheParkAndTimeRuns() throws Exception
	{
		Headless.main( new String[]{ "--usesystemclassloader", "Main" } );
		// Polls every 20 ms and gives up after 500 tries, about ten seconds.
		for( int i = 0; i < 500 && Game.frameCount < 60; i++ ) Thread.sleep( 20 );

		assertSame( Game.canvas, Game.display.getCurrent() );
		assertTrue( Game.frameCount >= 60 );
		assertTrue( Game.neutralCount > 0 );	//	a visitor has come up the road
		assertEquals( 176, Rng.screenWidth );
		Game.running = false;
	}
}
