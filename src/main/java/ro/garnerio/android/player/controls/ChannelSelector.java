/*
 * Shows a horizontally scrolling strip of channel logos between two arrow buttons and starts
 * playback of the channel the user picks. The expected call order is inflateLayout, then
 * addToLayout (which works out the real item size from the panel height), then setData and
 * updateView. The inner adapter builds logo cells from the first superstation's items. onScrolled
 * hides each arrow once the strip reaches that end, and updateView scrolls so the current station
 * sits in the middle. Every item is as wide as the list height plus twice the half spacing.
 */
package ro.garnerio.android.player.controls;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.HorizontalListView;
import ro.garnerio.android.commonlibrary.JsonEX;
import ro.garnerio.android.commonlibrary.images.ImageLoader;
import ro.garnerio.android.player.GarneRioPlayer;
import ro.garnerio.android.player.R;

public class ChannelSelector extends BaseSelector implements HorizontalListView.OnScrollListener, View.OnClickListener {
	private LinearLayout m_layout;
	private View m_leftButton, m_rightButton;
	private MyAdapter m_adapter;
	private HorizontalListView m_listView;
	private int m_screenWidth;
	private int m_buttonWidth;
	private int m_listItemHeight;
	private int m_imageHalfSpacing;
	private static final int IMAGE_HALF_SPACING_DP = 16;
	
	public ChannelSelector(GarneRioPlayer mdPlayer) {
		m_mdPlayer = new WeakReference<GarneRioPlayer>(mdPlayer); 
		// Takes the larger display dimension as the screen width, so all scroll maths assumes a
		// landscape-wide strip whatever the current orientation.
		m_screenWidth = Math.max(mdPlayer.getWindowManager().getDefaultDisplay().getWidth(), mdPlayer.getWindowManager().getDefaultDisplay().getHeight());
		float scale = mdPlayer.getResources().getDisplayMetrics().density;
		m_imageHalfSpacing = (int) (IMAGE_HALF_SPACING_DP * scale);
	}

	@Override
	public void inflateLayout(LayoutInflater inflater) {
		m_layout = (LinearLayout) inflater.inflate(R.layout.selector_channels, null);
		
		m_leftButton = m_layout.findViewById(R.id.arrow_left);
		m_rightButton = m_layout.findViewById(R.id.arrow_right);
		
		m_buttonWidth = m_leftButton.getLayoutParams().width;
		m_leftButton.setFocusable(true);
		m_rightButton.setFocusable(true);
		m_leftButton.setOnClickListener(this);
		m_rightButton.setOnClickListener(this);
		
		m_listView = (HorizontalListView) m_layout.findViewById(R.id.list_view);
		// m_listItemHeight is still 0 at this point, so this hint holds only the spacing;
		// addToLayout sets it again once the height is known.
		m_listView.setChildWidthHint(m_listItemHeight + 2 * m_imageHalfSpacing);
		// On set-top-box builds each cell gets this selector as its click listener in getView and
		// arrow keys go to the player; on touch builds the list's item click is forwarded to
		// onClick instead.
		if (GarneRioPlayer.IS_STB_BUILD) {
			m_listView.setFocusable(false);
			m_listView.setOnArrowNavigationListener(m_mdPlayer.get());
		}
		if (!GarneRioPlayer.IS_STB_BUILD) {
			m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					onClick(view);
				}
			});
		}
		m_listView.setOnScrollListener(this);
	}

	@Override
	public LinearLayout getLayout() {
		return m_layout;
	}

	@Override
	public void addToLayout(android.widget.RelativeLayout bottomPanelLayout, View clipperLayout, View appView) {
		bottomPanelLayout.addView(m_layout);
		RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) m_layout.getLayoutParams();
		rllp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		float d = m_layout.getContext().getResources().getDisplayMetrics().density;
		// The panel is 83dp tall and the item height is that minus the list margins. Example:
		// density 2 gives 166 px; with 10 px top and bottom margins the item height is 146 and,
		// with 16dp half spacing (32 px), the item width is 146 + 64 = 210.
		rllp.height = (int) (83 * d);
		rllp.topMargin = clipperLayout.getLayoutParams().height + (int) (50 * d);
		LinearLayout.LayoutParams lllp = (LinearLayout.LayoutParams) m_listView.getLayoutParams();
		m_listItemHeight = rllp.height - lllp.bottomMargin - lllp.topMargin;
		m_listView.setChildWidthHint(m_listItemHeight + 2 * m_imageHalfSpacing);
	}

	@Override
	public void setData(JSONArray superstations) {
		if (m_adapter == null) {
			m_adapter = new MyAdapter(this);
			m_listView.setAdapter(m_adapter);
		}
		
		// Only the "items" array of the first superstation is listed, which matches playChannel(0,
		// ...) in onClick.
		m_items = JsonEX.getArray(JsonEX.getObject(superstations, 0), "items");
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public void updateView(int superstationIndex) {
		if (m_mdPlayer.get() != null) {
			int selectedIndex = m_mdPlayer.get().getCurrentStationIndex();
			
			// item centered in list view
			// m_screenWidth - (m_buttonWidth * 2) is the width between the arrow buttons, where items are listed
			int destinationX = (m_listItemHeight + 2 * m_imageHalfSpacing) * selectedIndex
				- (m_screenWidth - (m_buttonWidth * 2)) / 2
				+ (m_listItemHeight + 2 * m_imageHalfSpacing) / 2;
			m_listView.setCurrX(destinationX);
			m_adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onScrolled(HorizontalListView v, int x) {
		// A 5 px tolerance counts a scroll position near the start as the start.
		if (x <= 5) m_leftButton.setVisibility(View.INVISIBLE);
		else m_leftButton.setVisibility(View.VISIBLE);
		
		if (m_items != null) {
			int itemWidth = m_listItemHeight + 2 * m_imageHalfSpacing;
			// The last scroll position is the total item width minus the visible gap. Example: 10
			// items of 210 is 2100, gap 1280 - 200 = 1080, so the right arrow hides once x reaches
			// 1015.
			if (x >= m_items.length() * itemWidth - m_screenWidth + 2 * m_buttonWidth - 5)
				m_rightButton.setVisibility(View.INVISIBLE);
			
			else m_rightButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.arrow_left)
			m_listView.arrowScroll(View.FOCUS_LEFT);
		else if (v.getId() == R.id.arrow_right)
			m_listView.arrowScroll(View.FOCUS_RIGHT);
		else {
			// Cells carry their list position as the tag set in getView; tapping the station
			// already playing does nothing.
			int position = ((Integer) v.getTag()).intValue();
			if (m_mdPlayer.get() != null
					&& m_mdPlayer.get().getCurrentStationIndex() != position)
				m_mdPlayer.get().playChannel(0, position);
		}
	}	

	private class MyAdapter extends BaseAdapter {
		private View.OnClickListener m_clickListener;
		private  int m_bgResourceId;
		
		public MyAdapter(View.OnClickListener clickListener) {
			m_clickListener = clickListener;
			TypedValue typedValue = new TypedValue();
			GarneRioPlayer player = m_mdPlayer.get();
			// Uses the theme's brandedBgSelector drawable as the cell background when the player
			// is still alive and the attribute resolves, otherwise the default rounded rectangle.
			if (player != null && player.getTheme().resolveAttribute(R.attr.brandedBgSelector, typedValue, true)) {
				m_bgResourceId = typedValue.resourceId;
			} else {
				m_bgResourceId = R.drawable.md_rounded_rect;
			}
		}

		@Override
		public int getCount() {
			return m_items != null ? m_items.length() : 0;
		}

		@Override
		public Object getItem(int position) {
			return JsonEX.getObject(m_items, position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView cell = (ImageView) convertView;
			if (cell == null) {
				cell = new ImageView(m_layout.getContext());
				cell.setLayoutParams(new ViewGroup.LayoutParams(
					m_listItemHeight + 2 * m_imageHalfSpacing,
					m_listItemHeight));
				cell.setScaleType(ImageView.ScaleType.FIT_CENTER);
				cell.setBackgroundResource(m_bgResourceId);
				cell.setFocusable(true);
				if (GarneRioPlayer.IS_STB_BUILD)
					cell.setOnClickListener(m_clickListener);
			} else {
				// Clears a recycled cell's image so the previous logo is not shown while the new
				// one loads.
				cell.setImageDrawable(null);
			}
			
			JSONObject jo = (JSONObject) getItem(position);
			String thumbnailUrl = jo.optString("stationListLogo");
			
			cell.setTag(Integer.valueOf(position));
			ImageLoader.Load(cell, thumbnailUrl, 1, true, m_mdPlayer.get());
			// Marks only the current station as selected; updateView's notifyDataSetChanged
			// redraws cells so this follows channel changes.
			cell.setSelected(m_mdPlayer.get() != null
				&& m_mdPlayer.get().getCurrentStationIndex() == position);
			return cell;
		}
		
	}
}
