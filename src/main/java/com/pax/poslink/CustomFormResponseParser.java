/*
 * Parses custom-form replies. Result code and text are always taken from positions 2 and 3, and
 * the message ID then selects a parser that reads any payload at position 4. A reply with exactly
 * four fields stops after the result fields, so field parsers only run when a payload may be
 * present.
 */
package com.pax.poslink;

import com.pax.poslink.internal.BaseUnpacker;
import com.pax.poslink.internal.IUnpacker;

import java.util.HashMap;
import java.util.Map;

class CustomFormResponseParser {

    /**
     * Keyed by reply message ID; D05 carries no payload, so its parser only reports success.
     */
    private static final Map<String, IUnpacker<CustomFormResponse>> parsers = new HashMap<String, IUnpacker<CustomFormResponse>>() {
        {
            put("D01", new FormListParser());
            put("D03", new VarListParser());
            put("D05", new NoOpResponseParser());
            put("D07", new RunFormResultParser());
        }
    };

    /**
     * Returns -1 for fewer than four fields and -1001 for an unknown ID, both before response is
     * touched; for example a four-field D03 reply sets ResultCode and ResultTxt and returns 0
     * without setting VarList.
     */
    public int parseCustomForm(String transType, String[] responseData, CustomFormResponse response) {
        if (responseData.length < 4) {
            return -1;
        }

        if (!parsers.containsKey(transType)) {
            return -1001;
        }

        response.ResultCode = responseData[2];
        response.ResultTxt = responseData[3];

        if (responseData.length == 4) {
            return 0;
        }

        return parsers.get(transType).unpack(transType, responseData, response);
    }


    static class FormListParser implements IUnpacker<CustomFormResponse> {

        @Override
        public int unpack(String transType, String[] responseData, CustomFormResponse target) {
            return parseFormList(transType, responseData, target);
        }

        public int parseFormList(String transType, String[] responseData, CustomFormResponse response) {
            // A negative result from baseUnpack is passed back before index 4 is read, leaving
            // FormList unset.
            int ret = BaseUnpacker.baseUnpack(responseData, 4);
            if (ret < 0) {
                return ret;
            }
            response.FormList = responseData[4];
            return 0;
        }
    }


    static class VarListParser implements IUnpacker<CustomFormResponse> {

        @Override
        public int unpack(String transType, String[] responseData, CustomFormResponse target) {
            return parseVarList(transType, responseData, target);
        }

        public int parseVarList(String transType, String[] responseData, CustomFormResponse response) {
            // Same guard as the form-list parser: on a negative baseUnpack result, VarList is left
            // as it was.
            int ret = BaseUnpacker.baseUnpack(responseData, 4);
            if (ret < 0) {
                return ret;
            }
            response.VarList = responseData[4];
            return 0;
        }
    }

    static class NoOpResponseParser implements IUnpacker<CustomFormResponse> {

        @Override
        public int unpack(String transType, String[] responseData, CustomFormResponse target) {
            return parseNoOp(transType, responseData, target);
        }

        public int parseNoOp(String transType, String[] responseData, CustomFormResponse response) {
            return 0;
        }
    }

    static class RunFormResultParser implements IUnpacker<CustomFormResponse> {

        @Override
        public int unpack(String transType, String[] responseData, CustomFormResponse target) {
            return parseRunFormResult(transType, responseData, target);
        }

        public int parseRunFormResult(String transType, String[] responseData, CustomFormResponse response) {
            // On success the whole field at index 4 is stored as RunFormResult without further
            // splitting.
            int ret = BaseUnpacker.baseUnpack(responseData, 4);
            if (ret < 0) {
                return ret;
            }
            response.RunFormResult = responseData[4];
            return 0;
        }
    }
}
