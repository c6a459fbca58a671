/*
 * Main menu screen that loads the game definition in the background, then lists its lessons with
 * picture, name, star status and a play-sound button, and starts the lesson screen when an
 * unlocked lesson is tapped. LoadGameDefinitionTask parses the XML off the UI thread, then on the
 * UI thread reads optional per-package setup by reflection, decides whether the game is unlocked,
 * restores saved scores and installs the list adapter. If the game stays locked, an IabHelper is
 * set up and its inventory query or a purchase can later unlock every lesson through
 * unlockTheGame. Scores and the unlock flag live in the activity's private preferences, held in a
 * static field so the static score saver can write them.
 */
package cz.dorvaria.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cz.tomhol.iabv3.IabHelper;
import cz.tomhol.iabv3.IabResult;
import cz.tomhol.iabv3.Inventory;
import cz.tomhol.iabv3.Purchase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class MainMenuActivity extends Activity
{
    /**
     * Log tag shared by every log call in this activity and its inner classes.
     */
    private static final String TAG = "IdentifyGame.MainMenuActivity";
    /**
     * Preference keys for scores are this prefix plus the lesson id, e.g. lesson id 7 is stored
     * under "score_7".
     */
    private static final String SCORE_PREFIX = "score_";
    /**
     * Intent extra key carrying the tapped list position to GameSelectionActivity.
     */
    public static final String LESSON_IDX = "lesson_idx";
    public static final String FONT_LONDRINA = "londrinasolid.ttf";    
    public static final String FONT_FREESANS = "freesans.otf";    
    
    /**
     * Chosen from the game definition once loading finishes; decides whether rows show the lesson
     * name or its description.
     */
    private boolean mIdentifyMode;
    private ListView mListView;
    /**
     * Created in onResume and released in onStop, so it exists only while the activity is visible;
     * the speaker buttons rely on that.
     */
    private MediaPlayer mMediaPlayer;
    private AudioManager mAudioManager;

    /**
     * Static so saveScoreIfBetterThanCurrent can reach it without an instance; it is set in
     * onCreate, which must have run before any score is saved.
     */
    private static SharedPreferences mPreferences;
    /**
     * Preference key under which a bought or granted unlock is persisted; the key text is used as
     * it stands.
     */
    private static final String GAME_UNLOCKED = "soundsEnabled";
    /**
     * Product id for the unlock purchase; this default is replaced when a GameSpecificSetup class
     * supplies its own.
     */
    private String mProductGameUnlock = "game_unlock";
    /**
     * True when the regime is FULL, the saved flag is set, or a purchase was found; it guards the
     * listeners against unlocking twice.
     */
    private boolean mGameUnlocked;
    private Typeface mFont = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
       
        // Setup Layout
        setContentView(R.layout.activity_mainmenu);    
        
        // Set volume control
        mAudioManager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );

        // List of objects (lessons) populated once the game definition is loaded
        mListView = (ListView) findViewById(R.id.list_lessons);
        mListView.setOnItemClickListener(new LessonClickListener());
        
        // Hide the advertisement if so configured in the manifest file
        try {
            // Reads the "adverts" boolean from the application's manifest meta-data.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle or key throws here (null lookup or unboxing null) and
            // lands in the catch, which leaves the banner in place.
            boolean showAds = (Boolean) ai.metaData.get("adverts");
            if (!showAds)
            {
                hideBanner();
            }
        } catch (Exception e) {
            // Unable to load flag from manifest - the advertisement is shown by default
        }

        // Retrieve user progress/setting
        mPreferences = getPreferences(MODE_PRIVATE);
        // A stored unlock hides the banner at once, before the definition has loaded.
        boolean gameUnlockedGlobally = mPreferences.getBoolean(GAME_UNLOCKED, false);
        if (gameUnlockedGlobally) 
        {
            // unlocked globally means ads are not shown as well
            hideBanner();
        }

        // Loading runs asynchronously; the adapter and billing are only set up in the task's
        // onPostExecute.
        new LoadGameDefinitionTask().execute();

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        if (mMediaPlayer == null)
        {
            // Audio goes to the music stream, the same stream the volume keys in onKeyDown adjust.
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        
        // Refresh the list
        ListAdapter ad = mListView.getAdapter();
        // The adapter is absent until loading completes; refreshing redraws star icons after a
        // lesson screen may have saved a better score.
        if (ad != null && ad instanceof LessonsListAdapter)
            ((LessonsListAdapter) ad).notifyDataSetChanged();

        mListView.setVisibility(View.VISIBLE);
    }

    /**
     * Offered only for locked lessons; choosing yes starts the in-app purchase.
     */
    public void showUnlockDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.buy_lessons_title);
        alertDialog.setMessage(getString(R.string.buy_lessons));
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                gotoGooglePlay();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), (DialogInterface.OnClickListener) null);
        alertDialog.show();
    }    
    
    public void gotoGooglePlay()
    {
        try {
            // Starts the purchase with request code 0; the result comes back through
            // onActivityResult and then mPurchaseFinishedListener.
            mHelper.launchPurchaseFlow(this, mProductGameUnlock, 0, mPurchaseFinishedListener, "");
        } catch (RuntimeException ex) {
            Log.i(TAG, "Can't purchase on this device: " + ex.getMessage());
            // A RuntimeException from the helper is reported to the player as "cannot buy" instead
            // of crashing.
            showCantUnlockDialog();
        }
    }
    
    public void showCantUnlockDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.error);
        alertDialog.setMessage(getString(R.string.cant_buy));
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cant_buy_ok), (DialogInterface.OnClickListener) null);
        alertDialog.show();
    }    
    
    /**
     * Dismissing this dialog in any way finishes the activity.
     */
    public void showForbiddenDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.error);
        alertDialog.setMessage(getString(R.string.forbidden));
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cant_buy_ok), (DialogInterface.OnClickListener) null);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        alertDialog.show();
    }    

    @Override
    protected void onStop()
    {
        // Releasing the player frees its native resources; onResume builds a new one.
        if (mMediaPlayer != null)
        {
            mMediaPlayer.release();
            mMediaPlayer = null;            
        }
        
        // Hide the list (shown again when onResume is called)
        mListView.setVisibility(View.GONE);
        
        super.onStop();
    }
    
    @Override
    protected void onDestroy()
    {
        // mHelper exists only when the game was locked after loading, so it may still be null
        // here.
        if (mHelper != null)
            mHelper.dispose();
        mHelper = null;
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The helper gets the first chance at every result; only results it does not recognise go
        // to the default handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
    

	/**
	 * Keeps only the best score: the in-memory lesson is updated and persisted under SCORE_PREFIX
	 * plus its id, while an equal or lower score changes nothing; e.g. stored 2, new 3 saves 3,
	 * new 1 is ignored.
	 */
	public static void saveScoreIfBetterThanCurrent(int lesson_idx, int score)
    {
        Lesson l = GameDefinition.getInstance().getLesson(lesson_idx);
        if (score > l.score)
        {
            l.score = score;
            // commit() writes synchronously, so the score is on disk before this returns.
            mPreferences.edit().putInt(SCORE_PREFIX + String.valueOf(l.id), score).commit();
        }
    }
    
    /*
     * Handlers
     * ---------------------------------------------------------------------------------------------------------------- */
    private final class LessonClickListener implements AdapterView.OnItemClickListener
    {
        public void onItemClick(AdapterView< ? > parent, View view, int position, long id)
        {
            // List position is used directly as the lesson index, matching the adapter, which also
            // reads lessons by position.
            if (GameDefinition.getInstance().getLesson(position).locked)
            {
                // Without a billing helper (the game was unlocked or loading has not finished)
                // tapping a locked lesson does nothing.
                if (mHelper != null)
                    showUnlockDialog();
            }
            else
            {
                Intent i = new Intent(MainMenuActivity.this, GameSelectionActivity.class);
                // Passes the position, not the lesson id, to the next screen.
                i.putExtra(LESSON_IDX, position);
                startActivity(i);
            }
        }
    }

    /*
     * Adapters
     * ---------------------------------------------------------------------------------------------------------------- */
    private final class LessonsListAdapter extends BaseAdapter
    {
        private Bitmap mLockedIcon;
        private Bitmap mScore0Icon, mScore1Icon, mScore2Icon, mScore3Icon;
        private LayoutInflater mInflater;
        private Resources mResources;
        private AssetManager mAM;

        /**
         * Status bitmaps are decoded once here and shared by every row instead of being decoded
         * per getView call.
         */
        public LessonsListAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
            mScore0Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_0star);
            mScore1Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_1star);
            mScore2Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_2star);
            mScore3Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_3star);
            mLockedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_locked);
            mResources = context.getResources();
            mAM = context.getAssets();
            
            // load font
            mFont = getFont(context, FONT_LONDRINA);
        }

        public int getCount()
        {
            return GameDefinition.getInstance().getLessonCount();
        }

        public Object getItem(int position)
        {
            return GameDefinition.getInstance().getLesson(position);
        }

        public long getItemId(int position)
        {
            // Row ids are lesson ids, not positions.
            return GameDefinition.getInstance().getLesson(position).id;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // convertView is a View that's being recycled from previous use
            if (convertView == null)
            {
                // Inflated without a parent; the list attaches the row itself when this view is
                // returned.
                convertView = mInflater.inflate(R.layout.li_game, null);

                // Creates a ViewHolder and stores references to the children views
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.lesson_name);
                if (mFont != null)
                    holder.name.setTypeface(mFont);
                holder.image = (ImageView) convertView.findViewById(R.id.lesson_image);
                holder.speaker = (ImageView) convertView.findViewById(R.id.lesson_speak);
                holder.status = (ImageView) convertView.findViewById(R.id.lesson_status);

                // One shared listener serves all rows; it works out which row was tapped from the
                // view hierarchy.
                holder.speaker.setOnClickListener(mOnSpeakerClickListener);
                
                // The tag can be any Object, this just happens to be the ViewHolder
                convertView.setTag(holder);
            }
            else
            {
                // Get the ViewHolder back to get fast access to the child views
                holder = (ViewHolder) convertView.getTag();
            }

            Lesson l = GameDefinition.getInstance().getLesson(position);
            // Locked lessons show the lock icon; otherwise score 0, 1 and 2 pick their matching
            // icon and any other value gets the three-star icon.
            holder.status.setImageBitmap(l.locked ? mLockedIcon : (l.score == 0 ? mScore0Icon : (l.score == 1 ? mScore1Icon : (l.score == 2 ? mScore2Icon : mScore3Icon))));
            // Uppercased with the default locale, in identify mode from the lesson name, otherwise
            // from its description.
            holder.name.setText(mIdentifyMode ? l.name.toUpperCase(Locale.getDefault()) : l.description.toUpperCase(Locale.getDefault()));
            // Try-with-resources closes the asset stream even when decoding fails.
            try (InputStream in = mAM.open(l.picture)) {
                holder.image.setImageDrawable(new BitmapDrawable(mResources, in));
            } catch (IOException ex) {
                // An unreadable picture asset falls back to the placeholder drawable.
                holder.image.setImageResource(R.drawable.missing_square);
            }
            return convertView;
        }

        private View.OnClickListener mOnSpeakerClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The speaker's parent is the row view, from which the list recovers the row's
                // position and so the lesson.
                int position = mListView.getPositionForView((View) v.getParent()); 
                // Reset returns the player to its idle state so a new data source can be set even
                // while a previous sound is playing.
                mMediaPlayer.reset();
                try (AssetFileDescriptor snd_fd = getAssets().openFd(GameDefinition.getInstance().getLesson(position).sound))
                {
                    // Playing through the asset's descriptor with its offset and length reads the
                    // sound directly from the package.
                    mMediaPlayer.setDataSource(snd_fd.getFileDescriptor(), snd_fd.getStartOffset(), snd_fd.getLength());
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                }
                catch (IOException e)
                {
                }
            }            
        };
        
        /**
         * Caches a row's child views in its tag so recycled rows skip findViewById.
         */
        class ViewHolder
        {
            TextView name;
            ImageView image;
            ImageView speaker;
            ImageView status;
        }
    }

    /*
     * Other functions
     * ---------------------------------------------------------------------------------------------------------------- */
    private void hideBanner()
    {
        // The ad view can sit in either of two layouts; each is checked and the ad removed from
        // whichever is present.
        ViewGroup layout = (ViewGroup) findViewById(R.id.LinearLayout1);
        if (layout != null)
            layout.removeView(findViewById(R.id.ad));
        layout = (ViewGroup) findViewById(R.id.FrameLayout1);
        if (layout != null)
            layout.removeView(findViewById(R.id.ad));
    }    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Volume keys always adjust the music stream and show the system volume UI; every other
        // key goes to the default handling.
        boolean handled = false;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                handled = true;
                break;
                
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                handled = true;
                break;
                
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }

        return handled;
    }
    
    /**
     * Loads a typeface from the app's assets by file name, e.g. FONT_LONDRINA.
     */
    protected static Typeface getFont(Context c, String font)
    {
        return Typeface.createFromAsset(c.getAssets(), font);
    }
    
    /**
     * Unlocks for good: persists the flag, unlocks every in-memory lesson, removes the ad and
     * redraws the list so lock icons disappear.
     */
    private void unlockTheGame()
    {
        Log.i(TAG, "Unlocking the game...");
        Toast.makeText(this, getString(R.string.lessons_unlocked), Toast.LENGTH_LONG).show();
        mPreferences.edit().putBoolean(GAME_UNLOCKED, true).commit();
        mGameUnlocked = true;
        for (Lesson l : GameDefinition.getInstance().getLessons())
        {
            l.locked = false;
        }          
        hideBanner(); // hide ad
        ListAdapter ad = mListView.getAdapter();
        if (ad != null && ad instanceof LessonsListAdapter)
            ((LessonsListAdapter) ad).notifyDataSetChanged();
    }    
    
    /**
     * Loads the definition in the background, reports progress to a loading image, then builds the
     * menu on the UI thread.
     */
    class LoadGameDefinitionTask extends AsyncTask<Void, Double, Void>
    {

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        protected void onPreExecute()
        {
            // The list stays hidden while the splash preloader is shown.
            mListView.setVisibility(View.GONE);
        };
        
        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                Log.i(TAG, "Loading game XML");
                // Hands over the raw XML resource and this task; moveProgress below is the task's
                // public hook for reporting load progress.
                GameDefinition.getInstance().loadFromXml(getResources().openRawResource(R.raw.game_definition), this);
                Log.i(TAG, "Game XML loaded OK");
            }
            catch (Exception e)
            {
                // A failed load is only logged; the menu is still built from whatever lessons the
                // definition holds.
                Log.e(TAG, "Cannot load game XML definition!", e);
            }
            return null;
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Void result)
        {
            // The game can be either "unlocked" or "locked" - only FORBIDDEN quits directly
            String base64EncodedPublicKey = "dummy-key";
            GameSpecificSetupBase.GameRegime gameRegime = GameSpecificSetupBase.GameRegime.DEMO;
            try
            {
                // Optional game-specific class looked up by the application's package name; any
                // failure to find, create or cast it keeps the defaults.
                Class<?> cls = Class.forName(getPackageName() + ".GameSpecificSetup");
                GameSpecificSetupBase setup = (GameSpecificSetupBase) cls.newInstance();
                base64EncodedPublicKey = setup.getBase64EncodedPublicKey();
                Log.i(TAG, "Got public key from " + cls.getCanonicalName());
                mProductGameUnlock = setup.getGameUnlockProductName();
                Log.i(TAG, "Got game-unlock product name: " + mProductGameUnlock);
                gameRegime = setup.getGameRegime();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Cannot find valid \"GameSpecificSetup\" class: " + e.getMessage() + ". Using default values.");
            }
            
            // A FORBIDDEN regime shows the dialog whose dismissal finishes the activity.
            if (gameRegime == GameSpecificSetupBase.GameRegime.FORBIDDEN)
            {
                Log.w(TAG, "Game Regime is FORBIDDEN! Quitting");
                showForbiddenDialog();
            }
                
            mIdentifyMode = GameDefinition.getInstance().isIdentifyMode();
            // FULL regime or a saved unlock both count as unlocked; otherwise lessons keep the
            // locked state from the definition.
            mGameUnlocked = (gameRegime == GameSpecificSetupBase.GameRegime.FULL) || mPreferences.getBoolean(GAME_UNLOCKED, false);
            Log.i(TAG, "Game is " + (mGameUnlocked ? "UNLOCKED" : "LOCKED"));
            for (Lesson l : GameDefinition.getInstance().getLessons())
            {
                // Restores each lesson's saved best score, 0 when none is stored.
                l.score = mPreferences.getInt(SCORE_PREFIX + String.valueOf(l.id), 0);
                if (mGameUnlocked)
                    l.locked = false;
            }
            
            findViewById(R.id.header).setVisibility(View.VISIBLE); // show title
            ((ViewSwitcher)findViewById(R.id.splash_switcher)).showNext(); // hide splash preloader
            // Created only now, because its counts and rows read the freshly loaded definition.
            mListView.setAdapter(new LessonsListAdapter(MainMenuActivity.this)); // fill with content
            mListView.setVisibility(View.VISIBLE); // show the list

            // Billing is set up only while the game is locked; mHelper stays null otherwise, which
            // also disables the unlock dialog.
            if (!mGameUnlocked)
            {
                // Uses the key from the setup class when one was found.
                mHelper = new IabHelper(MainMenuActivity.this, base64EncodedPublicKey);
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result)
                    {
                        if (!result.isSuccess())
                        {
                            // Oh noes, there was a problem.
                            Log.d(TAG, "Problem setting up IAB: " + result);
                        }
        
                        // Get an inventory of stuff we own.
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    }
                });
            }
        }

        /**
         * Report progress to the loading progress bar
         */
        public void moveProgress(double progress)
        {
            // publishProgress delivers the value to onProgressUpdate on the UI thread, so the
            // loader may call this from the background thread.
            publishProgress(progress);
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onProgressUpdate(java.lang.Object[])
         */
        @Override
        protected void onProgressUpdate(Double... values)
        {
            ((ImageView) findViewById(R.id.loading_progress)).setImageLevel((int)values[0].doubleValue() * 100);
        }
    }    
    
    
    /** In-App Billing members below */
    // IabUtil Helper
    IabHelper mHelper = null;
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            // Failed or cancelled purchases are only logged; lessons stay locked.
            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                return;
            } else {
                Log.i(TAG, "Purchase completed");
                Log.i(TAG, "Item purchased is: " + purchase.getSku());
                // Unlocks only for the configured product and only once.
                if (!mGameUnlocked && purchase.getSku().equals(mProductGameUnlock)) {
                    // bought the premium upgrade!
                    unlockTheGame();
                }
            }
        }
    };
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after billing setup; a previously bought unlock found in the inventory unlocks the
        // game without a new purchase.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            // Query failures are only logged; the game stays locked and can still be bought.
            if (result.isFailure()) {
                Log.d(TAG, "Error querying inventory: " + result);
            } else {
                // Do we have the premium upgrade?
                if (!mGameUnlocked && inventory.hasPurchase(mProductGameUnlock)) {
                    unlockTheGame();
                }
            }
        }
    };
}
