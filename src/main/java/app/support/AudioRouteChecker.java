/*
 * Reports whether a wired headphone or headset is among the device's audio devices, by scanning
 * every input and output device that the audio service lists.
 */
package app.support;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

public class AudioRouteChecker
{
    public static boolean isHeadsetConnected(Context context)
    {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return false;
        AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);

        for (AudioDeviceInfo deviceInfo : audioDevices)
        {
            // Only these two wired types count, so Bluetooth or USB audio devices leave the result
            // false.
            if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET)
                return true;
        }
        return false;
    }
}
