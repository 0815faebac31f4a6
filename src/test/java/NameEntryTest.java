import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

        Host.confirmName("Ann");
        assertEquals("Ann", NameEntryBox.name);
        assertFalse(NameEntryBox.active);
    }
}
