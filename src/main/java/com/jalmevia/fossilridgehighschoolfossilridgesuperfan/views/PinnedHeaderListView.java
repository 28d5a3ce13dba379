/*
 * A ListView with only the constructor that XML inflation uses; it adds no behaviour of its own.
 */
package com.jalmevia.fossilridgehighschoolfossilridgesuperfan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The art list; its adapter hands it the category headers as rows of their own.
 */
public class PinnedHeaderListView extends ListView {

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
