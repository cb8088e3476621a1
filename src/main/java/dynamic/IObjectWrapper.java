/*
 * Binder interface whose Stub turns an IBinder into an IObjectWrapper. asInterface returns null
 * for a null binder. It returns the local object when queryLocalInterface finds one implementing
 * this interface under the descriptor, and an ObjectWrapperProxy around the binder otherwise.
 */
package dynamic;

import android.os.IBinder;
import android.os.IInterface;

import app.binder.StubBase;

public interface IObjectWrapper extends IInterface {

    abstract class Stub extends StubBase implements IObjectWrapper {
        public Stub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static IObjectWrapper asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (queryLocalInterface instanceof IObjectWrapper) {
                return (IObjectWrapper) queryLocalInterface;
            }
            return new ObjectWrapperProxy(binder);
        }
    }
}
