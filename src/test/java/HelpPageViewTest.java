/*
 * Opens fresh views ten line heights tall and checks, through their private row arrays read with
 * Host.get, how the list scrolls, how text pages wrap, align and lay out image blocks, and when
 * the scrollbar thumb is drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** HelpPageView on a big-endian test document, driven by handleKey as the game's update() drives it. */
public class HelpPageViewTest
{
    /**
     * Arrow bits are passed to handleKey as triggered keys, select and back as pressed keys.
     */
    private static final int UP = 4, DOWN = 8, SELECT = 0x40, BACK = 2;
    private static Font font;
    private static int lineHeight;

    @BeforeClass
    public static void host() throws Exception
    {
        Host.start();
        Host.nameBox();  // the game's own HelpPageView is made by then
        font = Font.getDefaultFont();
        // A row is one pixel taller than the font, so the view's height holds exactly ten rows.
        lineHeight = font.getHeight() + 1;
    }

    private static HelpPageView open(int width)
    {
        HelpPageView view = new HelpPageView("/layout.txt", font, width, 10 * lineHeight);
        view.open();
        return view;
    }

    private static int get(HelpPageView view, String name) throws Exception
    {
        return (Integer) Host.get(HelpPageView.class, view, name);
    }

    private static String row(HelpPageView view, int i) throws Exception
    {
        return ((String[]) Host.get(HelpPageView.class, view, "itemTexts"))[i];
    }

    private static int at(HelpPageView view, String array, int i) throws Exception
    {
        return ((int[]) Host.get(HelpPageView.class, view, array))[i];
    }

    @Test
    public void listCursorWrapsScrollsAndComesBackToItsRow() throws Exception
    {
        HelpPageView view = open(120);
        assertEquals("Top", Host.get(HelpPageView.class, view, "title"));
        assertEquals(20, get(view, "itemCount"));
        // Of the ten rows, nine hold list items.
        assertEquals(9, get(view, "visibleRows"));

        // Up from the first row wraps to the last; the top then becomes 12, which is selected − 7,
        // and the later walk down to row 8 gives top 1, also selected − 7.
        view.handleKey(UP, 0);
        assertEquals(19, get(view, "selectedIndex"));
        assertEquals(12, get(view, "topIndex"));
        view.handleKey(0, SELECT);
        assertEquals("Long", Host.get(HelpPageView.class, view, "title"));
        // Back from a topic leaves the 0x40000000 bit clear and restores the list's cursor and
        // scroll position.
        assertEquals(0, view.handleKey(0, BACK) & 0x40000000);
        assertEquals("Top", Host.get(HelpPageView.class, view, "title"));
        assertEquals(19, get(view, "selectedIndex"));
        assertEquals(12, get(view, "topIndex"));

        // Down from the last row wraps to the first and scrolls back to the top.
        view.handleKey(DOWN, 0);
        assertEquals(0, get(view, "selectedIndex"));
        assertEquals(0, get(view, "topIndex"));
        for (int i = 0; i < 8; i++) view.handleKey(DOWN, 0);
        assertEquals(8, get(view, "selectedIndex"));
        assertEquals(1, get(view, "topIndex"));

        // Back on the top list sets the bit GameMIDlet takes as the signal to end its loop.
        assertEquals(0x40000000, view.handleKey(0, BACK) & 0x40000000);
    }

    @Test
    public void textPageWrapsSplitsAndLaysOutDivsBreaksAndImageBlocks() throws Exception
    {
        HelpPageView view = open(120);
        view.handleKey(0, SELECT);
        // Text is laid out 8 pixels narrower than the view, 112 of 120.
        int width = 112, r = 0;

        String text = "";
        for (; !row(view, r).isEmpty(); r++)
        {
            assertTrue(font.stringWidth(row(view, r)) <= width);
            // A wrapped row keeps the space it broke at, so only the paragraph's last row lacks
            // one and joining the rows restores the sentence.
            assertTrue(row(view, r).endsWith(" ") || row(view, r + 1).isEmpty());
            text += row(view, r);
        }
        assertTrue(r > 1);
        assertEquals("one two three four five six seven eight nine ten", text);
        // The row after the paragraph is the empty row of the break.
        r++;  // <br />

        assertEquals("red", row(view, r));
        // The first div row carries its own colour and offset; the next is right-aligned at 112
        // less the width of "r", and the third is centred at (112 − width of "c") / 2.
        assertEquals(0xFF0000, at(view, "itemColors", r));
        assertEquals(2 + 0x10, at(view, "itemOffsets", r++));
        assertEquals(0x4dffe9, at(view, "itemColors", r));
        assertEquals(width - font.stringWidth("r"), at(view, "itemOffsets", r++));
        assertEquals((width - font.stringWidth("c")) / 2, at(view, "itemOffsets", r++));

        HelpNode[] elements = (HelpNode[]) Host.get(HelpPageView.class, view, "itemElements");
        // An image block takes its 40-pixel height rounded up to whole rows: with 14-pixel rows,
        // (40 + 13) / 14 = 3 rows, the first tagged imageblock and the rest brfor.
        assertEquals("imageblock", elements[r].tagName);
        int blockRows = 1;
        while (null != elements[r + blockRows] && "brfor".equals(elements[r + blockRows].tagName)) blockRows++;
        assertEquals((40 + lineHeight - 1) / lineHeight, blockRows);
        r += blockRows;

        String word = "";
        for (; r < get(view, "itemCount"); r++)
        {
            assertTrue(font.stringWidth(row(view, r)) <= width);
            word += row(view, r);
        }
        // A word without spaces is cut between characters wherever a row fills.
        assertEquals("abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz", word);

        // the cut falls just before '.', so the last character that fits goes down with it
        HelpPageView narrow = open(font.stringWidth("mmmmmmmmmm") + 8);
        // The text area is exactly ten m's wide, and down then select opens the second topic.
        narrow.handleKey(DOWN, 0);
        narrow.handleKey(0, SELECT);
        assertEquals(2, get(narrow, "itemCount"));
        assertEquals("mmmmmmmmm", row(narrow, 0));
        assertEquals("m.mmm", row(narrow, 1));
        // Both rows fit on screen, so no thumb is drawn.
        assertFalse(hasScrollbarThumb(narrow, font.stringWidth("mmmmmmmmmm") + 8));
    }

    @Test
    public void longTextPageScrollsByAThirdWithAScrollbar() throws Exception
    {
        HelpPageView view = open(120);
        view.handleKey(UP, 0);
        view.handleKey(0, SELECT);
        assertEquals(130, get(view, "itemCount"));  // past the 128 rows the arrays start with
        // The scroll range is the row count less 8, 130 − 8 = 122.
        assertEquals(122, get(view, "scrollRange"));

        // Down scrolls three rows, fifty more presses stop at the end of the range, and up goes
        // back three.
        view.handleKey(DOWN, 0);
        assertEquals(3, get(view, "topIndex"));
        for (int i = 0; i < 50; i++) view.handleKey(DOWN, 0);
        assertEquals(122, get(view, "topIndex"));
        view.handleKey(UP, 0);
        assertEquals(119, get(view, "topIndex"));
        assertTrue(hasScrollbarThumb(view, 120));
    }

    private static boolean hasScrollbarThumb(HelpPageView view, int width)
    {
        // Paints the view off screen and scans the column three pixels in from its right edge for
        // the thumb's colour.
        Image image = Image.createImage(width, 10 * lineHeight);
        view.paint(image.getGraphics(), 0, 0);
        int[] column = new int[10 * lineHeight];
        image.getRGB(column, 0, 1, width - 3, 0, 1, column.length);
        for (int pixel : column) if (0x34ad9b == (pixel & 0xFFFFFF)) return true;
        return false;
    }
}
