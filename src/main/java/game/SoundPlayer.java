/*
 * Plays MIDI resources through one MMAPI Player at a time. play loads /<id>.mid, realizes and
 * prefetches it, applies the stored volume and starts it. stop releases and closes that player and
 * forgets the current id, while pause and resume stop and restart it in place. While muted,
 * loading or at volume 0, play returns without doing anything.
 */
package game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {

    public static final int SOUND_SLOT_2 = 2;
    public static final int SOUND_SLOT_5 = 5;
    public static final int LOOP_ONCE = 1;
    public static final int SOUND_SLOT_4 = 4;
    public static final String MIDI_TYPES[] = {
        "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"
    };
    public static final int SOUND_SLOT_3 = 3;
    boolean muted;
    private boolean loading = false;
    /**
     * The most recently constructed SoundPlayer, registered as the listener of each new player.
     */
    private static SoundPlayer instance;
    Player player;
    private int volume;
    /**
     * Id of the loaded sound, or -1 when none; stop sets it to -1, so any later play reloads the
     * resource.
     */
    int currentSound = -1;
    int loopCount;
    VolumeControl volumeControl;

    public SoundPlayer() {
        player = null;
        volumeControl = null;
        instance = this;
        volume = 100;
        muted = false;
        loading = false;
    }

    public void pause() {
        try {
		if (player != null) {
                    player.stop();
                   
                }
           } 
		 catch (Exception exception) {
		exception.printStackTrace();
                    	     
       
        }
        
    }

    public void resume() {
        try {
		if(player != null)
       player.start();
           }catch (Exception exception) {
           
        }
    }

    /**
     * Values above 100 are cut to 100; the level is kept for later players and applied at once if
     * a control is held.
     */
    public void setVolume(int i) {

        if (i > 100) {
            i = 100;
        }
        volume = i;
        if (volumeControl != null) {
            volumeControl.setLevel(volume);
        }
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * True whenever a player object exists, including while paused, and false only after stop or
     * before the first play.
     */
    public boolean isPlaying() {
		if(player!=null)
 		return true;
		else
		return false;
    }

    public synchronized void play(int soundId, int loop) {
        if (muted || loading || volume == 0) {
            return;
        }
        // Asking for the sound already loaded only restarts that player, for example after pause,
        // without reloading it.
        if (soundId == currentSound) {
		if(player!=null)
		{
		try{
    	            player.start();
		}catch (Exception exception) {}
		}
      
            return;
        }
		
        stop();
       currentSound=soundId;
        loopCount=loop;
        // play(-1, ...) just stops the current sound.
        if (currentSound == -1) {
            return;
        }
        // A loop count of 0 becomes -1, which MMAPI treats as looping without end.
        if (loopCount == 0) {
            loopCount = -1;
        }
        try {
            loading = true;
            // Sound id 3, for example, loads the resource /3.mid.
            player = Manager.createPlayer(getClass().getResourceAsStream((new StringBuffer()).append("/").append(currentSound).append(".mid").toString()), "audio/midi");
            // The player is realized before it is prefetched.
            if (player.getState() == Player.UNREALIZED) {
                player.realize();

            }
            if (player.getState() == Player.REALIZED) {
                player.prefetch();
            }

            // Removing the listener first keeps it registered only once.
            player.removePlayerListener(instance);
            player.addPlayerListener(instance);
            player.setLoopCount(loopCount);
            volumeControl = null;
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
		volumeControl.setLevel(volume);
		player.start();
	    loading=false;
        } catch (Exception exception) {
		loading=false;
		System.out.println("sound:"+exception.toString());
		exception.printStackTrace();
        }
    }

    
public void playerUpdate(Player player,String s,Object obj)
	{
	}

    /**
     * Muting stops and forgets the current sound, and unmuting does not restart it.
     */
    public void setMuted(boolean flag) {
        muted = flag;
        if (muted) {
            stop();
        }
    }

    /**
     * Stops a started player, frees prefetched resources, then closes it and drops the reference,
     * stepping down from STARTED in MMAPI state order.
     */
    public void stop() {
        try {
            currentSound = -1;
            loopCount = 1;
            if (player != null) {
		            if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
    					player.close();
	           player = null;
				
            }
            
        } catch (Exception exception) {

        }
    }
}
