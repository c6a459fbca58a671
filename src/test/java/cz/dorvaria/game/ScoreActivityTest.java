package cz.dorvaria.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScoreActivityTest {
	private static final int[] STAR_COLOURS = {0, Color.parseColor("#CD7F32"), Color.parseColor("#B0BEC5"), Color.parseColor("#FFD700")};

	@Before
	public void setUp() {
		Device.setUp();
	}

	/** The score screen as the identify game (ratio) or pexeso (turns) starts it. */
	private static Activity score(Activity from, int lesson, Double failureRatio, int turns) {
		Intent intent = new Intent(from, ScoreActivity.class).putExtra("lesson_idx", lesson);
		if (failureRatio != null) {
			intent.putExtra("failure_ratio", failureRatio).putExtra("game_type", GameActivity.class);
		} else {
			intent.putExtra("nr_turns", turns).putExtra("game_type", PexesoActivity.class);
		}
		return Device.start(intent);
	}

	private static void assertStars(int stars, boolean mouse, Activity score) {
		ImageView picture = score.findViewById(R.id.mouse_score);
		assertEquals(stars, picture.getDrawable().getLevel());
		assertEquals(STAR_COLOURS[stars], Device.colour(picture.getDrawable(), false));
		assertEquals(mouse, Device.colour(picture.getDrawable(), true) != 0); // the cat is round
	}

	@Test
	public void starsFollowTheResultAndTheBestIdentifyScoreIsKept() throws Exception {
		MainMenuActivity menu = Device.launch();
		Activity score = score(menu, 0, 0.8, 0);
		assertStars(2, true, score);
		assertEquals(Device.sound(score.getResources().openRawResourceFd(R.raw.end_2)), Device.lastSound());
		assertStars(1, true, score(menu, 0, 0.5, 0));
		assertStars(3, true, score(menu, 1, 0.95, 0));
		assertStars(3, false, score(menu, 2, null, 20));
		assertStars(2, false, score(menu, 2, null, 21));
		assertStars(1, false, score(menu, 3, null, 29));

		score.onBackPressed();
		assertEquals(MainMenuActivity.class.getName(), shadowOf(score).getNextStartedActivity().getComponent().getClassName());
		ListView list = Device.launch().findViewById(R.id.list_lessons);
		assertEquals(STAR_COLOURS[2], MainMenuActivityTest.statusColour(list, 0));
		assertEquals(STAR_COLOURS[3], MainMenuActivityTest.statusColour(list, 1));
		assertEquals(Color.parseColor("#9E9E9E"), MainMenuActivityTest.statusColour(list, 2));
	}

	@Test
	public void buttonsReplayGoOnOrReturnToTheMenu() {
		MainMenuActivity menu = Device.launch();
		Activity score = score(menu, 3, null, 25);
		int[] buttons = {R.id.btn_replay, R.id.btn_next_level, R.id.btn_main_menu};
		Class<?>[] screens = {PexesoActivity.class, PexesoActivity.class, MainMenuActivity.class};
		int[] lessons = {3, 4, -1};
		for (int i = 0; i < buttons.length; i++) {
			score.findViewById(buttons[i]).performClick();
			Intent intent = shadowOf(score).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertEquals(lessons[i], intent.getIntExtra("lesson_idx", -1));
		}
		assertEquals(View.GONE, score(menu, 5, 1.0, 0).findViewById(R.id.btn_next_level).getVisibility());
	}
}
