/*
 * The MIDlet that the phone host starts. Its first startApp makes the game canvas current and
 * starts its loop: init() opens the help, starts the music and asks for the player's name, which
 * the help's Player page shows once the box is confirmed; each frame hands the keys to the help
 * unless the name box or the pause screen holds the game. Back on the top help list ends the loop,
 * which releases the music and ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
    private MidiGameCanvas canvas;

    protected void startApp()
    {
        if (null != canvas) return;
        canvas = new MidiGameCanvas(this)
        {
            private HelpPageView help;

            public void init()
            {
                help = new HelpPageView("/help.txt", Font.getDefaultFont(), getWidth(), getHeight() - 26);
                help.open();
                setMessage("Select", "Back");
                playMusic(loadResourceData("/music.mid"), false);
                new NameEntryBox(midlet, this, "Player").show();
            }

            public void onShow()
            {
                // shown again once the name box is confirmed, and on resume
                HelpPageView.setInsertTexts(new String[] {"name"}, new String[] {NameEntryBox.name});
            }

            public void onHide()
            {
                pause();
            }

            public void update()
            {
                if (NameEntryBox.active || updatePause()) return;
                // 0x40000000: back on the top list
                if (0 != (help.handleKey(keysTriggered, keysPressed) & 0x40000000)) running = false;
            }

            public void render(Graphics g)
            {
                if (drawPause(g)) return;
                help.paint(g, 0, 0);
                drawMessage(g);
            }
        };
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional)
    {
        canvas.running = false;
    }
}
