package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.util.Arrays;

/**
 * Equal when the id and all three texts match. The sender is not compared here, but hashCode
 * includes it.
 */
@Keep
public class DownloadErrorDialogEvent extends GUIUpdate {
  public DownloadErrorDialogEvent(String sender, int downloadId, String errorTitle, String errorMessage, String errorFooter) {
    super(sender);
    
    init(downloadId, errorTitle, errorMessage, errorFooter);
  }

  private void init(int downloadId, String errorTitle, String errorMessage, String errorFooter) {
    this.id           = downloadId;
    this.errorTitle   = errorTitle;
    this.errorMessage = errorMessage;
    this.errorFooter  = errorFooter;
  }

  @Override
  public boolean equals (@Nullable Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;

    DownloadErrorDialogEvent other = (DownloadErrorDialogEvent) obj;

    if (getId() != other.getId()) {
      return false;
    }
    // The texts are compared by calling equals on this event's values, so its title, message and
    // footer must be non-null.
    if (!this.errorTitle().equals(other.errorTitle())) {
      return false;
    }
    if (!this.errorMessage().equals(other.errorMessage())) {
      return false;
    }
    if (!this.errorFooter().equals(other.errorFooter())) {
      return false;
    }

    return true;
  }

  public String errorFooter() {
    return errorFooter;
  }

  public String errorMessage() {
    return errorMessage;
  }

  public String errorTitle() {
    return errorTitle;
  }

  public int getId() {
    return id;
  }


  @Override
  public int hashCode() {
    // getSender() is never null because EBBase rejects a null sender. String.valueOf turns a null
    // text into "null", so hashing never throws.
    final Object[] hashedObjects = { new String(getSender()) /*sender ensures full null-safety*/, getId(), String.valueOf(errorTitle()), String.valueOf(errorMessage()), String.valueOf(errorFooter()) };
    return Arrays.hashCode(hashedObjects);
  }
  
  @Override
  public String toString() {
    String toStr = "[ {id: " + id + "}";
    
    toStr += " {errTitle: " + errorTitle + "}";
    toStr += " {errMsg: " + errorMessage + "}";
    toStr += " {errFooter: " + errorFooter + "}";
    toStr += super.toString();
    
    toStr += " ]";
    
    return toStr;
  }

  private String errorFooter;
  private String errorMessage;
  private String errorTitle;
  private int id;
}
