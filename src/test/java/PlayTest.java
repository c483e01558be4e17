/*
 * Plays rounds of a started two-player game with fixed dice, letting the computer take its go, and
 * checks positions, cash, ownership, the date and how bankruptcy ends the game. Land tests pick a
 * type-20 lot with landCell, hand it out by writing buildings directly, and start a walker two or
 * three cells before it so a fixed roll lands there. waitHumanTurn marks the end of the computer's
 * go, and most checks run after it.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** A round of play: dice, walking, land, special cells, the computer, the date and the end. */
public class PlayTest extends TwoPlayerGame
{
	@Test
	public void diceWalkThenTheComputerPlaysAndTheViewFollows( ) throws Exception
	{
		start( );
		// The fixed roll also drives the computer's walk: the human goes from 0 to 2, the computer
		// from 16 to 18.
		d.dice( 2 );
		d.press( GameDriver.FIRE );
		d.answerBuy( GameDriver.SOFT2 );
		d.waitPlayer( CPU , 20000 );
		assertEquals( "the human's walk is kept in its slot" , 2 , d.slot( HUMAN )[ 0 ] );
		assertTrue( ( d.cells( )[ 2 ][ 9 ] & 1 ) != 0 );
		// Two players on the 32-cell route start 16 apart ( 1 * 32 / 2 ), so the walker now on 16
		// is the computer's.
		assertEquals( "the walker is the computer's" , 16 , d.num( "walkerCell" ) );
		// offsetX equal to the computer's slot byte 5 shows the view now follows it.
		assertEquals( d.slot( CPU )[ 5 ] , d.num( "offsetX" ) );
		d.waitHumanTurn( 30000 );
		assertEquals( "the computer walked two cells" , 18 , d.slot( CPU )[ 0 ] );
	}
	
	@Test
	public void computerPlaysItsTaxCardOnTheHuman( ) throws Exception
	{
		start( );
		( ( byte[ ][ ] ) d.get( "cardCounts" ) )[ CPU ][ 7 ] = 1;
		// The computer holds a tax card (type 7) on cell 3 and plays it on the human before
		// walking.
		d.place( CPU , 3 );
		d.dice( 1 );
		d.press( GameDriver.FIRE );
		d.answerBuy( GameDriver.SOFT2 );
		d.waitHumanTurn( 40000 );
		assertEquals( 0 , ( ( byte[ ][ ] ) d.get( "cardCounts" ) )[ CPU ][ 7 ] );
		// A fifth of 20000 is 4000, leaving 16000.
		assertEquals( 16000L , d.cash( HUMAN ) );
		assertEquals( "then it walked" , 4 , d.slot( CPU )[ 0 ] );
	}
	
	@Test
	public void computerBuysCardsAtTheShopWithItsPoints( ) throws Exception
	{
		start( );
		int shop = d.cellOfType( 13 , 0 );
		( ( int[ ] ) d.get( "cardPoints" ) )[ CPU ] = 1000;
		// One cell before the shop, so the fixed roll of 1 stops it there with 1000 points to
		// spend.
		d.place( CPU , shop - 1 );
		d.dice( 1 );
		d.press( GameDriver.FIRE );
		d.answerBuy( GameDriver.SOFT2 );
		d.waitHumanTurn( 30000 );
		byte[ ] hand = ( ( byte[ ][ ] ) d.get( "cardCounts" ) )[ CPU ];
		int[ ] prices = ( int[ ] ) d.get( "cardPrices" );
		int spent = 0 , cards = 0;
		for( int i = 0 ; i < 11 ; i++ )
		{
			// The hand starts empty, so its cards at their prices are exactly what the shop took.
			spent += hand[ i ] * prices[ i ];
			cards += hand[ i ];
		}
		assertTrue( cards > 0 );
		assertEquals( 1000 - spent , ( ( int[ ] ) d.get( "cardPoints" ) )[ CPU ] );
	}
	
	@Test
	public void routeWrapsFromLastCellToFirst( ) throws Exception
	{
		start( );
		// From cell 31 a walk of 3 ends on cell 2, so the route has 32 cells: ( 31 + 3 ) % 32 = 2.
		d.place( HUMAN , 31 );
		d.dice( 3 );
		d.press( GameDriver.FIRE );
		d.waitFor( "the walk's end" , new GameDriver.Condition( ) {
			// Stops waiting once the walk is over: phaseStep 2 or later, or another phase.
			public boolean holds( ) throws Exception { return d.num( "phase" ) != 3 || d.num( "phaseStep" ) >= 2; }
		} , 20000 );
		assertEquals( 2 , d.num( "walkerCell" ) );
		assertTrue( ( d.cells( )[ 2 ][ 9 ] & 1 ) != 0 );
		assertEquals( 0 , d.cells( )[ 31 ][ 9 ] & 1 );
	}
	
	@Test
	public void buyLandThenComputerPaysRentByLevel( ) throws Exception
	{
		start( );
		final int land = d.landCell( );
		final int lot = d.cells( )[ land ][ 5 ];
		final byte[ ][ ] buildings = ( byte[ ][ ] ) d.get( "buildings" );
		// Both start two cells before the land; the human lands first and buys.
		d.place( HUMAN , land - 2 );
		d.place( CPU , land - 2 );
		d.dice( 2 );
		d.press( GameDriver.FIRE );
		d.answerBuy( GameDriver.FIRE );
		d.waitFor( "the purchase" , new GameDriver.Condition( ) {
			public boolean holds( ) throws Exception { return buildings[ lot ][ 3 ] == HUMAN; }
		} , 10000 );
		assertEquals( 1 , buildings[ lot ][ 4 ] );
		// The purchase takes 200, the first entry of landPrices.
		assertEquals( 20000L - 200 , d.cash( HUMAN ) );
		// Level 3 asks landRents[ 3 ], 1000, of a visitor.
		buildings[ lot ][ 4 ] = 3;
		d.waitHumanTurn( 30000 );
		assertEquals( land , d.slot( CPU )[ 0 ] );
		assertEquals( 20000L - 1000 , d.cash( CPU ) );
		// The 1000 moves across: the computer falls to 19000 and the human rises from 19800 to
		// 20800.
		assertEquals( 20000L - 200 + 1000 , d.cash( HUMAN ) );
	}
	
	@Test
	public void pointsCellGivesCardPoints( ) throws Exception
	{
		start( );
		int points = d.cellOfType( 12 , 0 );
		// Two cells before the points cell (type 12), reached with a roll of 2.
		d.place( HUMAN , points - 2 );
		d.dice( 2 );
		d.press( GameDriver.FIRE );
		d.waitFor( "the points" , new GameDriver.Condition( ) {
			// Waits for the points to leave their starting 100.
			public boolean holds( ) throws Exception { return ( ( int[ ] ) d.get( "cardPoints" ) )[ HUMAN ] != 100; }
		} , 20000 );
		// ( |nextInt| % 5 + 1 ) * 10 with nextInt 1
		assertEquals( 120 , ( ( int[ ] ) d.get( "cardPoints" ) )[ HUMAN ] );
	}
	
	@Test
	public void aRoundMovesTheDateOnAcrossTheYearEnd( ) throws Exception
	{
		start( );
		// Field.set only widens, so these short fields need Short values.
		d.set( "year" , new Short( ( short ) 2025 ) );
		d.set( "month" , new Short( ( short ) 12 ) );
		// The last day of the year, so one new day also turns the month and year.
		d.set( "day" , new Short( ( short ) 31 ) );
		d.dice( 1 );
		d.press( GameDriver.FIRE );
		d.answerBuy( GameDriver.SOFT2 );
		d.waitPlayer( CPU , 20000 );
		assertEquals( "no new day inside the round" , 31 , d.num( "day" ) );
		d.waitHumanTurn( 30000 );
		assertEquals( 2026 , d.num( "year" ) );
		assertEquals( 1 , d.num( "month" ) );
		assertEquals( 1 , d.num( "day" ) );
	}
	
	@Test
	public void humanBankruptEndsInGameOverThenTitle( ) throws Exception
	{
		start( );
		int land = d.landCell( );
		byte[ ][ ] buildings = ( byte[ ][ ] ) d.get( "buildings" );
		// The computer owns this lot at level 1 and the human has only 300, too little for the
		// rent.
		buildings[ d.cells( )[ land ][ 5 ] ][ 3 ] = CPU;
		buildings[ d.cells( )[ land ][ 5 ] ][ 4 ] = 1;
		( ( long[ ] ) d.get( "cash" ) )[ HUMAN ] = 300;
		d.place( HUMAN , land - 2 );
		d.dice( 2 );
		d.press( GameDriver.FIRE );
		// Screen 4 phase 0 is the loss page, which then returns to the title at screen 1 phase -1.
		d.waitScreen( 4 , 0 , 30000 );
		assertFalse( ( ( boolean[ ] ) d.get( "activePlayers" ) )[ HUMAN ] );
		// The human pays all it has, so the computer's 20000 becomes 20300.
		assertEquals( 20300L , d.cash( CPU ) );
		d.waitScreen( 1 , -1 , 10000 );
	}
	
	@Test
	public void lastOpponentBankruptEndsInVictory( ) throws Exception
	{
		start( );
		int land = d.landCell( );
		byte[ ][ ] buildings = ( byte[ ][ ] ) d.get( "buildings" );
		buildings[ d.cells( )[ land ][ 5 ] ][ 3 ] = HUMAN;
		buildings[ d.cells( )[ land ][ 5 ] ][ 4 ] = 1;
		( ( long[ ] ) d.get( "cash" ) )[ CPU ] = 300;
		d.place( CPU , land - 2 );
		d.dice( 2 );
		d.press( GameDriver.FIRE );
		// The human rolls first to cell 2 and declines; then the computer, with 300, walks into
		// the human's lot.
		d.answerBuy( GameDriver.SOFT2 );
		// Screen 4 phase 10 is the win page; it then goes to screen 1 phase 1.
		d.waitScreen( 4 , 10 , 30000 );
		assertEquals( 1 , d.num( "playersLeft" ) );
		d.waitScreen( 1 , 1 , 10000 );
	}
	
	@Test
	public void bankruptcyTakesAllCashFreesLandAndLeavesTheGame( ) throws Exception
	{
		start( );
		byte[ ][ ] buildings = ( byte[ ][ ] ) d.get( "buildings" );
		buildings[ 0 ][ 3 ] = CPU;
		( ( long[ ] ) d.get( "cash" ) )[ CPU ] = 500;
		// Calls payRent( payer, amount, payee ) directly: 800 due from 500 in hand returns true.
		Object broke = d.call( "payRent" , new Class[ ] { int.class , long.class , int.class } , new Object[ ] { new Integer( CPU ) , new Long( 800 ) , new Integer( HUMAN ) } );
		assertEquals( Boolean.TRUE , broke );
		assertEquals( 0L , d.cash( CPU ) );
		assertEquals( "the payer gives what it had" , 20500L , d.cash( HUMAN ) );
		assertFalse( ( ( boolean[ ] ) d.get( "activePlayers" ) )[ CPU ] );
		// The payer's land goes back unowned and it leaves play, leaving one player.
		assertEquals( -1 , buildings[ 0 ][ 3 ] );
		assertEquals( 1 , d.num( "playersLeft" ) );
		assertEquals( "the marker leaves the board" , 0 , d.cells( )[ d.slot( CPU )[ 0 ] ][ 9 ] & 2 );
	}
}
