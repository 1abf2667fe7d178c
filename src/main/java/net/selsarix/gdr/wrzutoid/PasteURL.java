/*
 * Activity that turns a pasted page address into a media stream address through Player's static
 * helpers, then either plays it with an AsyncPlayer or downloads it to external storage on a
 * worker thread. When started by an http intent, onResume binds to the Player service and, once
 * connected, fills the address field and starts playback. onPause undoes that binding, so each
 * resume with such an intent binds afresh.
 */
package net.selsarix.gdr.wrzutoid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;

public class PasteURL extends Activity {
	private AsyncPlayer ap;
	private ServiceConnection conn;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// AsyncPlayer plays on its own thread, and a new play() call stops the sound it was
		// playing before.
		ap = new AsyncPlayer("wrzutoid2");
		Button play = (Button) findViewById(R.id.Play);
		Button stop = (Button) findViewById(R.id.Stop);
		Button download = (Button) findViewById(R.id.Download);
		final EditText url = (EditText) findViewById(R.id.URL);
		play.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {				
				String urls = url.getText().toString();
				if (urls != null) {
					try {
						String mediaURL = Player.getMediaURL(urls);
						ap.play(PasteURL.this,Uri.parse(mediaURL),false,AudioManager.STREAM_MUSIC);
						Toast.makeText(PasteURL.this,"Playing " + Player.getMediaName(urls), Toast.LENGTH_LONG).show();
					} catch (ParseException e1) {
						Toast.makeText(PasteURL.this,e1.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		stop.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				ap.stop();
			}
		});
		download.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				final String urls = url.getText().toString();
				if (urls != null) {
					// Network and file work run off the UI thread, so results return only through
					// the toast helper.
					Thread t = new Thread() {
						// Toasts are shown on the UI thread, whose Looper runs.
						void toast(final String text) {
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(PasteURL.this,text, Toast.LENGTH_LONG).show();
								}
							});
						}
						@Override
						public void run() {
							try {
								toast("Downloading to /download on SD " + Player.getMediaName(urls));
								String mediaURL = Player.getMediaURL(urls);
								File dir = new File("/sdcard/download");
								dir.mkdirs();
								File out = new File(dir,Player.getMediaName(urls)+".mp3");
								// Only a file that resolves directly inside the download directory
								// is written; any other name raises IOException, which the outer
								// catch reports.
								if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
									throw new IOException("Invalid file name");
								}
								URL u = new URL(mediaURL);
								HttpURLConnection c = (HttpURLConnection) u.openConnection();
								c.setRequestMethod("GET");
								c.setDoInput(true);
								c.connect();
								InputStream in = c.getInputStream();
								FileOutputStream f = new FileOutputStream(out);
								byte[] buffer = new byte[1024];
								int len1 = 0;
								try {
									// Copies in 1024-byte chunks until read returns -1 at end of
									// stream.
									while ( (len1 = in.read(buffer)) > 0 ) {
										f.write(buffer,0, len1);
									}
								} catch (IOException e) {
									// Deletes the partly written file so no incomplete mp3 stays
									// behind, then rethrows so the user sees the error.
									out.delete();
									throw e;
								} finally {
									// Both streams are closed whether the copy succeeds or fails.
									f.close();
									in.close();
								}
								toast("Download of " + Player.getMediaName(urls) + " finished");
							} catch (Exception e) {
								toast(e.getMessage());
							}							
						}						
					};
					t.start();
				}
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		try {
			final Intent intent = getIntent();
			// Only http-scheme intents trigger automatic playback; other launches leave the field
			// untouched.
			if (intent != null && intent.getScheme() != null && intent.getScheme().contentEquals("http"))
			{
				// Playback waits until the service connects; the connection is kept in conn so
				// onPause can release it.
				conn = new ServiceConnection() {
					public void onServiceConnected(ComponentName name, IBinder service) {
						if (intent != null && intent.getDataString() != null) {
							EditText url = (EditText) findViewById(R.id.URL);
							url.setText(intent.getDataString());
							try {								
								Toast.makeText(PasteURL.this,"Playing " + Player.getMediaName(intent.getDataString()), Toast.LENGTH_LONG).show();								
								String surl = Player.getMediaURL(intent.getDataString());
								ap.play(PasteURL.this,Uri.parse(surl),false,AudioManager.STREAM_MUSIC);	
							} catch (ParseException e) {
								Toast.makeText(PasteURL.this,e.getMessage(), Toast.LENGTH_LONG).show();								
							}
						}
					}
					public void onServiceDisconnected(ComponentName name) {
						
					}
				};
				Intent isvc = new Intent(this,Player.class);
				// BIND_AUTO_CREATE starts the service if it is not already running.
				bindService(isvc, conn, Context.BIND_AUTO_CREATE);		
			}
		}
		catch (Exception e) {
			Toast.makeText(this,"Could not play:\n" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// conn is null when onResume did not bind, and resetting it prevents a second unbind.
		if (conn != null) {
			unbindService(conn);
			conn = null;
		}
	}
	
}
