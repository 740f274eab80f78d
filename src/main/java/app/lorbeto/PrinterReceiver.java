/*
 * USB broadcasts for PrinterPlugin. Kind 0 gets attach and detach: an attach goes to onUsbAttached,
 * the detach of a printer is told to Dart as usbPrintersChanged with event "detached". Kind 1 gets
 * the answer to a permission request and tells Dart, so a refused send can be made again.
 */
package app.lorbeto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.usb.PrinterDetector;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class PrinterReceiver extends BroadcastReceiver {
    public final int kind;
    public final PrinterPlugin plugin;

    public PrinterReceiver(int kind, PrinterPlugin plugin) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0:
                UsbDevice device = PrinterPlugin.usbDeviceFromIntent(intent);
                if (device == null) return;
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                    plugin.onUsbAttached(device);
                } else if (PrinterDetector.isPrinter(device)) {
                    plugin.channel.invokeMethod("usbPrintersChanged",
                            MapsKt.plus(PrinterPlugin.usbDeviceInfo(device), new Pair("event", "detached")), null);
                }
                return;
            default:
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                plugin.channel.invokeMethod("usbPrintersChanged",
                        MapsKt.mapOf(new Pair("event", "permission"), new Pair("granted", granted)), null);
        }
    }
}
