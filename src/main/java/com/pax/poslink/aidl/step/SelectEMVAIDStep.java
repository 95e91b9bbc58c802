/*
 * Step handler for choosing an EMV application: it unpacks the value into a list and hands that
 * list to onSelectEMVApp.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.util.ResponseUnpacker;
import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

public class SelectEMVAIDStep implements IOneStep<InputAccount.InputAccountCallback> {
    @Override
    public void handle(String value, InputAccount.InputAccountCallback listener) {
        LogStaticWrapper.getLog().v("onSelectAID");
        ArrayList st = new ArrayList<>();
        // A new list is passed to unpackList to be filled from value, then handed to the callback.
        ResponseUnpacker.unpackList(value, st);
        listener.onSelectEMVApp(st);
    }
}
