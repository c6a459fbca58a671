package cz.dorvaria.game;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.content.pm.ActivityInfo;

/**
 * Base class for Simple Game activity, and similar stuff (listing, pronounce,
 * pexeso etc.)
 * 
 */
public abstract class BaseAbstractActivity extends Activity {
	public static final String FONT_LONDRINA = "londrinasolid.ttf";
	public static final String FONT_AMATIC = "amatic.ttf";
	public static final String FONT_FREESANS = "freesans.otf";

	protected boolean mIsGameStarted = false;

	/** name of lesson */
	protected TextView mLessonName;
	protected ImageView mHeaderImage;

	protected Typeface mFontLondrina = null;
	protected Typeface mFontAmatic = null;

	/**
	 * Load a typeface from the assets
	 */
	protected static Typeface getFont(Context context,
			String file) {
		return Typeface.createFromAsset(
				context.getAssets(), file);
	}

	/** Lock the screen in its current orientation (portrait or landscape) */
	protected void forceKeepScreenOrientation() {
		int ori = getResources().getConfiguration().orientation;
		if (ori == Configuration.ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	/** Must be called AFTER onResume() (when view is loaded!) */
	protected void fixLessonNamePosition() {
		fixLessonNamePosition(false);
	}
	
	/** Must be called AFTER onResume() (when view is loaded!) */
	protected void fixLessonNamePosition(boolean fix_only_portrait_mode) {
		int w = mHeaderImage.getWidth();
		
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mLessonName
				.getLayoutParams();

		int ori = getResources().getConfiguration().orientation;
		if (ori == Configuration.ORIENTATION_PORTRAIT) {
			lp.topMargin = w * 208 / 1000;
		} else if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			lp.width = w;
		}

		if (fix_only_portrait_mode==false || ori == Configuration.ORIENTATION_PORTRAIT)  {
			mLessonName.setLayoutParams(lp);
		}
	}

}
