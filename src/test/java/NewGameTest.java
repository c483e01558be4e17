/*
 * Starts a new game through the set-up page by keys and checks what loading produced: the chosen
 * map's route, the turn order, the players with their starting cash, cells and markers, then the
 * loaded images, price tables and date. Each test builds its own driver and closes it at its end.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class NewGameTest
{
	@Test
	public void setUpByKeysLoadsChosenMapAndPlacesPlayers( ) throws Exception
	{
		GameDriver d = new GameDriver( );
		d.waitTitle( );
		d.newGame( 3 , 2 , 3 );
		
		assertEquals( 3 , d.num( "mapNumber" ) );
		assertEquals( "map3 has a loop of 36 road cells" , 36 , d.cells( ).length );
		byte[ ] order = ( byte[ ] ) d.get( "turnOrder" );
		assertEquals( 2 , order[ 0 ] );
		boolean[ ] viewLocked = ( boolean[ ] ) d.get( "activePlayers" );
		int playing = 0;
		// Counts the players marked active: with 3 chosen, exactly three of the four slots are.
		for( int i = 0 ; i < 4 ; i++ ) if( viewLocked[ i ] ) playing++;
		assertEquals( 3 , playing );
		assertEquals( 3 , d.num( "playersLeft" ) );
		for( int i = 0 ; i < 3 ; i++ )
		{
			int p = order[ i ];
			assertTrue( viewLocked[ p ] );
			assertEquals( 20000L , d.cash( p ) );
			// Players start evenly spaced in turn order: on 36 cells with 3 players, cells 0, 12
			// and 24.
			assertEquals( i * 36 / 3 , d.slot( p )[ 0 ] );
			// Column 9 holds one marker bit per player, 1 << p.
			assertTrue( "marker on its cell" , ( d.cells( )[ d.slot( p )[ 0 ] ][ 9 ] & ( 1 << p ) ) != 0 );
		}
		assertEquals( "the human starts" , 2 , d.num( "currentPlayer" ) );
		assertEquals( "the walker is the human's" , d.slot( 2 )[ 0 ] , d.num( "walkerCell" ) );
		d.close( );
	}
	
	@Test
	public void loadingFillsImagesPricesAndDate( ) throws Exception
	{
		GameDriver d = new GameDriver( );
		d.waitTitle( );
		d.newGame( 4 , 0 , 1 );
		// The test expects -1 in loadProgress once the game is playable.
		assertEquals( -1 , d.num( "loadProgress" ) );
		assertNotNull( ( ( Object[ ] ) d.get( "heroImages" ) )[ 3 ] );
		assertNotNull( ( ( Object[ ][ ] ) d.get( "tileImages" ) )[ 0 ][ 0 ] );
		assertNotNull( "map sheet" , d.get( "mapSheetImage" ) );
		assertArrayEquals( new long[ ] { 600 , 800 , 1000 , 1200 , 1500 } , ( long[ ] ) d.get( "businessRents" ) );
		assertArrayEquals( new long[ ] { 200 , 400 , 600 , 1000 , 1200 } , ( long[ ] ) d.get( "landPrices" ) );
		java.util.Calendar now = java.util.Calendar.getInstance( );
		assertEquals( now.get( java.util.Calendar.YEAR ) , d.num( "year" ) );
		// Calendar.MONTH counts from 0, so the game's month is one more.
		assertEquals( now.get( java.util.Calendar.MONTH ) + 1 , d.num( "month" ) );
		byte[ ][ ] buildings = ( byte[ ][ ] ) d.get( "buildings" );
		assertTrue( buildings.length > 0 );
		// Byte 3 of a lot is its owner; -1 means none.
		assertEquals( "land starts unowned" , -1 , buildings[ 0 ][ 3 ] );
		d.close( );
	}
}
