package net.selsarix.gdr.wrzutoid;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.text.ParseException;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Service that pretends to be a media player.
 * 
 */

public class Player extends Service {
	
	
	/**
	 * Returns the name from an media url (eg http://user.wrzuta.pl/audio/2/48/Artist_-_Tuuul) can thus call it with "Artist_-_Tuuul" 
	 * @param url the URL to get name of
	 * @return the name
	 * @throws ParseException if parse error
	 */	
	public static String getMediaName (String url) throws ParseException {
		// Group 4 takes the last path segment, so for audio/2/48/Artist the name is "Artist".
		Pattern r = Pattern.compile("\\s*http://(.+)\\.wrzuta\\.pl/(audio|film|obraz|plik)/(.+?)/(?:.*/)?(.*)");
		Matcher m = r.matcher (url);
		if (!m.matches())
		{			
			throw new ParseException("Unknown URL format",0);
		}
		// Any kind other than audio is rejected with the same message as a non-matching URL.
		if (m.group(2).contentEquals("audio"))
		{	
			return m.group(4);
		}
		else throw new ParseException("Unknown URL format",0);
	}
	
	/** 
	 * Translates url from http://user.wrzuta.pl/audio/a/b/c to http://user.wrzuta.pl/sr/f/a. Checks if file correct
	 * @param url URL to translate
	 * @return transated http://user.wrzuta.pl/sr/f/a
	 * @throws ParseException on error, eg. if URL incorrect or media is not audio
	 */
	public static String getMediaURL (String url) throws ParseException {
		// Group 1 is the user host, group 2 the media kind, group 3 the first path segment (lazy,
		// so it stops at the first slash after the kind).
		Pattern r = Pattern.compile("\\s*http://(.+)\\.wrzuta\\.pl/(audio|film|obraz|plik)/(.+?)/.*");
		Matcher m = r.matcher (url);
		if (!m.matches())
		{			
			throw new ParseException("Unknown URL format",0);
		}
		if (m.group(2).contentEquals("audio"))
		{			
			return "http://" + m.group(1) +".wrzuta.pl/sr/f/" + m.group(3);
		}
		else if (m.group(2).contentEquals("film")) throw new ParseException("Only audio is supported",0);
		else if (m.group(2).contentEquals("obraz")) throw new ParseException("Only audio is supported",0);
		else if (m.group(2).contentEquals("plik")) throw new ParseException("Only audio is supported",0);
		// Reached only if the kind matches none of the four alternatives, which the pattern
		// already excludes.
		throw new ParseException("Don't know file type \"" + m.group(2) + "\"",0);
	}
	protected static MediaPlayer gmp = null;
	private MediaPlayer mp = null;
	public String urlToAdd = null;
	public String nowPlaying = "";
	private Timer timer = new Timer();
	private IPlayer.Stub myBinder = new IPlayer.Stub() {
		@Override
		public void addURL(String url) {
			urlToAdd = url;
		}
		@Override
		public void stop() {
			if (mp != null) mp.stop();
		}
		
		@Override
		public String getNowPlaying() {			
			return nowPlaying;
		}
		
	};
	
	public IBinder onBind(Intent intent) {		
		return myBinder;
	}
	
	@Override
	public void onCreate() {	
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {	
		timer.cancel();
		super.onDestroy();
	}
	

}
