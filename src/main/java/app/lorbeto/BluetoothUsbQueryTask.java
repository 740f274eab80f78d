/*
 * Answers three queries selected by mode, each wrapped in a map with ok true. Mode 0 lists bonded
 * Bluetooth devices as name and mac maps, and mode 1 lists attached USB printers with their
 * descriptions and whether permission is held. Any other mode passes null to a
 * OneShotLocationHandler, which delivers it only if no location was delivered first.
 */
package app.lorbeto;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

public final class BluetoothUsbQueryTask implements Function0 {
    public final int mode;
    public final Object owner;

    public BluetoothUsbQueryTask(int i2, Object obj) {
        this.mode = i2;
        this.owner = obj;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                PrinterPlugin printerPlugin = (PrinterPlugin) this.owner;
                Map map = printerPlugin.checkBluetoothPermission();
                // A non-null checkBluetoothPermission result is the answer, and no adapter is
                // queried.
                if (map == null) {
                    BluetoothAdapter adapter = printerPlugin.bluetoothAdapter();
                    // A missing adapter is not treated as an error: the answer has ok true with
                    // an empty list as devices.
                    if (adapter == null) {
                        map = MapsKt.mapOf(new Pair("ok", Boolean.TRUE), new Pair("devices", CollectionsKt.emptyList()));
                    } else {
                        Object bondedDevices;
                        try {
                            bondedDevices = adapter.getBondedDevices();
                        } catch (Throwable e) {
                            bondedDevices = ResultKt.createFailure(e);
                        }
                        // A throwing getBondedDevices leaves a Result.Failure, which becomes null
                        // and then an empty set, so the listing still answers with ok true.
                        Set set = (Set) (bondedDevices instanceof Result.Failure ? null : bondedDevices);
                        if (set == null) {
                            set = SetsKt.emptySet();
                        }
                        Pair ok = new Pair("ok", Boolean.TRUE);
                        ArrayList devices = new ArrayList<>(set.size());
                        for (BluetoothDevice device : (Set<BluetoothDevice>) set) {
                            String name = device.getName();
                            if (name == null) {
                                // A device whose name is unavailable is reported with an empty
                                // name rather than null.
                                name = "";
                            }
                            devices.add(MapsKt.mapOf(new Pair("name", name), new Pair("mac", device.getAddress())));
                        }
                        map = MapsKt.mapOf(ok, new Pair("devices", devices));
                    }
                }
                return map;
            }
            case 1: {
                Object systemService = ((PrinterPlugin) this.owner).activity.getSystemService("usb");
                UsbManager manager;
                // The instanceof check also treats a null service as having no manager.
                if (systemService instanceof UsbManager) {
                    manager = (UsbManager) systemService;
                } else {
                    manager = null;
                }
                if (manager != null) {
                    // Printers: device class 7, or any interface of class 7.
                    ArrayList<UsbDevice> printers = new ArrayList<>();
                    // Worked case: a device of class 0 whose interfaces have classes 3 and 7
                    // matches at the second interface and is kept. A device of class 7 is kept
                    // without its interfaces being checked.
                    for (UsbDevice device : manager.getDeviceList().values()) {
                        boolean isPrinter = device.getDeviceClass() == 7;
                        if (!isPrinter) {
                            int interfaceCount = device.getInterfaceCount();
                            for (int i = 0; i < interfaceCount; i++) {
                                if (device.getInterface(i).getInterfaceClass() == 7) {
                                    isPrinter = true;
                                    break;
                                }
                            }
                        }
                        if (isPrinter) {
                            printers.add(device);
                        }
                    }
                    ArrayList devices = new ArrayList<>(printers.size());
                    for (UsbDevice device : printers) {
                        Map info = PrinterPlugin.usbDeviceInfo(device);
                        // The usbDeviceInfo map is combined with hasPermission, which is
                        // checked per device at query time.
                        devices.add(MapsKt.plus(info, new Pair("hasPermission", Boolean.valueOf(manager.hasPermission(device)))));
                    }
                    return MapsKt.mapOf(new Pair("ok", Boolean.TRUE), new Pair("devices", devices));
                }
                return MapsKt.mapOf(new Pair("ok", Boolean.TRUE), new Pair("devices", CollectionsKt.emptyList()));
            }
            default: {
                ((OneShotLocationHandler) this.owner).invoke(null);
                return Unit.INSTANCE;
            }
        }
    }
}
