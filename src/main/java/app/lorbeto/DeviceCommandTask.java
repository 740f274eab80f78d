/*
 * Runs one of three device commands chosen by mode. Mode 0 prints the call's "bytes" through the
 * printer transport named by "kind", and mode 1 sends the two-byte ESC @ command over the same
 * choice of transport. Any other mode shows a promo on a CustomerDisplay. owner and params are
 * cast to the types that mode expects, so a mismatched pair throws ClassCastException.
 */
package app.lorbeto;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DeviceCommandTask implements Function0 {
    public final int mode;
    public final Object owner;
    public final Object params;

    public DeviceCommandTask(int i2, Object obj, Object obj2) {
        this.mode = i2;
        this.owner = obj;
        this.params = obj2;
    }

    @Override
    public final Object invoke() {
        int i2 = this.mode;
        Object obj = this.params;
        Object obj2 = this.owner;
        switch (i2) {
            case 0: {
                PrinterPlugin printerPlugin = (PrinterPlugin) obj2;
                MethodCall methodCall = (MethodCall) obj;
                byte[] bArr = (byte[]) methodCall.argument("bytes");
                // Without bytes nothing is sent, and a no_data error map is returned.
                if (bArr == null) {
                    return PrinterPlugin.errorMapWithDefaults(printerPlugin, "no_data", null, 4);
                }
                String str = (String) methodCall.argument("kind");
                // A missing kind defaults to Bluetooth, so a call that carries only bytes prints
                // to the "mac" address.
                if (str == null) {
                    str = "bluetooth";
                }
                switch (str) {
                    case "bluetooth":
                        return printerPlugin.sendBluetooth((String) methodCall.argument("mac"), bArr);
                    case "usb":
                        return printerPlugin.sendUsb(bArr);
                    case "vendor":
                        // In this mode the bonded-printer lookup result goes straight to
                        // sendBluetooth, even when it is null.
                        return printerPlugin.sendBluetooth(printerPlugin.findBondedPrinterAddress(), bArr);
                    default:
                        return PrinterPlugin.errorMap("kind_unhandled", false, str);
                }
            }
            case 1: {
                PrinterPlugin printerPlugin2 = (PrinterPlugin) obj2;
                MethodCall methodCall2 = (MethodCall) obj;
                // ESC @ command
                byte[] bArr2 = {27, 64};
                String str2 = (String) methodCall2.argument("kind");
                if (str2 != null) {
                    switch (str2) {
                        case "bluetooth":
                            return printerPlugin2.sendBluetooth((String) methodCall2.argument("mac"), bArr2);
                        case "usb":
                            return printerPlugin2.sendUsb(bArr2);
                        case "vendor": {
                            String address = printerPlugin2.findBondedPrinterAddress();
                            // Unlike mode 0, a missing bonded printer returns vendor_no_printer
                            // instead of reaching sendBluetooth.
                            return address == null
                                    ? PrinterPlugin.errorMapWithDefaults(printerPlugin2, "vendor_no_printer", null, 4)
                                    : printerPlugin2.sendBluetooth(address, bArr2);
                        }
                        default:
                            break;
                    }
                }
                // Reached for a null or unknown kind; the error carries the raw kind, which may be
                // null.
                return PrinterPlugin.errorMap("kind_unhandled", false, (String) methodCall2.argument("kind"));
            }
            default:
                ((CustomerDisplay) obj2).showPromo((FlutterEngine) obj);
                return Unit.INSTANCE;
        }
    }
}
