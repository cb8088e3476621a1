package com.evledor.mobile.android.web;

// Image format options, each mapped to its file extension.
public enum ImageFormat {

    PNG("."+"png"),
    JPG("."+"jpg"),
    JPG90(".jpg90"),
    RAW("."+"raw"),
    PBF(".pbf");
 
    private final String s;
    
    ImageFormat( String s ) { this.s = s; }
    
    /**
     * Returns the extension with its dot, e.g. PNG gives ".png".
     */
    public String toString() { return this.s; } 
}
