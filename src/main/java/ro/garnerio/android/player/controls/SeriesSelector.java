/*
 * Builds and drives a sliding episode picker made of a season "ear" (title plus left and right
 * arrows), a band of episode thumbnails in a horizontal list, and a vertical label that works as a
 * handle. The caller runs inflateLayout first, then addToLayout, which waits for a layout pass to
 * measure the container and its neighbouring views. Once measured, afterSizesMeasured places the
 * panel, shrinks it if needed, builds the hide and show slide animations and parks the panel
 * hidden. setData and updateView then fill in the season title and the episode list. The inner
 * adapter reads the selector's selected season and scaled sizes, while clicks toggle the slide,
 * change season or ask the player to play an episode.
 */
package ro.garnerio.android.player.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.HorizontalListView;
import ro.garnerio.android.commonlibrary.JsonEX;
import ro.garnerio.android.commonlibrary.images.ImageLoader;
import ro.garnerio.android.commonlibrary.translations.Tr;
import ro.garnerio.android.player.GarneRioPlayer;
import ro.garnerio.android.player.R;

@SuppressLint("InflateParams")
public class SeriesSelector extends BaseSelector implements Animation.AnimationListener, View.OnClickListener {
    private static final String LOG_TAG = "SeriesSelector";

    /**
     * Layout sizes in dp, turned into pixels as (int)(dp * density); for example, 245.5 dp at
     * density 2 gives 491 px.
     */
    private static final float DISTANCE_MIN_TOP_BAND_DP = 11f;
    private static final float DISTANCE_MAX_TOP_EAR_DP = 60.5f;
    private static final float DISTANCE_LEFT_DOWNSCALED_DP = 12f;
    private static final float DISTANCE_MIN_BAND_BOTTOM_DP = 18f;
    private static final float DISTANCE_THUMBNAIL_BAND_BOTTOM_DP = 47.5f;
    private static final float SIZE_EAR_HEIGHT_DP = 59.5f;
    private static final float SIZE_MAIN_HEIGHT_DP = 245.5f;
    private static final long ANIMATION_DURATION_MS = 500;
    private static final float SIZE_WATCHED_MARK_WIDTH_DP = 20.5f;
    private static final float SIZE_WATCHED_MARK_HEIGHT_DP = 18.5f;
    private static final float SIZE_WATCHED_MARK_RIGHT_DP = 14f;
    private static final float SIZE_WATCHED_MARK_BOTTOM_DP = 9.5f;
    private static final float MARGIN_CAPTION_DP = 3f;
    private static final float SIZE_LIST_ITEM_HALF_PADDING_DP = 10f;

    /**
     * Shared by every instance and filled once by setStaticValues from the first Context's screen
     * density.
     */
    private static float s_displayScale;
    private static int s_distanceMinTopEarPx;
    private static int s_distanceMaxTopEarPx;
    private static int s_distanceLeftDownscaledPx;
    private static int s_distanceMinBandBottomPx;
    private static int s_sizeEarHeightPx;
    private static int s_sizeMainHeightPx;
    private static int s_sizeListItemHalfPaddingPx;

    /**
     * Measured sizes stay 0 until the global layout listener sees all four of them positive.
     */
    private int m_bottomViewHeight;
    private int m_topViewHeight;
    private int m_containerWidth;
    private int m_containerHeight;
    private int m_usableSpaceHeight;

    private LinearLayout         		m_layout;
    private View                 		m_ear;
    /**
     * True when there are zero or one seasons; it removes the ear's height from
     * getBottomMarginSpace and keeps the ear GONE around animations.
     */
    private boolean                   	m_hideEar;
    private View                 		m_buttonLeft;
    private TextView             		m_seasonTitle;
    private View                 		m_buttonRight;
    private HorizontalListView   		m_listView;
    private View                 		m_mainBand;
    private View                 		m_verticalContainer;
    private TextView             		m_verticalTextView;
    /**
     * The same params object as the panel's own, captured after measuring; only its leftMargin
     * switches between the hidden and shown positions.
     */
    private RelativeLayout.LayoutParams	m_rllp;
    private TranslateAnimation    		m_hidingAnimation;
    private TranslateAnimation    		m_showingAnimation;
    private LayoutInflater        		m_inflater;

    /**
     * The hidden margin leaves only the handle's width inside the container's right edge, and the
     * shown margin is the one computed in afterSizesMeasured.
     */
    private int                   		m_hiddenLeftMargin;
    private int                   		m_shownLeftMargin;
    private MyAdapter                   m_adapter;

    private int                   		m_watchedMarkWidth;
    private int                   		m_watchedMarkHeight;
    private int                   		m_watchedMarkRight;
    private int                   		m_watchedMarkBottom;
    private int                   		m_distanceThumbnailBandBottom;
    /**
     * Caption size in sp starts at 24 and is scaled down with the rest of the panel, but never
     * below 12.
     */
    private float                 		m_captionSizeSp;
    private int                   		m_marginCaption;
    private int                   		m_listItemHalfPaddingScaled;

    private boolean               		m_alreadyAutoscrolled;
    /**
     * Set whenever the adapter inflates a new item view, and 0 before that; autoscrollToPosition
     * multiplies by it.
     */
    private int                   		m_listItemWidth;

    /**
     * One-shot request, cleared by the next updateView that has an adapter.
     */
    private boolean               		m_shouldAutoscrollOnUpdate;

    /**
     * Set in onAnimationStart and cleared in onAnimationEnd; while set, clicks on the handle and
     * tryClose start nothing.
     */
    private boolean               		m_isAnimating;

    private int                   		m_selectedSeason;

    /**
     * Starts false and becomes true in afterSizesMeasured, which parks the panel at its hidden
     * margin.
     */
    private boolean               		m_isHidden;

    /**
     * Lets the layout listener do its measuring only once, even if it fires again before it is
     * removed.
     */
    private boolean               		m_heightsWereMeasured;

    private static boolean           	s_staticsWereSet;

    public void setShouldAutoscrollOnUpdate(boolean bval) {
        m_shouldAutoscrollOnUpdate = bval;
    }

    /**
     * Only the first call computes the values, so later contexts with another density keep the
     * first density's pixel sizes.
     */
    private static void setStaticValues(Context context) {
        if (!s_staticsWereSet) {
            s_staticsWereSet = true;
            s_displayScale              = context.getResources().getDisplayMetrics().density;
            s_distanceMinTopEarPx       = (int)(DISTANCE_MIN_TOP_BAND_DP    * s_displayScale);
            s_distanceMaxTopEarPx       = (int)(DISTANCE_MAX_TOP_EAR_DP     * s_displayScale);
            s_distanceLeftDownscaledPx  = (int)(DISTANCE_LEFT_DOWNSCALED_DP * s_displayScale);
            s_distanceMinBandBottomPx   = (int)(DISTANCE_MIN_BAND_BOTTOM_DP * s_displayScale);
            s_sizeEarHeightPx           = (int)(SIZE_EAR_HEIGHT_DP          * s_displayScale);
            s_sizeMainHeightPx          = (int)(SIZE_MAIN_HEIGHT_DP         * s_displayScale);
            s_sizeListItemHalfPaddingPx = (int)(SIZE_LIST_ITEM_HALF_PADDING_DP * s_displayScale);
        }
    }

    /**
     * The player is held through a WeakReference, so get() can return null once the player is
     * collected. The per-instance sizes are kept apart from the statics because
     * scaleComponentsToHeight may shrink them for this panel only.
     */
    public SeriesSelector(Context context, GarneRioPlayer mdPlayer) {
        m_mdPlayer                      = new WeakReference<>(mdPlayer);
        setStaticValues(context);
        m_watchedMarkWidth              = (int)(SIZE_WATCHED_MARK_WIDTH_DP  * s_displayScale);
        m_watchedMarkHeight             = (int)(SIZE_WATCHED_MARK_HEIGHT_DP * s_displayScale);
        m_watchedMarkRight              = (int)(SIZE_WATCHED_MARK_RIGHT_DP  * s_displayScale);
        m_watchedMarkBottom             = (int)(SIZE_WATCHED_MARK_BOTTOM_DP * s_displayScale);
        m_distanceThumbnailBandBottom   = (int)(DISTANCE_THUMBNAIL_BAND_BOTTOM_DP * s_displayScale);
        m_captionSizeSp                 = 24f;
        m_marginCaption                 = (int)(MARGIN_CAPTION_DP * s_displayScale);
    }

    /**
     * Returns true only when the hiding slide was actually started. It returns false while the
     * panel is hidden or already animating, and before measuring, when the animations are still
     * null and only a warning is logged.
     */
    public boolean tryClose() {
        boolean result = false;

        if (!m_isHidden) {
            if(m_showingAnimation == null || m_hidingAnimation == null) {
                Log.w(LOG_TAG, "Tried to click handle before animations were setup");
            } else if(!m_isAnimating) {
                m_layout.startAnimation(m_hidingAnimation);
                result = true;
            }}

        return result;
    }

    /**
     * Space left below the panel: container height minus top margin, ear height (unless hidden),
     * band height and bottom view height. For example, 1080 - 200 - 119 - 491 - 150 gives 120.
     */
    public int getBottomMarginSpace() {
        return m_containerHeight - ((RelativeLayout.LayoutParams)m_layout.getLayoutParams()).topMargin
                - (m_hideEar ? 0 : m_ear.getLayoutParams().height) - m_mainBand.getLayoutParams().height
                - m_bottomViewHeight;
    }

    @SuppressLint("WrongViewCast")
    @Override
    public void inflateLayout(LayoutInflater inflater) {
        // Kept for the adapter, which inflates item views later.
        m_inflater = inflater;
        // With a null root the XML root's layout attributes are not applied, so the container's
        // addView supplies the params that afterSizesMeasured casts to
        // RelativeLayout.LayoutParams.
        m_layout = (LinearLayout) inflater.inflate(R.layout.selector_series, null);

        m_ear = m_layout.findViewById(R.id.season_ear);

        m_buttonLeft = m_layout.findViewById(R.id.button_left);
        m_buttonLeft.setOnClickListener(this);
        m_seasonTitle = (TextView) m_layout.findViewById(R.id.season_title);
        m_buttonRight = m_layout.findViewById(R.id.button_right);
        m_buttonRight.setOnClickListener(this);
        m_mainBand = m_layout.findViewById(R.id.main_band);

        m_verticalContainer = m_layout.findViewById(R.id.episodes_title_container);
        m_verticalTextView  = (TextView) m_layout.findViewById(R.id.episodes_vertical_label);

        // The loaded animation is attached to the vertical label, and the cast requires the
        // resource to hold a rotate animation.
        RotateAnimation rotateAnim = (RotateAnimation)AnimationUtils.loadAnimation(inflater.getContext(), R.anim.rotate_compat);

        m_verticalTextView.setAnimation(rotateAnim);
        m_verticalTextView.setVisibility(View.VISIBLE);
        m_verticalTextView.setText(Tr.EPISODES.get());
        // Handle clicks go to onClick, which shows or hides the whole panel.
        m_verticalContainer.setOnClickListener(this);

        m_listView = (HorizontalListView) m_layout.findViewById(R.id.list_view);
        //on non-STB builds, item clicks come from the list view; on STB builds, from the item layouts in the adapter
        if(!GarneRioPlayer.IS_STB_BUILD) {
            m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item view carries its position as a tag from getView, so onClick handles
                    // it as an episode click.
                    SeriesSelector.this.onClick(view);
                }
            });}
    }//inflateLayout()

    @Override
    public LinearLayout getLayout() {
        return m_layout;
    }

    @Override
    public void addToLayout(RelativeLayout container, View topView, View bottomView) {
        // The panel is added first so the measuring listener sees it in the layout pass; placement
        // then happens later, not during this call.
        container.addView(m_layout);
        measureAndSetupPosition(container, topView, bottomView);
    }

    @Override
    public void setData(JSONArray data) {
        // The adapter is created on the first setData, and updateView skips the list while it is
        // still null.
        if (m_adapter == null) {
            m_adapter = new MyAdapter();
            m_listView.setAdapter(m_adapter);
        }
        // Only the season array is replaced here; the list keeps showing the old episodes until
        // updateView picks a season.
        m_items = data;
        m_adapter.notifyDataSetChanged();
    }

    @Override
    public void updateView(int whichSeason) {
        m_selectedSeason = whichSeason;

        if(m_mdPlayer.get() != null) {
            if(m_selectedSeason >= m_items.length()) {
                // An out-of-range index falls back to the first season, or to -1 when there are no
                // seasons, which leads to the cleared title and disabled arrows below.
                m_selectedSeason = m_items.length() > 0 ? 0 : m_items.length() - 1; // sanity check
            }

            // With one or zero seasons the ear is GONE, so it takes no space and the panel is just
            // the band.
            if (m_items.length() <= 1) {
                m_ear.setVisibility(View.GONE);
                m_hideEar = true;
            } else {
                m_ear.setVisibility(View.VISIBLE);
                m_hideEar = false;
            }//if-else(only 1 season); based on that, the controls appear with the left ear or not

            JSONObject curSeason = null;
            if(m_items != null && m_selectedSeason >= 0 && m_selectedSeason < m_items.length()) {
                curSeason = JsonEX.getObject(m_items, m_selectedSeason);
                m_seasonTitle.setText(curSeason.optString("title"));
                // For example, with 3 seasons and index 2, the left arrow is enabled and the right
                // arrow is disabled.
                m_buttonLeft.setEnabled(m_selectedSeason > 0);
                m_buttonRight.setEnabled(m_selectedSeason < m_items.length() - 1);
            } else {
                m_seasonTitle.setText("");
                m_buttonLeft.setEnabled(false);
                m_buttonRight.setEnabled(false);
            }//if-else(valid season index)
            //show the arrow buttons for changing seasons; if there are no more seasons in some direction, the corresponding button is invisible, but occupies space
            m_buttonLeft.setVisibility(m_buttonLeft.isEnabled() ? View.VISIBLE : View.INVISIBLE);
            m_buttonRight.setVisibility(m_buttonRight.isEnabled() ? View.VISIBLE : View.INVISIBLE);

            if (m_adapter != null) {
                // The selected season's "items" array becomes the adapter's data, and the adapter
                // turns null into an empty array.
                m_adapter.setCurrentItems(JsonEX.getArray(JsonEX.getObject(m_items, m_selectedSeason), "items"));

                m_adapter.notifyDataSetChanged();

                // The flag is cleared before scrolling, so the request is honoured once.
                if (m_shouldAutoscrollOnUpdate) {
                    m_shouldAutoscrollOnUpdate = false;
                    autoscrollToPosition();
                }}}//if(mdPlayer != null)
    }//updateView()

    /**
     * The listener may fire on many layout passes. Only when the bottom view, top view and
     * container all report positive sizes does it compute the usable height (for example, 1080 -
     * 150 - 120 = 810), remove itself and place the panel.
     */
    private void measureAndSetupPosition(View _container, View _topView, View _bottomView) {
        final View container  = _container; //the main layout
        final View topView    = _topView;
        final View bottomView = _bottomView;

        ViewTreeObserver vto = _topView.getViewTreeObserver();
        //Listener for the layout change in the topView
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!m_heightsWereMeasured) {
                    m_bottomViewHeight = bottomView.getMeasuredHeight();
                    m_topViewHeight    = topView.getMeasuredHeight();
                    m_containerWidth   = container.getMeasuredWidth();
                    m_containerHeight  = container.getMeasuredHeight();

                    if (m_bottomViewHeight > 0 && m_topViewHeight > 0
                            && m_containerWidth > 0 && m_containerHeight > 0) {
                        m_usableSpaceHeight = m_containerHeight - m_bottomViewHeight - m_topViewHeight;

                        // Removing the listener stops later layout passes from re-running the
                        // placement.
                        topView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        m_heightsWereMeasured = true;
                        afterSizesMeasured();
                    }//if(we have all concerned size values)
                }//if(sizes were not measured yet)
            }//onGlobalLayout()
        });//vto.addOnGlobalLayoutListener()
    }//measureAndSetupPosition()

    /**
     * Chooses between a shrunk placement and a full-size one, builds the slide animations from the
     * resulting width, and then parks the panel at its hidden margin.
     */
    private void afterSizesMeasured() {
        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams)m_layout.getLayoutParams();

        m_listItemHalfPaddingScaled = s_sizeListItemHalfPaddingPx;

        // At density 2 the full panel needs 119 + 491 + 22 + 36 = 668 px. With 600 px usable, the
        // panel is scaled to fit 600 - 36 - 22 = 542 px.
        if(s_sizeEarHeightPx + s_sizeMainHeightPx + s_distanceMinTopEarPx + s_distanceMinBandBottomPx > m_usableSpaceHeight) {
            Log.i(LOG_TAG, "Scaled down the selector");

            scaleComponentsToHeight(m_usableSpaceHeight - s_distanceMinBandBottomPx - s_distanceMinTopEarPx);

            // In the shrunk layout the panel sits just below the minimum gap, with a fixed 12 dp
            // left margin, and fills the rest of the width.
            rllp.topMargin  = m_topViewHeight + s_distanceMinTopEarPx;
            rllp.leftMargin = s_distanceLeftDownscaledPx;
            rllp.width      = m_containerWidth - s_distanceLeftDownscaledPx;
        } else {
            // Full size uses a 60.5 dp gap above the ear, but centres vertically when less than
            // that gap would remain below. At density 2 with 810 usable: 810 - 121 - 119 - 491 =
            // 79 < 121, so the gap is (810 - 119 - 491) / 2 = 100 and the left margin is 150.
            int distanceFromTop = s_distanceMaxTopEarPx;

            if(m_usableSpaceHeight - distanceFromTop - s_sizeEarHeightPx - s_sizeMainHeightPx < s_distanceMaxTopEarPx) {
                distanceFromTop = (m_usableSpaceHeight - s_sizeEarHeightPx - s_sizeMainHeightPx) / 2;
            }//if(there is less space than anticipated for all components)

            rllp.topMargin      = m_topViewHeight + distanceFromTop;
            rllp.leftMargin     = (int)(1.5f * distanceFromTop);
            rllp.width          = m_containerWidth - rllp.leftMargin;
        }//if-else(the controls don't fit in the available space, scale down the UI)

        // Hiding slides right by the panel width minus the handle width, and showing slides back
        // from that offset to 0. These translations only move what is drawn, so the real margin is
        // changed in onClick and onAnimationEnd.
        m_hidingAnimation = new TranslateAnimation(0f, rllp.width - m_verticalContainer.getLayoutParams().width, 0f, 0f);
        m_hidingAnimation.setDuration(ANIMATION_DURATION_MS);
        m_hidingAnimation.setAnimationListener(SeriesSelector.this);

        // Equals the shown margin plus the slide distance. With shown margin L, width W - L and
        // handle h, L + (W - L - h) = W - h, so the drawn end of the hiding slide matches the
        // committed margin.
        m_hiddenLeftMargin = m_containerWidth - m_verticalContainer.getLayoutParams().width;

        m_showingAnimation = new TranslateAnimation(rllp.width - m_verticalContainer.getLayoutParams().width, 0f, 0f, 0f);
        m_showingAnimation.setDuration(ANIMATION_DURATION_MS);
        m_showingAnimation.setAnimationListener(SeriesSelector.this);

        m_shownLeftMargin = rllp.leftMargin;

        // The panel starts hidden, leaving only the handle inside the container.
        m_rllp                      = (RelativeLayout.LayoutParams)m_layout.getLayoutParams();
        m_isHidden                  = true;
        m_rllp.leftMargin           = m_hiddenLeftMargin;
    }//afterSizesMeasured()

    /**
     * Ratio = target height / (ear + band); for example, 542 / 610 ≈ 0.889. Each *= on an int
     * truncates, so a 491 px band becomes 436.
     */
    private int scaleComponentsToHeight(int newHeight) {
        int result = 0;

        float resizeRatio = (float)newHeight / (float)(s_sizeEarHeightPx + s_sizeMainHeightPx);

        // A target of zero or less, when the usable space is smaller than the minimum gaps, leaves
        // every size unchanged.
        if(resizeRatio <= 0.f) {
            Log.w(LOG_TAG, "scaleComponentsToHeight: newHeight <= 0, aborting operation");
            result = m_ear.getLayoutParams().height + m_mainBand.getLayoutParams().height;
        } else {
            LinearLayout.LayoutParams earLayoutParams = (LinearLayout.LayoutParams)m_ear.getLayoutParams();

            earLayoutParams.width  *= resizeRatio;
            earLayoutParams.height *= resizeRatio;

            m_buttonLeft.getLayoutParams().width  *= resizeRatio;
            m_buttonRight.getLayoutParams().width *= resizeRatio;

            m_mainBand.getLayoutParams().height  *= resizeRatio;

            // The handle never narrows below 48 dp, and the ear's left margin matches the handle
            // width so the ear starts past it.
            m_verticalContainer.getLayoutParams().width =
                    Math.max((int)(m_verticalContainer.getLayoutParams().width * resizeRatio), (int)(48 * s_displayScale));
            earLayoutParams.leftMargin = m_verticalContainer.getLayoutParams().width;

            // getTextSize reports pixels, hence the pixel unit. The ratio is floored at 0.5, so
            // the text shrinks to at most half its size.
            m_verticalTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (int)(Math.max(resizeRatio, 0.5f) * m_verticalTextView.getTextSize()));

            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) m_listView.getLayoutParams();

            linearLayoutParams.topMargin *= resizeRatio;

            // The thumbnail gap, padding and watched-mark sizes shrink here too, but take effect
            // only in item views inflated afterwards.
            m_distanceThumbnailBandBottom *= resizeRatio;

            m_seasonTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (int)(Math.max(resizeRatio, 0.5f) * m_seasonTitle.getTextSize()));

            m_listItemHalfPaddingScaled *= resizeRatio;

            m_watchedMarkBottom *= resizeRatio;
            m_watchedMarkHeight *= resizeRatio;
            m_watchedMarkRight  *= resizeRatio;
            m_watchedMarkWidth  *= resizeRatio;

            m_captionSizeSp *= resizeRatio;
            if(m_captionSizeSp < 12f) {
                m_captionSizeSp = 12f;
            }//if(caption is too small)

            result = linearLayoutParams.height + m_mainBand.getLayoutParams().height;
        }//if-else(invalid scale ratio); else()

        return result;
    }//scaleComponentsToHeight()

    private void autoscrollToPosition() {
        // Scrolls only when the shown season is the one playing, putting the current episode one
        // item from the left edge. For example, index 5 with 200 px items gives x = 800. Both
        // callers reach this only after checking that the player reference is non-null.
        if(m_selectedSeason == m_mdPlayer.get().getCurrentStationSetIndex()) {
            m_listView.setCurrX((m_mdPlayer.get().getCurrentStationIndex() - 1) * m_listItemWidth);
        }//if(we are scrolling to the active list)
    }//autoscrollToPosition()

    @Override
    public void onClick(View v) {
        // Branches on which view was clicked: handle, arrows, or otherwise an episode item.
        if (v == m_verticalContainer) {
            if(m_showingAnimation == null || m_hidingAnimation == null) {
                Log.w(LOG_TAG, "Tried to click handle before animations were setup");
            } else if(!m_isAnimating) {
                if (m_isHidden) {
                    // Before showing, the real margin moves to the shown position. The showing
                    // slide then starts drawn at the hidden offset and ends where the panel now
                    // truly is.
                    m_rllp.leftMargin       = m_shownLeftMargin;

                    m_layout.getParent().requestLayout();

                    m_layout.startAnimation(m_showingAnimation);
                } else {
                    // When hiding, the margin changes only in onAnimationEnd, after the slide
                    // finishes.
                    m_layout.startAnimation(m_hidingAnimation);
                }}//if(animations were inited); if-else(clicked handle)
        } else if (v == m_buttonLeft) {
            if(m_selectedSeason > 0) {
                updateView(m_selectedSeason - 1);
            }//if(there is another lesser season)
        } else if (v == m_buttonRight) {
            if(m_items != null && m_selectedSeason < m_items.length() - 1) {
                updateView(m_selectedSeason + 1);
            }//if(there is a season after the current one)
        } else {
            // The tag is the item position set in getView, or -1 without an Integer tag. Playback
            // is requested only when that episode or season differs from what is playing.
            int pos = v.getTag() instanceof Integer ? (Integer)v.getTag() : -1;

            if(m_mdPlayer.get() != null) {
                if(m_mdPlayer.get().getCurrentStationIndex() != pos
                        || m_mdPlayer.get().getCurrentStationSetIndex() != m_selectedSeason) {
                    m_mdPlayer.get().playChannel(m_selectedSeason, pos);
                }//if(the video is not the current one)
            }}//if(this is a list item click); if-else
    }//onClick()

    @Override
    public void onAnimationStart(Animation animation) {
        // The ear is hidden while sliding; INVISIBLE keeps its space, and GONE is kept when there
        // is a single season.
        if (animation == m_hidingAnimation || animation == m_showingAnimation) {
            //hides the series ear during the animation
            m_ear.setVisibility(m_hideEar ? View.GONE : View.INVISIBLE);
            m_isAnimating = true;

            if(animation == m_hidingAnimation) {
                Log.i(LOG_TAG, "anim: starting hiding");
            } else {
                Log.i(LOG_TAG, "anim: starting showing");
            }}
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == m_hidingAnimation || animation == m_showingAnimation) {
            if (!m_hideEar) {
                m_ear.setVisibility(View.VISIBLE);
            }
            // The ear's parent is asked for a new layout after the ear is shown again.
            m_ear.getParent().requestLayout();

            m_isAnimating = false;
        }//if(the animation is one step of showing/hiding the selector)

        // After hiding, the off-screen margin is committed so the panel stays put once the
        // translation ends. After showing, the list is refreshed and autoscrolls only on this
        // instance's first show.
        if(animation == m_hidingAnimation) {
            m_isHidden = true;
            m_rllp.leftMargin = m_hiddenLeftMargin;
            m_layout.getParent().requestLayout();

            Log.i(LOG_TAG, "anim: ending hiding");
        } else if(animation == m_showingAnimation) {
            m_isHidden = false;
            if (m_adapter != null) {
                m_adapter.notifyDataSetChanged();

                if (!m_alreadyAutoscrolled && m_mdPlayer.get() != null) {
                    m_alreadyAutoscrolled = true;
                    autoscrollToPosition();
                }}//if(adapter is ready)

            Log.i(LOG_TAG, "anim: ending showing");
        }//if-else(hiding/showing animation)
    }//onAnimationEnd()

    //interface methods unused
    @Override
    public void onAnimationRepeat(Animation animation) {}

    /**
     * Adapter over the selected season's episode array. It sizes new item views from the
     * selector's scaled values and marks watched and current episodes using the player.
     */
    private class MyAdapter extends BaseAdapter {
        private JSONArray m_currentItems;

        MyAdapter() {
            super();
            m_currentItems = new JSONArray();
        }
        void setCurrentItems(JSONArray currentItems) {
            // Null becomes an empty array, so getCount always has an array to measure.
            m_currentItems = currentItems != null ? currentItems : new JSONArray();
        }
        @Override
        public int getCount() {
            return m_currentItems.length();
        }

        @Override
        public Object getItem(int position) {
            return m_currentItems != null ? JsonEX.getObject(m_currentItems, position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        @SuppressWarnings("ConstantConditions, deprecated")
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view keeps its earlier sizing and listeners; only new views are sized
            // below.
            RelativeLayout itemLayout = (RelativeLayout)convertView;

            ImageView iv    = null;
            ImageView wm    = null;
            TextView  tv    = null;

            if(itemLayout == null) {
                itemLayout = (RelativeLayout) m_inflater.inflate(R.layout.item_selector_series, null);

                LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) m_listView.getLayoutParams();

                // Item height is the band height minus the list's top margin, and the width
                // follows a 379:374 ratio. For example, a 491 px band with a 20 px margin gives
                // 471 high and 471 * 379 / 374 = 477 wide.
                int iHeight = m_mainBand.getLayoutParams().height - linearLayoutParams.topMargin;
                int iWidth  = (iHeight * 379) / 374;

                // Recorded for autoscrollToPosition.
                m_listItemWidth = iWidth;
                itemLayout.setLayoutParams(new ViewGroup.LayoutParams(iWidth, iHeight));

                iv = (ImageView) itemLayout.findViewById(R.id.thumbnail_view);

                // The thumbnail leaves a gap at the bottom of the item for the caption.
                iv.getLayoutParams().height = iHeight - m_distanceThumbnailBandBottom;
                iv.setPadding(m_listItemHalfPaddingScaled, m_listItemHalfPaddingScaled, m_listItemHalfPaddingScaled, m_listItemHalfPaddingScaled);

                wm = (ImageView) itemLayout.findViewById(R.id.thumbnail_watched_mark);
                RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) wm.getLayoutParams();

                rllp.width      = m_watchedMarkWidth;
                rllp.height     = m_watchedMarkHeight;
                rllp.bottomMargin = m_watchedMarkBottom;
                rllp.rightMargin  = m_watchedMarkRight;

                tv = (TextView) itemLayout.findViewById(R.id.caption);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, m_captionSizeSp);
                ((RelativeLayout.LayoutParams)tv.getLayoutParams()).leftMargin = m_listItemHalfPaddingScaled;
                ((RelativeLayout.LayoutParams)tv.getLayoutParams()).rightMargin = m_listItemHalfPaddingScaled;
                ((RelativeLayout.LayoutParams)tv.getLayoutParams()).topMargin = m_marginCaption;

                // On STB builds the item layout itself takes the click, matching the choice made
                // in inflateLayout.
                if(GarneRioPlayer.IS_STB_BUILD) {
                    itemLayout.setOnClickListener(SeriesSelector.this);
                }}//if(need to init layout controls for a new itemLayout)

            // The tag is set on every call, recycled views included, so onClick reads the current
            // position.
            itemLayout.setTag(position);

            JSONObject obj = (JSONObject)getItem(position);
            String url = obj.optString("thumbnail");
            GarneRioPlayer mdPlayer = m_mdPlayer.get();

            if(iv == null) {
                iv = (ImageView) itemLayout.findViewById(R.id.thumbnail_view);
            }

            // Clearing the image first keeps a recycled view from showing its previous thumbnail
            // while the new one loads.
            iv.setImageDrawable(null);
            ImageLoader.Load(iv, url, 5, true, mdPlayer);

            if(wm == null) {
                wm = (ImageView) itemLayout.findViewById(R.id.thumbnail_watched_mark);
            }
            // An episode is marked watched if the player's watched set holds this season and
            // position, or else if the JSON item has "watched" set to true.
            GarneRioPlayer.EpisodeIndex ei = new GarneRioPlayer.EpisodeIndex(m_selectedSeason, position);

            if(mdPlayer != null && mdPlayer.getWatchedEpisodes() != null && mdPlayer.getWatchedEpisodes().contains(ei)) {
                wm.setVisibility(View.VISIBLE);
            } else {
                wm.setVisibility(obj.optBoolean("watched") ? View.VISIBLE : View.GONE);
            }

            if(tv == null) {
                tv = (TextView)itemLayout.findViewById(R.id.caption);
            }
            // Only the episode now playing in this season is selected and shows its caption; other
            // captions are INVISIBLE but keep their space.
            if(mdPlayer != null && mdPlayer.getCurrentStationIndex() == position
                && m_selectedSeason == mdPlayer.getCurrentStationSetIndex()) {
                iv.setSelected(true);
                tv.setVisibility(View.VISIBLE);
                tv.setText(obj.optString("caption"));
            } else {
                iv.setSelected(false);
                tv.setVisibility(View.INVISIBLE);
            }

            return itemLayout;
        }//getView()
    }//Adapter
}
