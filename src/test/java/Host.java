/*
 * Test helper: starts GameMIDlet in MicroEmulator's headless host, as the phone host starts it,
 * and drives it through the host's display access.
 */
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

final class Host
{
    static MIDlet start() throws Exception
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        await("MIDlet started", () -> {
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            return null != access && access.midlet instanceof GameMIDlet && null != access.getDisplayAccess();
        });
        return MIDletBridge.getMIDletAccess().midlet;
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void await(String what, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call())
        {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static NameEntryBox nameBox() throws Exception
    {
        // show() sets the box's command listener once the host shows it
        await("name box shown", () -> display().getCurrent() instanceof NameEntryBox
            && null != get(Displayable.class, display().getCurrent(), "listener"));
        return (NameEntryBox) display().getCurrent();
    }

    /** Types the name into the box and confirms it with OK; returns the game canvas, current again. */
    static MidiGameCanvas confirmName(String name) throws Exception
    {
        NameEntryBox box = nameBox();
        box.setString(name);
        display().commandAction((Command) get(NameEntryBox.class, null, "okCommand"), box);
        await("canvas current", () -> display().getCurrent() instanceof MidiGameCanvas);
        return (MidiGameCanvas) display().getCurrent();
    }

    /** Confirms the name, then resumes from the pause screen that hiding the canvas opened. */
    static MidiGameCanvas confirmNameAndResume(String name) throws Exception
    {
        MidiGameCanvas canvas = confirmName(name);
        await("pause screen", () -> canvas.pauseMenuOpen && "Resume".equals(canvas.topText));
        press(-6);
        await("resumed", () -> !canvas.pauseMenuOpen);
        return canvas;
    }

    /** Waits until the game's help shows the page or list with this title. */
    static void awaitHelpTitle(Object help, String title) throws Exception
    {
        await(title + " shown", () -> title.equals(get(HelpPageView.class, help, "title")));
    }

    /** Presses and releases a key as the host does, then leaves the loop a few frames to take it. */
    static void press(int keyCode) throws Exception
    {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        Thread.sleep(250);
    }

    /** The colour of a pixel of what the host shows, as 0xRRGGBB. */
    static int pixel(int x, int y)
    {
        J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        J2SEMutableImage image = (J2SEMutableImage) device.getDisplayImage();
        return ((BufferedImage) image.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    static Object get(Class<?> type, Object owner, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
