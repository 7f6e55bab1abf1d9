/*
 * Backs a vertical list whose rows are built in code from a JSON array. setItems flattens nested
 * arrays into one entry per row, getItemViewType picks a row kind from each entry's JSON type, and
 * getView builds a row view when none is recycled and then binds the entry's fields to it.
 * Dimensions and resources set through initDimensions and initResources are read only when row
 * views are built, so both must be called before the list first asks for views. Taps on thumbnail
 * cells and on horizontal strip items go to the one click listener given to the constructor.
 */
package ro.garnerio.android.commonlibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.images.ImageLoader;
import ro.garnerio.android.commonlibrary.images.ImageLoader.ImageLoaderDelegate;

public class TVListAdapter extends BaseAdapter {	
	/**
	 * Padding in pixels around each thumbnail; it is counted on both sides whenever a width or
	 * height is derived.
	 */
	private static final int BORDER = 3;
	/**
	 * Row view types, which must stay within 0 to TYPE_MAX_COUNT - 1 because getViewTypeCount
	 * returns TYPE_MAX_COUNT.
	 */
	private static final int TYPE_STRING = 0;	
	private static final int TYPE_HLV = 1;	
	private static final int TYPE_LIVE_SIMPLE = 2;
	private static final int TYPE_LIVE_DOUBLE = 3;
	private static final int TYPE_EMPTY = 4;
	private static final int TYPE_MAX_COUNT = TYPE_EMPTY + 1;		
	/**
	 * Unscaled thumbnail height, used for live cells and as the strip height when an entry has no
	 * thumbnailHeight.
	 */
	private static final int ICON_HEIGHT_DEFAULT = 151;

	/**
	 * Holds the two cells of a condensed row, which shows two consecutive items side by side.
	 */
	private class DoubleViewHolder {
		SimpleViewHolder cell1;
		SimpleViewHolder cell2;
	}
	
	private class HLVViewHolder {
		TextView title;
		HorizontalListView hlv;
	}
	
	/**
	 * Keeps the child views of one live cell so getView can rebind a recycled cell without
	 * searching its children.
	 */
	private class SimpleViewHolder {
		ImageView thumbnail;
		TextView title;
		TextView subtitle1;
		TextView subtitle2;		
		View button;
		
		/**
		 * These IDs only need to be unique within one cell, because the RelativeLayout rules below
		 * refer to siblings by these values.
		 */
		private static final int ID_THUMBNAIL = 1;
		private static final int ID_TITLE = 2;
		private static final int ID_SUBTITLE1 = 3;
		private static final int ID_SUBTITLE2 = 4;
		
		/**
		 * Builds a new cell from the adapter's current sizes, colors and listener, and stores each
		 * child in this holder; until initDimensions runs, m_iconWidth and m_iconHeightDefault are
		 * zero and the thumbnail gets no size.
		 */
		public RelativeLayout generateCell() {
			LayoutParams thumbnailLayout = new LayoutParams(m_iconWidth, m_iconHeightDefault);	
			thumbnailLayout.rightMargin = m_space;
			
			LayoutParams titleLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			titleLayout.addRule(RelativeLayout.RIGHT_OF, ID_THUMBNAIL);
			
			LayoutParams subtitle1Layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			subtitle1Layout.addRule(RelativeLayout.BELOW, ID_TITLE);
			subtitle1Layout.addRule(RelativeLayout.RIGHT_OF, ID_THUMBNAIL);
			
			LayoutParams subtitle2Layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			subtitle2Layout.addRule(RelativeLayout.BELOW, ID_SUBTITLE1);
			subtitle2Layout.addRule(RelativeLayout.RIGHT_OF, ID_THUMBNAIL);
			
			LayoutParams buttonLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			buttonLayout.addRule(RelativeLayout.RIGHT_OF, ID_THUMBNAIL);
			buttonLayout.addRule(RelativeLayout.ALIGN_TOP, ID_THUMBNAIL);
			buttonLayout.addRule(RelativeLayout.ALIGN_BOTTOM, ID_THUMBNAIL);
			// The negative margin pulls the button back over the thumbnail's right border by
			// BORDER pixels.
			buttonLayout.leftMargin = -BORDER;
			
			thumbnail = new ImageView(m_context);
			thumbnail.setLayoutParams(thumbnailLayout);			
			thumbnail.setScaleType(ScaleType.FIT_XY);			
			thumbnail.setId(ID_THUMBNAIL);			
			thumbnail.setBackgroundResource(m_backgroundResourceID);			
			thumbnail.setPadding(BORDER, BORDER, BORDER, BORDER);			
			// Thumbnail taps go to the same listener as the button; getView tags the thumbnail
			// with the whole item object and the button with the title string, so the listener can
			// tell the two apart by tag type.
			thumbnail.setOnClickListener(m_clickListener);
			
			title = new TextView(m_context);			
			title.setTypeface(Typeface.DEFAULT_BOLD);
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_textSize);			
			title.setTextColor(Color.WHITE);			
			title.setSingleLine(true);			
			title.setEllipsize(TruncateAt.END);			
			title.setId(ID_TITLE);			
			title.setLayoutParams(titleLayout);
			
			subtitle1 = new TextView(m_context);			
			subtitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_textSize);			
			subtitle1.setTextColor(Color.WHITE);			
			subtitle1.setMaxLines(2);			
			subtitle1.setEllipsize(TruncateAt.END);			
			subtitle1.setId(ID_SUBTITLE1);		
			subtitle1.setLayoutParams(subtitle1Layout);
			
			subtitle2 = new TextView(m_context);
			subtitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_textSize);
			subtitle2.setTextColor(m_subtitle2TextColor);
			subtitle2.setMaxLines(2);
			subtitle2.setEllipsize(TruncateAt.END);
			subtitle2.setId(ID_SUBTITLE2);
			subtitle2.setLayoutParams(subtitle2Layout);
			
			// The button spans the text area beside the thumbnail, and because it is added last it
			// sits above the text views and receives taps on that area.
			button = new Button(m_context);
			button.setLayoutParams(buttonLayout);
			button.setBackgroundResource(m_backgroundResourceID);
			button.setOnClickListener(m_clickListener);
			
			RelativeLayout cell = new RelativeLayout(m_context);		
			cell.setBackgroundColor(Color.TRANSPARENT);			
			cell.addView(thumbnail);			
			cell.addView(title);			
			cell.addView(subtitle1);
			cell.addView(subtitle2);
			cell.addView(button);
			
			return cell;
		}
	}
	
	/*-------------------------- PRIVATE MEMBERS ---------------------------*/
	private Context m_context;	
	private OnClickListener m_clickListener;	
	/**
	 * Flattened rows built by setItems: title strings, strip objects, and one-item or two-item
	 * arrays for live rows.
	 */
	private JSONArray m_items = new JSONArray();		
	/**
	 * Fixed at construction; it decides both how setItems groups items and which live row type is
	 * used.
	 */
	private boolean m_isCondensed = false;
	private int m_iconWidth;
	private int m_iconHeightDefault;
	private int m_space;
	private int m_textSize;	
	private int m_subtitle2TextColor;
	private int m_backgroundResourceID;
	private int m_titleCellBackgroundResourceID;
	private int m_titleCellBackgroundTintColor;
	private ImageLoaderDelegate m_imageLoaderDelegate;
	/**
	 * Multiplier applied to every height the adapter derives.
	 */
	private double m_heightScaleFactor;
	
	/*------------------------ CONSTRUCTOR / INIT --------------------------*/
	public TVListAdapter(	Context context, 
							boolean isCondensed, 
							OnClickListener clickListener, 
							ImageLoaderDelegate imageLoaderDelegate) {		
		m_context = context;
		m_isCondensed = isCondensed;
		m_clickListener = clickListener;
		m_imageLoaderDelegate = imageLoaderDelegate;		
	}
	
	public void initDimensions(int iconWidth, int space, int textSize, double heightScaleFactor) {
		// Adds the border on both sides, so an iconWidth of 100 gives cells 106 pixels wide.
		m_iconWidth = iconWidth + BORDER * 2;
				
		// The cast truncates after scaling; for example, 151 * 1.5 = 226.5 becomes 226.
		m_iconHeightDefault = (int)(ICON_HEIGHT_DEFAULT * heightScaleFactor);
		
		m_space = space;
		m_heightScaleFactor = heightScaleFactor;
		m_textSize = textSize;
	}
	
	public void initResources(	int subtitle2TextColor,
								int backgroundResourceID,
								int titleCellBackgroundResourceID, 
								int titleCellBackgroundTintColor) {
		m_backgroundResourceID = backgroundResourceID;				
		m_titleCellBackgroundResourceID = titleCellBackgroundResourceID;						
		m_subtitle2TextColor = subtitle2TextColor;
		m_titleCellBackgroundTintColor = titleCellBackgroundTintColor;
	}
	
	/**
	 * Rebuilds m_items from scratch, so earlier items never survive a call; null is treated as an
	 * empty list.
	 */
	public void setItems(JSONArray items) {
		if (items == null) {
			items = new JSONArray();
		}	
		m_items = new JSONArray();
		
		int i, j;
		for (i = 0; i < items.length(); i++) {
			Object o = items.opt(i);
			// A nested array becomes one row per item, or one row per pair in condensed mode; any
			// other entry is copied through as its own row.
			if (o instanceof JSONArray) {
				JSONArray array = (JSONArray)o;
				for (j = 0; j < array.length(); j++) {
					JSONArray outArray = new JSONArray();
					outArray.put(array.opt(j));
					// in condensed mode two consecutive items share one row
					if (m_isCondensed) {
						// With an odd count, the last pair's second slot comes from opt past the
						// end, which returns null; j++ together with the loop's own increment
						// moves ahead by two.
						outArray.put(array.opt(j+1));
						j++;
					}
					m_items.put(outArray);
				}
			} else {
				m_items.put(o);
			}
		}
		
		// Makes the list query counts and views again.
		notifyDataSetChanged();
	}
	
	/*----------------------- Interface implementation ---------------------*/
	@Override
	public int getCount() {
		// Two extra rows act as empty spacers before and after the items, so even with no items
		// the list has two rows.
		return m_items.length() + 2;
	}

	@Override
	public Object getItem(int position) {
		// Indexes m_items directly, while list rows are shifted by one for the top spacer; callers
		// pass position - 1.
		return m_items.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Lets the list hand a recycled view only to rows of the same type, which the tag casts in
		// getView depend on.
		return TYPE_MAX_COUNT;
	}
	
	@Override
	public int getItemViewType(int position) {
		int type = TYPE_EMPTY;		
		// first and last rows are empty spacers
		if (position != 0 && position != getCount() - 1) {			
			// For example, position 1 reads m_items[0]; an array entry there becomes
			// TYPE_LIVE_DOUBLE in condensed mode and TYPE_LIVE_SIMPLE otherwise.
			Object o = getItem(position - 1);
			type = o instanceof String   ? TYPE_STRING :
				   o instanceof JSONObject 	? TYPE_HLV :
					m_isCondensed       ? TYPE_LIVE_DOUBLE :
					                      TYPE_LIVE_SIMPLE;
		}
		
		return type;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		
		// Views are built only when nothing is recycled; the binding below runs on every call.
		if (null == convertView) {					
			switch (type) {
				case TYPE_STRING: {
					Drawable background = m_context.getResources().getDrawable(m_titleCellBackgroundResourceID);
					// SRC_ATOP paints the tint only over the drawable's opaque pixels, which keeps
					// its shape.
					background.setColorFilter(new PorterDuffColorFilter(m_titleCellBackgroundTintColor, Mode.SRC_ATOP));
					
					TextView textCell = new TextView(m_context);
					textCell.setBackgroundDrawable(background);
					// Title rows have a fixed height of 40 pixels before scaling, for example 60
					// at a factor of 1.5.
					textCell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)(40 * m_heightScaleFactor)));					
					textCell.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_textSize);
					textCell.setGravity(Gravity.CENTER_VERTICAL);						
					textCell.setPadding(m_space, 0, 0, 0);
					textCell.setTextColor(Color.WHITE);					
					convertView = textCell;
					break;
				}
				case TYPE_HLV: {
					LinearLayout layout = new LinearLayout(m_context);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
					
					HLVViewHolder viewHolder = new HLVViewHolder();					
					viewHolder.title = new TextView(m_context);					
					viewHolder.title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					viewHolder.title.setPadding(0, 0, 0, m_space);
					viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_textSize);
					viewHolder.title.setGravity(Gravity.CENTER_VERTICAL);						
					viewHolder.title.setTextColor(Color.WHITE);					
					
					viewHolder.hlv = new HorizontalListView(m_context);
					viewHolder.hlv.setFocusable(false);
					// Passes the strip the width of one item plus the gap between items.
					viewHolder.hlv.setChildWidthHint(m_iconWidth + m_space);
					((HorizontalListView)viewHolder.hlv).interItemSpace = m_space;
					
					layout.addView(viewHolder.title);
					layout.addView(viewHolder.hlv);						
					layout.setTag(viewHolder);
					layout.setBackgroundDrawable(null);
					layout.setBackgroundColor(Color.TRANSPARENT);
					convertView = layout;						
					break;
				}
				case TYPE_LIVE_SIMPLE: {
					SimpleViewHolder viewHolder = new SimpleViewHolder();						
					convertView = viewHolder.generateCell();						
					convertView.setTag(viewHolder);
					convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
					break;
				}
				case TYPE_LIVE_DOUBLE: {
					DoubleViewHolder viewHolder = new DoubleViewHolder();
					viewHolder.cell1 = new SimpleViewHolder();
					viewHolder.cell2 = new SimpleViewHolder();						

					// Zero width with equal weight splits the row into two equal halves whatever
					// the content.
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
					param.weight = 1;			
					RelativeLayout cell1 = viewHolder.cell1.generateCell();
					cell1.setLayoutParams(param);
					// Only the first cell is padded, by half the gap; a space of 10 gives 5
					// pixels.
					cell1.setPadding(0, 0, m_space / 2, 0);
					
					param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
					param.weight = 1;
					RelativeLayout cell2 = viewHolder.cell2.generateCell();
					cell2.setLayoutParams(param);					

					LinearLayout group = new LinearLayout(m_context);
					group.setOrientation(LinearLayout.HORIZONTAL);
					group.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
					group.setTag(viewHolder);
					group.addView(cell1);
					group.addView(cell2);						
					convertView = group;						
					break;
				}
				case TYPE_EMPTY: {
					// Spacer rows are plain views and are not bound below.
					convertView = new View(m_context);
					break;
				}
			}
		}
		
		// For the spacer at position 0 this reads index -1, which opt turns into null; the switch
		// does nothing for TYPE_EMPTY.
		Object o = getItem(position - 1);					
		switch (type) {
			case TYPE_STRING: {
				((TextView)convertView).setText(o instanceof String ? (String)o : "");
				break;
			}
			case TYPE_HLV: {
				HLVViewHolder viewHolder = (HLVViewHolder)convertView.getTag();
				// Missing fields fall back to empty text and the default height.
				o = o instanceof JSONObject ? (JSONObject)o : new JSONObject();
				viewHolder.title.setText(((JSONObject)o).optString("title"));
				
				// For example, no thumbnailHeight and a factor of 2.0 give 151 * 2.0 = 302, plus 6
				// for the border, so 308.
				int height = (int)(((JSONObject)o).optInt("thumbnailHeight", ICON_HEIGHT_DEFAULT) * m_heightScaleFactor) + BORDER * 2;
				// A new strip adapter is created on every bind, so a recycled row always shows the
				// current entry's items.
				HLVAdaper adapter = new HLVAdaper(((JSONObject)o).optJSONArray("items"), m_iconWidth, height);					
				viewHolder.hlv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
				viewHolder.hlv.setAdapter(adapter);									
				viewHolder.hlv.setOnItemClickListener(adapter);
				break;
			}
			case TYPE_LIVE_SIMPLE: {
				o = o instanceof JSONArray ? (JSONArray)o : new JSONArray();
				// Only the first item of the row array is shown.
				JSONObject item = JsonEX.getObject((JSONArray)o, 0);	
				SimpleViewHolder viewHolder = (SimpleViewHolder)convertView.getTag();	
				viewHolder.title.setText(item.optString("title"));
				viewHolder.subtitle1.setText(item.optString("subtitle1"));
				viewHolder.subtitle2.setText(item.optString("subtitle2"));					
				// Tags are reset on every bind so a recycled cell reports its current item to the
				// click listener.
				viewHolder.button.setTag(item.optString("title"));
				viewHolder.thumbnail.setTag(item);	
				ImageLoader.Load(viewHolder.thumbnail, item.optString("thumbnail"), 0, true, m_imageLoaderDelegate);		
				break;
			}
			case TYPE_LIVE_DOUBLE: {
				o = o instanceof JSONArray ? (JSONArray)o : new JSONArray();
				DoubleViewHolder viewHolder = (DoubleViewHolder)convertView.getTag();
				
				JSONObject item = JsonEX.getObject((JSONArray)o, 0);						
				viewHolder.cell1.title.setText(item.optString("title"));
				viewHolder.cell1.subtitle1.setText(item.optString("subtitle1"));
				viewHolder.cell1.subtitle2.setText(item.optString("subtitle2"));
				viewHolder.cell1.button.setTag(item.optString("title"));
				viewHolder.cell1.thumbnail.setTag(item);
				
				ImageLoader.Load(viewHolder.cell1.thumbnail, item.optString("thumbnail"), 0, true, m_imageLoaderDelegate);		
				
				// The second cell reads index 1, which holds null when the group had an odd
				// length.
				item = JsonEX.getObject((JSONArray)o, 1);					
				viewHolder.cell2.title.setText(item.optString("title"));
				viewHolder.cell2.subtitle1.setText(item.optString("subtitle1"));
				viewHolder.cell2.subtitle2.setText(item.optString("subtitle2"));					
				viewHolder.cell2.button.setTag(item.optString("title"));
				viewHolder.cell2.thumbnail.setTag(item);
				
				ImageLoader.Load(viewHolder.cell2.thumbnail, item.optString("thumbnail"), 0, true, m_imageLoaderDelegate);		
				break;
			}
		}
		
		return convertView;
	}
	
	/**
	 * Feeds one horizontal strip with image-only items and passes their taps to the outer click
	 * listener.
	 */
	class HLVAdaper extends BaseAdapter implements AdapterView.OnItemClickListener	{
		JSONArray m_items;
		int m_cellHPadding;
		int m_cellWidth;
		int m_cellHeight;
		
		public HLVAdaper(JSONArray items, int cellWidth, int cellHeight) {
			// A missing items array gives an empty strip.
			m_items = items == null ? new JSONArray() : items;
			m_cellWidth = cellWidth;
			m_cellHeight = cellHeight;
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
			Object o = getItem(position);
			JSONObject item = o instanceof JSONObject ? (JSONObject)o : new JSONObject();
			
			if (null == convertView) {
				ImageView imageView = new ImageView(m_context);
				imageView.setScaleType(ScaleType.FIT_XY);
				// Both sizes come from the outer adapter: the icon width including the border, and
				// the scaled thumbnail height plus the border.
				imageView.setLayoutParams(new AbsListView.LayoutParams(m_cellWidth, m_cellHeight));
				imageView.setPadding(BORDER, BORDER, BORDER, BORDER);
				imageView.setBackgroundResource(m_backgroundResourceID);
				imageView.setClickable(true);
				convertView = imageView;
			}
			
			ImageLoader.Load(convertView, item.optString("thumbnail"), 0, true, m_imageLoaderDelegate);
			// The tag is the raw entry from items, not the empty substitute, so the listener sees
			// exactly what the JSON held.
			convertView.setTag(o);			
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// With a null listener, strip taps do nothing; otherwise the tapped item view is
			// passed, with its entry as the tag.
			if (m_clickListener != null) {
				m_clickListener.onClick(view);
			}			
		}
		
	}
}
