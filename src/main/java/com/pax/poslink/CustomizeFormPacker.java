/*
 * Builds the request string for custom form commands. pack looks up the request's TransType text
 * in two parallel maps: one gives the command code (D00, D02, D04 or D06), the other the packer
 * for that command's fields. It hands both to BasePacker.commonPack. Each field packer appends its
 * fields, each preceded by an ASCII FS (0x1C) separator. The finished string is added to sRequest
 * only when commonPack returns 0.
 */
package com.pax.poslink;

import com.pax.poslink.internal.BasePacker;
import com.pax.poslink.internal.IPacker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class CustomizeFormPacker {

    static class D00GetFormListPacker implements IPacker<CustomFormRequest> {

        @Override
        public int pack(CustomFormRequest request, StringBuilder packSBuf) {
            // Appends one separator and FormType; with FormType "A" this packer contributes FS A.
            packSBuf.append("\u001C").append(request.FormType);
            return 0;
        }
    }

    static class D02GetVarListPacker implements IPacker<CustomFormRequest> {

        @Override
        public int pack(CustomFormRequest request, StringBuilder packSBuf) {
            packSBuf.append("\u001C").append(request.VarNameList);
            return 0;
        }
    }

    static class D04SetVarListPacker implements IPacker<CustomFormRequest> {

        @Override
        public int pack(CustomFormRequest request, StringBuilder packSBuf) {
            packSBuf.append("\u001C").append(request.VarList);
            return 0;
        }
    }

    static class D06RunFormPacker implements IPacker<CustomFormRequest> {

        @Override
        public int pack(CustomFormRequest request, StringBuilder packSBuf) {
            // Three fields in fixed order; FormName "F1", TimeOut "30" and ContinuousScreen "0"
            // give FS F1 FS 30 FS 0.
            packSBuf.append("\u001C").append(request.FormName)
                    .append("\u001C").append(request.TimeOut)
                    .append("\u001C").append(request.ContinuousScreen);
            return 0;
        }
    }

    /**
     * Keys must match TransType exactly, including case and spaces; both maps use the same four
     * keys.
     */
    private static final Map<String, String> TRANS_TYPE_CMD_MAP =
            new HashMap<String, String>() {
                {
                    put("GET FORM LIST", "D00");
                    put("GET VAR LIST", "D02");
                    put("SET VAR LIST", "D04");
                    put("RUN FORM", "D06");
                }
            };

    private static final Map<String, IPacker> TRANS_TYPE_PACKER_MAP =
            new HashMap<String, IPacker>() {
                {
                    put("GET FORM LIST", new D00GetFormListPacker());
                    put("GET VAR LIST", new D02GetVarListPacker());
                    put("SET VAR LIST", new D04SetVarListPacker());
                    put("RUN FORM", new D06RunFormPacker());
                }
            };

    public static int pack(CustomFormRequest customFormRequest, ArrayList<String> sRequest) {
        String transType = customFormRequest.TransType;
        StringBuilder requestSB = new StringBuilder();

        // For an unknown TransType both lookups yield null, and that is what commonPack receives.
        int ret = BasePacker.commonPack(transType, TRANS_TYPE_CMD_MAP.get(transType), customFormRequest,
                requestSB, TRANS_TYPE_PACKER_MAP.get(transType));
        if (ret == 0) {
            sRequest.add(requestSB.toString());
        }
        return ret;
    }
}
