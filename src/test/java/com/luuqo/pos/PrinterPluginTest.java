/*
 * Tests the luuqo/printer channel end to end against Robolectric's Bluetooth and USB managers. It
 * covers vendor detection, listing paired Bluetooth and attached USB printers, sending bytes to
 * and probing each kind of printer, the error codes for what cannot be printed, and the attach,
 * detach and permission events sent back to Dart. Bluetooth output is read from the shadow
 * socket's output sink. USB output is captured by the RecordingUsbConnection shadow, whose static
 * list is cleared before each test. Failures come back as maps with ok set to false, an error code
 * and sometimes a retryable or detail entry.
 */
package com.luuqo.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import app.lorbeto.PrinterPlugin;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Installs the recording shadow for each UsbDeviceConnection that the plugin opens in these tests.
 */
@Config(shadows = PrinterPluginTest.RecordingUsbConnection.class)
public class PrinterPluginTest extends AppHarness {
    private static final String PRINTER = "luuqo/printer";
    private static final byte[] BYTES = {27, 64, 65, 66};

    /** Robolectric opens a connection the test cannot reach: this records what the app transfers. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsbConnection extends ShadowUsbDeviceConnection {
        /**
         * The list is static because Robolectric, not the test, creates the shadow instance.
         * setUpDevices clears it so that one test never sees another test's transfers.
         */
        static final List<byte[]> transfers = new ArrayList<>();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Keeps only the first length bytes of the buffer and reports them all as sent, so
            // each recorded chunk has its transferred size.
            transfers.add(Arrays.copyOf(buffer, length));
            return length;
        }
    }

    private BluetoothAdapter adapter;
    private UsbManager usb;

    @Before
    public void setUpDevices() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        usb = app.getSystemService(UsbManager.class);
        RecordingUsbConnection.transfers.clear();
    }

    /**
     * Takes name and MAC pairs, names each device, and makes that set the bonded devices.
     * LinkedHashSet keeps the given order, and the first device is returned.
     */
    private BluetoothDevice bonded(String... namesAndMacs) {
        LinkedHashSet<BluetoothDevice> devices = new LinkedHashSet<>();
        for (int i = 0; i < namesAndMacs.length; i += 2) {
            BluetoothDevice device = adapter.getRemoteDevice(namesAndMacs[i + 1]);
            shadowOf(device).setName(namesAndMacs[i]);
            devices.add(device);
        }
        shadowOf(adapter).setBondedDevices(devices);
        return devices.iterator().next();
    }

    /**
     * Reads what the app wrote to the device's RFCOMM socket, and the read must return the full
     * length in one call.
     */
    private static byte[] written(BluetoothDevice device, int length) throws Exception {
        InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        byte[] bytes = new byte[length];
        assertEquals(length, sink.read(bytes));
        return bytes;
    }

    /**
     * Builds a USB device with one configuration, one interface of the given class and one bulk
     * endpoint at the given address. Together the device and interface classes let the tests make
     * both printers and non-printers.
     */
    private static UsbDevice usbDevice(String name, int deviceClass, int interfaceClass, int endpointAddress, String maker, String product) {
        UsbEndpoint endpoint = new UsbEndpoint(endpointAddress, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "print", interfaceClass, 1, 2);
        usbInterface.setEndpoints(new Parcelable[]{endpoint});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        return new UsbDevice.Builder(name, 0x0483, 0x5720, deviceClass, 0, 0, maker, product, "1.0",
                new UsbConfiguration[]{configuration}, "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
    }

    private Map<String, Object> send(Object... keysAndValues) {
        return map(call(PRINTER, "send", keysAndValues));
    }

    private void assertError(String error, Map<String, Object> reply) {
        assertEquals(false, reply.get("ok"));
        assertEquals(error, reply.get("error"));
    }

    @Test
    public void detectVendorNamesTheMakerAndNeedsAPrinterForIminAndGeneric() {
        // The columns are manufacturer, brand, bonded device name and expected reply. SUNMI
        // matches on the manufacturer and Telpo on the brand, iMin needs a bonded InnerPrinter, an
        // unknown maker with a BluetoothPrinter bonded gives generic, and the rest give null.
        String[][] cases = {{"SUNMI", "x", "", "sunmi"}, {"x", "Telpo", "", "telpo"}, {"iMin", "x", "", null},
                {"iMin", "x", "InnerPrinter", "imin"}, {"acme", "acme", "BluetoothPrinter", "generic"}, {"acme", "acme", "", null}};
        for (String[] c : cases) {
            ShadowBuild.setManufacturer(c[0]);
            ShadowBuild.setBrand(c[1]);
            // Each case rebonds a single device, which replaces the previous case's set.
            bonded(c[2], "00:11:22:33:44:55");
            assertEquals(Arrays.toString(c), c[3], call(PRINTER, "detectVendor"));
        }
    }

    @Test
    public void pairedBluetoothListsBondedDevices() {
        bonded("InnerPrinter", "00:11:22:33:44:55");
        // A device whose name is null is listed with an empty string as its name.
        shadowOf(adapter.getRemoteDevice("00:11:22:33:44:66")).setName(null);
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(adapter.getRemoteDevice("00:11:22:33:44:55"), adapter.getRemoteDevice("00:11:22:33:44:66"))));
        BinaryMessenger.Call call = await(dart.call(PRINTER, "pairedBluetooth", null));
        // await waits for the answer, which must arrive on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), call.answeredOn);
        Map<String, Object> reply = map(call.value);
        assertEquals(true, reply.get("ok"));
        assertEquals(Arrays.asList(args("name", "InnerPrinter", "mac", "00:11:22:33:44:55"), args("name", "", "mac", "00:11:22:33:44:66")), reply.get("devices"));
    }

    @Test
    public void pairedBluetoothWithoutAdapterOrPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.BLUETOOTH_CONNECT");
        Map<String, Object> reply = map(call(PRINTER, "pairedBluetooth"));
        assertError("bt_permission_denied", reply);
        assertEquals(true, reply.get("retryable"));
        // Besides returning the error, the activity requests BLUETOOTH_CONNECT.
        assertArrayEquals(new String[]{"android.permission.BLUETOOTH_CONNECT"}, shadowOf(app).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        // When Bluetooth is not supported, pairedBluetooth succeeds with an empty list instead of
        // reporting an error.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(args("ok", true, "devices", Arrays.asList()), call(PRINTER, "pairedBluetooth"));
    }

    @Test
    public void sendWritesTheBytesToTheBluetoothPrinter() throws Exception {
        BluetoothDevice printer = bonded("Kitchen", "00:11:22:33:44:55");
        // A Bluetooth send writes the bytes unchanged to the bonded printer's socket.
        assertEquals(args("ok", true), send("kind", "bluetooth", "mac", "00:11:22:33:44:55", "bytes", BYTES));
        assertArrayEquals(BYTES, written(printer, BYTES.length));
    }

    @Test
    public void sendRefusesWhatItCannotPrint() {
        // A missing mac gives bt_not_selected and a malformed one gives bt_bad_address. Missing
        // bytes give no_data, and an unknown kind gives kind_unhandled with the kind echoed in
        // detail.
        assertError("bt_not_selected", send("kind", "bluetooth", "bytes", BYTES));
        assertError("bt_bad_address", send("kind", "bluetooth", "mac", "not-a-mac", "bytes", BYTES));
        assertError("no_data", send("kind", "bluetooth", "mac", "00:11:22:33:44:55"));
        Map<String, Object> unknown = send("kind", "serial", "bytes", BYTES);
        assertError("kind_unhandled", unknown);
        assertEquals("serial", unknown.get("detail"));
        // A disabled adapter is reported as bt_off and marked retryable.
        shadowOf(adapter).setEnabled(false);
        Map<String, Object> off = send("kind", "bluetooth", "mac", "00:11:22:33:44:55", "bytes", BYTES);
        assertError("bt_off", off);
        assertEquals(true, off.get("retryable"));
    }

    @Test
    public void vendorSendPrefersInnerPrinter() throws Exception {
        // InnerPrinter is bonded second yet is still chosen, and nothing reaches the
        // BluetoothPrinter's socket.
        BluetoothDevice other = bonded("BluetoothPrinter", "00:11:22:33:44:66", "InnerPrinter", "00:11:22:33:44:55");
        assertEquals(args("ok", true), send("kind", "vendor", "bytes", BYTES));
        BluetoothDevice inner = adapter.getRemoteDevice("00:11:22:33:44:55");
        assertArrayEquals(BYTES, written(inner, BYTES.length));
        assertEquals(0, shadowOf(other.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink().available());
    }

    @Test
    public void usbSendWritesBulkChunksOfAtMost16KiB() {
        // The class 3 device is skipped, and the device with interface class 7 receives the data.
        UsbDevice printer = usbDevice("/dev/bus/usb/001/002", 0, 7, 0x01, "Acme", "Receipt 80");
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/001", 3, 3, 0x01, "Keys", "Board"), true);
        shadowOf(usb).addOrUpdateUsbDevice(printer, true);
        // The 40000 bytes split into 16384 + 16384 + 7232. The marker at index 39999 lands at
        // 39999 - 32768 = 7231 in the third chunk, which shows the order is kept.
        byte[] data = new byte[40000];
        data[39999] = 9;
        assertEquals(args("ok", true), send("kind", "usb", "bytes", data));
        assertEquals(Arrays.asList(16384, 16384, 7232), RecordingUsbConnection.transfers.stream().map(b -> b.length).collect(java.util.stream.Collectors.toList()));
        assertEquals(9, RecordingUsbConnection.transfers.get(2)[7231]);

        // A USB probe sends only the two bytes 27 and 64, recorded as the fourth transfer.
        assertEquals(args("ok", true), map(call(PRINTER, "probe", "kind", "usb")));
        assertArrayEquals(new byte[]{27, 64}, RecordingUsbConnection.transfers.get(3));
    }

    @Test
    public void usbSendAsksForPermissionAndTellsDartTheAnswer() {
        // The device is added with permission false, so send asks for permission and fails before
        // any transfer.
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 7, 7, 0x01, "Acme", "Receipt 80"), false);
        Map<String, Object> reply = send("kind", "usb", "bytes", BYTES);
        assertError("usb_permission_denied", reply);
        assertEquals(true, reply.get("retryable"));
        assertTrue(RecordingUsbConnection.transfers.isEmpty());

        // The app's own permission action, sent to its package with the granted extra, is
        // forwarded to Dart as a usbPrintersChanged event.
        app.sendBroadcast(new Intent("com.luuqo.pos.USB_PERMISSION").setPackage(app.getPackageName()).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        Object[] told = dart.sent.get(dart.sent.size() - 1);
        assertEquals("usbPrintersChanged", told[1]);
        assertEquals(args("event", "permission", "granted", true), told[2]);
    }

    @Test
    public void usbSendNeedsAPrinterWithAnOutEndpoint() {
        // With no USB devices at all the error is usb_no_printer. A printer whose only endpoint is
        // 0x81, an IN address under USB's direction bit, gives usb_no_out_endpoint.
        assertError("usb_no_printer", send("kind", "usb", "bytes", BYTES));
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 7, 7, 0x81, "Acme", "Receipt 80"), true);
        assertError("usb_no_out_endpoint", send("kind", "usb", "bytes", BYTES));
    }

    @Test
    public void probeSendsEscAtAndVendorNeedsABondedPrinter() throws Exception {
        // A vendor probe with no bonded printer fails with vendor_no_printer, while a Bluetooth
        // probe writes the two bytes 27 and 64.
        assertError("vendor_no_printer", map(call(PRINTER, "probe", "kind", "vendor")));
        BluetoothDevice printer = bonded("Bar", "00:11:22:33:44:55");
        assertEquals(args("ok", true), map(call(PRINTER, "probe", "kind", "bluetooth", "mac", "00:11:22:33:44:55")));
        assertArrayEquals(new byte[]{27, 64}, written(printer, 2));
    }

    @Test
    public void usbPrintersListsPrintersWithTheirNames() {
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/001", 3, 3, 0x01, "Keys", "Board"), true);
        // Names come from the product string. They fall back to the maker when the product is
        // blank (" " becomes "Acme") and to "" when both are null, and hasPermission mirrors the
        // flag passed to addOrUpdateUsbDevice.
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 0, 7, 0x01, "Acme", " "), false);
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 7, 255, 0x01, null, null), true);
        List<?> devices = (List<?>) map(call(PRINTER, "usbPrinters")).get("devices");
        // The class 3 device is left out. Device class 0 with interface class 7 counts as a
        // printer, and so does device class 7 with interface class 255.
        assertEquals(2, devices.size());
        assertTrue(devices.contains(args("name", "Acme", "vendorId", 0x0483, "productId", 0x5720, "hasPermission", false)));
        assertTrue(devices.contains(args("name", "", "vendorId", 0x0483, "productId", 0x5720, "hasPermission", true)));
    }

    @Test
    public void usbAttachAndDetachOfAPrinterAreToldOnce() {
        UsbDevice printer = usbDevice("/dev/bus/usb/001/002", 7, 7, 0x01, "Acme", "Receipt 80");
        Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, printer);
        // The same printer attached twice is told to Dart once, and the class 3 device's attach is
        // not told at all.
        app.sendBroadcast(attach);
        app.sendBroadcast(attach);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice("/dev/bus/usb/001/009", 3, 3, 0x01, "Keys", "Board")));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, printer));
        idle();
        assertEquals(2, dart.sent.size());
        // The attached event carries the product name, both IDs and the event, and the detach is
        // sent on luuqo/printer as well.
        assertEquals(args("name", "Receipt 80", "vendorId", 0x0483, "productId", 0x5720, "event", "attached"), dart.sent.get(0)[2]);
        assertEquals("detached", map(dart.sent.get(1)[2]).get("event"));
        assertEquals("luuqo/printer", dart.sent.get(1)[0]);
    }

    @Test
    public void aRecreatedActivityEndsTheOldPluginsReceiverAndWorker() throws InterruptedException {
        PrinterPlugin old = app.printerPlugin;
        // recreate replaces the activity and its plugin, so the old plugin must unregister its USB
        // receiver and end its worker thread.
        controller.recreate();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice("/dev/bus/usb/001/002", 7, 7, 0x01, "Acme", "Receipt 80")));
        idle();
        // No message reaches Dart for an attach that happens after recreation.
        assertTrue(dart.sent.isEmpty());
        // join waits up to one second for the old worker to finish before its liveness is checked.
        old.workerThread.join(1000);
        assertFalse(old.workerThread.isAlive());
    }
}
