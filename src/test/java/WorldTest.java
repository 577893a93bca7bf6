/*
 * Drives the game world by hand with its thread stopped, checking needs, removal, walking, eating,
 * breeding, visitors and payments. All game state is static, so one emulator serves every test.
 * Before each test, world() dismisses any open dialog and reloads the level. answer() waits for a
 * dialog, passes a command to the canvas and waits until the park is back. act() ticks one agent
 * until its walk and animation end.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;

public class WorldTest
{
	//	the game as MicroEmulator starts it, its thread stopped so that a test steps the world, on a new level
	static void world() throws Exception
	{
		// Only the first call starts the emulator; later calls reuse the running game.
		if ( Game.canvas == null )
		{
			Headless.main( new String[]{ "--usesystemclassloader", "Main" } );
			for( int i = 0; i < 500 && Game.frameCount == 0; i++ ) Thread.sleep( 10 );
			Game.running = false;
			// The pause gives the game thread time to see the cleared flag before tests call step
			// themselves.
			Thread.sleep( 200 );
		}
		if ( Game.currentDialog != null ) WorldTest.answer( Alert.DISMISS_COMMAND );
		Game.loadLevel();
	}

	//	answers the dialog that is up, or comes up, and waits for the park to be shown again
	static void answer( Command command ) throws Exception
	{
		// Each wait is capped at 300 polls of 10 ms, about three seconds, so a dialog that never
		// comes fails the assertions instead of hanging.
		for( int i = 0; i < 300 && Game.currentDialog == null; i++ ) Thread.sleep( 10 );
		Game.canvas.commandAction( command, Game.currentDialog );
		for( int i = 0; i < 300 && Game.currentDialog != null; i++ ) Thread.sleep( 10 );
	}

	static void act( Agent agent )
	{
		// Stops after 500 ticks at most, or once the agent has no path left and its animation
		// frame is back to 0.
		for( int i = 0; i < 500 && ( agent.pathSteps != null || agent.animFrame != 0 ); i++ ) agent.tick();
	}

	static Agent neutralAt( int x, int y )
	{
		Agent agent = Game.spawnAgent( 7 );
		// Positions are kept in 1/256 tile units, so tile 3 is posX 3 << 8.
		agent.setPosition( x << 8, y << 8 );
		return agent;
	}

	@Before
	public void setUp() throws Exception
	{
		WorldTest.world();
	}

	@Test
	public void itemsLiveAndShowTheirNeeds()
	{
		Agent[] items = new Agent[8];
		int[] ratings = new int[8];
		int[] health = new int[8];
		// Index i flags a change in item i's rating; index 8 + i flags a change in its health.
		boolean[] moved = new boolean[16];
		//	no meals, or an item that eats often enough could keep its fatigue under 3 %
		for( int x = 0; x < 16; x++ ) for( int y = 0; y < 28; y++ ) if ( Game.objectAt( x, y ) == 47 ) Game.tiles[x][y] &= 7;
		// The tiles were changed directly, so the map is updated before the first step.
		Game.updateMap();
		Game.step();
		// Baselines come after one step, so the loop covers frames 2 to 3000.
		for( int i = 0; i < 8; i++ ){ items[i] = Game.agents[i]; ratings[i] = items[i].rating; health[i] = items[i].health; }
		items[0].energy = 4000;

		for( int f = 2; f <= 3000; f++ )
		{
			Game.step();
			for( int i = 0; i < 8; i++ )
			{
				moved[i] |= items[i].rating != ratings[i];
				moved[8 + i] |= items[i].health != health[i];
			}
			if ( f == 201 ) assertEquals( 168, items[0].messageRing[items[0].queueHead] );	//	the hungry one thinks of it
		}
		// All 16 flags must be set: each of the 8 items changed both its rating and its health.
		for( int i = 0; i < 16; i++ ) assertTrue( moved[i] );
	}

	@Test
	public void anItemIsRemovedWhenWornOutOrOutOfEnergy() throws Exception
	{
		Agent worn = Game.agents[0];
		Region site = worn.region;
		// Fatigue 9728 removes the item at the next step.
		worn.fatigue = 9728;
		Game.step();
		assertEquals( -1, java.util.Arrays.asList( Game.agents ).indexOf( worn ) );
		assertEquals( 2, site.agents.length );
		assertEquals( "Bunny 1 wore out and was removed.\n" + Game.getText( 215 ), ( ( Alert )Game.currentDialog ).getString() );
		WorldTest.answer( Alert.DISMISS_COMMAND );
		// The removal message ends with text 215, and bit 15 of optionFlags is then cleared.
		assertEquals( 0L, Game.optionFlags & 1L << 15 );	//	the tip shows once

		// The worn item is gone, so index 0 now holds another item.
		Agent empty = Game.agents[0];
		empty.energy = 0;
		empty.fatigue = 9000;
		Game.step();
		assertEquals( "Kid 2 ran out of energy and was removed.", ( ( Alert )Game.currentDialog ).getString() );
	}

	@Test
	public void itemsWalkToFixturesAndFreeIndoorSpots()
	{
		Agent item = Game.agents[3];	//	kind 2 wears, in the region from x 10 to 14
		item.wear = 5000;
		// With wear at 5000, action 256 + 0 takes the item to tile 10, 2, and its wear percent
		// ends at 0.
		assertTrue( item.performAction( 256 + 0 ) );
		WorldTest.act( item );
		assertEquals( 10, item.tileX );
		assertEquals( 2, item.tileY );
		assertEquals( 0, item.getWearPercent() );

		//	a spot in the last column of a region wider than tall
		Game.tiles[1][1] = Game.tiles[2][1] = Game.tiles[1][2] = Game.tiles[2][2] = 2;
		// Tiles 1 to 2 by 1 to 2 become 2 and tile 5, 3 becomes 3 before item 0 asks for spot 2.
		Game.tiles[5][3] = 3;
		item = Game.agents[0];
		assertTrue( item.performAction( 256 + 2 ) );
		WorldTest.act( item );
		assertEquals( 5, item.tileX );
		assertEquals( 3, item.tileY );
		assertFalse( item.performAction( 256 + 5 ) );	//	no room two tiles wide
	}

	@Test
	public void itemsEatFood()
	{
		Agent item = Game.agents[0];
		item.fatigue = 3000;
		// Fatigue 3000 drops below 100, the pile at 1, 4 is emptied and 12 of object 47 remain;
		// counts are indexed from object 20.
		assertTrue( item.performAction( 256 + 4 ) );
		WorldTest.act( item );
		assertTrue( item.fatigue < 100 );
		assertEquals( 0, Game.objectAt( 1, 4 ) );
		assertEquals( 12, Game.objectCounts[47 - 20] );
		assertEquals( 4, item.region.fixtures[4 * 2] );	//	the next pile
	}

	@Test
	public void aPairGetsAYoungOneAndThreeKindsReachAGoal() throws Exception
	{
		Game.agents[0].skill = 1;
		Game.agents[3].skill = 1;
		// Affection 15361 on agents 6 and 7 yields, after one step, a young kind-4 agent with
		// affection -15360 and goal bit 9.
		Game.agents[6].affection = Game.agents[7].affection = 15361;
		Game.step();

		Agent young = Game.agents[Game.agentCount - 1];
		assertEquals( 4, young.kind );
		assertEquals( -15360, young.affection );
		assertEquals( 3, young.region.agents.length );
		assertTrue( young.isYoung() );
		assertEquals( 1 << 9, Game.goals );
		WorldTest.answer( Alert.DISMISS_COMMAND );
	}

	@Test
	public void neutralsArriveUpTheRoad()
	{
		// After 50 steps the newest agent is a kind-7 neutral on row 26.
		for( int i = 0; i < 50; i++ ) Game.step();
		Agent neutral = Game.agents[Game.agentCount - 1];
		assertEquals( 7, neutral.kind );
		assertEquals( 26, neutral.tileY );

		for( int i = 0; i < 300 && neutral.tileY >= Game.exitY; i++ ) neutral.tick();
		assertTrue( neutral.tileY < Game.exitY );
	}

	@Test
	public void neutralsPayAtFacilitiesBesideTheirPath()
	{
		Agent neutral = WorldTest.neutralAt( 7, 9 );
		neutral.fatigue = 400;
		neutral.pathSteps = new byte[]{ 0 };
		// After 9 ticks money goes from 1000 to 1015 and the path step holds -15; 15 more ticks
		// clear the path.
		for( int i = 0; i < 9; i++ ) neutral.tick();
		assertEquals( 1000 + 15, Game.money );	//	a rest beside the bench
		assertEquals( -15, neutral.pathSteps[0] );

		for( int i = 0; i < 15; i++ ) neutral.tick();
		assertNull( neutral.pathSteps );	//	the wait is over
	}

	@Test
	public void neutralsLeaveWhenANeedIsUnbearable() throws Exception
	{
		Agent neutral = WorldTest.neutralAt( 7, 10 );
		neutral.thirst = 800;
		neutral.pathSteps = new byte[]{ 0 };
		// The new exitRating is the average of 199 and the leaver's rating, rounded up: a rating
		// of 100 gives (199 + 100 + 1) / 2 = 150.
		Game.exitRating = 199;
		for( int i = 0; i < 9; i++ ) neutral.tick();
		assertEquals( "A visitor left: too thirsty.", Game.reportText );
		assertEquals( -1, neutral.pathState );

		// Ticks until the leaving neutral is gone and the count falls to 9, at most 500 ticks.
		for( int i = 0; i < 500 && Game.agentCount > 9; i++ ) neutral.tick();
		assertEquals( 9, Game.agentCount );
		assertEquals( ( 199 + neutral.rating + 1 ) / 2, Game.exitRating );
		assertEquals( 1 << 2, Game.goals );
		WorldTest.answer( Alert.DISMISS_COMMAND );
	}

	@Test
	public void agentsWalkOnlyWhereTheirKindMay()
	{
		Agent item = Game.agents[0];	//	at 2, 4
		byte[] path = Game.findPath( item, 5, 2, 3, 0 );
		assertTrue( Game.pathFound );
		// From 2, 4 the path to 5, 2 is 8 bytes long.
		assertEquals( 5 + 3, path.length );
		Game.findPath( item, 7, 6, 3, 0 );
		assertFalse( Game.pathFound );	//	a path tile, outside the fence

		assertFalse( item.performAction( 2 ) );	//	the fence
		assertTrue( item.performAction( 3 ) );
		// Eight moveAgent calls carry the item from x 2 to 3.
		for( int i = 0; i < 8; i++ ) Game.moveAgent( item );
		assertEquals( 3 << 8, item.posX );
		assertEquals( 0, item.animFrame );

		// Here the third argument is an agent kind: kind 7 may stand on 7, 6 but not on 3, 4.
		assertTrue( Game.isPassable( 7, 6, 7 ) );
		assertFalse( Game.isPassable( 3, 4, 7 ) );
		assertTrue( Game.isPassable( 1, 1, 0 ) );	//	indoors
		assertFalse( Game.isPassable( 3, 1, 0 ) );	//	a fixture blocks
		assertTrue( Game.isPassable( 1, 3, 0 ) );	//	an object from 38 does not
		assertFalse( Game.isPassable( 3, 4, 8 ) );
	}
}
