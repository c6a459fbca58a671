/*
 * Lets the player choose how to work through one lesson, whose index arrives as the "lesson_idx"
 * extra, and starts the chosen activity with that same index. onCreate hides the choices the
 * lesson cannot support, and wires all four buttons to one listener that picks the target
 * activity. onWindowFocusChanged adjusts the lesson title once, on the first focus gain. Volume
 * keys change the music stream. If the game definition holds no lessons, this screen is skipped
 * and the main menu is started instead.
 */
package cz.dorvaria.game;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class GameSelectionActivity extends BaseAbstractActivity {
	private static final String TAG = "IdentifyGame.GameSelectionActivity";

	private int mCurrentLessonIdx;
	private AudioManager mAudioManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no lessons loaded, getLesson below would have nothing to return, so control goes
        // back to the main menu.
        if (GameDefinition.getInstance().getLessonCount() == 0) {
			Log.w(TAG, "Application was killed while inactive, restarting the app from scratch!");
			Intent i = new Intent(this, MainMenuActivity.class);
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
        }
        else {
        	mFontAmatic = getFont(this, FONT_AMATIC);

        	mCurrentLessonIdx = getIntent().getIntExtra(MainMenuActivity.LESSON_IDX, 0);

            setContentView(R.layout.activity_game_selection);
            forceKeepScreenOrientation();
            Lesson lesson = GameDefinition.getInstance().getLesson(mCurrentLessonIdx);
            // The pexeso choice needs at least ten cards, so a lesson with 9 or fewer hides it.
            if (lesson.getCardCount() < 10) {
            	findViewById(R.id.btn_game_pexeso).setVisibility(View.GONE);
            }
            // Pronunciation mode 0 hides the pronounce choice for every lesson.
            if (GameDefinition.getInstance().pronunciationMode == 0) {
            	findViewById(R.id.btn_game_pronounce).setVisibility(View.GONE);
            }
            // A listing-only lesson keeps just the listing choice and, if the mode allows it,
            // pronounce.
            if (lesson.listing_only) {
            	findViewById(R.id.btn_game_pexeso).setVisibility(View.GONE);
            	findViewById(R.id.btn_game_identify).setVisibility(View.GONE);
            }
            
            mLessonName = (TextView) findViewById(R.id.lesson_name);
            if (mLessonName != null) {
            	mLessonName.setTypeface(mFontAmatic);
            	mLessonName.setText(lesson.name);
            }
	        
	        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	        
	        View.OnClickListener nav_listener = new NavigationClickListener();
	        findViewById(R.id.btn_game_identify).setOnClickListener(nav_listener);
	        findViewById(R.id.btn_game_listing).setOnClickListener(nav_listener);
	        findViewById(R.id.btn_game_pexeso).setOnClickListener(nav_listener);
	        findViewById(R.id.btn_game_pronounce).setOnClickListener(nav_listener);

	        mIsGameStarted = false;
	        mHeaderImage = (ImageView) findViewById(R.id.header_image);
        }
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        // mIsGameStarted is cleared in onCreate, so the title fix runs only on the first focus
        // gain and not each time the window regains focus.
        if (hasFocus && !mIsGameStarted) {
        	fixLessonNamePosition();
        	mIsGameStarted = true;
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed here so they always change the music stream and show the system
		// volume UI. Other keys go to the base class, and its result is returned.
		boolean ret = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		        break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		        break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		return ret;
	}

	private final class NavigationClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Identify maps to GameActivity and pexeso to PexesoActivity. Both listing and
			// pronounce fall through to ListingActivity.
			Intent i = new Intent(GameSelectionActivity.this,
					v.getId() == R.id.btn_game_identify ? GameActivity.class :
							(v.getId() == R.id.btn_game_pexeso ? PexesoActivity.class : ListingActivity.class));
			// The PRONOUNCE extra is what switches ListingActivity from plain browsing to its
			// record-and-compare drill.
			if (R.id.btn_game_pronounce == v.getId()) {
				i.putExtra(ListingActivity.PRONOUNCE, true);
			}
        	// If the target already sits in the task, the activities above it are closed.
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra(MainMenuActivity.LESSON_IDX, mCurrentLessonIdx);
			startActivity(i);
		}
	}
}
