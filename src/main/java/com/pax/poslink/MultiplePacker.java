package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.log.LogUtil;
import com.pax.poslink.ssl.Base64;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

class MultiplePacker {

    private static int m_packSize = 3000;

    public static int pack(MultipleCommandsRequest request, ArrayList<String> packsBuf, LogStaticWrapper.ILog log) {

        String items = "";

        java.util.List<BaseRequest> requests = request.requests;

        ArrayList<String> sRequestBuf = new ArrayList<>();
        ArrayList<String> sRequestCacheBuf = new ArrayList<>();

        for (BaseRequest subRequest : requests) {
            subRequest = MultiplePacker.requestPack(subRequest);
            if (subRequest instanceof PaymentRequest) {
                PaymentRequest paymentRequest = (PaymentRequest) subRequest;

                ArrayList<String> sRequest = new ArrayList<>();
                int iRet = PaymentPacker.pack(paymentRequest, sRequest);
                if (iRet < 0) {
                    log.e("Pack paymentrequest error =" + iRet);
                    return iRet;
                }
                for (String item : sRequest) {
                    item = item.substring(0, item.length() - 1);
                    sRequestCacheBuf.add(item);
                    String encode = Base64.encodeToString(item.getBytes(), 2);
                    sRequestBuf.add(encode);
                }


            } else if (subRequest instanceof ManageRequest) {
                ManageRequest manageRequest = (ManageRequest) subRequest;

                if (POSLinkCommon.isUpdateResourceCmd(manageRequest.TransType)) {
                    continue;
                }

                ArrayList<String> sRequest = new ArrayList<>();
                int iRet = ManagePacker.pack(manageRequest, sRequest);
                if (iRet < 0) {
                    log.e("Pack ManageRequest error =" + iRet);
                    return iRet;
                }
                for (String item : sRequest) {
                    item = item.substring(0, item.length() - 1);
                    sRequestCacheBuf.add(item);
                    String encode = Base64.encodeToString(item.getBytes(), 2);
                    sRequestBuf.add(encode);
                }


            } else if (subRequest instanceof BatchRequest) {
                BatchRequest batchRequest = (BatchRequest) subRequest;

                ArrayList<String> sRequest = new ArrayList<>();
                int iRet = BatchPacker.pack(batchRequest, sRequest);
                if (iRet < 0) {
                    log.e("Pack BatchRequest error =" + iRet);
                    return iRet;
                }
                for (String item : sRequest) {
                    item = item.substring(0, item.length() - 1);
                    sRequestCacheBuf.add(item);
                    String encode = Base64.encodeToString(item.getBytes(), 2);
                    sRequestBuf.add(encode);
                }


            } else if (subRequest instanceof ReportRequest) {
                ReportRequest reportRequest = (ReportRequest) subRequest;

                ArrayList<String> sRequest = new ArrayList<>();
                int iRet = ReportPacker.pack(reportRequest, sRequest);
                if (iRet < 0) {
                    log.e("Pack ReportRequest error =" + iRet);
                    return iRet;
                }
                for (String item : sRequest) {
                    item = item.substring(0, item.length() - 1);
                    sRequestCacheBuf.add(item);
                    String encode = Base64.encodeToString(item.getBytes(), 2);
                    sRequestBuf.add(encode);
                }


            } else if (subRequest instanceof CustomFormRequest) {
                CustomFormRequest customFormRequest = (CustomFormRequest) subRequest;

                ArrayList<String> sRequest = new ArrayList<>();
                int iRet = CustomizeFormPacker.pack(customFormRequest, sRequest);
                if (iRet < 0) {
                    log.e("Pack CustomFormRequest error =" + iRet);
                    return iRet;
                }
                for (String item : sRequest) {
                    item = item.substring(0, item.length() - 1);
                    sRequestCacheBuf.add(item);
                    String encode = Base64.encodeToString(item.getBytes(), 2);
                    sRequestBuf.add(encode);
                }

            } else if (subRequest instanceof PayloadRequest) {
                PayloadRequest payloadRequest = (PayloadRequest) subRequest;

                ArrayList<String> sRequest = new ArrayList<>();
                int iRet = PayloadPacker.pack(payloadRequest, sRequest);
                if (iRet < 0) {
                    log.e("Pack PayloadRequest error =" + iRet);
                    return iRet;
                }
                for (String item : sRequest) {
                    item = item.substring(0, item.length() - 1);
                    sRequestCacheBuf.add(item);
                    String encode = Base64.encodeToString(item.getBytes(), 2);
                    sRequestBuf.add(encode);
                }

            }
        }

        ArrayList<String> sItem = new ArrayList<>();
        if (!sRequestCacheBuf.isEmpty()) {
            for (int i = 0; i < sRequestCacheBuf.size(); i++) {
                String requestStr = sRequestCacheBuf.get(i);
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(String.format("Decoded message (%s) =", i + 1));
                stringBuffer.append(LogUtil.sendMsgFilter(Log.convert2Hex(requestStr)));
                log.v(stringBuffer.toString());
            }
        }

        int iRet = packItems(sItem, request, sRequestBuf, log);
        if (iRet < 0) {
            return iRet;
        }
        for (int i = 0; i < sItem.size(); i++) {
            items = sItem.get(i);
            items = items + "\u0003";

            char lrc = POSLinkCommon.lrc(items);
            String temp = "\u0002" + items + lrc;
            packsBuf.add(temp);
        }

        return 0;
    }


    private static int packItems(ArrayList<String> items, MultipleCommandsRequest request, ArrayList<String> requests, LogStaticWrapper.ILog log) {

        String tmp = "";
        ArrayList<String> eachTypes;
        String scommand = "";
        String packBuf = "";

        if (PosLink.getCurrentCom().compareTo("HTTP") == 0) {
            m_packSize = 1000;
        } else if (PosLink.getCurrentCom().compareTo("BLUETOOTH") == 0) {
            m_packSize = 3000;
        } else if (PosLink.getCurrentCom().compareTo("SSL") == 0) {
            m_packSize = 3000;
        } else if (PosLink.getCurrentCom().compareTo("HTTPS") == 0) {
            m_packSize = 2000;
        } else if (PosLink.getCurrentCom().compareTo("TCP") == 0) {
            m_packSize = 3000;
        } else {
            m_packSize = 3000;
        }

        if (request == null) {
            log.e("packManage,request is null");
            return -998;
        }

        tmp = "M00";

        packBuf = tmp;
        packBuf = packBuf + "\u001c";
        packBuf = packBuf + "1.62";


        eachTypes = packEachTypeAsArray(requests);
        if (eachTypes.size() == 0) {
            log.e("read Data error");
            return -996;
        }

        if (eachTypes.size() == 1) {
            String temp = "0" + "\u001c" + packBuf;
            temp = temp + eachTypes.get(0);
            items.add(temp);
        } else {
            for (int i = 0; i < eachTypes.size(); i++) {
                String temp = (i == eachTypes.size() - 1 ? "0" : "1") + "\u001c" +
                        (i == 0 ? packBuf : "");
                temp = temp + eachTypes.get(i);
                items.add(temp);
            }
        }
        return 0;
    }

    private static ArrayList<String> packEachTypeAsArray(ArrayList<String> requests) {
        ArrayList<String> packs = new ArrayList<>();
        StringBuilder stringBuffer = new StringBuilder();

        for (String item : requests) {

            String temp = stringBuffer.toString();
            temp = temp + item;

            if (temp.length() <= m_packSize) {
                stringBuffer.append("\u001c");
                stringBuffer.append(item);
                continue;
            }
            int len = temp.length() - m_packSize;
            if (len >= item.length()) {
                String result = stringBuffer.toString();
                packs.add(result);
                stringBuffer.setLength(0);
                stringBuffer.append("\u001c");
                stringBuffer.append(item);
                continue;
            }

            String part1 = item.substring(0, item.length() - len);
            String part2 = item.substring(item.length() - len);

            stringBuffer.append("\u001c");
            stringBuffer.append(part1);
            String result = stringBuffer.toString();
            packs.add(result);
            stringBuffer.setLength(0);
            while (part2.length() > m_packSize) {
                packs.add(part2.substring(0, m_packSize));
                part2 = part2.substring(m_packSize);
            }
            stringBuffer.append(part2);

        }
        packs.add(stringBuffer.toString());
        return packs;

    }

    private static BaseRequest requestPack(BaseRequest baseRequest) {
        try {
            java.lang.reflect.Method pack = baseRequest.getClass().getDeclaredMethod("pack");
            pack.setAccessible(true);
            baseRequest = (BaseRequest) pack.invoke(baseRequest);
            return baseRequest;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (java.lang.reflect.InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }


}
