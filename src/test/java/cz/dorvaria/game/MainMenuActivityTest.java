package cz.dorvaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {
	@Before
	public void setUp() {
		Device.setUp();
	}

	@Test
	public void listsTheLessonsOfTheData() {
		MainMenuActivity menu = Device.launch();
		ListView list = menu.findViewById(R.id.list_lessons);
		assertEquals(7, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("ANIMALS", ((TextView) row.findViewById(R.id.lesson_name)).getText().toString());
		assertTrue(GameDefinition.getInstance().getLesson(6).locked);
		assertNotNull(menu.findViewById(R.id.ad));
	}
}
