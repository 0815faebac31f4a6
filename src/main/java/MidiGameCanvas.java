/*
 * Runs a game loop on its own thread, about ten frames a second, with key input, MIDI music and a
 * pause screen. run() waits until the canvas is shown, calls init() once, then each frame takes
 * one queued key, calls update() and forces a synchronous repaint that paint() sends to render()
 * or the error screen. The key methods turn key codes into bitmasks and push them into a four-slot
 * ring queue. updateKeys() drains that queue one entry per frame into held, pressed and
 * auto-repeat masks. Music comes from in-memory MIDI bytes through one Player, which is closed
 * when the canvas hides or pauses and rebuilt by restartMusic(). The pause() / updatePause() /
 * drawPause() methods form a two-step state machine that swaps the bottom-bar text and waits for a
 * soft key.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

class MidiGameCanvas extends FullCanvas implements Runnable
{
    public MIDlet midlet;
    private long lastFrameTime, frameTime;
    /**
     * failed makes paint() choose drawError over render(); painting blocks paint() from
     * re-entering itself; repainting is true only around the main and error loops' own repaint
     * and serviceRepaints calls.
     */
    private boolean failed, hidden=false, errorHidden=false, painting, repainting;
    private String errorText;
    int frameCount;

    private Random random = new Random();
    protected String topText="", bottomText="";
    /**
     * Set by setMessage and cleared by drawMessage, so the bottom bar is drawn once for each
     * setMessage call.
     */
    protected boolean messagePending;

    // Key bitmasks
    protected int keysHeld, keysPressed, keysTriggered;

    // Key event queue
    protected int[] keyQueue = new int[4];
    protected int queueHead, queueTail;
    /**
     * repeatCount counts frames in a row with the same non-zero held mask; previousKeys is last
     * frame's held mask, used for that comparison.
     */
    protected int repeatCount;
    protected int previousKeys;

    private boolean musicEnabled=true;
    private int volume=60;
    
    /**
     * The byte array last passed to startMusic. It is compared by reference to skip restarting the
     * same tune, and restartMusic rebuilds a player from it. musicLooping is true after playMusic
     * and false after playMusicRepeat.
     */
    private Object musicData;
    private boolean musicLooping;
    private Player  player;
    
    boolean running;
    
    protected boolean pauseMenuOpen;
    /**
     * 0 on the first updatePause call after pause(), then 1 while waiting for a soft key.
     */
    private int pauseStep;
    private String savedTop="";
    private String savedBottom="";
    
    public void onShow() {}
    
    public void onHide() {}
    
    public void update() {}
    
    public void render(Graphics g) {}

    public void init() {}
    
    MidiGameCanvas(MIDlet m)
    {
        midlet = m;
    }

    protected final void hideNotify()
    {
        // Ensure hidden flag set to suspend game logic
        hidden = true;
        // stopPlayer closes the player but keeps musicData, so the tune can be rebuilt later.
        stopPlayer();

        // Run any additional derived-class hide code
        onHide();
    }

    protected final void showNotify()
    {
        // Ensure hidden flag cleared to resume game logic
        hidden = false;
        // Drops all key state, so a key released while the canvas was hidden does not stay set in
        // keysHeld.
        clearKeys();

        // Run any additional derived-class show code
        onShow();
    }

    public final void run()
    {
        // Suspend game thread while app is hidden
        while (hidden || !isShown())
        {
            try
            {
                // Stop any playing audio while hidden
                stopPlayer();
                Thread.sleep(1000);
            }
            catch (Exception e) {}
        }

        // Initialize timing, frame count, game data
		failed = painting = false;
        frameCount = 0;
		try
		{
        init();
        lastFrameTime = System.currentTimeMillis();


			running=true;
			while (running)
			{
				// Suspend game thread while app is hidden
				while (hidden || !isShown())
				{
					try
					{
						// Stop any playing audio while hidden
						stopPlayer();
						Thread.sleep(1000);
					}
					catch (Exception e) {}
				}
				
		        // Poll for any queued key events
				updateKeys(5, 0);
				
				// Process frame at fixed 100ms interval
				frameCount++;
				update();

	            // Set rendering flag to initiate repainting
				repainting=true;
				repaint();
				serviceRepaints();
				repainting=false;
				
				// Yield and cap the frame rate at one frame per 100ms
				Thread.yield();
				// Example: if update and painting took 30 ms, the thread sleeps 70 ms; a frame
				// that takes longer than 100 ms gets no sleep.
				frameTime = System.currentTimeMillis() - lastFrameTime;
				if (frameTime < 100)
				{
					try { Thread.sleep(100 - frameTime); }
					catch (Exception e) {}
				}
				lastFrameTime = System.currentTimeMillis();
		
				// Periodically resume looping music
		        if ((!(hidden || pauseMenuOpen)) && (0 != (frameCount & 16)))
		        {
					if ((musicEnabled) && (musicLooping))
					{
						if ((null != player) && (0 != player.getMediaTime()))
		                {
		                    try {player.start();}
		                    catch (Exception e) {}
		                }
					}
		        }
			}
				
            // Release resources and exit
            releaseResources();
            // Reached only once running is cleared; it releases the music and ends the MIDlet.
            midlet.notifyDestroyed();            
        }
		catch (Exception e)
		{
			// Keep thread alive while suspending all game logic
			errorText = e.toString();
	        failed = true;
			while (true)
			{
				repainting=true;
		        repaint();
		        serviceRepaints();
				repainting=false;
				try { Thread.sleep(100); }
				catch (Exception ex) {}
			}
		}
    }
    
    protected final void paint(Graphics g)
    {
    	if ((!painting)&&(repainting))
    	{
    		painting = true;
        	if (failed)
            {
            	drawError(g);
            }
        	else
        	{
        		render(g);
        	}
        	painting = false;
		}
    }

    public final void drawError(Graphics g)
	{
        // Skip rendering error message if hidden
        if (errorHidden) return;

        // Calculate line size from string length and font display width
        Font font = g.getFont();
        // Splits the text into as many lines as its pixel width needs. Example: 300 px of text on
        // a 128 px screen gives 1+2=3 lines, so a 60-character message gets 20 characters per
        // line.
        int lineSize = 1 + (font.stringWidth(errorText) / getWidth());
        lineSize = errorText.length() / lineSize;

        // Clear screen with black background
        int y = 0;
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Draw text one line at a time
        g.setColor(0xFFFFFF);
        int i;
        // Each pass draws one full chunk. The final drawString draws the rest, which is between 1
        // and lineSize characters long.
        for (i=lineSize; i<errorText.length(); i+=lineSize)
        {
            g.drawString(errorText.substring(i-lineSize, i), 0, y*font.getHeight(), Graphics.TOP | Graphics.LEFT);
            y++;
        }
        g.drawString(errorText.substring(i-lineSize), 0, y*font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    final int randomInt(int t)
    {
        // Returns 0..t-1: nextInt()%t lies in -(t-1)..t-1, and abs folds it onto the non-negative
        // half. Any t of 1 or less gives 0.
        if (t <= 1) return 0;
        return(Math.abs(random.nextInt() % t));
    }

    final synchronized void setMessage(String top, String bottom)
    {
        topText = top;
        bottomText = bottom;
        messagePending = true;
    }

    /**
     * Draws a 25-pixel blue bar at the bottom with a one-pixel black line above it. The top text
     * is drawn left-aligned and the bottom text right-aligned, both on the bar.
     */
    public final void drawMessage(Graphics g)
    {
        if (messagePending)
        {
            // Clear message rendering flag
            messagePending = false;

            // Render bottom rectangle and line
            g.setColor(0);
            g.fillRect(0, getHeight()-26, getWidth(), 1);
            g.setColor(0x5599FF);
            g.fillRect(0, getHeight()-25, getWidth(), 25);

            // Render top and bottom labels
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            g.setColor(0);
            g.drawString(topText, 1, getHeight()-1,
                Graphics.LEFT  | Graphics.BOTTOM);
            g.drawString(bottomText, getWidth()-1, getHeight()-1,
                Graphics.RIGHT | Graphics.BOTTOM);
        }
    }


    /**
     * Adds the key's bits to keysHeld and queues the same mask. A key with no mapping queues 0,
     * which updateKeys treats as no new key.
     */
    protected final synchronized void keyPressed(int keyCode)
    {
        // Bind arrow and number keys to key presses
        int keysDown = keyToMask(keyCode);

        // Update key states
        keysHeld |= keysDown;
        enqueueKey(keysDown);
    }

    protected final synchronized void keyReleased(int keyCode)
    {
        // Bind arrow and number keys to key releases
        int keysDown = keyToMask(keyCode);

        // Clear bitwise key state
        keysHeld &= ~keysDown;
    }

    /**
     * Bits 0 and 1 are the soft keys; bits 2 to 5 are up, down, left and right (arrows or 2, 8, 4,
     * 6); bit 6 is select (-5, -10 or 5); bit 8 is 0, bit 9 is 7, bit 10 is 9 and bit 11 is *. Bit
     * 31 is added for arrows, select, digits 1 to 9 and #, which makes the mask negative. Example:
     * '2' gives (1<<2)|(1<<31).
     */
    protected final synchronized int keyToMask(int keyCode)
    {
        // Convert key code into bitfield flag
        int mask = 0;

        // Set control key bitmasks
        if (-6 == keyCode) mask = 1;        // soft 1
        if (-7 == keyCode) mask |= (1<<1);  // soft 2
        if (-5 == keyCode) mask |= (1<<6);  // enter
        if (-10== keyCode) mask |= (1<<6);  // enter
        if (-1 == keyCode) mask |= (1<<2);  // up arrow
        if (-2 == keyCode) mask |= (1<<3);  // down arrow
        if (-3 == keyCode) mask |= (1<<4);  // left arrow
        if (-4 == keyCode) mask |= (1<<5);  // right arrow

        // Set directional key bitmasks
        if (KEY_NUM2 == keyCode) mask |= (1<<2);
        if (KEY_NUM4 == keyCode) mask |= (1<<4);
        if (KEY_NUM5 == keyCode) mask |= (1<<6);
        if (KEY_NUM6 == keyCode) mask |= (1<<5);
        if (KEY_NUM7 == keyCode) mask |= (1<<9);
        if (KEY_NUM8 == keyCode) mask |= (1<<3);
        if (KEY_NUM9 == keyCode) mask |= (1<<10);
        if (KEY_NUM0 == keyCode) mask |= (1<<8);
        if (KEY_STAR == keyCode) mask |= (1<<11);

        // Set any-key mask
        switch (keyCode)
        {
        case -1: case -2: case -3: case -4: case -5: case -10:
        case '2': case '4': case '5': case '6': case '7':
        case '8': case '9': case '1': case '3': case '#':
           {mask |= (1 << 31);}
            break;
        }
        return(mask);
    }

    final void clearKeys()
    {
        // Clear all key input
        keysTriggered = keysHeld = keysPressed = 0;
        // Setting the head equal to the tail empties the ring without touching the array.
        queueHead = queueTail;
    }

    final int pollKey()
    {
        // Return next key in queue
        if (queueHead == queueTail) {return(0);}
        int temp = keyQueue[queueHead++];
        queueHead &=3;
        return(temp);
    }

    final void enqueueKey(int keysDown)
    {
        // Add key or key mask to queue
        int f = queueHead & 3;           
        int t = queueTail;
        // Example: head 1 and tail 2 leave one entry pending, (2-1)&3 = 1, so the key is stored;
        // with head 1 and tail 3 the difference is 2 and the key is dropped.
        if (((t-f) & 3) < 2) 
        {
            keyQueue[queueTail++] = keysDown;
            queueTail &= 3;
        }
    }

    /**
     * t is the number of held frames before auto-repeat starts; r is the repeat interval in
     * frames, with 0 treated as 1. Example with t=5 and r=2: keysTriggered is set when repeatCount
     * reaches 5, 7, 9 and so on.
     */
    final void updateKeys(int t, int r)
    {
        // Check for held or pressed key presses
        int k = pollKey();

        // Clear triggered and pressed bitmasks
        keysTriggered = keysPressed = 0;

        // A key taken from the queue wins over auto-repeat and restarts the counter, even if that
        // key has since been released.
        if (0!=k)
        {
            // Detect new keys as triggered
            keysTriggered = keysPressed = k;
            repeatCount = 0;
        }
        else if ((0 != keysHeld) && (keysHeld == previousKeys))
        {
            // Keep counting held keys
            repeatCount++;
            if (0==r) {r=1;}

            // Signal triggered key after 't' updates, at 'r' interval
            if (repeatCount >= t)
            {
                if (0 == (repeatCount - t) % r)
                { keysTriggered = keysHeld; }
            }
        }
        else
        {
            // Reset counter if no keys held
            repeatCount = 0;
        }

        // Record held key mask to detect next update
        previousKeys = keysHeld;
    }

    final boolean wasPressed(int k)
    {
        if (0 != (keysPressed & k)) return(true);
        return(false);
    }

    final boolean isHeld(int k)
    {
        if (0 != (keysHeld & k)) return(true);
        return(false);
    }

    final boolean isTriggered(int k)
    {
        if (0 != (keysTriggered & k)) return(true);
        return(false);
    }

    /**
     * Returns false only when the stream throws; reaching end of stream before length bytes arrive
     * still returns true.
     */
    public final boolean readFully(InputStream is,
            byte buf[], int offset, int length)
    {        
        // Attempt to fully buffer target data
        try
        {
            int b = 0;
            int i = 0;
            while(true)
            {
                b = is.read(buf, offset+i, length-i);
                i+=b;
                if (-1 == b) {break;}
                if (i >= length) {break;}
            }

            return(true);
        }
        catch (Exception e){return(false);}
    }

    /**
     * Copies the whole resource one byte at a time. A missing resource or a read error returns
     * null.
     */
    public final byte[] loadResource(String n)
    {
        // Open target resource as a stream
        ByteArrayOutputStream temp = null;
        try
        {
            InputStream is = this.getClass().getResourceAsStream(n);
            temp = new ByteArrayOutputStream();

            int i;
            i = is.read();
            while (0 <= i)
            {
                temp.write(i);
                i = is.read();
            }
            is.close();
        }
        catch (Exception e) {return null;}

        // Return finished byte array
        return temp.toByteArray();
    }

     /**
      * The stream starts with two big-endian 16-bit values, offset then length. The image bytes
      * are read into buf at offset, then decoded from index 0 through offset+length, so buf must
      * already hold the bytes before offset. Example: header bytes 00 10 01 00 give offset 16 and
      * length 256, and 272 bytes are decoded.
      */
     final Image readImage(InputStream is, byte buf[])
    {
        // Read offset and length for target image
        try
        {
            int offset = (is.read()<<8)+is.read();
            int length = (is.read()<<8)+is.read();

            // Read target image data, if available
            readFully(is, buf, offset, length);
            return (Image.createImage(buf, 0, offset + length));
        }
        catch (Exception e) { return null; }
    }
    
    public final void releaseResources()
    {
        // Release system resources
        stopMusic();
    }  

    public final void stopPlayer()
    {
        if (null != player)
        {
            try {player.stop();}
            catch (Exception e) {}
            player.close();
            player=null;
            System.gc();
        }
    }  

    /**
     * Passes forceRestart=true, so a new player is built even though the data equals musicData.
     */
    public final void restartMusic()
    {
    	// Restart looping music if currently enabled
    	if((musicEnabled) && (musicLooping))
    	{
    		if (null!=musicData)
    		{
    			playMusic(musicData, true);
    			return;
    		}
    	}
    }
    
    /**
     * Returns the byte[] typed as Object, so it can go straight to playMusic. Returns null for a
     * null stream or a read error.
     */
    public final Object readStreamBytes(InputStream is)
    {
    	// If no input stream is available...
    	if (null==is) return null;
    	
        // Read bytes from stream and collect in output stream
        Object o = null;
        try
        {
            ByteArrayOutputStream temp = new ByteArrayOutputStream();
            int i = is.read();
            while (0 <= i)
            {
                temp.write(i);
                i = is.read();
            }

            // Return responses as byte array
            o = temp.toByteArray();
        }
        catch (Exception e) {o=null;}
        return o;
    }

    public final Object loadResourceData(String rc)
    {
        // Attempt to open target resource stream
        InputStream loadStream = this.getClass().getResourceAsStream(rc);
        Object o = readStreamBytes(loadStream);
        try {loadStream.close();}
        catch (Exception e) {}
        return o;
    }       

    private void applyVolume(int v)
    {    
    	// Check for out of bounds volume values and apply
    	// limits.
        int volLevel;
        // The volume is clamped to 0..100 and stored even with no player, so startMusic applies it
        // to the next player.
        if (0 > v) volLevel = 0;
        else if (100 < v) volLevel = 100;
        else volLevel = v;
        
        // Store the clamped level and apply it to the player
        volume = volLevel;
        if (null != player)
        {
        	int s = player.getState();
            if (Player.CLOSED ==s) {return;}
            // The player is realized first because an unrealized player cannot hand out controls.
            if (Player.UNREALIZED ==s)
            {
                try {player.realize();}
                catch (Exception e) {}
            }   
            VolumeControl vc = 
                (VolumeControl)player.getControl("VolumeControl");
            if (null != vc)
            {
                vc.setLevel(volume);
            }
        }
    }
    
    public final void setVolume(int v)
    {
    	applyVolume(v);
    }
    
    public final int getVolume()
    {
    	return(volume);
    }
	
	public final void stopMusic()
	{
		// Stop any playing music and clear music queue
		musicData = null;
		if (null != player)
		{
            try {player.stop();}
            catch (Exception e) {}
            player.close();
            player=null;
            System.gc();
		}
	}
	
	public final void pauseMusic()
	{
		stopMusic();
	}
	
	public final void clearMusic()
	{
		stopMusic();
	}

	private void startMusic(Object o, int rc, boolean forceRestart)
	{
    	// Completely stop any music currently playing
        if ((!forceRestart) && (o==musicData)) return;
		stopMusic();
		
		// Soft reset clears musicData
    	if (null!=o)
    	{
	    	try
	    	{
	    		musicData = o;
	            // With music disabled or volume 0, musicData is still recorded but no player is
	            // made. Any failure below is swallowed.
	            if ((musicEnabled) && (0 < volume))
	            {
		            ByteArrayInputStream is = new ByteArrayInputStream((byte[])o);
		
		            // Reset player and generate new player from specified data
		            player = Manager.createPlayer(is, "audio/midi");
		
		            // Close data stream and force memory cleanup to remove temporary audio byte
		            is.close();
		            System.gc();
		        
		            // Realize and prepare new media player, loop specified number of times
		            player.realize();
		            // rc is the loop count; playMusic passes -1, which in MMAPI means play without
		            // end.
		            player.setLoopCount(rc);

		            // Apply volume setting
		            applyVolume(volume);
		
		            // Prefetch and start media player to begin ensure responsive playback
		            player.prefetch();
		            player.start();
		    	}
	        }
	        catch (Exception e) {}
    	}
	}
	    
	public final void playMusic(Object music, boolean forceRestart)
	{
		// Set auto restart flag
		musicLooping = true;
		
		startMusic(music, -1, forceRestart);
	}
	
	public final void playMusicRepeat(Object music, int rc, boolean forceRestart)
	{
		// Clear auto restart flag
		if (null!=music)
		{
			musicLooping = false;
			startMusic(music, rc, forceRestart);
		}
	}

	public final void setMusicEnabled(boolean b)
	{
		musicEnabled = b;
	}

	public final boolean isMusicEnabled()
	{
		return(musicEnabled);
	}

	protected final int scaleFixed(int base, int fixed)
	{
		// Multiplies base by fixed/1000 in 16.16 fixed point. Example: base 200, fixed 1500:
		// (1500<<16)/1000 = 98304, 200*98304 = 19660800, and >>16 gives 300.
		return(((base * ((fixed << 16)/1000)) >> 16));
	}


	/**
	 * Only arms the state machine; audio stops and the message changes on the next updatePause
	 * call.
	 */
	final void pause()
	{
		if (!pauseMenuOpen)
		{
			pauseMenuOpen = true;
			pauseStep = 0;
		}
	}

	/**
	 * Call once per frame; returns whether the pause menu is still open after this step.
	 */
	final boolean updatePause()
	{
		if (pauseMenuOpen)
		{
	        switch (pauseStep)
	        {
	        case 0:
	        	// Silence audio output and update status message
	        	stopPlayer();
	            savedTop = topText;
	            savedBottom = bottomText;
	            setMessage("Resume", " ");
	            pauseStep++;
	            break;

	        case 1:
	        	// Wait for a soft key to continue
	        	if (wasPressed(3))
	        	{
	            	// Resume execution and restore messages
	        		onShow();
	        		restartMusic();
	        		clearKeys();
			        setMessage(savedTop, savedBottom);
			        savedTop = ""; savedBottom = "";
	        		pauseMenuOpen = false;
	        	}
	            break;
	        }
		}
		return(pauseMenuOpen);
	}

	final boolean drawPause(Graphics g)
	{
		// Fills all but the bottom 26 pixels, which the message bar uses. The text blinks because
		// frameCount & 2 flips every two frames.
		if (pauseMenuOpen)
		{
	        // Render pause screen background
	        int w = getWidth();
	        int h = getHeight()-26;
	        g.setColor(0x0000FF);
	        g.fillRect(0, 0, w, h);
	
	        // Render "Paused" text
	        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
	        if (0 == (frameCount & 2))
	        {
	        	g.setColor(0xFFFFFF);
	            g.drawString("P A U S E", w>>1, h>>1, Graphics.HCENTER | Graphics.BOTTOM);
	        }
	        drawMessage(g);
		}
        return(pauseMenuOpen);
	}
}
