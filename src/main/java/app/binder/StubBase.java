package app.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Local (stub) side of a binder interface, the counterpart of RemoteInterfaceBase: registers
 * itself under the descriptor so queryLocalInterface finds it.
 */
public class StubBase extends Binder implements IInterface {

    protected StubBase(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
