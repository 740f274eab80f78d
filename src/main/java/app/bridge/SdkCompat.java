/*
 * Holds one inset type mask and applies it in b each time insets are dispatched.
 */
package app.bridge;

import android.os.Build;

// Rebuilds the insets with the given types set to empty, using the builder for the running SDK.
public final class SdkCompat implements A.p_2 {
    public final int flags;

    public SdkCompat(int flags) {
        this.flags = flags;
    }

    @Override
    public final A.f0_2 b(A.f0_2 insets) {
        int i = Build.VERSION.SDK_INT;
        // The checks run from highest to lowest, so an API 33 device gets A.M_2, the 31+ builder,
        // and anything below 29 gets A.H.
        A.Q_2 builder = i >= 36 ? new A.P_2(insets) : i >= 35 ? new A.O_2(insets) : i >= 34 ? new A.N_2(insets) : i >= 31 ? new A.M_2(insets) : i >= 30 ? new A.L_2(insets) : i >= 29 ? new A.J_2(insets) : new A.H(insets);
        int types = this.flags;
        t.c_2 empty = t.c_2.e;
        // flags is passed unchanged as the type mask, and t.c_2.e is the value set for every type
        // it covers.
        builder.d(types, empty);
        return builder.b();
    }
}
