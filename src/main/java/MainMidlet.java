import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
* Midlet Main class. This should do the following:
* - Instantiate an application-specific Canvas object
* - Set the display to show that canvas.
*/
public class MainMidlet extends MIDlet
{
    public static MainMidlet midlet;
    public static Display display;

    public static byte [] versionDigits;

    /**
    * Create a new MainCanvas object, and assign it to be
    * displayed during startup.
    */
    public MainMidlet()
    {
        midlet = this;
        display = Display.getDisplay(midlet);

        // parse the midlet version into digits, '.' is stored as 10
        String version = midlet.getAppProperty("MIDlet-Version");
        // Each character maps to one slot. A missing MIDlet-Version attribute gives a null string
        // here.
        versionDigits = new byte[version.length()];
        for (int i = 0; i < version.length(); i ++) {
            if ((version.charAt(i)) == '.')
                versionDigits[i] = 10;
            else
                versionDigits[i] = (byte)(version.charAt(i) - '0');
        }

        // MainCanvas.instance must be set by this constructor before startApp runs, since startApp
        // shows it.
        new MainCanvas();
    }
       
    public final void startApp()
    {
        display.setCurrent(MainCanvas.instance);
    }

    public final void pauseApp()
    {
    }

    /**
     * Called when play is left for the main menu; stops the game's track.
     */
    public static final void leaveGame()
    {
        SoundManager.stopCurrentTrack();
    }

    public final void destroyApp(boolean unconditional)
    {
        // Stops the current track before notifyDestroyed ends the midlet.
        SoundManager.stopCurrentTrack();
        midlet.notifyDestroyed();
    }

}
