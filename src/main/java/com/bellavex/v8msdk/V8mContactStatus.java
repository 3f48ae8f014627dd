package com.bellavex.v8msdk;

/**
 * Outcome of a contact read or write; only success means every step went through.
 */
public enum V8mContactStatus {
    success,                // Reads and writes were successful
    contactReadTimeout,     // The reader is not answering after data has been written - Try to open/close the reader and retry
    badData,                // The info of the selected animal cannot be processed
    writeOperationFailed,   // Writing the selected animal information on the contact was not successful
    wrongChip,              // The selected animal data was not written on the contact
    protocolError           // The serial link with the reader does not work. It needs to be repaired
}
