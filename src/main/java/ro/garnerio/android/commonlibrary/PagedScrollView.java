/*
 * Shows a long list inside a ScrollView by fetching rows twenty at a time as JSON from a URL and
 * recycling row views. Initialize must be called first: it resets all state, adds a vertical
 * container with a trailing loading row, and starts the first fetch. Each fetched item gets an
 * empty holder of fixed height in the container, so the scroll height grows as data loads.
 * onScroll keeps delegate-made cells attached only to holders near the top visible row and returns
 * the others to a pool. A new fetch starts when the loading row scrolls into view.
 */
package ro.garnerio.android.commonlibrary;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.common.Common;

public class PagedScrollView extends ScrollView {

    private PagedScrollViewDelegate m_delegate = null;

    private LinearLayout m_container;
    private int m_rowHeight;
    private int m_screenHeight; //height of one screen (aprox. one page)
    private int m_itemsPerPage; //rows fitting in 1.2 * screenHeight
    private int m_itemsCount;
    private String m_dataURL;
    private JSONObject[] m_json;
    private LinearLayout[] m_cellHolders;
    /**
     * Count of items loaded so far; also the start offset of the next fetch and the next free slot
     * in m_json and m_cellHolders.
     */
    private int m_maxJsonIndex;

    /**
     * Index of the row at the scroll top; -1 until the first scroll change after Initialize.
     */
    private int m_currentItem;

    private boolean m_isLoading;
    private int m_lastItemIndex; //last index loaded from json

    private ArrayDeque<View> m_freeCells; //recycled views
    /**
     * Inclusive index range of holders that have a cell attached; first greater than last means
     * none.
     */
    private int firstVisibleItem, lastVisibleItem;

    /**
     * Set on each delegate cell so findViewById inside a holder finds it; the loading row's id
     * lets onScroll tell whether more can load.
     */
    private static final int PAGED_CELL_ID = 8931577;
    private static final int PAGED_LOADING_ROW = 3915020;

    public PagedScrollView(Context context) {
        super(context);
    }

    public PagedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PagedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void Initialize(PagedScrollViewDelegate delegate, int rowHeight, int screenHeight, int itemsCount, String dataURL) {
        m_delegate = delegate;

        // A task still running from an earlier Initialize is cancelled so its onPostExecute never
        // touches the new container.
        if (m_loadingJob != null) {
            m_loadingJob.cancel(true);
            m_loadingJob = null;
        }
        m_isLoading = false;

        removeAllViews();
        m_rowHeight = rowHeight;
        m_screenHeight = screenHeight;
        // Example: a screen of 800 and rows of 100 give ceil(9.6) = 10 rows per page.
        m_itemsPerPage = (int) Math.ceil(1.2 * m_screenHeight / m_rowHeight);

        m_itemsCount = itemsCount;
        m_json = new JSONObject[m_itemsCount];
        m_cellHolders = new LinearLayout[m_itemsCount];
        m_freeCells = new ArrayDeque<View>();
        m_maxJsonIndex = 0;

        m_currentItem = -1;

        firstVisibleItem = 1; //will be 0 when we start
        lastVisibleItem = 0; //will be 1 when we start
        m_dataURL = dataURL;

        m_container = new LinearLayout(getContext());
        m_container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_container.setOrientation(LinearLayout.VERTICAL);
        addView(m_container);

        m_loadingRow = (RelativeLayout) View.inflate(getContext(), R.layout.paged_scroll_view_spinner, null);
        m_loadingRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, m_rowHeight));
        m_loadingRow.setId(PAGED_LOADING_ROW);
        m_container.addView(m_loadingRow);

        LoadData();
    }

    public void onPause() {
        if (m_loadingJob != null) {
            m_loadingJob.cancel(true);
            m_loadingJob = null;
        }
    }

    public void onResume() {
        // A load that onPause cancelled starts again.
        if (m_isLoading && m_loadingJob == null) {
            m_isLoading = false;
            LoadData();
        }
        // Rebinds every attached cell, so data changed while paused shows again.
        for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
            View v = m_cellHolders[i].findViewById(PAGED_CELL_ID);

            m_delegate.UpdateCell(v, m_json[i]);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (m_currentItem==-1 && m_maxJsonIndex==0){
            //not initialized yet
            return;
        }

        // t is start screen position

        int itemIndex = (int) (((double) t) / m_rowHeight);
        // Example: t = 450 with rows of 100 gives item 4; scrolling within one row does nothing.
        if (itemIndex == m_currentItem) {
            return;
        }

        m_currentItem = itemIndex;
        onScroll(t);
    }

    /**
     * Keeps cells on the window from m_itemsPerPage rows above the current row to
     * 2*m_itemsPerPage-1 rows below it, clamped to 0 and to the loaded count. Removal runs before
     * addition, so a far jump frees cells into the pool first. Example: current 4 with 10 per page
     * gives the window -6..23, so items 0..23 once loaded.
     */
    private void onScroll(int t) {
        while (firstVisibleItem < m_currentItem - m_itemsPerPage) {
            RemoveCell(firstVisibleItem);
            firstVisibleItem++;
        }

        while (lastVisibleItem > m_currentItem + (m_itemsPerPage * 2) - 1) {
            RemoveCell(lastVisibleItem);
            lastVisibleItem--;
        }

        while ((firstVisibleItem > m_currentItem - m_itemsPerPage) && firstVisibleItem > 0) {
            firstVisibleItem--;
            AddCell(firstVisibleItem);
        }

        while ((lastVisibleItem < m_currentItem + (m_itemsPerPage * 2) - 1) && (lastVisibleItem < m_maxJsonIndex - 1)) {
            lastVisibleItem++;
            AddCell(lastVisibleItem);
        }

        //check if loading row is visible and if so trigger load of more items
        if (m_container.findViewById(PAGED_LOADING_ROW) != null && getHeight() + t > m_loadingRow.getTop()) {
            LoadData();
        }
    }

    AsyncTask<Void, Void, Void> m_loadingJob;
    RelativeLayout m_loadingRow;

    private void LoadData() {
        // Only one fetch runs at a time; m_isLoading stays true until onPostExecute.
        if (m_isLoading) return;
        m_isLoading = true;

        final PagedScrollView view=this;
        // The task keeps the arrays and start index it began with, so a task that Initialize
        // replaced writes nothing into the new ones.
        final int start = m_maxJsonIndex;
        final JSONObject[] rows = m_json;
        final LinearLayout[] holders = m_cellHolders;

        m_loadingJob = new AsyncTask<Void, Void, Void>() {

            JSONArray items;

            @Override
            protected Void doInBackground(Void... params) {
                // Requests up to 20 items starting at the loaded count.
                JSONObject json = Common.jsonDictWithContentsOfURL(m_dataURL + (m_dataURL.endsWith("/") ? "" : "/") + "start/" + start + "/limit/20");
                items = JsonEX.getArray(json, "items");
                try {
                    Log.i("PagedSV", "LoadData | json: " + json.toString(1) + " | items: " + items.toString(1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                 // Never fills past the array end: with 45 items, start 40 and 20 returned, min
                 // gives 5, so slots 40..44 are filled.
                 m_lastItemIndex = min(items.length(), 20, rows.length - start) - 1;
                Log.i("PagedSV", "min(itemsFound,itemsLeftToLoad,20)-1=" + m_lastItemIndex + "(" + items.length() + "," + (rows.length - start) + ",20)");
                for (int i = 0; i <= m_lastItemIndex; i++) {
                    rows[start + i] = (JsonEX.getObject(items, i));

                    LinearLayout ll = new LinearLayout(getContext());
                    ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, m_rowHeight));
                    holders[start + i] = ll;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The loading row is taken out first so new holders go above it, then put back
                // last if items remain.
                m_container.removeView(m_loadingRow);
                Log.i("PagedSV", "post LoadData [" + m_maxJsonIndex + "," + (m_maxJsonIndex + items.length()) + ")");
                for (int i = 0; i <= m_lastItemIndex; i++) {
                    m_container.addView(m_cellHolders[m_maxJsonIndex + i]);
                }
                m_maxJsonIndex += m_lastItemIndex + 1;

                m_isLoading = false;
                m_loadingJob = null;

                // An empty page leaves the loading row out, so no further fetch is triggered.
                if (items.length() == 0) {
                    Log.i("PagedSV", "No items found in json. Stop loading");
                } else {
                    if (m_maxJsonIndex < m_itemsCount) {
                        m_container.addView(m_loadingRow);
                    }
                    // Re-runs onScroll so new rows inside the window get cells at once and, if the
                    // loading row is still in view, the next fetch starts.
                    view.onScroll(view.getScrollY());
                }
            }
        };

        m_loadingJob.execute();
    }

    /**
     * Indices not yet loaded are skipped. A holder keeps its own cell, else takes one from the
     * pool, else gets a new one from the delegate; the cell is rebound in every case.
     */
    private void AddCell(int i) {
        Log.i("PagedSV", "AddCell #" + i);
        if (i < m_maxJsonIndex) {
            View v = m_cellHolders[i].findViewById(PAGED_CELL_ID);
            if (v == null) {
                v = m_freeCells.poll();
                if (v == null) {
                    v = m_delegate.CreateCell();
                }
                v.setId(PAGED_CELL_ID);
                m_cellHolders[i].addView(v);
            }

            m_delegate.UpdateCell(v, m_json[i]);
        }
    }

    /**
     * The empty holder stays in the container with its fixed height, so the scroll offsets of
     * later rows don't shift.
     */
    private void RemoveCell(int i) {
        View v = m_cellHolders[i].findViewById(PAGED_CELL_ID);
        if (v != null) { //it is possible that it was never added in the first place
            m_cellHolders[i].removeView(v);
            m_freeCells.push(v);
        }
    }

    /**
     * Returns the smallest of the three; on ties an equal value comes back. Example: for (20, 20,
     * 5), a > c and b > c, so c = 5.
     */
    private int min(int a, int b, int c) {
        if (a > b || a > c) {
            if (b > a || b > c) {
                return c;
            } else {
                return b;
            }
        }
        return a;
    }

    /**
     * Supplies cells: CreateCell is called only when a holder has no cell and the pool is empty,
     * UpdateCell whenever a cell is attached to an index and on resume.
     */
    public interface PagedScrollViewDelegate {
        public void UpdateCell(View row, JSONObject json);

        public View CreateCell();
    }
}
