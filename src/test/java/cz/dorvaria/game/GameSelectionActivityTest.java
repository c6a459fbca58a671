/*
 * Covers the screen between the lesson list and the games. It checks which game buttons each
 * lesson shows, which activity each button starts and with which extras, that the volume keys move
 * the music stream on every screen, and that a game screen opened with no lessons loaded returns
 * to the main menu. open, the way in that other tests share, launches the menu, taps a row and
 * starts whatever the tap asked for.
 */
package cz.dorvaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameSelectionActivityTest {
	@Before
	public void setUp() {
		Device.setUp();
	}

	static Activity open(int lesson) {
		MainMenuActivity menu = Device.launch();
		MainMenuActivityTest.tapRow(menu, lesson);
		return Device.next(menu);
	}

	/**
	 * Visibilities in the order identify, pexeso, listing, pronounce, compared as strings so that
	 * a failure prints all four.
	 */
	private static int[] visibility(Activity selection) {
		int[] ids = {R.id.btn_game_identify, R.id.btn_game_pexeso, R.id.btn_game_listing, R.id.btn_game_pronounce};
		int[] shown = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			shown[i] = selection.findViewById(ids[i]).getVisibility();
		}
		return shown;
	}

	@Test
	public void showsTheGamesThatTheLessonSupports() {
		int v = View.VISIBLE, g = View.GONE;
		Activity animals = open(0);
		assertEquals("Zwierzęta", ((TextView) animals.findViewById(R.id.lesson_name)).getText().toString());
		assertEquals(java.util.Arrays.toString(new int[] {v, v, v, v}), java.util.Arrays.toString(visibility(animals)));
		// Lesson 1 hides pexeso; lesson 2 hides identify and pexeso.
		assertEquals(java.util.Arrays.toString(new int[] {v, g, v, v}), java.util.Arrays.toString(visibility(open(1))));
		assertEquals(java.util.Arrays.toString(new int[] {g, g, v, v}), java.util.Arrays.toString(visibility(open(2))));
		MainMenuActivity menu = Device.launch();
		// Set on the shared GameDefinition after launch has loaded the lessons and before the tap
		// opens the screen that reads it; mode 0 hides the pronounce button.
		GameDefinition.getInstance().pronunciationMode = 0;
		MainMenuActivityTest.tapRow(menu, 0);
		assertEquals(View.GONE, Device.next(menu).findViewById(R.id.btn_game_pronounce).getVisibility());
	}

	@Test
	public void eachButtonStartsItsGameOnTheLesson() {
		Activity selection = open(1);
		int[] buttons = {R.id.btn_game_identify, R.id.btn_game_listing, R.id.btn_game_pronounce};
		Class<?>[] games = {GameActivity.class, ListingActivity.class, ListingActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			selection.findViewById(buttons[i]).performClick();
			// getNextStartedActivity takes the intent off the queue, so each turn reads the intent
			// made by its own click.
			Intent intent = shadowOf(selection).getNextStartedActivity();
			assertEquals(games[i].getName(), intent.getComponent().getClassName());
			assertEquals(1, intent.getIntExtra("lesson_idx", -1));
			// Listing and pronounce both open ListingActivity; only pronounce sets the PRONOUNCE
			// extra.
			assertEquals(buttons[i] == R.id.btn_game_pronounce, intent.getBooleanExtra(ListingActivity.PRONOUNCE, false));
		}
		// Pexeso is tried on lesson 0 because lesson 1 hides its button.
		Activity animals = open(0);
		animals.findViewById(R.id.btn_game_pexeso).performClick();
		assertEquals(PexesoActivity.class.getName(), shadowOf(animals).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void volumeKeysChangeTheMusicVolumeOnEveryScreen() {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		Activity menu = Device.launch();
		Activity selection = open(0);
		// The score screen is started with no extras at all.
		Activity[] screens = {menu, selection, start(selection, R.id.btn_game_identify), start(selection, R.id.btn_game_listing),
				start(selection, R.id.btn_game_pexeso), Device.start(new Intent(menu, ScoreActivity.class))};
		for (Activity screen : screens) {
			// Reset to 5 for each screen so every check starts from the same level.
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
			// Each press must be reported as handled and move the volume one step, from 5 up to 6
			// and then back to 5.
			assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
			assertEquals(screen.getClass().getSimpleName(), 6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
			assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
			assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
	}

	private static Activity start(Activity selection, int button) {
		selection.findViewById(button).performClick();
		return Device.next(selection);
	}

	@Test
	public void gameScreensWithNoLessonsLoadedGoBackToTheMainMenu() {
		Context context = RuntimeEnvironment.getApplication();
		// Empties the shared lesson list, so lesson_idx 3 points at nothing on every screen.
		GameDefinition.getInstance().getLessons().clear();
		for (Class<?> screen : new Class<?>[] {GameSelectionActivity.class, GameActivity.class, ListingActivity.class,
				PexesoActivity.class, ScoreActivity.class}) {
			Intent intent = new Intent(context, screen).putExtra("lesson_idx", 3);
			// Android clears the screen off the task (CLEAR_TOP) as the main menu comes back on top.
			Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(MainMenuActivity.class.getName(), started.getComponent().getClassName());
			// Only the CLEAR_TOP bit is compared, so other flags on the intent make no difference.
			assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
	}
}
