/*
 * Tells USB printers from other devices: device class 7, or any interface of class 7.
 */
package app.usb;

import android.hardware.usb.UsbDevice;

public final class PrinterDetector {
    private PrinterDetector() {
    }

    public static boolean isPrinter(UsbDevice device) {
        if (device.getDeviceClass() == 7) return true;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == 7) return true;
        }
        return false;
    }
}
