/*
 * Runs one picture-matching lesson. The lesson's card indices are shuffled into a queue, and each
 * step polls one card, fills a grid of six picture cards and plays that card's word sound, with a
 * spoken invitation before the first step. A click on the matching picture starts an animation
 * whose end, through onAnimationEnd and mWillGotoNextStep, opens the next step. A wrong click or a
 * question-mark press marks the step as failed, so the card is queued again. The grid is built in
 * onWindowFocusChanged, and ScoreActivity starts once the queue is empty.
 */
package cz.dorvaria.game;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GameActivity extends BaseAbstractActivity implements Animation.AnimationListener {
	private static final String TAG = "IdentifyGame.GameActivity";
	
	/**
	 * One shared listener serves every card image and tells the cards apart by the card id kept in
	 * each image's tag.
	 */
	private final View.OnClickListener mClickListener = new CardOnClickListener();
	private AudioManager mAudioManager;
	private AssetManager mAM;
	
	/**
	 * Number of sounds loaded into memory
	 */
	private static final int NR_SOUNDS = 2;
	/**
	 * These are indices into mSounds, not SoundPool ids; NR_SOUNDS also sets the pool's stream
	 * limit, so it must match how many indices exist.
	 */
	private static final int SOUND_CORRECT = 0;
	private static final int SOUND_FAILED = 1;

	/**
	 * Sounds directly loaded into RAM
	 */
	private int [] mSounds;
	/**
	 * Plays the spoken words and the invitation; it is released in onStop and recreated in
	 * onResume, so it is null while the activity is stopped.
	 */
	private MediaPlayer mMediaPlayer;

	/**
	 * Cards currently displayed on screen
	 */
	private TableLayout mCardTable;
	/**
	 * Queue of cards used to determine the order of lesson steps.
	 * Cards answered wrongly are appended to it again.
	 */
	private LinkedList<Integer> mCardQueue;
	/** Currently displayed lesson */
	private Lesson mLesson;
	
	/**
	 * Copied from GameDefinition in onCreate; true shows the Czech word with no transcript, false
	 * splits the English name into a word and a bracketed transcript.
	 */
	private boolean mIdentifyMode;

	private TextView mWordLabel;
	private TextView mTranscriptLabel;
	private ImageView mProgressMeter;

	/**
	 * mLpTbl lays out each row; mLpRow is sized in onWindowFocusChanged and gives every image the
	 * same square size and margins.
	 */
	private TableLayout.LayoutParams mLpTbl;
	private TableRow.LayoutParams mLpRow;

	private SoundPool mSoundPool;

	/**
	 * True when the table is taller than wide, giving 3 rows of 2 cards; otherwise the grid has 2
	 * rows of 3.
	 */
	private boolean mPortraitTable;
	private Card mCurrentCard;
	/**
	 * Counts finished steps, including repeats of requeued cards; zero picks the invitation sound,
	 * and it divides the ratio sent to ScoreActivity.
	 */
	private int mTotalStepsPassed;
	/**
	 * Lesson index of mCurrentCard as polled from the queue; it is null once the queue is empty,
	 * and requeueing adds this index back.
	 */
	private Integer mCurrentCardIdx;
	private int mCurrentLessonIdx;

	/**
	 * Set by a wrong click or a translate-mode question-mark press; if it is set when the right
	 * card is clicked, the card is requeued and the progress meter stays put.
	 */
	private boolean mIsFailureDetected;

	/**
	 * Indicator if next lesson step should be launched on the next onAnimationEnd.
	 * Needs to be set true before calling startAnimation. 
	 */
	private boolean mWillGotoNextStep;

	/**
	 * False until the grid exists; it chooses between building and reusing views in
	 * nextLessonStep, and keeps later focus gains from restarting the game.
	 */
	private boolean mIsGameStarted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// An empty lesson list means the singleton was never loaded in this process, so control
		// returns to the main menu instead of indexing into an empty list.
		if (GameDefinition.getInstance().getLessonCount() == 0) {
			Log.w(TAG, "Application was killed while inactive, restarting the app from scratch!");
			Intent i = new Intent(this, MainMenuActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else {
			mIdentifyMode = GameDefinition.getInstance().isIdentifyMode();
			
			setContentView(R.layout.activity_game);
			forceKeepScreenOrientation();
			mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	
			// With no index in the intent, the first lesson is used.
			mCurrentLessonIdx = getIntent().getIntExtra(MainMenuActivity.LESSON_IDX, 0);
			mLesson = GameDefinition.getInstance().getLesson(mCurrentLessonIdx);
	
			mCardTable = (TableLayout) findViewById(R.id.tbl_cards);
			mLpTbl = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 0);
			mAM = getAssets();
			mWordLabel = (TextView) findViewById(R.id.lbl_word);
			mWordLabel.setText(""); // must init as empty to be replaced later by word transcript.
			mTranscriptLabel = (TextView) findViewById(R.id.lbl_transcript);
			mTranscriptLabel.setText(""); // must init as empty to be replaced later by word transcript.
			
			final Typeface font = getFont(this, FONT_FREESANS);
			if (font != null)
				mTranscriptLabel.setTypeface(font);

			if (mIdentifyMode) {
				// not translating mode => no transcript show needed.
				mTranscriptLabel.setVisibility(View.GONE);
			}
			
			mProgressMeter = (ImageView) findViewById(R.id.progress_meter);
	
			// The speaker, the question mark and the board share one listener that branches on the
			// view id.
			final View.OnClickListener sound_replayer = new ReplaySoundClickListener();
			findViewById(R.id.speak_speaker).setOnClickListener(sound_replayer);
			findViewById(R.id.speak_questionmark).setOnClickListener(sound_replayer);
			findViewById(R.id.lbl_board).setOnClickListener(sound_replayer);
			
			mSounds = new int[NR_SOUNDS];
			// Each load returns a pool id that play() needs later; both effects may overlap
			// because the stream limit equals the sound count.
			mSoundPool = new SoundPool(NR_SOUNDS, AudioManager.STREAM_MUSIC, 0);
			mSounds[SOUND_CORRECT] = mSoundPool.load(getApplicationContext(), R.raw.snd_correct, 1);
			mSounds[SOUND_FAILED] = mSoundPool.load(getApplicationContext(), R.raw.snd_failed, 1);
	
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			mHeaderImage = (ImageView) findViewById(R.id.header_image);
			// startGame only fills the queue; the first step waits for onWindowFocusChanged
			// because the table has no size yet.
			startGame();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Replaces the player that onStop released; on the first resume after onCreate the player
		// already exists, so this is skipped.
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
	}
	
	/**
	 * Queues every card index from 0 to count-1 once, in random order, so each card is asked at
	 * least once; for example, 4 cards might give [2,0,3,1].
	 */
	private void startGame() {
		final int cardCnt = mLesson.getCardCount();
		mCardQueue = new LinkedList<Integer>();
		for (int i = 0; i < cardCnt; i++) {
			mCardQueue.add(i);
		}
		Collections.shuffle(mCardQueue);
		mTotalStepsPassed = 0;
		
		mIsGameStarted = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Runs only at the first focus gain, after layout has measured the table, so its width and
		// height are no longer zero.
		if (hasFocus && mIsGameStarted == false) {
			initProgressMeter();
			
			// card dimensions
			int w = mCardTable.getWidth();
			int h = mCardTable.getHeight();
			
			mPortraitTable = h > w; 
			int padding;
			int cardDim;
			// card size is limited either by the table width or by its height
			if (mPortraitTable) {
				// In portrait, the two columns limit the card size when w/h is below 2/3,
				// otherwise the three rows do; each card takes two paddings per direction. For
				// example, w=600 and h=1000 give padding 9 and cardDim (600-36)/2=282, and three
				// rows then use 900 of the 1000 pixels.
				padding = w * 3 < h * 2 ? w/66 : h/100;
				cardDim = w * 3 < h * 2 ? (w - padding*4) / 2 : (h - padding*6) / 3;
			} else {
				// Landscape mirrors the portrait case with three columns and two rows; width
				// decides when w/h is below 3/2.
				padding = w * 2 < h * 3 ? w/100 : h/66;
				cardDim = w * 2 < h * 3 ? (w - padding*6) / 3 : (h - padding*4) / 2;
			}
			
			mLpRow = new TableRow.LayoutParams(cardDim, cardDim, 0);
			mLpRow.setMargins(padding, padding, padding, padding);
			
			// set width of header bar overlay image
			if (mHeaderImage != null) {
				// Stretches the left bar overlay to the header image's measured width.
				final int header_w = mHeaderImage.getWidth();
				final LinearLayout barOverlay = (LinearLayout)findViewById(R.id.left_bar); 
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) barOverlay.getLayoutParams();
				lp.width = header_w;
				barOverlay.setLayoutParams(lp);
			}
			
			// Runs before mIsGameStarted is set, so this first step builds the rows instead of
			// reading rows that do not exist yet.
			nextLessonStep();
			mIsGameStarted = true;
		}
	}

	protected void nextLessonStep() {
		// Both flags are reset so that state from the previous step's clicks cannot carry over.
		mIsFailureDetected = false;
		mWillGotoNextStep = false;
		
		// reset card table (remove any animation I might have used)
		int idx = 0;
		// poll gives null on an empty queue, which ends the game in the else branch.
		mCurrentCardIdx = mCardQueue.poll(); 
		if (mCurrentCardIdx != null) {
			mCurrentCard = mLesson.getCard(mCurrentCardIdx);
			// The grid reads six entries from this list, one per slot, so it must hold at least
			// six.
			final List<Integer> cards = mLesson.getRandomCards(6, mCurrentCardIdx);
			if (!mIsGameStarted)
				mCardTable.removeAllViews();
			
			// Row and column counts swap with mPortraitTable, giving six images in either
			// orientation, filled in the same idx order.
			for (int j = 0; j < (mPortraitTable ? 3 : 2); j++) {
				TableRow row;
				if (!mIsGameStarted) {
					row = new TableRow(this);
					row.setGravity(Gravity.CENTER);
					row.setLayoutParams(mLpTbl);
					mCardTable.addView(row);
				} else {
					row = (TableRow) mCardTable.getChildAt(j);
				}
				
				for (int i = 0; i < (mPortraitTable ? 2 : 3); i++) {
					final ImageView img;
					if (!mIsGameStarted) {
						img = new ImageView(this);
						img.setLayoutParams(mLpRow);
	
						img.setBackgroundResource(R.drawable.card_border);
						img.setScaleType(ImageView.ScaleType.CENTER_CROP);
						img.setOnClickListener(mClickListener);
						row.addView(img);
					} else {
						// After the previous step, reused images are unclickable and may still
						// show an animation, so both are undone here.
						img = (ImageView) row.getChildAt(i);
						img.setClickable(true);
						img.clearAnimation();
					}
					
					final Card card = mLesson.getCard(cards.get(idx));
					// The card id in the tag is what the click listener and showCorrectCard
					// compare with mCurrentCard.id.
					img.setTag(card.id);
					// The picture is an asset path; if it cannot be opened, a placeholder image is
					// shown and the step goes on.
					try (InputStream in = this.mAM.open(card.picture)) {
						BitmapDrawable lesson_img = new BitmapDrawable(getResources(), in);
						img.setImageDrawable(lesson_img);
					} catch (IOException e) {
						img.setImageResource(R.drawable.missing_square);
					}
					idx++;
				}
			}
			
			mCardTable.invalidate();
			
			if (mIdentifyMode) {
				mWordLabel.setText(mCurrentCard.name_cs);
				mTranscriptLabel.setText("");
			} else {
				// The split is made at the first '['; for example, "cat [kat]" gives the word
				// "cat" and the rest "kat]". That rest loses its last character and gets its
				// brackets back as "[kat]". With no '[' the transcript is empty.
				String [] words = mCurrentCard.name_en.split("\\[", 2);
				mWordLabel.setText(words.length > 0	? words[0].trim() : "");
				mTranscriptLabel.setText(words.length > 1 ? '[' + words[1].substring(0, words[1].length()-1) + ']' : "");
			}
			if (mTotalStepsPassed == 0) {
				playInvitationMessageAndSound(mIdentifyMode ? mCurrentCard.sound_cs : mCurrentCard.sound_en);
			} else {
				playSound(mIdentifyMode ? mCurrentCard.sound_cs : mCurrentCard.sound_en);
			}
		} else {
			final Intent i = new Intent(this, ScoreActivity.class);
			// Cards divided by steps taken; for example, 10 cards done in 13 steps gives about
			// 0.77, and the value is 1.0 when no card was repeated.
			final double failure_ratio = (double)mLesson.getCardCount() / mTotalStepsPassed;
			i.putExtra(ScoreActivity.FAILURE_RATIO, failure_ratio);
			i.putExtra(ScoreActivity.GAME_TYPE, GameActivity.class);
			i.putExtra(MainMenuActivity.LESSON_IDX, mCurrentLessonIdx);
			startActivity(i);
		}
	}

	/**
	 * Plays the invitation resource and chains the card sound from its completion listener; reset
	 * first puts the player back to a state that accepts a new data source.
	 */
	private void playInvitationMessageAndSound(final String filename) {
		mMediaPlayer.reset();
		try (AssetFileDescriptor snd_fd = getResources().openRawResourceFd(R.raw.invitation_identify)) {
			mMediaPlayer.setDataSource(snd_fd.getFileDescriptor(), snd_fd.getStartOffset(), snd_fd.getLength());
			mMediaPlayer.prepare();
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					playSound(filename);
				}
			});
			mMediaPlayer.start();
		} catch (IOException e) {
			// invitation not playable, play the card sound directly
			playSound(filename);
		}
	}

	private void playSound(final String filename) {
		// Clearing the listener stops a chained card sound from restarting itself on completion;
		// an asset that fails to open or prepare leaves the step silent.
		mMediaPlayer.setOnCompletionListener(null);
		mMediaPlayer.reset();
		try (AssetFileDescriptor snd_fd = getAssets().openFd(filename)) {
			mMediaPlayer.setDataSource(snd_fd.getFileDescriptor(), snd_fd.getStartOffset(), snd_fd.getLength());
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (IOException e) {}
	}
	
	@Override
	protected void onStop() {
		// The player is freed whenever the activity stops, and onResume makes a new one.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// The pool is null when onCreate redirected to the main menu.
		if (mSoundPool != null)
			mSoundPool.release();
		super.onDestroy();
	}
	
	private void initProgressMeter() {
		final float meterWidth = mProgressMeter.getWidth();
		final float iconWidth = mProgressMeter.getDrawable().getIntrinsicWidth();
		// The meter width minus two icon widths is split into one step per card, and the step is
		// stored in the view's tag; for example, width 500, icon 40 and 10 cards give (500-80)/10
		// = 42 pixels.
		final int step = (int)((meterWidth - iconWidth - iconWidth) / (mLesson.getCardCount()));
		mProgressMeter.setPadding(0, 0, 0, 4);
		mProgressMeter.setTag(step);
	}

	private void moveProgressMeter() {
		// Shifts the icon right by one step read from the tag, so this must not run before
		// initProgressMeter.
		final int curr = mProgressMeter.getPaddingLeft();
		mProgressMeter.setPadding(
				curr + (Integer)mProgressMeter.getTag(), 0, 0, 4);
		mProgressMeter.invalidate();
	}

	@Override
	public void onAnimationStart(final Animation animation) {
	}

	@Override
	public void onAnimationEnd(final Animation animation) {
		// Only the correct-click animation and showCorrectCard's reveal have this listener;
		// nextLessonStep clears the flag again.
		if (mWillGotoNextStep) {
			mTotalStepsPassed++;
			nextLessonStep();
		}
	}

	@Override
	public void onAnimationRepeat(final Animation animation) {
	}
	
	
	
	/**
	 * Reveals the answer without a click: every card is disabled, the matching card plays
	 * show_correct, whose end advances the step, and the other cards play clicked_wrong.
	 */
	private void showCorrectCard() {
		final Animation anim_wrong = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.clicked_wrong);

		final Animation anim_correct = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show_correct);
		anim_correct.setAnimationListener(this);
		
		// lesson step end shall be handled by the anim_correct onAnimationEnd
		mWillGotoNextStep = true;
		
		final int nRows = mCardTable.getChildCount();
		for (int i = 0; i < nRows; i++) {
			final TableRow row = (TableRow) mCardTable.getChildAt(i);
			final int nCols = row.getChildCount();
			for (int j = 0; j < nCols; j++) {
				final ImageView iv = (ImageView) row.getChildAt(j);
				iv.setClickable(false); // player is no more allowed to touch anything.
				
				if (((Integer)iv.getTag()).intValue() == mCurrentCard.id) {
					iv.startAnimation(anim_correct);
				} else {
					iv.startAnimation(anim_wrong);
				}
			}
		}
	}
	
	/**
	 * handle hard key up/down events.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch(keyCode) {
		// Volume keys adjust STREAM_MUSIC, the stream both the SoundPool and the MediaPlayer use;
		// all other keys go to the superclass.
		case KeyEvent.KEYCODE_VOLUME_UP:
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Handle hard BACK key event. Make it to direct user to the GameSelectionActivity.
	 * This is to prevent user from getting out of the game on single BACK button press.
	 */
	@Override
	public void onBackPressed() {
		Intent i = new Intent(this, GameSelectionActivity.class);
		i.putExtra(MainMenuActivity.LESSON_IDX, mCurrentLessonIdx);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	

	/**
	 * Class listening on card clicks 
	 */
	private final class CardOnClickListener implements View.OnClickListener {

		public CardOnClickListener() {
		}

		@Override
		public void onClick(final View v) {
			Animation anim;
			final int id_clicked = ((Integer) v.getTag()).intValue();
			if (id_clicked == mCurrentCard.id) {
				anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.clicked_correct);
				anim.setAnimationListener(GameActivity.this);
				mSoundPool.play(mSounds[SOUND_CORRECT], 1.0f, 1.0f, 1, 0, 1.0f);
				// A correct click after a miss puts the card's index at the end of the queue to be
				// asked again later, while a first-try hit advances the meter instead.
				if (mIsFailureDetected) {
					// player missclicked before finding correct card.
					mCardQueue.add(mCurrentCardIdx);
				} else {
					moveProgressMeter();
				}
				// onAnimationEnd sees this flag when the correct animation finishes and then calls
				// nextLessonStep.
				mWillGotoNextStep = true;
			} else {
				mIsFailureDetected = true;
				// This animation has no listener, so the step stays open and the player may click
				// another card.
				anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.clicked_wrong);
				mSoundPool.play(mSounds[SOUND_FAILED], 1.0f, 1.0f, 1, 0, 1.0f);
			}
			v.startAnimation(anim);
			v.setClickable(false); // a clicked card cannot be clicked again.
		}
	}

	
	/**
	 * Class listening for clicks on the shuttle speaker and replaying
	 * the corresponding lesson card sound. 
	 */
	private final class ReplaySoundClickListener implements View.OnClickListener {
		public ReplaySoundClickListener() {
		}

		@Override
		public void onClick(final View v) {
			// In identify mode every button replays the Czech sound, and the question mark also
			// requeues the card and reveals the answer, ending the step.
			if (mIdentifyMode) {
				playSound(mCurrentCard.sound_cs);
				
				if (R.id.speak_questionmark == v.getId()) {
					// bring back the card to the queue
					mCardQueue.add(mCurrentCardIdx);
					showCorrectCard();
				}
			} else {
				// In translate mode the question mark plays the Czech sound as a hint and counts
				// as a miss, while the other buttons replay the English sound.
				if (R.id.speak_questionmark == v.getId()) {
					playSound(mCurrentCard.sound_cs);
					
					// core lesson logic! player pressed that he doesn't remember.
					// This is counted as a mistake and must be replayed later as well.
					mIsFailureDetected = true;
				} else {
					playSound(mCurrentCard.sound_en);
				}
			}
		}
	}
}
