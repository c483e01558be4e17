/*
 * Shared setup for two-hero match tests: each test calls start() to build the game, and end()
 * closes the driver after the test.
 */
import org.junit.After;

/** Test base: map 1 (a loop of 32 road cells), hero 0 played by the human against hero 1. */
public abstract class TwoPlayerGame
{
	/**
	 * Indices into per-hero arrays such as skillReady.
	 */
	protected static final int HUMAN = 0, CPU = 1;
	
	protected GameDriver d;
	
	@After
	public void end( ) throws Exception
	{
		d.close( );
	}
	
	protected void start( ) throws Exception
	{
		d = GameDriver.game( 2 , HUMAN , 1 );
		// Both start with a full skill gauge; the computer's would fire on the fixed draws.
		( ( boolean[ ] ) d.get( "skillReady" ) )[ CPU ] = false;
	}
}
