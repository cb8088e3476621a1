// Stand-in for the resource class of the Crosswalk runtime's content layer (org.chromium.content.R;
// the Crosswalk web engine is not served): only the id the app names. The runtime's resources are
// not part of this build, so the id names no resource here.
package org.chromium.content;

public final class R {
    public static final class string {
        public static int color_picker_button_blue;
    }
}
