package com.bellavex.v8msdk;

/**
 * ReaderUpdater reports the three last values; on success its completion passes null, not
 * successful.
 */
public enum V8mDeviceUpdateStatus {
    successful,             // The reader has been successfully updated
    failed,                 // The reader cannot be updated
    unableToStart,          // The reader update did not start, you should retry
    initializationError,    // The reader initialization failed
    readerLockingFailed,    // Cannot start reader update
    sliceUploadFailed,      // Failed to send update data
    readerUnlockingFailed   // Unable to restart the reader after updating it, the reader must be repaired
}
