/*
 * Plays one looping MIDI clip at a time through the platform media API, from bytes read through
 * the resource cache or read directly. load replaces any current player. start and stop track a
 * playing flag, so a repeated call does nothing. release frees the player and then pauses briefly.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
{
	private Player player;
	private VolumeControl volumeControl;
	
	private byte volume=100; //音量，范围0-100
	private boolean playing;

	public String currentUrl;

	public final void load(String url)
	{
		try
		{
			// An existing player, playing or not, is stopped and released before it is replaced.
			if(player!=null)
			{
				stop();
				release();
			}
			
			byte[] data;
			if(Config.useResourceCache)
				data=ResourceCache.loadBytes(url, Config.resourceKey);
			else
				data=TextUtil.readResource(url, true);
			
			// With no data the method returns, leaving player null and currentUrl unchanged.
			if(data==null) return;
			ByteArrayInputStream bin=new ByteArrayInputStream(data);

			currentUrl=url;
			player=Manager.createPlayer(bin, "audio/midi");
			// The player is realized and prefetched before start. A loop count of -1 repeats the
			// clip forever.
			player.realize();
			player.setLoopCount(-1); //无限循环播放
			player.prefetch();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(MediaException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void setLoopCount(int loopCount)
	{
		if(player!=null)
			player.setLoopCount(loopCount);
	}
	
	public final void setVolume(int value)
	{
		// The level is stored even when there is no player. The control is fetched again from the
		// current player on each call.
		volume=(byte)value;
		
		if(player!=null)
			volumeControl=(VolumeControl)player.getControl("VolumeControl");
		
		if(volumeControl!=null)
			volumeControl.setLevel(volume);
	}
	
	public final void start()
	{
		if(player!=null && !playing)
		{
			try
			{
				player.start();
			}
			catch (MediaException e)
			{
				e.printStackTrace();
			}
			// playing is set even if start threw; a later stop only stops a player still started.
			playing=true;
		}
	}
	public final void stop()
	{
		if(player!=null && playing)
		{
			try
			{
				if(player.getState()==Player.STARTED)
					player.stop();
			}
			catch(MediaException e)
			{
				e.printStackTrace();
			}
			playing=false;
		}
	}
	public final void release()
	{
		if(player!=null){
			player.deallocate();
			if(!Config.keepPlayerOpen)
				player.close();
			player=null;
		}
		// After freeing the player, the method requests garbage collection and waits 20 ms.
		System.gc();
		
		try
		{
			Thread.sleep(20);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		
	}
}
