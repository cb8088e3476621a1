/*
 * Same as HttpClientRequestFactory, except getType reports "flakeyiridiumclient".
 */
package app.flakey;

public class FlakeyIridiumRequestFactory extends HttpClientRequestFactory {
    private static final String TAG = "FlakeyIridiumRequestFactory";

    @Override
    public String getType() {
        return "flakeyiridiumclient";
    }
}
