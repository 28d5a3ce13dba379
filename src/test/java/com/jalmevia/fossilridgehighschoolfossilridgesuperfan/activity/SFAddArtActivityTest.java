/*
 * Checks SFAddArtActivity against an art catalogue passed as JSON in the art extra. The list shows
 * a header row per category followed by its items, and tapping an item finishes with that item's
 * id and category. Back and up both cancel, and missing or malformed JSON shows a toast and
 * closes.
 */
package com.jalmevia.fossilridgehighschoolfossilridgesuperfan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SFAddArtActivityTest {
    /**
     * Each key is a category mapping to an array of items whose media point into the app's assets.
     * The rows come out as Shapes, Square, Circle, Signs, Triangle, which is why the adapter holds
     * 5 and index 4 is the Triangle, the item without width and height.
     */
    private static final String ART = "{\"Shapes\":["
            + "{\"id\":\"1\",\"category\":\"Shapes\",\"name\":\"Square\",\"media\":\"file:///android_asset/art/red_square.png\",\"width\":64,\"height\":64},"
            + "{\"id\":\"2\",\"category\":\"Shapes\",\"name\":\"Circle\",\"media\":\"file:///android_asset/art/gold_circle.png\",\"width\":64,\"height\":64}],"
            + "\"Signs\":[{\"id\":\"3\",\"category\":\"Signs\",\"name\":\"Triangle\",\"media\":\"file:///android_asset/art/green_triangle.png\"}]}";

    /**
     * setup() runs create through resume, so the list is filled before the test reads it.
     */
    private static SFAddArtActivity start(Intent intent) {
        return Robolectric.buildActivity(SFAddArtActivity.class, intent).setup().get();
    }

    @Test
    public void artIsListedUnderItsCategoriesAndATapReturnsItsIdAndCategory() throws Exception {
        SFAddArtActivity activity = start(new Intent().putExtra("art", ART));
        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(5, adapter.getCount());
        assertEquals("Shapes", ((TextView) adapter.getView(0, null, list)).getText().toString());
        assertEquals("Signs", ((TextView) adapter.getView(3, null, list)).getText().toString());
        // performClick returns false when no click listener is set, so the Signs header row takes
        // no tap.
        assertFalse(adapter.getView(3, null, list).performClick());
        // Images load asynchronously, so the test waits for one. The activity is still running
        // because only an item tap ends it.
        assertTrue(TestSupport.awaitImage((ImageView) adapter.getView(1, null, list)));
        assertFalse(activity.isFinishing());

        // The Triangle has no size in the JSON; its row must still load an image and return its id
        // on a tap.
        ImageView unsized = (ImageView) adapter.getView(4, null, list);
        assertTrue(TestSupport.awaitImage(unsized));
        unsized.performClick();
        // Idled so whatever the click posted has run before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("3", shadowOf(activity).getResultIntent().getStringExtra("selectedArtID"));
        assertEquals("Signs", shadowOf(activity).getResultIntent().getStringExtra("selectedArtCategory"));
    }

    @Test
    public void backAndUpCancel() {
        SFAddArtActivity activity = start(new Intent().putExtra("art", ART));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        activity = start(new Intent().putExtra("art", ART));
        MenuItem up = new RoboMenuItem(android.R.id.home);
        assertTrue(activity.onOptionsItemSelected(up));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void missingOrBrokenArtShowsAMessageAndCloses() {
        // An absent extra and unparsable JSON take the same path: a toast, finish, and an empty
        // adapter.
        for (Intent intent : new Intent[]{new Intent(), new Intent().putExtra("art", "{broken")}) {
            SFAddArtActivity activity = start(intent);
            assertEquals("A problem occurred loading your art. Please try again.", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
            assertEquals(0, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
        }
    }
}
