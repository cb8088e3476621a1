/*
 * Feeds a list of DownloadMethod items into a list view, inflating one row layout per item and
 * handing each row to a DownloadMethodRowWrapper to fill in. It also keeps one selected index,
 * NO_SELECTION until setSelectedIndex is called, and tells the wrapper on each bind whether that
 * row's position matches it.
 */
package app.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.menu.DownloadMethodActivity;

import java.util.ArrayList;

public class DownloadMethodAdapter extends ArrayAdapter<DownloadMethod> {
  private static final String TAG = "DownloadMethodAdapter";
  public static final int NO_SELECTION = -1;
  DownloadMethodActivity activity;
  int selectedIndex;

  public DownloadMethodAdapter(DownloadMethodActivity activity, ArrayList<DownloadMethod> downloadMethodList) {
    super(activity, R.layout.item_downloadmethod_list, downloadMethodList);
    this.activity = activity;
    selectedIndex = NO_SELECTION;
    new StringBuilder().append("in constructor; count: ").append(getCount());
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  public boolean isItemSelected(int position) {
    return (position == getSelectedIndex());
  }

  public void setSelectedIndex(int ind) {
    selectedIndex = ind;
  }

  @Override
  public View getView(int position, View row, ViewGroup parent) {
    DownloadMethodRowWrapper wrapper;
    // Recycled rows reuse the wrapper stored in the view tag when the row was first inflated, so a
    // recycled view must have come from this adapter; a view without that tag makes getView return
    // null.
    if (null == row) {
      row = LayoutInflater.from(activity)
                 .inflate(R.layout.item_downloadmethod_list, parent, false);
      wrapper = new DownloadMethodRowWrapper(row, activity);
      row.setTag(wrapper);
    } else
      wrapper = (DownloadMethodRowWrapper) row.getTag();

    if (wrapper == null) {
      CLogger.warn(TAG, "getView -- WARNING: wrapper is null");
      return null;
    }

    // The selection flag is recomputed on every bind, so a changed selectedIndex shows once the
    // list redraws its rows.
    DownloadMethod m = (DownloadMethod) getItem(position);
    wrapper.bind(m, position, isItemSelected(position));

    return row;
  }

  @Override
  public boolean isEnabled(int position) {
    return true;
  }

}
