package com.jalmevia.fossilridgehighschoolfossilridgesuperfan.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SFUtils {

    /**
     * Returns null when the asset can't be opened or read. Malformed JSON throws JSONException
     * instead.
     */
    public static JSONObject loadJSONFromAsset(Context context, String fileName) throws JSONException {
        String json;
        JSONObject jsonObject = null;
        try {

            InputStream is = context.getAssets().open(fileName);

            // The buffer size is taken from available() as the full asset length.
            int size = is.available();

            byte[] buffer = new byte[size];

            //noinspection ResultOfMethodCallIgnored
            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

            jsonObject = new JSONObject(json);

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return jsonObject;

    }

    /**
     * Converts dp to whole pixels using the system display metrics. For example, 10 dp at density
     * 2.0 gives 20. Fractions are truncated.
     */
    public static int getDensityPixels(int px) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * A placeholder of -1 means none. If image is null and there is no placeholder, the view is
     * left unchanged.
     */
    public static void loadRemoteImage(Context context, URL image, ImageView imageView, int placeholder, int width, int height) {
        if (image == null) {
            if (placeholder != -1) {
                imageView.setImageResource(placeholder);
            }
        } else {
            // URL writes file:///x as file:/x, but Picasso finds the app's assets only under
            // file:///android_asset/, so a file URL is handed on with its three slashes.
            String imgURLStr = "file".equals(image.getProtocol()) ? "file://" + image.getPath() : image.toString();
            Picasso imageLoader = Picasso.with(context);

            RequestCreator creator = imageLoader.load(imgURLStr);

            if (placeholder > -1) {
                creator = creator.placeholder(placeholder);
            }
            // Both dimensions must be at least 0 and one above 1, and the image is loaded at half
            // size. For example, 400x300 becomes 200x150.
            if (width > -1 && height > -1 && (width > 1 || height > 1)) {
                creator = creator.resize(width / 2, height / 2);

            }

            creator.into(imageView);
        }
    }

}
