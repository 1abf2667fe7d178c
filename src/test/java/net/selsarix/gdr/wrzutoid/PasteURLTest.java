/*
 * Robolectric tests drive PasteURL as a user or another app would: each test resolves an intent
 * through the package manager, launches the activity, types a link, presses a button and checks
 * toasts, views and the media players created meanwhile. setUp records every shadow media player
 * in players, which startedPlayer reads. Results that arrive later are polled with waitFor, which
 * idles the main looper between short sleeps. The download test routes the JVM's HTTP proxy to a
 * local WrzutaHost serving a temporary folder.
 */
package net.selsarix.gdr.wrzutoid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import pl.wrzuta.WrzutaHost;

@RunWith(RobolectricTestRunner.class)
public class PasteURLTest {
	/**
	 * LINK is an audio page with key k3Y, and MEDIA is the /sr/f/k3Y address that playing it is
	 * expected to open.
	 */
	private static final String LINK = "http://someone.wrzuta.pl/audio/k3Y/wrzutoid_song";
	private static final DataSource MEDIA = DataSource.toDataSource("http://someone.wrzuta.pl/sr/f/k3Y");

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Copy-on-write, because the create listener can add players from the playing thread while the
	 * test thread reads the list.
	 */
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() {
		// Any data source gets a 60000 ms duration and no preparation delay, so preparing the
		// pasted link's media can succeed.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@Test
	public void launcherOpensMainScreen() {
		PasteURL activity = launch();
		assertTrue(activity.findViewById(R.id.URL) instanceof EditText);
		assertEquals("Play", ((Button) activity.findViewById(R.id.Play)).getText().toString());
		assertEquals("Stop", ((Button) activity.findViewById(R.id.Stop)).getText().toString());
		assertEquals("Download", ((Button) activity.findViewById(R.id.Download)).getText().toString());
		assertEquals(app.getString(R.string.hello), ((TextView) activity.findViewById(R.id.TextView01)).getText().toString());
		assertEquals(app.getString(R.string.app_name), activity.getTitle().toString());
	}

	@Test
	public void playStartsTheMediaOfAPastedLink() {
		click(R.id.Play, LINK);
		ShadowMediaPlayer player = startedPlayer();
		assertEquals(MEDIA, player.getDataSource());
		assertEquals("Playing wrzutoid_song", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playOfAnEmptyFieldTellsTheFormatIsUnknown() {
		click(R.id.Play, "");
		assertEquals("Unknown URL format", ShadowToast.getTextOfLatestToast());
		// An empty field must be refused before any MediaPlayer is created.
		assertTrue(players.isEmpty());
	}

	@Test
	public void stopStopsThePlayer() {
		PasteURL activity = click(R.id.Play, LINK);
		ShadowMediaPlayer player = startedPlayer();
		activity.findViewById(R.id.Stop).performClick();
		// STOPPED or END are both accepted, since stopping may also release the player.
		waitFor(() -> player.getState() == State.STOPPED || player.getState() == State.END);
	}

	@Test
	public void downloadSavesTheServedMedia() throws Exception {
		File media = Files.createTempDirectory("wrzuta").toFile();
		byte[] bytes = new byte[3000];
		// The cast wraps, so the content repeats 0..255: i = 256 stores 0 again.
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
		Files.write(new File(media, "k3Y").toPath(), bytes);
		// Port 0 takes a free port, which is read back for the proxy setting.
		HttpServer host = WrzutaHost.start(0, media);
		// With these properties, plain HTTP through java.net reaches the local server while the
		// URLs keep their wrzuta.pl host.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(host.getAddress().getPort()));
		// The expected file is the link's last segment plus .mp3; the 48 segment does not appear
		// in it.
		File saved = new File("/sdcard/download/wrzutoid_song.mp3");
		try {
			click(R.id.Download, "http://someone.wrzuta.pl/audio/k3Y/48/wrzutoid_song");
			waitFor(() -> "Download of wrzutoid_song finished".equals(ShadowToast.getTextOfLatestToast()));
			assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
		} finally {
			host.stop(0);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			saved.delete();
		}
	}

	@Test
	public void viewIntentOfALinkBindsPlayerAndPlaysIt() {
		PasteURL activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)).addCategory(Intent.CATEGORY_BROWSABLE));
		// Idling runs the queued binding and playback callbacks before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LINK, ((EditText) activity.findViewById(R.id.URL)).getText().toString());
		assertEquals(MEDIA, startedPlayer().getDataSource());
		assertEquals("Playing wrzutoid_song", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playerServiceBindsItsIPlayer() throws Exception {
		Player service = Robolectric.buildService(Player.class).create().get();
		Intent bind = new Intent(app, Player.class);
		// Robolectric does not start services on bindService, so the binder is registered for
		// Player's component by hand.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Player.class), service.onBind(bind));
		IBinder[] bound = new IBinder[1];
		PasteURL activity = launch();
		activity.bindService(bind, new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = binder;
			}
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
		// bound[0] is set only once the idle above has run onServiceConnected.
		IPlayer player = IPlayer.Stub.asInterface(bound[0]);
		player.addURL(LINK);
		assertEquals(LINK, service.urlToAdd);
		// Nothing has played yet, so the now-playing text is empty.
		assertEquals("", player.getNowPlaying());
		player.stop();
	}

	/** Starts PasteURL for an intent, as Android does once the manifest resolves the intent to it. */
	private PasteURL start(Intent intent) {
		// The test fails unless the manifest maps the intent to PasteURL; setup then drives the
		// activity through creation to resumed.
		ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
		assertEquals(PasteURL.class.getName(), resolved.activityInfo.name);
		return Robolectric.buildActivity(PasteURL.class, intent).setup().get();
	}

	private PasteURL launch() {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	private PasteURL click(int button, String link) {
		PasteURL activity = launch();
		((EditText) activity.findViewById(R.id.URL)).setText(link);
		activity.findViewById(button).performClick();
		return activity;
	}

	/** AsyncPlayer plays on its own thread: waits until it has started a player. */
	private ShadowMediaPlayer startedPlayer() {
		waitFor(() -> !players.isEmpty() && players.get(0).getState() == State.STARTED);
		return players.get(0);
	}

	private static void waitFor(BooleanSupplier condition) {
		// With a 10 s deadline and 20 ms sleeps, this makes at most about 500 rounds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt becomes a test failure.
				throw new AssertionError(e);
			}
		}
	}
}
