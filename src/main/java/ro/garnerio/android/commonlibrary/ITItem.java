package ro.garnerio.android.commonlibrary;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

/**
 * Represents an element from the left menu, contains a title, a type and all the information necessary to support all the left menu features (expandable menu, icons, etc.)
 */
public class ITItem
{
    // types of left menu items
    public final static int MENU_STATIC = 0;
    /**
     * The ids are not contiguous. ITListViewAdapter returns id as the row id, so several rows may
     * share one.
     */
    public final static int MENU_HOME = 1;
    public final static int MENU_LOGIN = 2;
    public final static int MENU_EMAIL = 3;
    public final static int MENU_CHANGE_PASSWORD = 5;
    public final static int MENU_LOGOUT = 9;
    public final static int MENU_STANDARD_NAV = 10;
    public final static int MENU_PIN_GENERATE = 11;
    public final static int MENU_PIN_DISABLE = 12;
    public final static int MENU_PIN_CHANGE = 13;
    public final static int MENU_VIDEO_TEST = 14;
    public final static int MENU_STANDARD_NAV_JSON = 15;

    // left menu item fields

    public String title;
    public int id = 0;
    public boolean iconPositionLeft = true;
    /**
     * 0 means no icon; the adapter loads a drawable only for a non-zero id.
     */
    public final int iconId;
    /**
     * Filled lazily by the adapter, with bounds from the static iconWidth and iconHeight.
     */
    public Drawable iconCachedDrawable = null;
    public int viewType = 0;
    public String url = "";
    public boolean isNested = false;
    public boolean isPIN = false;
    public boolean isAccount = false;
    public boolean isMessages = false;
    public boolean isEnabled = true;
    public boolean isSelected = false;
    public boolean isExpandable = false; // true if it will show an arrow to expand it and this item will be expanded
    public boolean hasExpansionMark = false; // true if this item should show an arrow for sub-levels but can do nothing
    public boolean hasSmallText = false;

    // static fields

    public static int backgroundColorSelectorResIdNormal;
    public static int backgroundColorSelectorResIdNested;

    /**
     * Sizes in pixels; the adapter applies them with COMPLEX_UNIT_PX.
     */
    public static int fontSizeNormal;
    public static int fontSizeSmall;

    /**
     * Static, so shared by every item; they must be set before rows are drawn.
     */
    public static int iconWidth, iconHeight;
    public static int iconExpandedWidth, iconExpandedHeight;
    public static int iconCollapsedWidth, iconCollapsedHeight;

    public static int iconExpandedResId;
    public static Drawable iconExpandedCachedDrawable;

    /**
     * While this is 0, no expand or collapse mark is drawn on expandable items.
     */
    public static int iconCollapsedResId;
    public static Drawable iconCollapsedCachedDrawable;

    // json data that describes this specific element, used to help identify the item
    public JSONObject json = null;

    /**
     *  data constructors
     */

    public ITItem()
    {
        this.iconId = 0;
    }

    public ITItem(int iconId, String title, int id, boolean isNested)
    {
        this.iconId = iconId;
        this.title = title;
        this.id = id;
        this.isNested = isNested;
    }

    public ITItem(int iconId, String title, int id, boolean isNested, boolean isEnabled)
    {
        this.iconId = iconId;
        this.title = title;
        this.id = id;
        this.isNested = isNested;
        this.isEnabled = isEnabled;
    }

    /**
     * id is always MENU_STANDARD_NAV; rows are told apart by url and viewType when marking the
     * selection.
     */
    public ITItem(int iconId, String title, boolean isNested, String url, int viewType)
    {
        this.title = title;
        this.isNested = isNested;
        this.url = url;
        this.viewType = viewType;
        this.id = MENU_STANDARD_NAV;
        this.iconId = iconId;
    }

    /**
     * A label row: small text, and disabled, so the adapter draws it in italics and does not make
     * it focusable.
     */
    public ITItem(String title)
    {
        this.title = title;
        this.url = "";
        this.iconId = 0;
        this.hasSmallText = true;
        this.isEnabled = false;
    }
}
