package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.log.LogUtil;
import com.pax.poslink.ssl.Base64;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

class MultipleCommandsPacker {

    private static int responseTimeout = 3000;

    public static int packMultipleCommands(MultipleCommandsRequest mcr, ArrayList<String> pRequestList) {

        List<BaseRequest> requests = mcr.requests;
        ArrayList<String> encryptedRequestList = new ArrayList<>();
        ArrayList<String> originalRequestList = new ArrayList<>();
        for (BaseRequest baseRequest : requests) {
            BaseRequest packedRequest = getPackedRequest(baseRequest);

            if (packedRequest instanceof PaymentRequest) {
                PaymentRequest request = (PaymentRequest) packedRequest;
                ArrayList<String> list = new ArrayList<>();
                int ret = PaymentPacker.packPayment(request, list);
                if (ret < 0) {
                    LogStaticWrapper.getLog().e("Pack paymentrequest error =" + ret);
                    return ret;
                }
                for (String s : list) {
                    String temp = s.substring(0, s.length() - 1);
                    originalRequestList.add(temp);
                    encryptedRequestList.add(Base64.encodeToString(temp.getBytes(), 2));
                }

            } else if (packedRequest instanceof ManageRequest) {
                ManageRequest request = (ManageRequest) packedRequest;
                if (POSLinkCommon.isUpdateResourceCmd(request.TransType))
                    continue;
                ArrayList<String> list = new ArrayList<>();
                int ret = ManagePacker.packManage(request, list);
                if (ret < 0) {
                    LogStaticWrapper.getLog().e("Pack ManageRequest error =" + ret);
                    return ret;
                }
                for (String s : list) {
                    String temp = s.substring(0, s.length() - 1);
                    originalRequestList.add(temp);
                    encryptedRequestList.add(Base64.encodeToString(temp.getBytes(), 2));
                }

            } else if (packedRequest instanceof BatchRequest) {
                BatchRequest request = (BatchRequest) packedRequest;
                ArrayList<String> list = new ArrayList<>();
                int ret = BatchPacker.packBatch(request, list);
                if (ret < 0) {
                    LogStaticWrapper.getLog().e("Pack BatchRequest error =" + ret);
                    return ret;
                }
                for (String s : list) {
                    String temp = s.substring(0, s.length() - 1);
                    originalRequestList.add(temp);
                    encryptedRequestList.add(Base64.encodeToString(temp.getBytes(), 2));
                }

            } else if (packedRequest instanceof ReportRequest) {
                ReportRequest request = (ReportRequest) packedRequest;
                ArrayList<String> list = new ArrayList<>();
                int ret = ReportPacker.packReport(request, list);
                if (ret < 0) {
                    LogStaticWrapper.getLog().e("Pack ReportRequest error =" + ret);
                    return ret;
                }
                for (String s : list) {
                    String temp = s.substring(0, s.length() - 1);
                    originalRequestList.add(temp);
                    encryptedRequestList.add(Base64.encodeToString(temp.getBytes(), 2));
                }

            } else if (packedRequest instanceof CustomFormRequest) {
                CustomFormRequest request = (CustomFormRequest) packedRequest;
                ArrayList<String> list = new ArrayList<>();
                int ret = CustomFormPacker.packCustomForm(request, list);
                if (ret < 0) {
                    LogStaticWrapper.getLog().e("Pack CustomFormRequest error =" + ret);
                    return ret;
                }
                for (String s : list) {
                    String temp = s.substring(0, s.length() - 1);
                    originalRequestList.add(temp);
                    encryptedRequestList.add(Base64.encodeToString(temp.getBytes(), 2));
                }

            } else if (packedRequest instanceof PayloadRequest) {
                PayloadRequest request = (PayloadRequest) packedRequest;
                ArrayList<String> list = new ArrayList<>();
                int ret = PayloadPacker.pack(request, list);
                if (ret < 0) {
                    LogStaticWrapper.getLog().e("Pack PayloadRequest error =" + ret);
                    return ret;
                }
                for (String s : list) {
                    String temp = s.substring(0, s.length() - 1);
                    originalRequestList.add(temp);
                    encryptedRequestList.add(Base64.encodeToString(temp.getBytes(), 2));
                }
            }
        }
        ArrayList<String> packet = new ArrayList<>();

        if (!encryptedRequestList.isEmpty()) {
            LogUtil.addRequestToCache(originalRequestList);
        }
        int ret = packManageCommand(packet, mcr, encryptedRequestList);
        if (ret < 0) {
            return ret;
        }

        for (int i = 0; i < packet.size(); i++) {
            String strBuffer = packet.get(i) + "\u0003";
            char lrc = POSLinkCommon.lrc(strBuffer);
            pRequestList.add("\u0002" + strBuffer + lrc);
        }

        return 0;
    }

    private static int packManageCommand(ArrayList<String> pRequestList, MultipleCommandsRequest request,
                                         ArrayList<String> finalRequestList) {
        ArrayList<String> resultList = new ArrayList<>();
        if (AbstractPosLink.getCurrentCom().compareTo("HTTP") == 0) {
            responseTimeout = 1000;
        } else if (AbstractPosLink.getCurrentCom().compareTo("BLUETOOTH") == 0) {
            responseTimeout = 3000;
        } else if (AbstractPosLink.getCurrentCom().compareTo("SSL") == 0) {
            responseTimeout = 3000;
        } else if (AbstractPosLink.getCurrentCom().compareTo("HTTPS") == 0) {
            responseTimeout = 2000;
        } else if (AbstractPosLink.getCurrentCom().compareTo("TCP") == 0) {
            responseTimeout = 3000;
        } else {
            responseTimeout = 3000;
        }

        if (request == null) {
            LogStaticWrapper.getLog().e("packManage,request is null");
            return -998;
        }
        String strBuf = "";
        strBuf += "M00" + "\u001c";
        strBuf += "1.55";

        ArrayList<String> snFs_ksn_Data = splitIntoChunks(finalRequestList);
        if (snFs_ksn_Data.size() == 0) {
            LogStaticWrapper.getLog().e("read Data error");
            return -996;
        }

        if (snFs_ksn_Data.size() == 1) {
            String s = "0" + "\u001c" + strBuf + snFs_ksn_Data.get(0);
            pRequestList.add(s);
        } else {
            // "1" marks that more packets follow, "0" marks the last one
            for (int i = 0; i < snFs_ksn_Data.size(); i++) {
                String s = (i == (snFs_ksn_Data.size() - 1) ? "0" : "1") + "\u001c" + (i == 0 ? strBuf : "") + snFs_ksn_Data.get(i);
                pRequestList.add(s);
            }
        }
        return 0;
    }

    private static ArrayList<String> splitIntoChunks(ArrayList<String> list) {
        ArrayList<String> result = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (String data : list) {
            if ((sb.toString() + data).length() <= responseTimeout) {
                sb.append("\u001c");
                sb.append(data);
            } else {
                int index = responseTimeout - sb.length() - 1;
                if (index <= 0) {
                    result.add(sb.toString());
                    sb.setLength(0);
                    sb.append("\u001c");
                    sb.append(data);
                } else {
                    String firstChunk = data.substring(0, index);
                    String secondChunk = data.substring(index);
                    sb.append("\u001c");
                    sb.append(firstChunk);
                    result.add(sb.toString());
                    sb.setLength(0);
                    while (secondChunk.length() > responseTimeout) {
                        result.add(secondChunk.substring(0, responseTimeout));
                        secondChunk = secondChunk.substring(responseTimeout);
                    }
                    sb.append(secondChunk);
                }

            }
        }
        result.add(sb.toString());
        return result;
    }

    private static BaseRequest getPackedRequest(BaseRequest baseRequest) {
        try {
            Method packMethod = baseRequest.getClass().getDeclaredMethod("pack");
            packMethod.setAccessible(true);
            BaseRequest retChecker = (BaseRequest) packMethod.invoke(baseRequest);
            return retChecker;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }
}
