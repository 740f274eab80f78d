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

public final class BluetoothUsbQueryTask implements R0.a_2 {
    public final int mode;
    public final Object owner;

    public BluetoothUsbQueryTask(int i2, Object obj) {
        this.mode = i2;
        this.owner = obj;
    }

    @Override
    public final Object d() {
        switch (this.mode) {
            case 0: {
                PrinterPlugin printerPlugin = (PrinterPlugin) this.owner;
                Map map = printerPlugin.bluetoothError();
                // A non-null bluetoothError result is returned as the answer, and no adapter is
                // queried.
                if (map == null) {
                    BluetoothAdapter adapter = printerPlugin.bluetoothAdapter();
                    // A missing adapter is not treated as an error: the answer has ok true with
                    // I0.q_2.f as devices.
                    if (adapter == null) {
                        map = I0.t_2.Y(new H0.c_2("ok", Boolean.TRUE), new H0.c_2("devices", I0.q_2.f));
                    } else {
                        Object bondedDevices;
                        try {
                            bondedDevices = adapter.getBondedDevices();
                        } catch (Throwable e) {
                            bondedDevices = a.a_2.j(e);
                        }
                        // A throwing getBondedDevices leaves an H0.d_2 value, which becomes null
                        // and then I0.s_2.f, so the listing still answers with ok true.
                        Set set = (Set) (bondedDevices instanceof H0.d_2 ? null : bondedDevices);
                        if (set == null) {
                            set = I0.s_2.f;
                        }
                        H0.c_2 ok = new H0.c_2("ok", Boolean.TRUE);
                        ArrayList devices = new ArrayList<>(set.size());
                        for (BluetoothDevice device : (Set<BluetoothDevice>) set) {
                            String name = device.getName();
                            if (name == null) {
                                // A device whose name is unavailable is reported with an empty
                                // name rather than null.
                                name = "";
                            }
                            devices.add(I0.t_2.Y(new H0.c_2("name", name), new H0.c_2("mac", device.getAddress())));
                        }
                        map = I0.t_2.Y(ok, new H0.c_2("devices", devices));
                    }
                }
                return map;
            }
            case 1: {
                Object systemService = ((PrinterPlugin) this.owner).context.getSystemService("usb");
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
                        Map info = PrinterPlugin.describeUsbDevice(device);
                        // The describeUsbDevice map is combined with hasPermission, which is
                        // checked per device at query time.
                        devices.add(I0.t_2.Z(info, new H0.c_2("hasPermission", Boolean.valueOf(manager.hasPermission(device)))));
                    }
                    return I0.t_2.Y(new H0.c_2("ok", Boolean.TRUE), new H0.c_2("devices", devices));
                }
                return I0.t_2.Y(new H0.c_2("ok", Boolean.TRUE), new H0.c_2("devices", I0.q_2.f));
            }
            default: {
                ((OneShotLocationHandler) this.owner).h(null);
                return H0.h_2.a;
            }
        }
    }
}
