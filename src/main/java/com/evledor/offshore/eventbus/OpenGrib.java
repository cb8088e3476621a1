/*
 * Event carrying a filename, a type, an optional download id and an optional JSON bounds object.
 * The first constructor needs a positive id; the second records -1 for no id. Both reject a null
 * filename or type through checkArgs, which builds its text with makeErrorMessage.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

import org.json.JSONObject;

@Keep
public class OpenGrib extends EBBase {

  public OpenGrib(String sender, int id, String filename, String type, JSONObject offshoreBounds) {
    super(sender);

    // checkArgs runs before any field is assigned, so if it throws, the message from
    // makeErrorMessage shows id as -bad-id- and the filename, type and bounds as -null-.
    checkArgs("OpenGrib <ctor #1>", filename, type);

    // Zero and negative ids are refused, e.g. id 0 or -1 throws IllegalArgumentException; the
    // fields are still unset, so the message shows the same defaults.
    if (id <= 0) {
      throw new IllegalArgumentException(("OpenGrib <ctor #1>" + makeErrorMessage()));
    }

    this.id = id;

    this.filename = filename;

    this.type = type;
    
    this.offshoreBounds = offshoreBounds;
  }

  public OpenGrib(String sender, String filename, String type, JSONObject offshoreBounds) {
    super(sender);

    checkArgs("OpenGrib <ctor #2>", filename, type);

    this.id = -1; // no filedownload ID
    this.filename = filename;
    this.type = type;
    this.offshoreBounds = offshoreBounds;
  }


  public String getFilename() {
    return this.filename;
  }

  // NOTE: id value may be -1, indicating no File given ID (such ops should use getFilename()).
  public int getId() {
    return this.id;
  }


  public JSONObject getOffshoreBounds() {
    return this.offshoreBounds;
  }


  public String getType() {
    return this.type;
  }


  /**
   * setId accepts any int, including values the first constructor would refuse.
   */
  public void setId(int id) {
    this.id = id;
  }


  @Override
  public String toString() {
    String toStr = "[ {id: " + this.getId() + "}";

    String tmpStr;

    tmpStr = this.filename;
    // An empty or null filename or type prints as NA; bounds print as NA only when null.
    toStr += " {filename: " + (((tmpStr != null) && (tmpStr.length() > 0)) ? this.filename : NA) + "}";

    tmpStr = this.type;
    toStr += " {type: " + (((tmpStr != null) && (tmpStr.length() > 0)) ? this.type : NA) + "}";

    toStr += " {bounds: " + (((offshoreBounds != null) ? this.offshoreBounds.toString() : NA)) + "} ";

    toStr += super.toString();

    toStr += " ]";
    return toStr;
  }


  /**
   * INTERNAL private methods...
   */

  private void checkArgs(final String HDR, String fname, String type) {
    boolean stop = false;

    stop = (((fname == null) || (type == null)));
    if (stop) {
      throw new IllegalArgumentException((HDR + " -- " + makeErrorMessage()));
    }
  }


  private String makeErrorMessage() {
    String idStr;
    boolean isIdBad = (this.id == 0);

    idStr = (isIdBad) ? "-bad-id-" : String.valueOf(this.id);

    String fnameStr = (this.filename == null) ? NULL : this.filename;

    String typeStr = (this.type == null) ? NULL : this.type;

    String boundsStr = (offshoreBounds != null) ? offshoreBounds.toString() : NULL;
    
    String emStr = "Bad args: {id: " + idStr + "} " + "{fname: " + fnameStr + "} " + "{type: " + typeStr + "} {bounds: " + boundsStr + "}";

    return emStr;
  }


  /**
   * INTERNAL privates...
   */
  private int id;
  
  private String filename;

  private String type;
  
  private JSONObject offshoreBounds;
}
