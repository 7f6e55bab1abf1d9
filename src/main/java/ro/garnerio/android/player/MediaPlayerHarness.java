/*
 * Subclasses the platform MediaPlayer so each lifecycle call also updates the owning
 * GarneRioPlayer's flags and play button, and implements the prepared callback. The isPreparing
 * flag is set by the prepare calls and cleared by onPrepared or a failed prepare; while it is set,
 * stop, reset and release do nothing. onPrepared either tears the player down when the owner is
 * quitting, or applies a pending resume seek and starts playback. Start, pause and stop report
 * numeric statuses to the global play-events callback.
 */
package ro.garnerio.android.player;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Wraps the platform player so each state change is mirrored into the owning GarneRioPlayer's
 * flags. The owner is held weakly so this object does not keep it alive.
 */
public class MediaPlayerHarness extends MediaPlayer implements MediaPlayer.OnPreparedListener {
	public WeakReference<GarneRioPlayer> mdplayer;

	public MediaPlayerHarness(GarneRioPlayer mdp) {
		mdplayer = new WeakReference<GarneRioPlayer>(mdp);
	}

	@Override
	public void finalize() {
		Log.i("MPHarness", "[finalize] harness");
		super.finalize();
	};

	@Override
	public void prepare() throws IOException {
		Log.i("MPHarness", "[prepare]");
		try {
			// The flag is set before the platform call so a stop, reset or release arriving during
			// preparation is ignored; the catch clears it again so a failed prepare does not leave
			// those calls blocked.
			mdplayer.get().flags.isPreparing = true;
			super.prepare();
		} catch (Exception e) {
			Log.i("MPHarness", "[prepare] exception: " + e);
			e.printStackTrace();
			mdplayer.get().flags.isPreparing = false;
			throw e;
		}
		Log.i("MPHarness", "[prepare] done");
	};

	@Override
	public void prepareAsync() {
		Log.i("MPHarness", "[prepareAsync]");
		try {
			mdplayer.get().flags.isPreparing = true;
			super.prepareAsync();
		} catch (Exception e) {
			Log.i("MPHarness", "[prepareAsync] exception: " + e);
			e.printStackTrace();
			mdplayer.get().flags.isPreparing = false;
		}
		Log.i("MPHarness", "[prepareAsync] done");
	};

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.i("MPHarness", "On prepared called. | quitting: "
				+ mdplayer.get().m_isQuitting);

		GarneRioPlayer activity = mdplayer.get();
		// Clearing isPreparing first matters: the quitting branch below calls stop and release,
		// which would be skipped while it is still set.
		activity.flags.isPreparing = false;
		activity.flags.isPrepared = true;

		if (activity.m_isQuitting) {
			this.stop();
			this.release();
		} else {
			if (activity.getStream().isVOD) {

				if (activity.m_isHDChanging) {
					// is this really needed ?
					activity.m_isHDChanging = false;
				}

				if (activity.m_needsSeekOnResume) {
					Log.i("MPHarness", "trying to seek (onPrepared) to: "
							+ mdplayer.get().m_seekOnResumeMillis);
					// Goes through the overridden seekTo, which clears m_needsSeekOnResume and
					// keeps a target past the current duration because the flag is still set at
					// that point.
					this.seekTo(activity.m_seekOnResumeMillis);
				}
			}

			// hide the loading bar a few seconds after playback starts
			activity.m_loadingBar.postDelayed(new Runnable() {

				@Override
				public void run() {
					mdplayer.get().m_loadingBar.setVisibility(View.INVISIBLE);
				}
			}, 3000L);

			Log.i("MPEvent", "calling start from onPrepared");
			// Calls start on the passed player, which passes through the overridden start only
			// when mp is this object.
			mp.start();
		}
	}

	@Override
	public void start() {
		Log.i("MPHarness", "[start]");

		// Nothing happens, not even the callback, unless the owner's flags say playback is ready.
		if (mdplayer.get().flags.isReadyToPlay()) {
			try {
				// Flag and button are updated before super.start, so they stay changed even if the
				// platform call throws.
				mdplayer.get().flags.isPlaying = true;
				mdplayer.get().setPlayButtonAspect(false);
				super.start();
				// 0 = started
				sendPlayerStatusCallback(0);
			} catch (Exception e) {
				Log.i("MPHarness", "[start] exception: " + e);
				e.printStackTrace();
			}
			Log.i("MPHarness", "[start] done");
		}
	}

	@Override
	public void pause() {
		Log.i("MPHarness", "[pause]");
		try {
			mdplayer.get().flags.isPlaying = false;
			mdplayer.get().setPlayButtonAspect(true);
			super.pause();
			// 1 = paused
			sendPlayerStatusCallback(1);
		} catch (Exception e) {
			Log.i("MPHarness", "[pause] exception: " + e);
			e.printStackTrace();
		}
		Log.i("MPHarness", "[pause] done");
	}

	@Override
	public void stop() {
		Log.i("MPHarness", "[stop] isPreparing: "
				+ mdplayer.get().flags.isPreparing);
		// While preparing, the stop request is dropped silently, with no status callback.
		if (!mdplayer.get().flags.isPreparing) {
			try {
				mdplayer.get().flags.isPlaying = false;
				mdplayer.get().setPlayButtonAspect(true);
				super.stop();
				// 2 = stopped
				sendPlayerStatusCallback(2);
			} catch (Exception e) {
				Log.i("MPHarness", "[stop] exception: " + e);
				e.printStackTrace();
			}
			Log.i("MPHarness", "[stop] done");
		}
	}

	@Override
	public void reset() {
		if (mdplayer.get().flags.isPreparing) {
			Log.w("MPHarness", "reset() ignored because isPreparing.");
		} else {
			Log.i("MPHarness", "[reset]");
			try {
				mdplayer.get().flags.isPlaying = false;
				mdplayer.get().setPlayButtonAspect(true);
				super.reset();
				// Playback through the static s_wvUtil is stopped only after a successful platform
				// reset.
				GarneRioPlayer.s_wvUtil.stopWV();
				
			} catch (Exception e) {
				Log.e("MPHarness", "[reset] exception: " + e);
				e.printStackTrace();
			}
			Log.i("MPHarness", "[reset] done");
		}
	}

	@Override
	public void release() {
		if (!mdplayer.get().flags.isPreparing) {
			try {
				super.release();
			} catch (Exception e) {
				Log.e("MPHarness", "[release] exception: " + e);
				e.printStackTrace();
			}
			Log.i("MPHarness", "[release] done");
		}
	}

	@Override
	public void seekTo(int msec) {
		// Clamps the target: for example -500 becomes 0, and a target beyond the duration becomes
		// the duration unless a resume seek is pending, in which case it is passed through
		// unchanged.
		if (msec < 0) {
			msec = 0;
		} else if (msec > super.getDuration()) {
			if (!mdplayer.get().m_needsSeekOnResume) {
				msec = super.getDuration();
			}
		}
		// Any seek consumes the pending resume request, so it is applied at most once.
		mdplayer.get().m_needsSeekOnResume = false;
		Log.w("MPHarness", "[seekTo] msec: " + msec);
		try {
			super.seekTo(msec);
		} catch (Exception e) {
			Log.e("MPHarness", "[seekTo] exception: " + e);
			e.printStackTrace();
		}
		Log.i("MPHarness", "[seekTo] done");
	}

	@Override
	public int getCurrentPosition() {
		// Returns 0 when the platform call throws, e.g. in an invalid player state.
		int result = 0;
		try {
			result = super.getCurrentPosition();
		} catch (Exception e) {
			Log.i("MPHarness", "[getCurrentPosition] exception: " + e);
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public int getDuration() {
		int result = 0;
		try {
			result = super.getDuration();
		} catch (Exception e) {
			Log.i("MPHarness", "[getDuration] exception: " + e);
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean isPlaying() {
		boolean result = false;
		try {
			GarneRioPlayer activity = mdplayer.get();
			// Reports playing when either the platform says so or the owner's flag does, so the
			// result can be true while the platform player is not yet running.
			result = super.isPlaying()
					|| (activity != null && activity.flags.isPlaying);
		} catch (Exception e) {
			Log.i("MPHarness", "[isPlaying] exception: " + e);
			e.printStackTrace();
		}
		return result;
	}

	private void sendPlayerStatusCallback(int status) {
		if (GarneRioPlayer.g_playEventsCallback != null) {
			GarneRioPlayer mdPlayerActivity = mdplayer.get();
			// The reported stream name follows the current definition: streamHigh when m_isHighDef
			// is set, otherwise streamLow.
			String currentStreamName =  (mdPlayerActivity.m_isHighDef ? mdPlayerActivity.getStream().streamHigh : mdPlayerActivity.getStream().streamLow);
			GarneRioPlayer.g_playEventsCallback.playerStatusChanged(
					mdPlayerActivity,
					status,
					currentStreamName,
					mdPlayerActivity.getStream().isVOD);
		}
	}
}
