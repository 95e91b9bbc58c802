/*
 * Builds the request string for custom-form commands. The request's TransType text picks both a
 * message code and a writer object, and BasePacker.commonPack combines them into one buffer. Each
 * writer appends only the fields its command needs, each behind a 0x1C field separator.
 */
package com.pax.poslink;

import com.pax.poslink.internal.BasePacker;
import com.pax.poslink.internal.IPacker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class CustomFormPacker {

    /**
     * Keys are matched exactly, including case and spaces, against TransType, and must stay the
     * same as the keys of transHandlers so that a command gets both a code and a writer.
     */
    private static final Map<String, String> transCodes = new HashMap<String, String>() {
        {
            put("GET FORM LIST", "D00");
            put("GET VAR LIST", "D02");
            put("SET VAR LIST", "D04");
            put("RUN FORM", "D06");
        }
    };

    private static final Map<String, IPacker> transHandlers = new HashMap<String, IPacker>() {
        {
            put("GET FORM LIST", new FormTypeWriter());
            put("GET VAR LIST", new VarNameListWriter());
            put("SET VAR LIST", new VarListWriter());
            put("RUN FORM", new RunFormWriter());
        }
    };

  /**
   * Returns commonPack's result unchanged; only a zero result adds the packed string to
   * pRequestList, so callers must check the return before reading the list.
   */
  public static int packCustomForm(CustomFormRequest request, ArrayList<String> pRequestList) {
    String transType = request.TransType;
    StringBuilder strBuf = new StringBuilder();
    int result = BasePacker
        .commonPack(transType, transCodes.get(transType), request, strBuf, transHandlers.get(transType));
    if (result == 0) {
      pRequestList.add(strBuf.toString());
    }
    return result;
  }


    static class FormTypeWriter implements IPacker<CustomFormRequest> {

        @Override
        public int pack(CustomFormRequest request, StringBuilder builder) {
            builder.append("\u001c").append(request.FormType);
            return 0;
        }
    }

    static class VarNameListWriter implements IPacker<CustomFormRequest> {

        @Override
        public int pack(CustomFormRequest request, StringBuilder builder) {
            builder.append("\u001c").append(request.VarNameList);
            return 0;
        }
    }

    static class VarListWriter implements IPacker<CustomFormRequest> {

        @Override
        public int pack(CustomFormRequest request, StringBuilder builder) {
            builder.append("\u001c").append(request.VarList);
            return 0;
        }
    }

    static class RunFormWriter implements IPacker<CustomFormRequest> {

        @Override
        public int pack(CustomFormRequest request, StringBuilder builder) {
            // RUN FORM sends three fields in this fixed order: form name, timeout, then the
            // continuous-screen flag, each behind its own separator.
            builder.append("\u001c").append(request.FormName).append("\u001c").append(request.TimeOut).append("\u001c").append(request.ContinuousScreen);
            return 0;
        }
    }
}
