package com.brivitra.welcome;

/**
 * What the button of a system alert does.
 */
public enum SystemAlertAction {
    Restart,
    Exit
}
