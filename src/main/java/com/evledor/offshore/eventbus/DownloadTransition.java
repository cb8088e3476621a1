/*
 * GUI update event announcing that a download row has changed its in-progress state. The
 * constructor requires a non-null DownloadWebRow, copies its download id into id and keeps the row
 * itself for equals, hashCode and toString. Two transitions are equal when id, the row's download
 * id and the inProgress flag all match; the sender is not compared.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.offshore.dwnld.DownloadWebRow;

import java.util.Arrays;
import java.util.Objects;

@Keep

public class DownloadTransition extends GUIUpdate {
  public DownloadTransition(String sender, boolean inProgress, DownloadWebRow dwr) {
    super(sender);
    
    // A null row is rejected here because equals and hashCode dereference it without a check; a
    // null sender has already thrown IllegalArgumentException in EBBase by this point.
    if (dwr == null) {
      throw new BaseRuntimeException(getClassName() + " -- downloadWebRow cannot be null");
    }

    init(dwr.getDownloadId(), inProgress, dwr);
  }

  
  private DownloadWebRow getDownloadWebRow() {
    return downloadWebRow;
  }

  private void init(int id, boolean inProgress, DownloadWebRow d) {
    this.id = id;
    this.inProgress = inProgress;
    this.downloadWebRow = d;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (getClass() != obj.getClass()) {
      return false;
    }

    DownloadTransition dt = (DownloadTransition) obj;

    if (!Objects.equals(getId(), dt.getId())) {
      return false;
    }

    if (!Objects.equals(getDownloadWebRow().getDownloadId(), dt.getDownloadWebRow().getDownloadId())) {
      return false;
    }

    if (inProgress() != dt.inProgress()) {
      return false;
    }

    return true;
  }

  public int getId() {
    return id;
  }

  @Override
  public int hashCode() {
    // The id is widened to Long before hashing; the same three values as in equals are used, so
    // equal transitions hash alike.
    final Object[] hashedObjects = { Long.valueOf(getId()), inProgress(), Long.valueOf(getDownloadWebRow().getDownloadId()) };

    return Arrays.hashCode(hashedObjects);
  }

  public boolean inProgress() {
    return inProgress;
  }

  @Override
  public String toString() {
    String toStr = "[ {downloadId: " + getId() + "}";

    toStr += " {inProgress: " + inProgress() + "}";

    DownloadWebRow dwr = getDownloadWebRow();
    
    toStr += " dwr# " + ((dwr != null) ? dwr.toString() : "-null-");

    toStr += " " + super.toString();

    toStr += " ]";

    return toStr;
  }

  private DownloadWebRow downloadWebRow;

  private int id;

  private boolean inProgress;

}
