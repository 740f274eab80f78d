/*
 * Bridges Android's display service to a Flutter app. It reports the connected displays and drives
 * windows on a secondary screen. Method calls either answer at once with maps built from
 * DisplayManager, Build, sysfs and InputDevice, or post work to the main-thread handler that opens
 * a test presentation, a customer view or a touch-test dialog on a chosen display. A
 * DisplayListener collapses bursts of connect, remove and change callbacks into one list payload
 * pushed to the current event sink. The chosen display, config, live state and test sample are
 * latched on the plugin so a recreated view or the lazily started secondary Flutter engine can
 * pick them up later.
 */
package app.lorbeto

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import app.bridge.ApiProvider
import app.bridge.TaskCallback
import com.luuqo.pos.MainActivity
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineGroup
import io.flutter.embedding.engine.dart.DartExecutor.DartEntrypoint
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import session.LiveSession
import java.io.File

/**
 * Multi-display awareness.
 *
 * Channel: `luuqo/display`.
 *   - `list` returns:
 *       { displays: [{ id, name, isDefault, isPresentationCandidate,
 *                      isActivityDisplay, isValid, widthPx, heightPx,
 *                      refreshHz, densityDpi, rotation, state, stateName,
 *                      flags, flagNames, touchInferred,
 *                      supportedModes: [{ w, h, hz }] }],
 *         presentationIds: List<Int>,
 *         activityDisplayId: Int,
 *         sdkInt: Int }
 *   - `diagnostics` returns a fuller bundle for the diagnostics screen:
 *       { android: <the `list` payload>,
 *         device: { manufacturer, model, device, fingerprint, sdkInt },
 *         drmConnectors: List<String>,   // "<connector> = <status>"
 *         touchDevices: List<String> }   // best-effort InputDevice list
 *   - `shareDiagnostics({ text })`
 *   - `showTest({ displayId })` / `hideTest()`
 *   - `customerShow({ displayId, config })` / `customerHide()`
 *   - `customerState({ payload })` / `customerSample({ payload, label })`
 *   - `customerTouchTest({ text, timeoutMs })` — returns
 *     `{ ok: bool, neverSawPress: bool, error: String? }`.
 *
 * Events: `luuqo/display/events` — stream of `list` payloads whenever
 * `DisplayManager.DisplayListener` fires (a connect/disconnect, or
 * a property change).
 */
internal class DisplayChannelPlugin(
    private val activity: MainActivity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * Used both to enumerate displays and to look them up by id; getDisplay returns null once a
     * display has gone, which every show path checks.
     */
    private val displayManager: DisplayManager =
        activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    /**
     * Bound to the main looper, so display callbacks and every dialog create, show and dismiss run
     * on the UI thread. The debounce below also relies on cancelling posts queued here.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())

    private val methodChannel = MethodChannel(messenger, "luuqo/display")
    private val eventChannel = EventChannel(messenger, "luuqo/display/events")
    /**
     * Null until Dart subscribes to the event channel; while null, sendDisplayList still builds
     * and logs a payload but delivers nothing.
     */
    private var sink: EventChannel.EventSink? = null
    /**
     * At most one test presentation is tracked; showCustomerOn checks it so the customer view
     * never stacks on a display the test view already holds.
     */
    @JvmField var testDialog: DisplayTestPresentation? = null
    /**
     * Display ids on which the touch test saw a real DOWN event. It is filled only by
     * runCustomerTouchTest and read by buildDisplayList (touchInferred) and describeDisplays.
     */
    @JvmField val presentationIds = mutableSetOf<Int>()

    /**
     * A single Runnable instance is required so removeCallbacks can find and cancel the pending
     * refresh.
     */
    private val refreshRunnable = Runnable { sendDisplayList("event") }
    private val displayListener = object : DisplayManager.DisplayListener {
        // Each callback cancels any queued refresh and schedules a new one 500 ms out. For
        // example, an add at t=0 and a change at t=200 ms produce one send at t=700 ms.
        override fun onDisplayAdded(displayId: Int) {
            Log.i("PosDisplay", "display added: id=$displayId")
            handler.removeCallbacks(refreshRunnable)
            handler.postDelayed(refreshRunnable, 500)
        }
        override fun onDisplayRemoved(displayId: Int) {
            Log.i("PosDisplay", "display removed: id=$displayId")
            handler.removeCallbacks(refreshRunnable)
            handler.postDelayed(refreshRunnable, 500)
        }
        override fun onDisplayChanged(displayId: Int) {
            Log.i("PosDisplay", "display changed: id=$displayId")
            handler.removeCallbacks(refreshRunnable)
            handler.postDelayed(refreshRunnable, 500)
        }
    }

    /** Kept so dispose can unregister the same listener. */
    private val displayEventForwarder = DisplayEventForwarder(this)

    /**
     * The channel handlers are installed before the listener, so a display event can never find
     * the stream handler missing; the listener is called on the main-thread handler.
     */
    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
        displayManager.registerDisplayListener(displayEventForwarder, handler)
        Log.i("PosDisplay", "display channel up; ${describeDisplays()}")
    }

    // Callback handed to every customer view.
    private val onCustomerMessage: (String) -> Unit = { message ->
        Log.i("PosDisplay", "customer: $message")
    }

    /**
     * An immediate snapshot is sent on subscribe, so a new listener gets the current list without
     * waiting for a display event.
     */
    override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) {
        sink = eventSink
        sendDisplayList("listen")
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    /**
     * Called when the activity is destroyed: a recreated activity builds a new plugin, so this one
     * stops listening and drops its queued refresh.
     */
    fun dispose() {
        displayManager.unregisterDisplayListener(displayEventForwarder)
        handler.removeCallbacks(refreshRunnable)
    }

    /**
     * Every branch replies exactly once. Expected failures go back as success maps from failResult
     * rather than channel errors; customerTouchTest replies later from runCustomerTouchTest.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "list" -> {
                result.success(buildDisplayList())
            }
            "diagnostics" -> {
                result.success(mapOf(
                    "android" to buildDisplayList(),
                    "device" to mapOf(
                        "manufacturer" to Build.MANUFACTURER,
                        "model" to Build.MODEL,
                        "device" to Build.DEVICE,
                        "fingerprint" to Build.FINGERPRINT,
                        "sdkInt" to Build.VERSION.SDK_INT,
                    ),
                    "drmConnectors" to readDrmConnectors(),
                    "touchDevices" to readTouchDevices(),
                ))
            }
            "shareDiagnostics" -> {
                // A missing text argument is treated as empty, and blank text is rejected before
                // any Intent is built.
                val text = (call.argument<String>("text")) ?: ""
                if (text.isBlank()) {
                    result.success(failResult("Tiada maklumat untuk dihantar."))
                    return
                }
                try {
                    val send = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(android.content.Intent.EXTRA_SUBJECT, "POS display diagnostics")
                        putExtra(android.content.Intent.EXTRA_TEXT, text)
                    }
                    val chooser = android.content.Intent.createChooser(send, "Hantar maklumat")
                    // The chooser is started with FLAG_ACTIVITY_NEW_TASK so it opens as a new
                    // task.
                    chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(chooser)
                    result.success(mapOf("ok" to true))
                } catch (error: Throwable) {
                    Log.w("PosDisplay", "share failed", error)
                    result.success(failResult("Tiada aplikasi pada peranti ini yang boleh menghantar teks."))
                }
            }
            "showTest" -> {
                val displayId = call.argument<Int>("displayId")
                if (displayId == null) {
                    result.success(failResult("Tiada display dipilih."))
                    return
                }
                // The id may come from an older list, so the display can be gone (null) or no
                // longer valid by the time this call arrives.
                val target = displayManager.getDisplay(displayId)
                when {
                    target == null -> result.success(failResult("Display $displayId tidak wujud lagi."))
                    !target.isValid -> result.success(failResult("Display $displayId tidak aktif."))
                    // Refuse to attach to the Activity's own display:
                    // a window there renders ON the cashier UI
                    // rather than a separate screen.
                    displayId == getActivityDisplayId() ->
                        result.success(failResult("Display $displayId ialah skrin kasier sendiri. Pilih display lain untuk customer."))
                    else -> try {
                        // The presentation is built on the next main-loop turn, so the success
                        // reply below is sent before it exists. An exception from creating or
                        // showing it is only logged inside the runnable.
                        handler.post {
                            // The previous test view is dismissed first so at most one test
                            // presentation is ever open.
                            dismissTestView()
                            try {
                                val presentation = DisplayTestPresentation(activity, target, TaskCallback(3, this))
                                presentation.setOnDismissListener(DismissListener(this, presentation, 0))
                                presentation.show()
                                // Stored only after show() returns, so a refused window leaves
                                // testDialog null.
                                testDialog = presentation
                            } catch (error: Throwable) {
                                Log.w("PosDisplay", "test view refused on id=$displayId", error)
                            }
                        }
                        result.success(mapOf(
                            "ok" to true,
                            "displayId" to displayId,
                            "name" to target.name,
                        ))
                    } catch (error: Throwable) {
                        Log.w("PosDisplay", "test failed on id=$displayId", error)
                        result.success(failResult(
                            "Peranti ini menolak tetingkap pada display $displayId. ${error.message ?: ""}",
                        ))
                    }
                }
            }
            "hideTest" -> {
                dismissTestView()
                result.success(mapOf("ok" to true))
            }
            "customerShow" -> {
                val displayId = call.argument<Int>("displayId")
                // config is optional and may be null; it is stored as-is, so a call without config
                // clears any earlier liveUrl.
                val config = call.argument<Map<String, Any?>>("config")
                if (displayId == null) {
                    result.success(failResult("Tiada display dipilih."))
                    return
                }
                val target = displayManager.getDisplay(displayId)
                when {
                    target == null -> result.success(failResult("Display $displayId tidak wujud lagi."))
                    !target.isValid -> result.success(failResult("Display $displayId tidak aktif."))
                    // Same guard as showTest — a customer view on the
                    // cashier's own display would render in the cashier
                    // UI rather than on a separate screen.
                    displayId == getActivityDisplayId() ->
                        result.success(failResult("Display $displayId ialah skrin kasier sendiri."))
                    else -> {
                        // Latch the choice + config up front so the
                        // customer view can read them once it is up.
                        lastCustomerConfig = config
                        // Setting this before posting showCustomerOn lets that runnable reject
                        // stale posts: a queued show for display 3 returns early once a later call
                        // has latched display 4.
                        lastCustomerDisplayId = displayId
                        // Config is pushed to the secondary engine only after it has sent "ready";
                        // before that the push is skipped.
                        if (customerEngineReady) {
                            handler.post { customerChannel?.invokeMethod("config", config) }
                        }
                        try {
                            // replyWithLiveUrl reads lastCustomerConfig, latched above, so the
                            // view picks up the new source even when an existing dialog is reused.
                            handler.post { showCustomerOn(displayId) }
                            result.success(mapOf(
                                "ok" to true,
                                "displayId" to displayId,
                            ))
                        } catch (error: Throwable) {
                            Log.w("PosDisplay", "customer view failed on id=$displayId", error)
                            result.success(failResult(
                                "Peranti ini menolak tetingkap pada display $displayId. ${error.message ?: ""}",
                            ))
                        }
                    }
                }
            }
            "customerHide" -> {
                // Tear down the standalone view and forget the latched
                // display id; the last config and state stay.
                lastCustomerDisplayId = null
                // The id is cleared before dismissing, so any showCustomerOn still queued on the
                // handler finds no match and does nothing.
                dismissCustomerView()
                result.success(mapOf("ok" to true))
            }
            "customerSample" -> {
                // Cashier-pressed "Test" button. The sample is held
                // apart from `lastCustomerState`, the live state the
                // cashier UI publishes via `customerState`.
                pendingCustomerSample = call.argument<Map<String, Any?>>("payload")
                // The label is shown only for samples; see the visibility rule below.
                val label = call.argument<String>("label")
                val customer = customerDialog
                val webView = customer?.webView
                // The sample goes straight into the page only when a dialog exists, has a web view
                // and reports ready; otherwise it goes through the engine channel.
                if (customer != null && webView != null && customer.loaded) {
                    val sample = pendingCustomerSample
                    val live = lastCustomerState
                    // Priority is the sample, then the live state unless its "state" is "idle",
                    // then a bare idle map. For example, with no sample and live state "paying",
                    // the live map is sent; with live state "idle", the bare idle map is sent.
                    val obj = when {
                        sample != null -> JSONObject(sample)
                        live != null && live["state"] != "idle" -> JSONObject(live)
                        else -> JSONObject(mapOf("state" to "idle"))
                    }
                    // Same BroadcastChannel the runtime state
                    // pump uses. Mark the message src="luuqo-test"
                    // so test traffic can be told apart.
                    obj.put("src", "luuqo-test")
                    // A millisecond timestamp, so each test message carries a different seq.
                    obj.put("seq", System.currentTimeMillis())
                    // The JSON text is spliced in as a JavaScript object literal. The script opens
                    // the 'pos-display' BroadcastChannel, posts once, closes it, and swallows any
                    // error inside the page.
                    webView.evaluateJavascript(
                        "(function(){try{var c=new BroadcastChannel('pos-display');" +
                            "c.postMessage(" + obj.toString() + ");c.close();}catch(e){}})();",
                        null,
                    )
                    customer.banner?.let { labelView ->
                        labelView.text = label ?: ""
                        // The label is visible only when a sample was supplied and the label is
                        // non-empty; when live or idle state is sent, it is hidden.
                        labelView.visibility =
                            if (sample != null && !label.isNullOrEmpty()) View.VISIBLE else View.GONE
                        labelView.bringToFront()
                    }
                    // Raised after the label so the overlay stays above it in z-order.
                    customer.touchOverlay?.bringToFront()
                } else {
                    // Without a ready web view, the sample goes to the engine only once the engine
                    // has sent "ready"; otherwise nothing is delivered and the sample stays
                    // latched.
                    val message = mapOf("payload" to pendingCustomerSample)
                    if (customerEngineReady) {
                        handler.post { customerChannel?.invokeMethod("sample", message) }
                    }
                }
                // The reply is ok whichever path was taken, including when nothing was delivered.
                result.success(mapOf("ok" to true))
            }
            "customerState" -> {
                // Replaces the live state even with null. The engine's "saleData" handler returns
                // this value, so an engine that starts later still sees the latest state.
                lastCustomerState = call.argument<Map<String, Any?>>("payload")
                val message = mapOf("payload" to lastCustomerState)
                if (customerEngineReady) {
                    handler.post { customerChannel?.invokeMethod("state", message) }
                }
                result.success(mapOf("ok" to true))
            }
            "customerTouchTest" -> {
                // Any numeric type is accepted and converted to Long; a missing timeout defaults
                // to 10 000 ms.
                val timeoutMs = (call.argument<Number>("timeoutMs"))?.toLong() ?: 10_000L
                val text = call.argument<String>("text")
                // result is handed off without a reply here; settle inside runCustomerTouchTest
                // replies exactly once.
                handler.post { runCustomerTouchTest(text, timeoutMs, result) }
            }
            else -> result.notImplemented()
        }
    }

    // ---- Customer Presentation -----------------------------------------
    //
    // The customer view lives in a standalone dialog. Without a live
    // URL it is backed by a sibling [FlutterEngine] created lazily
    // from a [FlutterEngineGroup].
    @JvmField var customerDialog: CustomerDisplay? = null
    /**
     * Created on first need by ensureCustomerEngine and reused afterwards.
     */
    private var customerEngine: FlutterEngine? = null
    private var customerEngineGroup: FlutterEngineGroup? = null
    /**
     * Channel to the secondary engine; pushes also check customerEngineReady before using it.
     */
    private var customerChannel: MethodChannel? = null
    // Whether the customer engine's channel accepts pushes.
    private var customerEngineReady = false
    // Re-show state. Kept on the plugin instance, not the dialog,
    // so a recreated customer view can start from the latched values.
    @JvmField var lastCustomerDisplayId: Int? = null
    /**
     * Read by replyWithLiveUrl for liveUrl and userAgent.
     */
    private var lastCustomerConfig: Map<String, Any?>? = null
    private var lastCustomerState: Map<String, Any?>? = null
    // Cashier-pressed "Test" sample override. Held separately from
    // `lastCustomerState` so a Test press doesn't overwrite what
    // the cashier UI is currently publishing.
    private var pendingCustomerSample: Map<String, Any?>? = null

    /**
     * Point the customer view at the configured `liveUrl` (with the
     * optional user-agent). Without a URL, attach the native customer
     * engine instead.
     */
    private fun CustomerDisplay.replyWithLiveUrl() {
        // A blank liveUrl is treated as absent, which falls through to the native engine.
        val liveUrl = (lastCustomerConfig?.get("liveUrl") as? String)
            ?.takeIf { it.isNotBlank() }
        if (liveUrl != null) {
            // The user-agent is optional and may be null when passed to showLive.
            val ua = lastCustomerConfig?.get("userAgent") as? String
            showLive(liveUrl, ua)
        } else {
            // The engine is created on the first call only; later calls reattach the same engine.
            showPromo(ensureCustomerEngine())
            handler.post {
                Log.i("PosDisplay", "customer source: native (asked for)")
            }
        }
    }

    /**
     * Runs on the main thread via handler.post from customerShow.
     */
    fun showCustomerOn(displayId: Int) {
        // Only the display latched by the last `customerShow` is served.
        if (lastCustomerDisplayId != displayId) {
            return
        }
        // The test view already occupies this display.
        if (testDialog?.display?.displayId == displayId) {
            return
        }
        // Reuse the live view if it's still bound to the same
        // display.
        val existing = customerDialog
        // A showing dialog already on the same display is kept, and only its source is reapplied;
        // for example, a new liveUrl takes effect without recreating the window.
        if (existing != null && existing.isShowing) {
            if (existing.display.displayId == displayId) {
                existing.replyWithLiveUrl()
                return
            }
        }
        // A dialog on another display, or one no longer showing, is torn down before a new one is
        // built.
        dismissCustomerView()
        // If the display vanished after customerShow was checked, nothing is shown and
        // customerDialog stays null.
        val target = displayManager.getDisplay(displayId) ?: return
        try {
            val dialog = CustomerDisplay(activity, target, LiveSession(this))
            // The identity check stops a late dismiss of an older dialog from clearing a newer one
            // stored in the field.
            dialog.setOnDismissListener {
                if (customerDialog === dialog) customerDialog = null
            }
            dialog.show()
            // The source is applied after show() so the dialog's window already exists.
            dialog.replyWithLiveUrl()
            // Stored only after show and source setup succeed; the catch below resets it to null.
            customerDialog = dialog
            Log.i("PosDisplay",
                "customer view on id=$displayId (${target.name}); activity display now ${getActivityDisplayId()}")
        } catch (error: Throwable) {
            Log.w("PosDisplay", "customer view refused on id=$displayId", error)
            customerDialog = null
        }
    }

    /**
     * Dismiss errors are ignored and the field is cleared either way, so callers can always assume
     * no customer view is tracked afterwards.
     */
    fun dismissCustomerView() {
        customerDialog?.let { dialog ->
            try { dialog.dismiss() } catch (error: Throwable) { /* ignore */ }
        }
        customerDialog = null
    }

    fun dismissTestView() {
        testDialog?.let { dialog ->
            try { dialog.dismiss() } catch (error: Throwable) { /* ignore */ }
        }
        testDialog = null
    }

    /// Spin up the secondary [FlutterEngine] (creating the
    /// [FlutterEngineGroup] the first time). Idempotent — subsequent
    /// calls return the existing engine.
    fun ensureCustomerEngine(): FlutterEngine {
        // Only the first call creates the group and the engine; the entrypoint is the named Dart
        // function in the app bundle.
        customerEngine?.let { return it }
        val context = activity.applicationContext
        val group = customerEngineGroup ?: FlutterEngineGroup(context, null).also {
            customerEngineGroup = it
        }
        val entrypoint = DartEntrypoint(
            FlutterInjector.instance().flutterLoader().findAppBundlePath(),
            "package:luuqo_pos/features/display/attached_customer_main.dart",
            "attachedCustomerMain",
        )
        // With automatic plugin registration off, the engine exposes only the channel created
        // below on the native side.
        val options = FlutterEngineGroup.Options(context)
            .setDartEntrypoint(entrypoint)
            .setAutomaticallyRegisterPlugins(false)
        val engine = group.createEngine(options)
        // This handler answers three calls: "ready" unlocks pushes, "saleData" returns the latest
        // state or an idle map, and "stateChannel" returns the same BroadcastChannel name
        // customerSample posts to.
        val channel = MethodChannel(engine.dartExecutor.binaryMessenger, "luuqo/attached-customer").apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "ready" -> {
                        // Until this flips, config, state and sample pushes to the engine are
                        // skipped rather than queued.
                        customerEngineReady = true
                        result.success(null)
                    }
                    "saleData" -> result.success(lastCustomerState ?: mapOf("state" to "idle"))
                    "stateChannel" -> result.success("pos-display")
                    else -> result.notImplemented()
                }
            }
        }
        customerChannel = channel
        customerEngine = engine
        Log.i("PosDisplay", "customer engine started")
        return engine
    }

    /**
     * On SDK 30 and later this reads activity.display, using the default display when it is null;
     * older SDKs use the deprecated windowManager path. Any exception also yields DEFAULT_DISPLAY,
     * so the cashier-screen guards always get an id.
     */
    private fun getActivityDisplayId(): Int = try {
        if (Build.VERSION.SDK_INT >= 30) {
            activity.display?.displayId ?: Display.DEFAULT_DISPLAY
        } else {
            @Suppress("DEPRECATION") activity.windowManager.defaultDisplay.displayId
        }
    } catch (_: Throwable) {
        Display.DEFAULT_DISPLAY
    }


    /**
     * Used both for the immediate reply to a new listener and for debounced display events; reason
     * only appears in the log.
     */
    fun sendDisplayList(reason: String) {
        val payload = buildDisplayList()
        Log.i("PosDisplay", "list ($reason): ${describeDisplays()}")
        sink?.success(payload)
    }

    /**
     * Presentation-category ids are collected first, so each display can be marked as a candidate
     * with a list lookup.
     */
    private fun buildDisplayList(): Map<String, Any?> {
        val presentations = displayManager
            .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .map { it.displayId }
            .toList()
        val all = displayManager.displays.map { d ->
            // Derive metrics from the per-Display Context so reported
            // sizes match what a Presentation would render at.
            val displayContext = try {
                // If a display context cannot be created, metrics are null and the size and
                // density fields fall back to 0.
                activity.createDisplayContext(d)
            } catch (_: Throwable) {
                null
            }
            val metrics = displayContext?.resources?.displayMetrics
            // Mode values take precedence over metrics. For example, with mode missing and metrics
            // 1920x1080, widthPx is 1920; with both missing, it is 0.
            val mode = try { d.mode } catch (_: Throwable) { null }
            mapOf(
                "id" to d.displayId,
                "name" to d.name,
                "isDefault" to (d.displayId == Display.DEFAULT_DISPLAY),
                "isPresentationCandidate" to presentations.contains(d.displayId),
                // True when this Display is the one our Activity is
                // currently rendered on.
                "isActivityDisplay" to (d.displayId == getActivityDisplayId()),
                "isValid" to d.isValid,
                "widthPx" to (mode?.physicalWidth ?: metrics?.widthPixels ?: 0),
                "heightPx" to (mode?.physicalHeight ?: metrics?.heightPixels ?: 0),
                "refreshHz" to (mode?.refreshRate ?: d.refreshRate).toDouble(),
                "densityDpi" to (metrics?.densityDpi ?: 0),
                "rotation" to d.rotation,
                "state" to d.state,                     // Display.STATE_ON/OFF/...
                "stateName" to when (d.state) {
                    // Any state not listed, such as newer state constants, is reported as
                    // "unknown".
                    Display.STATE_OFF -> "off"
                    Display.STATE_ON -> "on"
                    Display.STATE_DOZE -> "doze"
                    Display.STATE_DOZE_SUSPEND -> "doze_suspend"
                    else -> "unknown"
                },
                // Surface the bitmask + decoded names so issues like
                // "FLAG_PRESENTATION missing" can be diagnosed without
                // re-deriving the bits.
                "flags" to d.flags,
                "flagNames" to listOfNotNull(
                    if ((d.flags and Display.FLAG_PRESENTATION) != 0) "presentation" else null,
                    if ((d.flags and Display.FLAG_PRIVATE) != 0) "private" else null,
                    if ((d.flags and Display.FLAG_SECURE) != 0) "secure" else null,
                    if ((d.flags and Display.FLAG_SUPPORTS_PROTECTED_BUFFERS) != 0) "protected_buffers" else null,
                    if ((d.flags and 0x10) != 0) "round" else null,
                ),
                // Touch capability is NOT exposed per-display on
                // Android. The default display counts as touch;
                // others only once listed in `presentationIds`.
                "touchInferred" to (if (d.displayId == Display.DEFAULT_DISPLAY) "yes" else
                    (if (presentationIds.contains(d.displayId)) "yes" else "unknown")),
                "supportedModes" to runCatching {
                    // If supportedModes throws, the field becomes an empty list rather than
                    // failing the whole payload.
                    d.supportedModes.map { m ->
                        mapOf(
                            "w" to m.physicalWidth,
                            "h" to m.physicalHeight,
                            "hz" to m.refreshRate.toDouble(),
                        )
                    }
                }.getOrDefault(emptyList<Map<String, Any?>>()),
            )
        }
        // activityDisplayId is computed again here, separately from the per-display
        // isActivityDisplay flags above.
        return mapOf(
            "displays" to all,
            "presentationIds" to presentations,
            "activityDisplayId" to getActivityDisplayId(),
            "sdkInt" to Build.VERSION.SDK_INT,
        )
    }

    /**
     * Compact log form such as "#0 'Built-in' (primary); #2 'HDMI' (other)"; "presentation"
     * appears only after a successful touch test on that display.
     */
    private fun describeDisplays(): String =
        displayManager.displays.joinToString("; ") { d ->
            val cap = when {
                d.displayId == Display.DEFAULT_DISPLAY -> "primary"
                presentationIds.contains(d.displayId) -> "presentation"
                else -> "other"
            }
            "#${d.displayId} '${d.name}' (${cap})"
        }

    /**
     * Each connector directory under /sys/class/drm contributes "name = status" when its status
     * file is readable. Unreadable ones are skipped, the list is sorted, and any exception yields
     * the single placeholder line.
     */
    private fun readDrmConnectors(): List<String> = runCatching {
        val root = File("/sys/class/drm")
        // listFiles returns null when the directory is missing or cannot be listed; that becomes
        // an empty list, not an error.
        val entries = root.listFiles() ?: emptyArray()
        entries
            .mapNotNull { c ->
                val status = File(c, "status")
                if (!status.canRead()) null else "${c.name} = ${status.readText().trim()}"
            }
            .sorted()
    }.getOrElse { listOf("unreadable (needs root on most terminals)") }

    /**
     * A device counts only when all SOURCE_TOUCHSCREEN bits are set in its sources; ids whose
     * device lookup returns null are skipped.
     */
    private fun readTouchDevices(): List<String> = runCatching {
        val ids = InputDevice.getDeviceIds().asList()
        ids.mapNotNull { id ->
            val device = InputDevice.getDevice(id) ?: return@mapNotNull null
            val isTouch = (device.sources and InputDevice.SOURCE_TOUCHSCREEN) ==
                InputDevice.SOURCE_TOUCHSCREEN
            if (!isTouch) null else "${device.name} (id=$id)"
        }
    }.getOrElse { emptyList() }

    /**
     * "Run touch smoke test" button. Opens a dialog showing [text]
     * on the latched customer display, listens for any touch event
     * on that window, and reports:
     *
     *   ok = true, neverSawPress = false  → real touch events
     *   ok = false, neverSawPress = true  → no DOWN reached the
     *       customer screen within [timeoutMs]
     *   ok = false (other) → couldn't run the test (dialog
     *       refused, displayId stale)
     */
    private fun runCustomerTouchTest(
        text: String?,
        timeoutMs: Long,
        result: MethodChannel.Result,
    ) {
        // The test uses the display latched by customerShow, not an argument, so it fails when no
        // customer display is chosen.
        val displayId = lastCustomerDisplayId
        if (displayId == null) {
            result.success(failResult("Tiada display dipilih."))
            return
        }
        val target = displayManager.getDisplay(displayId)
        if (target == null || !target.isValid) {
            result.success(failResult("Display $displayId tidak aktif."))
            return
        }
        // Same guard as showTest / customerShow — a dialog on the
        // Activity's own display would take the cashier's touches.
        if (displayId == getActivityDisplayId()) {
            result.success(failResult("Display $displayId ialah skrin kasier sendiri."))
            return
        }

        // Timeout and callbacks run on the main looper, as do the dialog callbacks, so resolved
        // and sawTouch are only touched from that thread.
        val callbackHandler = Handler(Looper.getMainLooper())
        // resolved ensures the Flutter result is answered once, even if a touch, a cancel and the
        // timeout all fire.
        var resolved = false
        var dialogRef: android.app.AlertDialog? = null
        // Whether any DOWN event has reached the customer dialog
        // window.
        var sawTouch = false

        // The first call wins and later calls do nothing. For example, a touch at 3 s settles ok,
        // and the 10 s timeout then finds resolved true.
        val settle = { ok: Boolean, neverSawPress: Boolean, errMsg: String? ->
            if (!resolved) {
                resolved = true
                dialogRef?.let {
                    runCatching { it.dismiss() }
                }
                dialogRef = null
                val reply = mutableMapOf<String, Any?>("ok" to ok)
                // neverSawPress is added only when true and error only when non-null, so a plain
                // success reply is just {ok: true}.
                if (neverSawPress) reply["neverSawPress"] = true
                if (errMsg != null) reply["error"] = errMsg
                result.success(reply)
            }
        }

        // Build the dialog on a context bound to the customer display.
        val displayContext = activity.createDisplayContext(target)
        // The dialog is built from the customer display's context, so its window opens on that
        // screen.
        val builder = android.app.AlertDialog.Builder(displayContext)
            .setTitle("Layan Skrin")
            .setMessage(text ?: "Tekan skrin pertama.")
            .setCancelable(true)
            .setOnCancelListener { settle(false, !sawTouch, "cancelled") }

        // Opening the dialog can throw, for example when a window on that display is refused; the
        // catch reports it through settle.
        try {
            dialogRef = builder.create().apply {
                setOnShowListener {
                    // Wrap the window's callback so every touch that
                    // lands on the dialog is observed before the
                    // dialog's own widgets interpret it.
                    val original = window!!.callback
                    // Delegation keeps every other Window.Callback method forwarding to the
                    // original; only dispatchTouchEvent is overridden.
                    window!!.callback = object : android.view.Window.Callback by original {
                        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                            if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                                sawTouch = true
                                // Recording the id makes later lists report touchInferred "yes"
                                // and describeDisplays label it "presentation".
                                presentationIds.add(displayId)
                                settle(true, false, null)
                                // The DOWN is consumed, so the dialog's own widgets never act on
                                // the first press.
                                return true
                            }
                            return original.dispatchTouchEvent(ev)
                        }
                    }
                }
            }
            // FLAG_NOT_FOCUSABLE keeps keyboard focus with the cashier window;
            // FLAG_SHOW_WHEN_LOCKED lets the dialog appear over the lock screen.
            dialogRef?.window?.setFlags(
                android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
            )
            dialogRef?.show()
            // When no DOWN arrives within timeoutMs, this reports ok=false with neverSawPress=true
            // and dismisses the dialog through settle.
            callbackHandler.postDelayed({
                if (!resolved && !sawTouch) settle(false, true, null)
            }, timeoutMs)
        } catch (error: Throwable) {
            Log.w("PosDisplay", "touch test failed to open", error)
            // settle also dismisses the dialog if it was created before the exception.
            settle(false, false, error.message ?: "open failed")
        }
    }

    companion object {
        /**
         * The single shape every failure reply in this plugin uses.
         */
        @JvmStatic
        fun failResult(message: String): Map<String, Any?> =
            mapOf("ok" to false, "error" to message)

        /**
         * Called by DisplayEventForwarder for each added, changed or removed display: logs it and,
         * as the listener above does, sends one list once 500 ms pass without another event.
         */
        @JvmStatic
        fun sendDisplayEvent(plugin: DisplayChannelPlugin, kind: String, displayId: Int) {
            Log.i("PosDisplay", "display $kind: id=$displayId")
            plugin.handler.removeCallbacks(plugin.refreshRunnable)
            plugin.handler.postDelayed(plugin.refreshRunnable, 500)
        }
    }

    /** The registrar whose messenger carries the customer page's JavaScript dialogs to Dart. */
    @JvmField val webApi = ApiProvider(messenger, activity)
}
