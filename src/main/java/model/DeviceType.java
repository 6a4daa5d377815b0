/*
 * Camera device kind; its single value is written by name in the camera JSON.
 */
package model;

public enum DeviceType {
    DEVICE
}
