package cz.dorvaria.game;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.ImageView;
import com.solvira.game.childrencards.pl.R;

import java.io.InputStream;

/**
 * Base class for Simple Game activity, and similar stuff (listing, pronounce,
 * pexeso etc.)
 * 
 */
public abstract class GameAbstractActivity extends BaseAbstractActivity {

	protected DisplayMetrics mDisplayMetrics;

	protected AssetManager mAM;

	protected SerialSoundPlayer mSoundPlayer;

	// contains definition for this game
	protected GameDefinition mGameDef;

	private AudioManager mAudioManager;

	/**
	 * Load fonts and settings common to all game activities. Load view common
	 * to all game activities
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mAM = getAssets();

		mFontAmatic = getFont(this, FONT_AMATIC);
		mFontLondrina = getFont(this, FONT_LONDRINA);

		mSoundPlayer = new SerialSoundPlayer(mAM);

		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		mGameDef = GameDefinition.getInstance();
	}

	/**
	 * Find the header image view and recreate the sound player if it was
	 * released in onStop()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		mHeaderImage = (ImageView) findViewById(R.id.header_image);

		if (mSoundPlayer == null) {
			mSoundPlayer = new SerialSoundPlayer(mAM);
		}

	}

	@Override
	protected void onStop() {
		if (mSoundPlayer != null) {
			mSoundPlayer.release();
			mSoundPlayer = null;
		}
		super.onStop();
	}

	protected void setImageToView(ImageView set_to, String set_image_name) {
		try (InputStream in = mAM.open(set_image_name)) {
			BitmapDrawable d = new BitmapDrawable(
					getResources(), in);
			
			d.setTargetDensity(mDisplayMetrics);

			
			d.setFilterBitmap(true);
			
			set_to.setImageDrawable(d);
		} catch (Exception e2) {
			// placeholder image instead...
			set_to.setImageResource(R.drawable.missing_square);
		}
	}


	/**
	 * Accept volume up/down keys to set the music volume.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			return true;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			return true;

		default:
			return super.onKeyDown(keyCode, event);
		}
	}


}
