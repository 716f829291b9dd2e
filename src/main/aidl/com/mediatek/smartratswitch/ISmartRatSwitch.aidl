package com.mediatek.smartratswitch;

/**
 * The service's public API, published as "smartratswitch"; SmartRatSwitchInterfaceManager
 * implements it.
 */
interface ISmartRatSwitch {
    void setCustAppProperty(String action, int property);
    int getLastOperation();
    void forceEnable5G(boolean on);
    void forceDisable5G(boolean on);
    void configWokingMode(int mode);
    void setKeepRatDuration(int duration);
    void resetKeepRatDuration();
    void setNextTput(String pkg, int tput, int duration);
    void resetNextTput(String pkg);
}
