/*
 * Binds one download model row to a recycled, checkable list row. The holder is built once per row
 * view. updateRowFromModel then stores the model and position and calls setAsRow, which fills the
 * title and size texts, the multiple-choice check mark and the ListView's checked state. Child
 * views are looked up lazily by id and cached, so a holder stays tied to the row view it was
 * created with.
 */
package com.evledor.offshore.dwnld;

import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.util.ViewHelper;

class DownloadRowWrapper {
    private static final String TAG = "DwnldRowWrapper";

    private volatile DownloadListActivity   activity;
    private volatile ListView               listView;
    private volatile DownloadRow            row;
    private volatile int                    position;

    private volatile CheckableLinearLayout  rowView;  //wrapper view object
    private volatile TextView               sizeView;
    private volatile CheckedTextView        titleView;


    /**
     * Casts the row view to CheckableLinearLayout and the parent to ListView, so any other view
     * types fail here with a ClassCastException.
     */
    DownloadRowWrapper(View view, DownloadListActivity activity, ViewGroup parent) {

        rowView = (CheckableLinearLayout) view;
        this.activity = activity;
        listView = (ListView) parent;
    }


    /**
     * Needs row and position set first, which updateRowFromModel does. Returns false without
     * touching the views when either child text view is missing, and true once both are filled.
     */
    private boolean setAsRow(boolean activeAppearance) {

        String title  = row.getTitle();
        String size = row.getFormattedSize();
        boolean isChecked = row.isChecked();

        CheckedTextView title_tv = getTitleView();
        if (title_tv == null) {
            CLogger.warn(TAG, "DwnldRowWrapper.setAsRow -- Title view is null! Exiting...");
            return false; // EXIT HERE
        }

        TextView size_tv = getSizeView();
        if (size_tv == null) {
            CLogger.warn(TAG, "DwnldRowWrapper.setAsRow -- Size view is null! Exiting...");
            return false; // EXIT HERE
        }


        // Fetch a reference to the 'multiple choice indicator' resource
        TypedValue multipleIndicator = new TypedValue();
        // Resolves the theme's multiple-choice indicator attribute to a drawable resource id, so
        // the check mark follows the activity's theme.
        Resources.Theme theme = activity.getTheme();
        int mci_id = android.R.attr.listChoiceIndicatorMultiple;
        theme.resolveAttribute(mci_id, multipleIndicator, true);

        title_tv.setCheckMarkDrawable(multipleIndicator.resourceId);
        // Keeps the ListView's checked-item state in step with the model, so a recycled row shows
        // this model's checked state rather than the previous one's.
        listView.setItemChecked(position,isChecked);

        // The inactive branch swaps the second line's content as well as its style, so the size is
        // not shown for inactive rows.
        if (activeAppearance) {
            ViewHelper.setTextAppearance(title_tv, R.style.DownloadList_ItemTitle_TextAppearance);
            ViewHelper.setTextAppearance(size_tv, R.style.DownloadList_ItemSize_TextAppearance);
        }
        else {
            ViewHelper.setTextAppearance(title_tv, R.style.DownloadList_ItemTitle_TextAppearance_Inactive);
            size = row.getErrorMessage(); // use error msg instead of size
            ViewHelper.setTextAppearance(size_tv, R.style.DownloadList_ItemSize_ErrorText);
        }

        // Null texts are written as empty strings so a recycled view never keeps the previous
        // row's title or size.
        if (title != null) {
            title_tv.setText(title);
        }
        else {
            title_tv.setText("");
        }
        title_tv.setGravity(Gravity.LEFT);

        if (size != null) {
            size_tv.setText(size);
        }
        else {
            size_tv.setText("");
        }
        size_tv.setGravity(Gravity.LEFT);

        return true;
    }

    TextView getSizeView() {
        if (null == sizeView) {
            sizeView = (TextView) rowView.findViewById(R.id.text2);
        }
        return sizeView;
    }

    CheckedTextView getTitleView() {
        if (null == titleView) {
            titleView = (CheckedTextView) rowView.findViewById(R.id.text1);
        }
        return titleView;
    }

    /**
     * Catches and logs any exception from binding, so a bad row leaves the view partly filled
     * instead of failing the caller; the boolean from setAsRow is not used here.
     */
    void updateRowFromModel(DownloadRow row, int position, boolean activeAppearance) {

        this.row = row;
        this.position = position;

        try {
            setAsRow(activeAppearance);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in updateRowFromModel: ", e);
        }
    }

}
