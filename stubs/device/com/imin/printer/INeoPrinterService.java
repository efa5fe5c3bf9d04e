/*
 * Stand-in for the iMin print service's binder interface, a device's service that can't be had
 * here. It holds only the calls that IminPrinter makes; Stub hands back a service that lives in
 * the same process. On a real iMin device the vendor's service answers these calls.
 */
package com.imin.printer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface INeoPrinterService extends IInterface {
    String DESCRIPTOR = "com.imin.printer.INeoPrinterService";

    int initPrinter(String packageName, IPrinterCallback callback) throws RemoteException;

    String getServiceVersion(int fd) throws RemoteException;

    int getPrinterStatus(int fd) throws RemoteException;

    void enterPrinterBuffer(int fd, boolean clean) throws RemoteException;

    void exitPrinterBuffer(int fd, boolean commit) throws RemoteException;

    void printBitmap(int fd, Bitmap bitmap, IPrinterCallback callback) throws RemoteException;

    void printAndFeedPaper(int fd, int dots) throws RemoteException;

    void partialCut(int fd) throws RemoteException;

    abstract class Stub extends Binder implements INeoPrinterService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static INeoPrinterService asInterface(IBinder binder) {
            return binder == null ? null : (INeoPrinterService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
