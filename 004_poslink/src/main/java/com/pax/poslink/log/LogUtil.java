/*
 * Masks sensitive data in request and response log lines before they are written. filterLog routes
 * "Send Message =" lines to sendMsgFilter and "Receive Message =" lines to receiveMsgFilter. Both
 * work out the command code and hand the message to the matching LogFilter, while JSON requests go
 * through filterJson. g_command is shared by both paths, so each packet of a multi-packet message
 * is filtered under the command of its first packet. logCacheList holds raw requests that
 * M00MultipleLogFilter later logs and clears.
 */
package com.pax.poslink.log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pax.poslink.Log;
import com.pax.poslink.internal.BaseUnpacker;
import com.pax.poslink.internal.util.PaxStringUtil;

import java.util.ArrayList;

public class LogUtil {

    /**
     * Command of the multi-packet message in progress, empty when none is open; set by a packet
     * whose flag is 1 and cleared by the next packet with any other flag.
     */
    private static String g_command = "";
    private static ArrayList<String> logCacheList = new ArrayList<>();

    /**
     * Replaces rather than appends, so the cache holds only the latest batch of requests.
     */
    public static synchronized void addRequestToCache(ArrayList<String> requests) {
        logCacheList.clear();
        logCacheList.addAll(requests);
    }

    public static synchronized void clearRequestCache() {
        logCacheList.clear();
    }

	/**
	 * Returns the list itself, not a copy, so callers see later changes and clearRequestCache
	 * empties what they hold.
	 */
	public static synchronized ArrayList<String> getLogCacheList() {
		return logCacheList;
	}

    public static String filterJson(String msg) {
        try {
            String jsonStr;
            // Framed JSON: the body length is read from characters 5 to 10 and the body starts at
            // 15; the [02] prefix adds four characters, hence 9 to 14 and 19 below.
            if (msg.startsWith("PJ") && msg.length() > 15) {
                int bodyLent = PaxStringUtil.parseInt(msg.substring(5, 11));
                jsonStr = msg.substring(15).substring(0, bodyLent);
            } else if (msg.startsWith("[02]PJ") && msg.length() > 19) {
                int bodyLent = PaxStringUtil.parseInt(msg.substring(9, 15));
                jsonStr = msg.substring(19).substring(0, bodyLent);
            } else
                jsonStr = msg;

            // A parse failure, a missing key or a body shorter than its stated length ends in the
            // catch below, and the message is logged as is.
            JsonElement jsonElement = JsonParser.parseString(jsonStr);
            JsonObject jsonObject;
            if (jsonElement.isJsonObject()) {
                jsonObject = jsonElement.getAsJsonObject();
                JsonArray jsonArray = jsonObject.getAsJsonArray("request");
                for (JsonElement element : jsonArray) {
                    if (element.isJsonObject()) {
                        JsonObject jsonObject1 = element.getAsJsonObject();
                        String command = jsonObject1.get("command").getAsString();
                        // Only the data property of the first UploadResourceFile request is
                        // masked, down to its length.
                        if ("UploadResourceFile".equals(command)) {
                            JsonObject dataJson = jsonObject1.get("properties").getAsJsonObject();
                            String dataRaw = dataJson.get("data").getAsString();
                            if (!PaxStringUtil.isEmpty(dataRaw))
                                msg = LogFilter.Const.replace(msg, dataRaw);
                            return msg;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return msg;
    }

    public static String sendMsgFilter(String msg) {
        if (msg.startsWith("[02]PJ") || msg.startsWith("{") || msg.startsWith("PJ"))
            return filterJson(msg);
        
        String value = "[1c]";
        String command = "";
        String temp = "";

        String firstIndexStr = BaseUnpacker.elementAt(msg, value, 0, 1);
        // A first field of [02] plus one flag character marks a framed packet. Flag 1 opens or
        // continues a sequence and reuses its stored command; any other flag ends the sequence.
        if ((firstIndexStr.length() == 5) && (firstIndexStr.substring(0, 4).compareTo("[02]") == 0))//有前导码
        {
            if (firstIndexStr.length() >= 5 && firstIndexStr.substring(4, 5).compareTo("1") == 0)//第一包
            {
                if (g_command.length() == 0) {
                    command = BaseUnpacker.elementAt(msg, value, 1, 1);
                    g_command = command;//记录命令，备用
                } else
                    command = g_command;
            } else {
                if (g_command.length() > 0)
                    command = g_command;
                else
                    command = BaseUnpacker.elementAt(msg, value, 1, 1);
                g_command = "";
            }
        } else {
            // Without the [02] header, the command is taken as the three characters right before
            // the first [1c].
            int index = msg.indexOf(value);
            if (index >= 0) {
                command = msg.substring(index - 3, index);
            }
        }
        if ((command.compareTo("T00") == 0) ||
            (command.compareTo("T02") == 0) ||
            (command.compareTo("T04") == 0) ||
            (command.compareTo("T06") == 0) ||
            (command.compareTo("T08") == 0)) {//这几个交易的第5个域是卡号或者二维码数据，要替换掉。
            //先取出第5个域的掩码
            temp = BaseUnpacker.elementAt(msg, value, 4, 1);
            // For these commands only subfield 0 of field 4 is checked; if it is longer than four
            // characters it is masked with its last four kept.
            if (temp.length() > 0) {
                temp = BaseUnpacker.elementAt(temp, "[1f]", 0, 1);
                if (temp.length() > 0) {
                    if (temp.length() > 4)
                        msg = hideSensitiveInfo(msg, temp);
                }
            }
        } else if (command.compareTo("T12") == 0) {
                String tmp = "";
                temp = BaseUnpacker.elementAt(msg, value, 4, 1);
                if (temp.length() > 0) {
                    tmp = BaseUnpacker.elementAt(temp, "[1f]", 1, 1);//卡号
                    if (tmp.length() > 4)
                        msg = hideSensitiveInfo(msg, temp);
                    tmp = BaseUnpacker.elementAt(temp, "[1f]", 2, 1);//2磁道
                    if (tmp.length() > 4)
                        msg = hideSensitiveInfo(msg, temp);
                    tmp = BaseUnpacker.elementAt(temp, "[1f]", 3, 1);//3磁道
                    if (tmp.length() > 4)
                        msg = hideSensitiveInfo(msg, temp);
				}
        } else {
            // Every other command goes to its LogFilter, if one is mapped.
            LogFilter logFilter = LogFilter.CMD_FILTER_MAP.get(command);
            if (logFilter != null)
                msg = logFilter.filter(command, value, msg);
        }
        return msg;
    }

    public static String receiveMsgFilter(String msg) {
        String command = "";
        String value = "[1c]";

        String status = "";
        status = BaseUnpacker.elementAt(msg, value, 0, 1);
        // Anything before [02] is dropped from the first field so the header test sees the frame
        // start.
        int index = status.indexOf("[02]");
        if (index != -1)
            status = status.substring(index);
        try {
            if ((status.length() >= 4) && (status.substring(0, 4).compareTo("[02]") == 0))//有前导码
            {
                if (status.length() >= 5 && status.substring(4, 5).compareTo("1") == 0)//第一包
                {
                    if (g_command.length() == 0) {
                        command = BaseUnpacker.elementAt(msg, value, 1, 1);
                        g_command = command;//记录命令，备用
                    } else
                        command = g_command;
                } else {
                    if (g_command.length() > 0)
                        command = g_command;
                    else
                        command = BaseUnpacker.elementAt(msg, value, 1, 1);
                    g_command = "";
                }
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
        }

        // Responses have no T-command special case; all masking comes from the mapped filter.
        LogFilter logFilter = LogFilter.CMD_FILTER_MAP.get(command);
        if (logFilter != null)
            msg = logFilter.filter(command, value, msg);
        return msg;
    }

    public static String filterLog(String msg) {

        // The prefixes are 14 and 17 characters long, so only the text after them is filtered, and
        // the prefix is put back in front.
        if (msg.startsWith("Send Message =")) {
            String b = msg.substring(14, msg.length());
            msg = "Send Message =" + sendMsgFilter(b);
        } else if (msg.startsWith("Receive Message =")) {
            String b = msg.substring(17, msg.length());
            msg = "Receive Message =" + receiveMsgFilter(b);
        }

        return msg;
    }

    private static String hideSensitiveInfo(String msg, String accountInfo) {
        //隐藏卡号
        int tempLen = accountInfo.length() - 4;
        StringBuilder tempAccnt = new StringBuilder(tempLen);
        for (int i = 0; i < tempLen; i++) {
            tempAccnt.append("*");
        }
        tempAccnt = tempAccnt.append(accountInfo.substring(accountInfo.length() - 4));
        msg = msg.replace(accountInfo, tempAccnt);
        return msg;
    }
}
