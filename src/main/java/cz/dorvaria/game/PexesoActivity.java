/*
 * Runs a memory game over the cards of the lesson chosen by index in the starting intent. Once the
 * window has focus, the table is sized and filled with ten shuffled pairs, face down. Clicks go
 * through CardOnClickListener, which tracks up to two uncovered cards and plays their sounds.
 * flipCard animates each turn and blocks clicks until the activity's own onAnimationEnd runs,
 * which fades out matched pairs and opens the score screen with the try count once all twenty
 * cards are gone.
 */
package cz.dorvaria.game;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Pexeso (paměťová hra) nad kartičkami zvolené lekce.
 */

public class PexesoActivity extends GameAbstractActivity implements Animation.AnimationListener {

	public static final String TAG = "PexesoActivity";
	
	private Lesson mLesson;	
	private TextView mNrTriesLabel;
	private ImageView mUncoveredCard1;
	private ImageView mUncoveredCard2;
	private TableLayout mCardTable;
	private TableLayout.LayoutParams mLpTbl;
	private TableRow.LayoutParams mLpRow;
	private int mCurrentLessonIdx;
	private int mNrTries;
	private int mNrRemovedCards;
	/**
	 * Chooses the Czech sound when uncovering a card and the English one otherwise; a matched pair
	 * plays Czech in either mode.
	 */
	private boolean mIdentifyMode;
	/**
	 * Set by the listener when the second card matches the first, then read and cleared in
	 * onAnimationEnd once that flip finishes.
	 */
	public boolean mRemoveCards;
	/**
	 * Portrait means 5 rows of 4 cells, landscape 4 rows of 5; set in onWindowFocusChanged before
	 * startNewGame reads it.
	 */
	private boolean mPortraitTable;
	
	
	/**
	 * Pro vstupy na kliknutí na kartičky tabulky.
	 */
	
	private final class CardOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) 
		{
			ImageView img = (ImageView) v;
			
			// Clicks during a flip or fade are ignored; flipCard clears this flag and
			// onAnimationEnd sets it again.
			if (!mListenersEnabled)
				return;

			
			Card card = (Card)img.getTag();
			
			mSoundPlayer.stopPlayingIfCan();
			if (mUncoveredCard1 == null)
			{
				mUncoveredCard1 = img;
				flipCard(img);
				mSoundPlayer.enqueueSoundWhichCanBeInterrupted(mIdentifyMode ? card.sound_cs : card.sound_en);
			}
			else if ((mUncoveredCard1 == img) && (mUncoveredCard2 == null))
			{
				// Tapping the lone uncovered card again only replays its sound without flipping.
				mSoundPlayer.enqueueSoundWhichCanBeInterrupted(mIdentifyMode ? card.sound_cs : card.sound_en);
			}
			else if ((mUncoveredCard1 != img) && (mUncoveredCard2 == null))
			{
				mUncoveredCard2 = img;
				flipCard(img);
				// A pair is recognised by both views holding the same Card reference as tag.
				if (card == mUncoveredCard1.getTag())
				{
					mSoundPlayer.enqueueSoundWhichCanBeInterrupted(card.sound_cs);
					mRemoveCards = true;
				}
				else
					mSoundPlayer.enqueueSoundWhichCanBeInterrupted(mIdentifyMode ? card.sound_cs : card.sound_en);
				// Counts one try per second uncovered card, so each pair attempt adds exactly one.
				mNrTriesLabel.setText(String.valueOf(++mNrTries));
			}
			else
			{
				// Reached with two non-matching cards face up: both are turned back without
				// animation and the clicked card starts a new attempt.
				mUncoveredCard1.setImageResource(R.drawable.pexeso_back);
				mUncoveredCard2.setImageResource(R.drawable.pexeso_back);
				mUncoveredCard1 = img;
				mUncoveredCard2 = null;
				flipCard(img);
				mSoundPlayer.enqueueSoundWhichCanBeInterrupted(mIdentifyMode ? card.sound_cs : card.sound_en);				
			}
		}
	}
	
	private View.OnClickListener mClickListener = new CardOnClickListener();
	private boolean mListenersEnabled = true;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With no lessons loaded, the user is sent to the main menu and all setup below is
		// skipped, so the views and lesson stay null.
		if (mGameDef.getLessonCount() == 0)
		{
			Log.w(TAG, "Application was killed while inactive, restarting the app from scratch!");
			Intent i = new Intent(PexesoActivity.this, MainMenuActivity.class);
	        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(i);					
		}
		else
		{
			setContentView(R.layout.activity_pexeso);
			
			forceKeepScreenOrientation();
	
			mIdentifyMode = mGameDef.isIdentifyMode();
			mNrTriesLabel = (TextView) findViewById(R.id.nr_tries);
			mNrTriesLabel.setTypeface(mFontLondrina);
			mNrTriesLabel.setText("0");
	
			mCardTable = (TableLayout) findViewById(R.id.tbl_cards);
			mLpTbl = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 0.0f);
			
			// Defaults to 0 when the extra is absent; the same index is passed on to the score and
			// selection screens.
			mCurrentLessonIdx = getIntent().getIntExtra(MainMenuActivity.LESSON_IDX, 0);
			
			mLesson = mGameDef.getLesson(mCurrentLessonIdx);		
			mLessonName = (TextView) findViewById(R.id.lesson_name);
			if (mLessonName != null)
			{
				mLessonName.setTypeface(mFontAmatic); 
				mLessonName.setText(mLesson.name);
			}
	
			mSoundPlayer.playRawFile(getResources().openRawResourceFd(R.raw.invitation_pexeso));		
			
			// The board is built later in onWindowFocusChanged, because the table's size is only
			// known after layout.
			mIsGameStarted = false;
		}
	}
	
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		// Acts only on the first gain of focus, so later focus changes keep the dealt board.
		if (hasFocus && !mIsGameStarted)
		{
			fixLessonNamePosition();
			
			int tableWidth = mCardTable.getWidth();
			int tableHeight = mCardTable.getHeight();
			
			int cellSize;
			int spaceSize;
			
			mPortraitTable = tableHeight > tableWidth;
			
			if (mPortraitTable)
			{
				// When a portrait table is narrower than 4:5, the width bounds the cells: 4 cells
				// with a margin on each side make 8 spaces. E.g. 800×1200 gives 4000 < 4800, space
				// 800/133 = 6, cell (800-48)/4 = 188; otherwise the height bounds 5 cells with 10
				// spaces.
				if (tableWidth * 5 < tableHeight * 4)
				{
					spaceSize = tableWidth / 133;
					cellSize = (tableWidth - 8 * spaceSize) / 4;
				}
				else
				{
					spaceSize = tableHeight / 200;
					cellSize = (tableHeight - 10 * spaceSize) / 5;
				}
			}
			else
			{
				// Landscape mirrors this: width 1200 and height 800 give 4800 ≥ 4000, so space is
				// 800/133 = 6 and cell is (800-48)/4 = 188 across 4 rows.
				if (tableWidth * 4 < tableHeight * 5)
				{
					spaceSize = tableWidth / 200;
					cellSize = (tableWidth - 10 * spaceSize) / 5;
				}
				else
				{
					spaceSize = tableHeight / 133;
					cellSize = (tableHeight - 8 * spaceSize) / 4;
				}			
			}
			
			// Shared by every card view, so all cells are square with equal margins.
			mLpRow = new TableRow.LayoutParams(cellSize, cellSize, 0.0f);
			mLpRow.setMargins(spaceSize, spaceSize, spaceSize, spaceSize);			
			
			startNewGame();
			mIsGameStarted = true;
		}		
	}
	

	protected void startNewGame()
	{
		LinkedList<Integer> cards = new LinkedList<Integer>();
		int i;
		
		for (i = 0; i < mLesson.getCardCount(); i++)
			cards.add(i);
		
		// The lesson needs at least 10 cards, or subList throws.
		Collections.shuffle(cards);
		
		List<Integer> pexeso = cards.subList(0, 10);
		
		// Adding through the sublist inserts into the backing list, so pexeso becomes 20 indices,
		// each present twice; copying first avoids iterating the sublist while it grows.
		pexeso.addAll(new LinkedList<Integer>(pexeso));
		
		Collections.shuffle(pexeso);
		
		// The first deal creates rows and views; later deals reuse them, make them clickable again
		// and clear the leftover fade-out.
		if (!mIsGameStarted)
			mCardTable.removeAllViews();
		
		for (int row = 0; row < (mPortraitTable ? 5 : 4); row++)
		{
			TableRow tr;
			if (!mIsGameStarted)
			{
				tr = new TableRow(this);
				tr.setGravity(Gravity.CENTER);
				tr.setLayoutParams(mLpTbl);
				mCardTable.addView(tr);
			}
			else
			{
				tr = (TableRow)mCardTable.getChildAt(row);
			}
			
			for (i = 0; i < (mPortraitTable ? 4 : 5); i++)
			{
				ImageView img;
				Card card;
				if (!mIsGameStarted)
				{
					img = new ImageView(this);
					img.setLayoutParams(mLpRow);
					img.setBackgroundResource(R.drawable.card_border);
					img.setScaleType(ImageView.ScaleType.CENTER_CROP);
					img.setOnClickListener(mClickListener);
					tr.addView(img);
				}
				else
				{
					img = (ImageView)tr.getChildAt(i);
					img.setClickable(true);
					img.clearAnimation();
				}
				
				// Row-major index into the 20 shuffled entries; e.g. landscape row 2, cell 3 reads
				// index 5*2+3 = 13.
				card = mLesson.getCard(pexeso.get((mPortraitTable?4:5) * row + i));
				img.setTag(card);
				img.setImageResource(R.drawable.pexeso_back);
			}
		}
		
		mCardTable.invalidate();

		mUncoveredCard1 = mUncoveredCard2 = null;
	}
	

	/**
	 * Turns the card edge-on over 200 ms, swaps in its picture, then turns it back over another
	 * 200 ms; only that second half reports to the activity's onAnimationEnd.
	 */
	private void flipCard(final ImageView v) {
		
	    mListenersEnabled = false;
	    
	    final float centerX = v.getWidth() / 2;
	    final float centerY = v.getHeight() / 2;

	    Rotate3dAnimation a = new Rotate3dAnimation(0, 90, centerX, centerY, 0, false);
	    a.setDuration(200);
	    a.setInterpolator(new AccelerateInterpolator());
	    
	    a.setAnimationListener(new Animation.AnimationListener() {
			@Override	public void onAnimationStart(Animation animation) { }
			@Override	public void onAnimationRepeat(Animation animation) { }

			@Override
			public void onAnimationEnd(Animation animation) {
				Card card = (Card)v.getTag();
				setImageToView(v, card.picture);
				Rotate3dAnimation a = new Rotate3dAnimation(-90, 0, centerX, centerY, 0, false);
			    a.setDuration(200);
			    a.setInterpolator(new DecelerateInterpolator());
			    a.setAnimationListener(PexesoActivity.this);
			    v.startAnimation(a);				
			}
	    	
	    });
	    
	    v.startAnimation(a);
	}		

	
	/**
	 * Volá se po animacích.
	 */
	
	@Override
	public void onAnimationEnd(Animation animation) {
		
		// After a matching flip, both cards become unclickable and fade out; the fade reports back
		// here and takes the other branch.
		if (mRemoveCards)
		{
			Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pexeso_fadeout);
			a.setAnimationListener(this);
			
			mUncoveredCard1.setClickable(false);
			mUncoveredCard2.setClickable(false);
			mUncoveredCard1.startAnimation(a);
			mUncoveredCard2.startAnimation(a);
	
			mRemoveCards = false;
			// Clearing the selection lets the next click start a fresh attempt.
			mUncoveredCard1 = mUncoveredCard2 = null;
			mNrRemovedCards += 2;
		}
		else
		{
			// Twenty removed cards means all ten pairs are gone; clicks are re-enabled whenever no
			// removal is pending.
			if (mNrRemovedCards >= 20)
			{
				Intent intent = new Intent(this, ScoreActivity.class);
				intent.putExtra(ScoreActivity.NR_TURNS, mNrTries);
				intent.putExtra(ScoreActivity.GAME_TYPE, PexesoActivity.class);
				intent.putExtra(MainMenuActivity.LESSON_IDX, mCurrentLessonIdx);
				startActivity(intent);
			}
			mListenersEnabled = true;
		}		
	}


	@Override
	public void onAnimationRepeat(Animation animation) {		
	}


	@Override
	public void onAnimationStart(Animation animation) {		
	}


	@Override
	public void onBackPressed() {
		// Back returns to game selection for the same lesson instead of using the default back
		// handling.
		Intent i = new Intent(PexesoActivity.this, GameSelectionActivity.class);
		i.putExtra(MainMenuActivity.LESSON_IDX, mCurrentLessonIdx);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);					
	}
}
