/*
 * Shows a lesson's cards one at a time, with picture, names and sound, and moves through them with
 * arrows or fling gestures, wrapping at both ends. Started with the PRONOUNCE extra, it becomes a
 * pronunciation drill. RecordingTask records from the microphone, plays the card's original sound,
 * then plays the recording back, while onProgressUpdate swaps the record button's icon. While
 * mRecordingTask is non-null, clicks and flings are ignored. pronunciationMode 2 and 3 start the
 * drill automatically; otherwise only the record button starts it.
 */
package cz.dorvaria.game;

import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ListingActivity extends GameAbstractActivity implements Animation.AnimationListener, MediaPlayer.OnCompletionListener {
	public static final String TAG = "ListingActivity";
	
    private static final int RECORDER_SAMPLERATE = 44100;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int PLAYER_CHANNELS = AudioFormat.CHANNEL_OUT_MONO;
	private static final int RECORDER_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static final int RECORDER_DURATION = 2500;
	private static final int RECORDER_PAUSE = 200;

	public static final String PRONOUNCE = "PRONOUNCE";

    private boolean mIdentifyMode, mGameJustStarted, mLearnPronunciation;
    
	private ImageView mImage;
	private TextView mText1;
	private TextView mText2;
	private Button mRecordButton;
	private Lesson mLesson;
	Card mCurrentCard = null;
	private int mCurrentCardIdx = -1; // the first loadNextScreen(true) shows card 0
	private int mCurrentLessonIdx;
	GestureDetector mGestureDetector;
	private RecordingTask mRecordingTask;
	private int mSamples = RECORDER_SAMPLERATE * RECORDER_DURATION / 1000 /* 2.5 sec recording of 16 bit mono samples */;
	/**
	 * At 44100 samples per second, 2500 ms gives 110250 samples. At two bytes per 16-bit sample,
	 * that is 220500 bytes.
	 */
	private int mBufferSizeBytes = mSamples * 2;
	/**
	 * Written by the recording step and read by the playback step of the same task.
	 * startRecordingTask creates a new task only while mRecordingTask is null.
	 */
	private short[] mAudioData = new short[mSamples];

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mGameDef.getLessonCount() == 0) {
			Log.w(TAG, "Application was killed while inactive, restarting the app from scratch!");
			Intent i = new Intent(this, MainMenuActivity.class);
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
        }
        else {
	        setContentView(R.layout.activity_listing);
            forceKeepScreenOrientation();
	        
            mGestureDetector = new GestureDetector(getApplicationContext(), new GestureListener());
	        mIdentifyMode = mGameDef.isIdentifyMode();
	        mLearnPronunciation = getIntent().getBooleanExtra(PRONOUNCE, false);
	        mImage = (ImageView) findViewById(R.id.card);
	        mText1 = (TextView) findViewById(R.id.text1);
	        mText2 = (TextView) findViewById(R.id.text2);
	        mRecordButton = (Button) findViewById(R.id.button_record);
	        
	        Typeface font = getFont(this, FONT_FREESANS);
	        if (font != null) {
		        mText1.setTypeface(font);
		        mText2.setTypeface(font);
	        }
	
	        // In identify or pronunciation mode, only one text line is shown, centred and without
	        // its side drawables.
	        if (mIdentifyMode || mLearnPronunciation) {
	        	mText1.setCompoundDrawables(null, null, null, null);
	        	mText1.setGravity(Gravity.CENTER_HORIZONTAL);
	    		mText2.setVisibility(View.GONE);
	        }
	        
	        // INVISIBLE keeps the button's space in the layout, so the screen looks the same with
	        // or without the drill.
	        if (!mLearnPronunciation) {
	        	mRecordButton.setVisibility(View.INVISIBLE);
	        }
	                
	        hideTexts();
	        GestureOverlayView gestureOverlayView = (GestureOverlayView) findViewById(R.id.full_screen);
	        /* disable drawing of gestures */
	        gestureOverlayView.setGestureVisible(false);
	
			View.OnClickListener btn_listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Every button does nothing while a recording task runs, so a tap cannot
					// navigate away from or restart the drill.
					if (mRecordingTask == null) {
						if (R.id.bigarrow_next == v.getId())
							loadNextScreen(true);
						else if (R.id.bigarrow_prev == v.getId())
							loadNextScreen(false);
						else if (R.id.text1 == v.getId())
							speakImage(true);
						else if (R.id.text2 == v.getId())
							speakImage();
						else if (R.id.button_record == v.getId()) {
							startRecordingTask();
						}
					}
				}
			};
			
			View.OnTouchListener flingListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return mGestureDetector.onTouchEvent(event);
				}
			};
			
	        findViewById(R.id.bigarrow_next).setOnClickListener(btn_listener);
	        findViewById(R.id.bigarrow_prev).setOnClickListener(btn_listener);
	        mImage.setOnClickListener(btn_listener);
	        mText1.setOnClickListener(btn_listener);
	        mText2.setOnClickListener(btn_listener);
	        mRecordButton.setOnClickListener(btn_listener);
	        
	        mImage.setOnTouchListener(flingListener);
	        findViewById(R.id.full_screen).setOnTouchListener(flingListener);
	        findViewById(R.id.bigarrow_next).setOnTouchListener(flingListener);
	        findViewById(R.id.bigarrow_prev).setOnTouchListener(flingListener);
	        
	        mCurrentLessonIdx = getIntent().getIntExtra(MainMenuActivity.LESSON_IDX, 0);
	        mLesson = mGameDef.getLesson(mCurrentLessonIdx);
	
	        mLessonName = (TextView) findViewById(R.id.lesson_name);
	        if (mLessonName != null) {
	        	mLessonName.setTypeface(mFontAmatic);
	        	mLessonName.setText(mLesson.name);
	        }
	
	        // The invitation sound differs between the drill and plain listing.
	        mSoundPlayer.playRawFile(getResources().openRawResourceFd(
	        		mLearnPronunciation ? R.raw.invitation_pronounce : R.raw.invitation_listing));
	        // mGameJustStarted makes the first card appear without the fling animation.
	        // mIsGameStarted holds back the sizing and the first card until the window has focus.
	        mGameJustStarted = true;
	        mIsGameStarted = false;
        }
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The view sizes are known only after layout, so the sizing waits for the first focus
        // gain.
        if (hasFocus && !mIsGameStarted) {
    		// calculate sizes of image and margins
    		int w = mImage.getWidth();
    		int h = mImage.getHeight();
    		// The image becomes a square whose side is the smaller dimension. For example, 300x450
    		// gives a 300x300 square with margins of 300/15 = 20.
    		w = h > w ? w : h;
    		int margin = w / 15;
    		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, w, 0.0f);
            lp.setMargins(margin, margin, margin, margin);
            lp.gravity = Gravity.CENTER;
            mImage.setLayoutParams(lp);
	
	        fixLessonNamePosition(true);

            loadNextScreen(true);
            mIsGameStarted = true;
        }
    }

    @Override
    protected void onPause() {
		// cancel(true) interrupts the task thread, which ends whichever sleep it is in; the
		// isCancelled checks then skip the remaining playback steps.
		if (mRecordingTask != null)
			mRecordingTask.cancel(true);
    	super.onPause();
    }
    
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	// A leftward fling (negative velocityX) goes to the next card, and a rightward one to
        	// the previous card.
        	if (mRecordingTask == null)
        		loadNextScreen(velocityX < 0);
            return true;
        }
    }
	
	protected void speakImage() {
		speakImage(false);
	}

	private String getActualSoundToBePlayed(boolean primaryLang) {
    	// Identify mode always uses sound_cs. Otherwise sound_cs is used only for a
    	// primary-language request outside the drill, and sound_en in every other case.
    	return mIdentifyMode || (primaryLang && !mLearnPronunciation) ? mCurrentCard.sound_cs : mCurrentCard.sound_en;
	}
	
	protected void speakImage(boolean primaryLang) {
    	mSoundPlayer.enqueueSoundWhichCanBeSkipped(getActualSoundToBePlayed(primaryLang));
	}

	private void loadNextScreen(boolean forward) {
		// The index wraps around. With 20 cards, forward from 19 gives 0 and back from 0 gives 19.
		mCurrentCardIdx += forward ? 1 : -1;
		if (mCurrentCardIdx >= mLesson.getCardCount())
			mCurrentCardIdx = 0;
		if (mCurrentCardIdx < 0)
			mCurrentCardIdx = mLesson.getCardCount() - 1;
		mCurrentCard = mLesson.getCard(mCurrentCardIdx);
    	// The first card is shown at once. Later cards stop the current sound and animate the old
    	// image away, and onAnimationEnd then shows the new card.
    	if (mGameJustStarted) {
    		showCurrentImages();
    		mGameJustStarted = false;
    	}
    	else {
			mSoundPlayer.stopPlayingIfCan();
			Animation a = AnimationUtils.loadAnimation(getApplicationContext(), 
					forward ? R.anim.card_fling_left : R.anim.card_fling_right);
			a.setAnimationListener(this);
			mImage.startAnimation(a);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		showCurrentImages();
	}
	
	private void showCurrentImages() {
        if (mLearnPronunciation) {
        	// Registering this activity lets onCompletion start the drill when the card's sound
        	// ends. RecordingTask replaces this listener, so it is set again for every card.
        	mSoundPlayer.setOnCompletionListener(this);
        }
        // The card's sound plays outside the drill and in drill mode 3. In mode 2 it is left to
        // RecordingTask's step 2.
        if (!mLearnPronunciation || mGameDef.pronunciationMode == GameDefinition.PRONUNCATION_MODE_3) {
        	mSoundPlayer.enqueueSoundWhichCanBeSkipped(mIdentifyMode ? mCurrentCard.sound_cs : mCurrentCard.sound_en);
        }
        // In the drill, text1 shows name_en, except in identify mode.
        mText1.setText(!mIdentifyMode && mLearnPronunciation ? mCurrentCard.name_en : mCurrentCard.name_cs);
        mText2.setText(mCurrentCard.name_en);
        hideTexts();
    	setImageToView(mImage, mCurrentCard.picture);
    	// Mode 2 records as soon as a card is shown. mGameJustStarted is still true while the
    	// first card is shown, so that card does not start it here.
    	if (mLearnPronunciation && mGameDef.pronunciationMode == GameDefinition.PRONUNCATION_MODE_2) {
    		if (!mGameJustStarted) {
    			startRecordingTask();
    		}
    	}
	}

	@Override
	public void onAnimationRepeat(Animation animation) { }

	@Override
	public void onAnimationStart(Animation animation) { }

	@Override
	public void onBackPressed() {
		// Back always returns to the game selection for this lesson, rather than to whatever
		// activity lies below.
		Intent i = new Intent(this, GameSelectionActivity.class);
		i.putExtra(MainMenuActivity.LESSON_IDX, mCurrentLessonIdx);
    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Modes 2 and 3 start the drill when the listened sound finishes. startRecordingTask
		// ignores the call if a task is already running.
		if (mLearnPronunciation && (mGameDef.pronunciationMode == GameDefinition.PRONUNCATION_MODE_2 ||
				mGameDef.pronunciationMode == GameDefinition.PRONUNCATION_MODE_3)) {
    		startRecordingTask();
		}
	}

	private final class RecordingTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			// Stopping the current sound first keeps it out of the microphone recording.
			mSoundPlayer.forceStopPlaying();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        	try {
				Thread.sleep(RECORDER_PAUSE);
			} catch (InterruptedException e) { }
        	// The recorder's internal buffer is as large as the whole clip, 220500 bytes.
        	AudioRecord soundRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 
					RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_ENCODING, mBufferSizeBytes);
            // Steps 0 to 4 drive the button icon in onProgressUpdate. Step 3 has no case there and
            // leaves the icon unchanged.
            publishProgress(0);
			int samplesRead = 0;
			int bufferReadResult;
			soundRecorder.startRecording();
			debLog("recording started");
			// stop on a read error, otherwise the offset would go negative
			while (samplesRead < mSamples &&
					(bufferReadResult =
							soundRecorder.read(mAudioData, samplesRead, mSamples - samplesRead)) >= 0) {
				// read may return fewer samples than requested, so the offset advances until all
				// 110250 samples are filled.
				samplesRead += bufferReadResult;
			}
			debLog("samples read: " + samplesRead);
			soundRecorder.stop();
			soundRecorder.release();
            publishProgress(1);
            // A cancelled task releases the recorder and plays nothing back.
            if (isCancelled()) {
    			debLog("interrupted during recording");
            }
            else {
            	// Captured so the completion callback, which does not run on this thread, can
            	// interrupt the wait below.
            	final Thread taskThread = Thread.currentThread();

            	// wake up from the sleep below as soon as the original sound ends
            	mSoundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						taskThread.interrupt();
					}
				});
            	
				// Step 2 makes onProgressUpdate play the original sound on the UI thread, where
				// the hidden text is also shown.
				publishProgress(2); // playback
    			debLog("playback original");
	        	try {
	        		// wait at most 5 seconds for the original sound
					Thread.sleep(RECORDER_DURATION * 2);
				} catch (InterruptedException e) {
	    			debLog("interrupted in sleep()/playback original mp3 " + (isCancelled() ? "(by user)" : "(by mp3 completion)"));
				}

            	// An interrupt from cancel(true) leaves isCancelled true, so the pause and the
            	// replay are skipped.
            	if (!isCancelled()) {
    				publishProgress(3); // pause
		        	try {
						Thread.sleep(RECORDER_PAUSE);
					} catch (InterruptedException e) {
						debLog("interrupted in sleep()/pause2");
					}

		        	if (!isCancelled()) {
    					publishProgress(4); // playback recorded
						// In static mode the clip is written before play(). Only samplesRead
						// samples are written, so a short read gives a shorter replay.
						final AudioTrack soundPlayer = new AudioTrack(AudioManager.STREAM_MUSIC,
								RECORDER_SAMPLERATE, PLAYER_CHANNELS, RECORDER_ENCODING,
								mBufferSizeBytes, AudioTrack.MODE_STATIC);
						int samplesWritten = soundPlayer.write(mAudioData, 0, samplesRead);
						soundPlayer.play();
						debLog("playback of " + samplesWritten + " samples started");
	        			try {
	        				// max duration of played recording is the same as recording duration
							Thread.sleep(RECORDER_DURATION);
						} catch (InterruptedException e) {
			    			debLog("interrupted in sleep()/playback recorded");
						}
		    			debLog("wait for playback completed");
                    	// Playback is stopped after the fixed wait, whether or not the clip has
                    	// ended.
                    	soundPlayer.stop();
	        			soundPlayer.release();
		        	}
            	}
            }
            return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			final int step = values[0];
			switch (step) {
				case 0: // recording
					setDrawableToRecordingButton(R.drawable.blinking_record_button);
					break;
				case 1: // done recording
					setDrawableToRecordingButton(R.drawable.microphone_record_white);
					break;
				case 2: // playback
					setDrawableToRecordingButton(R.drawable.microphone_play_orig);
			    	// The original sound is asked for in the primary language, so
			    	// getActualSoundToBePlayed decides between sound_cs and sound_en.
			    	mSoundPlayer.playImmediatelyOrNever(getActualSoundToBePlayed(true));
			    	showTexts();
					break;
				case 4: // playback recorded
					setDrawableToRecordingButton(R.drawable.microphone_play_recorded);
					break;
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The red icon marks the button as ready again. Clearing mRecordingTask re-enables
			// clicks and flings and allows a new task.
			setDrawableToRecordingButton(R.drawable.microphone_record_red);
			mRecordingTask = null;
		}

		@Override
		protected void onCancelled() {
			// A task cancelled by onPause gets no onPostExecute, but must free the button too.
			onPostExecute(null);
		}

		private void debLog(String s) {
		}
	}

	void setDrawableToRecordingButton(int resId) {
		// Index 3 is the bottom compound drawable. Its bounds are copied because
		// setCompoundDrawables draws each drawable with its own bounds.
		Rect bounds = mRecordButton.getCompoundDrawables()[3].getBounds();
		Drawable d = getResources().getDrawable(resId);
		d.setBounds(bounds);
		mRecordButton.setCompoundDrawables(null, null, null, d);
        // Only the blinking resource is cast to AnimationDrawable, and it must be started before
        // it animates.
        if (resId == R.drawable.blinking_record_button) {
        	AnimationDrawable ad = (AnimationDrawable)d;
        	ad.start();
        }
        
	}
	
	private void hideTexts() {
		// Text is hidden only in the drill with pronunciationShowText off. showTexts reveals text1
		// when step 2 plays the original sound.
		if (mLearnPronunciation && !mGameDef.pronunciationShowText) {
			mText1.setVisibility(View.INVISIBLE);
		}
	}
	
	private void showTexts() {
		if (mLearnPronunciation && !mGameDef.pronunciationShowText) {
			mText1.setVisibility(View.VISIBLE);
		}
	}
	
	private void startRecordingTask() {
		// Guards against a second task, for example when onCompletion fires while a drill started
		// by the button is still running.
		if (mRecordingTask == null) {
			mRecordingTask = new RecordingTask();
			mRecordingTask.execute();
		}
	}
	
}
