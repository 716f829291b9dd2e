/*
 * Stand-in for the device's native library smartpower_jni, which SmartRatSwitchReceiver loads when
 * it is first used. The Java code calls nothing in it, so it holds nothing; it only has to load.
 */
int smartpower_jni_placeholder(void) {
    return 0;
}
