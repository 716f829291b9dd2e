package vendor.mediatek.hardware.mtkradioex.smartratswitch;

import android.hardware.radio.RadioResponseInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the modem vendor's AIDL response callback of the smart RAT switch requests.
 */
public interface ISmartRatSwitchRadioResponse extends IInterface {
    void smartRatSwitchResponse(RadioResponseInfo responseInfo);

    void getSmartRatSwitchResponse(RadioResponseInfo responseInfo, int state);

    void setSmartSceneSwitchResponse(RadioResponseInfo responseInfo);

    String getInterfaceHash();

    int getInterfaceVersion();

    /**
     * Unlike a generated AIDL Stub, it attaches no descriptor and leaves getInterfaceVersion
     * abstract.
     */
    abstract class Stub extends Binder implements ISmartRatSwitchRadioResponse {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
