/*
 * Fills a CustomFormResponse from a response already split into items. unpack checks that there
 * are at least four items and that the command is D01, D03, D05 or D07. It copies the result code
 * and text from items 2 and 3, and when a fifth item exists it hands off to the command's unpacker
 * for the payload. These are the odd codes paired with the even request codes in
 * CustomizeFormPacker.
 */
package com.pax.poslink;

import com.pax.poslink.internal.BaseUnpacker;
import com.pax.poslink.internal.IUnpacker;

import java.util.HashMap;
import java.util.Map;

class CustomizeFormUnpacker {

    static final int SUCCESS = 0;

    static class D01GetFormListUnpacker implements IUnpacker<CustomFormResponse> {
        @Override
        public int unpack(String responseMsg, String[] items, CustomFormResponse customFormResponse) {
            // Returns early with baseUnpack's negative code when it rejects the items; otherwise
            // item 4 is the form list.
            int baseRet = BaseUnpacker.baseUnpack(items, 4);
            if (baseRet < 0) {
                return baseRet;
            }
            customFormResponse.FormList = items[4];
            return 0;
        }
    }

    static class D03GetVarListUnpacker implements IUnpacker<CustomFormResponse> {

        @Override
        public int unpack(String responseMsg, String[] items, CustomFormResponse customizeFormResponse) {
            int baseRet = BaseUnpacker.baseUnpack(items, 4);
            if (baseRet < 0) {
                return baseRet;
            }
            customizeFormResponse.VarList = items[4];
            return 0;
        }
    }

    static class D05SetVarListUnpacker implements IUnpacker<CustomFormResponse> {

        @Override
        public int unpack(String responseMsg, String[] items, CustomFormResponse customizeFormResponse) {
            // No payload to read; the code and text were already set by the dispatcher.
            return 0;
        }
    }

    static class D07RunFormUnpacker implements IUnpacker<CustomFormResponse> {

        @Override
        public int unpack(String responseMsg, String[] items, CustomFormResponse customizeFormResponse) {
            int baseRet = BaseUnpacker.baseUnpack(items, 4);
            if (baseRet < 0) {
                return baseRet;
            }
            customizeFormResponse.RunFormResult = items[4];
            return 0;
        }
    }

    private static final Map<String, IUnpacker<CustomFormResponse>> cmdMapUnpacker =
            new HashMap<String, IUnpacker<CustomFormResponse>>() {
                {
                    put("D01", new D01GetFormListUnpacker());
                    put("D03", new D03GetVarListUnpacker());
                    put("D05", new D05SetVarListUnpacker());
                    put("D07", new D07RunFormUnpacker());
                }
            };

    public int unpack(String command, String[] items, CustomFormResponse customFormResponse) {
        // Fewer than four items gives -1, and an unknown command gives -1001; both checks run
        // before any response field is written.
        if (items.length < 4) {
            return -1;
        }
        if (!cmdMapUnpacker.containsKey(command)) {
            return -1001;
        }
        customFormResponse.ResultCode = items[2];
        customFormResponse.ResultTxt = items[3];
        // Exactly four items means no payload, so success is returned without calling the command
        // unpacker; a D07 reply of four items, for example, leaves RunFormResult unchanged.
        if (items.length == 4) {
            return 0;
        }
        // The command is passed as the responseMsg argument; none of these unpackers reads that
        // argument.
        return cmdMapUnpacker.get(command).unpack(command, items, customFormResponse);
    }
}
