package vendor.mediatek.hardware.mtkradioex.network;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import vendor.mediatek.hardware.mtkradioex.smartratswitch.ISmartRatSwitchRadioIndication;
import vendor.mediatek.hardware.mtkradioex.smartratswitch.ISmartRatSwitchRadioResponse;

/**
 * Stand-in for the modem vendor's AIDL network service, published per slot as DESCRIPTOR + "/slotN".
 * Only the members that the RIL calls; the service is in the same process, so no marshalling.
 */
public interface IMtkRadioExNetwork extends IInterface {
    String DESCRIPTOR = "vendor.mediatek.hardware.mtkradioex.network.IMtkRadioExNetwork";

    void setResponseFunctionsSmartRatSwitch(ISmartRatSwitchRadioResponse response,
            ISmartRatSwitchRadioIndication indication) throws RemoteException;

    void smartRatSwitch(int serial, int mode, int rat, int extra) throws RemoteException;

    void getSmartRatSwitch(int serial, int mode, int extra) throws RemoteException;

    abstract class Stub extends Binder implements IMtkRadioExNetwork {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMtkRadioExNetwork asInterface(IBinder binder) {
            return binder == null ? null : (IMtkRadioExNetwork) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
