/*
 * Plays the identify game on lesson 1 from the selection screen to the score. Each round checks
 * that the word shown belongs to a card, that the card's English sound was played last, and that
 * the progress meter moves only when the round is not a miss. The first two rounds are misses, one
 * by a wrong card and one by the question mark, and both words must come back later.
 */
package cz.dorvaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	@Before
	public void setUp() {
		Device.setUp();
	}

	@Test
	public void playsALessonThroughToTheScore() {
		Activity selection = GameSelectionActivityTest.open(1);
		selection.findViewById(R.id.btn_game_identify).performClick();
		GameActivity game = (GameActivity) Device.next(selection);
		Lesson lesson = GameDefinition.getInstance().getLesson(1);
		ImageView meter = game.findViewById(R.id.progress_meter);
		List<String> asked = new ArrayList<>();
		// Ends once the game asks for the next screen; the cap of ten rounds stops a stuck game
		// from looping forever.
		while (shadowOf(game).peekNextStartedActivity() == null && asked.size() < 10) {
			Device.idle(300);
			// Word and transcript joined by a space are what a card's name_en is matched against.
			String word = text(game, R.id.lbl_word) + " " + text(game, R.id.lbl_transcript);
			Card card = null;
			for (int i = 0; i < lesson.getCardCount(); i++) {
				if (lesson.getCard(i).name_en.equals(word)) {
					card = lesson.getCard(i);
				}
			}
			assertNotNull(word, card);
			assertEquals(Device.asset(game, card.sound_en), Device.lastSound());
			List<View> cards = cards(game);
			assertEquals(6, cards.size());
			// The meter's left padding is its position, read before answering so any move shows
			// afterwards.
			int meterAt = meter.getPaddingLeft();
			if (asked.size() == 0) {
				click(cards, card.id, false); // a wrong card: this card comes back later
			} else if (asked.size() == 1) {
				game.findViewById(R.id.speak_questionmark).performClick(); // counts as a miss too
			}
			// Rounds 0 and 1 are the misses, so the meter must stay put for them and move in every
			// later round.
			boolean missed = asked.size() < 2;
			asked.add(word);
			click(cards, card.id, true);
			Device.idle(1000);
			assertEquals(word, missed, meter.getPaddingLeft() == meterAt);
		}
		assertEquals(6, asked.size());
		// Both missed words must turn up again among the last four rounds.
		assertTrue(asked.subList(2, 6).containsAll(asked.subList(0, 2)));
		Intent score = shadowOf(game).getNextStartedActivity();
		assertEquals(ScoreActivity.class.getName(), score.getComponent().getClassName());
		// Six rounds with the first two missed must give a failure ratio of 4/6.
		assertEquals(4.0 / 6, score.getDoubleExtra(ScoreActivity.FAILURE_RATIO, 0), 1e-9);
		assertEquals(GameActivity.class, score.getSerializableExtra(ScoreActivity.GAME_TYPE));
		assertEquals(1, score.getIntExtra("lesson_idx", -1));

		game.onBackPressed();
		Intent back = shadowOf(game).getNextStartedActivity();
		assertEquals(GameSelectionActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(1, back.getIntExtra("lesson_idx", -1));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Flattens the card table row by row, so the list follows screen order; identify views carry
	 * the card id as tag, pexeso views the Card itself.
	 */
	static List<View> cards(Activity activity) {
		List<View> cards = new ArrayList<>();
		TableLayout table = activity.findViewById(R.id.tbl_cards);
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				cards.add(row.getChildAt(j));
			}
		}
		return cards;
	}

	private static void click(List<View> cards, int id, boolean right) {
		for (View card : cards) {
			// With right true this taps the first card tagged with the id, with false the first
			// other card; if none matches, nothing is tapped.
			if (((Integer) card.getTag() == id) == right) {
				card.performClick();
				return;
			}
		}
	}
}
