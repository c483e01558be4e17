/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is a plain
 * MIDP Canvas that takes the whole screen, with only the key constants the game reads.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	public static final int KEY_UP_ARROW = -1;
	
	public static final int KEY_DOWN_ARROW = -2;
	
	public static final int KEY_LEFT_ARROW = -3;
	
	public static final int KEY_RIGHT_ARROW = -4;
	
	public static final int KEY_SOFTKEY1 = -6;
	
	public static final int KEY_SOFTKEY2 = -7;
	
	protected FullCanvas( )
	{
		setFullScreenMode( true );
	}
}
