/*
 * Handles the player screen's control events and keeps the seek bar and clock in step with
 * playback. The player activity is held weakly and reached through mdplayer. The play, HD,
 * widescreen and close handlers flip its flags and call into it. runUpdater starts a background
 * loop that polls the media player once a second and posts seek bar and clock updates to the UI
 * thread. The loop skips its work while the user drags the seek bar (m_isSeeking). Two inner
 * managers share the player reference: one cuts thumbnail previews out of image atlases, cached as
 * private files, while the user drags; the other drives a paged trailer list whose selection
 * finishes the player with a result code.
 */
package ro.garnerio.android.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.HorizontalListView;
import ro.garnerio.android.commonlibrary.JsonEX;
import ro.garnerio.android.commonlibrary.images.ImageLoader;
import ro.garnerio.android.commonlibrary.translations.Tr;

public class ControlsListener implements SeekBar.OnSeekBarChangeListener, CustomSeekbar.CustomKeyListener {

	/**
	 * Abstracts how the background updater task is started. The static block picks one
	 * implementation once, at class load.
	 */
	private interface CompatExecuteOnExecutor {
		public void executeOnExecutor(AsyncTask<Void, Void, Void> which);
	}

	private static class Honeycomb11ExecuteOnExecutor implements CompatExecuteOnExecutor {
		@Override
		public void executeOnExecutor(AsyncTask<Void, Void, Void> which) {
			which.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private static class PreHoneycomb11ExecuteOnExecutor implements CompatExecuteOnExecutor {
		@Override
		public void executeOnExecutor(AsyncTask<Void, Void, Void> which) {
			// executeOnExecutor only exists from API 11, so older devices fall back to plain
			// execute().
			which.execute();
		}
	}

	private static CompatExecuteOnExecutor s_executeOnExecutor;

	/**
	 * Held weakly so this listener does not keep the activity alive. Most methods call get()
	 * without a null check, so they assume the player is still there.
	 */
	private WeakReference<GarneRioPlayer> mdplayer;

	static {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			s_executeOnExecutor = new Honeycomb11ExecuteOnExecutor();
		} else {
			s_executeOnExecutor = new PreHoneycomb11ExecuteOnExecutor();
		}
	}

	/**
	 * Yields 0 when the tooltip view or its layout params are missing.
	 */
	int getTooltipImageHeight() {
		return m_tooltipManager.getImageHeight();
	}

	public ControlsListener(GarneRioPlayer player, ImageView tooltip) {
		mdplayer = new WeakReference<GarneRioPlayer>(player);
		m_runningUpdater = false;
		m_lastCurrentPosition = 0;
		m_lastSeekRequestTS = 0;
		m_isSeeking = false;
		// The tooltip manager reads the view's background at once, so tooltip must not be null
		// here.
		m_tooltipManager = new SeekbarTooltipManager(tooltip);
		// Must come after mdplayer is assigned, because the TrailerManager constructor looks up
		// its views through the player.
		m_trailerManager = new TrailerManager();
	}

	public SeekbarTooltipManager getTooltipManager() {
		return m_tooltipManager;
	}

	public TrailerManager getTrailerManager() {
		return m_trailerManager;
	}

	public void closeButtonClicked() {
		Log.i("MediaPlayer", "[close clicked]");
		mdplayer.get().finish();
	}

	/**
	 * Ignored while the restricted flag is set. Otherwise it toggles isPlaying first and then acts
	 * on the new value. TS proxy streams go through the player's internal pause and resume. Live
	 * RTSP (not VOD) is stopped and later restarted with play(). Every other stream pauses or
	 * starts the media player in place.
	 */
	public void playButtonClicked() {

		if (mdplayer.get().flags.isRestricted) {
			Log.e("MediaPlayer", "[play clicked] Ignoring because isRestricted flag");
			return;
		}

		Log.i("MediaPlayer", "[play clicked]");
		mdplayer.get().flags.isPlaying = !mdplayer.get().flags.isPlaying;

		if (mdplayer.get().getStream().useTSProxy) {
			if (mdplayer.get().flags.isPlaying) {
				mdplayer.get().onResumeInternal();
			} else {
				mdplayer.get().onPauseInternal();
			}
		} else {

			if (!mdplayer.get().flags.isPlaying) {
				if (mdplayer.get().getStream().streamType.compareTo("rtsp") == 0 && !mdplayer.get().getStream().isVOD) {
					mdplayer.get().stop();
				} else {
					mdplayer.get().m_player.pause();
				}
			} else {
				if (mdplayer.get().getStream().streamType.compareTo("rtsp") == 0 && !mdplayer.get().getStream().isVOD) {
					mdplayer.get().play();
				} else {
					mdplayer.get().m_player.start();
				}
			}
		}
		// The argument is true when playback is now paused, so the button shows its play look.
		mdplayer.get().setPlayButtonAspect(mdplayer.get().flags.isPlaying ? false : true);

		mdplayer.get().scheduleHideControls();
	}

	/**
	 * The new HD choice is saved before play() restarts the stream. For VOD, the current clock is
	 * stored as the resume seek point so playback continues where it was.
	 */
	public void highdefButtonClicked() {
		Log.i("MediaPlayer", "[hd clicked]");
		mdplayer.get().m_isHighDef = !mdplayer.get().m_isHighDef;
		mdplayer.get().WriteHDPrefs();
		mdplayer.get().m_isHDChanging = true;

		if (mdplayer.get().getStream().isVOD) {
			Log.i("MediaPlayer", "[seekTo] clock before hd change: " + mdplayer.get().m_currentClockMillis);

			mdplayer.get().m_seekOnResumeMillis = mdplayer.get().m_currentClockMillis;
			mdplayer.get().m_needsSeekOnResume = true;
			mdplayer.get().saveSeekbarPosition();
		}
		mdplayer.get().play();
	}

	private boolean m_runningUpdater;

	private SeekbarTooltipManager m_tooltipManager;

	private TrailerManager m_trailerManager;

	/**
	 * Shows a preview image above the seek bar while it is dragged. Icons are cut from atlas
	 * bitmaps, which are loaded from private files or else from the network.
	 */
	public class SeekbarTooltipManager {

		private static final String TAG = "Tooltip";
		private static final String FILE_NAME_PREFIX = "atlas";

		/**
		 * The view's original background is kept as the placeholder shown whenever no icon can be
		 * produced.
		 */
		public SeekbarTooltipManager(ImageView thumb) {
			m_imageView = thumb;
			tooltipPlaceholder = m_imageView.getBackground();
		}

		int getImageHeight() {
			return m_imageView == null || m_imageView.getLayoutParams() == null ? 0 : m_imageView.getLayoutParams().height;
		}

		/**
		 * While this is 0, tryUpdateTooltip does nothing. The updater loop also writes the field
		 * directly.
		 */
		protected void setMaxSeekPosition(int maxSeekPosition) {
			m_maxSeekbarPosition = maxSeekPosition;
			Log.i(TAG, "setMaxSeekPosition with " + maxSeekPosition + " timeInterval =" + timeIntervalMillis + " visibility="
					+ (m_imageView.getVisibility() == View.VISIBLE));
		}

		/**
		 * Example: a 1000x600 atlas with 100x60 icons holds 10*10 = 100 icons. The preview view is
		 * sized in pixels from the icon size times screen density, so 100 at density 2 becomes
		 * 200. The manager is disabled when the prefix is empty, the sizes are invalid, there is
		 * no view, or the seek bar is hidden.
		 */
		public void resetManager(String prefix, int atlasWidth, int atlasHeight, int timeIntervalSec, int iconWidth, int iconHeight,
				SeekBar seekbar) {

			// Zero sizes become 1 so the divisions below cannot fail. In that case, iconsPerAtlas
			// equals the atlas width times its height.
			if (iconWidth == 0) {
				iconWidth = 1;
			}
			if (iconHeight == 0) {
				iconHeight = 1;
			}
			int iconsPerAtlas = (atlasWidth / iconWidth) * (atlasHeight / iconHeight);

			Log.i(TAG, "reset manager timeInterval=" + timeIntervalSec + " iconPerAtlas=" + iconsPerAtlas + " iconWidth=" + iconWidth
					+ " iconHeight=" + iconHeight);

			// Cached atlases belong to the previous stream, so they are deleted before any new one
			// is requested.
			removeCachedFiles(seekbar.getContext());
			// The earlier stream's atlas in memory goes too, and its first icon is asked for again.
			m_atlas = null;
			currentAtlasIndex = -1;
			iconLastIndex = -1;

			this.timeIntervalMillis = timeIntervalSec * 1000;
			this.iconsPerAtlas = iconsPerAtlas;
			this.iconWidth = iconWidth;
			this.iconHeight = iconHeight;

			if (prefix.length() <= 0 || iconsPerAtlas <= 0 || iconWidth <= 0 || iconHeight <= 0 || m_imageView == null
					|| seekbar.getVisibility() != View.VISIBLE) {
				Log.i(TAG, "DISABLED");
				enabled = false;

			} else {
				Log.i(TAG, "ENABLED, prefix=" + prefix);
				enabled = true;

				float screenDensity = seekbar.getResources().getDisplayMetrics().density;
				m_imageView.getLayoutParams().width = (int) (iconWidth * screenDensity);
				m_imageView.getLayoutParams().height = (int) (iconHeight * screenDensity);
			}

			// Adding a trailing slash lets requestAtlas append "N.jpg" directly; for example
			// "thumbs" becomes "thumbs/".
			m_jsonPrefix = prefix.endsWith("/") ? prefix : prefix + "/";
		}

		/**
		 * The index arrives as the negative value passed to ImageLoader in requestAtlas. Negating
		 * it gives the atlas number, so atlas 2 is saved as "atlas2.jpg", the same name
		 * requestAtlas decodes.
		 */
		public void receivedAtlasDrawable(Drawable atlasIcon, int index, Context context) {
			//we use negative indexes for atlas
			int receivedAtlasIndex = -index;

			if (atlasIcon instanceof BitmapDrawable) {
				m_atlas = ((BitmapDrawable) atlasIcon).getBitmap();
			} else {
				//fallback: a single black pixel
				m_atlas = Bitmap.createBitmap(new int[] { Color.BLACK }, 1, 1, Bitmap.Config.ARGB_8888);
			}

			Log.i(TAG, "received atlas drawable for index=" + index + " width=" + m_atlas.getWidth() + " height=" + m_atlas.getHeight());

			//write the file on disk to be reusable
			FileOutputStream fileStream = null;
			try {
				fileStream = context.openFileOutput(FILE_NAME_PREFIX + receivedAtlasIndex + ".jpg", Context.MODE_PRIVATE);

				// Stored as JPEG at quality 100 so later crops from the cached copy look close to
				// the downloaded one.
				m_atlas.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
				Log.i(TAG, "bitmap cached to disk, index=" + receivedAtlasIndex);

			} catch (FileNotFoundException e) {
				Log.e(TAG, "Cannot write atlas to file. Index=" + index + " reason:" + e.getMessage());
			} finally {
				try {
					// Any failure while closing is swallowed.
					fileStream.close();
				} catch (Throwable no) {
					//return quiet
				}
			}
		}

		/**
		 * The view is moved along the seek bar in proportion to progress. Example: progress 30000
		 * of max 120000 on a 1000 px bar with a 200 px view gives a left margin of 0.25 * 800 =
		 * 200. A change of atlas only requests that atlas and leaves iconLastIndex alone, so the
		 * icon is cut on a later call once the bitmap is present.
		 */
		protected void tryUpdateTooltip(int seekPositionMillis, SeekBar seekbar) {

			//still not ready yet
			if (!enabled | m_maxSeekbarPosition == 0) {
				return;
			}

			// Only CustomSeekbar instances get a preview; other seek bars leave the view
			// untouched.
			if (seekbar instanceof CustomSeekbar) {
				final int percent = seekPositionMillis;

				//update the position of the image
				((RelativeLayout.LayoutParams) m_imageView.getLayoutParams()).leftMargin = (int) (((float) percent / m_maxSeekbarPosition) * (seekbar
						.getMeasuredWidth() - m_imageView.getMeasuredWidth()));

				// timeIntervalMillis is a float, so the division keeps its fraction and ceil
				// rounds it up. With a 10000 ms interval, 30000 gives icon 3 and 35000 gives icon
				// 4.
				int currentIconIndex = (int) (Math.ceil(seekPositionMillis / timeIntervalMillis));

				if (currentIconIndex != iconLastIndex) {
					final int theAtlasIndex = currentIconIndex / iconsPerAtlas;
					if (theAtlasIndex != currentAtlasIndex) {
						//set the current index 
						currentAtlasIndex = theAtlasIndex;

						requestAtlas(theAtlasIndex, seekbar.getContext());

					} else {
						iconLastIndex = currentIconIndex;

						if (m_atlas != null) {
							try {

								// Turns the global icon number into a row and column inside this
								// atlas. Example: 100 icons per atlas, icon 123 in atlas 1 becomes
								// 23. With 10 icons per row that is row 2, column 3, so the crop
								// starts at x 300 and y 120 for 100x60 icons.
								currentIconIndex -= (iconsPerAtlas * theAtlasIndex);

								int iconsPerRow = m_atlas.getWidth() / iconWidth;
								int row = currentIconIndex / iconsPerRow;
								int column = currentIconIndex - (row * iconsPerRow);
								Bitmap smallIcon = Bitmap.createBitmap(m_atlas, iconWidth * column, iconHeight * row, iconWidth, iconHeight);
								Drawable drawable = new BitmapDrawable(null, smallIcon);
								m_imageView.setBackgroundDrawable(drawable);
							} catch (Throwable tw) {
								Log.e(TAG, "cannot extract image from atlas. Reason: " + tw.getMessage());
								m_imageView.setBackgroundDrawable(tooltipPlaceholder);
							}
						} else {
							//wait to load the image, set a placeholder
							Log.i(TAG, "the image is requested, but not downloaded yet.");
							m_imageView.setBackgroundDrawable(tooltipPlaceholder);
						}
					}

				}
			}
		}

		/**
		 * Looks on disk first, as atlas<index>.jpg in the app's files directory. Otherwise it asks
		 * ImageLoader for prefix + (index + 1) + ".jpg", so remote files are numbered from 1. The
		 * negative tag is what receivedAtlasDrawable negates back.
		 */
		private void requestAtlas(int index, Context context) {
			//check to see if you have an atlas downloaded on disk
			Bitmap cachedBitmap = BitmapFactory.decodeFile(context.getFilesDir().getAbsolutePath() + "/" + FILE_NAME_PREFIX + index + ".jpg");
			if (cachedBitmap != null) {
				m_atlas = cachedBitmap;
				Log.i(TAG, " the requested bitmap was found on disk.Index=" + index);
			} else {
				//get the player if is not gone
				GarneRioPlayer player = mdplayer.get();

				if (player != null) {
					Log.i(TAG, " requesting atlas from network..Index=" + index);

					// Clearing the old bitmap makes tryUpdateTooltip show the placeholder until
					// the new atlas is set, instead of cutting icons from the wrong atlas.
					m_atlas = null;
					ro.garnerio.android.commonlibrary.images.ImageLoader.Load(m_imageView, m_jsonPrefix + (index + 1) + ".jpg",
							-index, false, player);
				} else {
					Log.e(TAG, "cannot request atlas from network loading because player went away.");
				}
			}
		}

		/**
		 * Deletes every file in the app's files directory whose name contains "atlas". The logged
		 * count is of attempted deletions.
		 */
		public void removeCachedFiles(Context context) {
			if (context == null) {
				return;
			}

			long ts = System.currentTimeMillis();
			File[] files = context.getFilesDir().listFiles();
			// listFiles can return null; an empty array keeps the loop and the log line working.
			if (files == null) {
				files = new File[0];
			}
			File file = null;
			int deletedFiles = 0;
			for (int index = 0; index < files.length; index++) {
				file = files[index];
				if (file.getName().contains(FILE_NAME_PREFIX)) {
					file.delete();
					++deletedFiles;
				}
			}
			Log.i(TAG, "Deleting " + deletedFiles + " files from " + files.length + " last: " + (System.currentTimeMillis() - ts)
					/ (double) 1000 + " seconds");
		}

		private Bitmap m_atlas;
		private View m_imageView;
		/**
		 * Seek bar maximum in milliseconds; 0 means the preview is not ready.
		 */
		private int m_maxSeekbarPosition;
		private int iconsPerAtlas;
		private int iconWidth;
		private int iconHeight;
		/**
		 * Last icon shown; -1 forces the next update to redraw.
		 */
		private int iconLastIndex;
		/**
		 * Atlas currently held in m_atlas or being fetched; -1 means none.
		 */
		private int currentAtlasIndex = -1;
		private boolean enabled;
		//time interval in milliseconds between each icon
		private float timeIntervalMillis;
		private Drawable tooltipPlaceholder;
		private String m_jsonPrefix;
	}

	/**
	 * Shows trailers as a paged horizontal list with left and right arrows. Turning to a page
	 * plays that position. Tapping the icon of an item that has both viewType and url stores its
	 * JSON and finishes the player with RESULT_TRAILER_SELECTED.
	 */
	public class TrailerManager implements HorizontalListView.PagingDelegate, View.OnClickListener {

		private static final String TAG = "Trailer";

		/**
		 * Needs a live player whose layout has the trailer list and arrow views. All sizes are
		 * fixed base values scaled by the player's multipliers, so 205 at a width multiplier of
		 * 1.5 gives 307 px.
		 */
		public TrailerManager() {
			GarneRioPlayer player = mdplayer.get();
			m_hlv = (HorizontalListView) player.findViewById(R.id.trailer_hlv);

			m_leftIndicator = player.findViewById(R.id.trailer_left_arrow);
			m_rightIndicator = player.findViewById(R.id.trailer_right_arrow);

			//use fine tuned size
			m_iconWidth = (int) (205 * player.m_widthMultiplier);
			m_iconHeight = (int) (115 * player.m_heightMultiplier);
			m_padding = (int) (18 * player.m_heightMultiplier);
			m_textSizeSmall = (int) (14 * player.m_heightMultiplier);
			m_textSizeMedium = (int) (20 * player.m_heightMultiplier);

			m_hlv.enablePaging(this);
			// The height leaves room for the cells' vertical padding, which is m_padding / 2 above
			// and below.
			m_hlv.getLayoutParams().height = m_iconHeight + m_padding;
			m_hlv.setEnabled(false);
			m_cellHPadding = (int) (100 * player.m_heightMultiplier);

			m_leftIndicator.setOnClickListener(this);
			m_rightIndicator.setOnClickListener(this);

			m_leftIndicator.setPadding(m_padding, 0, m_padding, 0);
			m_rightIndicator.setPadding(m_padding, 0, m_padding, 0);
		}

		/**
		 * A null array becomes empty, which makes isEnabled false and setUIVisibility a no-op. The
		 * existing adapter is reused and refreshed. The page index is only set when
		 * currentPosition is inside the new list.
		 */
		public void resetManager(JSONArray actualItems, int currentPosition) {
			if (actualItems == null) {
				actualItems = new JSONArray();
			}
			m_items = actualItems;

			if (m_hlv.getAdapter() instanceof TrailerAdapter) {
				((TrailerAdapter) m_hlv.getAdapter()).notifyDataSetChanged();
			} else {
				m_hlv.setAdapter(new TrailerAdapter());
			}

			if (currentPosition >= 0 && currentPosition < actualItems.length()) {
				m_hlv.setPageIndex(currentPosition);
			}

			Log.i(TAG, "manager isEnabled=" + (m_items.length() > 0));
		}

		/**
		 * m_items is first set by resetManager, so that must run before this.
		 */
		public void setUIVisibility(boolean isVisible) {
			if (m_items.length() == 0) {
				return;
			}

			if (isVisible) {
				m_hlv.setVisibility(View.VISIBLE);
				fixIndicatorsVisibility();
			} else {
				m_leftIndicator.setVisibility(View.GONE);
				m_rightIndicator.setVisibility(View.GONE);
				m_hlv.setVisibility(View.GONE);
			}
		}

		public boolean isEnabled() {
			return m_items.length() > 0;
		}

		/**
		 * Reads m_items on every call, so replacing the array and notifying is enough to refresh
		 * the list.
		 */
		private class TrailerAdapter extends BaseAdapter {

			private class ViewHolder {
				ImageView icon;
				TextView title;
				TextView details;
				TextView iconLabel;
			}

			@Override
			public int getCount() {
				return m_items.length();
			}

			@Override
			public Object getItem(int position) {
				return m_items.opt(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				GarneRioPlayer player = mdplayer.get();
				if (player != null) {
					RelativeLayout cell;
					if (convertView == null) {

						LayoutInflater inflater = (LayoutInflater) player.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						cell = (RelativeLayout) inflater.inflate(R.layout.trailer_cell, null);
						cell.setPadding(m_cellHPadding, m_padding / 2, m_cellHPadding, m_padding / 2);
						cell.setLayoutParams(new ViewGroup.LayoutParams(m_hlv.getMeasuredWidth(), m_hlv.getMeasuredHeight()));

						ViewHolder holder = new ViewHolder();
						holder.icon = (ImageView) cell.findViewById(R.id.trailer_icon);
						holder.icon.setOnClickListener(TrailerManager.this);
						holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
						RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
						iconParams.width = m_iconWidth;
						iconParams.height = m_iconHeight;
						iconParams.setMargins(0, 0, m_padding, 0);

						holder.title = (TextView) cell.findViewById(R.id.trailer_title);
						holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_textSizeMedium);

						holder.details = (TextView) cell.findViewById(R.id.trailer_details);
						holder.details.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_textSizeSmall);

						holder.iconLabel = (TextView) cell.findViewById(R.id.trailer_icon_label);
						Drawable left = player.getResources().getDrawable(R.drawable.seenow_triangle);
						left.setBounds(0, 0, (int) (34 * player.m_widthMultiplier), (int) (36 * player.m_heightMultiplier));
						holder.iconLabel.setCompoundDrawables(left, null, null, null);
						holder.iconLabel.setCompoundDrawablePadding(0);
						holder.iconLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_textSizeMedium);
						holder.iconLabel.setText(Tr.SEE_MOVIE_DETAIL.get());
						holder.iconLabel.setPadding(m_padding, m_padding / 3, m_padding, m_padding / 3);

						cell.setTag(holder);
					} else {
						cell = (RelativeLayout) convertView;
					}

					ViewHolder holder = (ViewHolder) cell.getTag();
					JSONObject item = JsonEX.getObject(m_items, position);
					ro.garnerio.android.commonlibrary.images.ImageLoader.Load(holder.icon, item.optString("thumbnail"), 3, true, player);
					holder.title.setText(item.optString("title"));
					holder.details.setText(item.optString("details"));

					// Only items with both viewType and url get the label and an Integer tag.
					// onClick relies on that tag to tell a selectable trailer from any other view.
					if (item.has("viewType") && item.has("url")) {
						holder.iconLabel.setVisibility(View.VISIBLE);
						holder.icon.setTag(position); //attach the index as tag to identify the item
					} else {
						holder.iconLabel.setVisibility(View.INVISIBLE);
						holder.icon.setTag(null);
					}
					convertView = cell;
				} else {
					Log.w(TAG, "the player is gone, cannot provide a valid context for the adapter.");
				}
				return convertView;
			}
		}

		/**
		 * Reached when the list turns to a new page. Besides updating the arrows, it restarts the
		 * hide timer and plays the item at that page.
		 */
		@Override
		public void pageChanged(int position) {
			fixIndicatorsVisibility();

			GarneRioPlayer player = mdplayer.get();
			if (player != null) {
				Log.e(TAG, "PLAY CHANNEL: " + position);
				player.scheduleHideControls();

				player.playChannel(0, position);
			}
		}

		/**
		 * Example: on page 0 with toLeft true, the target -1 is out of range, so the page stays
		 * put and false is returned.
		 */
		public boolean trySelectNext(boolean toLeft) {
			int direction = toLeft ? -1 : 1;

			int currentIndex = m_hlv.getPageIndex();
			currentIndex += direction;
			boolean moved = true;
			if (currentIndex >= 0 && currentIndex < m_items.length()) {
				m_hlv.setPageIndex(currentIndex);
			} else {
				moved = false;
			}
			return moved;
		}

		/**
		 * Each arrow is hidden at its own end of the list. With a single item, both arrows are
		 * hidden because page 0 is also the last.
		 */
		private void fixIndicatorsVisibility() {
			int position = m_hlv.getPageIndex();
			if (m_leftIndicator != null) {
				m_leftIndicator.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
			}
			if (m_rightIndicator != null) {
				m_rightIndicator.setVisibility(position == m_hlv.getAdapter().getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
			}
		}

		@Override
		public void onClick(View v) {
			// The arrows step one page. Views tagged with an Integer are trailer icons whose tag
			// is the item position.
			if (v == m_leftIndicator || v == m_rightIndicator) {
				trySelectNext(v == m_leftIndicator);
			} else if (v.getTag() instanceof Integer) {
				GarneRioPlayer player = mdplayer.get();
				// The selection is stored even if the player is already gone. RESULT_TRAILER_SELECTED is
				// then set before finishing.
				GarneRioPlayer.g_trailerJson = m_items.optJSONObject((Integer) v.getTag());
				if (player != null) {
					player.setResult(GarneRioPlayer.RESULT_TRAILER_SELECTED);
					player.finish();
					Log.i(TAG, "Trailer selected: Stopping player.");
				} else {
					//the player went away, ignoring
					Log.w(TAG, "Trailer selected: The player cannot be stopped because it went away.");
				}

			}

		}

		private JSONArray m_items;
		private HorizontalListView m_hlv;
		private View m_leftIndicator;
		private View m_rightIndicator;

		private int m_iconWidth;
		private int m_iconHeight;
		private int m_padding;
		private int m_textSizeSmall;
		private int m_textSizeMedium;
		private int m_cellHPadding;
	}

	/**
	 * Flips the widescreen flag, updates the button to match, then asks the player listener to
	 * rescale the video.
	 */
	public void widescreenClicked() {
		mdplayer.get().m_isWideScreen = !mdplayer.get().m_isWideScreen;
		mdplayer.get().setWidescreenButtonSelected(mdplayer.get().m_isWideScreen);
		mdplayer.get().m_playerListener.updateRescaledSize();
	}

	/**
	 * Takes whole seconds. Values under an hour print as mm:ss, so 125 becomes 02:05; longer ones
	 * print as h:mm:ss, so 3725 becomes 1:02:05. The null Locale means digits are not localized.
	 */
	private void updateClockText(int current, int total) {
		String cstr;
		if (current < 3600) {
			cstr = String.format((Locale) null, "%02d:%02d", current / 60, current % 60);
		} else {
			cstr = String.format((Locale) null, "%d:%02d:%02d", current / 3600, current / 60 % 60, current % 60);
		}

		String dstr;
		if (total < 3600) {
			dstr = String.format((Locale) null, "%02d:%02d", total / 60, total % 60);
		} else {
			dstr = String.format((Locale) null, "%d:%02d:%02d", total / 3600, total / 60 % 60, total % 60);
		}

		mdplayer.get().m_clockText.setText(cstr + " / " + dstr);
	}

	/**
	 * The clock and preview only follow user drags. The time limit check runs on every progress
	 * change, including those posted by the updater. Example: with a timeLimit of 300.0 and a
	 * clock of 301, the player finishes with RESULT_TIME_LIMIT_EXCEEDED, except while a preroll is
	 * playing.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// progress is in milliseconds, the clock in seconds
		final int curClock = progress / 1000;

		if (fromUser && mdplayer.get().m_player != null) {
			updateClockText(curClock, seekBar.getMax() / 1000);

			if (fromUser) {
				m_tooltipManager.tryUpdateTooltip(progress, seekBar);
				mdplayer.get().tryHideSeriesSelectorIfNeeded();
			}
		}

		// handle the stream time limit
		if (!mdplayer.get().m_isPrerolling && mdplayer.get().getStream().timeLimit > 0.0 && curClock > (int) mdplayer.get().getStream().timeLimit) {
			Log.i("MediaPlayer-controls", "Going back. time limit exceeded");
			mdplayer.get().setResult(GarneRioPlayer.RESULT_TIME_LIMIT_EXCEEDED);
			mdplayer.get().finish();
		}
	}

	/**
	 * Time of the last seek or touch start; it drives the SEEK_DELAY throttle in
	 * onStopTrackingTouch.
	 */
	private long m_lastSeekRequestTS;
	/**
	 * While true, the updater loop leaves the seek bar and clock alone so they do not jump under
	 * the user's finger.
	 */
	private boolean m_isSeeking;
	private int m_lastCurrentPosition;

	/**
	 * Keeps the controls visible during the drag and stamps the time that onStopTrackingTouch
	 * measures against.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		m_isSeeking = true;
		mdplayer.get().clearScheduledHideControls();
		m_lastSeekRequestTS = System.currentTimeMillis();

		m_tooltipManager.m_imageView.setVisibility(View.VISIBLE);
		mdplayer.get().tryHideSeriesSelectorIfNeeded();

	}

	private static final long SEEK_DELAY = 500;

	/**
	 * Playback is paused, then the seek is sent at most once per SEEK_DELAY. Example: a touch
	 * starting at t=1000 and released at t=1200 posts the seek with a 300 ms delay. A release at
	 * t=1700 seeks at once.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		final int seeker = seekBar.getProgress();
		m_isSeeking = false;

		m_tooltipManager.setMaxSeekPosition(seekBar.getMax());

		m_tooltipManager.m_imageView.setVisibility(View.INVISIBLE);

		final GarneRioPlayer player = mdplayer.get();
		if (player != null) {
			player.scheduleHideControls();
			final long ts = System.currentTimeMillis();
			player.m_player.pause();

			if (ts >= m_lastSeekRequestTS + SEEK_DELAY) { // perform immediately if time since last query is more than SEEK_DELAY msec
				m_lastSeekRequestTS = ts;
				player.m_player.seekTo(seeker);

			} else { // post delayed if time since last query is less than SEEK_DELAY msec
				// Posted on the seek bar's handler, so the seek runs on the UI thread. Any
				// exception from a player that has already been released is swallowed.
				player.m_seekbar.postDelayed(new Runnable() {
					public void run() {
						try {
							m_lastSeekRequestTS = ts;
							// catch problems after the quit (ms.illegalstate)
							mdplayer.get().m_player.seekTo(seeker);
						} catch (Exception e) {
						}
					}
				}, SEEK_DELAY - (ts - m_lastSeekRequestTS));
			}
		}
	}

	/**
	 * The loop runs until the player sets m_isQuitting. Each second, if the user is not seeking
	 * and the player is playing, it stores the position and posts a UI update. The finally block
	 * clears m_runningUpdater so a later call can start the loop again.
	 */
	public void runUpdater() {
		if (!m_runningUpdater) {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... params) {
					try {
						m_runningUpdater = true;
						while (!mdplayer.get().m_isQuitting) {
							try {
								Thread.sleep(1000);

								if (!m_isSeeking && mdplayer.get().m_player != null && mdplayer.get().m_player.isPlaying()) {
									m_lastCurrentPosition = mdplayer.get().m_currentClockMillis;
									mdplayer.get().m_currentClockMillis = mdplayer.get().m_player.getCurrentPosition();

									mdplayer.get().m_seekbar.getHandler().post(new Runnable() {
										public void run() {
											try {
												int total = mdplayer.get().m_player.getDuration();
												int currentPosition = mdplayer.get().m_currentClockMillis;

												// The loading indicator is hidden only once playback
												// has passed one second.
												if (currentPosition > 1000) {
													mdplayer.get().m_loadingBar.setVisibility(View.INVISIBLE);
												}
												mdplayer.get().m_seekbar.setMax(total);
												mdplayer.get().m_seekbar.setProgress(currentPosition);
												// Written directly so the preview already works on
												// the first drag, before onStopTrackingTouch has set
												// a maximum.
												m_tooltipManager.m_maxSeekbarPosition = total;
											} catch (Exception e) {
												// something happened to the player (exception) - don't do anything
											}

											// Kept in its own try so a failure while updating the
											// seek bar does not also skip the clock.
											try {
												int currentPosition = mdplayer.get().m_currentClockMillis;

												// update the clock
												updateClockText(currentPosition / 1000, mdplayer.get().m_seekbar.getMax() / 1000);

											} catch (Exception e) {
												// something happened to the player (exception) - don't do anything
											}

										}
									});
								}
							} catch (Exception e1) {
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						m_runningUpdater = false;
					}
					return null;
				}
			};

			// Starting with HONEYCOMB, AsyncTasks are serialized upon a single thread, so must be run in a thread pool.
			s_executeOnExecutor.executeOnExecutor(task);
		}
	}

	/**
	 * Replays a touch start and stop. The start stamps the time just before the stop reads it, so
	 * a key seek always takes the delayed path, roughly SEEK_DELAY later.
	 */
	@Override
	public void onKeyedSeek(CustomSeekbar custom) {
		onStartTrackingTouch(custom);
		onStopTrackingTouch(custom);
	}

}
