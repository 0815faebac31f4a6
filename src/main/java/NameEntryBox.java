/*
 * Shows a 12-character text box for entering a name, with an OK command that stores the text in
 * the static name field and switches the display back to the given canvas. show() sets the static
 * active flag, makes the box current and polls every 100 ms until it is shown. When OK is pressed,
 * confirm() saves the name and clears active. All state is static, so the most recently
 * constructed box's MIDlet and canvas are the ones used.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class NameEntryBox extends TextBox implements CommandListener
{
	private static MIDlet midlet;
	private static FullCanvas canvas;
	
	public static String name;
	
	public static boolean active;
	
	private static Command okCommand = new Command("OK", Command.BACK, 0);
	
	NameEntryBox(MIDlet mid, FullCanvas cn, String defaultName)
	{
		super(
			"Name Entry",
			defaultName, 
			12, 
			TextField.ANY
		);
		
		// Set references to application midlet and canvas
		midlet = mid;
		canvas = cn;
	}
	
	public final void show()
	{
		// Lock all UI requests while activated
		active = true;
		
		// Add command keys and show dialog
    	addCommand(okCommand);
        Display.getDisplay(midlet).setCurrent(this);
        
        // Wait for entry box to show
        while (!isShown())
        {
    		try { Thread.sleep(100); }
    		catch (Exception e) {}
        }
        setCommandListener(this);
	}
    
    private void confirm()
    {
    	// Save entered name
    	name = getString();
    	
    	// Return to game canvas, remove lock
        Display.getDisplay(midlet).setCurrent(canvas);
    	active = false;
    }
    
	public final void commandAction(Command c, Displayable d)
	{
		// Check active control for confirmation
    	if (c == okCommand)
    	{
    		confirm();
    	}
	}
}
