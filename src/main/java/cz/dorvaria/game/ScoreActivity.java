/*
 * Shows the end-of-lesson result screen. onCreate reads the lesson index, the game class and a
 * result value from the launching Intent. It turns that value into a score from 1 to 3, uses it as
 * the level of the result picture, saves it when the game was GameActivity, and plays a matching
 * closing melody. If GameDefinition holds no lessons, it sends the user to MainMenuActivity
 * instead. All three buttons share one NavigationClickListener, which reopens MainMenuActivity or
 * the stored game class with CLEAR_TOP, and the lesson-name fix runs on the first window focus.
 */
package cz.dorvaria.game;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

public class ScoreActivity
	extends BaseAbstractActivity
{
	/**
	 * Intent extra key holding the Class of the game that led here; when it is missing,
	 * GameActivity is assumed.
	 */
	public static final String GAME_TYPE = "game_type";
	
	/**
	 * Extra read as a double, and only when the game class is GameActivity.
	 */
	public static final String FAILURE_RATIO = "failure_ratio";

	/**
	 * Extra read as an int for every other game class; it defaults to 21 when absent.
	 */
	public static final String NR_TURNS = "nr_turns";
	
	
	private static final String TAG = "IdentifyGame.ScoreActivity";

	private Typeface mFontAmatic;
	private AudioManager mAudioManager;

	/**
	 * Trida, ktera byla pouzita pro hru. Dle teto tridy pri pozadavku na replay
	 * se navratime na stejnou hru.
	 */
	private Class<?> mGameType;
	/**
	 * Makes fixLessonNamePosition run once, on the first focus gain after onCreate.
	 */
	private boolean mIsGameStarted;

	private int mCurrentLessonIdx;
	/**
	 * Index of the next unlocked lesson, or negative when there is none, in which case the
	 * next-level button is hidden.
	 */
	private int mNextLessonIdx = -1;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// With an empty lesson list, the lesson lookup below would have nothing to read, so the
		// main menu is restarted instead.
		if(GameDefinition.getInstance().getLessonCount() == 0)
		{
			Log.w(TAG, "Application was killed while inactive, restarting the app from scratch!");
			// app byla nejspise zabita, aplikaci je nutne nahodit ze zacatku
			Intent i = new Intent(this, MainMenuActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		else
		{
			// inicializovat z intentu levelIdx a podle toho zvolit 1,2 nebo 3 hvezdicky a puvodni nazev levelu
			mFontAmatic = getFont(this, FONT_AMATIC);

			mCurrentLessonIdx = getIntent().getIntExtra(MainMenuActivity.LESSON_IDX, 0);

			final Lesson lesson = GameDefinition.getInstance().getLesson(mCurrentLessonIdx);

			mGameType = (Class<?>)getIntent().getSerializableExtra(GAME_TYPE);
			// The fallback keeps replay and next-level pointing at a real game class when the
			// extra is absent.
			mGameType = (mGameType==null)?GameActivity.class:mGameType;

			setContentView(R.layout.activity_score);
			final ImageView mainPic = (ImageView)findViewById(R.id.mouse_score);

			int score;
			if(mGameType==GameActivity.class)
			{
				// A higher ratio gives a higher score: 0.95 gives 3, 0.6 gives 2, and 0.5 or the
				// default 0.0 gives 1.
				final double failure_ratio = getIntent().getDoubleExtra(FAILURE_RATIO, .0d);
				if(failure_ratio>0.90d)
					score = 3;
				else if(failure_ratio>0.50d)
					score = 2;
				else
					score = 1;
				
				// Only this branch stores the score; the other game classes just display it.
				MainMenuActivity.saveScoreIfBetterThanCurrent(mCurrentLessonIdx, score);
				mainPic.setImageResource(R.drawable.mouse);
			}
			else
			{
				// Fewer turns give a higher score: 29 or more gives 1, 21 to 28 gives 2, and under
				// 21 gives 3; a missing extra counts as 21 and gives 2.
				final int nr_turns = getIntent().getIntExtra(NR_TURNS, 21);
				if(nr_turns>=29)
					score = 1;
				else if(nr_turns>=21)
					score = 2;
				else
					score = 3;
				
				mainPic.setImageResource(R.drawable.cat);
			}
			
			// The score from 1 to 3 becomes the drawable level of whichever picture was chosen
			// above.
			mainPic.setImageLevel(score);

			forceKeepScreenOrientation();

			mLessonName = (TextView)findViewById(R.id.lesson_name);
			if(mLessonName != null)
			{
				mLessonName.setTypeface(mFontAmatic);
				mLessonName.setText(lesson.name);
			}

			// Kept for onKeyDown, which drives the music stream with the volume keys.
			mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
			final NavigationClickListener nav_listener = new NavigationClickListener();
			final Typeface font = MainMenuActivity.getFont(this, FONT_LONDRINA);
			findViewById(R.id.btn_replay).setOnClickListener(nav_listener);
			findViewById(R.id.btn_main_menu).setOnClickListener(nav_listener);
			if(font!=null)
			{
				((TextView)findViewById(R.id.btn_replay)).setTypeface(font);
				((TextView)findViewById(R.id.btn_main_menu)).setTypeface(font);
				((TextView)findViewById(R.id.btn_next_level)).setTypeface(font);
			}

			// Resolved once here; the listener sends exactly this index when next-level is
			// clicked.
			mNextLessonIdx = GameDefinition.getInstance().getNextUnlockedLessonIdx(mCurrentLessonIdx);
			if(mNextLessonIdx >= 0)
			{
				findViewById(R.id.btn_next_level).setOnClickListener(nav_listener);
			}
			else
			{
				findViewById(R.id.btn_next_level).setVisibility(View.GONE);
			}

			// prehrat na zaver herni melodii
			final MediaPlayer mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// try-with-resources closes the descriptor after setDataSource and prepare have used
			// it; a score of 3 picks end_3, 2 picks end_2, and anything else picks end_1.
			try(final AssetFileDescriptor snd_fd = getResources().openRawResourceFd(
					(score==3)?R.raw.end_3:(score==2)?R.raw.end_2:R.raw.end_1))
			{
				mediaPlayer.setDataSource(snd_fd.getFileDescriptor(), snd_fd.getStartOffset(), snd_fd.getLength());
				mediaPlayer.prepare();
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(final MediaPlayer mp)
					{
						mp.release();
					}
				});
				mediaPlayer.start();
			}
			catch(final IOException ioe)
			{
				mediaPlayer.release();
			}

			mIsGameStarted = false;
			mHeaderImage = (ImageView)findViewById(R.id.header_image);
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if(hasFocus && !mIsGameStarted)
		{
			fixLessonNamePosition();

			mIsGameStarted = true;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back always opens the main menu with CLEAR_TOP rather than returning to the previous
		// screen.
		final Intent i = new Intent(this, MainMenuActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		boolean ret;

		switch(keyCode)
		{
			// Both volume keys are consumed and applied to STREAM_MUSIC, the stream the closing
			// melody uses, with the system volume UI shown.
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI);
				ret = true;
				break;

			case KeyEvent.KEYCODE_VOLUME_UP:
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI);
				ret = true;
				break;

			default:
				// Every other key keeps the base class behaviour.
				ret = super.onKeyDown(keyCode, event);
				break;
		}

		return ret;
	}

	protected static Typeface getFont(final Context c, final String font)
	{
		return Typeface.createFromAsset(c.getAssets(), font);
	}

	@Override
	protected void forceKeepScreenOrientation()
	{
		// Locks the screen to the current orientation family; the SENSOR variants still allow a
		// 180-degree flip within it, and any other orientation value leaves the request unchanged.
		final int currentOrientation = getResources().getConfiguration().orientation;
		if(currentOrientation == Configuration.ORIENTATION_PORTRAIT)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		else if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}
	
	private final class NavigationClickListener
		implements View.OnClickListener
	{
		@Override
		public void onClick(final View v)
		{
			// Only the main-menu button leads to MainMenuActivity; replay and next-level both
			// reopen the stored game class and differ only in the lesson index they send.
			final Intent i = new Intent(ScoreActivity.this,
					(R.id.btn_main_menu==v.getId())?MainMenuActivity.class:mGameType);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if(R.id.btn_replay==v.getId())
				i.putExtra(MainMenuActivity.LESSON_IDX, mCurrentLessonIdx);
			else if(R.id.btn_next_level==v.getId())
				i.putExtra(MainMenuActivity.LESSON_IDX, mNextLessonIdx);
			startActivity(i);
		}
	}
}
