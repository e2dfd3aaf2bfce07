package com.pelretec.thirdparty.headerlistview;

import android.content.Context;
import android.widget.ListView;

/**
 * A list of sections, each with an optional header view and its rows, from a SectionAdapter.
 */
public class HeaderListView extends ListView {

    public HeaderListView(Context context) {
        super(context);
    }

    public void setAdapter(SectionAdapter adapter) {
        super.setAdapter(adapter);
        setOnItemClickListener(adapter);
    }
}
