package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.log.LogUtil;
import com.pax.poslink.ssl.Base64;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

class MultiplePacker {
    private static int m_packSize = 3000;



    public static int pack(MultipleCommandsRequest request, ArrayList<String> packsBuf) {
        int iRet = 0;
        List<BaseRequest> requests = request.requests;
            ArrayList<String> sRequestBuf = new ArrayList<>();
            ArrayList<String> sRequestCacheBuf = new ArrayList<>();
        for(BaseRequest request1 : requests) {
                request1 = requestPack(request1);
                if( request1 instanceof PaymentRequest)
                {
                    PaymentRequest paymentRequest = (PaymentRequest)request1;
                    ArrayList<String> sRequest = new ArrayList<>();
                    iRet = PaymentPacker.pack(paymentRequest, sRequest);
                    if (iRet < 0) {
                        LogStaticWrapper.getLog().e("Pack paymentrequest error ="+iRet);
                        return iRet;
                    }
                    for(String str:sRequest)
                    {
                        str = str.substring(0,str.length()-1);
                        sRequestCacheBuf.add(str);
                        str = Base64.encodeToString(str.getBytes(),2);
                        sRequestBuf.add(str);
                    }
                }
                else if( request1 instanceof ManageRequest)
                {
                    ManageRequest manageRequest =  (ManageRequest)request1;
                    if( POSLinkCommon.isUpdateResourceCmd(manageRequest.TransType))
                        continue;
                    ArrayList<String> sRequest = new ArrayList<>();
                    iRet = ManagePacker.pack(manageRequest, sRequest);
                    if (iRet < 0) {
                        LogStaticWrapper.getLog().e("Pack paymentrequest error ="+iRet);
                        return iRet;
                    }
                    for(String str:sRequest)
                    {
                        str = str.substring(0,str.length()-1);
                        sRequestCacheBuf.add(str);
                        str = Base64.encodeToString(str.getBytes(),2);
                        sRequestBuf.add(str);
                    }
                }
                else if(request1 instanceof BatchRequest)
                {
                    BatchRequest batchRequest = (BatchRequest)request1;
                    ArrayList<String> sRequest = new ArrayList<>();
                    iRet = BatchPacker.pack(batchRequest, sRequest);
                    if (iRet < 0) {
                        LogStaticWrapper.getLog().e("Pack paymentrequest error ="+iRet);
                        return iRet;
                    }
                    for(String str:sRequest)
                    {
                        str = str.substring(0,str.length()-1);
                        sRequestCacheBuf.add(str);
                        str = Base64.encodeToString(str.getBytes(),2);
                        sRequestBuf.add(str);
                    }
                }
                else if(request1 instanceof ReportRequest)
                {
                    ReportRequest reportRequest = (ReportRequest)request1;
                    ArrayList<String> sRequest = new ArrayList<>();
                    iRet = ReportPacker.pack(reportRequest, sRequest);
                    if (iRet < 0) {
                        LogStaticWrapper.getLog().e("Pack paymentrequest error ="+iRet);
                        return iRet;
                    }
                    for(String str:sRequest)
                    {
                        str = str.substring(0,str.length()-1);
                        sRequestCacheBuf.add(str);
                        str = Base64.encodeToString(str.getBytes(),2);
                        sRequestBuf.add(str);
                    }
                }
                else if(request1 instanceof CustomFormRequest)
                {
                    CustomFormRequest customFormRequest = (CustomFormRequest)request1;
                    ArrayList<String> sRequest = new ArrayList<>();
                    iRet = CustomizeFormPacker.pack(customFormRequest, sRequest);
                    if (iRet < 0) {
                        LogStaticWrapper.getLog().e("Pack paymentrequest error ="+iRet);
                        return iRet;
                    }
                    for(String str:sRequest)
                    {
                        str = str.substring(0,str.length()-1);
                        sRequestCacheBuf.add(str);
                        str = Base64.encodeToString(str.getBytes(),2);
                        sRequestBuf.add(str);
                    }
                }
        }

        ArrayList<String> sItem = new ArrayList<>();

        if( !sRequestBuf.isEmpty() )
        {
            LogUtil.addRequestToCache(sRequestCacheBuf);
        }
            iRet = packItems(sItem, request,  sRequestBuf);

            if (iRet < 0) {
                return iRet;
            } else {

                for (int i = 0; i < sItem.size(); i++) {
                    String temp = "";
                    temp = sItem.get(i) +  "\u0003";

                    char cl = POSLinkCommon.lrc(temp);

                    temp = "\u0002" + temp + cl;

                    packsBuf.add(temp);
                }
            }

        return iRet;
    }

    private static int packItems(ArrayList<String> items, MultipleCommandsRequest request, ArrayList<String> requests)
    {
        String tmp = "";
        String packBuf = "";
        ArrayList<String> eachTypes = new ArrayList<>();


        if(PosLink.getCurrentCom().compareTo("HTTP")== 0)
        {
            m_packSize = 1000;
        }
        else if(PosLink.getCurrentCom().compareTo("BLUETOOTH") == 0)
        {
            m_packSize = 3000;
        }
        else if(PosLink.getCurrentCom().compareTo("SSL") == 0 )
        {
            m_packSize = 3000;
        }
        else if(PosLink.getCurrentCom().compareTo("HTTPS") == 0 )
        {
            m_packSize = 2000;
        }
        else if(PosLink.getCurrentCom().compareTo("TCP") == 0 )
        {
            m_packSize = 3000;
        }
        else
        {
            m_packSize = 3000;
        }
        if (request == null) {
            LogStaticWrapper.getLog().e("packManage,request is null");
            return -998;
        }


            tmp = "M00";


            packBuf += tmp;


            packBuf += "\u001c";

            packBuf += "1.54"; //interface version

            eachTypes =packEachTypeAsArray(requests);

            if (eachTypes.size() == 0) {
                LogStaticWrapper.getLog().e("read Data error");
                return -996;
            }

            if (eachTypes.size() == 1) {
                String temp = "";

                temp = "0" + "\u001c";
                temp += packBuf;
                temp += eachTypes.get(0);
                items.add(temp);
            } else {

                for (int i = 0; i < eachTypes.size(); i++) {
                    String temp = "";



                    temp += (i == eachTypes.size() - 1 ? "0" : "1");

                    temp += "\u001c";

                    temp += (i == 0 ? packBuf : "");


                    temp += eachTypes.get(i);

                    items.add(temp);
                }
            }





        return 0;
    }

    private static ArrayList<String> packEachTypeAsArray(ArrayList<String> requests) {
        ArrayList<String> packs = new ArrayList<>();
        String temp = "";

        StringBuilder stringBuffer = new StringBuilder();
        for(String str : requests)
        {
            temp = stringBuffer.toString();

            temp += str;

            if (temp.length() <= m_packSize) {
                stringBuffer.append("\u001c");
                stringBuffer.append(str);
                continue;
            }

            //Number of characters by which the packet would exceed the pack size
            int len = temp.length() - m_packSize;

            //The overflow covers the whole request, so the request starts a new packet.
            if(len >= str.length()) {
                temp = stringBuffer.toString();
                packs.add(temp);

                stringBuffer.setLength(0);
                stringBuffer.append("\u001c");
                stringBuffer.append(str);
                continue;
            }

            //Split the request so the first part fills the remaining room
            String part1 = str.substring(0,str.length() - len);
            String part2 = str.substring(str.length() - len);

            stringBuffer.append("\u001c");
            stringBuffer.append(part1);
            temp = stringBuffer.toString();

            packs.add(temp);

            stringBuffer.setLength(0);
            stringBuffer.append(part2);
        }
        packs.add(stringBuffer.toString());


        return packs;

    }

    private static BaseRequest requestPack(BaseRequest baseRequest) {
        Method pack = null;
        try {
            pack = baseRequest.getClass().getDeclaredMethod("pack");
            pack.setAccessible(true);//解除私有限定
            baseRequest = (BaseRequest) pack.invoke(baseRequest);
            return baseRequest;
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
