/*
 * Runs the game as a MIDlet. The constructor builds the main canvas and starts a background thread
 * that asks the canvas to repaint about every 100 ms, counting frames in a static counter.
 * startApp shows the canvas, pauseApp forwards to its hideNotify, and destroyApp clears the
 * display before signalling exit.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MainCanvas;

public class GameMIDlet extends MIDlet implements Runnable {

	public MainCanvas canvas;
	public Display display;
	public static int frameCount;

	
	
	
	
	
	public GameMIDlet(){
 		canvas = new MainCanvas(this);

		display = Display.getDisplay(this);
		Thread t = new Thread(this);
		t.setPriority(5);
		t.start();
	}
	
	
	
	
	public final void pauseApp(){
		canvas.hideNotify();
	}

	
	public final void startApp() throws MIDletStateChangeException{
		display.setCurrent(canvas);
	}

	
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException{

		display.setCurrent(null);
		notifyDestroyed();
	}

	
	public final void run(){
		try{
			long frameStart = System.currentTimeMillis();
			do{				
				// frameStart is reset right after repaint, so elapsed is near zero here and the
				// sleep is close to the full 100 ms.
				long elapsed = System.currentTimeMillis() - frameStart;
				frameCount++;
				// keep a frame at least 100 ms long
				if(elapsed < 100L){
					Thread.sleep(100L - elapsed);
				}
				canvas.repaint();
				frameStart = System.currentTimeMillis();
			}while(true);
		}catch(Exception e){
        e.printStackTrace();
		}
		
	}
}
