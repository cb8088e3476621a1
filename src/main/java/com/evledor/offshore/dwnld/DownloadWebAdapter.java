/*
 * Supplies list rows for DownloadWebRow items. getView inflates or recycles a row view, keeps a
 * DownloadWebRowWrapper in its tag and asks that wrapper to bind the item at the requested
 * position. A single enabled flag, changed through setEnabled, decides whether rows are
 * selectable.
 */
package com.evledor.offshore.dwnld;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;

import java.util.ArrayList;

/**
 * ArrayAdapter binding DownloadWebRow items to list rows
 */

public class DownloadWebAdapter extends ArrayAdapter<DownloadWebRow> {
    private static final String TAG = "DownloadWebAdapter";

    private static int getLayoutResId() {
        return R.layout.item_downloadrow_web;
    }

    DownloadListActivity activity;
    DownloadWebFragment fragment;
    ArrayList<DownloadWebRow> rows;
    boolean enabled;

    public DownloadWebAdapter(DownloadListActivity activity, ArrayList<DownloadWebRow> paramsList, DownloadWebFragment fragment) {
        super(activity, getLayoutResId(), paramsList);
        this.activity = activity;
        this.fragment = fragment;
        this.rows = paramsList;
        this.enabled = true;  // Default to enabled
    }

    /**
     * Returning false makes the ListView ask isEnabled per position instead of assuming every row
     * is enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Every position gets the same answer, so setEnabled(false) turns off selection for the whole
     * list at once.
     */
    @Override
    public boolean isEnabled(int position) {
        return enabled;
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    /*
     * UI can call isEnabled() to determine which rows should be selectable.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuse the "shell" (wrapper) view if possible
        DownloadWebRowWrapper     wrapper;

        // A new view gets a wrapper stored in its tag; a recycled view reuses the wrapper it
        // already carries, so child view lookups happen once per view.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            int resId = getLayoutResId();
            convertView = inflater.inflate(resId, parent, false);
            wrapper = new DownloadWebRowWrapper(convertView, activity, parent, fragment);
            convertView.setTag(wrapper);
        }
        else {
            wrapper = (DownloadWebRowWrapper) convertView.getTag();
        }

        if (wrapper != null) {
            wrapper.bind(this.getItem(position), position);
        }
        else {
            CLogger.warn(TAG,"getView -- WARNING: wrapper is null");
            // A recycled view that carries no wrapper in its tag makes this method return null
            // instead of a row.
            return null;
        }

        return convertView;
    }
}
