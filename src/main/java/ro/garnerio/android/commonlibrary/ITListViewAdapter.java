/*
 * Backs the left menu with ITItem rows, each rendered as a TextView with an optional icon and
 * expand/collapse arrow. Two lists are kept: the ArrayAdapter's own list is what is displayed,
 * while m_actualItems keeps every item in order, so collapsing can remove nested items from the
 * display and expanding can reinsert them at their original indexes. refreshAccountData supplies
 * the texts written into account and messages rows, whether expansion is allowed, and the current
 * fragment's url and view type used to highlight the matching row. PIN rows are enabled only after
 * setPINState(true).
 */
package ro.garnerio.android.commonlibrary;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.commonlibrary.translations.Tr;

public class ITListViewAdapter extends ArrayAdapter<ITItem>
{
    private final static String TAG = "ITListViewAdapter";

    private final int m_textViewResourceID;
    private ArrayList<ITItem> m_actualItems; // full list of items, including the nested ones hidden while collapsed
    /**
     * Starts true because the initial list holds every item, nested ones included.
     */
    private boolean m_actualListIsExpanded;
    /**
     * False until refreshAccountData passes true; until then toggleLeftMenuExpandedState only
     * logs.
     */
    private boolean m_allowExpansion;
    /**
     * Empty until refreshAccountData runs, so account and messages rows show blank titles before
     * then.
     */
    private String m_accountTitle = "";
    private String m_messagesTitle = "";
    /**
     * False by default, which keeps every isPIN row disabled until setPINState(true).
     */
    private boolean m_pinIsEnabled;
    private View.OnClickListener m_clickListener;
    private boolean m_useItemAsClickListener; // if set it will try to obtain the click listener from the ITItem itself
    private int m_selectionColor;

    public boolean ignoreDrawables;

    /**
     * Together with m_currentFragmentDataUrl, this is matched against each row's viewType and url
     * in getView to decide which row is highlighted.
     */
    private int m_currentFragmentViewType = 0;
    private String m_currentFragmentDataUrl = "";

    public ITListViewAdapter(Context context, int textViewResourceId, ArrayList<ITItem> objects, View.OnClickListener clickListener, int selectionColor)
    {
        super(context, textViewResourceId, objects);

        m_textViewResourceID = textViewResourceId;
        // This is a separate copy: the superclass works on the passed list, which toggling edits,
        // while this one keeps the full order.
        m_actualItems = new ArrayList<ITItem>(objects);
        m_actualListIsExpanded = true;
        m_clickListener = clickListener;
        m_selectionColor = selectionColor;
        ignoreDrawables = false;
    }

    public ITListViewAdapter(Context context, int textViewResourceId, ArrayList<ITItem> objects, boolean useItemAsClickListener, int selectionColor)
    {
        this(context, textViewResourceId, objects, (View.OnClickListener)null, selectionColor);
        m_useItemAsClickListener = useItemAsClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // get the data item for this position
        ITItem rowItem = getItem(position);

        // The title is rewritten on every bind, so these rows show the latest texts from
        // refreshAccountData.
        if (rowItem.isAccount)
            rowItem.title = m_accountTitle;
        else if (rowItem.isMessages)
            rowItem.title = m_messagesTitle;

        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The inflated layout's root must be a TextView, since the view is cast to one below.
        if (convertView==null)
            convertView = mInflater.inflate(m_textViewResourceID, null); // create if there was no view to be reused

        // When enabled, an item that itself implements OnClickListener takes priority; if neither
        // case applies, the view's listener is left as it was.
        if (m_useItemAsClickListener && rowItem instanceof View.OnClickListener)
            convertView.setOnClickListener((View.OnClickListener)rowItem);
        else if (m_clickListener != null)
            convertView.setOnClickListener(m_clickListener);

        TextView textView = (TextView) convertView;
        textView.setText(rowItem.title);
        // Sizes are in pixels, taken from the static ITItem fields.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowItem.hasSmallText ? ITItem.fontSizeSmall : ITItem.fontSizeNormal);

        if (rowItem.isMessages)
            textView.setGravity(Gravity.FILL_HORIZONTAL);
        else
            textView.setGravity(Gravity.LEFT);

        // The drawable is loaded once per item and cached on it; setBounds is needed because
        // setCompoundDrawables draws at the drawable's own bounds.
        if (rowItem.iconCachedDrawable == null && rowItem.iconId != 0)
        {
            rowItem.iconCachedDrawable = getContext().getResources().getDrawable(rowItem.iconId);
            rowItem.iconCachedDrawable.setBounds(0, 0, ITItem.iconWidth, ITItem.iconHeight);
        }

        // unless it can be expanded, each element gets a icon from the menu, if it has expansion ability, it gets the expand/collapse icons

        Drawable activeExpansionMark = null;

        // Expandable rows show the arrow matching the current state, but only when a
        // collapsed-arrow resource is configured; rows with just an expansion mark always show the
        // collapsed arrow.
        if (rowItem.isExpandable)
        {
            if (ITItem.iconCollapsedResId != 0)
            {
                if (m_actualListIsExpanded)
                {
                    if (ITItem.iconExpandedCachedDrawable == null && ITItem.iconExpandedResId != 0)
                    {
                        ITItem.iconExpandedCachedDrawable = getContext().getResources().getDrawable(ITItem.iconExpandedResId);
                        ITItem.iconExpandedCachedDrawable.setBounds(0, 0, ITItem.iconExpandedWidth, ITItem.iconExpandedHeight);
                    }

                    activeExpansionMark = ITItem.iconExpandedCachedDrawable;
                }
                else
                {
                    if (ITItem.iconCollapsedCachedDrawable == null && ITItem.iconCollapsedResId != 0)
                    {
                        ITItem.iconCollapsedCachedDrawable = getContext().getResources().getDrawable(ITItem.iconCollapsedResId);
                        ITItem.iconCollapsedCachedDrawable.setBounds(0, 0, ITItem.iconCollapsedWidth, ITItem.iconCollapsedHeight);
                    }

                    activeExpansionMark = ITItem.iconCollapsedCachedDrawable;
                }
            }
        }
        else if (rowItem.hasExpansionMark)
        {
            if (ITItem.iconCollapsedCachedDrawable == null && ITItem.iconCollapsedResId != 0)
            {
                ITItem.iconCollapsedCachedDrawable = getContext().getResources().getDrawable(ITItem.iconCollapsedResId);
                ITItem.iconCollapsedCachedDrawable.setBounds(0, 0, ITItem.iconCollapsedWidth, ITItem.iconCollapsedHeight);
            }

            activeExpansionMark = ITItem.iconCollapsedCachedDrawable;
        }

        // With the icon on the left, the arrow goes on the right; otherwise the right slot takes
        // the icon if there is one, else the arrow. When ignoreDrawables is set, the compound
        // drawables are not touched.
        if (!ignoreDrawables)
            if (rowItem.iconPositionLeft)
                textView.setCompoundDrawables(rowItem.iconCachedDrawable, null, activeExpansionMark, null);
            else if (rowItem.iconCachedDrawable != null)
                textView.setCompoundDrawables(null, null, rowItem.iconCachedDrawable, null);
            else
                textView.setCompoundDrawables(null, null, activeExpansionMark, null);

        // if we use an actual url-based point to change the fragment, we can find it from the new url

        if(!Common.stringIsEmpty(rowItem.url) && m_currentFragmentDataUrl.compareTo(rowItem.url) == 0 && m_currentFragmentViewType == rowItem.viewType || rowItem.isSelected)
        {
            // Reached when the row's non-empty url and its viewType both match the current
            // fragment, or whenever isSelected is set, since && binds before ||.
            Log.i(TAG, "setting selected position " + position);
            textView.setBackgroundColor(m_selectionColor);
        }
        else
            textView.setBackgroundResource(rowItem.isNested ? ITItem.backgroundColorSelectorResIdNested : ITItem.backgroundColorSelectorResIdNormal);

        // Disabled rows, such as PIN rows while PIN is off, are drawn in italics.
        textView.setTypeface(null, isEnabled(position) ? Typeface.NORMAL : Typeface.ITALIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            textView.setActivated(true); // if activated it uses the selected background, if we allow activated, then we will need to pretend it's executing the said activation at temporary points or use different selectors
        else
            textView.setEnabled(isEnabled(position));

        textView.setFocusable(isEnabled(position));
        textView.setTag(position); // this is needed to properly recognize a selected element when others will be eliminated/added

        return textView;
    }

    @Override
    public boolean isEnabled(int position)
    {
        ITItem item = getItem(position);
        // A PIN row needs both PIN enabled and its own isEnabled; for example, isPIN true with PIN
        // off gives false even if isEnabled is true.
        return (!item.isPIN || m_pinIsEnabled) && item.isEnabled;
    }

    @Override
    public long getItemId(int position)
    {
        // Returns the item's menu id, not its row position; for example, MENU_LOGOUT gives 9.
        ITItem item = super.getItem(position);
        return item.id;
    }

    @Override
    public void clear()
    {
        // Both lists are emptied so later expand/collapse passes do not reinsert removed items.
        m_actualItems.clear();
        super.clear();
    }

    @Override
    public void addAll(Collection<? extends ITItem> collection)
    {
        m_actualItems.addAll(collection);

        // ArrayAdapter.addAll exists only from Honeycomb, so older systems add items one by one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            super.addAll(collection);
        else
            for (ITItem item : collection)
                super.add(item);

        // keep a collapsed list collapsed: mark it expanded so the toggle hides the newly added nested items
        if (!m_actualListIsExpanded)
        {
            m_actualListIsExpanded = true;
            // If expansion isn't allowed, the toggle only logs, and the flag stays true with the
            // new nested items shown.
            toggleLeftMenuExpandedState();
        }
    }

    /**
     * Flips the expanded state, then walks the full list in order, inserting or removing only
     * nested items in the displayed list.
     */
    public void toggleLeftMenuExpandedState()
    {
        if (m_allowExpansion)
        {
            m_actualListIsExpanded = !m_actualListIsExpanded;

            int itemsNumber = m_actualItems.size();
            ITItem item = null;
            boolean foundNestedElements = false;

            for (int i = 0; i < itemsNumber; i++)
            {
                item = m_actualItems.get(i);

                if (null == item) continue;

                if (item.isNested)
                {
                    foundNestedElements = true;

                    // Reinserting at the full-list index works because earlier items are already
                    // back in place: full [A, B nested, C nested, D] shown as [A, D] becomes [A,
                    // B, D] at i=1 and [A, B, C, D] at i=2. It relies on nested items being absent
                    // while collapsed, which the flag tracks.
                    if (m_actualListIsExpanded)
                        super.insert(item, i);
                    else
                        super.remove(item);
                }
            }

            // With no nested items nothing changed, so the flag returns to false; a list without
            // nested items therefore reports collapsed after any toggle.
            if (!foundNestedElements && m_actualListIsExpanded)
            {
                Log.e(TAG, "toggle() with email");
                m_actualListIsExpanded = false;
                notifyDataSetChanged();
            }
        }
        else
            Log.i(TAG, "Expansion not allowed");
    }

    public boolean actualListIsExpanded()
    {
        return m_actualListIsExpanded;
    }

    // rebuilds the account and messages titles; the list is refreshed only when they or the current fragment data changed

    public void refreshAccountData(String email, String credit, boolean allowExpansion, String numberOfUnreadMessages, String phoneNumber, int currentViewType, String currentDataUrl)
    {
        // Stored before any comparison, so it takes effect even when nothing else changed.
        m_allowExpansion = allowExpansion;

        if (currentDataUrl == null) currentDataUrl = "";

        // A null email shows as empty; an email longer than 25 characters keeps its first 25
        // followed by "...", so a 30-character address becomes 28 characters.
        if (email == null)
            email = "";
        else if (email.length() > 25)
        {
            // we cannot always show all of the email address, so we chop and append ...
            email = email.substring(0, 25) + "...";
            Log.i(TAG, "Chopping email label because it's too long");
        }

        // A null credit shows as 0.0; a null or "0" unread count shows no number.
        if (credit == null) credit = "0.0";
        if (numberOfUnreadMessages == null || numberOfUnreadMessages.compareTo("0") == 0) numberOfUnreadMessages = ""; // nothing to read

        String phoneNumberText = Common.stringIsEmpty(phoneNumber) ? "" : "\n" + phoneNumber;
        String newEmailAndCredit = email + "\n" + Tr.CREDIT.get() + ": " + credit + Common.optUtfEncodedString(Tr.CURRENCY.get()) + phoneNumberText;
        String newMessagesTitle  = Tr.MESSAGES_SEENOW.get() + "  " + numberOfUnreadMessages;

        // Unchanged titles still need a refresh when the current fragment's url or view type
        // changed, because getView highlights rows from those.
        if (newEmailAndCredit.compareTo(m_accountTitle) == 0 && newMessagesTitle.compareTo(m_messagesTitle) == 0) // avoid refresh if there's no point
        {
            if (m_currentFragmentDataUrl.compareTo(currentDataUrl) == 0 && m_currentFragmentViewType == currentViewType)
                Log.w(TAG, "No left menu changes");
            else
            {
                m_currentFragmentDataUrl = currentDataUrl;
                m_currentFragmentViewType = currentViewType;
                notifyDataSetChanged();
            }
        }
        else
        {
            Log.i(TAG, "reseting account data");

            // Any title change stores all four values and refreshes.
            m_currentFragmentDataUrl = currentDataUrl;
            m_currentFragmentViewType = currentViewType;
            m_accountTitle = newEmailAndCredit;
            m_messagesTitle = newMessagesTitle;
            notifyDataSetChanged();
        }
    }

    public void setPINState(boolean enabled)
    {
        // The refresh redraws PIN rows with their new enabled state.
        m_pinIsEnabled = enabled;
        notifyDataSetChanged();
    }
}
