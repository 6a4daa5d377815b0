package app.support;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

public class OrientationUtil
{
    public static int lastOrientation;

    /**
     * Map the current display rotation to an ActivityInfo screen orientation.
     */
    public static int getScreenOrientation(Activity activity)
    {
        // On a device that is upright in landscape (a tablet), rotation 0 maps to landscape, 90 to
        // reverse portrait, 180 to reverse landscape, and 270 or anything else to portrait. A device
        // that is upright in portrait (a phone) is a quarter turn behind: its rotation 0 is portrait.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (portrait == (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
            rotation = (rotation + 3) % 4;
        switch (rotation)
        {
            case Surface.ROTATION_0:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_90:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_180:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }


    /**
     * Screen orientation modes identified by integer values.
     */
    public enum ScreenOrientation
    {
        /**
         * fromValue looks modes up by these integers, so they must stay unique.
         */
        NotSpecified(0),
        Landscape(1),
        Portrait(2),
        RotateOnStartPage(3),
        AutoRotate(4),
        ReverseLandscape(5),
        ReversePortrait(6);

        private final int value;

        ScreenOrientation(int value) {
            this.value = value;
        }

        /**
         * Given an integer, get the corresponding enumeration value.
         */
        public static ScreenOrientation fromValue(int value)
        {
            for(ScreenOrientation mode: ScreenOrientation.values())
                if (mode.value == value)
                    return mode;
            // Unknown integers, such as 7 or -1, fall back to NotSpecified.
            return NotSpecified;
        }

        /**
         * Convert to the ActivityInfo orientation value used by the Activity
         * to have its orientation changed.
         */
        public int toActivityInfoValue()
        {
            switch (this)
            {
                case Landscape:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Portrait:
                // These modes lock to portrait here. NotSpecified falls through to UNSPECIFIED.
                case RotateOnStartPage:
                case AutoRotate:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case ReverseLandscape:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case ReversePortrait:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }
}
