/*
 * Plays the pexeso memory game on lesson 0. The face-down cards are grouped into pairs by the Card
 * in their tag. The test then plays two mismatched cards, a third tap that turns them back, and
 * then every pair in turn, checking the turn count on the screen and on the score intent.
 */
package cz.dorvaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PexesoActivityTest {
	/**
	 * Centre colour of a face-down card.
	 */
	private static final int BACK = Color.parseColor("#37474F");

	@Before
	public void setUp() {
		Device.setUp();
	}

	@Test
	public void pairsFadeAwayUntilTheScoreCountsTheTurns() throws Exception {
		Activity selection = GameSelectionActivityTest.open(0);
		selection.findViewById(R.id.btn_game_pexeso).performClick();
		Activity pexeso = Device.next(selection);
		Device.idle(300);
		// Keeps pairs in the order their cards are first met in the table; views with equal tags
		// share an entry.
		Map<Card, List<View>> pairs = new LinkedHashMap<>();
		for (View card : GameActivityTest.cards(pexeso)) {
			pairs.computeIfAbsent((Card) card.getTag(), c -> new ArrayList<>()).add(card);
			assertEquals(BACK, face(card));
		}
		Lesson lesson = GameDefinition.getInstance().getLesson(0);
		assertEquals(10, pairs.size());
		List<List<View>> cards = new ArrayList<>(pairs.values());
		for (int i = 0; i < 10; i++) {
			assertEquals(2, cards.get(i).size());
			assertTrue(lesson.getCard(i) + " missing", pairs.containsKey(lesson.getCard(i)));
		}

		tap(cards.get(0).get(0));
		Card first = (Card) cards.get(0).get(0).getTag();
		// After a tap, the face must match the centre of the card's own picture from the assets.
		Drawable picture = Drawable.createFromStream(pexeso.getAssets().open(first.picture), null);
		assertEquals(Device.colour(picture, false), face(cards.get(0).get(0)));
		tap(cards.get(1).get(0));
		// Two different cards make one turn.
		assertEquals("1", ((TextView) pexeso.findViewById(R.id.nr_tries)).getText().toString());
		tap(cards.get(2).get(0));
		// The third tap turns the unmatched pair face down again.
		assertEquals(BACK, face(cards.get(0).get(0)));
		assertEquals(BACK, face(cards.get(1).get(0)));
		tap(cards.get(2).get(1));
		assertEquals("2", ((TextView) pexeso.findViewById(R.id.nr_tries)).getText().toString());
		// The matched pair fades out; after this both cards take no taps and their animations have
		// ended.
		Device.idle(500);
		for (View card : cards.get(2)) {
			assertFalse(card.isClickable());
			assertTrue(card.getAnimation().hasEnded());
		}
		assertEquals(null, shadowOf(pexeso).peekNextStartedActivity());

		// Pair 2 is already found, so the loop below plays the other nine.
		cards.remove(2);
		for (List<View> pair : cards) {
			tap(pair.get(0));
			tap(pair.get(1));
			Device.idle(500);
		}
		Intent score = shadowOf(pexeso).getNextStartedActivity();
		assertEquals(ScoreActivity.class.getName(), score.getComponent().getClassName());
		// The two turns above plus nine pairs give 11.
		assertEquals(11, score.getIntExtra(ScoreActivity.NR_TURNS, -1));
		assertEquals(PexesoActivity.class, score.getSerializableExtra(ScoreActivity.GAME_TYPE));
		assertEquals(0, score.getIntExtra("lesson_idx", -1));
	}

	/**
	 * Each tap waits 500 ms so that flips and fades finish.
	 */
	private static void tap(View card) {
		card.performClick();
		Device.idle(500);
	}

	private static int face(View card) {
		return Device.colour(((ImageView) card).getDrawable(), false);
	}
}
