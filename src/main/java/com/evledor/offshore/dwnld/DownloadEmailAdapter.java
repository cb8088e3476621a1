/*
 * Feeds a list of DownloadRow entries into a list view using the email row layout. getView
 * inflates a row view once, keeps a DownloadRowWrapper in the view's tag, and on every call has
 * the wrapper repaint itself from the row at that position and from isEnabled. A row is enabled
 * only while it reports no error.
 */
package com.evledor.offshore.dwnld;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;

import java.util.ArrayList;

public class DownloadEmailAdapter extends ArrayAdapter<DownloadRow> {
    private static final String TAG = "DownloadEmailAdapter";
    DownloadListActivity activity;
    ArrayList<DownloadRow> rows;

    public DownloadEmailAdapter(DownloadListActivity activity, ArrayList<DownloadRow> rows) {
        super(activity, getLayoutId(), rows);
        this.activity = activity;
        this.rows = rows;

        int cnt = getCount();
        new StringBuilder("in constructor; count: ").append(cnt);
    }

    /**
     * Static because it is called in the super(...) argument, before the instance exists; getView
     * inflates the same layout.
     */
    private static int getLayoutId(){
        return R.layout.item_downloadrow_email;
    }

    @Override
    public DownloadRow getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadRowWrapper wrapper = null;
        View parentView = null;
        // A null convertView means no recycled view is available, so a new one is inflated and its
        // wrapper stored as the tag; a recycled view already carries its wrapper.
        if (convertView == null) {
            parentView = LayoutInflater.from(activity).inflate(getLayoutId(), parent, false);
            wrapper = new DownloadRowWrapper(parentView, activity, parent);
            parentView.setTag(wrapper);

        }
        else {
            parentView = convertView;
            wrapper = (DownloadRowWrapper)convertView.getTag();
        }

        if (wrapper == null) {
            CLogger.warn(TAG, "getView -- WARNING: wrapper is null");

            return null;
        }

        wrapper.updateRowFromModel(getItem(position), position, this.isEnabled(position));

        return parentView;
    }

    @Override
    public boolean isEnabled(int position) {
        DownloadRow row = getItem(position);
        // A null entry in the list is treated as disabled.
        if (row == null) {
            return false;
        }

        return !row.hasError();
    }
}
