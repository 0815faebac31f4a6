import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest
{
    @Test
    public void tuneStopsWhilePausedAndPlaysAgainAfterResume() throws Exception
    {
        Host.start();
        MidiGameCanvas canvas = Host.confirmName("Ann");
        assertArrayEquals(canvas.loadResource("/music.mid"), (byte[]) Host.get(MidiGameCanvas.class, canvas, "musicData"));
        Host.await("pause screen", () -> "Resume".equals(canvas.topText));
        assertNull(Host.get(MidiGameCanvas.class, canvas, "player"));

        Host.press(-6);
        Host.await("music playing", () -> {
            Player player = (Player) Host.get(MidiGameCanvas.class, canvas, "player");
            return null != player && Player.STARTED == player.getState() && 0 < player.getMediaTime();
        });
    }
}
