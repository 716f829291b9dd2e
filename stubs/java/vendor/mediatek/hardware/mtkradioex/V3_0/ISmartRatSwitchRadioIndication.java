package vendor.mediatek.hardware.mtkradioex.V3_0;

/**
 * Stand-in for the modem vendor's HIDL indication callback of the smart RAT switch.
 */
public interface ISmartRatSwitchRadioIndication {
    void smartRatSwitchInd(int slotId, int state);

    void codecActiveInd(int slotId, int mtype, boolean state);

    void codecFpsInd(int slotId, int mtype, int fps);

    void codecResolutionInd(int slotId, int mtype, int width, int height);

    void codecEmptyInd(int slotId, int mtype, boolean state);

    abstract class Stub implements ISmartRatSwitchRadioIndication {
    }
}
