package com.pax.poslink.formManage;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;

/**
 * Shows a text box on the terminal (SHOWTEXTBOX) and reports what the user did.
 */
public class ShowTextBox {
    /**
     * Blocking call that performs network or IPC I/O, so keep it off the main thread.
     */
    public static ShowTextBoxResponse showTextBox(Context context, ShowTextBoxRequest request, CommSetting commSetting) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);
        posLink.ManageRequest = request.pack();
        ProcessTransResult result = posLink.ProcessTrans();
        ShowTextBoxResponse response = new ShowTextBoxResponse();
        response.setProcessTransResult(result);
        response.unpack(posLink.ManageResponse);
        return response;
    }
}
