package cz.dorvaria.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.Looper;
import android.widget.ListView;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device side of the tests and of the start: every sound lasts 100 ms, the app starts from
 * the manifest's launcher activity, and each started activity is started as Android starts it.
 */
final class Device {
	private Device() {
	}

	/** Every sound given to a MediaPlayer, in order. */
	static final List<DataSource> SOUNDS = new CopyOnWriteArrayList<>();

	static void setUp() {
		SOUNDS.clear();
		Speaker.sPlayed = null;
		DataSource.setFileDescriptorTransform((fd, offset) -> "sound at " + offset);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			SOUNDS.add(dataSource);
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
	}

	/** The sound of the given asset, as a MediaPlayer is given it. */
	static DataSource asset(Context context, String name) {
		try {
			return sound(context.getAssets().openFd(name));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	static DataSource sound(AssetFileDescriptor fd) {
		try (fd) {
			return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	static DataSource lastSound() {
		return SOUNDS.get(SOUNDS.size() - 1);
	}

	/** The colour at the centre of the drawable, or at its top left corner. */
	static int colour(Drawable drawable, boolean corner) {
		Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		Rect bounds = drawable.copyBounds();
		drawable.setBounds(0, 0, 32, 32);
		drawable.draw(new Canvas(bitmap));
		drawable.setBounds(bounds);
		return corner ? bitmap.getPixel(0, 0) : bitmap.getPixel(16, 16);
	}

	/** Starts the launcher activity. */
	static MainMenuActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		return (MainMenuActivity) start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	/** Starts an activity and gives it the focus; the main menu also loads its lesson list. */
	static Activity start(Intent intent) {
		Activity activity;
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		if (activity instanceof MainMenuActivity) {
			ListView list = activity.findViewById(R.id.list_lessons);
			for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
				idle(10);
			}
			idle(0);
		}
		return activity;
	}

	/** Starts the activity that the given one asked for last. */
	static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
		}
		return start(intent);
	}

	/**
	 * The device's speaker for 16-bit samples, which Robolectric's AudioTrack lacks: it takes
	 * them and keeps the last ones written.
	 */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		static volatile short[] sPlayed;

		@Implementation
		protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
			sPlayed = Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts);
			return sizeInShorts;
		}
	}

	/** Lets the given time pass on the main thread, running what falls due, and other threads run. */
	static void idle(long millis) {
		try {
			Thread.sleep(Math.min(millis, 20));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
