/*
 * Drives the card listing screen of lesson 1 in its two uses: paging through cards by arrows and
 * flings while each side plays its sound, and the pronunciation drill behind the record button.
 * The drill records from the microphone source set up here and plays the recording back through
 * Device.Speaker. It shows its stage as the record button's bottom icon, which icon names by
 * colour. The drill tests check the order of stages, that arrow taps are ignored while it runs,
 * and that leaving the app mid-drill frees the buttons.
 */
package cz.dorvaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Native graphics make drawables draw real pixels for the colour checks, and the Speaker shadow
 * captures the 16-bit samples the drill plays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Device.Speaker.class)
public class ListingActivityTest {
	/**
	 * The lesson the listing shows, set by open.
	 */
	private Lesson mLesson;

	@Before
	public void setUp() {
		Device.setUp();
		// the microphone gives a steady tone, in real time: 4410 samples (0.1 s) a read
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				// A smaller buffer gets only what it asked for, and only that part is filled.
				int read = Math.min(sizeInShorts, 4410);
				Arrays.fill(audioData, offsetInShorts, offsetInShorts + read, (short) 1000);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return read;
			}
		});
	}

	/**
	 * pronunciationMode is set after the selection screen opens and before the button tap, so the
	 * listing screen starts with it; the 300 ms idle lets the first card settle.
	 */
	private Activity open(int button, int pronunciationMode) {
		Activity selection = GameSelectionActivityTest.open(1);
		mLesson = GameDefinition.getInstance().getLesson(1);
		GameDefinition.getInstance().pronunciationMode = pronunciationMode;
		selection.findViewById(button).performClick();
		Activity listing = Device.next(selection);
		Device.idle(300);
		return listing;
	}

	private void assertShows(Activity listing, int card) {
		assertEquals(mLesson.getCard(card).name_en, ((TextView) listing.findViewById(R.id.text2)).getText().toString());
	}

	@Test
	public void pagesThroughTheCardsWithWrapAround() {
		Activity listing = open(R.id.btn_game_listing, 1);
		assertEquals(View.INVISIBLE, listing.findViewById(R.id.button_record).getVisibility());
		assertShows(listing, 0);
		assertEquals(mLesson.getCard(0).name_cs, ((TextView) listing.findViewById(R.id.text1)).getText().toString());
		int[] taps = {R.id.bigarrow_next, R.id.bigarrow_prev, R.id.bigarrow_prev, R.id.bigarrow_next};
		// Starting from card 0, next gives 1, prev gives 0, prev again wraps round to 3, and next
		// wraps back to 0.
		int[] shown = {1, 0, 3, 0};
		for (int i = 0; i < taps.length; i++) {
			listing.findViewById(taps[i]).performClick();
			Device.idle(300);
			assertShows(listing, shown[i]);
		}
		// A fling towards the left shows the next card, and one towards the right shows the
		// previous card.
		fling(listing.findViewById(R.id.card), -1);
		assertShows(listing, 1);
		fling(listing.findViewById(R.id.card), 1);
		assertShows(listing, 0);
		Device.idle(300);

		// text1 must play the card's sound_cs and text2 its sound_en.
		listing.findViewById(R.id.text1).performClick();
		assertEquals(Device.asset(listing, mLesson.getCard(0).sound_cs), Device.lastSound());
		Device.idle(300);
		listing.findViewById(R.id.text2).performClick();
		assertEquals(Device.asset(listing, mLesson.getCard(0).sound_en), Device.lastSound());

		listing.onBackPressed();
		assertEquals(GameSelectionActivity.class.getName(),
				shadowOf(listing).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Direction -1 swipes from x 260 to 60 and direction 1 from 60 to 260, both at y 100 within 20
	 * ms; the idle lets the page change finish.
	 */
	private static void fling(View view, int direction) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160 - direction * 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 160, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 160 + direction * 100, 100, 0));
		Device.idle(300);
	}

	@Test
	public void recordButtonRunsTheDrillAndIgnoresTapsMeanwhile() {
		Activity listing = open(R.id.btn_game_pronounce, 1);
		// In pronounce mode the first line shows the English name.
		assertEquals(mLesson.getCard(0).name_en, ((TextView) listing.findViewById(R.id.text1)).getText().toString());
		Button record = listing.findViewById(R.id.button_record);
		// Index 3 of getCompoundDrawables is the bottom drawable, and red is its resting state.
		assertEquals("red", icon(record.getCompoundDrawables()[3]));
		record.performClick();
		List<String> icons = runDrill(listing);
		assertEquals(Arrays.asList("blinking", "original", "recorded", "red"), icons);
		// 110250 samples make 25 reads of 4410, all of value 1000; this must be what the speaker
		// was given last.
		short[] recording = new short[110250];
		Arrays.fill(recording, (short) 1000);
		assertTrue(Arrays.equals(recording, Device.Speaker.sPlayed));
		// The card's English sound was played during the drill.
		assertTrue(Device.SOUNDS.contains(Device.asset(listing, mLesson.getCard(0).sound_en)));
		// The arrow taps made during the drill left the first card in place.
		assertShows(listing, 0);
	}

	@Test
	public void modeTwoStartsTheDrillByItself() {
		Activity listing = open(R.id.btn_game_pronounce, 2);
		assertEquals(Arrays.asList("blinking", "original", "recorded", "red"), runDrill(listing));
	}

	@Test
	public void aDrillCutShortByLeavingTheAppFreesTheButtonsAgain() {
		Activity listing = open(R.id.btn_game_pronounce, 1);
		Button record = listing.findViewById(R.id.button_record);
		record.performClick();
		// Waits up to 5 s (100 × 50 ms) for the drill to start blinking.
		for (int i = 0; i < 100 && !icon(record.getCompoundDrawables()[3]).equals("blinking"); i++) {
			Device.idle(50);
		}
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		// Pause, stop, restart, start and resume, as when the user leaves the app and comes back.
		instrumentation.callActivityOnPause(listing);
		instrumentation.callActivityOnStop(listing);
		instrumentation.callActivityOnRestart(listing);
		instrumentation.callActivityOnStart(listing);
		instrumentation.callActivityOnResume(listing);
		for (int i = 0; i < 100 && !icon(record.getCompoundDrawables()[3]).equals("red"); i++) {
			Device.idle(50);
		}
		assertEquals("red", icon(record.getCompoundDrawables()[3]));
		// The arrows work again once the drill has stopped.
		listing.findViewById(R.id.bigarrow_next).performClick();
		Device.idle(300);
		assertShows(listing, 1);
	}

	/** Follows the record button's icon until the drill ends, tapping the arrows meanwhile. */
	private List<String> runDrill(Activity listing) {
		Button record = listing.findViewById(R.id.button_record);
		List<String> icons = new ArrayList<>();
		// At most 500 polls of 50 ms; a drill that never ends gives a list without the final red.
		for (int i = 0; i < 500; i++) {
			String icon = icon(record.getCompoundDrawables()[3]);
			// Adds each new icon once and skips white, repeats, and a red seen before any stage,
			// which is the resting state before the drill.
			if (!icon.equals("white") && !(icons.isEmpty() && icon.equals("red")) && (icons.isEmpty()
					|| !icons.get(icons.size() - 1).equals(icon))) {
				icons.add(icon);
			}
			// Red after at least one stage means the drill is back at rest.
			if (icons.size() > 1 && icon.equals("red")) {
				break;
			}
			// One arrow tap per poll; a drill that let it through would move off card 0.
			listing.findViewById(R.id.bigarrow_next).performClick();
			Device.idle(50);
		}
		return icons;
	}

	private static String icon(Drawable drawable) {
		if (drawable instanceof AnimationDrawable) {
			return "blinking";
		}
		// The centre pixel names the icon; any other colour gives "?" so that the failing
		// assertion shows what was seen.
		int colour = Device.colour(drawable, false);
		return colour == Color.WHITE ? "white" : colour == Color.parseColor("#43A047") ? "original"
				: colour == Color.parseColor("#1E88E5") ? "recorded" : colour == Color.parseColor("#E53935") ? "red" : "?";
	}
}
