/*
 * Boots the game through GameDriver to the title screen, checks title images are loaded and logos
 * freed, then checks one DOWN press selects menu index 1.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class StartTest
{
	@Test
	public void phoneStartReachesTitleMenu( ) throws Exception
	{
		GameDriver d = new GameDriver( );
		d.waitTitle( );
		assertNotNull( "title images loaded" , ( ( Object[ ] ) d.get( "titleImages" ) )[ 0 ] );
		assertNull( "logos freed" , ( ( Object[ ] ) d.get( "logoImages" ) )[ 0 ] );
		d.press( GameDriver.DOWN );
		assertEquals( 1 , d.num( "menuIndex" ) );
	}
}
