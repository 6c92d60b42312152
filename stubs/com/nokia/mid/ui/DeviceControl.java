// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry serves.
// The vibra is the phone's device, so this only keeps the last request.
package com.nokia.mid.ui;

public class DeviceControl {
    static int vibraFrequency;
    static long vibraDuration;

    public static void startVibra(int frequency, long duration) {
        vibraFrequency = frequency;
        vibraDuration = duration;
    }
}
