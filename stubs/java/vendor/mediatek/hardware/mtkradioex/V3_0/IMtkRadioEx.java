package vendor.mediatek.hardware.mtkradioex.V3_0;

import android.os.IHwBinder;
import android.os.RemoteException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the modem vendor's HIDL radio extension. The device's HIDL service manager is the
 * map below: a service registers under its instance name and getService finds it there.
 */
public interface IMtkRadioEx {
    Map<String, IMtkRadioEx> SERVICES = new ConcurrentHashMap<>();

    /** Null when no service is registered under the name. */
    static IMtkRadioEx getService(String serviceName, boolean retry) throws RemoteException {
        return SERVICES.get(serviceName);
    }

    default void registerAsService(String serviceName) {
        SERVICES.put(serviceName, this);
    }

    boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) throws RemoteException;

    void setResponseFunctionsSmartRatSwitch(ISmartRatSwitchRadioResponse response,
            ISmartRatSwitchRadioIndication indication) throws RemoteException;

    void smartRatSwitch(int serial, int mode, int rat) throws RemoteException;

    void getSmartRatSwitch(int serial, int mode) throws RemoteException;
}
