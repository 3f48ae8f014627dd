package com.bellavex.v8msdk;

/**
 * Reasons a connection to a reader cannot be made or used. Each value carries its own note; the
 * names form part of the public enum.
 */
public enum V8mConnectionError {
    connectionTimeout,                      // The Bluetooth connection could not be completed within the standby period
    badAnswer,                              // The reader is not answering on the connected Bluetooth address
    connectionOutOfState, 		              // An unconsistant internal state was encountered
    connectionRefused,   		                // The serial link is not available
    bluetoothServiceUnavailable,	          // No Bluetooth UART service found on the Bluetooth device
    bluetoothServicesDiscoveryFailed,      // Discovery of the available Bluetooth services was unsuccessful
    bluetoothCharacteristicUnavailable,		// Unable to access the characteristics required for oommunication
    bluetoothCharacteristicsDiscoveryFailed// Discovery pf the available Bluetooth characteristics was unsuccessful
}
