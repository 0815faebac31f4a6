/*
 * Confirming the name hides the canvas and shows it again, which leaves it on the pause screen; a
 * soft key then resumes it to the help with its Select and Back message bar.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest
{
    @Test
    public void hidingPausesAndASoftKeyResumes() throws Exception
    {
        Host.start();
        MidiGameCanvas canvas = Host.confirmName("Ann");
        Host.await("pause screen", () -> canvas.pauseMenuOpen && "Resume".equals(canvas.topText)
            && 0x0000FF == Host.pixel(0, 0));

        // Here -7 resumes, as -6 does in Host.
        Host.press(-7);
        Host.await("resumed", () -> !canvas.pauseMenuOpen && 0x009900 == Host.pixel(0, 0));
        assertEquals("Select", canvas.topText);
        assertEquals("Back", canvas.bottomText);
        // the message bar: a black line over a blue bar at the bottom
        assertEquals(0, Host.pixel(canvas.getWidth() / 2, canvas.getHeight() - 26));
        assertEquals(0x5599FF, Host.pixel(canvas.getWidth() / 2, canvas.getHeight() - 13));
    }
}
