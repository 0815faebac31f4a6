/*
 * Checks MidiGameCanvas's music control in two ways: in the running game, the tune is held while
 * the pause screen is up and plays once resumed; on a separate canvas, volume clamping, when a
 * player is made, kept or replaced, and what restartMusic rebuilds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

public class MusicTest
{
    private static MIDlet midlet;

    @BeforeClass
    public static void host() throws Exception
    {
        midlet = Host.start();
    }

    private static Player player(MidiGameCanvas canvas) throws Exception
    {
        return (Player) Host.get(MidiGameCanvas.class, canvas, "player");
    }

    @Test
    public void tuneStopsWhilePausedAndPlaysAgainAfterResume() throws Exception
    {
        MidiGameCanvas canvas = Host.confirmName("Ann");
        assertArrayEquals(canvas.loadResource("/music.mid"), (byte[]) Host.get(MidiGameCanvas.class, canvas, "musicData"));
        Host.await("pause screen", () -> "Resume".equals(canvas.topText));
        // While paused there is no player, even though the tune's bytes are held.
        assertNull(player(canvas));

        // Pressing -6 resumes; a started player with a media time above zero shows the tune is
        // sounding.
        Host.press(-6);
        Host.await("music playing", () -> null != player(canvas) && Player.STARTED == player(canvas).getState()
            && 0 < player(canvas).getMediaTime());
    }

    @Test
    public void volumeRestartsRepeatsAndMusicOff() throws Exception
    {
        MidiGameCanvas canvas = new MidiGameCanvas(midlet);
        Object tune = canvas.loadResourceData("/music.mid");

        canvas.setVolume(150);
        // The volume is held within 0 to 100.
        assertEquals(100, canvas.getVolume());
        canvas.setVolume(-5);
        assertEquals(0, canvas.getVolume());
        canvas.playMusic(tune, false);
        assertNull(player(canvas));  // silent: the tune is kept, no player made

        canvas.setVolume(50);
        canvas.playMusic(tune, false);
        assertNull(player(canvas));  // the same tune is not restarted
        canvas.playMusic(tune, true);
        Player first = player(canvas);
        assertEquals(Player.STARTED, first.getState());
        // A call that does not force a restart keeps the player of the tune already playing.
        canvas.playMusic(tune, false);
        assertSame(first, player(canvas));

        canvas.playMusicRepeat(tune, 2, true);
        assertNotSame(first, player(canvas));
        // Playing with repeat replaces the player and closes the old one.
        assertEquals(Player.CLOSED, first.getState());
        canvas.stopPlayer();
        canvas.restartMusic();
        assertNull(player(canvas));  // only looping music is rebuilt

        canvas.setMusicEnabled(false);
        // With music off, even a forced call makes no player; turning it back on and restarting
        // rebuilds the looping tune.
        canvas.playMusic(tune, true);
        assertNull(player(canvas));
        canvas.setMusicEnabled(true);
        canvas.restartMusic();
        assertEquals(Player.STARTED, player(canvas).getState());
        canvas.stopMusic();
        assertNull(player(canvas));
        // After stopMusic there is nothing left for restartMusic to rebuild.
        canvas.restartMusic();
        assertNull(player(canvas));
    }
}
