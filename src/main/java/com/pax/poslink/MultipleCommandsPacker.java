package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.log.LogUtil;
import com.pax.poslink.ssl.Base64;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class MultipleCommandsPacker {
    private static int maxChunkLength = 3000;

    public static int pack(MultipleCommandsRequest multipleCommandsRequest, ArrayList<String> retData, LogStaticWrapper.ILog logger) {
        List requests = multipleCommandsRequest.requests;
        ArrayList datas = new ArrayList();
        ArrayList decodedCommands = new ArrayList();

        int ret;
        // 遍历各类型请求，调用各自的打包接口
        for (Object request : requests) {
            request = invokePack((BaseRequest) request);
            if (request instanceof PaymentRequest) {
                ArrayList paymentReqData = new ArrayList();
                if ((ret = PaymentPacker.pack((PaymentRequest) request, paymentReqData)) < 0) {
                    logger.e("Pack paymentrequest error =" + ret);
                    return ret;
                }

                Iterator iterator = paymentReqData.iterator();

                while (iterator.hasNext()) {
                    String data = (String) iterator.next();
                    // drop the last character of each packed frame before encoding
                    data = data.substring(0, data.length() - 1);
                    decodedCommands.add(data);
                    data = Base64.encodeToString(data.getBytes(), 2);
                    datas.add(data);
                }
            } else if (request instanceof ManageRequest) {
                ManageRequest manageReq = (ManageRequest) request;
                if (!POSLinkCommon.isUpdateResourceCmd(manageReq.TransType)) {
                    ArrayList manageReqData = new ArrayList();
                    if ((ret = ManagePacker.pack(manageReq, manageReqData)) < 0) {
                        logger.e("Pack ManageRequest error =" + ret);
                        return ret;
                    }

                    Iterator iterator = manageReqData.iterator();

                    while (iterator.hasNext()) {
                        String data = (String) iterator.next();
                        data = data.substring(0, data.length() - 1);
                        decodedCommands.add(data);
                        data = Base64.encodeToString(data.getBytes(), 2);
                        datas.add(data);
                    }
                }
            } else if (request instanceof BatchRequest) {
                ArrayList batchReqData = new ArrayList();
                if ((ret = BatchRequestPacker.packBatch((BatchRequest) request, batchReqData)) < 0) {
                    logger.e("Pack BatchRequest error =" + ret);
                    return ret;
                }

                Iterator iterator = batchReqData.iterator();

                while (iterator.hasNext()) {
                    String batchData = (String) iterator.next();
                    batchData = batchData.substring(0, batchData.length() - 1);
                    decodedCommands.add(batchData);
                    batchData = Base64.encodeToString(batchData.getBytes(), 2);
                    datas.add(batchData);
                }
            } else if (request instanceof ReportRequest) {
                ArrayList reportReqData = new ArrayList();
                if ((ret = ReportPacker.pack((ReportRequest) request, reportReqData)) < 0) {
                    logger.e("Pack ReportRequest error =" + ret);
                    return ret;
                }

                Iterator iterator = reportReqData.iterator();

                while (iterator.hasNext()) {
                    String reportData = (String) iterator.next();
                    reportData = reportData.substring(0, reportData.length() - 1);
                    decodedCommands.add(reportData);
                    reportData = Base64.encodeToString(reportData.getBytes(), 2);
                    datas.add(reportData);
                }
            } else if (request instanceof CustomFormRequest) {
                ArrayList customFormData = new ArrayList();
                if ((ret = CustomizeFormPacker.pack((CustomFormRequest) request, customFormData)) < 0) {
                    logger.e("Pack CustomFormRequest error =" + ret);
                    return ret;
                }

                Iterator iterator = customFormData.iterator();

                while (iterator.hasNext()) {
                    String customFormData2 = (String) iterator.next();
                    customFormData2 = customFormData2.substring(0, customFormData2.length() - 1);
                    decodedCommands.add(customFormData2);
                    customFormData2 = Base64.encodeToString(customFormData2.getBytes(), 2);
                    datas.add(customFormData2);
                }
            } else if (request instanceof PayloadRequest) {
                ArrayList payloadRequestData = new ArrayList();
                if ((ret = PayloadRequestPacker.pack((PayloadRequest) request, payloadRequestData)) < 0) {
                    logger.e("Pack PayloadRequest error =" + ret);
                    return ret;
                }

                Iterator iterator = payloadRequestData.iterator();

                while (iterator.hasNext()) {
                    String data = (String) iterator.next();
                    data = data.substring(0, data.length() - 1);
                    decodedCommands.add(data);
                    data = Base64.encodeToString(data.getBytes(), 2);
                    datas.add(data);
                }
            }
        }

        ArrayList responseData = new ArrayList();
        if (!decodedCommands.isEmpty()) {
            for (int i = 0; i < decodedCommands.size(); ++i ){
                String hexArray = Log.convert2Hex((String)decodedCommands.get(i));

                logger.v((new StringBuffer()).append(String.format("Decoded message (%s) =", new Object[]{Integer.valueOf(i + 1)})).append(LogUtil.sendMsgFilter(hexArray)).toString());
            }
        }
        if ((ret = buildFrames(responseData, multipleCommandsRequest, datas, logger)) < 0) {
            return ret;
        }
        else {
            for (int i = 0; i < responseData.size(); ++i) {
                String s = (String) responseData.get(i);
                s = s + '\u0003';
                char lr = POSLinkCommon.lrc(s);
                s = '\u0002' + s + lr;
                retData.add(s);
            }
        }
        return 0;
    }

    private static int buildFrames(ArrayList<String> retData, MultipleCommandsRequest multipleCommandsRequest, ArrayList<String> resources, LogStaticWrapper.ILog logger) {
        if (AbstractPosLink.getCurrentCom().compareTo("HTTP") == 0) {
            maxChunkLength = 1000;
        } else if (AbstractPosLink.getCurrentCom().compareTo("BLUETOOTH") == 0) {
            maxChunkLength = 3000;
        } else if (AbstractPosLink.getCurrentCom().compareTo("SSL") == 0) {
            maxChunkLength = 3000;
        } else if (AbstractPosLink.getCurrentCom().compareTo("HTTPS") == 0) {
            maxChunkLength = 2000;
        } else if (AbstractPosLink.getCurrentCom().compareTo("TCP") == 0) {
            maxChunkLength = 3000;
        } else {
            maxChunkLength = 3000;
        }
        if (null == multipleCommandsRequest) {
            logger.e("packManage,request is null");
            return -998;
        } else {
            String FSVersionV1 = "M00";
            FSVersionV1 = FSVersionV1 + '\u001c';
            FSVersionV1 = FSVersionV1 + "1.57";
            String totalReqData = "";
            String payload;
            int i;
            ArrayList chunks = splitChunks(resources);

            if (chunks.size() == 0) {
                logger.e("read Data error");
                return -996;
            } else {
                if (chunks.size() == 1) {
                    totalReqData = "0" + '\u001c' + FSVersionV1;
                    totalReqData = totalReqData + (String) chunks.get(0);
                    retData.add(totalReqData);
                } else {
                    for (i = 0; i < chunks.size(); ++i) {
                        payload = "";
                        payload = payload + (i == chunks.size() - 1 ? "0" : "1");
                        payload = payload + '\u001c';
                        payload = payload + (i == 0 ? FSVersionV1 : "");
                        totalReqData = payload;
                        totalReqData = totalReqData + (String) chunks.get(i);
                        retData.add(totalReqData);
                    }
                }

                return 0;
            }
        }
    }

    private static ArrayList<String> splitChunks(ArrayList<String> sourceChunks) {
        ArrayList reqPayloadChunks = new ArrayList();
        StringBuilder totalChunks = new StringBuilder();
        Iterator iterator = sourceChunks.iterator();

        while (iterator.hasNext()) {
            String chunk = (String) iterator.next();
            String candidate = totalChunks.toString() + chunk;
            if (candidate.length() <= maxChunkLength) {
                totalChunks.append('\u001c');
                totalChunks.append(chunk);
            }
            else {
                int subSliceEnd = maxChunkLength - totalChunks.length() - 1;
                if (subSliceEnd > 0) {
                    String subSlice = chunk.substring(0, subSliceEnd);
                    chunk = chunk.substring(subSliceEnd);
                    totalChunks.append('\u001c');
                    totalChunks.append(subSlice);
                    reqPayloadChunks.add(totalChunks.toString());
                    totalChunks.setLength(0);
                } else {
                    reqPayloadChunks.add(totalChunks.toString());
                    totalChunks.setLength(0);
                    totalChunks.append('\u001c');
                }
                while (totalChunks.length() + chunk.length() > maxChunkLength) {
                    int room = maxChunkLength - totalChunks.length();
                    totalChunks.append(chunk, 0, room);
                    chunk = chunk.substring(room);
                    reqPayloadChunks.add(totalChunks.toString());
                    totalChunks.setLength(0);
                }
                totalChunks.append(chunk);
            }
        }

        reqPayloadChunks.add(totalChunks.toString());
        return reqPayloadChunks;
    }

    private static BaseRequest invokePack(BaseRequest request) {
        BaseRequest ret = null;

        try {
            Class classType = request.getClass();
            Method method = classType.getDeclaredMethod("pack");
            method.setAccessible(true);
            Object invokeRet = method.invoke(request);
            ret = (BaseRequest) invokeRet;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
