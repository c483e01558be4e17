/*
 * Drives the title menu and the in-game menu by keys on a fresh emulator start per test, checking
 * the screen, phase and page fields the canvas moves through. The @After close ends each game's
 * loop so the next test starts its own MIDlet, and pick presses DOWN until the wanted title entry
 * is current, then confirms it.
 */
import static org.junit.Assert.*;
import org.microemu.MIDletBridge;
import org.junit.After;
import org.junit.Test;

/** The title's help, about, sound and exit, and the in-game menu and player pages. */
public class MenuTest
{
	private GameDriver d;
	
	@After
	public void end( ) throws Exception
	{
		d.close( );
	}
	
	private void start( ) throws Exception
	{
		d = new GameDriver( );
		d.waitTitle( );
	}
	
	private void pick( int entry ) throws Exception
	{
		while( d.num( "menuIndex" ) != entry ) d.press( GameDriver.DOWN );
		d.press( GameDriver.FIRE );
	}
	
	@Test
	public void helpAndAboutScrollAndReturnWithTheRightSoftKey( ) throws Exception
	{
		start( );
		pick( 2 );
		// Entry 2 is help, phase 3.
		assertEquals( 3 , d.num( "phase" ) );
		int before = d.num( "scrollTextOffset" );
		// Help scrolls by itself: three frames later the offset has grown.
		d.frames( 3 );
		assertTrue( "the help text scrolls up" , d.num( "scrollTextOffset" ) > before );
		d.press( GameDriver.SOFT2 );
		// SOFT2 returns to the title menu (phase -1) and resets the offset.
		assertEquals( -1 , d.num( "phase" ) );
		assertEquals( 0 , d.num( "scrollTextOffset" ) );
		pick( 3 );
		assertEquals( 4 , d.num( "phase" ) );
		// About (entry 3, phase 4) also scrolls by key: one DOWN moves it at least 20.
		d.press( GameDriver.DOWN );
		assertTrue( "a key scrolls further" , d.num( "scrollTextOffset" ) >= 20 );
		d.press( GameDriver.SOFT2 );
		assertEquals( -1 , d.num( "phase" ) );
		assertEquals( 1 , d.num( "screen" ) );
	}
	
	@Test
	public void soundSettingTogglesTheMusicBothWays( ) throws Exception
	{
		start( );
		pick( 5 );
		// Entry 5 opens the sound screen, 8; music starts on and each SOFT1 flips it.
		assertEquals( 8 , d.num( "screen" ) );
		assertEquals( Boolean.TRUE , d.get( "musicOn" ) );
		d.press( GameDriver.SOFT1 );
		assertEquals( Boolean.FALSE , d.get( "musicOn" ) );
		d.press( GameDriver.SOFT1 );
		assertEquals( Boolean.TRUE , d.get( "musicOn" ) );
		d.press( GameDriver.SOFT2 );
		assertEquals( "back on the title" , 1 , d.num( "screen" ) );
	}
	
	@Test
	public void exitEndsTheFrameLoopAndDestroysTheMidlet( ) throws Exception
	{
		start( );
		GameMidlet midlet = GameMidlet.midlet;
		while( d.num( "menuIndex" ) != 4 ) d.press( GameDriver.DOWN );
		// keyDown only: press would then wait for frames, and none come once the loop has ended,
		// so its wait would time out.
		d.keyDown( GameDriver.FIRE );
		d.waitFor( "the loop's end" , new GameDriver.Condition( ) {
			public boolean holds( ) throws Exception { return Boolean.FALSE.equals( d.get( "running" ) ); }
		} , 5000 );
		// A settling pause, then a second 500 ms window in which blinkFrame must not change.
		Thread.sleep( 500 );
		int frame = d.num( "blinkFrame" );
		Thread.sleep( 500 );
		assertEquals( "no more frames" , frame , d.num( "blinkFrame" ) );
		assertNull( "the emulator no longer holds the MIDlet" , MIDletBridge.getMIDletContext( midlet ) );
	}
	
	@Test
	public void gameMenuAndPlayerPages( ) throws Exception
	{
		start( );
		// A three-player game on map 2 with hero 1 taking the first go.
		d.newGame( 3 , 1 , 2 );
		d.press( GameDriver.SOFT1 );
		// SOFT1 opens the player pages (phase 1), RIGHT turns to page 1 and SOFT2 goes back to
		// phase 0.
		assertEquals( "player pages" , 1 , d.num( "phase" ) );
		d.press( GameDriver.RIGHT );
		assertEquals( 1 , d.num( "playerPage" ) );
		d.press( GameDriver.SOFT2 );
		assertEquals( 0 , d.num( "phase" ) );
		d.press( GameDriver.SOFT2 );
		// SOFT2 on the board opens the game menu, phase 2; its second entry shows a help page and
		// its first resumes play.
		assertEquals( "game menu" , 2 , d.num( "phase" ) );
		d.press( GameDriver.DOWN );
		d.press( GameDriver.FIRE );
		assertEquals( "its help page" , 1 , d.num( "optionsPage" ) );
		d.press( GameDriver.SOFT2 );
		assertEquals( 0 , d.num( "optionsPage" ) );
		d.press( GameDriver.UP );
		d.press( GameDriver.FIRE );
		assertEquals( "back to the game" , 0 , d.num( "phase" ) );
		assertEquals( 3 , d.num( "screen" ) );
	}
}
