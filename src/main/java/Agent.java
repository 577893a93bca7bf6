/*
 * Simulates one creature or object on a tile map, where the kind selects rows of Game.kindTable
 * (nine entries per kind) and Game.kindStats (six per kind). The constructor sorts kinds into
 * items (0 to 6), a neutral (7) or obstacles (anything else). Each tick ages a five-slot message
 * ring, updates needs and rating, may spawn a new item from two bonding items, and then passes the
 * agent to Game.moveAgent. drawSprite caches screen coordinates and sets dirty, drawEffects draws
 * only while dirty is set, and tick clears it again. performAction, processTile and planRoute fill
 * pathSteps, which Game.startPath and movement consume, while most shared state lives in static
 * Game fields.
 */
import javax.microedition.lcdui.Graphics;

public class Agent
{
	/**
	 * Entry 1 of the kind's row is the sprite, entry 4 holds flag bits whose 0x60 mask selects
	 * layer 1, and entry 5 is the animation base. Items start with full energy and baseline
	 * affection, and the neutral starts ten rows below the exit.
	 */
	public Agent( int kind )
	{
		this.lastAction = -1;
		this.lastTarget = -1;
		// Five triples of message id, horizontal offset and age. An id of 0 marks an empty slot.
		this.messageRing = new int[15];

		//	set basic stuff
		this.kind = kind;
		// Rows are nine wide, so kind 2 reads entries 18 to 26.
		this.spriteIndex = Game.kindTable[this.kind * 9 + 1];
		this.layer = ( ( Game.kindTable[this.kind * 9 + 4] & 0x60 ) == 0 ) ? 0 : 1;
		this.spriteBase = Game.kindTable[this.kind * 9 + 5];
		this.animFrame = 0;

		//	from here on out it's data that depends on what kind of
		//	agent this is: item, neutral or obstacle
		if ( kind <= 6 )
		{
			this.category = 0;
			// itemCount also numbers default labels in setPosition and sets the side of spawned
			// items.
			Game.itemCount++;

			// 9216 is the energy at which getHunger reports 0 percent.
			this.energy = 9216;
			// A non-null upgrades array also makes wear grow in tick and adds the fifth bar in
			// drawActionBar.
			if ( Game.kindTable[this.kind * 9 + 8] != 0 ) this.upgrades = new byte[9];
			// 10240 is the baseline at which getLonelinessPercent is 0.
			this.affection = 10240;

			//	the weight is the sum of what this item satisfies plus
			//	the number of objects that accept this kind
			for( int i = 0; i < 4; i++ )
				if( Game.kindStats[this.kind * 6 + i] > 0 ) this.weight += Game.kindStats[this.kind * 6 + i];
			// Object ids 38 to 46 are checked. Example: stats 3, -1, 5, 0 and two accepting
			// objects give a weight of 3 + 5 + 2 = 10.
			for( int id = 38; id <= 46; id++ )
				if( ( Game.objectInfo( id, 5 ) & ( 1 << this.kind ) ) != 0 ) this.weight++;
		}
		else if ( kind == 7 )
		{
			this.category = 1;
			Game.neutralCount++;
			// The first neutral (count 1) gets side 1 and the second gets side 0.
			this.side = ( byte )( Game.neutralCount & 1 );
			this.rating = 50;
			this.tileX = Game.exitX;
			this.tileY = Game.exitY + 10;
			// Positions carry 8 fractional bits. The random term adds 0 or 64, a quarter tile.
			this.posX = ( this.tileX << 8 ) + ( Rng.nextInt( 2 ) << 6 );
			this.posY = ( this.tileY << 8 ) + ( Rng.nextInt( 2 ) << 6 );
		}
		else this.category = 2;
	}

	/**
	 * Any exception in the body is caught and discarded, so the rest of that tick's steps are
	 * skipped.
	 */
	public final void tick()
	{
		try
		{

		// addMessage always writes the newest message at queueHead, so a zero there means the ring
		// is empty.
		if ( this.messageRing[this.queueHead] != 0 )
		{
			// On the exit column at or below the row above the exit, the queue is dropped.
			// queueHead keeps its value and every slot reads as empty.
			if ( this.tileX == Game.exitX && this.tileY >= Game.exitY - 1 )
			{
				this.messageRing = new int[15];	//	new up the queue and ignore the old
			}
			else
			{
				//	messages on display linger; each entry is id, offset, age
				for( int i = 0; i < 15; i += 3 )
				{
					// Only positive ids are aged. Empty slots are skipped.
					if ( this.messageRing[i] <= 0 ) continue;

					int age = this.messageRing[i+2];
					// Every message ages freely up to 12.
					if ( age < 12 ) this.messageRing[i+2] = age + 1;
					else
					{
						// The slot after i holds the message queued before it. It wraps, so slot
						// 12 is followed by slot 0.
						int next = i + 3;
						if ( next >= 15 ) next -= 15;

						//	only time out when no newer message is waiting behind this one
						if ( next == this.queueHead || this.messageRing[next] == 0 )
						{
							// Only the message at the tail of the ring keeps aging past 12, and
							// the others wait at 12. It is cleared on the tick after its age
							// reaches 31, so messages expire one at a time from the oldest end.
							if ( age > 30 )
							{
								this.messageRing[i] = 0;
								continue;
							}
							this.messageRing[i+2] = age + 1;
						}
					}

					//	nudge em up!
					int slot = i - this.queueHead;
					// slot is the distance from queueHead in ring positions. With queueHead 9 and
					// i at 3, slot is -6 + 15 = 9.
					if ( slot < 0 ) slot += 15;

					// The offset creeps one pixel per tick towards slot * 4. The newest message
					// stays at 0, and the example slot 9 drifts to 36.
					if ( this.messageRing[i+1] < slot * 4 ) this.messageRing[i+1]++;
				}
			}
		}

		// Every category gains fatigue each tick. Neutrals on or below the exit row take it back
		// below.
		this.fatigue++;

		if ( this.category == 1 )
		{
			// A neutral builds thirst and boredom only while above the exit row.
			if ( this.tileY < Game.exitY )
			{
				this.thirst++;
				this.boredom++;

				// Each scoreFor term is 0 to 100, so the sum is at most 400. Example: fatigue 300,
				// thirst 455, boredom 0 and mood 30 give 100 + 50 + 100 + 100 = 350.
				int score = scoreFor( this.fatigue, 300, 1000 ) + scoreFor( this.thirst, 210, 700 ) + scoreFor( this.boredom, 450, 1500 ) + scoreFor( this.mood, 30, 100 );

				// planRoute sets a neutral's energy to the region count, with a minimum of 1.
				// Example: wear 2, energy 4 and score 350 give 2 * 350 / 4 / 4 = 43.
				if ( this.energy == 0 ) this.rating = score / 2 / 4;
				else if ( this.energy < 3 ) this.rating = this.wear * score / ( this.energy + 1 ) / 4;
				else this.rating = this.wear * score / this.energy / 4;

				// Skill is cashed in by processTile at 300 next to object 24.
				if ( this.rating >= 70 ) this.skill++;
			}
			else this.fatigue--;
		}

		if ( this.category == 0 )
		{
			// Wear stops at 10240, where getWearPercent gives exactly 100.
			if ( this.upgrades != null && this.wear < 10240 ) this.wear++;

			//	if the frequency timer is up, report what the item needs
			if ( Game.frameCount - this.lastEventTick > 200 )
			{
				// addMessage also sets lastEventTick, so any new message postpones the next report
				// by more than 200 frames.
				this.lastEventTick = Game.frameCount;

				if( this.getWearPercent() > 49 ) this.addMessage( 161 );
				if( this.getLonelinessPercent() > 49 && !this.hasCompanion() ) this.addMessage( 379 );
				// These two checks both queue 168. addMessage ignores an id already in the ring,
				// so it appears once.
				if( this.getDiscomfort() > 29 ) this.addMessage( 168 );
				if( this.getHunger() > 49 ) this.addMessage( 168 );
				if( this.fatigue > 3276 ) this.addMessage( 378 );
			}

			//	the rating is pulled towards the lowest of the five values
			int lowest = 100 - this.getHunger();
			// lowest ends as the worst of the five complements, and sum collects the other four.
			int sum = 0;
			int value = 0;
			for ( int i = 0; i < 4; i++ )
			{
				if ( i == 0 ) value = 100 - this.getFatiguePercent();
				if ( i == 1 ) value = 100 - this.getDiscomfort();
				if ( i == 2 ) value = 100 - this.getWearPercent();
				if ( i == 3 ) value = 100 - this.getLonelinessPercent();

				if ( value < lowest )
				{
					sum += lowest;
					lowest = value;
				}
				else sum += value;
			}

			// Example complements 90, 80, 40, 100 and 70 give lowest 40 and sum 340. The rating is
			// 40 * (100 + 85 - 40) / 100 = 58. All five at 100 give exactly 100.
			this.rating = lowest * ( 100 + sum / 4 - lowest ) / 100;
			if ( this.rating == 100 && this.kind == 3 ) Game.reachGoal( 10 );

			// Health averages three need percentages. isBonding requires at least 92.
			this.health = 100 - ( this.getHunger() + this.getFatiguePercent() + this.getDiscomfort() ) / 3;

			// Affection is held at its 10240 baseline during stages 0 to 5. After that, a young one's
			// negative value counts up to 0 and snaps back to 10240. A bonding item climbs towards
			// 15360, and a lonely one sinks towards 0.
			if( Game.stage >= 0 && Game.stage < 6 )
			{
				this.affection = 10240;
			}
			else if( this.affection < 0 )
			{
				this.affection++;
				if( this.affection == 0 ) this.affection = 10240;
			}
			else if( this.isBonding() )
			{
				// Above 15360 affection stops rising and the item looks for a partner.
				if( this.affection > 15360 )
				{
					//	look for another agent of the same kind on the other side that is just as far gone
					Agent[] list = this.getRegion().agents;
					// Spawning is allowed only while the region lists fewer than four agents.
					if ( list.length < 4 )
					{
						for( int i = 0; i < list.length; i++ )
						{
							// Only the side-0 agent starts a pairing, so each pair spawns at most
							// once per tick. The spawned agent's affection of -15360 keeps it
							// young for 15360 ticks. Its skill of 1 is what
							// countDistinctKinds looks for.
							if ( list[i] != this && list[i].kind == this.kind && list[i].side != this.side && this.side == 0 && list[i].affection > 15360 )
							{
								// If spawnAgent returns null, neither affection is reset, so the
								// pair tries again on a later tick.
								Agent spawned = Game.spawnAgent( this.kind );
								if ( spawned != null )
								{
									spawned.side = ( byte )( Game.itemCount & 1 );
									// setPosition also registers the new item in the region
									// containing its tile.
									spawned.setPosition( this.tileX << 8, this.tileY << 8 );
									spawned.affection = -15360;
									spawned.skill = 1;

									list[i].affection = 10240;
									this.affection = 10240;

									//	feed back to the player!
									Game.setTextParam( spawned.getKindName() );
									Game.showNotice( spawned.getLabel(), Game.formatText( 228 ) );
									// Runs after the spawn so that the new agent's skill of 1 is
									// counted.
									Agent.countDistinctKinds();
									break;
								}
							}
						}
					}
				}
				else this.affection++;
			}
			else if( this.affection > 0 ) this.affection--;

			// The fatigue percentage reaches 100 at fatigue 9728 (512 + 9216). The item is removed
			// and the tick stops before moving it.
			if( this.getFatiguePercent() >= 100 ){ this.removeWithAlert( 233 ); return; }
			// Hunger rises one point for roughly every 92 units of energy drained.
			if ( ( Game.stage < 0 || Game.stage > 2 ) && this.getFatiguePercent() + this.getDiscomfort() >= 60 )
			{
				// Energy drains only outside stages 0 to 2 and only while fatigue plus discomfort is
				// at least 60. At zero energy the item is removed.
				if ( this.energy <= 0 ){ this.removeWithAlert( 231 ); return; }
				this.energy--;
			}
		}

		// The effect keeps animating until its timer passes 50.
		if( this.effectSprite != 0 ) this.shuffleParticles();

		// moveAgent may change posX and posY, which is why the tile is recomputed next.
		Game.moveAgent( this );

		//	the coords might have shifted, so recompute the tile
		this.tileX = this.posX + 128 >> 8;
		// Adding 128 rounds to the nearest tile: posX 383 gives tile 1 and posX 384 gives tile 2.
		this.tileY = this.posY + 128 >> 8;

		//	the vacuum switches between the upper and lower layer while running
		if ( this.kind == 5 && this.animFrame == 68 )
		{
			// Animation steps 32 to 59 use layer 0, and every other step uses layer 1.
			if ( this.animStep >= 32 && this.animStep < 60 ) this.layer = 0;
			else this.layer = 1;
		}

		// Passes false here, where setPosition passes true.
		Game.updatePosition( this, false );

		// drawEffects draws nothing until drawSprite sets dirty again.
		this.dirty = false;

		}catch(Exception e){}
	}

	//	agent stuff
	public int posX;
	/**
	 * Both coordinates are fixed-point with 8 fractional bits. tileX and tileY are derived from
	 * them by rounding.
	 */
	public int posY;
	public int tileX;
	public int tileY;
	/**
	 * Compared with the region's hiddenSlot and activeSlot in drawSprite.
	 */
	public int regionNumber;
	public int kind;
	public int category;			//	0 = item, 1 = neutral, 2 = obstacle
	public int animFrame;			//	current animation sequence
	public int animStep;
	public int spriteIndex;
	/**
	 * Consumed through Game.startPath. processTile prepends single steps, and the actions
	 * overwrite the trailing bytes.
	 */
	public byte[] pathSteps;
	public byte[] upgrades;
	public int queueHead;			//	current message being displayed at the top
	public int[] messageRing;		//	triples of message id, horizontal offset and age
	public String label;
	public int layer;
	public byte side;
	public int rating;
	public int fatigue;
	public Region region;
	public int thirst;
	public int boredom;
	public int mood;
	public int skill;
	public int pathState;
	/**
	 * For items this ranges from 0 to 9216. For neutrals planRoute overwrites it with the region
	 * count, which the rating formula uses as a divisor.
	 */
	public int energy;
	/**
	 * For items this grows to 10240 and is reset to 0 when a region action starts.
	 */
	public int wear;
	/**
	 * A negative value marks a young item. 10240 is the baseline, and above 15360 the item seeks a
	 * partner.
	 */
	public int affection;
	public int health;
	public boolean marked;
	public int comfort;
	public int capacity;
	/**
	 * getStatusText iterates this array without a null check.
	 */
	public int[] eventIds;
	/**
	 * The frame of the last report or message. It spaces reports at least 200 frames apart.
	 */
	public int lastEventTick;
	public int screenX;				//	on screen x location
	public int screenY;				//	on screen y location
	public int lastAction;
	public int lastTarget;
	/**
	 * Zero means no effect is running.
	 */
	public int effectSprite;
	public int effectTimer;
	/**
	 * Twenty-five x,y offset pairs, drawn relative to screenX and screenY.
	 */
	public byte[] particles;
	/**
	 * Set by drawSprite and cleared at the end of tick.
	 */
	public boolean dirty;
	/**
	 * Computed only in the constructor from the kind's stats and the objects that accept the kind.
	 */
	public int weight;
	/**
	 * Set when a directional step starts. processTile handles it once the step lands.
	 */
	public boolean needsCheck;
	public int spriteBase;
	public boolean busy;
	/**
	 * halfHeight and halfWidth are cached by drawSprite and read by drawEffects.
	 */
	public int halfHeight;
	public int halfWidth;

	/**
	 * Counts the positive entries among the nine slots. Returns 0 when there is no upgrades array.
	 */
	public final int countUpgrades()
	{
		if ( this.upgrades == null ) return 0;

		int count = 0;
		for( int i = 0; i < 9; i++ ) if ( this.upgrades[i] > 0 ) count++;
		return count;
	}

	/**
	 * Draws only after drawSprite has run for the current data. It is skipped for the selected
	 * agent while toolMode is 7.
	 */
	public final void drawEffects( Graphics g )
	{
		if( ( this == Game.selectedAgent && Game.toolMode == 7 ) || !this.dirty ) return;

		if( this.effectSprite != 0 )
		{
			int count = 50;	//	num particles!!
			// After timer 16 the drawn prefix shrinks. At timer 33 count is 25, so 13 pairs are
			// drawn, and at timer 50 none are.
			if( this.effectTimer > 16 ) count = 50 * ( 50 - this.effectTimer ) / 34;
			for( int i = 0; i < count; i += 2 ) Game.drawSprite( g, this.effectSprite, this.screenX + this.particles[i], this.screenY + this.particles[i+1] );
		}

		//	a young one is marked above the head
		if ( this.isYoung() ){ Game.drawSprite( g, 365, this.screenX - this.halfWidth, this.screenY - this.halfHeight ); }

		// Walks from the newest message to older ones and stops at an empty slot or after a full
		// circle.
		int slot = this.queueHead;
		int x = this.screenX;
		// The text starts six pixels plus three half heights above the cached screen point.
		int y = this.screenY - 6 - this.halfHeight * 3;

		while( this.messageRing[slot] != 0 )
		{
			//	slide in while young, float away when old
			int dy = 0;
			// Age 0 draws 12 pixels low and rises into place by age 10. From age 20 it floats up,
			// reaching -18 at age 25.
			if( this.messageRing[slot+2] < 10 ) dy = 12 * ( 10 - this.messageRing[slot+2] ) / 10;
			else if( this.messageRing[slot+2] > 20 ) dy = 36 * ( 20 - this.messageRing[slot+2] ) / 10;
			// The message id is drawn directly as a sprite, shifted sideways by its accumulated
			// offset.
			Game.drawSprite( g, this.messageRing[slot], x + this.messageRing[slot+1], y + dy );

			slot += 3;
			if ( slot >= 15 ) slot = 0;
			if ( slot == this.queueHead ) break;
		}
	}

	/**
	 * Takes fixed-point coordinates. Items join the first region whose bounds contain the new
	 * tile, and an item outside every region keeps its previous region.
	 */
	public final void setPosition( int x, int y )
	{
		this.posX = x;
		this.posY = y;

		this.tileX = this.posX + 128 >> 8;
		this.tileY = this.posY + 128 >> 8;

		Game.updatePosition( this, true );

		//	go through the list of sites and find out what site this Agent is in ( if any )
		if ( this.category == 0 )
		{
			for( int i = 0; i < Game.regions.length; i++ )
			{
				Region site = Game.regions[i];
				if ( !Game.inRange( this.tileX, site.minX, site.maxX ) || !Game.inRange( this.tileY, site.minY, site.maxY ) ) continue;

				//	make sure the agent is not already registered here, or a simple move would unregister it
				if( this.region != site )
				{
					// Leaves the old region before joining the new one, so the agent is never
					// listed in both.
					if( this.region != null ) this.region.removeAgent( this );
					this.region = site;
					this.region.addAgent( this );
				}
				break;
			}
			// The default label uses kind text entry 3 plus 7, followed by the current itemCount.
			if( this.label == null ) this.label = new StringBuffer().append( Game.getText( Game.kindTable[this.kind * 9 + 3] + 7 ) ).append( " " ).append( Game.itemCount ).toString();
		}

		// Kinds that pass hasFlags take their layer from whether the tile is indoor.
		if( this.hasFlags() ) this.layer = Game.isIndoor( this.tileX, this.tileY ) ? 1 : 0;
	}

	/**
	 * Projects the position to the screen and draws the body sprite, with any active-slot overlay
	 * and the kind 5 extra frames. It also caches the screen point used by drawEffects.
	 */
	public final void drawSprite( Graphics g )
	{
		// In region modes 3 and up, the agent in the hidden slot is not drawn at all.
		if ( this.region != null && this.region.mode >= 3 && this.region.hiddenSlot == this.regionNumber ) return;

		//	tell the drawing engine that our data is updated
		this.dirty = true;

		// The projected point is read back from Game.screenX and Game.screenY.
		Game.projectX = this.posX;
		Game.projectY = this.posY;
		Game.project();

		// spriteInfo rows have seven entries. Entries 3 and 4 are halved into halfWidth and
		// halfHeight, and entries 1 and 2 are subtracted from the screen point.
		int n = this.spriteIndex * 7;

		this.halfHeight = Game.spriteInfo[n + 4] / 2;
		this.halfWidth = Game.spriteInfo[n + 3] / 2;
		this.screenX = Game.screenX - Game.spriteInfo[n + 1] + this.halfWidth;
		this.screenY = Game.screenY - Game.spriteInfo[n + 2] + this.halfHeight;

		Game.drawSprite( g, this.spriteIndex, Game.screenX, Game.screenY );

		if ( this.region != null && this.region.mode >= 3 && this.region.activeSlot == this.regionNumber && this.animFrame != 0 )
		{
			// The overlay phase cycles 0 to 3 every three steps. animFrame 10 at step 8 draws 4 +
			// 2 + 143 = 149.
			Game.drawSprite( g, ( this.animFrame - 9 ) * 4 + ( ( this.animStep - 2 ) / 3 & 3 ) + 143, Game.screenX, Game.screenY );
		}

		// Steps 44 to 61 draw sprites 359, 360 and 361 in turn, six steps each.
		if ( this.animFrame == 68 && this.lastAction == 5 && this.animStep >= 44 && this.animStep < 62 ) Game.drawSprite( g, ( this.animStep - 44 ) / 6 + 359, Game.screenX, Game.screenY );

		// Only layer 0 agents draw their effects and messages from here.
		if( this.layer == 0 ) this.drawEffects( g );
	}

	//	true if another agent of the same kind is in this agent's region
	public final boolean hasCompanion()
	{
		// Needs a region. planRoute sets region to null, so this must not run after it.
		Agent[] list = this.getRegion().agents;

		for( int i = 0; i < list.length; i++ )
		{
			if( list[i] != this && list[i].kind == this.kind ) return true;
		}
		return false;
	}

	/**
	 * Young items and items above baseline report 0. Affection 5120 gives 50.
	 */
	public final int getLonelinessPercent()
	{
		if ( this.affection < 0 ) return 0;
		if ( this.affection > 10240 ) return 0;
		return ( 10240 - this.affection ) * 100 / 10240;
	}

	public final int getEfficiency()
	{
		// Example: penalty 20 and kind entry 5 of 80 give 100 * 80 / 80 = 100. Larger results are
		// capped at 100.
		int value = 100 * ( 100 - this.getRegion().getPenalty() ) / Game.kindStats[this.kind * 6 + 5];
		if ( value > 100 ) value = 100;
		return value;
	}

	public final boolean isYoung()
	{
		return this.affection < 0;
	}

	/**
	 * Half the cost scaled by remaining energy. Cost 40 at hunger 25 gives 40 * 75 / 200 = 15.
	 */
	public final int getUpkeep()
	{
		return this.getCost() * ( 100 - this.getHunger() ) / 200;
	}

	/**
	 * capacity is a divisor. Comfort 1000, efficiency 100 and capacity 50 give 100 - 4000 / 50 =
	 * 20.
	 */
	public final int getDiscomfort()
	{
		return 100 - ( this.comfort + 30 * this.getEfficiency() ) / this.capacity;
	}

	public final int getCost()
	{
		return Game.kindTable[this.kind * 9 + 2];
	}

	public final int getHunger()
	{
		// Energy 9216 gives 0, 4608 gives 50, and 0 gives 100.
		return 100 - this.energy * 100 / 9216;
	}

	/**
	 * Below 512 this is 0. The 3276 threshold used elsewhere equals 29 percent.
	 */
	public final int getFatiguePercent()
	{
		if ( this.fatigue < 512 ) return 0;
		return ( this.fatigue - 512 ) * 100 / 9216;
	}

	/**
	 * Only items get an id. Excess fatigue or hunger wins outright, and when both are high the
	 * larger percentage decides.
	 */
	public final int getAlertId()
	{
		if( this.category == 0 )
		{
			if ( this.fatigue > 3276 && this.getHunger() > 49 )
			{
				return ( this.getFatiguePercent() > this.getHunger() ) ? 230 : 229;
			}
			if ( this.fatigue > 3276 ) return 230;
			if ( this.getHunger() > 49 ) return 229;

			//	only the worst of the remaining problems is reported
			int id = 0;
			// Loneliness replaces discomfort only when strictly larger.
			int worst = 0;
			if ( this.getDiscomfort() > 29 )
			{
				id = 227;
				worst = this.getDiscomfort();
			}
			if( this.getLonelinessPercent() > 49 && !this.hasCompanion() && this.getLonelinessPercent() > worst )
			{
				id = 236;
				worst = this.getLonelinessPercent();
			}
			// Wear is compared with the worst value so far but does not update it.
			if( this.getWearPercent() > 49 && this.getWearPercent() > worst )
			{
				id = 237;
			}

			if ( id != 0 ) return id;
		}

		return 0;
	}

	public final boolean isBonding()
	{
		if ( this.health < 92 ) return false;
		return this.hasCompanion();
	}

	//	returns false if the action is disallowed, true if it was started
	public final boolean performAction( int action )
	{
		// Ids of 256 and up select a region action, with a 13-entry actionTable row. Entry 3 marks
		// a fixed spot, entries 5 and 7 give the footprint, entries 8 and 9 give the target
		// offset, and entries 10 to 12 are the final path bytes.
		if ( action >= 256 )
		{
			action -= 256;
			this.lastAction = action;

			//	actions bound to a fixed spot in the region
			if ( Game.actionTable[13 * action + 3] > 0 )
			{
				// fixtures holds an x,y pair per action. A zero x means the region has no such
				// spot.
				Region site = this.getRegion();
				if ( site.fixtures[action*2] > 0 )
				{
					// The path's last three bytes are then replaced, so the result must be at
					// least three bytes long.
					this.pathSteps = Game.findPath( this, site.fixtures[action*2] + Game.actionTable[13 * action + 8], site.fixtures[action*2+1] + Game.actionTable[13 * action + 9], 3, 0 );
					if ( Game.pathFound )
					{
						for( int i = 0; i < 3; i++ ) this.pathSteps[this.pathSteps.length-3+i] = ( byte )Game.actionTable[13 * action + 10 + i];
						Game.startPath( this );
						// Starting a region action resets wear to 0.
						this.wear = 0;
						return true;
					}
					this.pathSteps = null;
				}
				return false;
			}

			//	otherwise search the region for a free spot, starting at a random tile
			Region site = this.getRegion();
			// A random start spreads repeated calls. With start 7 and area 10 the probe order is
			// 7, 8, 9, 0 up to 6.
			int start = Rng.nextInt( site.area );
			for ( int i = 0; i < site.area; i++ )
			{
				int index = ( start + i ) % site.area;
				// Rows of the x span. With a span of 4, index 9 gives x offset 1 and y offset 2.
				int x = site.minX + index % ( site.maxX - site.minX + 1 );
				int y = site.minY + index / ( site.maxX - site.minX + 1 );

				boolean fits = true;
				// Every tile under the footprint must be indoor and hold no object id from 1 to
				// 37.
				for( int dx = 0; dx < Game.actionTable[13 * action + 5]; dx++ )
				{
					for ( int dy = 0; dy < Game.actionTable[13 * action + 7]; dy++ )
					{
						if ( !Game.isIndoor( x + dx, y + dy ) ){ fits = false; break; }
						int object = Game.objectAt( x + dx, y + dy );
						if( object != 0 && object < 38 ){ fits = false; break; }
					}
				}

				if ( fits )
				{
					this.pathSteps = Game.findPath( this, x + Game.actionTable[13 * action + 8], y + Game.actionTable[13 * action + 9], 3, 0 );
					if ( Game.pathFound )
					{
						this.wear = 0;
						for( int j = 0; j < 3; j++ ) this.pathSteps[this.pathSteps.length-3+j] = ( byte )Game.actionTable[13 * action + 10 + j];
						Game.startPath( this );
						return true;
					}
					this.pathSteps = null;
				}
			}
			return false;
		}

		int frame;
		// Ids 0 to 3 are direction steps. 127 ends the action, and any other id plays the
		// animation at spriteBase plus the id.
		if ( action < 0 || action >= 4 )
		{
			if ( action == 127 )
			{
				if ( this.category == 0 )
				{
					int object = Game.objectAt( this.tileX, this.tileY );
					// Accepts an object from 47 to 52 on the agent's own tile whose bit mask
					// includes this kind.
					if ( object >= 47 && object < 53 && ( 1 << this.kind & Game.objectInfo( object, 5 ) ) != 0 )
					{
						Game.objectCounts[object - 20]--;
						// Keeping only the low three bits removes the object from the tile.
						Game.tiles[this.tileX][this.tileY] = ( short )( Game.tiles[this.tileX][this.tileY] & 7 );
						this.fatigue = 0;
						Game.updateMap();
					}
				}
				this.animFrame = 0;
				return false;
			}

			//	walk the animation's movement and check every tile it enters
			int sumX = 0;
			int sumY = 0;
			int lastX = 0;
			int lastY = 0;
			// Row entries from index 2 onward are triples whose second and third values move the
			// agent with 8 fractional bits.
			frame = action + this.spriteBase;
			for( int i = 2; i < Game.animations[frame].length; i += 3 )
			{
				sumX += Game.animations[frame][i+1];
				sumY += Game.animations[frame][i+2];

				// A total of 256 moves one tile. Passability is checked only when the tile offset
				// changes.
				int x = sumX >> 8;
				int y = sumY >> 8;

				if( lastX != x || lastY != y )
				{
					lastX = x;
					lastY = y;

					if ( !Game.isPassable( this.tileX + lastX, this.tileY + lastY, this.kind ) )
					{
						this.animFrame = 0;
						this.pathSteps = null;
						return false;
					}
				}
			}
		}
		else
		{
			// dirOffset(action) and dirOffset(action + 1) give the x and y step.
			if ( !Game.isPassable( this.tileX + Game.dirOffset( action ), this.tileY + Game.dirOffset( action + 1 ), this.kind ) )
			{
				this.animFrame = 0;
				this.pathSteps = null;
				return false;
			}

			if( this.hasFlags() )
			{
				boolean indoor = Game.isIndoor( this.tileX, this.tileY );
				if( indoor != Game.isIndoor( this.tileX + Game.dirOffset( action ), this.tileY + Game.dirOffset( action + 1 ) ) )
				{
					// Frame sets: +12 leaving indoors, +8 entering, +0 inside and +4 outside.
					// Crossing the boundary uses layer 0.
					if( indoor ) frame = action + this.spriteBase + 12;
					else frame = action + this.spriteBase + 8;
					this.layer = 0;
				}
				else if( indoor )
				{
					frame = action + this.spriteBase;
					this.layer = 1;
				}
				else
				{
					frame = action + this.spriteBase + 4;
					this.layer = 0;
				}
			}
			else if( this.category == 1 && this.side == 0 )
			{
				// Side-0 neutrals use the +4 set, as setSpriteIndex does.
				frame = action + 4 + this.spriteBase;
			}
			else
			{
				frame = action + this.spriteBase;
			}

			//	the motion involves entering a new tile
			this.needsCheck = true;
		}

		this.animFrame = frame;
		// Step 2 is where the movement triples start in an animation row.
		this.animStep = 2;

		return( true );
	}

	//	draw all the need bars in one shot
	public final void drawActionBar( Graphics g )
	{
		// Five 20-pixel slots with equal gaps. A width of 176 gives gap 12, step 32 and a first x
		// of 14.
		int size = 20;
		int gap = ( Rng.screenWidth - size * 5 ) / 6;
		int step = size + gap;

		int x = ( Rng.screenWidth - ( 5 * step - gap ) ) / 2;
		int y = Rng.screenHeight - 57;

		Agent.drawBar(g,x,y,391,this.getFatiguePercent());		x += step;
		Agent.drawBar(g,x,y,386,this.getHunger());				x += step;
		Agent.drawBar(g,x,y,366,this.getDiscomfort());				x += step;
		Agent.drawBar(g,x,y,367,this.getLonelinessPercent());
		// The fifth bar appears only for items with upgrades.
		if( this.upgrades != null ) Agent.drawBar(g,x + step,y,19,this.getWearPercent());

		int spacing = 4;
		int width = Rng.barWidth;
		// Centers the rating bar together with a 10-pixel icon and 3 pixels of padding.
		x = ( Rng.screenWidth - width - 10 - 3 ) / 2;
		y -= 15;
		Game.drawRatingBar(g,x,y,width,this.rating);

		x += Rng.barWidth + spacing;
		Game.resetGraphics( g );
		Game.drawIcon( g, ( this.side != 0 ) ? 390 : 389, x,y,Graphics.TOP | Graphics.LEFT);

		//	show a marker if a partner of the other side is ready too
		if ( Rng.hintsEnabled && this.health >= 92 && this.affection >= 0 )
		{
			// Uses the region field directly, so a region is needed here.
			Agent[] list = this.region.agents;
			for( int i = 0; i < list.length; i++ )
			{
				Agent other = list[i];
				if( other != this && other.kind == this.kind && other.side != this.side && other.health >= 92 && other.affection >= 0 )
				{
					Game.resetGraphics( g );
					Game.drawIcon( g, 379, x + ( 10 + spacing ), y, Graphics.TOP | Graphics.LEFT );
					return;
				}
			}
		}
	}

	public final void drawStats( Graphics g )
	{
		// A width of 176 gives gap 12 and a first x of 14, as in drawActionBar.
		int gap = ( Rng.screenWidth - 100 ) / 6;
		int x = ( Rng.screenWidth - 100 - gap * 4 ) / 2;
		int step = 20 + gap;
		int y = Rng.screenHeight - 57;

		// The divisors put each bar at 100 when the need reaches its limit in tick: fatigue 1000,
		// thirst 700 and boredom 1500.
		Agent.drawBar(g,x,y,165,this.fatigue / 10);		x += step;
		Agent.drawBar(g,x,y,167,this.thirst / 7);		x += step;
		Agent.drawBar(g,x,y,166,this.boredom / 15);		x += step;
		Agent.drawBar(g,x,y,23,this.mood);				x += step;
		Agent.drawBar(g,x,y,170,this.skill / 10);

		int width = Rng.screenWidth / 2;
		y -= 15;

		Game.drawRatingBar(g,( Rng.screenWidth - width ) / 2,y,width,this.rating);
	}

	public final void removeWithAlert( int reason )
	{
		// Needs a region. The agent leaves its region before Game.removeAgent is called.
		this.getRegion().removeAgent( this );
		Game.removeAgent( this );

		Game.setTextParam( this.getLabel() );
		Game.cursorActive = false;
		Game.cursorIndex = 0;
		// With option bit 15 set, the warning flag is raised and text 215 is appended.
		if( ( Game.optionFlags & 1L << 15 ) != 0L )
		{
			Game.warningShown = true;
			Game.showMessage( Game.getText( 178 ), new StringBuffer().append( Game.formatText( reason ) ).append( "\n" ).append( Game.getText( 215 ) ).toString() );
			return;
		}
		Game.showMessage( Game.getText( 178 ), Game.formatText( reason ) );
	}

	//	pay to restore the item's power
	public final void recharge()
	{
		// A fully drained item costs half its cost. Hunger 60 at cost 50 gives 15.
		int price = this.getHunger() * this.getCost() / 200;
		if ( Game.money < price )
		{
			Game.showMessage( Game.getText( 76 ), Game.getText( 183 ) );
			return;
		}

		Game.setTextParam( this.getLabel() );
		Game.setNumberParam( price );
		// Energy and money change only after the player confirms.
		if ( Game.confirm( Game.getText( 76 ), Game.formatText( 115 ) ) )
		{
			this.energy = 9216;
			Game.money -= price;
			this.startEffect( 377 );
		}
	}

	//	checks the objects next to a newly entered tile
	public final boolean processTile()
	{
		// Runs once per entered tile. It is skipped unless a directional step set needsCheck.
		if( !this.needsCheck ) return false;

		// On or below the exit row needsCheck stays set, so this branch repeats on later calls.
		if( this.tileY >= Game.exitY )
		{
			if( Game.reportingAgent == this ) Game.reportingAgent = null;

			if ( this.tileY == Game.exitY && this.energy != 0 )
			{
				// A rounded-up running average: 60 and a rating of 81 give 71.
				Game.exitRating = ( Game.exitRating + this.rating + 1 ) / 2;
				if ( Game.exitRating >= 100 ) Game.reachGoal( 2 );
			}
			return false;
		}

		this.needsCheck = false;

		int direction = 0;
		int step = 0;
		// All four neighbours are checked. A later match overrides the direction and step of an
		// earlier one.
		for ( int n = 0; n < 4; n++ )
		{
			int object = Game.objectAt( this.tileX + Game.dirOffset( n ), this.tileY + Game.dirOffset( n + 1 ) );
			if( object == 0 ) continue;

			// Objects 25, 26 and 23 change stats but never set a step, so they never stop the
			// agent.
			if ( object == 24 && this.skill >= 300 )
			{
				this.skill = 0;
				Game.money += Game.reward( 25 );
				step = -20;
				direction = n;
			}
			else if ( object == 20 && this.fatigue >= 300 )
			{
				this.mood += 20;
				Game.money += Game.reward( 10 );
				this.fatigue = 0;
				step = -15;
				direction = n;
			}
			else if ( object == 21 && this.thirst >= 210 )
			{
				this.mood += 20;
				Game.money += Game.reward( 5 );
				this.thirst = 0;
				step = -10;
				direction = n;
			}
			else if ( object == 22 && this.boredom >= 450 )
			{
				this.boredom = 0;
				step = -15;
				direction = n;
			}
			else if ( ( object == 25 || object == 26 ) && this.rating >= 70 )
			{
				this.skill += 20;
			}
			else if( object == 23 )
			{
				this.mood = 0;
			}
		}

		if ( step == 0 )
		{
			//	nothing used here; leave if a need has become unbearable
			if ( Game.stage > 4 || Game.stage < 0 )
			{
				// The checks run in order mood, boredom, fatigue, thirst, using the same limits at
				// which scoreFor in tick reaches 0.
				if ( this.mood >= 100 ) return this.planRoute( 224 );
				if ( this.boredom > 1500 ) return this.planRoute( 223 );
				if ( this.fatigue > 1000 ) return this.planRoute( 222 );
				if ( this.thirst > 700 ) return this.planRoute( 221 );
			}
			return false;
		}

		// Faces the object that was used.
		this.setSpriteIndex( direction );

		// The negative step is prepended so it runs before the rest of the path.
		if( this.pathSteps == null ) this.pathSteps = new byte[]{( byte )step};
		else
		{
			byte[] steps = new byte[this.pathSteps.length+1];
			System.arraycopy( this.pathSteps, 0, steps, 1, this.pathSteps.length );
			steps[0] = ( byte )step;
			this.pathSteps = steps;
		}
		this.addMessage( 169 );
		this.animFrame = 0;
		return true;
	}

	//	orders agents for drawing: layer first, then depth
	public final int compareDrawOrder( Agent other )
	{
		// Layer 1 sorts before layer 0. Otherwise order follows tileX + tileY, then tileX, then
		// posX. Tile (2,3) sorts after tile (4,0).
		int diff = other.layer - this.layer;
		if( diff != 0 ) return diff;

		diff = Game.sign( this.tileX + this.tileY - other.tileX - other.tileY );
		if ( diff != 0 ) return diff;

		diff = Game.sign( this.tileX - other.tileX );
		if( diff != 0 ) return diff;

		return Game.sign( this.posX - other.posX );
	}

	public final void reportProblem( int problem )
	{
		// Only one report at a time. processTile clears the reporter once it reaches the exit
		// rows.
		if( Game.currentDialog != null ) return;
		if( Game.reportingAgent != null ) return;

		Game.reportingAgent = this;
		Game.setTextParam( this.getLabel() );
		Game.showReport( Game.formatText( problem ) );
	}

	public final int getWearPercent()
	{
		// 1536 gives 0, 5888 gives 50 and 10240 gives 100.
		if( this.wear < 1536 ) return 0;
		return ( this.wear - 1536 ) * 100 / 8704;
	}

	public final String getStatusText()
	{
		// Five fixed checks plus the positive eventIds share twenty slots.
		int[] messages = new int[20];
		int count = 0;

		if ( this.getWearPercent() > 0 )
		{
			messages[count] = 387;
			count++;
		}
		if ( this.getHunger() > 4 )
		{
			messages[count] = 385;
			count++;
		}
		if ( this.getLonelinessPercent() > 0 && !this.hasCompanion() )
		{
			messages[count] = 386;
			count++;
		}
		if ( this.fatigue > 3276 )
		{
			messages[count] = 384;
			count++;
		}
		if ( this.getEfficiency() < 100 )
		{
			messages[count] = 383;
			count++;
		}

		for( int i = 0; i < this.eventIds.length; i++ )
		{
			if( this.eventIds[i] > 0 )
			{
				messages[count] = this.eventIds[i];
				count++;
			}
		}

		//	pick one of the collected messages at random
		if ( count == 0 ) messages[0] = 376;
		else count = Rng.nextInt( count );

		// count now holds the random index, or 0 when nothing was collected and 376 was placed in
		// slot 0.
		Game.setTextParam( this.getLabel() );
		return Game.formatText( messages[count] );
	}

	public static void drawBar( Graphics g, int x, int y, int icon, int value )
	{
		Game.resetGraphics( g );
		Game.drawIcon( g, icon, x + 10, y + 20, Graphics.BOTTOM | Graphics.HCENTER );
		// The meter shows 100 minus the value, with values above 100 clamped, so 130 draws as 0.
		Game.drawMeter( g, x, y + 22, 20, 2, 100 - Math.min( value, 100 ) );
	}

	//	counts the different kinds that have arrived; three of them complete a goal
	public static void countDistinctKinds()
	{
		// Spawned items carry skill 1, and a bit mask records each kind already counted. The goal
		// fires once, at the third distinct kind.
		int count = 0;
		int seen = 0;

		for ( int i = 0; i < Game.regions.length; i++ )
		{
			Region site = Game.regions[i];
			for ( int j = 0; j < site.agents.length; j++ )
			{
				Agent agent = site.agents[j];
				if( agent.skill == 1 && ( 1 << agent.kind & seen ) == 0 )
				{
					seen |= 1 << agent.kind;

					if( ++count == 3 )
					{
						Game.reachGoal( 9 );
						return;
					}
				}
			}
		}
	}

	/**
	 * Entry 3 is a text id. The default label in setPosition uses that id plus 7.
	 */
	public final String getKindName()
	{
		return Game.getText( Game.kindTable[this.kind * 9 + 3] );
	}

	public final void addMessage( int id )
	{
		//	never repeat a message that is still queued
		for( int i = 0; i < 15; i += 3 ) if( this.messageRing[i] == id ) return;

		// queueHead moves back three slots, so the newest message always sits at the head. A full
		// ring overwrites its oldest entry, which sits in the slot just before the head. Head 0
		// becomes 12.
		this.lastEventTick = Game.frameCount;
		this.queueHead -= 3;
		if ( this.queueHead < 0 ) this.queueHead += 15;	//	looping!

		this.messageRing[this.queueHead] = id;
		this.messageRing[this.queueHead+1] = 0;
		this.messageRing[this.queueHead+2] = 0;
	}

	public final void startEffect( int id )
	{
		this.effectSprite = id;
		this.effectTimer = 0;
		// The fresh zeroed array starts every particle at the cached screen point.
		this.particles = new byte[50];
	}

	public final void shuffleParticles()
	{
		this.effectTimer++;
		if( this.effectTimer > 50 )
		{
			this.effectSprite = 0;
			return;
		}

		// Offsets stay strictly inside plus or minus kind entry 3. A step that would reach the
		// limit is dropped.
		byte range = Game.kindStats[this.kind * 6 + 3];

		for( int i = 0; i < 50; i++ )
		{
			int value = this.particles[i] + Rng.nextInt( 3 ) - 1;
			if( value < range && value > -range ) this.particles[i] = ( byte )value;
		}

		//	swap a few random particle pairs with the first one
		for( int i = 0; i < 5; i++ )
		{
			// Swapping pairs into slot 0 changes which particles fall inside the shrinking prefix
			// that drawEffects draws.
			int pick = Rng.nextInt( 25 );
			byte swap = this.particles[pick * 2];
			this.particles[pick*2] = this.particles[0];
			this.particles[0] = swap;

			swap = this.particles[pick*2+1];
			this.particles[pick*2+1] = this.particles[1];
			this.particles[1] = swap;
		}
	}

	//	sends the agent towards the exit
	public final boolean planRoute( int mention )
	{
		// Clearing the region stops region-based methods from running for this agent afterwards.
		this.region = null;
		// The first call reports the problem, sets pathState to -1, sets energy to the region
		// count (at least 1) and queues message 168.
		if ( this.pathState != -1 )
		{
			this.pathSteps = null;

			if ( mention > 0 && this.tileY < Game.exitY ) this.reportProblem( mention );

			this.pathState = -1;

			this.energy = Game.regions.length;
			if( this.energy == 0 ) this.energy = 1;

			if ( mention != 0 ) this.addMessage( 168 );
		}

		if ( this.pathSteps == null )
		{
			this.pathSteps = Game.findPath( this, Game.exitX, Game.exitY - 1, 30, 0 );
			// A result of exactly 30 bytes, the number overwritten below, counts as no route
			// unless the agent already stands on the target tile.
			if ( this.pathSteps.length == 30 && ( this.tileX != Game.exitX || this.tileY != Game.exitY - 1 ) )
			{
				// If no route is found and the agent stands on an impassable tile, it is removed
				// at once.
				if( !Game.isPassable( this.tileX, this.tileY, this.kind ) )
				{
					Game.removeAgent( this );
					return true;
				}

				this.pathSteps = null;
				if ( Game.stage < 0 || Game.stage > 4 ) this.reportProblem( 225 );
				this.animFrame = 0;
				return false;
			}

			for ( int i = 0; i < 30; i++ )
			{
				// The trailing 30 bytes are all set to step value 2.
				this.pathSteps[this.pathSteps.length-1-i] = 2;
			}

			Game.startPath( this );
			return true;
		}

		return false;
	}

	/**
	 * Never returns null. A missing label becomes an empty string.
	 */
	public final String getLabel()
	{
		if ( this.label != null ) return this.label;
		return "";
	}

	public final void setLabel( String label )
	{
		// Clearing to null lets the next setPosition build a default label.
		if ( label.length() == 0 ) this.label = null;
		else this.label = label;
	}

	//	true if the kind has the layer bits and at least one other flag
	public final boolean hasFlags()
	{
		// 0x20 alone fails, while 0x21 passes.
		short flags = Game.kindTable[this.kind * 9 + 4];
		if ( ( flags & 0x60 ) == 0 ) return false;
		if ( ( flags & ~0x60 ) == 0 ) return false;
		return true;
	}

	/**
	 * True for kinds 0, 5 and 6.
	 */
	public final boolean isSpecialKind()
	{
		if ( this.kind == 5 ) return true;
		if ( this.kind == 0 ) return true;
		if ( this.kind == 6 ) return true;
		return false;
	}

	public final void setSpriteIndex( int direction )
	{
		int frame = this.spriteBase + direction;
		if ( this.side == 0 ) frame += 4;
		// Bytes 0 and 1 form a little-endian number, and byte 5 is added. Bytes 0x10, 0x01 and 3
		// give 16 + 256 + 3 = 275.
		this.spriteIndex = ( 0xff & Game.animations[frame][0] ) + ( ( 0xff & Game.animations[frame][1] ) << 8 ) + ( 0xff & Game.animations[frame][5] );
	}

	/**
	 * Null after planRoute and for items that were never placed inside a region.
	 */
	public final Region getRegion(){ return this.region; }

	public final boolean isKind( int val ){ return this.kind == val; }

	//	100 at or below the safe value, 0 at or above the horrible value, linear in between
	public static int scoreFor( int what, int safe, int horrible )
	{
		if ( what <= safe ) return 100;
		if ( what >= horrible ) return 0;
		// scoreFor(455, 210, 700) gives 100 * 245 / 490 = 50.
		return 100 * ( horrible - what ) / ( horrible - safe );
	}

}
