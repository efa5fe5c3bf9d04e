/*
 * Stand-in for a USB thermal printer under Robolectric, whose bulk transfers go into a 1 KB pipe
 * that nothing reads: a shadow of UsbDeviceConnection that appends what the app sends to the bulk
 * OUT endpoint to usb-<vendor>-<product>.bin in the folder -Dbuho.devices (the temp folder by
 * default). plugIn() plays the host's part: a printer-class device plugged in and access allowed.
 */
package com.renlafen.buhoprinter.stubs;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbPrinter extends ShadowUsbDeviceConnection {
    @RealObject private UsbDeviceConnection connection;

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
        try (FileOutputStream out = new FileOutputStream(file(device.getVendorId(), device.getProductId()), true)) {
            out.write(buffer, offset, length);
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    /** The file that the printer with these ids writes what it gets to. */
    public static File file(int vendorId, int productId) {
        return new File(System.getProperty("buho.devices", System.getProperty("java.io.tmpdir")),
                String.format("usb-%04x-%04x.bin", vendorId, productId));
    }

    /** Plugs in a printer with the ids "vendor:product" (hex), its access already allowed. */
    public static void plugIn(Context context, String ids) {
        String[] vendorProduct = ids.trim().split(":");
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface printer = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[] {out});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] {printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002",
                Integer.parseInt(vendorProduct[0], 16), Integer.parseInt(vendorProduct[1], 16), 0, 0, 0,
                null, null, "1.0", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        ShadowUsbManager manager = Shadow.extract(context.getSystemService(UsbManager.class));
        manager.addOrUpdateUsbDevice(device, true);
    }
}
