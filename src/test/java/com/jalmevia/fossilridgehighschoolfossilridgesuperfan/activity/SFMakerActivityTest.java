/*
 * Follows one fancam from the web page to a saved file. MainActivity goes to the fancam page, its
 * file chooser is opened and answered with a copy of an asset image, and the activity it then
 * starts must be SFMakerActivity. The test builds SFMakerActivity and SFAddArtActivity itself and
 * passes the picker's result back by hand, because Robolectric only records started activities. It
 * ends by pressing save and checking that the output file has grown, the toast, and that the maker
 * finished.
 */
package com.jalmevia.fossilridgehighschoolfossilridgesuperfan.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.MainActivity;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.R;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SFMakerActivityTest {

    @Test
    public void pictureChosenOnTheFancamPageGetsThePickedArtAndIsSaved() throws Exception {
        // Registered before MainActivity is built, so the provider exists when the app's picture
        // flow runs.
        TestSupport.startMediaProvider();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.hand(main, main.getString(R.string.rootUrl) + "index.html#fancam");
        WebView engine = TestSupport.engine(main);
        // Opens the chooser as the page would. The callback does nothing, because the picked image
        // arrives through the activity result below, which must be the next intent-for-result the
        // app recorded.
        shadowOf(engine).getWebChromeClient().onShowFileChooser(engine, uris -> { }, null);
        // A real PNG copied from the app's assets, so the maker can decode it into a drawable.
        File picture = File.createTempFile("picked", ".png");
        try (InputStream in = main.getAssets().open("art/gold_circle.png"); OutputStream out = new FileOutputStream(picture)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // Answers the intent the app started for the chooser with the picture's file Uri.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));

        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SFMakerActivity.class.getName(), open.getComponent().getClassName());
        SFMakerActivity maker = Robolectric.buildActivity(SFMakerActivity.class, open).setup().get();
        assertNotNull(((ImageView) maker.findViewById(R.id.maker_picture)).getDrawable());

        maker.findViewById(R.id.add_art_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(maker).getNextStartedActivityForResult();
        SFAddArtActivity picker = Robolectric.buildActivity(SFAddArtActivity.class, pick.intent).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        assertEquals(5, list.getAdapter().getCount());
        // The click on the last row sets the picker's result. Idling lets that finish before the
        // result code and intent are read.
        list.getAdapter().getView(4, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker's code and intent are handed to the maker as a delivered activity result
        // would be.
        shadowOf(maker).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertTrue(TestSupport.awaitImage(maker.findViewById(R.id.maker_art)));

        // absolutePath holds a Uri string whose path is the file the maker writes. File.length is
        // 0 both for an empty file and for one not yet created, so a positive length after save
        // shows the save wrote it.
        File saved = new File(Uri.parse(open.getStringExtra("absolutePath")).getPath());
        assertEquals(0, saved.length());
        maker.findViewById(R.id.save_button).performClick();
        assertTrue(saved.length() > 0);
        assertEquals("Your fancam was saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(maker.isFinishing());
    }
}
