/*
 * Keeps its one instance in a static field, set in the constructor, so code outside the lifecycle
 * calls can reach it. startApp builds the canvas only on its first call, so a later startApp shows
 * the same game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it shows one BoardGameCanvas, whose frame loop calls
 * destroyApp when it ends.
 */
public class GameMidlet extends MIDlet
{
	public static GameMidlet midlet;
	
	private BoardGameCanvas canvas;
	
	public GameMidlet( )
	{
		midlet = this;
	}
	
	protected void startApp( )
	{
		if( canvas == null )
		{
			canvas = new BoardGameCanvas( );
		}
		
		Display.getDisplay( this ).setCurrent( canvas );
	}
	
	protected void pauseApp( )
	{ }
	
	public void destroyApp( boolean unconditional )
	{
		// The unconditional flag is not read: every call ends the MIDlet.
		notifyDestroyed( );
	}
}
