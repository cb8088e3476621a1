/*
 * Holds the views of one download-method row and binds a DownloadMethod to it, writing the label
 * into a single-line TextView that is cut off with an ellipsis at the end. It registers itself as
 * click and touch listener on the label's ConstraintLayout parent. A touch release is turned into
 * a click and consumed, while other touch events are passed on. A click is forwarded to the
 * enclosing ListView as an item click for the bound position, so choosing a row goes through the
 * list's normal item-click handling.
 */
package app.menu;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.menu.DownloadMethodActivity;

class DownloadMethodRowWrapper implements View.OnClickListener, View.OnTouchListener {
  private final static String TAG = "DwnldMethodRowWrapper";
  private DownloadMethodActivity activity = null;
  private DownloadMethod method = null;
  private int padding = 8; // set in <ctor>
  View rowView = null;
  TextView labelView = null;
  private int position;

  DownloadMethodRowWrapper(View rowView, DownloadMethodActivity activivity) {
    this.rowView = rowView;
    this.activity = activivity;
    // The left padding comes from a dimension resource, converted to whole pixels once per
    // wrapper.
    padding = activity.getResources().getDimensionPixelSize(R.dimen.m_lr_row_padding);
  }

  private String getLabel() {
    if (method == null) return null;
    else return method.getLabel();
  }

  private TextView getLabelView() {
    // The label view is looked up on first use and cached, since the wrapper stays attached to its
    // row view when the adapter recycles it.
    if (labelView == null)
      labelView = (TextView) rowView.findViewById(R.id.dmr_label);
    return labelView;
  }

  private void updateRow() {
    String label = getLabel();
    TextView textView = getLabelView();

    if (textView == null) {
      CLogger.warn(TAG, "setAsRow -- TextView is null!");
      return;
    }

    if (label != null)
      textView.setText(label);
    else {
      textView.setText("");
    }

    textView.setPadding(padding, 0, 0, 0);
    textView.setSingleLine(true);
    textView.setEllipsize(TextUtils.TruncateAt.END);

    // This assumes the label's direct parent is a ConstraintLayout. Both listeners are set again
    // on each bind, replacing the earlier ones.
    ConstraintLayout rel = (ConstraintLayout)textView.getParent();
    rel.setOnClickListener(this);
    rel.setOnTouchListener(this);
  }

  void bind(DownloadMethod method, int position, boolean isSelected) {
    this.method = method;
    this.position = position;
    updateRow();
  }

  @Override
  public void onClick(View view) {
    DownloadMethod m = method;
    if (m == null) return;

    new StringBuilder().append("onClick -- you clicked on this row (label): ").append(m.getLabel());

    // Any failure here, such as the row's parent not being a ListView, is caught, and the click
    // then has no effect.
    try {
      ConstraintLayout rel = (ConstraintLayout)view;
      ListView lv = (ListView)rel.getParent();
      lv.performItemClick(null /* view */, position, lv.getItemIdAtPosition(position));
    } catch (Exception e) {
      // no-op
    }
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
      view.performClick();
      return true;
    }
    return false;
  }

}
