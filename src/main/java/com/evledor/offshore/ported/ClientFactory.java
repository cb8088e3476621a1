/*
 * Maps a type string to a matching pair of classes. factoryFor turns a ClientSelector's type into
 * a RequestFactory, and createClient turns that factory's type into a connection built with the
 * download callbacks. Both methods compare against the same two constants, so a type added to one
 * method must also be added to the other.
 */
package com.evledor.offshore.ported;

import app.flakey.ConnectionAttempt;
import app.flakey.FlakeyIridiumConnection;
import app.flakey.FlakeyIridiumRequestFactory;
import app.flakey.HttpClientRequestFactory;

public class ClientFactory {
  public static final String FLAKEYIRIDIUMCLIENT = "flakeyiridiumclient";

  public static final String HTTPCLIENT = "httpclient";

  private static final String TAG = "g";

  /**
   * Returns null when the factory is null or its type matches neither constant; the caller gets no
   * exception in those cases.
   */
  public static AbstractConnection createClient(RequestFactory factory, DownloadCallbacks callbacks) {
    AbstractConnection client = null;
    if (null != factory) {
      String type = factory.getType();
      if (HTTPCLIENT.equals(type)) {
        client = new ConnectionAttempt(callbacks, factory);
      }
      else if (FLAKEYIRIDIUMCLIENT.equals(type)) {
        client = new FlakeyIridiumConnection(callbacks, factory);
      }
    }
    return client;
  }

  /**
   * A null selector throws IllegalArgumentException, but an unrecognized type only yields null.
   */
  public static RequestFactory factoryFor(ClientSelector selector) {
    String classAndMethod = TAG + ".factoryForSelector";
    if (null == selector) { throw new IllegalArgumentException(classAndMethod + "selector cannot be null"); }

    RequestFactory factory = null;
    String type = selector.getType();
    if (HTTPCLIENT.equals(type)) {
      factory = new HttpClientRequestFactory();
    }
    else if (FLAKEYIRIDIUMCLIENT.equals(type)) {
      factory = new FlakeyIridiumRequestFactory();
    }
    return factory;
  }
}
