/*
 * Masks card and key data in protocol messages before they are logged. filterLog chooses the send
 * or receive path from the line's prefix. Each path works out the three-character command code and
 * then applies built-in masking for the T codes or the matching entry of LogFilter.CMD_FILTER_MAP.
 * JSON and PJ-framed messages go to filterJson instead. pendingRequest is shared by both paths and
 * carries a command across the packets of a multi-packet message. requestCache holds raw requests
 * that the M00 filter later logs and clears.
 */
package com.pax.poslink.log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pax.poslink.Log;
import com.pax.poslink.internal.ChunkHelper.ChunkSizer;
import com.pax.poslink.internal.ExtDataUtil;

import java.util.ArrayList;

public class LogUtil {
    /**
     * Replaced as a whole by addRequestToCache; M00MultipleLogFilter reads it and empties it after
     * logging each entry.
     */
    private static ArrayList<String> requestCache = new ArrayList<String>();
    /**
     * Command of an open multi-packet message, or empty when none is open; it is shared by
     * sendMsgFilter and receiveMsgFilter.
     */
    private static String pendingRequest = "";

    public static synchronized void addRequestToCache(ArrayList<String> requests) {
        // Clearing first means the cache holds only the latest request set, never a mix with an
        // earlier one.
        requestCache.clear();
        requestCache.addAll(requests);
    }

    public static synchronized void clearRequestCache() {
        requestCache.clear();
    }

    /**
     * Returns the cached list itself, not a copy.
     */
    public static synchronized ArrayList<String> getLogCacheList(){
        return requestCache;
    }

    public static String filterJson(String orig) {
        try {
            JsonElement body;
            String temp;
            // In PJ framing, six length digits sit at offsets 5 to 10 and the JSON body starts at
            // offset 15; if those digits read 42, the body is the 42 characters from offset 15.
            // The [02]PJ form uses the same layout shifted by the four characters of [02].
            if (orig.startsWith("PJ") && orig.length() > 15) {
                int length = ChunkSizer.parseInt(orig.substring(5, 11));
                temp = orig.substring(15).substring(0, length);
            } else if (orig.startsWith("[02]PJ") && orig.length() > 19) {
                int length = ChunkSizer.parseInt(orig.substring(9, 15));
                temp = orig.substring(19).substring(0, length);
            } else {
                temp = orig;
            }
            body = JsonParser.parseString(temp);
            if (body.isJsonObject()) {
                JsonArray arr = ((JsonObject) body).getAsJsonArray("request");
                // Because of the break, only the first UploadResourceFile request is masked. Its
                // data text is replaced where it first appears in orig, the full framed string,
                // and not in temp.
                for (JsonElement e : arr) {
                    if (e.isJsonObject()) {
                        JsonObject jo = (JsonObject) e;
                        if ("UploadResourceFile".equals(jo.get("command").getAsString())) {
                            JsonObject properties = jo.get("properties").getAsJsonObject();
                            String chunkData = properties.get("data").getAsString();
                            if (!ChunkSizer.isEmptyChunk(chunkData)) {
                                orig = Const.maskWithLength(orig, chunkData);
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // content that cannot be parsed is logged unchanged
        }
        return orig;
    }

    public static String sendMsgFilter(String content) {
        final String SS = "[1c]",
                SF = "[1f]",
                SO = "[02]",
                SP = "PJ";

        final int TOTAL_FLAG = 1;

        String log = content;
        String command = "";
        // JSON and PJ-framed messages have no [1c] segments, so they skip command parsing and go
        // straight to filterJson.
        if (log.startsWith(SO+SP) ||
                log.startsWith("{") ||
                log.startsWith(SP)) {
            return filterJson(content);
        }

        // Segment 0 is the text before the first [1c]. A five-character [02]x value is a packet
        // header whose fifth character is the more-packets flag.
        String seg1 = ExtDataUtil.extractSegment(log, SS, 0, TOTAL_FLAG);

        if (seg1.length() == 5 && seg1.substring(0, 4).compareTo(SO) == 0) {
            // With flag 1, the first packet stores its command from segment 1 and later packets
            // reuse it. Any other flag ends the message: the stored command is used if there is
            // one, otherwise segment 1, and the store is cleared.
            if (seg1.length() >= 5 && seg1.substring(4, 5).compareTo("1") == 0) {
                if (pendingRequest.length() == 0) {
                    pendingRequest = ExtDataUtil.extractSegment(log, SS, 1, TOTAL_FLAG);
                    command = pendingRequest;
                } else {
                    command = pendingRequest;
                }
            } else {
                if (pendingRequest.length() > 0) {
                    command = pendingRequest;
                } else {
                    command = ExtDataUtil.extractSegment(log, SS, 1, TOTAL_FLAG);
                }
                pendingRequest = "";
            }
        } else {
            // In the plain form, the command is the three characters just before the first [1c];
            // for example, [02]T00[1c]... gives T00.
            int index = log.indexOf(SS);
            if (index >= 0) {
                command = log.substring(index - 3, index);
            }
        }

        // For these codes, the first [1f] sub-field of segment 4 is masked when it is longer than
        // four characters, leaving only its last four visible.
        if (command.compareTo("T00") == 0  ||
                command.compareTo("T02") == 0  ||
                command.compareTo("T04") == 0  ||
                command.compareTo("T06") == 0  ||
                command.compareTo("T08") == 0 ) {
            String field4 = ExtDataUtil.extractSegment(log, SS, 4, TOTAL_FLAG);
            if (field4.length() > 0) {
                String f1 = ExtDataUtil.extractSegment(field4, SF, 0, TOTAL_FLAG);
                if (f1.length() > 0 && f1.length() > 4) {
                    log = maskSegment(log, f1);
                }
            }
        } else if (command.compareTo("T12") == 0) {
            String field4 = ExtDataUtil.extractSegment(log, SS, 4, TOTAL_FLAG);
            if (field4.length() > 0) {
                String f1 = ExtDataUtil.extractSegment(field4, SF, 1, TOTAL_FLAG);
                if (f1.length() > 4) {
                    log = maskSegment(log, field4);
                }

                String f2 = ExtDataUtil.extractSegment(field4, SF, 2, TOTAL_FLAG);
                if (f2.length() > 4) {
                    log = maskSegment(log, field4);
                }

                String f3 = ExtDataUtil.extractSegment(field4, SF, 3, TOTAL_FLAG);
                if (f3.length() > 4) {
                    log = maskSegment(log, field4);
                }
            }
        } else {
            // Any other code uses its registered filter; an unknown or empty code leaves the log
            // unchanged.
            LogFilter filter = LogFilter.CMD_FILTER_MAP.get(command);
            if (filter != null) {
                log = filter.filter(command, SS, log);
            }
        }

        return log;
    }

    public static String receiveMsgFilter(String content) {
        final String SS = "[1c]",
                SO = "[02]";

        String command = "";
        // Segment 0 may have other text before the header, so the check starts at the [02] marker
        // when one is present.
        String indexToSO = ExtDataUtil.extractSegment(content, SS, 0, 1);
        String body = indexToSO;
        int index = indexToSO.indexOf(SO);
        if (index != -1) {
            body = indexToSO.substring(index);
        }
        try {
            if (body.length() >= 4 && body.substring(0, 4).compareTo(SO) == 0) {
                if (body.length() >= 5 && body.substring(4, 5).compareTo("1") == 0) {
                    if (pendingRequest.length() == 0) {
                        pendingRequest = ExtDataUtil.extractSegment(content, SS, 1, 1);
                        command = pendingRequest;
                    } else {
                        command = pendingRequest;
                    }
                } else {
                    if (pendingRequest.length() > 0) {
                        command = pendingRequest;
                    } else {
                        command = ExtDataUtil.extractSegment(content, SS, 1, 1);
                    }
                    pendingRequest = "";
                }
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
        }

        // Received messages get no built-in T-code masking. Only registered filters apply, and
        // otherwise content is returned as it is.
        LogFilter filter = LogFilter.CMD_FILTER_MAP.get(command);
        return filter != null ? filter.filter(command, SS, content) : content;
    }

    public static String filterLog(String originalLog) {
        String log = originalLog;
        if (log.startsWith("Send Message =")) {
            // 14 and 17 are the lengths of the two prefixes, so only the text after the prefix is
            // filtered and the prefix is put back unchanged.
            String suffix = log.substring(14, log.length());
            log = "Send Message =" + sendMsgFilter(suffix);
        } else if (log.startsWith("Receive Message =")) {
            String suffix = log.substring(17, log.length());
            log = "Receive Message =" + receiveMsgFilter(suffix);
        }

        return log;
    }

    private static String maskSegment(String origin, String segment) {
        // Keeps the last four characters and replaces the rest with stars; for example,
        // 1234567890123456 becomes twelve stars followed by 3456. Callers only pass segments
        // longer than four characters. String.replace changes every occurrence of segment, not
        // just the first.
        int maskLength = segment.length() - 4;
        StringBuilder sb = new StringBuilder(maskLength);
        for (int i=0; i<maskLength; ++i) {
            sb.append("*");
        }
        sb.append(segment.substring(segment.length() - 4));
        return origin.replace(segment, sb);
    }
}
