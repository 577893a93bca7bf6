import java.io.IOException;
import java.io.InputStreamReader;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

//	the park: its map, agents, screen and player, all held statically as Agent reads them
public class Game extends Canvas implements Runnable, CommandListener
{
	public Game( Main midlet )
	{
		// Set first: alert() hands Game.canvas to every dialog as its command listener.
		Game.canvas = this;
		Game.midlet = midlet;
		Game.display = Display.getDisplay( midlet );
		Game.running = true;

		// The sizes come before loadLevel, whose follow() centres the camera using half of them.
		Rng.screenWidth = this.getWidth();
		Rng.screenHeight = this.getHeight();
		Rng.barWidth = Rng.screenWidth / 2;

		// The first getText call loads all of text.txt.
		Game.rechargeCommand = new Command( Game.getText( 76 ), Command.SCREEN, 1 );
		Game.nameCommand = new Command( Game.getText( 240 ), Command.SCREEN, 2 );
		Game.exitCommand = new Command( Game.getText( 241 ), Command.EXIT, 3 );
		Game.okCommand = new Command( Game.getText( 242 ), Command.OK, 1 );
		Game.yesCommand = new Command( Game.getText( 243 ), Command.OK, 1 );
		Game.noCommand = new Command( Game.getText( 244 ), Command.CANCEL, 2 );
		this.addCommand( Game.rechargeCommand );
		this.addCommand( Game.nameCommand );
		this.addCommand( Game.exitCommand );
		this.setCommandListener( this );

		Game.loadLevel();
	}

	//	the host
	public static Game canvas;
	public static Main midlet;
	public static Display display;
	public static boolean running;
	public static Command rechargeCommand;
	public static Command nameCommand;
	public static Command exitCommand;
	public static Command okCommand;
	public static Command yesCommand;
	public static Command noCommand;

	//	9 a kind: -, first sprite, cost, text id of the name, flags, spriteBase, -, -, upgrades
	public static short[] kindTable = {
		0, 3, 400, 300, 0, 1, 0, 0, 0,
		0, 39, 300, 302, 0, 13, 0, 0, 0,
		0, 75, 500, 304, 0, 25, 0, 0, 1,
		0, 111, 450, 306, 0, 37, 0, 0, 0,
		0, 147, 350, 308, 0, 49, 0, 0, 0,
		0, 183, 600, 310, 0, 61, 0, 0, 1,
		0, 219, 250, 312, 0, 73, 0, 0, 0,
		0, 255, 0, 314, 0, 85, 0, 0, 0,		//	neutral
		0, 291, 0, 316, 0, 97, 0, 0, 0 };	//	obstacle

	//	6 an item kind: what it satisfies (the last also the particle range), -, efficiency divisor
	public static byte[] kindStats = {
		2, 1, 0, 3, 0, 90,
		1, 2, 0, 3, 0, 90,
		0, 1, 2, 4, 0, 80,
		1, 0, 2, 3, 0, 95,
		2, 2, 1, 4, 0, 90,
		0, 0, 3, 5, 0, 70,
		1, 1, 1, 3, 0, 90 };

	//	13 an action: -, -, -, fixture object (0: a free indoor spot), -, spot width, -, spot height,
	//	offset x and y walked to, the three steps played there (127 eats)
	public static short[] actionTable = {
		0, 0, 0, 30, 0, 1, 0, 1, 0, 1, 4, 5, 4,
		0, 0, 0, 31, 0, 1, 0, 1, 0, 1, 5, 6, 5,
		0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 6, 4, 6,
		0, 0, 0, 32, 0, 1, 0, 1, 0, 1, 4, 4, 5,
		0, 0, 0, 47, 0, 1, 0, 1, 0, 0, 4, 127, 5,
		0, 0, 0, 0, 0, 2, 0, 1, 0, 0, 7, 7, 7 };	//	kind 5 cleans, as frame 68

	//	6 an object from 38: -, -, -, -, -, the kinds it accepts, a bit a kind
	public static short[] objectTable = {
		0, 0, 0, 0, 0, 0x03,
		0, 0, 0, 0, 0, 0x41,
		0, 0, 0, 0, 0, 0x42,
		0, 0, 0, 0, 0, 0x0c,
		0, 0, 0, 0, 0, 0x28,
		0, 0, 0, 0, 0, 0x24,
		0, 0, 0, 0, 0, 0x10,
		0, 0, 0, 0, 0, 0x10,
		0, 0, 0, 0, 0, 0x7f,
		0, 0, 0, 0, 0, 0x7f };	//	47, food

	//	the ground: . grass, # path, , yard, i indoor, F fence
	public static String[] map = {
		"FFFFFFF#.FFFFFFF",
		"Fii,,,F#.F,,,iiF",
		"Fii,,,F#.F,,,iiF",
		"F,,,,,F#.F,,,,,F",
		"F,,,,,F#.F,,,,,F",
		"FFFFFFF#.FFFFFFF",
		"################",
		".......#....#...",
		"FFFFFFF#....#...",
		"Fii,,,F#....#...",
		"Fii,,,F#....#...",
		"F,,,,,F#....#...",
		"F,,,,,F#....#...",
		"FFFFFFF#....#...",
		"################",
		".......#........",
		".......#........",	//	the exit
		".......#........",
		".......#........",
		".......#........",
		".......#........",
		".......#........",
		".......#........",
		".......#........",
		".......#........",
		".......#........",
		".......#........",
		".......#........" };

	//	x, y, object id: facilities beside the paths, then each region's fixtures, objects and food
	public static byte[] levelObjects = {
		8, 8, 20,	6, 7, 20,	11, 10, 21,	10, 15, 21,	13, 7, 22,	8, 12, 23,	14, 15, 24,	3, 15, 25,	8, 1, 26,
		3, 1, 30,	4, 1, 31,	5, 1, 32,	1, 3, 38,	2, 3, 39,	3, 3, 40,	1, 4, 47,	4, 4, 47,	5, 4, 47,
		10, 1, 30,	11, 1, 31,	12, 1, 32,	10, 3, 41,	11, 3, 42,	12, 3, 43,	10, 4, 47,	13, 4, 47,	14, 4, 47,
		3, 9, 30,	4, 9, 31,	5, 9, 32,	3, 11, 44,	4, 11, 45,	5, 11, 46,	1, 11, 47,	2, 11, 47,	1, 12, 47,
		2, 12, 47,	3, 12, 47,	4, 12, 47,	5, 12, 47 };

	//	kind, x, y
	public static byte[] levelAgents = { 0, 2, 4,	1, 3, 4,	6, 4, 3,	2, 11, 4,	3, 12, 4,	5, 13, 3,	4, 2, 11,	4, 3, 12,	8, 10, 11 };

	public static int[] groundColors = { 0x3a8a2a, 0xc8b078, 0x78b848, 0x909090, 0x6a4020 };
	private static int[] directions = { 0, -1, 0, 1, 0 };

	//	the world
	public static short[][] tiles;		//	low 3 bits the ground, the object id above them
	public static int[] objectCounts;	//	a count for each object id from 20
	public static Region[] regions;
	public static Agent[] agents;
	public static int agentCount;
	public static int exitX = 7;
	public static int exitY = 16;
	public static int exitRating;
	public static int stage;
	public static int frameCount;
	public static int itemCount;
	public static int neutralCount;
	public static boolean pathFound;
	public static byte[][] animations;
	public static short[] spriteInfo;	//	7 a sprite: -, anchor x, anchor y, width, height, -, -

	//	the screen
	public static int projectX;
	public static int projectY;
	public static int screenX;
	public static int screenY;
	public static int cameraX;
	public static int cameraY;

	//	the player
	public static int money;
	public static int goals;
	public static long optionFlags;
	public static boolean warningShown;
	public static boolean cursorActive;
	public static int cursorIndex;
	public static int toolMode;
	public static Agent selectedAgent;
	public static Agent reportingAgent;
	public static Agent rechargeAgent;
	public static Agent namingAgent;
	public static Displayable currentDialog;
	public static String reportText;
	public static int reportTimer;
	public static String[] texts;
	public static String textParam;
	public static int numberParam;
	private static Object lock = new Object();
	private static int answer;

	static
	{
		//	frame 0 is none; each kind has 12 frames from its spriteBase: +0 to +3 walk one tile in
		//	direction 0 to 3, as do a neutral's +4 to +7; the others play in place
		Game.animations = new byte[109][];
		// Frame 0 is never played; moveAgent treats animFrame 0 as no animation.
		Game.animations[0] = new byte[2];
		// 109 frames are 9 kinds times 12, plus frame 0.
		for( int f = 1; f < 109; f++ )
		{
			int step = ( f - 1 ) % 12;
			// Frames 85 to 96 belong to kind 7; its steps 4 to 7 fold onto 0 to 3, so they walk as
			// well.
			if ( f >= 85 && f < 97 && step < 8 ) step &= 3;
			// A walk is 8 entries of 32/256 tile, so 8 × 32 = 256 moves exactly one tile; other
			// frames play 20 entries in place.
			int count = ( step < 4 ) ? 8 : 20;

			// Layout: the first sprite in 2 bytes, low byte first, then a sprite offset, dx and dy
			// for each tick.
			byte[] frame = new byte[2 + count * 3];
			// The first sprite is f × 3: frame 100 gives 300, stored as 44 and 1.
			frame[0] = ( byte )( f * 3 );
			frame[1] = ( byte )( f * 3 >> 8 );
			for( int i = 0; i < count; i++ )
			{
				// The sprite offset cycles 0, 1, 2.
				frame[2 + i * 3] = ( byte )( i % 3 );
				if ( step >= 4 ) continue;
				// dx and dy are signed bytes, so moving up stores 0, -32.
				frame[3 + i * 3] = ( byte )( 32 * Game.dirOffset( step ) );
				frame[4 + i * 3] = ( byte )( 32 * Game.dirOffset( step + 1 ) );
			}
			Game.animations[f] = frame;
		}

		//	the art is missing: every sprite is a blank box standing on its anchor
		Game.spriteInfo = new short[400 * 7];
		for( int i = 0; i < 400; i++ )
		{
			Game.spriteInfo[i * 7 + 1] = 4;
			Game.spriteInfo[i * 7 + 2] = 12;
			Game.spriteInfo[i * 7 + 3] = 8;
			Game.spriteInfo[i * 7 + 4] = 12;
		}
	}

	public static void loadLevel()
	{
		// tiles[x][y] is 16 columns by 28 rows, the map transposed; the ground is the index in
		// ".#,iF", matching groundColors.
		Game.tiles = new short[16][28];
		// 33 counts cover object ids 20 to 52; an id outside that range throws.
		Game.objectCounts = new int[33];
		for( int x = 0; x < 16; x++ )
			for( int y = 0; y < 28; y++ ) Game.tiles[x][y] = ( short )".#,iF".indexOf( Game.map[y].charAt( x ) );
		for( int i = 0; i < Game.levelObjects.length; i += 3 )
		{
			// The compound assignment narrows back to short, so object ids up to 4095 fit above
			// the 3 ground bits.
			Game.tiles[Game.levelObjects[i]][Game.levelObjects[i + 1]] |= Game.levelObjects[i + 2] << 3;
			Game.objectCounts[Game.levelObjects[i + 2] - 20]++;
		}

		Game.agents = new Agent[32];
		Game.agentCount = 0;
		Game.itemCount = 0;
		Game.neutralCount = 0;
		Game.frameCount = 0;
		Game.stage = -1;
		Game.money = 1000;
		Game.exitRating = 50;
		Game.goals = 0;
		// Bit 15 is the tip; showNotify clears it once warningShown is set.
		Game.optionFlags = 1L << 15;
		Game.warningShown = false;
		Game.cursorActive = false;
		Game.cursorIndex = 0;
		Game.selectedAgent = null;
		Game.reportingAgent = null;
		Game.reportTimer = 0;
		Rng.hintsEnabled = true;
		// Positions are in 1/256 tile, so this centres on tile 8, 8.
		Game.follow( 8 << 8, 8 << 8 );

		// Bounds are inclusive and cover the yard and indoor tiles of the map's three pens, with
		// the fences left out.
		Game.regions = new Region[]{ new Region( 1, 1, 5, 4 ), new Region( 10, 1, 14, 4 ), new Region( 1, 9, 5, 12 ) };
		for( int i = 0; i < Game.levelAgents.length; i += 3 )
		{
			// The level has 9 agents, fewer than the 32 at which spawnAgent gives null.
			Agent agent = Game.spawnAgent( Game.levelAgents[i] );
			// An item's side is the parity of itemCount at this point.
			if ( agent.category == 0 ) agent.side = ( byte )( Game.itemCount & 1 );
			agent.setPosition( Game.levelAgents[i + 1] << 8, Game.levelAgents[i + 2] << 8 );
		}
	}

	public void run()
	{
		while( Game.running )
		{
			// While a dialog is up the world stands still but the canvas still repaints; at 50 ms
			// a loop that is about 20 frames a second.
			if ( Game.currentDialog == null ) Game.step();
			this.repaint();
			try{ Thread.sleep( 50 ); }catch( InterruptedException e ){}
		}
	}

	//	one frame of the simulation
	public static void step()
	{
		//	recharge waits for the player's answer, so it runs here on the game thread
		if ( Game.rechargeAgent != null )
		{
			// Cleared before the call, so the request runs only once even though recharge may
			// block in confirm.
			Agent agent = Game.rechargeAgent;
			Game.rechargeAgent = null;
			agent.recharge();
		}

		Game.frameCount++;
		// Going backwards means a removeAgent during a tick only shifts agents already ticked;
		// agents spawned now first tick next frame.
		for( int i = Game.agentCount - 1; i >= 0; i-- ) Game.agents[i].tick();

		//	now and then a visitor comes up the road, while fewer than five are in
		if ( Game.frameCount % 50 == 0 )
		{
			int neutrals = 0;
			for( int i = 0; i < Game.agentCount; i++ ) if ( Game.agents[i].category == 1 ) neutrals++;
			// This check runs every 50 frames, about 2.5 s; when all 32 slots are taken spawnAgent
			// gives null and no visitor comes.
			if ( neutrals < 5 ) Game.spawnAgent( 7 );
		}

		//	the first item with a problem reports it
		if ( Game.frameCount % 100 == 0 )
		{
			Agent first = null;
			for( int i = 0; i < Game.agentCount; i++ )
			{
				Agent agent = Game.agents[i];
				if ( agent.category != 0 ) continue;
				// Every item's alert is refreshed, not only the reporter's; 0 means no alert.
				agent.eventIds[0] = agent.getAlertId();
				if ( first == null && agent.eventIds[0] != 0 ) first = agent;
			}
			// At most one report per 100 frames, from the item earliest in agents.
			if ( first != null ) first.reportProblem( first.eventIds[0] );
		}

		// reportText stays set, but paint shows it only while the timer runs.
		if ( Game.reportTimer > 0 && --Game.reportTimer == 0 ) Game.reportingAgent = null;
		if ( !Game.cursorActive ) Game.selectedAgent = null;
	}

	public static Agent spawnAgent( int kind )
	{
		// Returns null when all slots are taken.
		if ( Game.agentCount == Game.agents.length ) return null;

		Agent agent = new Agent( kind );
		// Kinds 0 to 6 get eventIds; step writes eventIds[0] of every category 0 agent, so those
		// agents must be of these kinds.
		if ( kind <= 6 )
		{
			agent.capacity = 100;
			agent.eventIds = new int[1];	//	the last alert
		}
		Game.agents[Game.agentCount++] = agent;
		return agent;
	}

	public static void removeAgent( Agent agent )
	{
		for( int i = 0; i < Game.agentCount; i++ )
		{
			if ( Game.agents[i] != agent ) continue;
			// Closing the gap keeps the order that the cursor index and the draw order follow.
			System.arraycopy( Game.agents, i + 1, Game.agents, i, Game.agentCount - i - 1 );
			Game.agents[--Game.agentCount] = null;
			break;
		}
		// With the cursor dropped, the next left or right reselects at cursorIndex instead of
		// moving on.
		if ( Game.selectedAgent == agent )
		{
			Game.selectedAgent = null;
			Game.cursorActive = false;
		}
		if ( Game.reportingAgent == agent ) Game.reportingAgent = null;
	}

	//	once a tick: play the animation, else take the next path step, else find something to do
	public static void moveAgent( Agent agent )
	{
		if ( agent.animFrame != 0 )
		{
			byte[] frame = Game.animations[agent.animFrame];
			// The 0xff masks keep the base bytes from sign extending; the entry's offset is added
			// to that 16-bit base.
			agent.spriteIndex = ( 0xff & frame[0] ) + ( ( 0xff & frame[1] ) << 8 ) + frame[agent.animStep];
			agent.posX += frame[agent.animStep + 1];
			agent.posY += frame[agent.animStep + 2];
			agent.animStep += 3;
			// One 3-byte entry per tick: a walking frame lasts 8 ticks, any other 20.
			if ( agent.animStep >= frame.length )
			{
				agent.animFrame = 0;
				// Only a visitor reacts to the tile where it ends up.
				if ( agent.category == 1 ) agent.processTile();
			}
			return;
		}

		if ( agent.pathSteps != null )
		{
			int step = agent.pathSteps[0];
			//	a negative step is a wait that counts up to 0
			if ( step < 0 && ++agent.pathSteps[0] < 0 ) return;

			// An emptied list becomes null, which lets the agent pick something new on a later
			// tick.
			byte[] rest = null;
			if ( agent.pathSteps.length > 1 )
			{
				rest = new byte[agent.pathSteps.length - 1];
				System.arraycopy( agent.pathSteps, 1, rest, 0, rest.length );
			}
			agent.pathSteps = rest;
			// A finished wait only drops its entry; the next step starts a tick later.
			if ( step >= 0 ) agent.performAction( step );
			return;
		}

		if ( agent.category == 0 )
		{
			// About once in 100 ticks a random action starts: ids 256 to 261, one for each row of
			// actionTable.
			if ( Rng.nextInt( 100 ) == 0 ) agent.performAction( 256 + Rng.nextInt( Game.actionTable.length / 13 ) );
		}
		else if ( agent.category == 1 )
		{
			if ( agent.pathState == -1 )
			{
				// A leaving visitor below the exit row is removed; otherwise it keeps routing.
				if ( agent.tileY > Game.exitY ) Game.removeAgent( agent );
				else agent.planRoute( 0 );
				return;
			}

			//	wander to a path tile inside the park
			int x = Rng.nextInt( Game.tiles.length );
			// Targets lie in rows 0 to exitY − 1, inside the park; for kind 7 only path tiles
			// pass.
			int y = Rng.nextInt( Game.exitY );
			if ( !Game.isPassable( x, y, agent.kind ) ) return;
			byte[] steps = Game.findPath( agent, x, y, 0, 0 );
			// A zero-length path means the visitor already stands there.
			if ( !Game.pathFound || steps.length == 0 ) return;
			agent.pathSteps = steps;
			Game.startPath( agent );
		}
	}

	public static void startPath( Agent agent )
	{
		Game.moveAgent( agent );
	}

	//	breadth first over the tiles the agent may walk: the directions to x, y and pad entries more
	public static byte[] findPath( Agent agent, int x, int y, int pad, int flags )
	{
		// A tile's index is x × height + y: with height 28, tile 2, 3 is 59.
		int height = Game.tiles[0].length;
		// 0 marks a tile as unvisited, so the start needs a mark of its own.
		byte[] from = new byte[Game.tiles.length * height];	//	1 + the direction that reached a tile, 5 at the start
		// Each tile is queued at most once, so one slot per tile is enough.
		int[] queue = new int[from.length];
		int head = 0;
		int tail = 0;

		Game.pathFound = false;
		// From a start off the map nothing is queued and the search fails; the start tile itself
		// need not be passable.
		if ( Game.onMap( agent.tileX, agent.tileY ) )
		{
			queue[tail++] = agent.tileX * height + agent.tileY;
			from[queue[0]] = 5;
		}

		while( head < tail )
		{
			int tile = queue[head++];
			if ( tile / height == x && tile % height == y )
			{
				int length = 0;
				// Walks back by undoing each step: direction d moved by dirOffset(d), dirOffset(d
				// + 1), and from[t] holds d + 1.
				for( int t = tile; from[t] != 5; length++ ) t -= Game.dirOffset( from[t] - 1 ) * height + Game.dirOffset( from[t] );

				// The pad entries stay 0 at the end, for the caller to fill.
				byte[] path = new byte[length + pad];
				// Fills from the back, so path[0] is the first step away from the agent.
				for( int t = tile; from[t] != 5; t -= Game.dirOffset( from[t] - 1 ) * height + Game.dirOffset( from[t] ) ) path[--length] = ( byte )( from[t] - 1 );
				Game.pathFound = true;
				return path;
			}

			for( int n = 0; n < 4; n++ )
			{
				int nx = tile / height + Game.dirOffset( n );
				int ny = tile % height + Game.dirOffset( n + 1 );
				// The from check also keeps the start, marked 5, from being queued again.
				if ( !Game.isPassable( nx, ny, agent.kind ) || from[nx * height + ny] != 0 ) continue;
				from[nx * height + ny] = ( byte )( n + 1 );
				queue[tail++] = nx * height + ny;
			}
		}
		// When no path is found, pathFound is false and only the pad is returned, all 0.
		return new byte[pad];
	}

	//	after an agent moved or was placed
	public static void updatePosition( Agent agent, boolean placed )
	{
		// The camera stays on the selected agent.
		if ( agent == Game.selectedAgent ) Game.follow( agent.posX, agent.posY );
		if ( agent.category != 1 ) return;

		//	a visitor beside the fence of another region has seen one more
		for( int i = 0; i < Game.regions.length; i++ )
		{
			Region site = Game.regions[i];
			// A region and its fence span its bounds ±1. across reaches one tile further up and
			// down, along one further left and right, so the diagonal corners outside them do not
			// count. For x 1 to 5, y 1 to 4, across covers x 0 to 6, y -1 to 6.
			boolean across = Game.inRange( agent.tileX, site.minX - 1, site.maxX + 1 ) && Game.inRange( agent.tileY, site.minY - 2, site.maxY + 2 );
			boolean along = Game.inRange( agent.tileX, site.minX - 2, site.maxX + 2 ) && Game.inRange( agent.tileY, site.minY - 1, site.maxY + 1 );
			// lastTarget stops a region from counting twice in a row; coming back after another
			// region counts again.
			if ( i == agent.lastTarget || !( across || along ) ) continue;
			agent.wear++;
			agent.lastTarget = i;
		}
	}

	//	after the map changed
	public static void updateMap()
	{
		for( int i = 0; i < Game.regions.length; i++ ) Game.regions[i].update();
	}

	public static int objectAt( int x, int y )
	{
		// Off the map reads as no object.
		return Game.onMap( x, y ) ? Game.tiles[x][y] >> 3 : 0;
	}

	private static boolean onMap( int x, int y )
	{
		return Game.inRange( x, 0, Game.tiles.length - 1 ) && Game.inRange( y, 0, Game.tiles[0].length - 1 );
	}

	public static boolean isIndoor( int x, int y )
	{
		return Game.onMap( x, y ) && ( Game.tiles[x][y] & 7 ) == 3;
	}

	//	neutrals walk the paths, items their yard and indoors, others never move; objects 1 to 37 block
	public static boolean isPassable( int x, int y, int kind )
	{
		int object = Game.objectAt( x, y );
		// onMap is tested before tiles is read; objects 38 and up do not block.
		if ( !Game.onMap( x, y ) || ( object != 0 && object < 38 ) ) return false;

		int ground = Game.tiles[x][y] & 7;
		// Kind 7 walks only on paths, kinds 0 to 6 on yard and indoor ground, kinds 8 and up
		// nowhere.
		if ( kind == 7 ) return ground == 1;
		return kind < 7 && ( ground == 2 || ground == 3 );
	}

	public static int objectInfo( int id, int field )
	{
		// The ten rows cover ids 38 to 47 and other ids read 0; the id test comes first, so a
		// negative index is never used.
		int index = ( id - 38 ) * 6 + field;
		return ( id >= 38 && index < Game.objectTable.length ) ? Game.objectTable[index] : 0;
	}

	//	direction n steps by dirOffset( n ), dirOffset( n + 1 ): 0 up, 1 left, 2 down, 3 right
	public static int dirOffset( int n )
	{
		// n runs from 0 to 4, since callers pass n + 1 for n up to 3.
		return Game.directions[n];
	}

	public static boolean inRange( int value, int min, int max )
	{
		return value >= min && value <= max;
	}

	public static int sign( int value )
	{
		return ( value > 0 ) ? 1 : ( ( value < 0 ) ? -1 : 0 );
	}

	//	isometric: projectX, projectY in 1/256 tile to screenX, screenY less the camera
	public static void project()
	{
		// One tile of x moves 6 px right and 3 down, one of y 6 left and 3 down: tile 2, 1 lands
		// at 6, 9 before the camera.
		Game.screenX = ( ( Game.projectX - Game.projectY ) * 6 >> 8 ) - Game.cameraX;
		Game.screenY = ( ( Game.projectX + Game.projectY ) * 3 >> 8 ) - Game.cameraY;
	}

	//	centres the camera on x, y
	public static void follow( int x, int y )
	{
		// The same projection less half the screen, so x, y lands in the middle.
		Game.cameraX = ( ( x - y ) * 6 >> 8 ) - Rng.screenWidth / 2;
		Game.cameraY = ( ( x + y ) * 3 >> 8 ) - Rng.screenHeight / 2;
	}

	protected void paint( Graphics g )
	{
		Game.resetGraphics( g );
		g.fillRect( 0, 0, Rng.screenWidth, Rng.screenHeight );

		//	the ground, then the objects on it
		for( int pass = 0; pass < 2; pass++ )
		{
			for( int x = 0; x < Game.tiles.length; x++ )
			{
				for( int y = 0; y < Game.tiles[x].length; y++ )
				{
					Game.projectX = x << 8;
					Game.projectY = y << 8;
					Game.project();
					if ( pass == 1 )
					{
						if ( Game.objectAt( x, y ) != 0 ) Game.drawSprite( g, Game.objectAt( x, y ), Game.screenX, Game.screenY );
						continue;
					}
					g.setColor( Game.groundColors[Game.tiles[x][y] & 7] );
					// Two triangles make the 12 × 6 diamond of one tile.
					g.fillTriangle( Game.screenX - 6, Game.screenY, Game.screenX + 6, Game.screenY, Game.screenX, Game.screenY - 3 );
					g.fillTriangle( Game.screenX - 6, Game.screenY, Game.screenX + 6, Game.screenY, Game.screenX, Game.screenY + 3 );
				}
			}
		}

		//	the agents in draw order
		int count = 0;
		// agents holds nulls past agentCount; list keeps only the live agents.
		Agent[] list = new Agent[Game.agents.length];
		for( int i = 0; i < list.length; i++ ) if ( Game.agents[i] != null ) list[count++] = Game.agents[i];
		// Insertion sort is stable, so agents that compare equal keep their order in agents.
		for( int i = 1; i < count; i++ )
		{
			for( int j = i; j > 0 && list[j - 1].compareDrawOrder( list[j] ) > 0; j-- )
			{
				Agent swap = list[j];
				list[j] = list[j - 1];
				list[j - 1] = swap;
			}
		}
		for( int i = 0; i < count; i++ ) list[i].drawSprite( g );
		// Effects come after every sprite, so no sprite covers them.
		for( int i = 0; i < count; i++ ) if ( list[i].layer != 0 ) list[i].drawEffects( g );

		Agent selected = Game.selectedAgent;
		if ( selected != null && selected.category == 0 ) selected.drawActionBar( g );
		if ( selected != null && selected.category == 1 ) selected.drawStats( g );

		// Back to a full-screen clip and black before the HUD, whatever the agents set.
		Game.resetGraphics( g );
		g.setColor( 0xffffff );
		g.drawString( "$" + Game.money, 2, 2, Graphics.TOP | Graphics.LEFT );
		if ( Game.reportTimer > 0 ) g.drawString( Game.reportText, Rng.screenWidth / 2, 16, Graphics.TOP | Graphics.HCENTER );
	}

	//	the blank placeholder of a sprite, at its anchor
	public static void drawSprite( Graphics g, int id, int x, int y )
	{
		// By precedence this is 0x404040 | ( id × 0x9e3779 & 0xffffff ): a colour per id that is
		// never the black of the background.
		g.setColor( 0x404040 | id * 0x9e3779 & 0xffffff );
		g.fillRect( x - Game.spriteInfo[id * 7 + 1], y - Game.spriteInfo[id * 7 + 2], Game.spriteInfo[id * 7 + 3], Game.spriteInfo[id * 7 + 4] );
	}

	public static void drawIcon( Graphics g, int id, int x, int y, int anchor )
	{
		// x, y is the box corner named by anchor, and the sprite is drawn at its own anchor inside
		// the box. With anchor 4, 12 and size 8 × 12, HCENTER | BOTTOM at 20, 30 fills from 16,
		// 18.
		if ( ( anchor & Graphics.HCENTER ) != 0 ) x -= Game.spriteInfo[id * 7 + 3] / 2;
		if ( ( anchor & Graphics.BOTTOM ) != 0 ) y -= Game.spriteInfo[id * 7 + 4];
		Game.drawSprite( g, id, x + Game.spriteInfo[id * 7 + 1], y + Game.spriteInfo[id * 7 + 2] );
	}

	//	a w x h bar filled value %
	public static void drawMeter( Graphics g, int x, int y, int w, int h, int value )
	{
		g.setColor( 0x404040 );
		g.fillRect( x, y, w, h );
		g.setColor( 0x40e040 );
		// A value above 100 draws wider than w; drawRatingBar caps it first.
		g.fillRect( x, y, w * value / 100, h );
	}

	public static void drawRatingBar( Graphics g, int x, int y, int width, int rating )
	{
		Game.drawMeter( g, x, y, width, 6, Math.min( rating, 100 ) );
	}

	public static void resetGraphics( Graphics g )
	{
		g.setColor( 0 );
		g.setClip( 0, 0, Rng.screenWidth, Rng.screenHeight );
	}

	//	left and right pick an agent, fire tells how a picked item is
	protected void keyPressed( int key )
	{
		int action = this.getGameAction( key );
		if ( ( action == Canvas.LEFT || action == Canvas.RIGHT ) && Game.agentCount > 0 )
		{
			// The first press only activates the cursor at cursorIndex. LEFT adds agentCount − 1,
			// which is -1 modulo the count and keeps the index non-negative: from 0 with 9 agents
			// it goes to 8.
			if ( Game.cursorActive ) Game.cursorIndex += ( action == Canvas.RIGHT ) ? 1 : Game.agentCount - 1;
			// This also brings an index left over from a larger count back into range.
			Game.cursorIndex %= Game.agentCount;
			Game.cursorActive = true;
			Game.selectedAgent = Game.agents[Game.cursorIndex];
		}
		else if ( action == Canvas.FIRE && Game.selectedAgent != null && Game.selectedAgent.category == 0 )
		{
			Game.showMessage( Game.selectedAgent.getLabel(), Game.selectedAgent.getStatusText() );
		}
	}

	public void commandAction( Command c, Displayable d )
	{
		if ( c == Game.exitCommand )
		{
			Game.midlet.destroyApp( true );
			Game.midlet.notifyDestroyed();
		}
		else if ( d == this )
		{
			Agent agent = Game.selectedAgent;
			if ( agent == null || agent.category != 0 ) return;
			// Only marked here: recharge calls confirm, and confirm would wait on this event
			// thread for an answer that this same thread has to deliver.
			if ( c == Game.rechargeCommand ) Game.rechargeAgent = agent;
			else
			{
				Game.namingAgent = agent;
				// The box holds up to 32 characters and starts with the current label.
				TextBox box = new TextBox( Game.getText( 240 ), agent.getLabel(), 32, TextField.ANY );
				box.addCommand( Game.okCommand );
				box.setCommandListener( this );
				Game.show( box );
			}
		}
		else
		{
			//	a dialog is answered: back to the park
			if ( c == Game.okCommand ) Game.namingAgent.setLabel( ( ( TextBox )d ).getString() );
			synchronized( Game.lock )
			{
				// Any dialog command but Yes counts as no, so dismissing an alert or pressing OK
				// in the name box also releases a waiting confirm.
				Game.answer = ( c == Game.yesCommand ) ? 1 : 2;
				Game.lock.notifyAll();
			}
			// showNotify then clears currentDialog and the world runs again.
			Game.display.setCurrent( this );
		}
	}

	protected void showNotify()
	{
		Game.currentDialog = null;
		//	the tip shows once
		if ( Game.warningShown )
		{
			Game.optionFlags &= ~( 1L << 15 );
			Game.warningShown = false;
		}
	}

	//	waits to be dismissed
	public static void showMessage( String title, String text )
	{
		Game.show( Game.alert( title, text, Alert.FOREVER ) );
	}

	//	times out
	public static void showNotice( String title, String text )
	{
		Game.show( Game.alert( title, text, 2000 ) );
	}

	//	blocks the calling thread until Yes or No
	public static boolean confirm( String title, String text )
	{
		Alert alert = Game.alert( title, text, Alert.FOREVER );
		alert.addCommand( Game.yesCommand );
		alert.addCommand( Game.noCommand );
		// Reset before showing, so an earlier answer is not taken for this one; this must not run
		// on the event thread.
		Game.answer = 0;
		Game.show( alert );
		synchronized( Game.lock )
		{
			// The loop also outlasts spurious wakeups and interrupts.
			while( Game.answer == 0 ) try{ Game.lock.wait(); }catch( InterruptedException e ){}
		}
		return Game.answer == 1;
	}

	private static Alert alert( String title, String text, int timeout )
	{
		Alert alert = new Alert( title, text, null, AlertType.INFO );
		alert.setTimeout( timeout );
		// With a listener set, the alert's dismiss and timeout reach commandAction, which takes
		// the display back to the canvas.
		alert.setCommandListener( Game.canvas );
		return alert;
	}

	private static void show( Displayable dialog )
	{
		// A non-null currentDialog pauses step until showNotify.
		Game.currentDialog = dialog;
		Game.display.setCurrent( dialog );
	}

	//	the banner on the canvas, for a few seconds
	public static void showReport( String text )
	{
		Game.reportText = text;
		// 60 frames at 50 ms is about 3 s.
		Game.reportTimer = 60;
	}

	//	texts are lines of id and text in text.txt
	public static String getText( int id )
	{
		if ( Game.texts == null )
		{
			// Ids must be below 400. Loading happens once: after an IOException the ids read so
			// far stay, and the file is not read again.
			Game.texts = new String[400];
			try
			{
				InputStreamReader in = new InputStreamReader( Game.class.getResourceAsStream( "/text.txt" ), "UTF-8" );
				StringBuffer line = new StringBuffer();
				// The loop runs on past the end while a line is pending, so a last line without
				// '\n' still counts.
				for( int c = in.read(); c >= 0 || line.length() > 0; c = in.read() )
				{
					// Only '\n' ends a line, so a '\r' before it stays in the text.
					if ( c >= 0 && c != '\n' ){ line.append( ( char )c ); continue; }

					int space = line.toString().indexOf( ' ' );
					// Lines with no space after an id are skipped.
					if ( space > 0 ) Game.texts[Integer.parseInt( line.toString().substring( 0, space ) )] = line.toString().substring( space + 1 );
					line.setLength( 0 );
				}
				in.close();
			}
			catch( IOException e ){}
		}
		return ( Game.texts[id] == null ) ? "" : Game.texts[id];
	}

	//	the text with %s and %d filled in
	public static String formatText( int id )
	{
		String text = Game.getText( id );
		StringBuffer out = new StringBuffer();
		for( int i = 0; i < text.length(); i++ )
		{
			// A % followed by anything but s or d, or a % at the end, is copied as is. "Recharge
			// %s for $%d?" with "Bunny 1" and 100 gives "Recharge Bunny 1 for $100?".
			char c = ( i + 1 < text.length() && text.charAt( i ) == '%' ) ? text.charAt( i + 1 ) : ' ';
			if ( c == 's' || c == 'd' )
			{
				out.append( ( c == 's' ) ? Game.textParam : String.valueOf( Game.numberParam ) );
				i++;
			}
			else out.append( text.charAt( i ) );
		}
		return out.toString();
	}

	public static void setTextParam( String text )
	{
		Game.textParam = text;
	}

	public static void setNumberParam( int number )
	{
		Game.numberParam = number;
	}

	public static int reward( int base )
	{
		// With exitRating 50, a base of 400 pays 400 × 150 / 100 = 600.
		return base * ( 100 + Game.exitRating ) / 100;
	}

	//	marks a goal reached, once
	public static void reachGoal( int goal )
	{
		// goal runs from 0 to 31; its text id is 250 + goal.
		if ( ( Game.goals & 1 << goal ) != 0 ) return;
		Game.goals |= 1 << goal;
		Game.showNotice( Game.getText( 245 ), Game.getText( 250 + goal ) );
	}
}
