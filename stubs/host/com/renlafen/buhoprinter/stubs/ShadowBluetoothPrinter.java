/*
 * Stand-in for Bluetooth thermal printers under Robolectric, whose one shared RFCOMM socket writes
 * into a 1 KB pipe that nothing reads: a shadow of BluetoothDevice whose every RFCOMM socket is its
 * own, and appends what the app writes to it to bt-<address>.bin, one file per printer, in the
 * folder -Dbuho.devices (the temp folder by default). pair() plays the host's part: Bluetooth on
 * and the given devices paired.
 */
package com.renlafen.buhoprinter.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class ShadowBluetoothPrinter extends ShadowBluetoothDevice {
    @RealObject private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        shadow.setOutputStream(new Paper(file(device.getAddress())));
        return socket;
    }

    /** The file that the printer at [address] writes what it gets to. */
    public static File file(String address) {
        return new File(System.getProperty("buho.devices", System.getProperty("java.io.tmpdir")),
                "bt-" + address.replace(":", "") + ".bin");
    }

    /** Bluetooth on, and each "name=address" of the comma-separated [devices] paired. */
    public static void pair(Context context, String devices) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        Set<BluetoothDevice> paired = new HashSet<>();
        for (String entry : devices.split(",")) {
            String[] nameAddress = entry.split("=", 2);
            BluetoothDevice device = adapter.getRemoteDevice(nameAddress[1].trim());
            ShadowBluetoothDevice shadow = Shadow.extract(device);
            shadow.setName(nameAddress[0].trim());
            shadow.setBondState(BluetoothDevice.BOND_BONDED);
            paired.add(device);
        }
        ShadowBluetoothAdapter shadow = Shadow.extract(adapter);
        shadow.setEnabled(true);
        shadow.setBondedDevices(paired);
    }

    /** The socket's output: each write is appended to the printer's file. */
    private static final class Paper extends PipedOutputStream {
        private final File file;

        Paper(File file) {
            this.file = file;
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(bytes, offset, length);
            }
        }
    }
}
