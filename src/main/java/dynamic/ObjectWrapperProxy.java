/*
 * Client-side proxy that wraps a remote IBinder under the same descriptor string that
 * IObjectWrapper.Stub uses.
 */
package dynamic;

import android.os.IBinder;

import app.binder.RemoteInterfaceBase;

public final class ObjectWrapperProxy extends RemoteInterfaceBase implements IObjectWrapper {
    ObjectWrapperProxy(IBinder binder) {
        super(binder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
