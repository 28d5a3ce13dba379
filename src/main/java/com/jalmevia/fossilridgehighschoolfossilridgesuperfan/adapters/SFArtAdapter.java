/*
 * Flattens the art catalogue into one row list for a ListView. The constructor walks the category
 * keys and adds each name, followed by that category's records, so headers and art rows are
 * interleaved. The row type is decided by the element's class, and that type drives view
 * recycling, which rows are enabled and which layout getView inflates. Art rows load their image
 * from the record's media URL and, when tapped, broadcast art_adapter_selected with the record's
 * id and category.
 */
package com.jalmevia.fossilridgehighschoolfossilridgesuperfan.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.R;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.models.SFArt;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.utils.SFUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists the art object's categories, each a header row (its name) followed by a row per art
 * record (its image). Tapping an art row broadcasts art_adapter_selected with its id and category.
 */
public class SFArtAdapter extends BaseAdapter {
    /**
     * View types must run from 0 to getViewTypeCount() - 1, which these two values do.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ART = 1;

    private final Activity mActivity;
    // A category name (String) for a header row, an art record (JSONObject) for an art row.
    private final List<Object> rows = new ArrayList<>();

    public SFArtAdapter(Activity activity, JSONObject artObject) {
        mActivity = activity;
        // A null catalogue leaves rows empty, so the list shows nothing.
        if (artObject == null) {
            return;
        }
        Iterator<String> categories = artObject.keys();
        while (categories.hasNext()) {
            String category = categories.next();
            JSONArray records = artObject.optJSONArray(category);
            // A key whose value is not an array is skipped entirely, header included. Non-object
            // entries inside an array are dropped below.
            if (records == null) {
                continue;
            }
            rows.add(category);
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.optJSONObject(i);
                if (record != null) {
                    rows.add(record);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; the rows never change after construction.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types keep the ListView from handing a header view to an art row or the reverse.
        // That is what lets getView cast convertView to the matching view class.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof String ? TYPE_HEADER : TYPE_ART;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers can't be clicked or selected.
        return getItemViewType(position) == TYPE_ART;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_HEADER) {
            TextView header = (TextView) (convertView != null ? convertView
                    : mActivity.getLayoutInflater().inflate(R.layout.art_list_header, parent, false));
            header.setText((String) rows.get(position));
            return header;
        }

        final JSONObject record = (JSONObject) rows.get(position);
        SFArt art = new SFArt(record);
        ImageView image = (ImageView) (convertView != null ? convertView
                : mActivity.getLayoutInflater().inflate(R.layout.art_list_item, parent, false));
        // A malformed media value leaves media null, and loadRemoteImage is still called with it.
        URL media = null;
        try {
            media = new URL(art.getMedia());
        } catch (MalformedURLException ignored) {
        }
        SFUtils.loadRemoteImage(mActivity, media, image, -1, art.getWidth(), art.getHeight());
        // A new listener is set on every bind, so a recycled view always sends the record of the
        // row it now shows.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selected = new Intent("art_adapter_selected");
                selected.putExtra("selectedArtID", record.optString("id"));
                // The category comes from the record's own category field, not from the key it was
                // listed under.
                selected.putExtra("selectedArtCategory", record.optString("category"));
                mActivity.sendBroadcast(selected);
            }
        });
        return image;
    }
}
