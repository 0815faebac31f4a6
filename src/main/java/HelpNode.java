/**
 * Parses a small XML-like document into a tree of element and text nodes and can write it back out
 * as a string. parse removes declarations and comments, splits the text into tag and text tokens,
 * then parseElement builds this node and creates one child node for each nested element, all
 * sharing the same token array. skipElement and skipToClose use the pos field as a cursor to find
 * the token that closes an element. The accessors give attribute lookup that ignores case, hex
 * integer attributes, and text with entities decoded.
 */
final class HelpNode {
    /**
     * 1 for an element and 2 for a text token; reset sets 0.
     */
    public int kind;
    public String text;
    public String tagName;
    public HelpNode parent;
    /**
     * Stays null when the element has no children, which toString writes out as a self-closing
     * tag.
     */
    public HelpNode[] children;
    public String[] attrNames;
    public String[] attrValues;
    public String[] tokens;
    /**
     * Index of this element's start token in the shared tokens array.
     */
    private int tokenIndex; // offset of this element's start token
    /**
     * Index of the token that closes this element; for a text token or an empty element it equals
     * tokenIndex.
     */
    private int closeIndex; // index of this element's last token
    /**
     * Cursor into the token array, moved forward by skipToClose.
     */
    int pos;
    /**
     * Pairs of entity and replacement; &amp; comes last so that &amp;lt; decodes to &lt; and is
     * not decoded a second time into <.
     */
    static final String[] entities = { "&lt;", "<", "&gt;", ">", "&quot;", "\"", "&amp;", "&" };
    /**
     * Default Constructor
     */
    HelpNode() {
        reset();
    }
    
    /**
     * Constructor parsing a document string.
     */
    HelpNode(String document) {
        reset();
        // A null parent marks this node as the root of the tree.
        parse(null, document);
    }
    
    /**
     * Constructor from element.
     */
    HelpNode(HelpNode parent, String[] tokens, int offset) {
        reset();
        // Used for children: the token array of the parent is shared, and offset is the index of
        // the child's first token.
        parseElement(parent, tokens, offset);
    }
    
    /**
     * Reset and clear all members and arrays.
     */
    public final void reset() {
        tokens = null;
        tagName = ""; 
        text = "";
        kind = 0;
        parent = null;
        attrNames = attrValues = null; // Initialize attributes        
        children = null; // Initialize the child list  
        tokenIndex = closeIndex = 0;
    }
    
    /**
     * Parse the document.
     */
    public final void parse(HelpNode parent, String document) { 
        // Each token holds at least one character, so the document's length bounds their number.
        tokens = new String[document.length() + 1];
        int tokenCount = 0, start = 0, end;

        // <?..?> and <!--..--> are removed before the general <!..> pass, so a > inside a comment
        // cannot end the removal early.
        document = removeBetween(document, "<?", "?>");
        document = removeBetween(document, "<!--", "-->");
        document = removeBetween(document, "<!", ">");
        document = document.trim();

        // Tokenize the document
        for (;;) {
            end = findNextTag(document, start);
            // Example: "<a>hi</a>" gives the tokens "<a>", "hi" and "</a>"; text made only of
            // whitespace between tags trims to empty and is not counted.
            tokens[tokenCount] = document.substring(start,end).trim();
            if (tokens[tokenCount].length() != 0) ++tokenCount;
            if (end == document.length()) break;
            start = end;
        }
        // Parse the document element
        parseElement(parent, null, 0);
        tokens = null; // free the tokens
    }
    
    /*
     * Parse an XML element.
     */
    private void parseElement(HelpNode parent, String[] tokens, int offset) {
        // Start indices of direct children.
        int[] childOffsets;
        int i, nc = 0;

        this.parent = parent;
        if (null != tokens) this.tokens = tokens;
        this.tokenIndex = offset;
        // Example: for the tokens <a>, hi, </a> at indices 0 to 2, skipElement(0) returns 2, the
        // close tag.
        this.closeIndex = skipElement(this.tokens, offset);
        this.tagName = normalizeTag(extractTagName(this.tokens[this.tokenIndex]));
        // A token with no tag name is text: its raw string is stored and it has no attributes or
        // children.
        if (this.tagName.length() == 0) {
            this.kind = 2;
            this.text = this.tokens[this.tokenIndex];
            return;
        }
        else {
            this.kind = 1;
        }
        // Parse the attributes if any
        parseAttributes(this.tokens[this.tokenIndex]);
        // Once the attributes are parsed, the start token is no longer needed.
        this.tokens[this.tokenIndex] = null;
        // Collect the start offsets of the child elements
        childOffsets = new int[this.closeIndex - this.tokenIndex];
        for (nc = 0, i = this.tokenIndex + 1; i < this.closeIndex; ++nc) {
            childOffsets[nc] = i;
            i = skipElement(this.tokens, i) + 1;
        }
        // Get the children
        if (nc > 0) this.children = new HelpNode[nc];
        for (i = 0; i < nc; ++i) {
            this.children[i] = new HelpNode(this, this.tokens, childOffsets[i]);
        }
    }

    /**
     * Lower-case the tag name and strip a leading or trailing slash.
     */
    private String normalizeTag(String tag) {
        if (tag.length() == 0) return "";
        tag = tag.toLowerCase();
        // Close tags like "/a" and empty-element names like "br/" are reduced to the bare name.
        if (tag.charAt(0) == '/') return tag.substring(1);
        if (tag.charAt(tag.length() - 1) == '/') return tag.substring(0, tag.length() - 1);
        return tag;
    }
    
    /**
     * Parse the attributes of the element into nodes.
     */
    private void parseAttributes(String tag) {
        int end, i, j, k;
        char c;
        String[] av;

        // Skip tag name
        for (i = 1; i < tag.length(); ++i) {
            // i stops at the first whitespace, '>' or '/' of "<br/>", just after the tag name.
            if ((c = tag.charAt(i)) <= ' ' || c == '>' || (c == '/' && i > 1)) break;
        }
        // Trim end tag
        if (tag.charAt(tag.length() - 2) == '/') { 
            end = tag.length() - 2;
        }
        else {
            end = tag.length() - 1;
        }
        // Return no attributes
        tag = tag.substring(i, end).trim();
        if (tag.length() == 0) return;
        // Parse the attribute list to the token array
        av = new String[256];
        // Count each name and value of the attributes
        for (j = k = 0; (i = tag.indexOf('=', k)) >= 0; j += 2) {
            av[j] = tag.substring(k, i).trim(); // save the name
            k = i + 1; // Skip over equals
            // An unquoted value runs up to the next whitespace. Example: in w=10 h=5, the first
            // value is "10".
            if (tag.charAt(k) != '"') {
                // Its a name=value attribute
                for (i = k; i < tag.length(); ++i) {
                    if ((c = tag.charAt(i)) <= ' ') break;
                }
                av[j + 1] = tag.substring(k, i).trim();
                k = i;
            }
            else {
                // Its a name="value" attribute, find another quote that no backslash escapes
                for (i = k; (i = tag.indexOf('"', i + 1)) > 0 && tag.charAt(i - 1) == '\\';) {}
                if (i < 0) { ++j; break; } // count the name without a value
                // The quoted value is stored without its quotes, and scanning resumes after the
                // closing quote.
                av[j + 1] = tag.substring(k + 1, i).trim(); // Save the quoted value
                k = i + 1; // Skip past the complete element
            }
        }
        // Build the attribute list and swap out escaped quotes
        attrNames = new String[j / 2];
        attrValues = new String[j / 2];
        for (k = 0; k < j; k += 2) {
            // Backslash-quote sequences are turned back into plain quotes in both names and
            // values.
            attrNames[k / 2] = replaceAll(av[k],"\\\"", "\"");
            attrValues[k / 2] = replaceAll(av[k + 1],"\\\"", "\"");
        }
    }
    
    /**
     * Skip this element and return offset of next element.
     */
    private int skipElement(String[] tokens, int offset) {
        pos = offset;
        // skipToClose leaves pos one past the close token, so subtracting 1 gives the close
        // token's index.
        return skipToClose(tokens) - 1;
    }
    
    /**
     * Skip the tokenized input to close of the element.
     */
    private int skipToClose(String[] tokens) {
        String tag, match;
        // Get name of the element, advance the target
        tag = extractTagName(tokens[pos]);
        ++pos;
        // Don't recurse if this is a singular element
        if (tag.length() == 0) return pos;
        // Don't recurse if this is an empty element
        if (tag.charAt(tag.length() - 1) == '/') return pos;
        // Both recursion end tests are passed to process
        for(;;) {
            match = extractTagName(tokens[pos]);
            // A token named "/" plus this tag closes this element; every other token is skipped as
            // a whole nested element by the recursive call.
            if (match.compareTo("/" + tag) == 0) { ++pos; return pos; }
            skipToClose(tokens);
        }        
    }

    /**
     * Extract the tagname from the current token.
     */
    private String extractTagName(String tag) {
        int i;
        char c;
        
        tag = tag.trim();
        // Text tokens give an empty name, which callers take to mean a text node.
        if (tag.charAt(0) != '<') return "";
        // Skip over tag name, whitespace, or close tag
        for (i = 1; i < tag.length(); ++i) {
            if ((c = tag.charAt(i)) <= ' ' || c == '>' || (c == '/' && i > 1)) break;
        }
        // Return tag name
        if (tag.charAt(tag.length() - 2) != '/') {
            return tag.substring(1, i);
        }
        else {   
            return tag.substring(1, i) + "/";
        }
    }

    /*
     * Return the offset of the next tag or the end of the string.
     */
    private int findNextTag(String document, int startIndex) {
        document = document.trim();
        // A tag token ends just after its '>', or at the end of the document if no '>' follows.
        if (document.charAt(startIndex) == '<') {
            int endIndex = document.indexOf('>', startIndex) + 1;
            if (0 == endIndex) return document.length();
            return endIndex;
        }
        else {
            // A text token runs up to the next '<', or to the end of the document.
            int endIndex = document.indexOf('<', startIndex);
            if (endIndex < 0) return document.length();
            return endIndex;
        }
    }

    /**
     * Returns the XML representation of this element.
     */
    public final String toString() {
        String s;
        int i;
        // Return whitespace/text elements
        if (2 == kind) return text;
        s = "<" + tagName;
        // Append attributes if any
        if (null != attrNames) {
            for (i = 0; i < attrNames.length; ++i) {
                s = s + " " + attrNames[i] + '=' + '"' + attrValues[i] + '"';
            }
        }
        // Append the closing or close tag
        if (null == children) {
            s = s + " />";
        }
        else {
            s = s + ">";
            for (i = 0; i < children.length; ++i) s = s + children[i].toString();
            s = s + "</" + tagName + '>';
        }
        return s;
    }

    /**
     * Get an attribute value or the empty string if the attribute does not exist.
     */
    public final String getAttribute(String name) {
        int i, length;
        
        if (null == attrNames) return "";
        length = attrNames.length;
        // Both sides are lowercased, so "Color" matches "color"; the value comes back with
        // entities decoded.
        name = name.toLowerCase();
        for (i = 0; i < length; ++i) {
            if (name.compareTo(attrNames[i].toLowerCase()) == 0) return unescape(attrValues[i]);            
        }
        return "";
    }
    
    /**
     * Get a hexadecimal integer attribute value or return -1 if the attribute does not exist or is not a number.
     */
    public final int getIntAttribute(String name) {
        String attr;
        int d;

        attr = getAttribute(name);
        // Parsed as hex: "1F" gives 31, and a missing attribute gives "", which fails to parse and
        // so gives -1.
        try { d = Integer.parseInt(attr, 16); } catch (Exception e) { d = -1; }
        return d;
    }
    
    /**
     * Get the unescaped text for this text node.
     */
    public final String getText() {
        return unescape(text);
    }
    
    /**
     * Unescape entities in the string.
     */
    public static final String unescape(/* @NotNULL */ String s) {
        int i;
        // Applies the entity pairs in table order; see entities for why &amp; comes last.
        for (i = 0; i < entities.length; i += 2) { 
            s = replaceAll(s, entities[i], entities[i + 1]);
        }
        return s;
    }
    
    /**
     * Replace all occurrences of target with replacement.
     */
    public static final String replaceAll(/* @NotNULL @NotEMPTY */ String s, /* @NotEMPTY */ String target, /* @NotEMPTY */ String replacement) {
        int a, b = 0;
        // Each pass searches on after the text put in by the last, so that text is not replaced again.
        while ((a = s.indexOf(target, b)) >= 0) {
            b = a + target.length();
            s = s.substring(0, a) + replacement + s.substring(b);            
            b = a + replacement.length();
        }
        return s;
    }
    
    /**
     * Remove all text between the start delimiter and end delimiter
     */
    public static final String removeBetween(String txt, String start, String end) {
        int a, b, c;

        // Removes everything from a start delimiter through its end delimiter, the delimiters
        // included; it stops at the first start that has no end after it.
        while ((a = txt.indexOf(start)) >= 0) {
            b = txt.indexOf(end, a + start.length());
            if (b >= 0) {
                c = b + end.length();
                txt = txt.substring(0, a) + txt.substring(c);            
            }
            else {
                break;
            }
        }
        return txt;
    }
}
