/*
 * Saves a changed game through the in-game menu, quits to the title and loads it back, checking
 * that map, players, cash, cards, land, date and the walker survive; before that it tries a load
 * with an empty store. Each test starts its own emulator and closes it after, and the a_ and b_
 * prefixes fix the run order under NAME_ASCENDING.
 */
import static org.junit.Assert.*;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The record store lives as long as the emulator, so the empty store is tried first. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class SaveLoadTest
{
	private GameDriver d;
	
	@After
	public void end( ) throws Exception
	{
		d.close( );
	}
	
	private void pickLoad( ) throws Exception
	{
		while( d.num( "menuIndex" ) != 1 ) d.press( GameDriver.DOWN );
		// Title entry 1 is load.
		d.press( GameDriver.FIRE );
	}
	
	@Test
	public void a_loadWithNoSaveSaysSoAndStaysOnTheTitle( ) throws Exception
	{
		d = new GameDriver( );
		d.waitTitle( );
		pickLoad( );
		// The test expects this message text, with the title still showing and no load under way.
		assertEquals( "没有记录" , d.get( "currentMessage" ) );
		assertEquals( 1 , d.num( "screen" ) );
		assertEquals( Boolean.FALSE , d.get( "loadingSavedGame" ) );
	}
	
	@Test
	public void b_saveThenLoadCarriesTheGameOn( ) throws Exception
	{
		d = new GameDriver( );
		d.waitTitle( );
		// Three players on map 4 with hero 3 first, so player 3 is the human and on its go.
		d.newGame( 3 , 3 , 4 );
		byte[ ][ ] buildings = ( byte[ ][ ] ) d.get( "buildings" );
		buildings[ 2 ][ 3 ] = 3;
		buildings[ 2 ][ 4 ] = 2;
		( ( long[ ] ) d.get( "cash" ) )[ 3 ] = 12345;
		( ( byte[ ][ ] ) d.get( "cardCounts" ) )[ 3 ][ 9 ] = 2;
		// Moving player 3, the current one, also moves the walker to cell 5.
		d.place( 3 , 5 );
		int day = d.num( "day" );
		
		// SOFT2 opens the game menu; its third entry saves.
		d.press( GameDriver.SOFT2 );
		d.press( GameDriver.DOWN );
		d.press( GameDriver.DOWN );
		d.press( GameDriver.FIRE );
		d.waitFor( "the save's message" , new GameDriver.Condition( ) {
			public boolean holds( ) throws Exception { return ( ( String ) d.get( "currentMessage" ) ).startsWith( "保存成功" ); }
		} , 5000 );
		d.waitQuiet( 20000 );
		// The menu keeps its cursor on the save entry, so one DOWN reaches the entry newGame
		// reaches with three DOWNs, which quits to the title.
		d.press( GameDriver.DOWN );
		d.press( GameDriver.FIRE );
		d.waitTitle( );
		
		pickLoad( );
		// The loaded game resumes at the human's go.
		d.waitHumanTurn( 30000 );
		assertEquals( 4 , d.num( "mapNumber" ) );
		assertEquals( 3 , d.num( "playerCount" ) );
		assertEquals( 3 , d.num( "currentPlayer" ) );
		assertEquals( 12345L , d.cash( 3 ) );
		assertEquals( 2 , ( ( byte[ ][ ] ) d.get( "cardCounts" ) )[ 3 ][ 9 ] );
		buildings = ( byte[ ][ ] ) d.get( "buildings" );
		assertEquals( 3 , buildings[ 2 ][ 3 ] );
		assertEquals( 2 , buildings[ 2 ][ 4 ] );
		assertEquals( day , d.num( "day" ) );
		assertEquals( 5 , d.num( "walkerCell" ) );
		// Player 3's marker bit is 1 << 3 = 8 on cell 5.
		assertTrue( ( d.cells( )[ 5 ][ 9 ] & 8 ) != 0 );
	}
}
