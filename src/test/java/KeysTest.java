import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.DisplayAccess;

public class KeysTest
{
    private static final int UP = 1 << 2, DOWN = 1 << 3, LEFT = 1 << 4, RIGHT = 1 << 5;

    @Test
    public void hostKeysBecomeHeldPressedTriggeredAndQueuedMasks() throws Exception
    {
        MidiGameCanvas canvas = new MidiGameCanvas(Host.start());
        Host.nameBox();
        DisplayAccess host = Host.display();
        // showNotify clears the key queue: a key queued beforehand tells when it has run
        canvas.enqueueKey(UP);
        host.setCurrent(canvas);
        Host.await("canvas shown", () -> canvas.isShown() && canvas.queueHead == canvas.queueTail);

        // the host hands key events on from its own thread
        for (int key : new int[] {-1, '2'})
        {
            host.keyPressed(key);
            Host.await("held", () -> UP == (canvas.keysHeld & UP));
            canvas.updateKeys(3, 2);
            assertEquals(UP, canvas.keysPressed & UP);
            assertEquals(UP, canvas.keysTriggered & UP);
            host.keyReleased(key);
            Host.await("released", () -> 0 == canvas.keysHeld);
            canvas.updateKeys(3, 2);
        }

        // held: triggered again after t=3 frames, then every r=2 frames
        host.keyPressed(-2);
        Host.await("held", () -> 0 != canvas.keysHeld);
        canvas.updateKeys(3, 2);
        String triggered = "";
        for (int frame = 1; frame <= 8; frame++)
        {
            canvas.updateKeys(3, 2);
            triggered += DOWN == (canvas.keysTriggered & DOWN) ? frame + " " : "";
            assertEquals(0, canvas.keysPressed);
        }
        assertEquals("3 5 7 ", triggered);
        host.keyReleased(-2);

        // with two keys pending a third is dropped
        host.keyPressed(-3);
        host.keyPressed(-4);
        host.keyPressed(-1);
        Host.await("all three held", () -> (LEFT | RIGHT | UP) == (canvas.keysHeld & 0xFF));
        canvas.updateKeys(3, 2);
        assertEquals(LEFT, canvas.keysPressed & 0xFF);
        canvas.updateKeys(3, 2);
        assertEquals(RIGHT, canvas.keysPressed & 0xFF);
        canvas.updateKeys(3, 2);
        assertEquals(0, canvas.keysPressed);
    }
}
