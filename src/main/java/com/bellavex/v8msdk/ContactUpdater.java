/*
 * Runs one contact write to a reader as a timed state machine. startUpdate() asks the reader to
 * scan, and handleMessage() collects the reply and checks that the scanned transponder id matches
 * the expected one. It then sends the contact record framed as a command, and the next incoming
 * message decides the result. Each wait is limited by a 21-second java.util.Timer whose task takes
 * the same lock as handleMessage, so whichever comes first, reply or timeout, advances the state
 * and the other then stops. The outcome goes to UpdaterCompletionHandler as a V8mContactStatus.
 */
package com.bellavex.v8msdk;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class ContactUpdater {
    private static final String TAG = "V8MDSK";

    /**
     * The state moves from starting to waitingForScan in startUpdate, then to dataSent in
     * writeData, then to finished; nothing returns it to starting, so an instance can start only
     * one update.
     */
    private enum UpdateState {
        starting,
        waitingForScan,
        finished,
        dataSent
    };

    private UpdateState updateState = UpdateState.starting;

    /**
     * Collects scan reply bytes across handleMessage calls while the scan is awaited.
     */
    private byte[] readBuffer = new byte[] { };

    private String xpdrId;
    private byte[] contactData;

    /**
     * Command bytes placed between the shared command prefix and the escaped contact data.
     */
    private static final byte[] CONTACT_WRITE_DATA = ReaderInterface.ConvertToByteArray(new int[]{0x11, 0x10, 0x7C});

    private Timer operationTimer;
    private UpdaterCompletionHandler completionHandler;
    private WeakReference<ReaderInterface> reader;

    /**
     * Receives true only together with success; every other call passes false and the reason.
     */
    @FunctionalInterface
    public interface UpdaterCompletionHandler {
        void execute(boolean success, V8mContactStatus status);
    }

    ContactUpdater(byte[] contact) {
        contactData = contact;
    }

    /**
     * Doubles every 0xFE byte, so {0x01, 0xFE} becomes {0x01, 0xFE, 0xFE}; null gives null, and an
     * empty array is returned as it is.
     */
    static byte[] escapedPayload(byte[] data) {
        if (data == null)
            return null;
        else if (data.length == 0)
            return data;
        List<Byte> output = new ArrayList<>(data.length);
        for (byte b : data) {
            if (b == (byte) 0xFE)
                output.add(b);
            output.add(b);
        }
        byte[] byteOutput = new byte[output.size()];
        for (int i = 0; i < output.size(); ++i) {
            byteOutput[i] = output.get(i);
        }
        return byteOutput;
    }

    void startUpdate(UpdaterCompletionHandler completion, ReaderInterface reader, String xpdrId) {
        // Only a fresh updater with a reader can start; otherwise the handler is told
        // protocolError at once and the state is left unchanged.
        if ((updateState == UpdateState.starting) && (reader != null)) {
            this.xpdrId = xpdrId;
            completionHandler = completion;
            this.reader = new WeakReference<>(reader);
            updateState = UpdateState.waitingForScan;
            reader.writeValue(ReaderInterface.SCAN_DATA);
            // Any earlier timer is cancelled so that only one timeout is pending.
            if (operationTimer != null) {
                operationTimer.cancel();
            }
            operationTimer = new Timer();
            operationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (ContactUpdater.this) {
                        if (updateState != UpdateState.waitingForScan)     // the scan came first
                            return;
                        // The timeout expiration just means that we're not in contact anymore
                        updateState = UpdateState.finished;
                        if (completionHandler != null) {
                            completionHandler.execute(false, V8mContactStatus.contactReadTimeout);
                        }
                        operationTimer = null;
                    }
                }
            }, 1000 * 21);
        }
        else {
            if (completion != null) {
                completion.execute(false, V8mContactStatus.protocolError);
            }
        }
    }

    private void writeData() {
        // A null contact record or a reader that has been collected ends the update with
        // protocolError.
        byte[] contact = escapedPayload(contactData);
        if ((contact != null) && (reader != null) && (reader.get() != null)) {
            updateState = UpdateState.dataSent;
            // The frame is the prefix, the three CONTACT_WRITE_DATA bytes, the escaped contact and
            // the suffix, copied in that order, with offset tracking the next free index.
            byte[] values = new byte[ReaderInterface.COMMAND_START_PREFIX_DATA.length + CONTACT_WRITE_DATA.length + contact.length + ReaderInterface.COMMAND_START_SUFFIX_DATA.length];
            int offset = 0;
            System.arraycopy(ReaderInterface.COMMAND_START_PREFIX_DATA, 0, values, offset, ReaderInterface.COMMAND_START_PREFIX_DATA.length);
            offset += ReaderInterface.COMMAND_START_PREFIX_DATA.length;
            System.arraycopy(CONTACT_WRITE_DATA, 0, values, offset, CONTACT_WRITE_DATA.length);
            offset += CONTACT_WRITE_DATA.length;
            System.arraycopy(contact, 0, values, offset, contact.length);
            offset += contact.length;
            System.arraycopy(ReaderInterface.COMMAND_START_SUFFIX_DATA, 0, values, offset, ReaderInterface.COMMAND_START_SUFFIX_DATA.length);

            // The reply timer starts after the write call; the first message handled in dataSent
            // state cancels it.
            reader.get().writeValue(values);
            operationTimer = new Timer();
            operationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (ContactUpdater.this) {
                        if (updateState != UpdateState.dataSent)           // the reply came first
                            return;
                        updateState = UpdateState.finished;
                        if (completionHandler != null) {
                            completionHandler.execute(false, V8mContactStatus.writeOperationFailed);
                        }
                        operationTimer = null;
                    }
                }
            }, 1000 * 21);
        }
        else {
            if (completionHandler != null) {
                completionHandler.execute(false, V8mContactStatus.protocolError);
            }
            updateState = UpdateState.finished;
        }
    }

    synchronized void handleMessage(byte[] data) {
        switch (updateState) {
            case waitingForScan: {
                // A scan reply can arrive in several chunks, so each chunk is appended, and
                // parsing waits for at least 9 bytes that begin with 0x88; until then the scan
                // timer keeps running.
                byte[] nextBuffer = Arrays.copyOf(readBuffer, readBuffer.length + data.length);
                System.arraycopy(data, 0, nextBuffer, readBuffer.length, data.length);
                readBuffer = nextBuffer;
                if ((readBuffer.length >= 9) && (readBuffer[0] == (byte) 0x88)) {
                    boolean scanOK = false;
                    if (reader != null && reader.get() != null) {
                        // The scan timer is cancelled as soon as such a reply is complete, whether
                        // or not the id matches.
                        if (operationTimer != null) {
                            operationTimer.cancel();
                            operationTimer = null;
                        }
                        ScanResult scan = reader.get().handleReceivedScan(readBuffer);
                        if (scan != null) {
                            Log.i(TAG, String.format("Checking received id with previous id: %s / %s", scan.scan.xpdr.id, xpdrId));
                        } else {
                            Log.w(TAG, "Contact updater: checking scan returned null");
                        }
                        // Only a scan whose transponder id equals the id given to startUpdate lets
                        // the write go ahead; a null scan or any other id ends with wrongChip.
                        if (scan != null && scan.scan.xpdr.id.equals(xpdrId))
                            scanOK = true;
                    }
                    if (scanOK) {
                        writeData();
                    }
                    else {
                        updateState = UpdateState.finished;
                        if (completionHandler != null) {
                            completionHandler.execute(false, V8mContactStatus.wrongChip);
                        }
                    }
                }
                break;
            }
            case dataSent: {
                // The first message after sending is taken as the write reply.
                if (operationTimer != null) {
                    operationTimer.cancel();
                    operationTimer = null;
                }
                updateState = UpdateState.finished;
                if (completionHandler != null) {
                    // Success depends only on the reply's first byte being 0x11.
                    completionHandler.execute(data[0] == 0x11, data[0] == 0x11 ? V8mContactStatus.success : V8mContactStatus.writeOperationFailed);
                }
                break;
            }
            // Data in the starting or finished state is unexpected, and each such message calls
            // the handler with protocolError, including after the update has already finished.
            default: {
                if (completionHandler != null) {
                    completionHandler.execute(false, V8mContactStatus.protocolError);
                }
                Log.w(TAG, String.format("Contact updater: Unexpected data received when in %s state: %02X (%d bytes)", updateState, data[0], data.length));
            }
        }
    }
}
