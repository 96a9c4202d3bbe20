/*
 * Starts and stops the application. The constructor publishes the MIDlet through the static
 * instance. startApp shows a MainCanvas, pauseApp interrupts the running GameEngine and pauses any
 * launched game, and destroyApp lets the engine exit and restarts the launcher before notifying
 * destruction.
 */
package bundle;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameLauncher;
import unnamed.GameEngine;

public class BundleMidlet extends MIDlet 
{
 
    private MainCanvas canvas;
    private static Display display;
    public static BundleMidlet instance;
    
    
    private boolean firstStart = false;
    
    public BundleMidlet() 
    {
    	firstStart = true;
    	instance = this;
    }
      
    public void startApp() 
    {
    		// startApp runs again on every resume after pauseApp, and this flag keeps the canvas
    		// from being rebuilt then.
    		if(firstStart) 
    		{
    			firstStart = false;
    			try{
    	        canvas  = new MainCanvas(this);
    	        display = Display.getDisplay(this);
    	        display.setCurrent(canvas);
    			}
    			catch(Exception e) 
    			{
    				
    			}
    		}  
    }
     
     
    public void pauseApp() 
    {
    	if ( GameEngine.instance != null )
    	    GameEngine.instance.interrupt();

    	if ( MainCanvas.castawayLauncher != null )
    	{
    	    GameLauncher.pauseGame();
    	}
    }
  
    public void destroyApp(boolean unconditional) 
    {
    	try
    	{
	    	if ( GameEngine.instance != null )
	    		GameEngine.instance.onExit();
	    	
	        if ( MainCanvas.castawayLauncher != null )
	        {
	        	GameLauncher.restartGame();
	        }
	        notifyDestroyed();
    	}
    	catch(Exception e) 
    	{
    		
    	}
    }
    
    
}
