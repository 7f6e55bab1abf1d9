/*
 * Presents a JSON array as columns, one per item, each built in code as a vertical stack of an
 * icon area, a colored separator strip and a nested ListView holding the item's "items" strings.
 * The setters must run before columns are created, because sizes, paddings, resources and colors
 * are read only when a new column is built; a recycled column keeps what it was built with. Each
 * column's size comes from the parent AdapterView's measured size, with the width divided by the
 * items-per-page count, so the parent must already be measured. On every bind, the column's list
 * and icon image are refilled from that item's JSON.
 */
package ro.garnerio.android.commonlibrary;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.images.ImageLoader;

public class EpgAdapter extends BaseAdapter {

    /**
     * Row layout for each string in a column's list; it defaults to the platform's
     * simple_list_item_1 and is read on every bind.
     */
    int m_epgRowRes;

    int m_separatorHeight;
    int m_separatorRes;
    int m_iconHeight;
    int m_iconVPadding;
    int m_epgHPadding;
    int m_iconBgRes;

    /**
     * Never null after construction or setItems, so getCount and getItem use it directly.
     */
    JSONArray m_items;

    Context m_context;
    ImageLoader.ImageLoaderDelegate m_imageDelegate;

    /**
     * Color of the separator strip; 0 is fully transparent ARGB until set.
     */
    int m_separatorColor;

    /**
     * Divisor for each column's width: with 2, each column gets half the parent's measured width.
     */
    int m_itemsPerPage;
    AdapterView<ListAdapter> m_parent;

    View.OnClickListener m_clickListener;

    public EpgAdapter(Context context, AdapterView<ListAdapter> parent, int itemsPerPage, ImageLoader.ImageLoaderDelegate imageDelegate, View.OnClickListener clickListener) {
        m_items = new JSONArray();
        m_epgRowRes = android.R.layout.simple_list_item_1;
        m_separatorColor = 0;
        m_context = context;
        m_imageDelegate = imageDelegate;
        m_itemsPerPage = itemsPerPage;
        m_parent = parent;
        m_clickListener = clickListener;
    }

    /**
     *
     * @param separatorHeight height of the line between the icon and the epg (from this function separatorResource)
     * @param iconHeight height of the icon area, from the top of its parent relative layout.
     * @param iconVerticalPadding padding above and below the icon, used to center correctly.
     * @param epgHPadding left and right padding of the epg list (not a parent layout)
     * @param iconBackgroundResource the id of the icon background
     * @param separatorResource the id of the line separating the icon from the epg (from this function separatorHeight)
     */
    public void setDimensionsAndResources(int separatorHeight, int iconHeight, int iconVerticalPadding, int epgHPadding, int iconBackgroundResource, int separatorResource) {
        m_separatorHeight = separatorHeight;
        m_iconHeight = iconHeight;
        m_iconVPadding = iconVerticalPadding;
        m_epgHPadding = epgHPadding;
        m_iconBgRes = iconBackgroundResource;
        m_separatorRes = separatorResource;
    }

    public void setEpgRowResourceAndSeparatorHolderColor(int epgRowResource, int separatorHolderColor) {
        m_epgRowRes = epgRowResource;
        m_separatorColor = separatorHolderColor;
    }

    @Override
    public int getCount() {
        return m_items.length();
    }

    public void setItems(JSONArray items) {
        // A null argument becomes an empty array, so the adapter then reports zero columns.
        m_items = items == null ? new JSONArray() : items;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // opt returns null for an index outside the array instead of throwing.
        return m_items.opt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        public ImageView icon;
        public ListView epg;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only new columns read the dimension and resource fields.
        if(convertView == null) {
            holder = new ViewHolder();
            holder.icon = new ImageView(m_context);
            holder.icon.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, m_iconHeight));
            holder.icon.setPadding(0, m_iconVPadding, 0, m_iconVPadding);
            holder.icon.setBackgroundResource(m_iconBgRes);
            holder.icon.setOnClickListener(m_clickListener);

            LinearLayout.LayoutParams epgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            holder.epg = new ListView(m_context);
            holder.epg.setLayoutParams(epgParams);
            // The inner list shows no selection highlight, cache-color tint or dividers, and its
            // background is the same resource as the icon area.
            holder.epg.setSelector(new ColorDrawable(0));
            holder.epg.setCacheColorHint(0);
            holder.epg.setDivider(null);
            holder.epg.setBackgroundResource(m_separatorRes);
            if(m_itemsPerPage == 1) {
                // we need to make it look nice when we have a single item on screen, else if we have 2 the epgs will align
                epgParams.setMargins(m_epgHPadding, 0, m_epgHPadding, 0);
            } else {
                // Here the list still spans the whole column, so its background reaches the edges
                // and only the rows are inset; the margin branch narrows the list and its
                // background together.
                holder.epg.setPadding(m_epgHPadding, 0, m_epgHPadding, 0);
            }

            View separator = new View(m_context);
            separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, m_separatorHeight));
            separator.setBackgroundColor(m_separatorColor);

            RelativeLayout iconHolder = new RelativeLayout(m_context);
            iconHolder.addView(holder.icon);
            iconHolder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, m_iconHeight));
            iconHolder.setBackgroundResource(m_separatorRes);

            LinearLayout epgHolder = new LinearLayout(m_context);
            epgHolder.setOrientation(LinearLayout.VERTICAL);
            // Example: a parent measured 1080 by 600 with 2 items per page gives columns of 540 by
            // 600; before the parent is measured, both values are 0.
            epgHolder.setLayoutParams(new ViewGroup.LayoutParams(m_parent.getMeasuredWidth() / m_itemsPerPage, m_parent.getMeasuredHeight()));
            // The tag stores the holder, so a recycled column can be rebound without searching its
            // children.
            epgHolder.setTag(holder);
            epgHolder.addView(iconHolder);
            epgHolder.addView(separator);
            epgHolder.addView(holder.epg);

            convertView = epgHolder;
            Log.i("EpgAdapter", "creating #" + position + " with height=" + m_parent.getMeasuredHeight() + " width="+ m_parent.getMeasuredWidth());
        } else {
            Log.i("EpgAdapter", "recycling #" + position);
        }

        holder = (ViewHolder)convertView.getTag();

        // A missing or non-object entry becomes an empty object, and a missing "items" array an
        // empty one, so a malformed item shows an empty list instead of failing.
        JSONObject json = JsonEX.getObject(m_items, position);
        JSONArray epgItemsJson = JsonEX.getArray(json, "items");
        ArrayList<String> epgItems = new ArrayList<String>();
        for(int i=0; i<epgItemsJson.length(); i++)
            epgItems.add(epgItemsJson.optString(i));
        // A new ArrayAdapter is made on each bind, replacing the one left by the column's previous
        // position.
        ArrayAdapter epgAdapter = new ArrayAdapter(m_context, m_epgRowRes, epgItems);
        holder.epg.setAdapter(epgAdapter);

        // The shared click listener is set on the icon, so this tag is where it can read the
        // clicked item's JSON.
        holder.icon.setTag(json);
        // optString gives an empty string when "thumbnail" is absent.
        ImageLoader.Load(holder.icon, json.optString("thumbnail"), 0, true, m_imageDelegate);

        return convertView;
    }
}
