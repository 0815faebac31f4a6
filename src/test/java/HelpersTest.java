/*
 * Calls MidiGameCanvas's helpers directly on a canvas that is never shown: reading an image from a
 * length-prefixed stream, loading resources and streams, random numbers and fixed-point scaling.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class HelpersTest
{
    private static MidiGameCanvas canvas;

    @BeforeClass
    public static void host() throws Exception
    {
        canvas = new MidiGameCanvas(Host.start());
    }

    @Test
    public void readImageDecodesTheBufferUpToOffsetPlusLength() throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] bytes = png.toByteArray();
        // The stream starts with a 4-byte header, a 16-bit offset and a 16-bit length, each
        // big-endian, followed by length bytes that land in buf from that offset.
        int length = bytes.length - 16;

        // the buffer already holds the first 16 bytes; the stream brings the header and the rest
        byte[] buf = new byte[bytes.length];
        System.arraycopy(bytes, 0, buf, 0, 16);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(new byte[] {0, 16, (byte) (length >> 8), (byte) length});
        stream.write(bytes, 16, length);
        Image image = canvas.readImage(new ByteArrayInputStream(stream.toByteArray()), buf);
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());

        // The header asks for 8 bytes at offset 16, but the stream ends right after it, so no
        // image is returned.
        assertNull(canvas.readImage(new ByteArrayInputStream(new byte[] {0, 16, 0, 8}), new byte[24]));
    }

    @Test
    public void resourcesAndStreams() throws Exception
    {
        byte[] tune = canvas.loadResource("/music.mid");
        assertEquals("MThd", new String(tune, 0, 4, "US-ASCII"));
        // For the same resource, loadResourceData gives the same bytes as loadResource.
        assertArrayEquals(tune, (byte[]) canvas.loadResourceData("/music.mid"));
        assertNull(canvas.loadResource("/missing"));
        assertNull(canvas.loadResourceData("/missing"));

        byte[] buf = new byte[6];
        // Three bytes land from offset 2 and buf[5] stays 0; the stream ending early still gives
        // true, while a stream that throws gives false.
        assertTrue(canvas.readFully(new ByteArrayInputStream(new byte[] {1, 2, 3}), buf, 2, 4));
        assertArrayEquals(new byte[] {0, 0, 1, 2, 3, 0}, buf);
        InputStream failing = new InputStream()
        {
            public int read() throws IOException
            {
                throw new IOException("read failed");
            }
        };
        assertFalse(canvas.readFully(failing, buf, 0, 4));
        assertNull(canvas.readStreamBytes(failing));
    }

    @Test
    public void randomIntAndScaleFixed()
    {
        // Bounds below 2 give 0, and 500 draws with bound 5 are expected to reach each of 0 to 4.
        assertEquals(0, canvas.randomInt(1));
        assertEquals(0, canvas.randomInt(-3));
        boolean[] seen = new boolean[5];
        for (int i = 0; i < 500; i++) seen[canvas.randomInt(5)] = true;
        assertArrayEquals(new boolean[] {true, true, true, true, true}, seen);

        // Both cases fit value × factor / 1000: 200 × 1500 / 1000 = 300 and −200 × 500 / 1000 =
        // −100.
        assertEquals(300, canvas.scaleFixed(200, 1500));
        assertEquals(-100, canvas.scaleFixed(-200, 500));
    }
}
