//	a fenced region of the park: its items, and the fixtures that their actions walk to
public class Region
{
	public Region( int minX, int minY, int maxX, int maxY )
	{
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		// Bounds are inclusive: 1, 1 to 5, 4 gives 5 × 4 = 20 tiles.
		this.area = ( maxX - minX + 1 ) * ( maxY - minY + 1 );
		this.agents = new Agent[0];
		this.update();
	}

	public int minX;
	public int minY;
	public int maxX;
	public int maxY;
	public int area;				//	tile count
	public Agent[] agents;
	public int[] fixtures;			//	x, y an action: where the action's object stands, 0, 0 where none
	public int mode;
	public int hiddenSlot;
	public int activeSlot;

	public final void addAgent( Agent agent )
	{
		Agent[] list = new Agent[this.agents.length + 1];
		System.arraycopy( this.agents, 0, list, 0, this.agents.length );
		list[this.agents.length] = agent;
		this.agents = list;
		this.update();
	}

	public final void removeAgent( Agent agent )
	{
		int count = 0;
		Agent[] list = new Agent[this.agents.length];
		for( int i = 0; i < this.agents.length; i++ ) if ( this.agents[i] != agent ) list[count++] = this.agents[i];

		this.agents = new Agent[count];
		System.arraycopy( list, 0, this.agents, 0, count );
		this.update();
	}

	//	crowding, from 0 to 100
	public final int getPenalty()
	{
		// 3 items on 20 tiles give 15.
		return Math.min( 100, 100 * this.agents.length / this.area );
	}

	//	finds the fixtures again and refreshes every item's slot and comfort
	public final void update()
	{
		int actions = Game.actionTable.length / 13;
		this.fixtures = new int[actions * 2];

		int present = 0;	//	a bit for each object id from 38 to 46 that stands here
		for( int x = this.minX; x <= this.maxX; x++ )
		{
			for( int y = this.minY; y <= this.maxY; y++ )
			{
				int object = Game.objectAt( x, y );
				if ( object >= 38 && object <= 46 ) present |= 1 << ( object - 38 );

				for( int a = 0; a < actions; a++ )
				{
					// An x of 0 means no fixture, so the first match in x-then-y order is kept;
					// actions with object 0 never get one.
					if ( object == 0 || object != Game.actionTable[13 * a + 3] || this.fixtures[a * 2] > 0 ) continue;
					this.fixtures[a * 2] = x;
					this.fixtures[a * 2 + 1] = y;
				}
			}
		}

		//	the comfort is the share of the objects for this kind that stand in the region
		for( int i = 0; i < this.agents.length; i++ )
		{
			Agent agent = this.agents[i];
			// regionNumber is the index in agents, and every add and remove reruns update to keep
			// it true.
			agent.regionNumber = i;

			int total = 0;
			int count = 0;
			for( int id = 38; id <= 46; id++ )
			{
				if ( ( Game.objectInfo( id, 5 ) & ( 1 << agent.kind ) ) == 0 ) continue;
				total++;
				if ( ( present & ( 1 << ( id - 38 ) ) ) != 0 ) count++;
			}
			// A kind that no object accepts gets the full 7000. Kind 0 is accepted by 38, 39 and
			// 46, so a region holding 38 to 40 gives 7000 × 2 / 3 = 4666.
			agent.comfort = ( total == 0 ) ? 7000 : 7000 * count / total;
		}
	}
}
