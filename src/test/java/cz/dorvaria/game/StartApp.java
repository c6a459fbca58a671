package cz.dorvaria.game;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app on Robolectric, its device here (see README): the manifest's launcher activity
 * loads the lessons, then the main menu's rows are printed and a screenshot is saved as
 * target/screen-1.png. Each text given in -Dtaps (comma-separated) is then tapped in turn, on
 * the screen shown, and that screen is printed and saved as the next screenshot. As the pictures
 * are placeholders, "card:WORD" taps the card picture of that word, and "card:*" that of the word
 * the identify game asks for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Device.Speaker.class)
public class StartApp {
	private int mScreens;
	private static View sTapped;

	@Test
	public void start() throws IOException {
		Device.setUp();
		Activity screen = Device.launch();
		show(screen);
		for (String text : System.getProperty("taps", "").split(",")) {
			if (text.isBlank()) {
				continue;
			}
			View root = dialog() != null ? dialog().getWindow().getDecorView() : screen.getWindow().getDecorView();
			View target = text.startsWith("card:") ? findCard(root, cardWord(screen, text.substring(5).trim())) : findText(root, text.trim());
			if (target == null) {
				System.out.println("Nothing to tap shows \"" + text.trim() + "\"");
				return;
			}
			System.out.println("Tap \"" + text.trim() + "\"");
			sTapped = target;
			if (target.getParent() instanceof ListView list) {
				list.performItemClick(target, list.getPositionForView(target), 0);
			} else {
				target.performClick();
			}
			Device.idle(3000);
			if (org.robolectric.Shadows.shadowOf(screen).peekNextStartedActivity() != null) {
				screen = Device.next(screen);
			}
			show(screen);
		}
	}

	private void show(Activity screen) throws IOException {
		System.out.println("== " + screen.getClass().getSimpleName());
		if (screen instanceof MainMenuActivity) {
			ListView list = screen.findViewById(R.id.list_lessons);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Lesson lesson = GameDefinition.getInstance().getLesson(i);
				View row = list.getAdapter().getView(i, null, list);
				System.out.println(((TextView) row.findViewById(R.id.lesson_name)).getText() + " | "
						+ (lesson.locked ? "locked" : lesson.score + " stars"));
			}
		} else {
			printTexts(screen.getWindow().getDecorView());
		}
		if (dialog() != null) {
			System.out.println("-- dialog");
			printTexts(dialog().getWindow().getDecorView());
		}
		View root = screen.getWindow().getDecorView();
		// draw as of now, so that the screenshot shows the animations as they stand
		ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screen-" + (++mScreens) + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}

	private static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView text && text.getText().length() > 0) {
			System.out.println(text.getText());
		}
		if (view instanceof ViewGroup group) {
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

	/** The first shown view, the given one or below it, that matches. */
	private static View find(View view, Predicate<View> match) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (match.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup group) {
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The view that takes a tap on the given text: the text itself, its list row or its parent. */
	private static View findText(View root, String text) {
		View view = find(root, v -> v instanceof TextView t && t.getText().toString().equalsIgnoreCase(text));
		return view == null || view.isClickable() || view.getParent() instanceof ListView ? view : (View) view.getParent();
	}

	private static String cardWord(Activity screen, String word) {
		if (!word.equals("*")) {
			return word;
		}
		TextView transcript = screen.findViewById(R.id.lbl_transcript);
		String shown = ((TextView) screen.findViewById(R.id.lbl_word)).getText().toString();
		return transcript.getText().length() > 0 ? shown + " " + transcript.getText() : shown;
	}

	/**
	 * The card picture whose card id (identify game) or card (pexeso, other than the one tapped
	 * last, as pexeso shows each card twice) has the given word.
	 */
	private static View findCard(View root, String word) {
		return find(root, view -> {
			for (Lesson lesson : GameDefinition.getInstance().getLessons()) {
				for (int i = 0; i < lesson.getCardCount(); i++) {
					Card card = lesson.getCard(i);
					boolean named = word.equals(card.name_cs) || word.equals(card.name_en) || card.name_en != null && card.name_en.startsWith(word + " [");
					Object tag = view.getTag();
					if (named && view.isClickable() && (tag == card && view != sTapped || Integer.valueOf(card.id).equals(tag))) {
						return true;
					}
				}
			}
			return false;
		});
	}
}
