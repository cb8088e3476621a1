/*
 * GUI update event that carries a download id plus a title, message and footer text for an error
 * dialog. The constructor stores the four values unchecked; only the sender is validated, by
 * EBBase. The getters feed equals, hashCode and toString, which all use the same four fields, so
 * equal events always hash alike.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Objects;

/**
 * Equal when the id and all three texts match. The sender is neither compared nor hashed here.
 */
@Keep
public class DownloadErrorDialogEvent extends GUIUpdate {
  /**
   * downloadId may be any int, and the three texts may be null, which equals and hashCode both
   * handle.
   */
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
    // The texts are compared null-safely, so a title, message or footer may be null.
    if (!Objects.equals(this.errorTitle(), other.errorTitle())) {
      return false;
    }
    if (!Objects.equals(this.errorMessage(), other.errorMessage())) {
      return false;
    }
    if (!Objects.equals(this.errorFooter(), other.errorFooter())) {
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
    // String.valueOf turns a null text into "null", so hashing never throws.
    final Object[] hashedObjects = { getId(), String.valueOf(errorTitle()), String.valueOf(errorMessage()), String.valueOf(errorFooter()) };
    return Arrays.hashCode(hashedObjects);
  }
  
  @Override
  public String toString() {
    // Null texts appear as the word null here, since string concatenation prints a null reference
    // that way.
    String toStr = "[ {id: " + id + "}";
    
    toStr += " {errTitle: " + errorTitle + "}";
    toStr += " {errMsg: " + errorMessage + "}";
    toStr += " {errFooter: " + errorFooter + "}";
    toStr += super.toString();
    
    toStr += " ]";
    
    return toStr;
  }

  /**
   * These fields are set once in init and have no setters, so an event's equality and hash stay
   * fixed after construction.
   */
  private String errorFooter;
  private String errorMessage;
  private String errorTitle;
  private int id;
}
