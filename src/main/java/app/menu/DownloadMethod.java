/*
 * A Parcelable value holding a tab id and a display label, so a download choice can be passed
 * between Android components and compared by content. The label is resolved from a string resource
 * through the application context when the tab/resource-id constructor is used. The Parcel
 * constructor reads the two strings back in the order writeToParcel wrote them. equals and
 * hashCode both depend only on tab and label, so instances with equal strings act as the same key
 * in hashed collections.
 */
package app.menu;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evledor.offshore.OffshoreApp;

import java.util.Arrays;
import java.util.Objects;

public class DownloadMethod implements Parcelable {
  private final static String TAG = "b";
  private String tab;
  private String label;

  private Context getAppContext() {
    return OffshoreApp.getContext();
  }

  public DownloadMethod() {
    tab = null;
    label = null;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class comparison rather than instanceof, so a subclass instance never equals a plain
    // DownloadMethod even with the same fields.
    if (getClass() != obj.getClass()) {
      return false;
    }
    DownloadMethod other = (DownloadMethod) obj;
    if (!Objects.equals(tab, other.tab)) {
      return false;
    }
    if (!Objects.equals(label, other.label)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] { tab, label });
  }

  public String getLabel() {
    return label;
  }

  public String getTab() {
    return tab;
  }

  /**
   * For example, tab "x" and label "Cell" give "[ tab: x 'Cell' ", while an empty tab and null
   * label give "[ '' ".
   */
  @Override
  public String toString() {
    String str;
    if (TextUtils.isEmpty(tab)) {
      str = "[";
    } else {
      str = "[ tab: " + tab;
    }

    str += " '";

    if (label != null) {
      if (label.length() > 0) {
        str += label;
      }
    }

    str += "' ";

    return str;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(tab);
    out.writeString(label);
  }

  public static final Parcelable.Creator<DownloadMethod> CREATOR
      = new Parcelable.Creator<DownloadMethod>() {
          @Override
          public DownloadMethod createFromParcel(Parcel in) {
            return new DownloadMethod(in);
          }

          @Override
          public DownloadMethod[] newArray(int size) {
            return new DownloadMethod[size];
          }
  };

  /**
   * Read order must match writeToParcel: tab first, then label.
   */
  public DownloadMethod(Parcel in) {
    tab = null;
    label = null;
    tab = in.readString();
    label = in.readString();
  }

  public DownloadMethod(String tabId, int labelId) {
    tab = tabId;
    label = "-null-";
    Context appCtxt = getAppContext();
    // With no application context yet, the label stays "-null-" instead of being resolved from
    // labelId.
    if (appCtxt == null) {
      return;
    }
    label = appCtxt.getResources().getString(labelId);
  }

}
