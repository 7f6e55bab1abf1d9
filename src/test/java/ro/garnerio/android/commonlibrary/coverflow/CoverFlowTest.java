/*
 * Checks that CoverFlow with SimpleCoverFlowImageAdapter loads cover images from URLs and lays the
 * covers out overlapping. StandInServer is started before the test and stopped after it to answer
 * the localhost image URLs. The test selects cover 2, polls up to 10 seconds for the centre
 * ImageView to get a drawable, then checks the spacing of the first two children.
 */
package ro.garnerio.android.commonlibrary.coverflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CoverFlowTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void coversLoadTheirImagesAndOverlap() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] covers = new String[6];
        for (int i = 0; i < covers.length; i++) {
            covers[i] = "http://localhost/images/cover-" + i;
        }
        SimpleCoverFlowImageAdapter adapter = new SimpleCoverFlowImageAdapter(covers, false, android.R.color.black);
        final List<Integer> loaded = new ArrayList<Integer>();
        // The delegate logs each position whose view the adapter reports, so the test can tell
        // cover 2 was reached.
        adapter.delegate = (view, position, source) -> loaded.add(position);
        CoverFlow flow = new CoverFlow(activity);
        activity.setContentView(flow, new ViewGroup.LayoutParams(480, 200));
        flow.setAspect(CoverFlow.ASPECT_COVERFLOW, 100, 150, adapter, 480);
        flow.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(6, adapter.getCount());
        assertTrue(loaded.toString(), loaded.contains(2) && flow.getChildCount() > 1);
        final ImageView center = (ImageView) flow.getSelectedView();
        long end = System.currentTimeMillis() + 10000;
        // The image arrives asynchronously, so the loop idles the main looper and sleeps until it
        // appears or 10 seconds pass.
        while (center.getDrawable() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(center.getDrawable() != null);

        // the covers overlap by the spacing ratio of their width
        assertEquals(70, flow.getChildAt(1).getLeft() - flow.getChildAt(0).getLeft());
    }
}
