/*
 * Sends raw print bytes to a printer over a Bluetooth RFCOMM socket or a USB bulk OUT endpoint,
 * and reports the device vendor, bonded Bluetooth printers and attached USB printers. onMethodCall
 * dispatches on call.method. It computes detectVendor inline and posts send, probe, pairedBluetooth
 * and usbPrinters work, wrapped in DeferredAction, to the handler of a private HandlerThread, so
 * blocking connects, pauses and transfers run off the caller's thread. Failures share the map
 * shape from errorMap; success is a map holding ok true. USB attach events are throttled per
 * device through lastAttachTimes.
 */
package app.lorbeto;

import app.bridge.DeferredAction;
import app.usb.PrinterDetector;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.luuqo.pos.MainActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PrinterPlugin implements MethodChannel.MethodCallHandler {
    public final Activity activity;
    public final MethodChannel channel;
    public final HandlerThread workerThread;
    /**
     * Bound to workerThread's looper, so posted tasks run one at a time in posting order and two
     * sends never overlap.
     */
    public final Handler handler;

    public final UUID sppUuid;
    /**
     * findBondedPrinterAddress tries these names in this order, so the order decides which bonded
     * device wins.
     */
    public final List printerNameHints;
    public final String permissionAction;
    /**
     * Maps a USB device name to the millis of its last attach, as onUsbAttached reads and updates
     * it.
     */
    public final HashMap lastAttachTimes;
    public final PrinterReceiver attachReceiver;
    /**
     * Null until the first sendUsb that lacks USB permission; it is then created once and reused
     * for later requests.
     */
    public PrinterReceiver permissionReceiver;

    public PrinterPlugin(MainActivity activity, BinaryMessenger messenger) {
        this.activity = activity;
        MethodChannel channel = new MethodChannel(messenger, "luuqo/printer");
        channel.setMethodCallHandler(this);
        this.channel = channel;
        HandlerThread thread = new HandlerThread("acme-printer");
        thread.start();
        this.workerThread = thread;
        // The thread is started before getLooper is read; on a started HandlerThread, getLooper
        // waits until the looper exists.
        this.handler = new Handler(thread.getLooper());
        // Serial Port Profile UUID
        UUID fromString = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        this.sppUuid = fromString;
        this.printerNameHints = ArraysKt.asList(new String[]{"InnerPrinter", "BluetoothPrinter"});
        this.permissionAction = "com.luuqo.pos.USB_PERMISSION";
        this.lastAttachTimes = new HashMap();
        PrinterReceiver printerReceiver = new PrinterReceiver(0, this);
        this.attachReceiver = printerReceiver;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(printerReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(printerReceiver, intentFilter);
        }
    }

    // Called when the activity is destroyed: a recreated activity builds a new plugin, so this one
    // lets go of its receivers and ends its worker thread once the queued sends have run.
    public final void dispose() {
        this.activity.unregisterReceiver(this.attachReceiver);
        if (this.permissionReceiver != null) {
            this.activity.unregisterReceiver(this.permissionReceiver);
        }
        this.workerThread.quitSafely();
    }

    // Bit 2 of the mask marks the error as retryable, bit 4 drops the detail.
    public static Map errorMapWithDefaults(PrinterPlugin printerPlugin, String type, String detail, int mask) {
        // Worked masks: 4 gives retryable false and detail null; 6 gives retryable true and detail
        // null; 2 keeps the detail and marks the error retryable, as bt_send_failed does.
        boolean retryable = (mask & 2) != 0;
        if ((mask & 4) != 0) {
            detail = null;
        }
        return errorMap(type, retryable, detail);
    }

    public static UsbDevice usbDeviceFromIntent(Intent intent) {
        // Picks the read path by SDK level: the typed getParcelableExtra from API 33, the untyped
        // getParcelableExtra("device") before it.
        if (Build.VERSION.SDK_INT >= 33) {
            return (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
        }
        return (UsbDevice) intent.getParcelableExtra("device");
    }

    /**
     * Switching on hashCode and then checking equals keeps a hash collision from picking the wrong
     * branch. A null or unmatched string gets notImplemented(). The posted branches return at once
     * without touching result, which travels inside the DeferredAction instead.
     */
    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String vendor;
        String method = call.method;
        if (method != null) {
            switch (method.hashCode()) {
                case -1395592757:
                    if (method.equals("detectVendor")) {
                        // A null manufacturer or brand becomes "". Both are lowercased with
                        // Locale.ROOT so the test does not vary with device language; a Turkish
                        // locale would turn "IMIN" into a dotless-i form that fails the "imin"
                        // test.
                        String manufacturer = Build.MANUFACTURER;
                        if (manufacturer == null) {
                            manufacturer = "";
                        }
                        Locale locale = Locale.ROOT;
                        String manufacturerLower = manufacturer.toLowerCase(locale);
                        String brand = Build.BRAND;
                        String brandLower = (brand != null ? brand : "").toLowerCase(locale);
                        // Tested in the order sunmi, imin, telpo, then fallback. Sunmi and telpo
                        // come from the name tests alone. Imin and generic also need a bonded
                        // device from findBondedPrinterAddress, otherwise null is reported; for
                        // example, brand "iMin" with no bonded printer matching a hint gives null.
                        if (manufacturerLower.contains("sunmi") || brandLower.contains("sunmi")) {
                            vendor = "sunmi";
                        } else if (manufacturerLower.contains("imin") || brandLower.contains("imin")) {
                            vendor = findBondedPrinterAddress() != null ? "imin" : null;
                        } else if (manufacturerLower.contains("telpo") || brandLower.contains("telpo")) {
                            vendor = "telpo";
                        } else {
                            vendor = findBondedPrinterAddress() != null ? "generic" : null;
                        }
                        result.success(vendor);
                        return;
                    }
                    break;
                case 3526536:
                    if (method.equals("send")) {
                        this.handler.post(new DeferredAction(new DeviceCommandTask(0, this, call), this, result, 5));
                        return;
                    }
                    break;
                case 106940336:
                    if (method.equals("probe")) {
                        this.handler.post(new DeferredAction(new DeviceCommandTask(1, this, call), this, result, 5));
                        return;
                    }
                    break;
                case 1033423285:
                    if (method.equals("pairedBluetooth")) {
                        this.handler.post(new DeferredAction(new BluetoothUsbQueryTask(0, this), this, result, 5));
                        return;
                    }
                    break;
                case 1242276157:
                    if (method.equals("usbPrinters")) {
                        this.handler.post(new DeferredAction(new BluetoothUsbQueryTask(1, this), this, result, 5));
                        return;
                    }
                    break;
            }
        }
        result.notImplemented();
    }

    /**
     * The failure shape for every path: ok false, the error code, the detail (null when absent)
     * and the retryable flag.
     */
    public static Map errorMap(String type, boolean retryable, String detail) {
        return MapsKt.mapOf(
                new Pair("ok", Boolean.FALSE),
                new Pair("error", type),
                new Pair("detail", detail),
                new Pair("retryable", Boolean.valueOf(retryable)));
    }

    /**
     * Checks run in a fixed order and the first failure wins: address, permission, adapter,
     * enabled state, then address parsing. Only after all of them pass is a socket opened. The
     * calling thread is blocked through connect and the pause after flushing.
     */
    public final Map sendBluetooth(String address, byte[] data) {
        if (address == null || StringsKt.isBlank(address)) {
            return errorMapWithDefaults(this, "bt_not_selected", null, 4);
        }
        Map permissionError = checkBluetoothPermission();
        if (permissionError != null) {
            return permissionError;
        }
        BluetoothAdapter bluetoothAdapter = bluetoothAdapter();
        if (bluetoothAdapter == null) {
            return errorMapWithDefaults(this, "bt_unavailable", null, 4);
        }
        if (!bluetoothAdapter.isEnabled()) {
            return errorMapWithDefaults(this, "bt_off", null, 6);
        }
        Object remoteDevice;
        try {
            remoteDevice = bluetoothAdapter.getRemoteDevice(address);
        } catch (Throwable e) {
            // A thrown Throwable becomes a Result.Failure, which is treated as no
            // device, giving bt_bad_address with the address as detail and not retryable.
            remoteDevice = ResultKt.createFailure(e);
        }
        BluetoothDevice bluetoothDevice = (BluetoothDevice) (remoteDevice instanceof Result.Failure ? null : remoteDevice);
        if (bluetoothDevice == null) {
            return errorMap("bt_bad_address", false, address);
        }
        BluetoothSocket bluetoothSocket = null;
        try {
            try {
                // The socket is created inside the try, so an IOException from creation, connect
                // or write yields retryable bt_send_failed carrying the exception message. If
                // creation fails, the socket stays null and finally skips the close.
                bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(this.sppUuid);
                bluetoothSocket.connect();
                OutputStream outputStream = bluetoothSocket.getOutputStream();
                outputStream.write(data);
                outputStream.flush();
                // Keeps the connection open 160 ms after flushing, because finally closes the
                // socket only after this pause. An empty data array still connects and pauses.
                Thread.sleep(160L);
                return MapsKt.mapOf(new Pair("ok", Boolean.TRUE));
            } catch (IOException e) {
                return errorMapWithDefaults(this, "bt_send_failed", e.getMessage(), 2);
            } catch (InterruptedException e) {
                // rethrowUnchecked throws the InterruptedException itself, unwrapped, out of
                // sendBluetooth; the surrounding throw is never reached.
                throw rethrowUnchecked(e);
            }
        } finally {
            // A close failure is dropped rather than rethrown here, and the map chosen
            // above is still what is returned.
            if (bluetoothSocket != null) {
                try {
                    bluetoothSocket.close();
                } catch (Throwable closeError) {
                    ResultKt.createFailure(closeError);
                }
            }
        }
    }

    // Ignores repeated attach events for the same device within 3 seconds.
    public final void onUsbAttached(UsbDevice usbDevice) {
        if (PrinterDetector.isPrinter(usbDevice)) {
            long currentTimeMillis = System.currentTimeMillis();
            String deviceName = usbDevice.getDeviceName();
            HashMap hashMap = this.lastAttachTimes;
            Long lastSeen = (Long) hashMap.get(deviceName);
            // The time is stored before comparing, so every attach restarts the window even when
            // it is suppressed. For example, attaches at 0, 2000 and 4500 ms report only at 0,
            // because each gap (2000, 2500) is under 3000. Devices that PrinterDetector.isPrinter
            // rejects are neither recorded nor reported.
            hashMap.put(usbDevice.getDeviceName(), currentTimeMillis);
            if (lastSeen == null || currentTimeMillis - lastSeen.longValue() >= 3000) {
                Map event = MapsKt.plus(usbDeviceInfo(usbDevice), new Pair("event", "attached"));
                this.channel.invokeMethod("usbPrintersChanged", event, null);
            }
        }
    }

    /**
     * Uses only the first attached device, in getDeviceList iteration order, for which
     * PrinterDetector.isPrinter holds; a second printer is never used.
     */
    public final Map sendUsb(byte[] data) {
        Object systemService = this.activity.getSystemService("usb");
        UsbManager usbManager = systemService instanceof UsbManager ? (UsbManager) systemService : null;
        if (usbManager == null) {
            return errorMapWithDefaults(this, "usb_no_host", null, 4);
        }
        Iterable<UsbDevice> values = usbManager.getDeviceList().values();
        Object found = null;
        for (Object candidate : values) {
            if (PrinterDetector.isPrinter((UsbDevice) candidate)) {
                found = candidate;
                break;
            }
        }
        UsbDevice usbDevice = (UsbDevice) found;
        if (usbDevice == null) {
            return errorMapWithDefaults(this, "usb_no_printer", null, 4);
        }
        // Does not wait for an answer. It registers permissionReceiver once, asks UsbManager for
        // permission with a broadcast carrying permissionAction and this package, and returns
        // retryable usb_permission_denied, so the send must be made again after permission is
        // granted.
        if (!usbManager.hasPermission(usbDevice)) {
            PrinterReceiver printerReceiver = this.permissionReceiver;
            String action = this.permissionAction;
            if (printerReceiver == null) {
                PrinterReceiver newReceiver = new PrinterReceiver(1, this);
                this.permissionReceiver = newReceiver;
                IntentFilter intentFilter = new IntentFilter(action);
                if (Build.VERSION.SDK_INT >= 33) {
                    this.activity.registerReceiver(newReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    this.activity.registerReceiver(newReceiver, intentFilter);
                }
            }
            // FLAG_MUTABLE | FLAG_UPDATE_CURRENT on API 31+, FLAG_UPDATE_CURRENT before
            usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(this.activity, 0, new Intent(action).setPackage(this.activity.getPackageName()), Build.VERSION.SDK_INT >= 31 ? 167772160 : 134217728));
            return errorMapWithDefaults(this, "usb_permission_denied", null, 6);
        }
        // Prefer the USB printer class interface (7), else the first interface.
        UsbInterface printInterface = null;
        for (int index = 0; index < usbDevice.getInterfaceCount(); index++) {
            UsbInterface usbInterface = usbDevice.getInterface(index);
            if (usbInterface.getInterfaceClass() == 7) {
                printInterface = usbInterface;
                break;
            }
        }
        // Fallback example: a device whose only interface has class 255 gets interface 0, while a
        // device with zero interfaces fails with usb_no_print_interface.
        if (printInterface == null) {
            printInterface = usbDevice.getInterfaceCount() > 0 ? usbDevice.getInterface(0) : null;
            if (printInterface == null) {
                return errorMapWithDefaults(this, "usb_no_print_interface", null, 4);
            }
        }
        // First bulk OUT endpoint
        int endpointCount = printInterface.getEndpointCount();
        UsbEndpoint usbEndpoint = null;
        for (int index = 0; index < endpointCount; index++) {
            UsbEndpoint endpoint = printInterface.getEndpoint(index);
            if (endpoint.getType() == 2 && endpoint.getDirection() == 0) {
                usbEndpoint = endpoint;
                break;
            }
        }
        if (usbEndpoint == null) {
            return errorMapWithDefaults(this, "usb_no_out_endpoint", null, 4);
        }
        UsbDeviceConnection usbDeviceConnection = null;
        try {
            usbDeviceConnection = usbManager.openDevice(usbDevice);
            if (usbDeviceConnection == null) {
                return errorMapWithDefaults(this, "usb_open_failed", null, 6);
            }
            // Claims with force true. A false return gives retryable usb_interface_busy, and
            // finally still releases and closes the connection.
            if (!usbDeviceConnection.claimInterface(printInterface, true)) {
                return errorMapWithDefaults(this, "usb_interface_busy", null, 6);
            }
            // Writes in chunks of at most 16 KiB, advancing by the bytes actually transferred.
            int offset = 0;
            // Worked example: 40000 bytes go out as 16384, 16384 and 7232 when each transfer
            // completes. If the first transfer reports 10000, the next chunk starts at offset
            // 10000. Each transfer waits at most 5000 ms. Empty data skips the loop and reports
            // ok.
            while (offset < data.length) {
                int min = Math.min(16384, data.length - offset);
                ArraysKt.copyOfRangeToIndexCheck(offset + min, data.length);
                byte[] chunk = Arrays.copyOfRange(data, offset, offset + min);
                int transferred = usbDeviceConnection.bulkTransfer(usbEndpoint, chunk, min, 5000);
                if (transferred < 0) {
                    return errorMapWithDefaults(this, "usb_write_stopped", null, 6);
                }
                offset += transferred;
            }
            return MapsKt.mapOf(new Pair("ok", Boolean.TRUE));
        } finally {
            // Release runs before close, each guarded separately so a failure in the first still
            // lets the second run; failures are dropped.
            if (usbDeviceConnection != null) {
                try {
                    usbDeviceConnection.releaseInterface(printInterface);
                } catch (Throwable releaseError) {
                    ResultKt.createFailure(releaseError);
                }
            }
            if (usbDeviceConnection != null) {
                try {
                    usbDeviceConnection.close();
                } catch (Throwable closeError) {
                    ResultKt.createFailure(closeError);
                }
            }
        }
    }

    // Uses the product name, falling back to the manufacturer name when it is blank or unavailable.
    public static Map usbDeviceInfo(UsbDevice usbDevice) {
        String name;
        Object productResult;
        Object manufacturerResult;
        String trimmedProduct;
        String trimmedManufacturer = null;
        try {
            // A throw from getProductName becomes a Result.Failure, which counts as no
            // product name, the same as null.
            productResult = usbDevice.getProductName();
        } catch (Throwable e) {
            productResult = ResultKt.createFailure(e);
        }
        if (productResult instanceof Result.Failure) {
            productResult = null;
        }
        String productName = (String) productResult;
        // The product string is trimmed; a zero-length result counts as missing and
        // control falls through to the manufacturer name.
        if (productName != null && (trimmedProduct = StringsKt.trim((CharSequence) productName).toString()) != null) {
            if (trimmedProduct.length() <= 0) {
                trimmedProduct = null;
            }
            if (trimmedProduct != null) {
                name = trimmedProduct;
                return MapsKt.mapOf(new Pair("name", name),
                        new Pair("vendorId", Integer.valueOf(usbDevice.getVendorId())),
                        new Pair("productId", Integer.valueOf(usbDevice.getProductId())));
            }
        }
        try {
            manufacturerResult = usbDevice.getManufacturerName();
        } catch (Throwable e) {
            manufacturerResult = ResultKt.createFailure(e);
        }
        String manufacturerName = (String) (manufacturerResult instanceof Result.Failure ? null : manufacturerResult);
        if (manufacturerName != null) {
            trimmedManufacturer = StringsKt.trim((CharSequence) manufacturerName).toString();
            if (trimmedManufacturer.length() <= 0) {
                trimmedManufacturer = null;
            }
        }
        // When both names are missing or empty, name is "" rather than null; vendorId and
        // productId are included on both return paths.
        name = trimmedManufacturer == null ? "" : trimmedManufacturer;
        return MapsKt.mapOf(new Pair("name", name),
                new Pair("vendorId", Integer.valueOf(usbDevice.getVendorId())),
                new Pair("productId", Integer.valueOf(usbDevice.getProductId())));
    }

    /**
     * Hints form the outer loop, so a bonded device matching "InnerPrinter" wins over one matching
     * "BluetoothPrinter" whatever the set order. Within one hint, the first match in iteration
     * order is taken. Returns null when there is no adapter or no match.
     */
    public final String findBondedPrinterAddress() {
        BluetoothAdapter bluetoothAdapter = bluetoothAdapter();
        if (bluetoothAdapter != null) {
            Object bondedResult;
            try {
                bondedResult = bluetoothAdapter.getBondedDevices();
            } catch (Throwable e) {
                bondedResult = ResultKt.createFailure(e);
            }
            Iterable bondedDevices = (Set) (bondedResult instanceof Result.Failure ? null : bondedResult);
            if (bondedDevices == null) {
                // A throw or a null result from getBondedDevices falls back to an empty set.
                bondedDevices = SetsKt.emptySet();
            }
            for (String nameHint : (List<String>) this.printerNameHints) {
                BluetoothDevice bluetoothDevice = null;
                for (Object candidate : bondedDevices) {
                    BluetoothDevice bondedDevice = (BluetoothDevice) candidate;
                    if (Intrinsics.areEqual(bondedDevice.getName(), nameHint)) {
                        bluetoothDevice = bondedDevice;
                        break;
                    }
                }
                if (bluetoothDevice != null) {
                    return bluetoothDevice.getAddress();
                }
            }
        }
        return null;
    }

    public final Map checkBluetoothPermission() {
        // Below API 31 there is no runtime check, and null means go ahead. Otherwise, when the
        // permission is missing, requestPermissions is called for BLUETOOTH_CONNECT and a retryable
        // bt_permission_denied is returned at once, without waiting.
        if (Build.VERSION.SDK_INT < 31 || ContextCompat.checkSelfPermission(this.activity, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.BLUETOOTH_CONNECT"}, 4279);
        return errorMapWithDefaults(this, "bt_permission_denied", null, 6);
    }

    public final BluetoothAdapter bluetoothAdapter() {
        // Null when the service is absent or is not a BluetoothManager. getAdapter may also return
        // null, which sendBluetooth reports as bt_unavailable and findBondedPrinterAddress as no
        // printer.
        Object systemService = this.activity.getSystemService("bluetooth");
        BluetoothManager bluetoothManager = systemService instanceof BluetoothManager ? (BluetoothManager) systemService : null;
        if (bluetoothManager != null) {
            return bluetoothManager.getAdapter();
        }
        return null;
    }

    /**
     * The type parameter lets a checked exception leave a method that does not declare it; the
     * declared RuntimeException return is never produced.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
