/*
 * Tests the player's commands on one selected item: a recharge asked through a Yes or No alert,
 * the message shown when money is short, the hunger report banner and the status alert, and
 * renaming through a text box. Each test starts from WorldTest.world, and setUp selects an item
 * with one Right press and fixes its energy, so costs and texts come out as known numbers.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import org.junit.Before;
import org.junit.Test;

public class PlayerTest
{
	Agent item;

	@Before
	public void setUp() throws Exception
	{
		WorldTest.world();
		Game.canvas.keyPressed( Game.canvas.getKeyCode( Canvas.RIGHT ) );
		this.item = Game.selectedAgent;
		this.item.energy = 4608;	//	hunger 50: recharging costs 400 * 50 / 200
	}

	//	the game thread runs one frame while the player answers
	void rechargeAnswering( javax.microedition.lcdui.Command answer ) throws Exception
	{
		Game.canvas.commandAction( Game.rechargeCommand, Game.canvas );
		// Step runs on its own thread because the recharge question it raises blocks in confirm
		// until answered; run on the test thread it would never return.
		Thread frame = new Thread(){ public void run(){ Game.step(); } };
		frame.start();
		// Polls for up to about three seconds, since currentDialog is set from the other thread.
		for( int i = 0; i < 300 && Game.currentDialog == null; i++ ) Thread.sleep( 10 );
		assertEquals( "Recharge Bunny 1 for $100?", ( ( Alert )Game.currentDialog ).getString() );
		WorldTest.answer( answer );
		frame.join( 3000 );
		// A thread still alive here would mean the answer never released the waiting step.
		assertFalse( frame.isAlive() );
	}

	@Test
	public void rechargeAsksThenPays() throws Exception
	{
		this.rechargeAnswering( Game.noCommand );
		assertEquals( 4608, this.item.energy );
		assertEquals( 1000, Game.money );

		// Yes doubles the energy from 4608 to 9216 and takes the $100 worked out in setUp: 400 *
		// 50 / 200.
		this.rechargeAnswering( Game.yesCommand );
		assertEquals( 9216, this.item.energy );
		assertEquals( 900, Game.money );
		assertEquals( 377, this.item.effectSprite );
	}

	@Test
	public void rechargeWithoutTheMoneySaysSo() throws Exception
	{
		// One dollar short of the $100 cost.
		Game.money = 99;
		Game.canvas.commandAction( Game.rechargeCommand, Game.canvas );
		// Called directly, since this path shows a message and does not wait for an answer.
		Game.step();
		assertEquals( "Not enough money.", ( ( Alert )Game.currentDialog ).getString() );
		assertEquals( 4608, this.item.energy );
		assertEquals( 99, Game.money );
		WorldTest.answer( Alert.DISMISS_COMMAND );
	}

	@Test
	public void aHungryItemIsReportedOnceAndTellsItsStatus() throws Exception
	{
		Game.canvas.keyPressed( Game.canvas.getKeyCode( Canvas.LEFT ) );
		Game.canvas.keyPressed( Game.canvas.getKeyCode( Canvas.LEFT ) );
		Agent lamb = Game.selectedAgent;	//	the last item, beside its pair: only its hunger to tell
		this.item.energy = 9216;
		lamb.energy = 4000;
		// Any 100 straight steps hold exactly one frame whose count is a multiple of 100, so
		// alerts are polled once.
		for( int i = 0; i < 100; i++ ) Game.step();
		assertEquals( 229, lamb.eventIds[0] );
		assertSame( lamb, Game.reportingAgent );
		assertEquals( "Lamb 8 is hungry.", Game.reportText );

		// Sixty steps run out the 60-frame timer that showReport sets.
		for( int i = 0; i < 60; i++ ) Game.step();
		assertNull( Game.reportingAgent );	//	the banner is gone

		Game.canvas.keyPressed( Game.canvas.getKeyCode( Canvas.FIRE ) );
		assertEquals( "Lamb 8 is hungry.", ( ( Alert )Game.currentDialog ).getString() );
		WorldTest.answer( Alert.DISMISS_COMMAND );
	}

	@Test
	public void anItemIsNamedAndAnEmptyNameClearsIt() throws Exception
	{
		Game.canvas.commandAction( Game.nameCommand, Game.canvas );
		TextBox box = ( TextBox )Game.currentDialog;
		assertEquals( "Bunny 1", box.getString() );
		box.setString( "Fluffy" );
		WorldTest.answer( Game.okCommand );
		assertEquals( "Fluffy", this.item.getLabel() );

		Game.canvas.commandAction( Game.nameCommand, Game.canvas );
		( ( TextBox )Game.currentDialog ).setString( "" );
		WorldTest.answer( Game.okCommand );
		// An empty name leaves no label at all.
		assertNull( this.item.label );
	}
}
