import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
	protected void startApp()
	{
		//	the canvas is made once; a resumed MIDlet shows it again
		if ( Game.canvas == null ) new Thread( new Game( this ) ).start();
		Display.getDisplay( this ).setCurrent( Game.canvas );
	}

	protected void pauseApp(){}

	protected void destroyApp( boolean unconditional )
	{
		// run leaves its loop after the current frame.
		Game.running = false;
	}
}
