/*
 * Shows a list of art choices built from the JSON passed in the "art" extra and returns the user's
 * pick to the calling activity. onCreate parses that extra, sets up the toolbar, registers a
 * receiver for "art_adapter_selected" broadcasts and hands the JSON to SFArtAdapter to fill the
 * pinned-header list. When such a broadcast arrives, the receiver copies its selectedArtID and
 * selectedArtCategory extras into a RESULT_OK result and finishes. Back and the toolbar up button
 * finish without setting a result, and onDestroy unregisters the receiver.
 */
package com.jalmevia.fossilridgehighschoolfossilridgesuperfan.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.R;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.adapters.SFArtAdapter;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.views.PinnedHeaderListView;

import org.json.JSONException;
import org.json.JSONObject;

public class SFAddArtActivity extends AppCompatActivity
{
    /**
     * Holds this activity so the anonymous receiver can set its result and finish it.
     */
    private Activity mActivity;
    private JSONObject _fanCamArtObject;

    /**
     * Created with the instance, so the same receiver object is registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver artSelectedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String artID = intent.getStringExtra("selectedArtID");
            String artCategory = intent.getStringExtra("selectedArtCategory");

            Intent returnIntent = new Intent();
            // Uses the same keys the broadcast carried, so the caller reads selectedArtID and
            // selectedArtCategory back from the result.
            returnIntent.putExtra("selectedArtID",artID);
            returnIntent.putExtra("selectedArtCategory",artCategory);
            mActivity.setResult(Activity.RESULT_OK, returnIntent);
            mActivity.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_art);

        mActivity = this;
        final Context context = mActivity.getBaseContext();

        PinnedHeaderListView listView = findViewById(android.R.id.list);
        Toolbar toolbar = findViewById(R.id.toolbar);

        if (getIntent().hasExtra("art")){
            // A parse failure only logs the stack trace and leaves _fanCamArtObject null, so it
            // lands in the same branch as a missing extra.
            try {
                _fanCamArtObject = new JSONObject(getIntent().getStringExtra("art"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (_fanCamArtObject == null) {
            Toast.makeText(context,"A problem occurred loading your art. Please try again.",Toast.LENGTH_SHORT).show();
            finish();
            this.setResult(Activity.RESULT_CANCELED);
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // REGISTER RECEIVER FOR BROADCASTS
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("art_adapter_selected");
        this.registerReceiver(artSelectedBroadcastReceiver, intentFilter);

        SFArtAdapter artAdapter = new SFArtAdapter(mActivity,_fanCamArtObject);
        listView.setAdapter(artAdapter);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Unregisters the receiver registered in onCreate so that it does not outlive the activity.
     */
    public void onDestroy() {
        mActivity.unregisterReceiver(artSelectedBroadcastReceiver);
        super.onDestroy();
    }
}
