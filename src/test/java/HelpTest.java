/*
 * Drives the running game with host key events: down and select open the second topic, back
 * returns to the list with that row still selected, and back again ends the loop and the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HelpTest
{
    @Test
    public void selectOpensATopicAndBackReturnsThenEnds() throws Exception
    {
        Host.start();
        MidiGameCanvas canvas = Host.confirmNameAndResume("Ann");
        Object help = Host.get(canvas.getClass(), canvas, "help");
        assertEquals("Help", Host.get(HelpPageView.class, help, "title"));

        Host.press(-2);
        Host.press(-5);
        Host.awaitHelpTitle(help, "Pause");

        Host.press(-7);
        Host.awaitHelpTitle(help, "Help");
        assertEquals(1, Host.get(HelpPageView.class, help, "selectedIndex"));

        Host.press(-7);
        // Once the loop stops, GameMIDlet is no longer the host's current MIDlet.
        Host.await("MIDlet ended", () -> !canvas.running && !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
    }
}
