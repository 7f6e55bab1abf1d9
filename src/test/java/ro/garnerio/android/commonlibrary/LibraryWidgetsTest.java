/*
 * Robolectric tests, with native graphics, for the library's adapters, touch listeners and image
 * helpers: TVListAdapter's mixed rows, EpgAdapter's columns, ITListViewAdapter's collapsible menu,
 * two AlphaTouchListener variants and ImageReflection over an RCDrawable. Each test builds a
 * widget in an Activity, lays it out through show or an idled main looper, then inspects its child
 * views or adapter contents. Click callbacks append what they report to clicked, and touch builds
 * a single-point MotionEvent at (1, 1) for a given action.
 */
package ro.garnerio.android.commonlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ro.garnerio.android.commonlibrary.images.ImageReflection;
import ro.garnerio.android.commonlibrary.images.RCDrawable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryWidgetsTest {

    private Activity activity;
    private final List<Object> clicked = new ArrayList<Object>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void show(View view) {
        // A fixed 480 × 800 size, then an idle so measure and layout run before the test inspects
        // children.
        activity.setContentView(view, new ViewGroup.LayoutParams(480, 800));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 1, 1, 0);
    }

    @Test
    public void tvListShowsHeadersStripsAndLiveCells() throws Exception {
        // The click callback records the view's tag, which the strip test expects to be the film's
        // JSON object.
        TVListAdapter adapter = new TVListAdapter(activity, false, v -> clicked.add(v.getTag()), null);
        adapter.initDimensions(100, 8, 20, 1.0);
        adapter.initResources(Color.GRAY, android.R.color.darker_gray, android.R.color.black, Color.BLUE);
        JSONObject film = new JSONObject().put("title", "Raul de argint");
        // Three entries of different kinds: a plain string becomes a header, an object with items
        // becomes a strip, and an array holds a live cell with title and two subtitles.
        adapter.setItems(new JSONArray().put("Recomandate")
                .put(new JSONObject().put("title", "Filme").put("items", new JSONArray().put(film).put(new JSONObject())))
                .put(new JSONArray().put(new JSONObject().put("title", "Stiri 24").put("subtitle1", "20:00 Stiri").put("subtitle2", "21:00 Film"))));
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        show(list);

        // The three entries produce five rows; rows 0 and 4 are not inspected here.
        assertEquals(5, list.getChildCount());
        assertEquals("Recomandate", ((TextView) list.getChildAt(1)).getText().toString());
        ViewGroup stripRow = (ViewGroup) list.getChildAt(2);
        assertEquals("Filme", ((TextView) stripRow.getChildAt(0)).getText().toString());
        HorizontalListView strip = (HorizontalListView) stripRow.getChildAt(1);
        // The strip shows both of its items, the film and the empty object.
        assertEquals(2, strip.getChildCount());
        strip.performItemClick(strip.getChildAt(0), 0, 0);
        assertSame(film, clicked.get(0));
        List<String> live = new ArrayList<String>();
        ViewGroup liveCell = (ViewGroup) list.getChildAt(3);
        for (int i = 0; i < liveCell.getChildCount(); i++) {
            // Button extends TextView, so buttons are excluded and only labels are gathered.
            if (liveCell.getChildAt(i) instanceof TextView && !(liveCell.getChildAt(i) instanceof android.widget.Button)) {
                live.add(((TextView) liveCell.getChildAt(i)).getText().toString());
            }
        }
        assertTrue(live.toString(), live.containsAll(Arrays.asList("Stiri 24", "20:00 Stiri", "21:00 Film")));
    }

    @Test
    public void epgColumnsListTheirProgrammesAndTheIconReportsItsItem() throws Exception {
        HorizontalListView columns = new HorizontalListView(activity);
        show(columns);
        // As above, the click callback stores the tag, here expected to be the column's JSON
        // object.
        EpgAdapter adapter = new EpgAdapter(activity, columns, 2, null, v -> clicked.add(v.getTag()));
        adapter.setDimensionsAndResources(2, 60, 4, 8, android.R.color.black, android.R.color.darker_gray);
        JSONObject news = new JSONObject().put("items", new JSONArray().put("20:00 Stiri").put("21:00 Film"));
        adapter.setItems(new JSONArray().put(news).put(new JSONObject().put("items", new JSONArray().put("19:30 Fotbal"))));
        columns.setAdapter(adapter);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, columns.getChildCount());
        assertEquals(240, columns.getChildAt(0).getWidth());
        // Child 2 of a column is its programme ListView, which lists that column's items in order.
        ListView programmes = (ListView) ((ViewGroup) columns.getChildAt(0)).getChildAt(2);
        assertEquals(2, programmes.getAdapter().getCount());
        assertEquals("21:00 Film", programmes.getAdapter().getItem(1));
        ((ViewGroup) ((ViewGroup) columns.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        assertSame(news, clicked.get(0));
    }

    @Test
    public void aMenuCollapsesAndExpandsItsNestedItems() {
        // The two items flagged true sit under "Contul meu"; collapsing hides them and leaves 2 of
        // the 4 entries.
        ArrayList<ITItem> items = new ArrayList<ITItem>(Arrays.asList(new ITItem(0, "Contul meu", 1, false),
                new ITItem(0, "Schimba parola", ITItem.MENU_CHANGE_PASSWORD, true), new ITItem(0, "Iesire", ITItem.MENU_LOGOUT, true),
                new ITItem(0, "Acasa", ITItem.MENU_HOME, false)));
        ITListViewAdapter adapter = new ITListViewAdapter(activity, android.R.layout.simple_list_item_1, items, v -> clicked.add(v), 0);
        adapter.refreshAccountData("demo@example.com", "5.0", true, "0", null, 0, "");
        // The list starts expanded, so the first toggle collapses it and the second restores all
        // four items.
        adapter.toggleLeftMenuExpandedState();
        assertFalse(adapter.actualListIsExpanded());
        assertEquals(2, adapter.getCount());
        assertEquals("Acasa", adapter.getItem(1).title);
        adapter.toggleLeftMenuExpandedState();
        assertEquals(4, adapter.getCount());
        assertEquals("Iesire", adapter.getItem(2).title);
        assertEquals("Schimba parola", ((TextView) adapter.getView(1, null, new ListView(activity))).getText().toString());
    }

    @Test
    public void pressedViewsDimAndReleaseClicks() {
        final int[] clicks = new int[1];
        View view = new View(activity);
        AlphaTouchListener listener = new AlphaTouchListener() {
            public void onClick() {
                clicks[0]++;
            }
        };
        // On down the plain listener halves the view's alpha; on up it restores 1, returns true
        // and calls onClick.
        listener.onTouch(view, touch(MotionEvent.ACTION_DOWN));
        assertEquals(0.5f, view.getAlpha(), 0);
        assertTrue(listener.onTouch(view, touch(MotionEvent.ACTION_UP)));
        assertEquals(1f, view.getAlpha(), 0);

        ImageButton button = new ImageButton(activity);
        button.setImageDrawable(new ColorDrawable(Color.RED));
        AlphaTouchListener2 listener2 = new AlphaTouchListener2() {
            public void onClick() {
                clicks[0]++;
            }
        };
        // The second listener dims the button's drawable to 128 instead of the view, and cancel
        // restores 255 without a click, so the count stays at 1.
        listener2.onTouch(button, touch(MotionEvent.ACTION_DOWN));
        assertEquals(128, button.getDrawable().getAlpha());
        listener2.onTouch(button, touch(MotionEvent.ACTION_CANCEL));
        assertEquals(255, button.getDrawable().getAlpha());
        assertEquals(1, clicks[0]);
    }

    @Test
    public void aReflectionFlipsTheImagesBottomAndFadesIt() {
        // A 10 × 40 blue image whose bottom row is red, so the reflection's first row can be told
        // apart.
        Bitmap image = Bitmap.createBitmap(10, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        for (int x = 0; x < 10; x++) {
            image.setPixel(x, 39, Color.RED);
        }
        RCDrawable drawable = new RCDrawable(new BitmapDrawable(activity.getResources(), image));
        assertSame(image, drawable.getBitmap());

        // The reflection is 10 rows tall and mirrored: row 0 takes the red bottom row at about
        // alpha 0x50, and row 9 is nearly transparent.
        Bitmap reflection = ImageReflection.CreateReflection(drawable, 10);
        assertEquals(10, reflection.getHeight());
        int top = reflection.getPixel(5, 0);
        assertEquals(0xff, Color.red(top));
        assertEquals(0x50, Color.alpha(top), 5);
        assertEquals(0, Color.alpha(reflection.getPixel(5, 9)), 10);
    }
}
