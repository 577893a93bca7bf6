/*
 * Paints the park into a Graphics that records every filled box, then finds each agent's box by
 * position, size and colour to check that agents are drawn in compareDrawOrder order, and that the
 * thought bubble, the effect sprite, the need meters and the rating bar are drawn.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import org.junit.Test;

public class ScreenTest
{
	//	keeps every box drawn: x, y, width, height and colour
	static class Recorder extends Graphics
	{
		/**
		 * Room for 4000 boxes of five ints each; a paint that fills more would overflow it.
		 */
		int[] boxes = new int[5 * 4000];
		int count;
		int color;

		public void setColor( int color ){ this.color = color; }
		public void setClip( int x, int y, int w, int h ){}
		public void fillTriangle( int x1, int y1, int x2, int y2, int x3, int y3 ){}
		public void drawString( String text, int x, int y, int anchor ){}
		public void fillRect( int x, int y, int w, int h )
		{
			int[] box = { x, y, w, h, this.color };
			System.arraycopy( box, 0, this.boxes, 5 * this.count++, 5 );
		}

		//	the last box drawn there, -1 where none was
		int find( int x, int y, int w, int h, int color )
		{
			// Searching backward returns the latest match, so the index tells when a box was
			// drawn.
			for( int i = this.count - 1; i >= 0; i-- )
				if ( this.boxes[5 * i] == x && this.boxes[5 * i + 1] == y && this.boxes[5 * i + 2] == w && this.boxes[5 * i + 3] == h && this.boxes[5 * i + 4] == color ) return i;
			return -1;
		}

		int count( int w, int h, int color )
		{
			int found = 0;
			for( int i = 0; i < this.count; i++ ) if ( this.boxes[5 * i + 2] == w && this.boxes[5 * i + 3] == h && this.boxes[5 * i + 4] == color ) found++;
			return found;
		}
	}

	/**
	 * drawSprite fills one box in a colour derived only from the id, so the first box recorded
	 * here gives that sprite's colour.
	 */
	static int colorOf( int sprite )
	{
		Recorder probe = new Recorder();
		Game.drawSprite( probe, sprite, 0, 0 );
		return probe.boxes[4];
	}

	@Test
	public void theParkDrawsAgentsInOrderWithEffectsAndTheHud() throws Exception
	{
		WorldTest.world();
		Agent item = Game.agents[3];	//	kind 2 has upgrades: five need bars
		Agent young = Game.agents[6];
		item.energy = 4000;
		young.affection = -1000;
		for( int i = 0; i < 201; i++ ) Game.step();
		// The first press only turns the cursor on at index 0; the next three move it to
		// agents[3].
		for( int i = 0; i < 4; i++ ) Game.canvas.keyPressed( Game.canvas.getKeyCode( Canvas.RIGHT ) );
		assertSame( item, Game.selectedAgent );

		Recorder g = new Recorder();
		Game.canvas.paint( g );

		int[] order = new int[Game.agentCount];
		for( int i = 0; i < Game.agentCount; i++ )
		{
			Agent agent = Game.agents[i];
			order[i] = g.find( agent.screenX - 4, agent.screenY - 6, 8, 12, ScreenTest.colorOf( agent.spriteIndex ) );
			assertTrue( order[i] >= 0 );
			// Ties are not checked; otherwise the agent comparing greater must be drawn later.
			for( int j = 0; j < i; j++ ) if ( agent.compareDrawOrder( Game.agents[j] ) != 0 ) assertEquals( agent.compareDrawOrder( Game.agents[j] ) > 0, order[i] > order[j] );
		}

		assertTrue( g.find( item.screenX - 4, item.screenY - 24, 8, 12, ScreenTest.colorOf( 168 ) ) >= 0 );	//	a new thought bubble
		assertTrue( g.find( young.screenX - 8, young.screenY - 18, 8, 12, ScreenTest.colorOf( 365 ) ) >= 0 );
		// Each meter first fills its full background in 0x404040, so five 20 by 2 backgrounds mean
		// five meters.
		assertEquals( 5, g.count( 20, 2, 0x404040 ) );
		assertEquals( 1, g.count( Rng.barWidth, 6, 0x404040 ) );
	}
}
