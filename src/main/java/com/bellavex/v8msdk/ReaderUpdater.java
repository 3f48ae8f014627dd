/*
 * Uploads a firmware image from a raw resource to the reader as a sequence of framed writes,
 * driven by the reader's one-byte replies. startUpdate sends the first 16 bytes between the lock
 * prefix and the suffix. Each reply is then passed to handleMessage, which moves through lock,
 * 80-byte slices and unlock, and sends the next frame. The completion handler reports a failure
 * when it happens and reports success after the unlock is acknowledged. startUpdate has to be
 * called once before replies are fed in.
 */
package com.bellavex.v8msdk;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import static com.bellavex.v8msdk.V8mApplication.TAG;

class ReaderUpdater {
    /**
     * Each frame is written as a prefix, then the escaped payload, then SUFFIX_DATA; the unlock
     * frame is a single fixed write.
     */
    private static final byte[] LOCK_PREFIX_DATA    = ReaderInterface.ConvertToByteArray(new int[]{0xFE, 0x00, 0x00});
    private static final byte[] SUFFIX_DATA         = ReaderInterface.ConvertToByteArray(new int[]{0xFE, 0x01});
    private static final byte[] SLICE_PREFIX_DATA   = ReaderInterface.ConvertToByteArray(new int[]{0xFE, 0x00, 0x01});
    private static final byte[] UNLOCK_DATA         = ReaderInterface.ConvertToByteArray(new int[]{0xFE, 0x00, 0x02, 0xFE, 0x01});

    @FunctionalInterface protected interface UpdaterCompletionHandler {
        void execute(boolean success, V8mDeviceUpdateStatus status); }

    private enum UpdateState {
        starting, finished, waitingForLock, sendNextSlice, sliceSent, sendUnlock, unlockSent, updated };

    private WeakReference<ReaderInterface.ReaderInterfaceCallbacks> callbacks;
    private ReaderInterface reader;
    private byte[] microAppData;
    private UpdateState updateState = UpdateState.starting;
    /**
     * Number of slices the reader has acknowledged; it also gives the offset of the next slice to
     * send.
     */
    private int sliceCounter = 0;
    /**
     * Set only when every slice has been acknowledged; it decides whether the unlock reply counts
     * as success.
     */
    private boolean success = false;

    ReaderUpdater(Context context, ReaderInterface reader) {
        this.reader = reader;

        // Copies the whole resource 1024 bytes at a time; on an IOException microAppData stays
        // null, so startUpdate returns false.
        final InputStream is = context.getResources().openRawResource(R.raw.v8m);
        final ByteArrayOutputStream microApp = new ByteArrayOutputStream();
        final byte[] readBuffer = new byte[1024];
        try {
            int len;
            while ((len = is.read(readBuffer)) != -1) {
                microApp.write(readBuffer, 0, len); }
            is.close();
            microApp.close();
        } catch (IOException e) {
            Log.w(TAG, String.format("Cannot load micro app in memory, aborting. %s", e.getLocalizedMessage()));
            return; }
        microAppData = microApp.toByteArray();
    }

    boolean startUpdate(WeakReference<ReaderInterface.ReaderInterfaceCallbacks> callbacks) {
        this.callbacks = callbacks;
        // Fails when an update was already started, when no data was loaded, or when the data is
        // shorter than the 16-byte header; the callbacks are stored even when it fails.
        if (updateState != UpdateState.starting || microAppData == null || microAppData.length < 16)
            return false;
        final byte[] header = Arrays.copyOf(microAppData, 16);
        setState(UpdateState.waitingForLock);
        // The three writes run in order on a new thread; the reply arrives later through
        // handleMessage.
        new Thread(() -> {
            reader.writeValue(LOCK_PREFIX_DATA);
            reader.writeValue(ContactUpdater.escapedPayload(header));
            reader.writeValue(SUFFIX_DATA); }).start();
        return true;
    }

    void handleMessage(byte[] data, UpdaterCompletionHandler completion) {
        if (data.length == 0) return;
        switch (updateState) {
            case waitingForLock:
                if (data[0] == (byte) 0x81) {
                    setState(UpdateState.sendNextSlice);
                    // Reports the slice total as (length − 16) / 80, for example 20 for a
                    // 1616-byte image.
                    if (callbacks.get() != null) callbacks.get().startUpdate((microAppData.length - 16) / 80);
                } else {
                    setState(UpdateState.finished);
                    if (completion != null) completion.execute(false, V8mDeviceUpdateStatus.readerLockingFailed); }
                break;
            case sliceSent:
                if (data[0] == (byte) 0x82) {
                    Log.i(TAG,String.format("Successfully sent slice #%d",sliceCounter + 1));
                    if (callbacks.get() != null) callbacks.get().updateStatus(sliceCounter);
                    sliceCounter++;
                    // With a 1616-byte image, the 20th acknowledgement gives 16 + 1600 >= 1616, so
                    // the unlock comes next.
                    if (16 + 80 * sliceCounter >= microAppData.length) {
                        success = true;
                        setState(UpdateState.sendUnlock);
                    } else
                        setState(UpdateState.sendNextSlice); }
                else if (data[0] == (byte) 0x7F) {
                    Log.w(TAG, String.format("Error sending slice %d, retrying.", sliceCounter + 1));
                    setState(UpdateState.sendNextSlice); }
                else {
                    // The failure is reported now and the reader is still unlocked; success stays
                    // false, so the unlock reply ends the update without a second report.
                    setState(UpdateState.sendUnlock);
                    Log.e(TAG,String.format("Error sending slice %d : response = %02X",sliceCounter,data[0]));
                    if (completion != null) completion.execute(false,V8mDeviceUpdateStatus.sliceUploadFailed); }
                break;
            case unlockSent:
                // After a failed slice, which was reported then, the unlock ends the update silently.
                if (data[0] == (byte) 0x83) {
                    if (success) {
                        if (completion != null) completion.execute(true, null);
                        setState(UpdateState.updated); }
                    else
                        setState(UpdateState.finished); }
                else if (success) {
                    if (completion != null) completion.execute(false, V8mDeviceUpdateStatus.readerUnlockingFailed);
                    setState(UpdateState.finished); }
                break;
            default:
                // Replies in the other states are only logged and change nothing.
                Log.w(TAG,String.format("Unexpected reply while updating reader. State = %s Response = %02X",updateState,data[0])); }

        // The state set above picks the next write. Arrays.copyOfRange pads with zeros past the
        // end of the data, so the last slice is always 80 bytes long.
        if (updateState == UpdateState.sendNextSlice) {
            final int offset = 16 + 80 * sliceCounter;
            final byte[] slice = Arrays.copyOfRange(microAppData,offset,offset + 80);
            new Thread(() -> {
                reader.writeValue(SLICE_PREFIX_DATA);
                reader.writeValue(ContactUpdater.escapedPayload(slice));
                reader.writeValue(SUFFIX_DATA); }).start();
            setState(UpdateState.sliceSent); }
        else if (updateState == UpdateState.sendUnlock) {
            // The unlock is written on the calling thread, unlike the other frames.
            reader.writeValue(UNLOCK_DATA);
            setState(UpdateState.unlockSent); }
    }

    private void setState(UpdateState newState) {
        Log.i(TAG, String.format("New Reader Updater state: %s", newState));
        updateState = newState;
    }
}
