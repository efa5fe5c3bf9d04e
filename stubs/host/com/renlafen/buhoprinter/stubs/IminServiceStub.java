/*
 * Stand-in for the iMin device's own print service (package com.imin.printerservice), a device's
 * service that can't be had here. Between enterPrinterBuffer and a committing exitPrinterBuffer it
 * keeps the rows of the bitmap slices it is sent, the paper feed and the cut; then it appends them
 * to imin.bin in the folder -Dbuho.devices (the temp folder by default): the rows as a PBM image
 * ("P4", width, height, one bit a dot, 1 for black), then a "feed <dots>" and a "cut" line.
 * install() plays the host's part: the package installed and this service bound for the component
 * that the app asks for.
 */
package com.renlafen.buhoprinter.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import com.imin.printer.INeoPrinterService;
import com.imin.printer.IPrinterCallback;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import org.robolectric.Shadows;

public class IminServiceStub extends INeoPrinterService.Stub {
    private static final String PACKAGE = "com.imin.printerservice";
    private static final int STATUS_OK = 0;

    private int handles;
    private int width;
    private int height;
    private final ByteArrayOutputStream rows = new ByteArrayOutputStream();
    private final StringBuilder after = new StringBuilder();

    /** The file that the service writes what it prints to. */
    public static File file() {
        return new File(System.getProperty("buho.devices", System.getProperty("java.io.tmpdir")), "imin.bin");
    }

    /** Installs the service's package and binds this service for its component. */
    public static void install(Context context) {
        install(context, new IminServiceStub());
    }

    /** Installs the service's package and binds {@code service} for its component. */
    public static void install(Context context, IminServiceStub service) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(PACKAGE, PACKAGE + ".core.ApiAdapterManager.NeoPrinterService");
        Intent intent = new Intent(PACKAGE + ".NeoPrinterService").setComponent(component);
        Shadows.shadowOf((Application) context.getApplicationContext())
                .setComponentNameAndServiceForBindServiceForIntent(intent, component, service);
    }

    @Override
    public synchronized int initPrinter(String packageName, IPrinterCallback callback) {
        return ++handles;
    }

    @Override
    public String getServiceVersion(int fd) {
        return "stand-in 1.0";
    }

    @Override
    public int getPrinterStatus(int fd) {
        return STATUS_OK;
    }

    @Override
    public synchronized void enterPrinterBuffer(int fd, boolean clean) {
        if (clean) clear();
    }

    @Override
    public synchronized void printBitmap(int fd, Bitmap bitmap, IPrinterCallback callback) {
        width = bitmap.getWidth();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            byte[] row = new byte[(width + 7) / 8];
            for (int x = 0; x < width; x++) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) row[x / 8] |= (byte) (0x80 >> (x % 8));
            }
            rows.writeBytes(row);
            height++;
        }
    }

    @Override
    public synchronized void printAndFeedPaper(int fd, int dots) {
        after.append("feed ").append(dots).append('\n');
    }

    @Override
    public synchronized void partialCut(int fd) {
        after.append("cut\n");
    }

    @Override
    public synchronized void exitPrinterBuffer(int fd, boolean commit) {
        if (commit) {
            try (FileOutputStream out = new FileOutputStream(file(), true)) {
                out.write(("P4\n" + width + " " + height + "\n").getBytes(StandardCharsets.US_ASCII));
                rows.writeTo(out);
                out.write(after.toString().getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        clear();
    }

    private void clear() {
        rows.reset();
        height = 0;
        after.setLength(0);
    }
}
