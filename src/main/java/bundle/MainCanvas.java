/*
 * Shows a two-entry selection screen over one background image and launches the chosen game. The
 * mode field records the highlighted entry. keyPressed changes or acts on it, then asks for a
 * repaint, and paint dims one entry with an overlay and frames the other. A started GameLauncher
 * is kept in the static castawayLauncher, which BundleMidlet checks when pausing or being
 * destroyed.
 */
package bundle;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameLauncher;
import unnamed.PetGame;

public final class MainCanvas extends Canvas {
    private static BundleMidlet midlet;
    private int mode = 0;
    private int offsetY=0;
    
    private int altMode =1;
    private Image background,fadeSim,fadeCastaway;;
    
    public static GameLauncher castawayLauncher; 
    	

    public MainCanvas(BundleMidlet bundleMidlet) {
    	
    	midlet = bundleMidlet;    	
    	try {
			background = Image.createImage("/castaway_sim2_240x320.png");
			fadeCastaway = Image.createImage("/fade-image_240x320_castway.png");
			
			fadeSim = Image.createImage("/fade-image_240x320_sim2.png");
		} catch (Exception e) {
			System.out.println("error issssss   "+"f"+e.toString());
		}

    }
    public final void keyPressed(int keyCode) {
    	
        System.out.println("in key press " + keyCode);
    	// With altMode at 1, both -1 and -2 just flip mode between 0 and 1, so either key moves
    	// the highlight to the other entry.
    	if (keyCode == -1) {
    		
    			 if(mode == 0){
    				 mode=altMode;
    			 }
    			 else mode = 0;
    	}
    	else if (keyCode == -2) {
    		if(mode == altMode){
 				 mode=0;
 			 }
 			 else mode = altMode;
    		 
    	} 
    	else if (keyCode == -5 || keyCode == -6) {
    		// Mode 0 starts the GameLauncher and keeps it in castawayLauncher; altMode builds a
    		// PetGame instead.
    		if(mode == 0)
    		{
        		try {
				castawayLauncher = new GameLauncher(midlet);				
				castawayLauncher.start();
				}
			catch (Exception e) {
				e.printStackTrace();
			}
    		}
    		else if(mode ==altMode){
    			try {
					new PetGame();
				} catch (Exception e) {
					e.printStackTrace();
				}

        		
    		}
    		
    		
    	} else if (keyCode == -7) {
    			midlet.notifyDestroyed();
        }
    	repaint();
    }
    
    public final void paint(Graphics g) {
    	
    	setFullScreenMode(true);
		g.setColor(0,0,0xA0);    	    		
		g.fillRect(0,0, getWidth(), getHeight());
		g.setColor(0xFF0000);
		// Orange (255,173,33) is the colour the two selection frames below are drawn in; the image
		// draws do not use it.
		g.setColor(255,173,33);
		g.drawImage( background, 0, 0, Graphics.TOP | Graphics.LEFT );
		// For a background 320 pixels tall, mode 0 lays fadeSim from y 156 down and frames the
		// upper entry, each frame 115 pixels high; the other mode swaps the two.
		if(mode == 0)
		{
        	g.drawImage( fadeSim, 6, background.getHeight()/2-4, 0 );
        	g.drawRect( 5, offsetY+24, background.getWidth()-11, background.getHeight()/2-45 );
        	g.drawRect( 6, offsetY+25, background.getWidth()-13, background.getHeight()/2-45 );
        	
        	
		}
		else
		{
			g.drawImage( fadeCastaway, 6, offsetY+25, 0 );
			g.drawRect( 5, background.getHeight()/2-4, background.getWidth()-11, background.getHeight()/2-45 );
			g.drawRect( 6, background.getHeight()/2-5, background.getWidth()-13, background.getHeight()/2-45 );

		}
		
		

    }
}
