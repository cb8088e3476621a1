/*
 * Single-method callback that receives a boolean saying whether a network connection is available.
 */
package app.files;

public interface NetworkChangeListener {
    void onNetworkConnectionChanged(boolean isAvailable);

}
