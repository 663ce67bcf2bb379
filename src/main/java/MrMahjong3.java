/*
 * Builds the game canvas, shows it at construction and runs it on its own thread once the app
 * starts; destroying the app sets the canvas state field to 1.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MrMahjong3 extends MIDlet{
    public Display display;
    public TCanvas canvas;
    private Thread gameThread = null;

    public MrMahjong3()
    {
        display = Display.getDisplay(this);
        canvas = new TCanvas(this);
        display.setCurrent(canvas);
    }

    public final void startApp()
    {
        // The null check stops a resumed app from starting a second thread.
        if(gameThread == null)
        {
            gameThread = new Thread(canvas);
            gameThread.start();
        }
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean flag)
    {
        canvas.state = 1;
    }
}
