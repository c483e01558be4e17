/*
 * Plays each card, the shop and the hero skill on a started game by pressing keys, after writing
 * the needed hand, pieces or ownership straight into the canvas's arrays. It then reads those
 * arrays back to check the effect. The helpers walk the human's turn menu to the card row and wait
 * for the target cursor; most targets are cell 1, one RIGHT from the human's cell 0. Draws are
 * fixed where a roll or chance matters, and each test waits for the human's next go or the
 * computer's go before asserting.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Cards, the card shop and the special skill. */
public class CardTest extends TwoPlayerGame
{
	/**
	 * The player's row of cardCounts, indexed by card type; tests write counts here to hand out
	 * cards without buying them.
	 */
	private byte[ ] hand( int player ) throws Exception
	{
		return ( ( byte[ ][ ] ) d.get( "cardCounts" ) )[ player ];
	}
	
	private int points( int player ) throws Exception
	{
		return ( ( int[ ] ) d.get( "cardPoints" ) )[ player ];
	}
	
	/** From the human's turn menu: the card row, then the first card in hand. */
	private void playFirstCard( ) throws Exception
	{
		d.press( GameDriver.DOWN );
		d.press( GameDriver.FIRE );
		// The card menu counts as ready only once phaseStep is 1 and no message is up; the two
		// frames after let it run before FIRE arrives.
		d.waitFor( "the card menu" , new GameDriver.Condition( ) {
			public boolean holds( ) throws Exception { return d.num( "phaseStep" ) == 1 && !Boolean.TRUE.equals( d.get( "messageShowing" ) ); }
		} , 10000 );
		d.frames( 2 );
		// The hand starts empty (the skill test counts exactly one card after a single draw), so
		// the card a test writes in is the first one this FIRE picks.
		d.press( GameDriver.FIRE );
	}
	
	private void waitCursor( ) throws Exception
	{
		// pointerMode 0 is the state these tests treat as the target cursor, which starts on the
		// player's own cell.
		d.waitFor( "the target cursor" , new GameDriver.Condition( ) {
			public boolean holds( ) throws Exception { return d.num( "pointerMode" ) == 0 && !Boolean.TRUE.equals( d.get( "messageShowing" ) ); }
		} , 10000 );
		d.frames( 2 );
	}
	
	@Test
	public void roadblockIsPlacedOnTheChosenCell( ) throws Exception
	{
		start( );
		// Card type 0 places the roadblock.
		hand( HUMAN )[ 0 ] = 1;
		playFirstCard( );
		waitCursor( );
		// From cell 0 the cursor steps down-right, along the route, onto cell 1.
		d.press( GameDriver.RIGHT );
		d.press( GameDriver.FIRE );
		d.waitHumanTurn( 10000 );
		// Column 4 of a route cell holds its piece: 0 is the roadblock, 3 the mine, -1 none.
		assertEquals( 0 , d.cells( )[ 1 ][ 4 ] );
		assertEquals( 0 , hand( HUMAN )[ 0 ] );
	}
	
	@Test
	public void diceCardWalksTheChosenNumber( ) throws Exception
	{
		start( );
		// Card type 1 lets the player choose the walk; the two DOWNs below make the choice 3
		// before FIRE.
		hand( HUMAN )[ 1 ] = 1;
		playFirstCard( );
		d.waitQuiet( 10000 );
		d.press( GameDriver.DOWN );
		d.press( GameDriver.DOWN );
		d.press( GameDriver.FIRE );
		// Cell 3 asks to buy; SOFT2 declines, so the go passes to the computer.
		d.answerBuy( GameDriver.SOFT2 );
		d.waitPlayer( CPU , 20000 );
		// Byte 0 of a player's slot is its cell: from cell 0, a chosen 3 ends on cell 3.
		assertEquals( "3点" , 3 , d.slot( HUMAN )[ 0 ] );
		assertEquals( 0 , hand( HUMAN )[ 1 ] );
	}
	
	@Test
	public void missileSendsPlayersAroundTheTargetToHospital( ) throws Exception
	{
		start( );
		d.place( CPU , 1 );
		// Every type-20 lot is the computer's at level 1; those the blast razes leave its count.
		byte[ ][ ] lots = ( byte[ ][ ] ) d.get( "buildings" );
		int[ ] built = ( int[ ] ) d.get( "buildCount" );
		for( int i = 0 ; i < lots.length ; i++ ) if( lots[ i ][ 0 ] == 20 ) { lots[ i ][ 3 ] = CPU; lots[ i ][ 4 ] = 1; built[ CPU ]++; }
		int before = built[ CPU ];
		hand( HUMAN )[ 2 ] = 1;
		playFirstCard( );
		waitCursor( );
		d.press( GameDriver.RIGHT );
		d.press( GameDriver.FIRE );
		d.waitQuiet( 10000 );
		// The blast's target is cell 1, where the computer stands: it goes to the first hospital
		// cell (type 10) and slot byte 7 becomes 1.
		assertEquals( d.cellOfType( 10 , 0 ) , d.slot( CPU )[ 0 ] );
		assertEquals( 1 , d.slot( CPU )[ 7 ] );
		int owned = 0;
		for( int i = 0 ; i < lots.length ; i++ ) if( lots[ i ][ 3 ] == CPU ) owned++;
		// Some lots are razed, and buildCount must drop by exactly as many as ownership did.
		assertTrue( owned < before );
		assertEquals( owned , built[ CPU ] );
	}
	
	@Test
	public void turnCardReversesThePlayerOnTheCell( ) throws Exception
	{
		start( );
		d.place( CPU , 1 );
		// Card type 5 is played on the computer standing on cell 1.
		hand( HUMAN )[ 5 ] = 1;
		playFirstCard( );
		waitCursor( );
		d.press( GameDriver.RIGHT );
		d.press( GameDriver.FIRE );
		d.waitHumanTurn( 10000 );
		// The target's slot byte 1 becomes 1 and byte 4 takes cell 1's column 8 value.
		assertEquals( 1 , d.slot( CPU )[ 1 ] );
		assertEquals( d.cells( )[ 1 ][ 8 ] , d.slot( CPU )[ 4 ] );
	}
	
	@Test
	public void clearCardSweepsPiecesOffTheNextSevenCells( ) throws Exception
	{
		start( );
		// A mine (3) on cell 3 and roadblocks (0) on 7 and 9: with the walker on cell 0 the sweep
		// covers cells 1 to 7, so 9 keeps its roadblock.
		d.cells( )[ 3 ][ 4 ] = 3;
		d.cells( )[ 7 ][ 4 ] = 0;
		d.cells( )[ 9 ][ 4 ] = 0;
		hand( HUMAN )[ 6 ] = 1;
		playFirstCard( );
		d.waitHumanTurn( 20000 );
		assertEquals( -1 , d.cells( )[ 3 ][ 4 ] );
		assertEquals( -1 , d.cells( )[ 7 ][ 4 ] );
		assertEquals( "beyond its reach" , 0 , d.cells( )[ 9 ][ 4 ] );
		assertEquals( "the walker stays" , 0 , d.num( "walkerCell" ) );
	}
	
	@Test
	public void stealCardTakesTheChosenCard( ) throws Exception
	{
		start( );
		d.place( CPU , 1 );
		// The computer holds two of type 4 and the human plays type 9 on it; the second FIRE below
		// takes the first card on offer.
		hand( CPU )[ 4 ] = 2;
		hand( HUMAN )[ 9 ] = 1;
		playFirstCard( );
		waitCursor( );
		d.press( GameDriver.RIGHT );
		d.press( GameDriver.FIRE );
		d.waitQuiet( 10000 );
		d.press( GameDriver.FIRE );
		d.waitHumanTurn( 10000 );
		// One of the two moves across, so each side ends with 1, and the played card is spent.
		assertEquals( 1 , hand( HUMAN )[ 4 ] );
		assertEquals( 1 , hand( CPU )[ 4 ] );
		assertEquals( 0 , hand( HUMAN )[ 9 ] );
	}
	
	@Test
	public void landGodTakesOverTheLandUnderfoot( ) throws Exception
	{
		start( );
		int land = d.landCell( );
		byte[ ][ ] buildings = ( byte[ ][ ] ) d.get( "buildings" );
		// Column 5 of a route cell indexes its lot in buildings; in a lot, byte 3 is the owner and
		// byte 4 the level.
		int lot = d.cells( )[ land ][ 5 ];
		buildings[ lot ][ 3 ] = CPU;
		buildings[ lot ][ 4 ] = 2;
		( ( int[ ] ) d.get( "buildCount" ) )[ CPU ] = 1;
		d.place( HUMAN , land );
		// Card type 10 acts on the land under the human, so no cursor step follows.
		hand( HUMAN )[ 10 ] = 1;
		playFirstCard( );
		d.waitHumanTurn( 10000 );
		assertEquals( HUMAN , buildings[ lot ][ 3 ] );
		// The count moves with the ownership: the computer's 1 becomes the human's 1.
		assertEquals( 1 , ( ( int[ ] ) d.get( "buildCount" ) )[ HUMAN ] );
		assertEquals( 0 , ( ( int[ ] ) d.get( "buildCount" ) )[ CPU ] );
	}
	
	@Test
	public void roadblockStopsTheWalkerAndIsUsedUp( ) throws Exception
	{
		start( );
		// A roadblock on cell 3 cuts a roll of 6 short at 3 and is then removed (-1).
		d.cells( )[ 3 ][ 4 ] = 0;
		// Fixes rollAndMove's draws to 5, which the game walks as 6.
		d.dice( 6 );
		d.press( GameDriver.FIRE );
		d.answerBuy( GameDriver.SOFT2 );
		d.waitPlayer( CPU , 20000 );
		assertEquals( 3 , d.slot( HUMAN )[ 0 ] );
		assertEquals( -1 , d.cells( )[ 3 ][ 4 ] );
	}
	
	@Test
	public void mineSendsThePlayerToHospital( ) throws Exception
	{
		start( );
		final int hospital = d.cellOfType( 10 , 0 );
		// A mine on cell 2; a fixed roll of 2 from cell 0 lands on it.
		d.cells( )[ 2 ][ 4 ] = 3;
		d.dice( 2 );
		d.press( GameDriver.FIRE );
		d.waitPlayer( CPU , 20000 );
		assertEquals( hospital , d.slot( HUMAN )[ 0 ] );
		assertEquals( 1 , d.slot( HUMAN )[ 7 ] );
		// Column 9 is the marker bitmask, one bit per player; the human's bit moves from cell 2 to
		// the hospital.
		assertTrue( ( d.cells( )[ hospital ][ 9 ] & 1 ) != 0 );
		assertEquals( 0 , d.cells( )[ 2 ][ 9 ] & 1 );
	}
	
	@Test
	public void taxCardTakesAFifthOfTheTargetsCash( ) throws Exception
	{
		start( );
		d.place( CPU , 1 );
		hand( HUMAN )[ 7 ] = 1;
		playFirstCard( );
		waitCursor( );
		d.press( GameDriver.RIGHT );
		d.press( GameDriver.FIRE );
		d.waitHumanTurn( 10000 );
		// Both start with 20000: a fifth is 4000, so the target falls to 16000 and the player
		// rises to 24000.
		assertEquals( 16000L , d.cash( CPU ) );
		assertEquals( 24000L , d.cash( HUMAN ) );
		assertEquals( 0 , hand( HUMAN )[ 7 ] );
	}
	
	@Test
	public void freeCardSparesTheRent( ) throws Exception
	{
		start( );
		int land = d.landCell( );
		byte[ ][ ] buildings = ( byte[ ][ ] ) d.get( "buildings" );
		// The human owns this lot at level 2.
		buildings[ d.cells( )[ land ][ 5 ] ][ 3 ] = HUMAN;
		buildings[ d.cells( )[ land ][ 5 ] ][ 4 ] = 2;
		hand( CPU )[ 8 ] = 1;
		// Three cells before the land: the human first rolls 3 to cell 3 and declines, then the
		// same fixed roll brings the computer onto the land.
		d.place( CPU , land - 3 );
		d.dice( 3 );
		d.press( GameDriver.FIRE );
		d.answerBuy( GameDriver.SOFT2 );
		d.waitHumanTurn( 30000 );
		assertEquals( land , d.slot( CPU )[ 0 ] );
		// Cash still at 20000 shows no rent was paid, and card type 8 was spent.
		assertEquals( 20000L , d.cash( CPU ) );
		assertEquals( 0 , hand( CPU )[ 8 ] );
	}
	
	@Test
	public void shopSellsForPointsBuysBackAndRefusesWithoutPoints( ) throws Exception
	{
		start( );
		// Cell type 13 is the shop, reached from three cells before with a roll of 3.
		int shop = d.cellOfType( 13 , 0 );
		d.place( HUMAN , shop - 3 );
		d.dice( 3 );
		d.press( GameDriver.FIRE );
		d.waitFor( "the shop's welcome read" , new GameDriver.Condition( ) {
			// Phase 5 at shopStep 1 is the shop's card page, ready once its welcome message is
			// read.
			public boolean holds( ) throws Exception { return d.num( "phase" ) == 5 && d.num( "shopStep" ) == 1 && !Boolean.TRUE.equals( d.get( "messageShowing" ) ); }
		} , 20000 );
		d.frames( 2 );
		byte[ ] onSale = ( byte[ ] ) d.get( "shopCardTypes" );
		// The first card on sale and its price in points.
		int card = onSale[ 0 ] , price = ( ( int[ ] ) d.get( "cardPrices" ) )[ card ];
		d.press( GameDriver.FIRE );
		// Points start at 100 and the purchase takes the price.
		assertEquals( 100 - price , points( HUMAN ) );
		assertEquals( 1 , hand( HUMAN )[ card ] );
		d.press( GameDriver.RIGHT );
		d.press( GameDriver.FIRE );
		// Selling returns price / 3 * 2 in integer arithmetic: a price of 40 gives back 26,
		// leaving 100 - 40 + 26 = 86.
		assertEquals( "sold back for two thirds" , 100 - price + price / 3 * 2 , points( HUMAN ) );
		assertEquals( 0 , hand( HUMAN )[ card ] );
		( ( int[ ] ) d.get( "cardPoints" ) )[ HUMAN ] = 10;
		// With only 10 points the next buy of the same card is refused: points and hand stay
		// unchanged.
		d.press( GameDriver.LEFT );
		d.press( GameDriver.FIRE );
		assertEquals( 10 , points( HUMAN ) );
		assertEquals( 0 , hand( HUMAN )[ onSale[ 0 ] ] );
		d.waitQuiet( 20000 );
		// SOFT2 leaves the shop and the go passes to the computer.
		d.press( GameDriver.SOFT2 );
		d.waitPlayer( CPU , 20000 );
	}
	
	@Test
	public void computerHeroThreesSkillCollectsTenPointsFromEveryOtherPlayer( ) throws Exception
	{
		// A new four-player game on map 1 with the human's hero taking the first go; start( ) is
		// not used here.
		d = GameDriver.game( 4 , HUMAN , 1 );
		boolean[ ] full = ( boolean[ ] ) d.get( "skillReady" );
		// Heroes 1 and 2 lose their full gauge, so of the computer's heroes only 3 can release its
		// skill.
		full[ 1 ] = full[ 2 ] = false;
		// The computer's gauge check fires on a draw of 1 (of three).
		d.fixDraws( new String[ ] { "rollAndMove" , "checkSkillTrigger" } , new int[ ] { 1 , 1 } );
		d.press( GameDriver.FIRE );
		d.answerBuy( GameDriver.SOFT2 );
		d.waitFor( "hero 3's skill" , new GameDriver.Condition( ) {
			// skillReady[ 3 ] turning false marks the release.
			public boolean holds( ) throws Exception { return !( ( boolean[ ] ) d.get( "skillReady" ) )[ 3 ]; }
		} , 40000 );
		int[ ] points = ( int[ ] ) d.get( "cardPoints" );
		// Every other player starts at 100 and pays 10, leaving 90; hero 3 gains 3 × 10 and
		// reaches 130.
		assertEquals( 90 , points[ 0 ] );
		assertEquals( 90 , points[ 1 ] );
		assertEquals( 90 , points[ 2 ] );
		assertEquals( 130 , points[ 3 ] );
	}
	
	@Test
	public void fullGaugeReleasesTheHerosSkillWithKeyZero( ) throws Exception
	{
		start( );
		// KEY0 with a full gauge releases the human hero's skill.
		d.press( GameDriver.KEY0 );
		d.waitHumanTurn( 20000 );
		int cards = 0;
		for( int i = 0 ; i < 11 ; i++ ) cards += hand( HUMAN )[ i ];
		assertEquals( "hero 0 draws a random card" , 1 , cards );
		assertFalse( ( ( boolean[ ] ) d.get( "skillReady" ) )[ HUMAN ] );
		// The release empties the gauge and clears the ready flag.
		assertEquals( 0 , ( ( int[ ] ) d.get( "skillGauge" ) )[ HUMAN ] );
	}
}
