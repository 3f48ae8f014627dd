package com.bellavex.v8msdk;

/**
 * Why an established reader connection ended.
 */
public enum V8mDisconnectionCause {
    bluetoothStatusChanged,       // Bluetooth disabled during snmp scanning
    connectionInterrupted,  	    // Timeout occurred during snmp scanning
    communicationError		        // Communication problem occured during snmp scanning
}
