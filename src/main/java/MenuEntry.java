/**
 * Data holder for one menu item: a label, an id, a type and optional choice strings; the short
 * constructor sets type 0 and no options.
 */
final class MenuEntry {
    public String name;
    public int id;
    public int type;
    public String[] options;

    MenuEntry(String name, int id, int type, String[] options) { this.name = name; this.id = id; this.type = type; this.options = options; }
    MenuEntry(String name, int id) { this.name = name; this.id = id; this.type = 0; this.options = null; }
}
