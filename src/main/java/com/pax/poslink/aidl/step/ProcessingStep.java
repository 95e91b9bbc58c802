/*
 * Step handler for the processing state: it splits the value with ResponseUnpacker.unpackValueJson
 * into a code and a message, logs both, and forwards them to onProcessing on the input-account
 * callback.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.util.ResponseUnpacker;
import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

public class ProcessingStep implements IOneStep<InputAccount.InputAccountCallback> {

    private InputAccount.ProcessingMessageUpdateCallback processingCallback;

    public ProcessingStep(InputAccount.ProcessingMessageUpdateCallback processingMessageUpdateCallback){
        processingCallback = processingMessageUpdateCallback;
    }

    @Override
    public void handle(String value, InputAccount.InputAccountCallback listener) {
        String[] keyValueMsg = ResponseUnpacker.unpackValueJson(value);
        // Index 0 is taken as the code and index 1 as the message, so the array needs at least two
        // entries.
        String key = keyValueMsg[0];
        String msg = keyValueMsg[1];
        LogStaticWrapper.getLog().v(String.format("onProcessing: code:%s, msg:%s", key, msg));
        listener.onProcessing(key, msg);
    }
}
