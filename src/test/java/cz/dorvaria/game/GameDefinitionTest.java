/*
 * Feeds GameDefinition a small generated lesson file through the menu's own loading task and
 * checks what it makes of it. The first test reads back the settings, the lock on the seventh
 * lesson and a picture path. The second plays the resulting identify game, which asks the Polish
 * word, to the score, missing once by the question mark.
 */
package cz.dorvaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameDefinitionTest {
	@Before
	public void setUp() {
		Device.setUp();
	}

	/** Seven lessons of three cards; the first card of each has no English name. */
	private static void load(MainMenuActivity menu) throws Exception {
		// Game id 7 and both pronunciation attributes 0, read back below as getGameId,
		// pronunciationMode 0 and pronunciationShowText false.
		StringBuilder xml = new StringBuilder("<app id=\"7\" pronunciation=\"0\" pronunciationtext=\"0\"><nm>T</nm>");
		String[][] cards = {{"jeden", "one"}, {"dwa", "two"}, {"trzy", "three"}};
		for (int l = 1; l <= 7; l++) {
			xml.append("<lsn id=\"").append(l).append("\"><nm>L").append(l).append("</nm><dsc>l</dsc><pic>/pic/les_numbers.png</pic>");
			for (int c = 0; c < 3; c++) {
				// Card ids start at 1, so a view tagged 2 stands for getCard(1), "dwa", as the
				// second test relies on.
				xml.append("<eve id=\"").append(c + 1).append("\"><nm>").append(cards[c][0]).append("</nm>")
						.append(c == 0 ? "" : "<dsc2>" + cards[c][1] + " [x]</dsc2>")
						.append("<pic1>/pic/").append(cards[c][1]).append(".png</pic1><snd1>/snd/pl_")
						.append(cards[c][1]).append(".wav</snd1></eve>");
			}
			xml.append("</lsn>");
		}
		GameDefinition.getInstance().loadFromXml(new ByteArrayInputStream(
				xml.append("</app>").toString().getBytes(StandardCharsets.UTF_8)), menu.new LoadGameDefinitionTask());
	}

	@Test
	public void cardsWithoutEnglishMakeAnIdentifyGameAndTheSeventhLessonIsLocked() throws Exception {
		load(Device.launch());
		GameDefinition definition = GameDefinition.getInstance();
		assertTrue(definition.isIdentifyMode());
		assertEquals(7, definition.getGameId());
		assertEquals(0, definition.pronunciationMode);
		assertFalse(definition.pronunciationShowText);
		assertFalse(definition.getLesson(5).locked);
		assertTrue(definition.getLesson(6).locked);
		// No lesson after index 5 is unlocked, so the lookup gives -1.
		assertEquals(-1, definition.getNextUnlockedLessonIdx(5));
		// The "/pic/one.png" path comes back without its leading slash.
		assertEquals("pic/one.png", definition.getLesson(0).getCard(0).picture);
	}

	@Test
	public void identifyGameAsksThePolishWordAndTheQuestionMarkShowsTheCard() throws Exception {
		MainMenuActivity menu = Device.launch();
		load(menu);
		Activity game = Device.start(new Intent(menu, GameActivity.class).putExtra("lesson_idx", 0));
		// The transcript line is hidden in this mode.
		assertEquals(View.GONE, game.findViewById(R.id.lbl_transcript).getVisibility());
		int steps = 0;
		while (shadowOf(game).peekNextStartedActivity() == null && steps < 10) {
			String word = ((TextView) game.findViewById(R.id.lbl_word)).getText().toString();
			assertTrue(word, word.matches("jeden|dwa|trzy"));
			if (steps == 0) {
				// The question mark is the one miss; while its answer shows, no card takes a tap.
				game.findViewById(R.id.speak_questionmark).performClick();
				for (View card : GameActivityTest.cards(game)) {
					assertFalse(card.isClickable());
				}
			} else {
				for (View card : GameActivityTest.cards(game)) {
					// Tags are 1-based card ids, hence the minus one.
					Card shown = GameDefinition.getInstance().getLesson(0).getCard((Integer) card.getTag() - 1);
					if (shown.name_cs.equals(word)) {
						card.performClick();
						break;
					}
				}
			}
			// Long enough for the game to show the next word or ask for the score.
			Device.idle(1500);
			steps++;
		}
		// Three cards take four rounds because the missed one is asked again, and the score
		// carries a failure ratio of 3/4.
		assertEquals(4, steps);
		assertEquals(3.0 / 4, shadowOf(game).getNextStartedActivity().getDoubleExtra(ScoreActivity.FAILURE_RATIO, 0), 1e-9);
	}
}
