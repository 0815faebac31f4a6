/*
 * Checks the name box that GameMIDlet's init() opens: its title, default text and 12-character
 * limit; that OK stores the name and gives the display back to the same canvas; and that the loop
 * then runs at about ten frames a second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NameEntryTest
{
    @Test
    public void okStoresTheNameAndHandsTheDisplayBack() throws Exception
    {
        Host.start();
        NameEntryBox box = Host.nameBox();
        assertEquals("Name Entry", box.getTitle());
        assertEquals("Player", box.getString());
        assertEquals(12, box.getMaxSize());
        assertTrue(NameEntryBox.active);
        MidiGameCanvas game = (MidiGameCanvas) Host.get(NameEntryBox.class, null, "canvas");
        Thread.sleep(1500);
        assertEquals(0, game.frameCount);  // the loop sleeps while the canvas is hidden

        MidiGameCanvas canvas = Host.confirmName("Ann");
        assertSame(game, canvas);
        assertEquals("Ann", NameEntryBox.name);
        assertFalse(NameEntryBox.active);

        // about ten frames a second once it is shown again
        Host.await("loop running", () -> 0 < canvas.frameCount);
        // Counting from the first frame seen leaves out the wait for the canvas, and 12 to 22
        // frames in 2 s allows for timing slack around 20.
        int first = canvas.frameCount;
        Thread.sleep(2000);
        int frames = canvas.frameCount - first;
        assertTrue(frames + " frames in 2 s", 12 <= frames && frames <= 22);
    }
}
