/*
 * Holds one inset type mask and applies it in onApplyWindowInsets each time insets are dispatched.
 */
package app.bridge;

import android.view.View;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

// Rebuilds the insets with the given types set to empty, using the builder for the running SDK.
public final class SdkCompat implements View.OnApplyWindowInsetsListener {
    public final int flags;

    public SdkCompat(int flags) {
        this.flags = flags;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets platformInsets) {
        WindowInsetsCompat insets = WindowInsetsCompat.toWindowInsetsCompat(platformInsets);
        // WindowInsetsCompat.Builder picks the implementation for the running SDK itself.
        WindowInsetsCompat.Builder builder = new WindowInsetsCompat.Builder(insets);
        int types = this.flags;
        Insets empty = Insets.NONE;
        // flags is passed unchanged as the type mask, and Insets.NONE is the value for every type
        // it covers.
        builder.setInsets(types, empty);
        return builder.build().toWindowInsets();
    }
}
