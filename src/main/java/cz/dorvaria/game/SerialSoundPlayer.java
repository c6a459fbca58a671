/*
 * Plays asset sounds one at a time through a single reused MediaPlayer and queues requests that
 * arrive while a sound is playing. The class is its own completion listener: onCompletion takes
 * the next SndDef from the queue and starts it, or, when the queue is empty, clears the playing
 * flags and forwards to the external listener. Each queued entry carries two flags: skippable
 * entries are dropped from the queue when a newer skippable sound is enqueued, and the
 * interruptible flag decides whether stopPlayingIfCan may cut the current sound. A load failure
 * posts a completion on the main looper so the queue keeps moving.
 */
package cz.dorvaria.game;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

/**
 * Serializuje prehravani buffrovanych zvuku a dokaze jejich prehravani "zfrontovat", tj. prehrat okamzite
 * pred zvuky, co maji cekat nebo cekat s prehranim zvuku, co maji jit pred jinymi.
 * V ostatnich pripadech pushne na konec fronty.
 */
public class SerialSoundPlayer
	implements MediaPlayer.OnCompletionListener
{
	public final static String TAG = "SerialSoundPlayer";
	
	/**
	 * True only while the current sound was started as interruptible, or through
	 * playImmediatelyOrNever or playRawFile; stopPlayingIfCan reads it.
	 */
	private boolean mCanInterruptCurrentPlaying = false;

	private MediaPlayer mMediaPlayer;
	private MediaPlayer.OnCompletionListener mOnCompletionListener = null;
	private java.util.LinkedList<SndDef> mQueue;
	/**
	 * Decides whether a new request plays at once or is queued; it is cleared only by an empty
	 * queue in onCompletion or by forceStopPlaying.
	 */
	private boolean mIsPlaying;
	private AssetManager mAM;

	/**
	 * Milliseconds the calling thread sleeps when startPlaying is asked to wait for buffering.
	 */
	private static final int BUFFERING_TIME = 500;
	
	public SerialSoundPlayer(final AssetManager am)
	{
		mAM = am;
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Sends every end of playback back into onCompletion, which drives the queue.
		mMediaPlayer.setOnCompletionListener(this);
		mQueue = new java.util.LinkedList<SndDef>();
		mIsPlaying = false;
	}
	
	/**
	 * Skippable: if this sound is still waiting in the queue, a later skippable request removes
	 * it; once it is playing, it cannot be interrupted.
	 */
	public void enqueueSoundWhichCanBeSkipped(final String soundfile)
	{
		enqueueSound(soundfile, true, false);
	}
	
	/**
	 * Both skippable while queued and stoppable by stopPlayingIfCan while playing.
	 */
	public void enqueueSoundWhichCanBeInterrupted(final String soundfile)
	{
		enqueueSound(soundfile, true, true);
	}
	
	/**
	 * Carries neither flag, so it waits for its turn and only forceStopPlaying can cut it.
	 */
	public void enqueueSound(final String soundfile)
	{
		enqueueSound(soundfile, false, false);
	}

	public void stopPlayingIfCan()
	{
		if(mIsPlaying && mCanInterruptCurrentPlaying)
		{
			forceStopPlaying();
		}
	}
	
	/**
	 * The request is dropped when anything is playing and is never queued; the buffering pause
	 * blocks the caller for about BUFFERING_TIME.
	 */
	public void playImmediatelyOrNever(final String soundfile)
	{
		if(!mIsPlaying)
		{
			mCanInterruptCurrentPlaying = true;
			startPlaying(soundfile, true);
			Log.d(TAG, "play now-or-never: " + soundfile);
		}
	}
	
	/**
	 * Also empties the queue; the external listener is not called from this method.
	 */
	public void forceStopPlaying()
	{
		mCanInterruptCurrentPlaying = false;
		mIsPlaying = false;
		mQueue.clear();
		mMediaPlayer.reset(); // abort current playing
		Log.d(TAG, "interrupted current playing");
	}
	
	private void enqueueSound(final String soundfile, final boolean may_be_overriden, final boolean may_be_interrupted)
	{
		// pokud teď nic nehraje, rovnou prehrat
		if(!mIsPlaying)
		{
			// A direct start overwrites any earlier interruptible state, so the flag always
			// belongs to the sound actually playing.
			mCanInterruptCurrentPlaying = may_be_interrupted;
			startPlaying(soundfile, false);
			Log.d(TAG, "play direct (override:"+may_be_overriden+", interrupt:"+may_be_interrupted+"): "
				+ soundfile);
		}
		else
		{
			Log.d(TAG, "enqueueing (override:"+may_be_overriden+", interrupt:"+may_be_interrupted+"): "+ soundfile);
			Log.v(TAG, "current queue: " + mQueue);

			if(may_be_overriden)
			{
				// smazat z fronty vsechno, co je mozno prebit
				int i = 0;
				// Scans for the first skippable entry and stops there.
				int pos_which_can_be_overriden = -1;
				for(final SndDef def : mQueue)
				{
					if(def.may_be_overriden)
					{
						pos_which_can_be_overriden = i;
						break;
					}
					else
						i++;
				}

				if(pos_which_can_be_overriden > -1)
				{
					// ze zbytku fronty odebrat jen to, co je mozno prebit
					Log.v(TAG, "find override point at index: " + pos_which_can_be_overriden);
					// From that index, every skippable entry is removed and fixed ones stay. For
					// example, the queue [A, B(o), C, D(o)] gives index 1 and leaves [A, C]; the
					// new sound then makes [A, C, new].
					for(final java.util.Iterator<SndDef> it = mQueue.listIterator(pos_which_can_be_overriden); it.hasNext();)
						if(it.next().may_be_overriden)
							it.remove();
				}
			}
			
			// The new entry is appended whether or not it is skippable.
			mQueue.add(new SndDef(soundfile, may_be_overriden, may_be_interrupted));
			Log.v(TAG, "final queue: " + mQueue);
		}
	}
	
	/**
	 * Plays a caller-supplied descriptor at once, neither using nor clearing the queue, and closes
	 * the descriptor afterwards; the sound is marked interruptible.
	 */
	public void playRawFile(final AssetFileDescriptor snd_fd)
	{
		try(snd_fd)
		{
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(snd_fd.getFileDescriptor(), snd_fd.getStartOffset(), snd_fd.getLength());
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mIsPlaying = true;
			mCanInterruptCurrentPlaying = true;
		}
		catch(final IOException ioe)
		{
			// A failed load still advances the queue through the posted completion.
			notifyOnCompletionListenetAsync();
		}
	}
	
	
	private void startPlaying(final String soundfile, final boolean waitForBuffering)
	{
		// Resetting first lets the single player accept a new data source whatever state it was
		// in.
		mMediaPlayer.reset();
		try(final AssetFileDescriptor snd_fd = mAM.openFd(soundfile))
		{
			mMediaPlayer.setDataSource(snd_fd.getFileDescriptor(), snd_fd.getStartOffset(), snd_fd.getLength());
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			// Starting, pausing, sleeping and starting again gives the player time to buffer
			// before continuous playback, at the cost of blocking the calling thread.
			if(waitForBuffering)
			{
				// hack pro first-time asynchronous play, kdy neni ihned zbufferovano velke audio
				// a okamzite zapnuty playback se rozbije na zacatku
				mMediaPlayer.pause();
				try{Thread.sleep(BUFFERING_TIME);} catch(InterruptedException ie){}
				mMediaPlayer.start();
			}
			// Set only after a successful start; on failure, mIsPlaying keeps its previous value.
			mIsPlaying = true;
		}
		catch(final IOException ioe)
		{
			// odpalit pro jistotu callback final->next
			notifyOnCompletionListenetAsync();
		}
	}


	/**
	 * Posting instead of calling onCompletion directly handles a run of unloadable files one
	 * message at a time on the main thread, rather than through nested startPlaying calls.
	 */
	private void notifyOnCompletionListenetAsync()
	{
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				onCompletion(mMediaPlayer);
			}
		});
	}
	
	@Override
	public void onCompletion(final MediaPlayer mp)
	{
		// After release the player is null, so late or posted completions do nothing.
		if(mMediaPlayer != null && mp != null)
		{
			final SndDef next = mQueue.poll();
			// pokud je co prehravat, pokracuj
			if(next != null)
			{
				// The flag comes from the dequeued entry before it starts, matching the
				// direct-start path in enqueueSound.
				mCanInterruptCurrentPlaying = next.may_be_interrupted;
				startPlaying(next.soundfile, false);
			}
			// jinak oznam dokonceni
			else
			{
				mIsPlaying = false;
				mCanInterruptCurrentPlaying = false;
				if(mOnCompletionListener != null)
					mOnCompletionListener.onCompletion(mp);
			}
		}
	}

	public void release()
	{
		// Clearing the queue and nulling the player and listener turn any pending posted
		// completion into a no-op.
		mQueue.clear();
		if(mMediaPlayer!=null)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
			mOnCompletionListener = null;
		}
	}
	
	public void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener)
	{
		mOnCompletionListener = listener;
	}
	
	/**
	 * Picked at random from snd/game/ by enqueueRandomAdmonish.
	 */
	private static final String[] mAdmonishes = {
		"spatnetoje.mp3",
		"alenetoje.mp3"
	};
	
	/**
	 * Picked at random from snd/game4/ by enqueueRandomG4FixSound and queued as skippable.
	 */
	private static final String[] mFixes = {
		"chyba2_aco2.mp3",
		"chyba2_alekdeje2.mp3",
		"chyba2_aletymusisnajit.mp3",
		"chyba2_hledaspreci2.mp3",
		"chyba2_hledejdal2.mp3",
		"chyba2_kdeje.mp3",
		"chyba2_musisnajit.mp3",
		"chyba2_myhledame2.mp3",
		"chyba2_mypotrebujeme2.mp3",
		"chyba2_nevadialetednajdi2.mp3",
		"chyba2_pokracujanajdi.mp3",
		"chyba2_potrebujesnajit.mp3",
		"chyba2_snazsedalpotrebujeme.mp3",
		"chyba2_zkusmeznovunajit.mp3"
	};
	
	/**
	 * Picked by enqueueRandomG4FindAnotherLetter and queued as interruptible.
	 */
	private static final String[] mAnother = {
		"najdidalsipismeno.mp3",
		"pokracujanajdipismeno.mp3"
	};
	
	private static final String[] mCongratulations =
	{
		"bravo2.mp3",
		"dobraprace.mp3",
		"dobry2.mp3",
		"fantasticky2.mp3",
		"hezky2.mp3",
		"jedemedal2.mp3",
		"jentakdal.mp3",
		"jsihlavicka2.mp3",
		"jsijednicka2.mp3",
		"jsipasak2.mp3",
		"jsisikulka3.mp3",
		"jupi2.mp3",
		"palitito2.mp3",
		"parada.mp3",
		"perfektni.mp3",
		"spravne2.mp3",
		"super.mp3",
		"taksetodela2.mp3",
		"tobetojde3.mp3",
		"tonenispatne3.mp3",
		"vyborne2.mp3",
		"vydrzjdetitodobre2.mp3",
	};

	/**
	 * Picked by enqueueRandomFanfare and queued with neither flag.
	 */
	private final static String[] mFanfares =
	{
		"fanfara_05.mp3",
		"fanfara_07.mp3",
		"fanfara_10.mp3",
		"fanfara_12.mp3",
		"spravne_01.mp3"
	};
	
	/**
	 * appends one of the random congratulations to execution queue and returns immediately.
	 * @see #enqueueSound
	 */
	public void enqueueRandomCongratulation()
	{
		// nextInt(length) gives an index from 0 to length - 1, so every entry can be chosen.
		enqueueSoundWhichCanBeInterrupted("snd/game4/"
			+ mCongratulations[RandomGenerator.getInstance().nextInt(mCongratulations.length)]);
	}
	
	public void enqueueRandomAdmonish()
	{
		enqueueSoundWhichCanBeSkipped("snd/game/"
			+ mAdmonishes[RandomGenerator.getInstance().nextInt(mAdmonishes.length)]);
	}
	
	public boolean isPlaying()
	{
		return mIsPlaying;
	}
	
	public void enqueueRandomG4FixSound()
	{
		enqueueSoundWhichCanBeSkipped("snd/game4/"
			+ mFixes[RandomGenerator.getInstance().nextInt(mFixes.length)]);
	}
	
	public void enqueueRandomG4FindAnotherLetter()
	{
		enqueueSoundWhichCanBeInterrupted("snd/game4/"
			+ mAnother[RandomGenerator.getInstance().nextInt(mAnother.length)]);
	}
	
	public void enqueueRandomFanfare()
	{
		enqueueSound("snd/game4/"
			+ mFanfares[RandomGenerator.getInstance().nextInt(mFanfares.length)]);
	}
	
	/**
	 * Queue entry holding an asset path and the two flags copied from the enqueue call; toString
	 * feeds the verbose queue logs.
	 */
	private class SndDef 
	{
		String soundfile;
		boolean may_be_overriden;
		boolean may_be_interrupted;
		
		public SndDef(final String soundfile, final boolean may_be_overriden, boolean may_be_interrupted)
		{
			this.soundfile = soundfile;
			this.may_be_overriden = may_be_overriden;
			this.may_be_interrupted = may_be_interrupted;
		}
		
		@Override
		public String toString()
		{
			return soundfile + "(o:" + may_be_overriden + ", i:" + may_be_interrupted + ")";
		}
	}
}
