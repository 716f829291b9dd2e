package vendor.mediatek.hardware.mtkradioex.V3_0;

import android.hardware.radio.V1_0.RadioResponseInfo;

/**
 * Stand-in for the modem vendor's HIDL response callback of the smart RAT switch requests.
 */
public interface ISmartRatSwitchRadioResponse {
    void smartRatSwitchResponse(RadioResponseInfo responseInfo);

    void getSmartRatSwitchResponse(RadioResponseInfo responseInfo, int rat);

    void setSmartSceneSwitchResponse(RadioResponseInfo responseInfo);

    abstract class Stub implements ISmartRatSwitchRadioResponse {
    }
}
