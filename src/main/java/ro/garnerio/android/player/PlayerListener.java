/*
 * Handles playback and surface events for one GarneRioPlayer and writes the results into its
 * fields. A video size change computes a scale ratio that fits the screen and decides whether the
 * widescreen switch is shown; updateRescaledSize then sizes and centres the surface, but only once
 * both the video size and the surface are known. Surface callbacks maintain isSurfaceReady and
 * start play. Completion either ends a preroll, advances trailers or episodes, or finishes the
 * activity. Errors other than two ignored kinds set an error message and show an error dialog.
 */
package ro.garnerio.android.player;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout.LayoutParams;

import java.lang.ref.WeakReference;

import ro.garnerio.android.commonlibrary.translations.Tr;

/**
 * Receives playback and surface events for one GarneRioPlayer, held weakly. Handlers write
 * their results straight into its fields.
 */
public class PlayerListener implements OnBufferingUpdateListener,
		OnCompletionListener, OnVideoSizeChangedListener, OnInfoListener,
		OnErrorListener, SurfaceHolder.Callback, OnSeekCompleteListener {

	private WeakReference<GarneRioPlayer> mdplayer;

	public PlayerListener(GarneRioPlayer mdp) {
		super();
		mdplayer = new WeakReference<GarneRioPlayer>(mdp);
	}

	void updateRescaledSize() {

		// Widescreen mode applies only when the switch is enabled, currently selected, and a video
		// width is known, which also keeps the division below from being by zero.
		if (mdplayer.get().m_enableWideScreenSwitch
				&& mdplayer.get().m_isWideScreen && mdplayer.get().m_videoWidth > 0) {

			int height, width;

			height = (int) (mdplayer.get().m_videoHeight * mdplayer.get().m_rescaleRatio);
			// Works out to videoHeight * ratio * 16/9, forcing a 16:9 shape: a 640x480 video on a
			// 1280x720 screen has ratio 1.5, so height 720 and width 1280.
			width = (int) (mdplayer.get().m_videoWidth
					* mdplayer.get().m_rescaleRatio * 16 / 9 / mdplayer.get().m_videoWidth * mdplayer.get().m_videoHeight);

			// If the forced width is wider than the screen, both sides shrink by the same factor:
			// width 1600 on a 1280 screen scales height 720 to 576.
			if (width > mdplayer.get().m_screenWidth) {
				height = height * mdplayer.get().m_screenWidth / width;
				width = mdplayer.get().m_screenWidth;
			}

			mdplayer.get().m_rescaledWidth = width;
			mdplayer.get().m_rescaledHeight = height;

		} else {
			mdplayer.get().m_rescaledWidth = (int) (mdplayer.get().m_videoWidth * mdplayer.get().m_rescaleRatio);
			mdplayer.get().m_rescaledHeight = (int) (mdplayer.get().m_videoHeight * mdplayer.get().m_rescaleRatio);
		}

		Log.i("MediaPlayer", "Rescale ratio:" + mdplayer.get().m_rescaleRatio);
		Log.i("MediaPlayer", "rescaled size:" + mdplayer.get().m_rescaledWidth
				+ "x" + mdplayer.get().m_rescaledHeight);

		// Layout is deferred until both flags are set; either the size or the surface event may
		// arrive first, and each path calls back here.
		if (mdplayer.get().flags.isVideoSizeKnown && mdplayer.get().flags.isSurfaceReady) {
			Log.i("MPEvent", "setSurfaceSize");
			LayoutParams lp = new LayoutParams(mdplayer.get().m_rescaledWidth,
					mdplayer.get().m_rescaledHeight);
			// Equal margins on both sides centre the surface: a 960x720 surface on a 1280x720
			// screen gets 160 horizontally and 0 vertically.
			lp.setMargins((mdplayer.get().m_screenWidth - mdplayer.get().m_rescaledWidth) / 2,
					(mdplayer.get().m_screenHeight - mdplayer.get().m_rescaledHeight) / 2,
					(mdplayer.get().m_screenWidth - mdplayer.get().m_rescaledWidth) / 2,
					(mdplayer.get().m_screenHeight - mdplayer.get().m_rescaledHeight) / 2);
			lp.gravity = Gravity.CENTER;

			Log.i("MediaPlayer",
					String.format(
							"surface size: " + mdplayer.get().m_rescaledWidth + "x"
									+ mdplayer.get().m_rescaledHeight
									+ " | margins: (h) %d - %d (v) %d - %d",
							lp.leftMargin, lp.rightMargin, lp.topMargin,
							lp.bottomMargin));

			mdplayer.get().m_surface.setLayoutParams(lp);
			// Makes the surface holder take its size from the new layout params.
			mdplayer.get().m_surface.getHolder().setSizeFromLayout();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

		Log.i("MPEvent", "onVideoSizeChanged | " + width + "x" + height);

		// A zero width or height marks the size as unknown and leaves all stored dimensions and
		// the layout untouched.
		boolean found = (width != 0 && height != 0);
		mdplayer.get().flags.isVideoSizeKnown = found;

		if (found) {
			mdplayer.get().m_videoWidth = width;
			mdplayer.get().m_videoHeight = height;

			mdplayer.get().m_screenWidth = mdplayer.get().getWindow().getDecorView()
					.getWidth();
			mdplayer.get().m_screenHeight = mdplayer.get().getWindow().getDecorView()
					.getHeight();

			// Swaps the dimensions so the width is always the larger one, giving landscape
			// measurements even when the decor view reports portrait.
			if (mdplayer.get().m_screenWidth < mdplayer.get().m_screenHeight) {
				int tmp = mdplayer.get().m_screenWidth;
				mdplayer.get().m_screenWidth = mdplayer.get().m_screenHeight;
				mdplayer.get().m_screenHeight = tmp;
			}
			Log.i("MediaPlayer", "screen size: " + mdplayer.get().m_screenWidth + "x"
					+ mdplayer.get().m_screenHeight);

			// The smaller of the two axis ratios fits the whole video on screen: 640x480 on
			// 1280x720 gives min(2.0, 1.5) = 1.5.
			mdplayer.get().m_rescaleRatio = Math.min(mdplayer.get().m_screenWidth
					/ (float) mdplayer.get().m_videoWidth, mdplayer.get().m_screenHeight
					/ (float) mdplayer.get().m_videoHeight);

			float videoRatio = mdplayer.get().m_videoWidth
					/ (float) mdplayer.get().m_videoHeight;

			// Tests whether the aspect ratio is nearer 16:9 (1.778) than 4:3 (1.333): a 1920x1080
			// video gives 0 < 0.444, so widescreen is turned off and its button hidden; a 640x480
			// video takes the else branch and shows the button if it is hidden.
			if (16f / 9f - videoRatio < videoRatio - 4f / 3f
					&& mdplayer.get().m_enableWideScreenSwitch
					&& mdplayer.get().m_doShowWideScreenSwitch) {
				mdplayer.get().m_isWideScreen = false;
				mdplayer.get().setWidescreenButtonSelected(mdplayer.get().m_isWideScreen);
				mdplayer.get().m_doShowWideScreenSwitch = false;
				mdplayer.get().m_widescreenButton.setVisibility(View.INVISIBLE);
			} else if (mdplayer.get().m_enableWideScreenSwitch && !mdplayer.get().m_doShowWideScreenSwitch) {
				mdplayer.get().m_doShowWideScreenSwitch = true;
				mdplayer.get().m_widescreenButton.setVisibility(View.VISIBLE);
			}

			updateRescaledSize();

		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		GarneRioPlayer cb = mdplayer.get();

		if (cb == null) {
			Log.e("MediaPlayer",
					"onCompletion called but the player went away.");
		} else {
			Log.i("MediaPlayer", "On completion called");

			// After a preroll ends, the ad manager is told and the main content is played.
			if (cb.m_isPrerolling) {
				cb.m_isPrerolling = false;
				cb.m_hasPrerolled = true;
				cb.m_adManager.PrerollEnded();
				cb.play();
			} else {
				cb.m_currentClockMillis = 0;
				// Trailers autoplay
				if (cb.getStationListUIType() == 3
						&& cb.m_controlsListener.getTrailerManager()
								.trySelectNext(false)) {
					Log.w("MediaPlayer", "Next trailer was auto selected.");
				} else if (cb.getStationListUIType() != 2
						|| !cb.tryAdvanceEpisode()) {
					mdplayer.get().finish();
				}
			}
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.i("MediaPlayer", "Error what:" + what + " extra:" + extra);

		// An unknown error with a system extra code is ignored only on one specific device model.
		if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN
				&& extra == MediaPlayer.MEDIA_ERROR_SYSTEM
				&& Build.MANUFACTURER.compareTo("LENOVO") == 0
				&& Build.MODEL.compareTo("SmartTabII7") == 0) {
			// ignore error on lenovo
			Log.i("MediaPlayer", "Ignoring error for this device.");
		} else if (what == -38) { // error kind of "wrong operation"
			Log.i("MediaPlayer", "Ignoring error -38(kind of invalid operation)");
		} else {
			String err1;
			switch (what) {
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				err1 = "server died";
				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				err1 = "unknown";
				break;
			default:
				err1 = String.valueOf(what);
				break;
			}

			String err2;
			switch (extra) {
			case MediaPlayer.MEDIA_ERROR_MALFORMED:
				err2 = "malformed";
				break;
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				err2 = "unsupported";
				break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
				err2 = "timed out";
				break;
			case MediaPlayer.MEDIA_ERROR_IO:
				err2 = "I/O";
				break;
			default:
				err2 = String.valueOf(extra);
				break;
			}

			Log.e("PlayerListener", "Error what:" + err1 + " extra:" + err2);

			// Every error that is not ignored gets the same translated message; the decoded
			// what/extra texts are used only for logging.
			mdplayer.get().m_errorMessage = Tr.ERROR_CANNOT_START_CONTENT
					.get();
			mdplayer.get().showDialogAsync(GarneRioPlayer.DIALOGTYPE_ERROR_RECEIVED);
		}

		// return false to call end
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.i("MediaPlayer", "Info what:" + what + " extra:" + extra);
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Log.i("MediaPlayer", "Seek complete");
		// Resumes playback after each finished seek through the owner's player, so its
		// ready-to-play check applies.
		mdplayer.get().m_player.start();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// While the banner is showing, surface creation neither marks the surface ready nor starts
		// play.
		if (!mdplayer.get().m_isBannerShowing) {
			Log.i("MPEvent", "surfaceCreated");
			mdplayer.get().flags.isSurfaceReady = true;
			mdplayer.get().play();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i("MediaPlayer", "surface changed | format: " + format + " | size: " + width + "x" + height);
		// Each surface change also refreshes whether the restriction overlay is visible.
		mdplayer.get().m_restrictView.setVisibility(mdplayer.get().flags.isRestricted ? View.VISIBLE : View.GONE);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("MediaPlayer", "surface destroyed");
		// Clearing the flag stops updateRescaledSize from laying out a surface that no longer
		// exists.
		mdplayer.get().flags.isSurfaceReady = false;
	}
}
