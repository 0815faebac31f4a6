/*
 * Parses small markup documents into HelpNode trees and checks the tree's shape, the attribute
 * lookups and the text that toString writes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HelpNodeTest
{
    @Test
    public void parsesTreeAndWritesItBack()
    {
        // The declaration and a comment holding a bare '>' are skipped, the tag name is
        // lower-cased, and attribute values may be unquoted.
        HelpNode root = new HelpNode("<?xml version=\"1.0\"?>\n<!-- a > b -->\n"
            + "<List title=\"A &amp; B &amp;lt;\" Size=1F>\n<text title=t>x &lt; y</text>\n<br />\n</List>");

        assertEquals(1, root.kind);
        assertEquals("list", root.tagName);
        assertNull(root.parent);
        // Only two children: the line breaks between tags leave no text nodes.
        assertEquals(2, root.children.length);
        HelpNode text = root.children[0];
        assertEquals(root, text.parent);
        assertEquals("t", text.getAttribute("title"));
        assertEquals(2, text.children[0].kind);
        assertEquals("x < y", text.children[0].getText());
        assertEquals("br", root.children[1].tagName);
        assertNull(root.children[1].children);

        // Attribute names match in any case, and entities are decoded once, so &amp;lt; gives
        // &lt;.
        assertEquals("A & B &lt;", root.getAttribute("TITLE"));
        assertEquals("", root.getAttribute("missing"));
        // 1F is read as hexadecimal, 31; a missing attribute gives -1 here and an empty string
        // above.
        assertEquals(0x1F, root.getIntAttribute("size"));
        assertEquals(-1, root.getIntAttribute("missing"));

        // Written back with quoted values, re-escaped text and the attribute name as it was
        // written.
        assertEquals("<list title=\"A &amp; B &amp;lt;\" Size=\"1F\"><text title=\"t\">x &lt; y</text><br /></list>",
            root.toString());
    }

    @Test
    public void parsesLongDocumentsAndBreaksWithoutASpace()
    {
        String rows = "";
        for (int i = 0; i < 200; i++) rows += "row<br/>";
        HelpNode root = new HelpNode("<text>" + rows + "</text>");

        // Each of the 200 rows adds a text node and a break node.
        assertEquals(400, root.children.length);
        assertEquals("br", root.children[399].tagName);
        assertEquals("<text>" + rows.replace("<br/>", "<br />") + "</text>", root.toString());
    }
}
