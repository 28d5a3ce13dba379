/*
 * Builds a fancam from a picked picture and a piece of catalogue art. onCreate decodes the first
 * Uri from the filePath extra into the picture view, loads the art catalogue from an asset and
 * wires the two buttons. The add-art button starts SFAddArtActivity with the catalogue as a JSON
 * string. onActivityResult finds the chosen record by category and id and loads its image into
 * mArtView, over the picture. The save button renders mFrame, which holds both, and writes it as a
 * JPEG; the catalogue and path are set once in onCreate and only read by these later callbacks.
 */
package com.jalmevia.fossilridgehighschoolfossilridgesuperfan.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.R;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.models.SFArt;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.utils.SFUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fancam maker: shows the picture picked on the page, lays art from the catalogue over it and
 * saves the two as a JPEG to absolutePath.
 */
public class SFMakerActivity extends AppCompatActivity
{
    /**
     * Matched in onActivityResult so that only the art picker's answer is handled.
     */
    private static final int ADD_ART_REQUEST_CODE = 7701;
    private static final String ART_CATALOGUE_ASSET = "fancam_art.json";

    /**
     * Maps each category name to an array of art records. It stays null if the asset fails to
     * parse, and then the picker gets no art extra and its result is ignored.
     */
    private JSONObject _fanCamArtObject;
    /**
     * May be null when the extra is missing; saveFancam then reports a failed save instead of
     * writing.
     */
    private String mAbsolutePath;
    /**
     * Parent of both the picture and the art views, so drawing it captures what the user sees.
     */
    private View mFrame;
    private ImageView mArtView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maker);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mFrame = findViewById(R.id.maker_frame);
        mArtView = findViewById(R.id.maker_art);
        mAbsolutePath = getIntent().getStringExtra("absolutePath");

        Bitmap picture = null;
        // Only the first Uri is used. A missing array, an empty array, a null first slot or a
        // failed decode all reach the toast-and-finish branch below.
        Parcelable[] filePath = getIntent().getParcelableArrayExtra("filePath");
        if (filePath != null && filePath.length > 0 && filePath[0] != null) {
            // try-with-resources closes the stream. decodeStream returns null for data it cannot
            // decode, which the check below treats like a read error.
            try (InputStream in = getContentResolver().openInputStream((Uri) filePath[0])) {
                picture = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Without a picture there is nothing to put art on, so the screen closes before any button
        // is wired.
        if (picture == null) {
            Toast.makeText(getBaseContext(), "A problem occurred loading your picture. Please try again.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.maker_picture)).setImageBitmap(picture);

        try {
            _fanCamArtObject = SFUtils.loadJSONFromAsset(this, ART_CATALOGUE_ASSET);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        findViewById(R.id.add_art_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SFMakerActivity.this, SFAddArtActivity.class);
                // With no catalogue the picker is started without the art extra.
                if (_fanCamArtObject != null) {
                    intent.putExtra("art", _fanCamArtObject.toString());
                }
                startActivityForResult(intent, ADD_ART_REQUEST_CODE);
            }
        });

        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveFancam();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Also returns when there is no catalogue, because the chosen record is looked up in it.
        if (requestCode != ADD_ART_REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null || _fanCamArtObject == null) {
            return;
        }
        String artID = data.getStringExtra("selectedArtID");
        // optJSONArray gives null for a missing category, and that null ends the loop before its
        // first pass.
        JSONArray category = _fanCamArtObject.optJSONArray(data.getStringExtra("selectedArtCategory"));
        for (int i = 0; category != null && i < category.length(); i++) {
            JSONObject record = category.optJSONObject(i);
            // The first record whose id matches wins; the return below means later duplicates are
            // never reached.
            if (record != null && record.optString("id").equals(artID)) {
                SFArt art = new SFArt(record);
                try {
                    // A malformed media value throws before loadRemoteImage runs, so the art view
                    // keeps whatever it showed.
                    SFUtils.loadRemoteImage(this, new URL(art.getMedia()), mArtView, -1, art.getWidth(), art.getHeight());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    /**
     * Draws the picture with its art, as shown, and writes it as a JPEG to absolutePath.
     */
    private void saveFancam() {
        try {
            if (mAbsolutePath == null) {
                throw new IOException("No file to save to");
            }
            // The bitmap takes the frame's laid-out size, and draw paints the frame with its
            // children, so the picture and the art land in the same places as on screen.
            Bitmap bitmap = Bitmap.createBitmap(mFrame.getWidth(), mFrame.getHeight(), Bitmap.Config.ARGB_8888);
            mFrame.draw(new Canvas(bitmap));
            // Parsing as a Uri and taking its path lets both a plain path and a file: Uri name the
            // same file.
            OutputStream out = new FileOutputStream(new File(Uri.parse(mAbsolutePath).getPath()));
            try {
                // Quality is 90 out of 100. The finally block closes the stream even if compress
                // throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Every IOException, including the missing-path one thrown above, keeps the screen
            // open so the user can try again.
            e.printStackTrace();
            Toast.makeText(getBaseContext(), "Your fancam could not be saved. Please try again.", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(getBaseContext(), "Your fancam was saved.", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just closes this screen and goes back to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
