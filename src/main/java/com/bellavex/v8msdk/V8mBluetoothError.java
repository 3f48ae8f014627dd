package com.bellavex.v8msdk;

/**
 * Errors about the phone's own Bluetooth, not about a reader connection.
 */
public enum V8mBluetoothError {
    unavailable        // The device's Bluetooth interface is not available. Bluetooth might be turned off.
}
