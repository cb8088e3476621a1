/*
 * Supplies the API's client-building method. It casts the untyped options argument to
 * ClientOptions, so any other options type throws ClassCastException.
 */
package app.settings2;

import android.content.Context;
import android.os.Looper;

final class ClientFactory extends q0.a_2.a_3 {
    @Override
    public final q0.a_2.f_2 a(final Context context, final Looper looper, final s0.e_2 clientSettings, final Object options, final q0.f_2.a_2 listener, final q0.f_2.b_2 failedListener) {
        final ClientOptions clientOptions = (ClientOptions) options;
        final int value = g1.a_2.zaa;
        throw null;
    }
}
