/*
 * Each driver launches the emulator, then polls until the MIDlet shows a BoardGameCanvas; after
 * that, keys go in through the emulator's display access, and state is read and written by
 * reflection on the canvas's declared fields and methods. Waits poll a Condition every 20 ms and
 * fail with an AssertionError naming what was awaited, and frame counting on blinkFrame paces key
 * presses. Higher-level helpers chain these: newGame walks the title and set-up page, answerBuy
 * waits for the buy question, and fixDraws swaps the canvas's random source so chosen callers get
 * fixed draws.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet the way the phone does (MicroEmulator's headless runner) and drives the
 * canvas it shows by key presses, reading its fields for the checks.
 */
public class GameDriver
{
	/**
	 * FIRE and KEY0 match MIDP's Canvas codes for keypad 5 and 0 (KEY_NUM5, KEY_NUM0); the
	 * negative codes are the ones these tests send for arrows and soft keys.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = 53, SOFT1 = -6, SOFT2 = -7, KEY0 = 48;
	
	public final BoardGameCanvas canvas;
	
	private final GameMidlet midlet;
	
	public GameDriver( ) throws Exception
	{
		System.setProperty( "java.awt.headless" , "true" );
		// The system class loader makes the emulator run the same GameMidlet and BoardGameCanvas
		// classes the tests load, so the static midlet field and the reflection below reach the
		// running game.
		Headless.main( new String[ ] { "--appclassloader" , "system" , "GameMidlet" } );
		long end = System.currentTimeMillis( ) + 20000;
		// The static field is set in GameMidlet's constructor and the canvas shown in startApp;
		// polling every 50 ms for up to 20 s waits for both.
		while( GameMidlet.midlet == null || !( Display.getDisplay( GameMidlet.midlet ).getCurrent( ) instanceof BoardGameCanvas ) )
		{
			if( System.currentTimeMillis( ) > end ) throw new AssertionError( "the MIDlet did not show the canvas" );
			Thread.sleep( 50 );
		}
		midlet = GameMidlet.midlet;
		canvas = ( BoardGameCanvas ) Display.getDisplay( midlet ).getCurrent( );
	}
	
	/** Ends this game's frame loop, which destroys its MIDlet, before the next test starts one. */
	public void close( ) throws Exception
	{
		set( "running" , Boolean.FALSE );
		Thread.sleep( 300 );
	}
	
	public Object get( String name ) throws Exception
	{
		return field( name ).get( canvas );
	}
	
	public int num( String name ) throws Exception
	{
		// Accepts any numeric field (byte, short, int, long) and narrows it to int.
		return ( ( Number ) get( name ) ).intValue( );
	}
	
	public void set( String name , Object value ) throws Exception
	{
		// Field.set only unboxes and widens, so the boxed value must match the field's type or
		// widen to it, e.g. a Short for a short field.
		field( name ).set( canvas , value );
	}
	
	public Object call( String name , Class[ ] types , Object[ ] args ) throws Exception
	{
		// getDeclaredMethod finds private methods declared on BoardGameCanvas itself but not
		// inherited ones, and the types must match the parameters exactly.
		Method m = BoardGameCanvas.class.getDeclaredMethod( name , types );
		m.setAccessible( true );
		return m.invoke( canvas , args );
	}
	
	private Field field( String name ) throws Exception
	{
		Field f = BoardGameCanvas.class.getDeclaredField( name );
		f.setAccessible( true );
		return f;
	}
	
	/**
	 * Presses and releases a key through the phone's event queue, as the keypad does, leaving the
	 * game a few frames to take it.
	 */
	public void press( int key ) throws Exception
	{
		// Waiting two frames before the release keeps the key down across at least two frame
		// changes, and the frame after the release lets the game react before the caller reads
		// state.
		keyDown( key );
		frames( 2 );
		MIDletBridge.getMIDletAccess( midlet ).getDisplayAccess( ).keyReleased( key );
		frames( 1 );
	}
	
	public void keyDown( int key ) throws Exception
	{
		MIDletBridge.getMIDletAccess( midlet ).getDisplayAccess( ).keyPressed( key );
	}
	
	public interface Condition
	{
		boolean holds( ) throws Exception;
	}
	
	public void waitFor( String what , Condition c , long ms ) throws Exception
	{
		long end = System.currentTimeMillis( ) + ms;
		// Checks before each 20 ms sleep, so a condition that already holds returns without
		// waiting.
		while( !c.holds( ) )
		{
			if( System.currentTimeMillis( ) > end ) throw new AssertionError( "timed out waiting for " + what );
			Thread.sleep( 20 );
		}
	}
	
	/** Waits for the screen and the phase on it. */
	public void waitScreen( final int screen , final int phase , long ms ) throws Exception
	{
		waitFor( "screen " + screen + " phase " + phase , new Condition( ) {
			public boolean holds( ) throws Exception { return num( "screen" ) == screen && num( "phase" ) == phase; }
		} , ms );
	}
	
	public void waitTitle( ) throws Exception
	{
		waitFor( "the title menu" , new Condition( ) {
			// Screen 1 is the title.
			public boolean holds( ) throws Exception { return num( "screen" ) == 1; }
		} , 20000 );
		frames( 2 );
	}
	
	/** Waits until the canvas has painted n more frames. */
	public void frames( int n ) throws Exception
	{
		// blinkFrame serves as the frame counter; the 10 s limit makes the wait fail if painting
		// has stopped, as it does once the loop ends.
		final int until = num( "blinkFrame" ) + n;
		waitFor( n + " frames" , new Condition( ) {
			public boolean holds( ) throws Exception { return num( "blinkFrame" ) >= until; }
		} , 10000 );
	}
	
	/** The human's go is waiting for a choice: the board is up and nothing moves. */
	public void waitHumanTurn( long ms ) throws Exception
	{
		waitFor( "the human's turn" , new Condition( ) {
			public boolean holds( ) throws Exception
			{
				// All five must hold: the board screen (3), phase 0, the human's go, and no
				// message or effect still running.
				return num( "screen" ) == 3 && num( "phase" ) == 0 && Boolean.TRUE.equals( get( "humanTurn" ) )
					&& !Boolean.TRUE.equals( get( "messageShowing" ) ) && !Boolean.TRUE.equals( get( "effectsActive" ) );
			}
		} , ms );
		frames( 2 );
	}
	
	/** A new phone start that plays a new game from the title. */
	public static GameDriver game( int players , int hero , int map ) throws Exception
	{
		GameDriver d = new GameDriver( );
		d.waitTitle( );
		d.newGame( players , hero , map );
		return d;
	}
	
	/** Waits until no message or effect is showing. */
	public void waitQuiet( long ms ) throws Exception
	{
		waitFor( "no message or effect" , new Condition( ) {
			public boolean holds( ) throws Exception { return !Boolean.TRUE.equals( get( "messageShowing" ) ) && !Boolean.TRUE.equals( get( "effectsActive" ) ); }
		} , ms );
		frames( 3 );
	}
	
	/** Waits until it is the given player's go. */
	public void waitPlayer( final int player , long ms ) throws Exception
	{
		waitFor( "player " + player + "'s go" , new Condition( ) {
			public boolean holds( ) throws Exception { return num( "currentPlayer" ) == player; }
		} , ms );
	}
	
	/** From the title or the human's go, starts a new game chosen on the set-up page by keys. */
	public void newGame( int players , int hero , int map ) throws Exception
	{
		// From a running game (screen 3), the in-game menu's fourth entry, reached with SOFT2 and
		// three DOWNs, leads back to the title.
		if( num( "screen" ) == 3 )
		{
			waitHumanTurn( 60000 );
			press( SOFT2 );
			for( int i = 0 ; i < 3 ; i++ ) press( DOWN );
			press( FIRE );
		}
		waitTitle( );
		while( num( "phase" ) != -1 && num( "phase" ) != -3 && num( "phase" ) != 1 ) press( SOFT2 );
		while( num( "menuIndex" ) != 0 ) press( UP );
		// The loops above back out with SOFT2 until phase is -1, -3 or 1 and move up to entry 0;
		// FIRE then opens the set-up page.
		press( FIRE );
		// setRow only presses DOWN, so rows are visited in rising order, 0 then 2, before the loop
		// below goes UP to row 1 for the hero.
		setRow( 0 , "playerCount" , players );
		setRow( 2 , "mapNumber" , map );
		while( num( "setupRow" ) != 1 ) press( UP );
		while( ( ( byte[ ] ) get( "turnOrder" ) )[ 0 ] != hero ) press( RIGHT );
		// RIGHT cycles the hero until turnOrder[ 0 ], the player taking the first go, is the
		// chosen one; FIRE starts the game.
		press( FIRE );
		waitHumanTurn( 30000 );
	}
	
	/**
	 * Presses DOWN until setupRow is row, then RIGHT until the field equals value; a value the row
	 * never shows keeps it pressing without end.
	 */
	private void setRow( int row , String field , int value ) throws Exception
	{
		while( num( "setupRow" ) != row ) press( DOWN );
		while( num( field ) != value ) press( RIGHT );
	}
	
	/**
	 * The rolls of the dice (and the other draws made while stepping) are n from now on; every
	 * other draw stays random.
	 */
	public void dice( int n ) throws Exception
	{
		// The game's roll turns a draw of n - 1 into a walk of n cells, as the tests' walks show;
		// every player's rolls stay fixed until another random source is set.
		fixDraws( new String[ ] { "rollAndMove" } , new int[ ] { n - 1 } );
	}
	
	/** Draws made directly by the named methods answer the given values; all others stay random. */
	public void fixDraws( final String[ ] methods , final int[ ] values ) throws Exception
	{
		set( "random" , new java.util.Random( 7 ) {
			// Only the no-argument nextInt is overridden, so draws through nextInt( int ) or other
			// Random methods stay random; the seed 7 makes them repeat for the same sequence of
			// draws.
			public int nextInt( )
			{
				// Frame 0 of a new stack trace is nextInt itself and frame 1 its caller, so a draw
				// made through a helper is matched by the helper's name.
				String caller = new Throwable( ).getStackTrace( )[ 1 ].getMethodName( );
				// The value comes back as given, with no range or sign applied; the game's own
				// arithmetic maps it.
				for( int i = 0 ; i < methods.length ; i++ ) if( methods[ i ].equals( caller ) ) return values[ i ];
				return super.nextInt( );
			}
		} );
	}
	
	public byte[ ][ ] cells( ) throws Exception
	{
		// One row per route cell; the tests read column 3 as the type, 4 the piece, 5 the lot
		// index, 6 the lot type and 9 the marker bitmask.
		return ( byte[ ][ ] ) get( "routeCells" );
	}
	
	public byte[ ] slot( int player ) throws Exception
	{
		// One byte row per player; byte 0 is its cell.
		return ( ( byte[ ][ ] ) get( "playerStates" ) )[ player ];
	}
	
	/** Puts a player on a route cell as the game's own moves do, reloading the walker for the current player. */
	public void place( int player , int cell ) throws Exception
	{
		// Clears the player's presence on its current cell (slot byte 0) first, so its marker
		// leaves the old cell.
		call( "setPlayerPresence" , new Class[ ] { boolean.class , byte.class , byte.class } , new Object[ ] { Boolean.FALSE , new Byte( ( byte ) player ) , new Byte( slot( player )[ 0 ] ) } );
		call( "movePlayerTo" , new Class[ ] { byte.class , byte.class } , new Object[ ] { new Byte( ( byte ) player ) , new Byte( ( byte ) cell ) } );
		if( num( "currentPlayer" ) == player )
		{
			// On the player's own go the walker and view are reloaded onto it as well.
			call( "focusOnPlayer" , new Class[ ] { int.class , int.class } , new Object[ ] { new Integer( -1 ) , new Integer( player ) } );
		}
	}
	
	/** The first route cell of the given type (0 road, 10 hospital, 11..14 specials) from start on. */
	public int cellOfType( int type , int start ) throws Exception
	{
		byte[ ][ ] c = cells( );
		for( int i = 0 ; i < c.length ; i++ )
		{
			// The modulo wraps the scan so it starts at start and covers every cell once.
			int n = ( start + i ) % c.length;
			if( c[ n ][ 3 ] == type ) return n;
		}
		throw new AssertionError( "no cell of type " + type );
	}
	
	/** A road cell whose land is a type-20 lot. */
	public int landCell( ) throws Exception
	{
		byte[ ][ ] c = cells( );
		// Starting at cell 4 keeps land - 3 and land - 2, where tests put walkers, on the route.
		for( int i = 4 ; i < c.length ; i++ )
		{
			if( c[ i ][ 3 ] == 0 && c[ i ][ 6 ] == 20 ) return i;
		}
		throw new AssertionError( "no land" );
	}
	
	/** Waits for the human's buy question and answers it: FIRE buys, SOFT2 declines. */
	public void answerBuy( int key ) throws Exception
	{
		waitFor( "the buy question" , new Condition( ) {
			public boolean holds( ) throws Exception
			{
				// The buy question is phase 3 at landEventStep 1 and landEventSubStep 1, once no
				// message is up.
				return num( "phase" ) == 3 && num( "landEventStep" ) == 1 && num( "landEventSubStep" ) == 1 && !Boolean.TRUE.equals( get( "messageShowing" ) );
			}
		} , 20000 );
		frames( 2 );
		press( key );
	}
	
	public long cash( int player ) throws Exception
	{
		return ( ( long[ ] ) get( "cash" ) )[ player ];
	}
}
