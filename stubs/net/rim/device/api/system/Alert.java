package net.rim.device.api.system;

/**
 * Stand-in for the BlackBerry device API's vibration control, which no registry
 * serves. A device is not rebuilt here: the calls only report what the phone would do.
 */
public final class Alert {

    public static void startVibrate(int duration) {
        System.out.println("Alert.startVibrate " + duration);
    }

    public static void stopVibrate() {
        System.out.println("Alert.stopVibrate");
    }
}
