/*
 * GUI update carrying a note text and an optional note id; null text is stored as an empty string,
 * and the short constructor records INVALID_ID (-1) as the id.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.util.Arrays;

@Keep
public class RefreshNote extends GUIUpdate {

  public RefreshNote(String sender, String noteContent) {
    super(sender);
    
    init(INVALID_ID, noteContent);
  }

  /**
   * Any int id is accepted, so a caller can also pass -1 and match an event built with the short
   * constructor.
   */
  public RefreshNote(String sender, String noteContent, int noteId) {
    super(sender);
    
    init(noteId, noteContent);
  }

  
  private void init(int noteId, String noteContent) {
    this.id = noteId;
    this.info = (noteContent != null) ? noteContent : "";
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
      
    RefreshNote other = (RefreshNote) obj;

    // Equal when both the id and the content match; the sender is not compared, and hashCode
    // leaves it out too.
    if (this.getId()!=  other.getId()) {
      return false;
    }
    return this.getInfo().equals(other.getInfo());
  }

  public int getId() {
    return id;
  }
  
  public String getInfo() {
    return info;
  }
  
  
  @Override
  public int hashCode() {
    // The int id is boxed to Integer; hashing uses the same two values that equals compares, so
    // equal notes hash alike.
    final Object[] hashedObjects = { this.getId(), this.getInfo() };

    return Arrays.hashCode(hashedObjects);
  }


  @Override
  public String toString() {
    String toStr = "[ {id: " + this.id + "}";
    toStr += " {info: '" + this.info + "'}";

    toStr += super.toString();
    
    toStr += " ]";
    
    return toStr;
  }
  
  private String info;
  
  private int id;
  
  private static final int INVALID_ID = -1;

}
