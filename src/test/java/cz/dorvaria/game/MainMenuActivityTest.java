/*
 * Checks the main menu built from the app's own lesson data: row names and status icons, the
 * lesson speaker, and buying the locked lessons. A purchase refused by the default billing helper
 * changes nothing. PaidIabHelper, put in place of the menu's helper, unlocks every lesson and
 * removes the ad, and both changes hold across a new launch.
 */
package cz.dorvaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.tomhol.iabv3.IabHelper;
import cz.tomhol.iabv3.IabResult;
import cz.tomhol.iabv3.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuActivityTest {
	/**
	 * Centre colours of the status icon: LOCKED for a locked lesson, NO_STARS for an open one with
	 * no stars yet.
	 */
	private static final int LOCKED = Color.parseColor("#212121");
	private static final int NO_STARS = Color.parseColor("#9E9E9E");

	@Before
	public void setUp() {
		Device.setUp();
	}

	@Test
	public void listsTheLessonsOfTheData() {
		MainMenuActivity menu = Device.launch();
		ListView list = menu.findViewById(R.id.list_lessons);
		// Seven lessons, whose names are shown in capitals.
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("ANIMALS", rowText(list, 0));
		assertEquals("VEHICLES", rowText(list, 6));
		assertEquals(NO_STARS, statusColour(list, 5));
		assertEquals(LOCKED, statusColour(list, 6));
		// 10000 is the highest drawable level, so loading has reached its end.
		assertEquals(10000, ((ImageView) menu.findViewById(R.id.loading_progress)).getDrawable().getLevel());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.header).getVisibility());
		assertNotNull(menu.findViewById(R.id.ad));
	}

	@Test
	public void speakerPlaysTheLessonSound() {
		MainMenuActivity menu = Device.launch();
		ListView list = menu.findViewById(R.id.list_lessons);
		list.getChildAt(1).findViewById(R.id.lesson_speak).performClick();
		assertEquals(Device.asset(menu, "snd/les_fruit.wav"), Device.lastSound());
	}

	@Test
	public void lockedLessonOffersThePurchaseWhichTheUnpaidStandInRefuses() {
		MainMenuActivity menu = Device.launch();
		tapRow(menu, 6);
		// A locked row opens a dialog offering the purchase instead of starting the lesson.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(menu.getString(R.string.buy_lessons), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the purchase result run on the main thread.
		Device.idle(0);
		assertTrue(GameDefinition.getInstance().getLesson(6).locked);
		// The refused purchase starts no lesson and leaves the ad in place.
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertNotNull(menu.findViewById(R.id.ad));
	}

	@Test
	public void paidPurchaseUnlocksAllLessonsForGood() {
		MainMenuActivity menu = Device.launch();
		// Must be set after launch and before the dialog's button is tapped.
		menu.mHelper = new PaidIabHelper(menu);
		tapRow(menu, 6);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle(0);
		assertEquals(menu.getString(R.string.lessons_unlocked), ShadowToast.getTextOfLatestToast());
		assertNull(menu.findViewById(R.id.ad));
		ListView list = menu.findViewById(R.id.list_lessons);
		// Once unlocked, the row shows the no-stars colour.
		assertEquals(NO_STARS, statusColour(list, 6));

		// A fresh launch must read the unlock back.
		MainMenuActivity again = Device.launch();
		assertFalse(GameDefinition.getInstance().getLesson(6).locked);
		assertNull(again.findViewById(R.id.ad));
	}

	/** A billing helper that a test alone sets to paid: every purchase goes through. */
	private static final class PaidIabHelper extends IabHelper {
		PaidIabHelper(Activity activity) {
			super(activity, "test");
		}

		@Override
		public void launchPurchaseFlow(Activity act, String sku, int requestCode,
				OnIabPurchaseFinishedListener listener, String extraData) {
			// Answers at once, on the caller's thread, with a successful result for the requested
			// sku.
			listener.onIabPurchaseFinished(new IabResult(true, "bought"), new Purchase(sku));
		}
	}

	static void tapRow(MainMenuActivity menu, int position) {
		ListView list = menu.findViewById(R.id.list_lessons);
		// The position is also passed as the row id; getChildAt finds the row only while it is
		// laid out on screen.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private static String rowText(ListView list, int position) {
		// Asks the adapter for a new row view, so rows off screen can be read as well.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.lesson_name)).getText().toString();
	}

	static int statusColour(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return Device.colour(((ImageView) row.findViewById(R.id.lesson_status)).getDrawable(), false);
	}
}
