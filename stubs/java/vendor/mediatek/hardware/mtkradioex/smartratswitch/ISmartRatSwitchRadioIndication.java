package vendor.mediatek.hardware.mtkradioex.smartratswitch;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the modem vendor's AIDL indication callback of the smart RAT switch.
 */
public interface ISmartRatSwitchRadioIndication extends IInterface {
    void smartRatSwitchInd(int slotId, int state);

    void codecActiveInd(int simId, int mtype, boolean state);

    void codecFpsInd(int simId, int mtype, int fps);

    void codecResolutionInd(int simId, int mtype, int width, int height);

    void codecEmptyInd(int simId, int mtype, boolean state);

    String getInterfaceHash();

    int getInterfaceVersion();

    /**
     * Unlike a generated AIDL Stub, this one attaches no descriptor and has no onTransact.
     */
    abstract class Stub extends Binder implements ISmartRatSwitchRadioIndication {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
