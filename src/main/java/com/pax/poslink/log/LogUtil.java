/*
 * Filters log lines before they are written. filterLog routes "Send Message =" and "Receive
 * Message =" lines to sendMsgFilter and receiveMsgFilter, which find the three-character command.
 * Some commands are masked inline, others through LogFilter.CMD_FILTER_MAP, and JSON payloads go
 * to filterJson. The static pendingPrefix is shared by the send and receive paths, so later
 * packets of a multi-packet message reuse the command read from the first packet. requestCache
 * holds raw requests that M00MultipleLogFilter reads through getLogCacheList and then empties.
 */
package com.pax.poslink.log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pax.poslink.Log;
import com.pax.poslink.internal.FieldUtil;
import com.pax.poslink.internal.StringUtils;

import java.util.ArrayList;

public class LogUtil {
    private static ArrayList<String> requestCache = new ArrayList<>();

    /**
     * Clearing first means the cache holds only the latest list; an empty msgList leaves it empty.
     */
    public static synchronized void addRequestToCache(ArrayList<String> msgList) {
        requestCache.clear();
        requestCache.addAll(msgList);
    }

    public static synchronized void clearRequestCache() {
        requestCache.clear();
    }

    /**
     * Returns the field itself rather than a copy, so callers see and iterate the same list that
     * the other methods clear.
     */
    public static synchronized ArrayList<String> getLogCacheList() {
        return requestCache;
    }

    // command of a multi-packet message, kept until its last packet
    private static String pendingPrefix = "";

    /**
     * srcLog must not be null. The prefix is kept as is and only the text after it is filtered;
     * other lines are returned unchanged.
     */
    public static String filterLog(String srcLog) {

        if (srcLog.startsWith("Send Message =")) {
            String msg = srcLog.substring("Send Message =".length(), srcLog.length());

            return "Send Message =" + sendMsgFilter(msg);
        } else if (srcLog.startsWith("Receive Message =")) {
            String msg = srcLog.substring("Receive Message =".length(), srcLog.length());

            return "Receive Message =" + receiveMsgFilter(msg);
        }

        return srcLog;
    }

    public static String sendMsgFilter(String msg0) {
        String msg = msg0;
        if (msg.startsWith("[02]PJ") || msg.startsWith("{") || msg.startsWith("PJ")) {
            return filterJson(msg);
        }
        int idx = -1;
        String field = "";
        String FS = "[1c]";
        String cmdProcess = "";
        String fullCmd = "";

        field = FieldUtil.extractSegment(msg, FS, 0, 1);
        // A field 0 of exactly five characters is "[02]" plus a one-character flag. For example,
        // packets with field 0 "[02]1" and field 1 "A51" store "A51" in pendingPrefix, later
        // "[02]1" packets reuse it, and a packet with any other flag still uses "A51" and then
        // resets pendingPrefix to "".
        if (field.length() == 5 && field.substring(0, 4).compareTo("[02]") == 0) {
            if (field.length() >= 5 && field.substring(4, 5).compareTo("1") == 0) {
                if (pendingPrefix.length() == 0) {
                    cmdProcess = FieldUtil.extractSegment(msg, FS, 1, 1);
                    pendingPrefix = cmdProcess;
                } else {
                    cmdProcess = pendingPrefix;
                }
            } else {
                if (pendingPrefix.length() > 0) {
                    cmdProcess = pendingPrefix;
                } else {
                    cmdProcess = FieldUtil.extractSegment(msg, FS, 1, 1);
                }
                pendingPrefix = "";
            }
        } else {
            // Otherwise the command is the three characters before the first [1c]; for
            // "[02]T00[1c]..." idx is 7 and substring(4, 7) is "T00". With no [1c], cmdProcess
            // stays "" and no filter applies.
            idx = msg.indexOf(FS);
            if (idx >= 0) {
                fullCmd = msg.substring(idx - 3, idx);
                cmdProcess = fullCmd;
            }
        }

        // For these commands, field 4 carries the account as its first [1f] sub-field, which is
        // masked to its last 4 characters only when longer than 4.
        if (cmdProcess.compareTo("T00") == 0 ||
                cmdProcess.compareTo("T02") == 0 ||
                cmdProcess.compareTo("T04") == 0 ||
                cmdProcess.compareTo("T06") == 0 ||
                cmdProcess.compareTo("T08") == 0) {
            field = FieldUtil.extractSegment(msg, FS, 4, 1);
            if (field.length() > 0) {
                String accountField = FieldUtil.extractSegment(field, "[1f]", 0, 1);
                if (accountField.length() > 0) {
                    if (accountField.length() > 4) {
                        msg = maskSecret(msg, accountField);
                    }
                }
            }
        } else if (cmdProcess.compareTo("T12") == 0) {
            // Sub-fields 1 to 3 of field 4 are each checked, and a long one triggers maskSecret on
            // the whole field 4 text.
            field = "";
            String trackNum = "";
            trackNum = FieldUtil.extractSegment(msg, FS, 4, 1);
            if (trackNum.length() > 0) {
                field = FieldUtil.extractSegment(trackNum, "[1f]", 1, 1);
                if (field.length() > 4) {
                    msg = maskSecret(msg, trackNum);
                }
                field = FieldUtil.extractSegment(trackNum, "[1f]", 2, 1);
                if (field.length() > 4) {
                    msg = maskSecret(msg, trackNum);
                }
                field = FieldUtil.extractSegment(trackNum, "[1f]", 3, 1);
                if (field.length() > 4) {
                    msg = maskSecret(msg, trackNum);
                }
            }
        } else {
            LogFilter logFilter = LogFilter.CMD_FILTER_MAP.get(cmdProcess);
            if (logFilter != null) {
                msg = logFilter.filter(cmdProcess, FS, msg);
            }
        }


        return msg;
    }

    /**
     * Unlike the send path, field 0 is first cut to begin at "[02]", a field 0 of four or more
     * characters is accepted, and there is no fallback to the characters before [1c]. Without
     * "[02]" the command stays "" and the message is returned unfiltered.
     */
    public static String receiveMsgFilter(String msg0) {
        String msg = msg0;
        String cmdProcess = "";
        String FS = "[1c]";
        String field = FieldUtil.extractSegment(msg, FS, 0, 1);
        int startIdx = field.indexOf("[02]");
        if (startIdx != -1) {
            field = field.substring(startIdx);
        }
        try {
            if (field.length() >= 4 && field.substring(0, 4).compareTo("[02]") == 0) {
                if (field.length() >= 5 && field.substring(4, 5).compareTo("1") == 0) {
                    if (pendingPrefix.length() == 0) {
                        cmdProcess = FieldUtil.extractSegment(msg, FS, 1, 1);
                        pendingPrefix = cmdProcess;
                    } else {
                        cmdProcess = pendingPrefix;
                    }
                } else {
                    if (pendingPrefix.length() > 0) {
                        cmdProcess = pendingPrefix;
                    } else {
                        cmdProcess = FieldUtil.extractSegment(msg, FS, 1, 1);
                    }
                    pendingPrefix = "";
                }
            }
        } catch (Exception e) {
            // A failure while reading the command is logged, and the map lookup still runs with
            // whatever cmdProcess holds.
            Log.exceptionLog(e);
        }

        LogFilter logFilter = LogFilter.CMD_FILTER_MAP.get(cmdProcess);
        if (logFilter != null) {
            msg = logFilter.filter(cmdProcess, FS, msg);
        }
        return msg;
    }

    public static String filterJson(String msg0) {
        String msg = msg0;
        try {
            String jsonMsg = msg0;
            // The JSON length sits 3 characters after the "PJ" tag, in a 6-character field parsed
            // with parseIntOrZero, and the JSON starts 4 characters after that field. For "PJ"
            // this means the length is at 5 to 10 and the JSON starts at 15; for "[02]PJ" the
            // offsets are 9 to 14 and 19.
            if (msg0.startsWith("PJ") && msg0.length() > 15) {
                String lenHex = msg0.substring("PJ".length() + 3, "PJ".length() + 3 + 6);
                int len = StringUtils.parseIntOrZero(lenHex);
                String remain = msg0.substring("PJ".length() + 3 + 6 + 4);
                jsonMsg = remain.substring(0, len);
            } else if (msg0.startsWith("[02]PJ") && msg0.length() > 19) {
                String lenHex = msg0.substring("[02]PJ".length() + 3, "[02]PJ".length() + 3 + 6);
                int len = StringUtils.parseIntOrZero(lenHex);
                String remain = msg0.substring("[02]PJ".length() + 3 + 6 + 4);
                jsonMsg = remain.substring(0, len);
            }

            JsonElement jsonElement = JsonParser.parseString(jsonMsg);
            if (jsonElement.isJsonObject()) {
                JsonObject object = jsonElement.getAsJsonObject();
                JsonArray requestArray = object.getAsJsonArray("request");

                // Only the first UploadResourceFile entry is masked, and its data is replaced
                // inside the full framed message. A missing "request", "command" or "properties"
                // key throws, and the catch below returns the message unchanged.
                for (JsonElement element : requestArray) {
                    if (element.isJsonObject()) {
                        JsonObject commandObject = element.getAsJsonObject();
                        JsonElement commandElement = commandObject.get("command");
                        if ("UploadResourceFile".equals(commandElement.getAsString())) {
                            JsonObject propertiesObject = commandObject.get("properties").getAsJsonObject();
                            JsonElement dataElement = propertiesObject.get("data");
                            String data = dataElement.getAsString();
                            if (!StringUtils.isEmpty(data)) {
                                msg = LogFilter.Const.maskWithLength(msg, data);
                            }
                            break;
                        }
                    }
                }

            }

        } catch (Exception e) {
            // when message cannot be parsed to Json, just regard it as filtered. it's safe to just return msg.
        }

        return msg;
    }

    /**
     * Callers pass only sections longer than 4 characters. For example, "1234567890" becomes
     * "******7890".
     */
    private static String maskSecret(String srcLog, String section) {
        int maskLength = section.length() - 4;
        StringBuilder sb = new StringBuilder(maskLength);
        for (int i = 0; i < maskLength; i++) {
            sb.append("*");
        }
        // String.replace with CharSequence arguments replaces every literal occurrence, unlike
        // Const.replaceFirstOccurrence, which replaces only the first.
        srcLog = srcLog.replace(section, sb.append(section.substring(section.length() - 4)));
        return srcLog;
    }
}
