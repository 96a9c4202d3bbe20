package unnamed;

import bundle.BundleMidlet;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/******************* plays and tracks the game's sounds *******************/
final public class SoundManager implements PlayerListener 
{
    private AudioPlayer currentSound, previousSound;
    private boolean looping;
    private int vibrationTime;
    private int defaultVolume = 100;
    private int loopVolume = 100;
    
    private NodeList sounds = new NodeList();
    
    
    /**
     * Each id is stored once; adding an existing id does nothing.
     */
    final public synchronized void addSound( int soundId )
    {
    	// if sound was added already, then ignore it
    	AudioPlayer target = findSound(soundId);
    	if ( target != null )
    		return;
    	
    	// add new sound to the list
    	target = new AudioPlayer();
    	target.soundId = soundId;
    	sounds.add(target);
    }
    
    private synchronized AudioPlayer findSound( int sid )
    {
    	AudioPlayer sound;
    	// Searches newest first; returns null for an unknown id.
    	for ( int i=sounds.count; --i>=0; ) {
    		// compare the sound structure's to see if this matches sid
			sound = (AudioPlayer) sounds.items[i];
    		if ( sound.soundId == sid )
    			return sound;
    	}
    	
    	return null;
    }

    // used to iterate the list of sounds
    final public synchronized int getCount()
    {
    	return sounds.count;
    }
    
    final public synchronized int getSoundId( int index )
    {
    	// Out-of-range indexes give -1 rather than throwing.
    	if ( index < 0 || index >= sounds.count )
    		return -1;
    	
    	AudioPlayer sound = (AudioPlayer) sounds.items[index];
    	if ( sound != null )
    		return sound.soundId;
    	return -1;
    }
    
    final public synchronized void setLoopVolume( int level )
    {
    	// store this for future use (e.g. if creating player later on)
    	loopVolume = level;
    	
    	// then update player if possible
    	applyVolume();
    }
    
    /**
     * Looping sounds use loopVolume, others defaultVolume; nothing happens without a player or a
     * VolumeControl.
     */
    private synchronized void applyVolume()
    {
    	VolumeControl control;
    	if (    currentSound                   != null 
    			&& currentSound.player         != null 
                && ( control = (VolumeControl)currentSound.player.getControl("VolumeControl") ) != null )
    	{
    		int level = defaultVolume;
    		if ( looping )
    			level = loopVolume;
    		
    		control.setLevel(level);
    	}
    }
    
    final public synchronized boolean vibrate( int time )
    {
    	boolean result = Display.getDisplay(BundleMidlet.instance).vibrate(time);
    	// Only a started vibration closes the loop's player; looping and currentSound stay set so
    	// reduceVibration can restart it.
    	if (result )
    	{
    		// if looped currently then stop it
    		if ( looping && currentSound != null && currentSound.player != null )
    		{
    			// close the currently open player if vibrating
    			currentSound.player.close();
    			currentSound.player = null;
    		}
    		
    		// remember how long the vibration lasts
    		vibrationTime = time;
    	}
    	return result;
    }
    
    /**
     * While a loop is current, stopCurrent leaves it in place, so one-shot requests are dropped
     * until stopLooped.
     */
    final public synchronized void play( int soundId )
    {
    	// find the sound by id
    	AudioPlayer sound = findSound(soundId);
    	if ( sound == null )
    		return;
    	
    	// stop the current sound before playing the new one
    	if ( currentSound != null )
        	stopCurrent();
    	
    	// plays only one sound at a single time
		if ( currentSound == null ) 
		{
			// store the sound
			currentSound = sound;
			
			// if there was a sound previously, dispose of it now
			if ( previousSound != null )
			{
				// The kept player is reused only when the same sound is requested again; otherwise
				// it is closed.
				if ( previousSound != sound )
				{
    				previousSound.player.close();
    				previousSound.player = null;
				}
				previousSound = null;
			}
			
        	// get sample
        	if ( currentSound.player == null )
        		currentSound.loadSound(currentSound.soundId);
        	
        	if ( currentSound.player != null )
        	{
        		try
        		{
	            	// catch when play has ended to auto release
            		currentSound.player.addPlayerListener(this);
		            
		            // start the sound playing
		            currentSound.player.start();

        		} catch (Exception e) {
        			// silently disregard the play request
        			if ( currentSound.player != null )
        			{
        				currentSound.player.close();
        				currentSound.player = null;
        			}
        			currentSound = null;
        		}
			} else {
				currentSound = null;
			}
	        
	        applyVolume();
		}
    }
    
    // releases the current sound unless it is looping
    final public synchronized void stopCurrent()
    {
    	AudioPlayer sound = currentSound;
    	// A looping sound is never released here; use stopLooped.
    	if ( sound != null && looping == false )
    	{
    		try {
    			sound.player.close();
    			sound.player = null;
    		} catch (Exception err) {
    		}	
    		
    		currentSound = null;
    	}
    }
    
    final public synchronized void playLooped( int soundId )
    {
    	// find the sound by id
    	AudioPlayer sound = findSound(soundId);
    	// An unknown id still reapplies the volume to whatever is current.
    	if ( sound == null )
    	{
    		applyVolume();
    		return;
    	}
    	
    	if ( currentSound != null )
    	{
    		// if this is a different sound, stop the existing sound
    		if ( sound != currentSound )
    		{
        		try
        		{
	    			currentSound.player.stop();
	    			
	    			// keep a prefetched player around as previous
	    			if ( currentSound.player.getState() == Player.PREFETCHED )
	    				previousSound = currentSound;
        		} catch (Exception err) {
        			
        		}
    			currentSound = null;
    		}
    		else // if this sound is already playing, then quit out
    		{
    			// A player closed by vibrate is null here, so the same id falls through and is
    			// reloaded; this is how reduceVibration restarts the loop.
    			if ( currentSound.player != null && currentSound.player.getState() == Player.STARTED )
    				return;
    		}
    	}
    	
		// store the sound
		currentSound = sound;
		
		// if there was a sound previously, dispose of it now
		if ( previousSound != null )
		{
			if ( sound != previousSound )
			{
				previousSound.player.close();// if the previous sound is not the sound I'm about to play,
				previousSound.player = null; // dump it
			}
			previousSound = null;
		}
    	
    	// get sample
    	if ( currentSound.player == null )
    	{
    		currentSound.loadSound(currentSound.soundId);
    	}
    	
    	if ( currentSound.player != null )
    	{
    		try
    		{
 	            currentSound.player.realize();
	            
                // loop it
                currentSound.player.addPlayerListener(this);
	            currentSound.player.start();
	            
	            // looping is set only once start succeeded, so a failed start leaves no loop
	            // behind.
	            looping = true;
    		} catch (Exception e) {
    			// silently disregard the play request
    			if ( currentSound.player != null )
    			{
    				currentSound.player.close();
    				currentSound.player = null;
    			}
    			currentSound = null;
    			looping = false;
    		}
        }
    	applyVolume();
    }
    
    final public synchronized void stopLooped()
    {
    	if ( currentSound != null && looping )
    	{
    		if ( currentSound.player != null )
    		{
        		currentSound.player.close();
        		currentSound.player = null;
    		}
    		currentSound = null;
    	}
    	// Cleared even when nothing was current, so later play calls are not blocked.
    	looping = false;
    }
    
    // closes the players of all sounds; they are loaded again when played
    final public synchronized void release()
    {
    	AudioPlayer sound;
    	for ( int i=sounds.count; --i>=0; ) {
    		sound = (AudioPlayer) sounds.items[i];
    		if ( sound != null && sound.player != null )
    		{
    			try {
    				sound.player.close();
    			} catch (Exception err) {
    			}
    			sound.player = null;
    		}
    	}
    	currentSound = null;
    	previousSound = null;
    	looping = false;
    }
    
    
    /**
     * time is in the same units as vibrate. After vibrate(500), five calls with 100 reach zero,
     * stop the vibration and restart the loop.
     */
    final public synchronized void reduceVibration( int time )
    {
    	if ( vibrationTime > 0 )
    	{
    		vibrationTime -= time;
    		if ( vibrationTime <= 0 )
    		{
    			vibrationTime = 0;
    			vibrate(0);
    			
    			// restart the looped sound that was closed for the vibration
    			if ( looping && currentSound != null )
    				playLooped(currentSound.soundId);
    		}
    	}
    }
    
    final public synchronized void playerUpdate( Player player, String event, Object eventData ) 
    {
    	// handle notifications from the sound when necessary
    	if ( event == "endOfMedia" ) // javax.microedition.media.PlayerListener.END_OF_MEDIA
    	{
    		// if not vibrating
    		if ( vibrationTime == 0 )
    		{
		    	// if this is the sound we're looking for
		    	if ( currentSound != null && currentSound.player == player )
		    	{
		    		if ( looping )
		    		{
		    			try
		    			{
				    		// restart a looped sound
				    		player.start();	
		    			} catch (Exception err) {
		    				
		    				// if an error occurred restarting sound, kill it
		    				currentSound = null;
		    				looping = false;
		    			}
		    		}
		    		
		    		else
		    		{
			    		// stop the sound automatically
		    			try
		    			{
		    				// A finished one-shot is stopped and prefetched, then kept as
		    				// previousSound for a quick replay.
		    				player.stop();
		    				player.prefetch();
		    				
				    		// keep it as the previous sound
				    		previousSound = currentSound;
		    			} catch (Exception err) {
		    				
		    			}
		    			currentSound = null;
		    		}
		    	}
		    	// otherwise, just stop the requested sound and dispose of it
		    	else if ( player.getState() != Player.CLOSED ) 
		    	{
		    		try 
		    		{
		    			player.stop();
		    		} catch (Exception e) {
		    		}
		    		// Players that are not current are deallocated but stay open.
		    		player.deallocate();
		    	}
    		}
    	}
    } 
    
    final public synchronized boolean isSoundPlaying( int soundId )
    {
    	if(    currentSound != null 
    		&& currentSound.soundId == soundId
    		&& currentSound.player != null
    		) {
    		if ( currentSound.player.getState() == Player.STARTED )
    			return true;
    		else return false;
    	}
    	else
    		return false;    		
    }
    
    // true while a sound that does not loop is playing
    final public synchronized boolean isEffectPlaying() 
    {
    	if (    currentSound != null 
    		 && looping == false 
    		 && currentSound.player != null
    		) {
    		if ( currentSound.player.getState() == Player.STARTED )
    			return true;
    		else return false;
    	}
    	else
    		return false;
    }
}
