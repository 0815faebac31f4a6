/*
 * Checks that a game canvas whose init() or update() throws paints the exception instead of its
 * frame, each failing canvas being made current and started by showsError, which polls the host's
 * screen. Between the two, a blank Form replaces the first error screen, so the second is seen
 * being drawn afresh.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ErrorScreenTest
{
    @Test
    public void anExceptionInInitOrInTheLoopIsShownAsWhiteTextOnBlack() throws Exception
    {
        MIDlet midlet = Host.start();
        // Waiting for the game's own name box lets GameMIDlet's startup finish before these
        // canvases take the display.
        Host.nameBox();
        MidiGameCanvas initFails = new MidiGameCanvas(midlet)
        {
            public void init()
            {
                throw new IllegalStateException("init failed on purpose");
            }
        };
        showsError(initFails);

        Host.display().setCurrent(new Form(""));
        // The error screen is black in its far corner, so a non-zero pixel there shows the Form
        // has replaced it.
        Host.await("error screen gone", () -> 0 != Host.pixel(initFails.getWidth() - 1, initFails.getHeight() - 1));
        showsError(new MidiGameCanvas(midlet)
        {
            public void update()
            {
                throw new IllegalStateException("update failed on purpose");
            }
        });
    }

    private static void showsError(MidiGameCanvas canvas) throws Exception
    {
        Host.display().setCurrent(canvas);
        new Thread(canvas).start();

        // drawError: a black screen, the text in white from the top left
        Host.await("error text on black", () -> {
            boolean white = false;
            for (int x = 0; x < canvas.getWidth() && !white; x++)
                for (int y = 0; y < 12; y++) white |= 0xFFFFFF == Host.pixel(x, y);
            // Both must hold at once: some white pixel within the top 12 rows and black in the
            // bottom-right corner.
            return white && 0 == Host.pixel(canvas.getWidth() - 1, canvas.getHeight() - 1);
        });
    }
}
