/*
 * Exercises small app handlers one at a time against the activity that AppHarness provides: cursor
 * and settings change observers, a pending notifier, system UI and inset listeners, a storage
 * migration callback, task callbacks, an animated view and a thread factory. Several tests drive a
 * handler through a real platform event, such as a content change, a decor-view dispatch or a view
 * attach. They then call idle() so that work queued on the main looper runs before the assertions.
 * Messages the app sends towards Dart are read back from dart.sent, where each entry holds the
 * channel, the method and the arguments in that order.
 */
package com.luuqo.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import adapter.CursorWrapper;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import app.bridge.AuthTabHandler;
import app.bridge.SdkCompat;
import app.bridge.TaskCallback;
import app.lorbeto.CallbackRunnable;
import app.lorbeto.PulseView;
import app.lorbeto.UpdateThreadFactory;
import app.observer.ChangeObserver;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.collections.AbstractCollection;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import monitor.PendingNotifier;

import org.junit.Test;

public class HandlersTest extends AppHarness {
    /**
     * Every cursor and notifier in these tests watches this one URI, so a single notifyChange
     * reaches each watcher registered on it.
     */
    private static final Uri ITEMS = Uri.parse("content://com.luuqo.pos.items/all");

    /**
     * Overrides requery so that it only counts calls. A test can then see whether the wrapper's
     * observer asked for fresh data, with no real query behind it.
     */
    static class CountingCursor extends MatrixCursor {
        int requeries;

        CountingCursor() {
            super(new String[]{"_id"});
        }

        @Override
        public boolean requery() {
            requeries++;
            return true;
        }
    }

    /**
     * Registers the cursor for changes on ITEMS before wrapping it, then forces dataValid to
     * false, so any later true can only come from the change handling.
     */
    private CursorWrapper watched(boolean autoRequery, CountingCursor cursor) {
        cursor.setNotificationUri(app.getContentResolver(), ITEMS);
        CursorWrapper wrapper = new CursorWrapper(cursor, autoRequery);
        wrapper.dataValid = false;
        return wrapper;
    }

    /**
     * idle() runs whatever the notification queued on the main looper, so the assertions see its
     * effects.
     */
    private void change(Uri uri) {
        app.getContentResolver().notifyChange(uri, null);
        idle();
    }

    @Test
    public void aCursorIsRequeriedOnChangeOnlyWhenAutoRequeryAndOpen() {
        CountingCursor cursor = new CountingCursor();
        CursorWrapper wrapper = watched(true, cursor);
        // With autoRequery true, one change gives one requery and marks the data valid again.
        change(ITEMS);
        assertEquals(1, cursor.requeries);
        assertTrue(wrapper.dataValid);

        CountingCursor manual = new CountingCursor();
        CursorWrapper off = watched(false, manual);
        // With autoRequery false, the change neither requeries the cursor nor revalidates the
        // data.
        change(ITEMS);
        assertEquals(0, manual.requeries);
        assertFalse(off.dataValid);
        manual.close();

        // After close, a ChangeObserver built directly on the wrapper and called with
        // onChange(false) still requeries, which takes the count to 2.
        cursor.close();
        new ChangeObserver(wrapper).onChange(false);
        assertEquals(2, cursor.requeries);
    }

    @Test
    public void theAnimationScaleSettingReachesTheEngineFeatures() {
        ContentResolver resolver = app.getContentResolver();
        // Settings.Global.getUriFor gives the URI that putFloat changes, so change(scale) notifies
        // whatever observes this setting.
        Uri scale = Settings.Global.getUriFor("transition_animation_scale");
        Settings.Global.putFloat(resolver, "transition_animation_scale", 0f);
        change(scale);
        // A scale of 0 leaves the engine's feature value at 4.
        assertEquals(4, app.getFlutterEngine().getFlutterJNI().accessibilityFeatures);
        // Seeding l with 1 | 4 = 5 and then setting the scale back to 1 clears the 4 bit, which
        // leaves 1.
        app.accessibilityBridge.l = 1 | 4;
        Settings.Global.putFloat(resolver, "transition_animation_scale", 1f);
        change(scale);
        assertEquals(1, app.getFlutterEngine().getFlutterJNI().accessibilityFeatures);

        // With u true, a scale of 0 no longer adds the 4 bit, so the value stays 1.
        app.accessibilityBridge.u = true;
        Settings.Global.putFloat(resolver, "transition_animation_scale", 0f);
        change(scale);
        assertEquals(1, app.getFlutterEngine().getFlutterJNI().accessibilityFeatures);
    }

    @Test
    public void aNotifierWithAListenerHearsOfChanges() {
        PendingNotifier notifier = new PendingNotifier(app.getContentResolver(), ITEMS);
        // This first change happens before any listener is set. It must not throw, and it is not
        // replayed later, because heard ends with a single entry.
        change(ITEMS);
        List<String> heard = new ArrayList<>();
        notifier.listener = () -> heard.add("changed");
        change(ITEMS);
        assertEquals(List.of("changed"), heard);
    }

    @Test
    public void systemUiVisibilityReachesDart() {
        // Visibility 0 is reported as true and SYSTEM_UI_FLAG_FULLSCREEN as false, each as a
        // one-element argument list on the flutter/platform channel.
        app.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(0);
        app.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        idle();
        assertEquals(2, dart.sent.size());
        assertArrayEquals(new Object[]{"flutter/platform", "SystemChrome.systemUIChange", List.of(true)}, dart.sent.get(0));
        assertEquals(List.of(false), dart.sent.get(1)[2]);
    }

    @Test
    public void sdkCompatEmptiesItsInsetTypes() {
        View view = new View(app);
        // The listener is given statusBars only. Dispatch returns insets where the 50px status bar
        // top is zeroed and the 40px navigation bar bottom passes through unchanged.
        view.setOnApplyWindowInsetsListener(new SdkCompat(WindowInsetsCompat.Type.statusBars()));
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), android.graphics.Insets.of(0, 50, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), android.graphics.Insets.of(0, 0, 0, 40)).build();
        WindowInsetsCompat result = WindowInsetsCompat.toWindowInsetsCompat(view.dispatchApplyWindowInsets(insets));
        assertEquals(Insets.NONE, result.getInsets(WindowInsetsCompat.Type.statusBars()));
        assertEquals(Insets.of(0, 0, 0, 40), result.getInsets(WindowInsetsCompat.Type.navigationBars()));
    }

    /** The migration's callback: records how it ended. */
    static class Outcome extends G.m_2 {
        /**
         * Collects "done" from i and the exception itself from j, in call order, so a test can
         * check both which path ran and which error it carried.
         */
        final List<Object> heard = new ArrayList<>();

        Outcome() {
            super(null);
        }

        @Override
        public void i(Object result) { heard.add("done"); }

        @Override
        public void j(Exception error) { heard.add(error); }
    }

    /**
     * Encrypt and decrypt ciphers from this method share the same fixed key and IV, so the test
     * can open what the handler sealed.
     */
    private static Cipher aes(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }

    @Test
    public void migrationReEncryptsUnderTheBiometricCipherOrReportsWhy() throws Exception {
        SharedPreferences preferences = app.getSharedPreferences("secure", 0);
        HashMap<String, String> values = new HashMap<>();
        values.put("token", "abc");
        G.m_2 old = new G.m_2(null);
        g0.f_2 storage = new g0.f_2(app, old);
        Outcome outcome = new Outcome();
        // On success the outcome hears "done", and the preferences hold the encrypted value as
        // Base64 text under "token".
        new AuthTabHandler(storage, aes(Cipher.ENCRYPT_MODE), values, preferences, outcome).i(null);
        assertEquals(List.of("done"), outcome.heard);
        byte[] sealed = Base64.decode(preferences.getString("token", null), Base64.NO_WRAP);
        assertEquals("abc", new String(aes(Cipher.DECRYPT_MODE).doFinal(sealed), StandardCharsets.UTF_8));
        // The storage's d changes only on success. The failing and cancelled runs below leave it
        // as old.
        assertTrue(storage.d != old);

        g0.f_2 kept = new g0.f_2(app, old);
        Outcome failed = new Outcome();
        // A cipher that was never initialized ends up as an IllegalStateException delivered to the
        // outcome, not thrown out of the call.
        new AuthTabHandler(kept, Cipher.getInstance("AES/CBC/PKCS5Padding"), values, preferences, failed).i(null);
        assertTrue(failed.heard.get(0) instanceof IllegalStateException);
        assertSame(old, kept.d);

        Outcome cancelled = new Outcome();
        Exception why = new Exception("no face");
        // The outcome receives a new exception with a fixed cancellation message, and the original
        // error is kept as its cause.
        new AuthTabHandler(kept, null, values, preferences, cancelled).j(why);
        Exception told = (Exception) cancelled.heard.get(0);
        assertEquals("Migration cancelled: Biometric authentication failed", told.getMessage());
        assertSame(why, told.getCause());
        assertSame(old, kept.d);
    }

    @Test
    public void taskCallbacksRenderElementsAndResumeContinuations() {
        // An empty Kotlin AbstractCollection, used both as the TaskCallback's owner and as an
        // element to render.
        AbstractCollection<Object> collection = new AbstractCollection<Object>() {
            public int getSize() { return 0; }
            public Iterator<Object> iterator() { return List.of().iterator(); }
        };
        // Rendering the collection itself gives "(this Collection)", while another element such as
        // 7 is rendered by its string form, "7".
        assertEquals("(this Collection)", new TaskCallback(1, collection).invoke(collection));
        assertEquals("7", new TaskCallback(1, collection).invoke(7));

        List<Object> resumed = new ArrayList<>();
        Continuation<Object> continuation = new Continuation<Object>() {
            public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
            public void resumeWith(Object result) { resumed.add(result); }
        };
        // Invoking with an exception resumes the continuation once, with a null result rather than
        // the exception.
        new TaskCallback(continuation, new g1.b_2()).invoke(new RuntimeException("cancelled"));
        assertEquals(1, resumed.size());
        assertNull(resumed.get(0));
    }

    @Test
    public void pulseViewAnimatesOnlyWhileAttached() {
        PulseView pulse = new PulseView(app);
        FrameLayout root = new FrameLayout(app);
        // The view must be in an attached hierarchy for its animation to start.
        app.setContentView(root);
        root.addView(pulse, 200, 100);
        // Invalidation is cleared after the attach, so the flag checked below can only come from
        // the animation frames that idle() runs.
        shadowOf(pulse).clearWasInvalidated();
        idle();
        // Once idle() has run the animation to its end, progress sits at 1.
        assertEquals(1f, pulse.progress, 0f);
        assertTrue(shadowOf(pulse).wasInvalidated());
        // Detaching and then reattaching starts the animator again, and detaching alone stops it.
        root.removeView(pulse);
        root.addView(pulse);
        assertTrue(pulse.animator.isStarted());
        root.removeView(pulse);
        assertFalse(pulse.animator.isStarted());
    }

    @Test
    public void smallPiecesNameThreadsAndReplyStrings() {
        // Threads from the factory are named "acme-update" and are daemons, so they do not keep
        // the JVM alive.
        Thread thread = new UpdateThreadFactory().newThread(() -> { });
        assertEquals("acme-update", thread.getName());
        assertTrue(thread.isDaemon());
        BinaryMessenger.Call call = new BinaryMessenger.Call();
        // Running the runnable sends the string it was built with to the given call as its reply.
        new CallbackRunnable(call, "v1", 0).run();
        assertEquals("v1", call.value);
    }
}
