/*
 * Opens the Player help page in the running game and checks which rows its insert fills: the
 * confirmed name once GameMIDlet's onShow hands it in, and nothing once the inserts are replaced
 * by a key the page does not use.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class InsertTextTest
{
    @Test
    public void playerPageShowsTheConfirmedNameAndNothingForANameNotHandedIn() throws Exception
    {
        Host.start();
        MidiGameCanvas canvas = Host.confirmNameAndResume("Ann");
        Object help = Host.get(canvas.getClass(), canvas, "help");

        Host.press(-1);  // up wraps to the last row, Player
        Host.press(-5);
        Host.awaitHelpTitle(help, "Player");
        assertEquals(Arrays.asList("Playing as", "Ann"), rows(help));

        Host.press(-7);
        Host.awaitHelpTitle(help, "Help");
        // Only the key "other" is set now, so the page's name insert finds no text.
        HelpPageView.setInsertTexts(new String[] {"other"}, new String[] {"Bob"});
        Host.press(-5);
        Host.awaitHelpTitle(help, "Player");
        assertEquals(Arrays.asList("Playing as"), rows(help));
    }

    private static List<Object> rows(Object help) throws Exception
    {
        // The row arrays are longer than the page, so only the first itemCount entries are the
        // page's rows.
        int count = (Integer) Host.get(HelpPageView.class, help, "itemCount");
        return Arrays.asList((Object[]) Host.get(HelpPageView.class, help, "itemTexts")).subList(0, count);
    }
}
