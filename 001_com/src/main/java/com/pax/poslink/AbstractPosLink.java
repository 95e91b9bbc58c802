package com.pax.poslink;

import com.pax.poslink.ProcessTransResult.ProcessTransResultCode;
import com.pax.poslink.entity.UploadResult;
import com.pax.poslink.internal.LibChecker;
import com.pax.poslink.internal.LogUploader;
import com.pax.poslink.internal.ProtocolInfo;
import com.pax.poslink.internal.ProtocolPacker;
import com.pax.poslink.internal.ProtocolParser;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.StateFlag;
import com.pax.poslink.internal.model.CommResponseJsonEntity;
import com.pax.poslink.internal.model.CommResponseJsonEntity.Response;
import com.pax.poslink.internal.util.GsonHolder;
import com.pax.poslink.internal.util.StringUtil;
import com.pax.poslink.proxy.POSListenerLauncher;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyFactory;
import com.pax.poslink.setting.POSLinkCommSettingListenerManager;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPosLink {
    enum ProcessType {
        UNKNOWN,
        PAYMENT,
        MANAGE,
        REPORT,
        BATCH,
        CUSTOMIZE_FORM,
        MULTIPLE,
        PAYLOAD
    }
    public interface ReportStatusListener{
        void onReportStatus(int status);
    }
    public final static String TIMEOUT_SET_ERROR = "TIMEOUT SET ERROR";
    public PaymentRequest PaymentRequest = null;
    public ManageRequest ManageRequest = null;
    public BatchRequest BatchRequest = null;
    public ReportRequest ReportRequest = null;
    public CustomFormRequest CustomFormRequest = null;
    public MultipleCommandsRequest MultipleCommandsRequest = null;
    public PayloadRequest PayloadRequest = null;
    public PaymentResponse PaymentResponse = null;
    public ManageResponse ManageResponse = null;
    public BatchResponse BatchResponse = null;
    public ReportResponse ReportResponse = null;
    public CustomFormResponse CustomFormResponse = null;
    public MultipleCommandsResponse MultipleCommandsResponse = null;
    public PayloadResponse PayloadResponse = null;
    public String appDataFolder = "";
    protected ProcessFactoryDefault processFactory;
    protected ProxyFactory proxyFactory;
    private ProcessBase processBase = null;
    protected boolean isCancel = false;
    private static String currentCom = "";
    private int timeOut = -1;
    private InetAddress serverAddress = null;
    private MTimer timer;
    protected ProcessType m_ProcessType = ProcessType.UNKNOWN;
    private ArrayList<String> requestList = new ArrayList<String>();
    protected String m_sResponse = "";
    protected ProcessTransResult m_transResult = new ProcessTransResult();
    protected CommSetting commsetting = null;
    private Proxy proxy;
    private ReportStatusListener reportStatusListener;
    protected static volatile boolean isProcessing = false;
    private ProtocolInfo protocolInfo;
    
    AbstractPosLink() {
        //do nothing.
    }
    
    AbstractPosLink(ProcessFactoryDefault processFactoryDefault, ProxyFactory proxyFactory){
        this.processFactory = processFactoryDefault;
        this.proxyFactory = proxyFactory;
    }

    public static String getCurrentCom(){
        return currentCom;
    }
    
    private void resetTransResult() {
        m_transResult.Code = ProcessTransResultCode.ERROR;
        m_transResult.Msg = "POSLINK UNKNOWN ERROR";
        m_transResult.Response = "";
        m_transResult.Responses.clear();
        if(requestList != null)
        	requestList.clear();
        m_sResponse = "";
        this.protocolInfo = null;
    }
    
    private void clearState() {
    	//nothing to clear.
    }
    
    private void resetResponses() {
        PaymentResponse = null;
        ManageResponse = null;
        BatchResponse = null;
        ReportResponse = null;
    }
    
    public static boolean isProcessing(){
    	return isProcessing;
    }
    
    private int packRequest() {
        int result = 0;
        if (PaymentRequest != null) {
            ArrayList<String> requestList = new ArrayList<String>();
            result = PaymentPacker.pack(PaymentRequest, requestList);
            AbstractPosLink.this.requestList = requestList;

            m_ProcessType = ProcessType.PAYMENT;
            if (result < 0) {
                
                String error = POSLinkCommon.p.get(result);
                LogStaticWrapper.getLog().e("Pack PaymentRequest error =" + error);
            }
        }else if(ManageRequest != null){
            ArrayList<String> requestList = new ArrayList<>();
            if (protocolInfo != null && protocolInfo.protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                result = ManagePacker.pack(ManageRequest, requestList, protocolInfo);
            } else {
                result = ManagePacker.pack(ManageRequest, requestList);
            }
            if (result == -996) {
                m_transResult.Msg = "READ ERROR";
            }
            AbstractPosLink.this.requestList = requestList;

            m_ProcessType = ProcessType.MANAGE;
            if (result < 0) {
                String error = POSLinkCommon.p.get(result);
                LogStaticWrapper.getLog().e("Pack ManageRequest error =" + error);
            }
        }else if(BatchRequest != null){
            ArrayList<String> requestList = new ArrayList<String>();
            result = BatchPacker.packBatch(BatchRequest,requestList);
            AbstractPosLink.this.requestList = requestList;

            m_ProcessType = ProcessType.BATCH;
            if (result < 0) {
                
                String error = POSLinkCommon.p.get(result);
                LogStaticWrapper.getLog().e("Pack BatchRequest error =" + error);
            }
            
        }else if(ReportRequest != null){
            ArrayList<String> requestList = new ArrayList<String>();
            result = ReportPacker.pack(ReportRequest,requestList);
            AbstractPosLink.this.requestList = requestList;

            m_ProcessType = ProcessType.REPORT;
            if (result < 0) {
                
                String error = POSLinkCommon.p.get(result);
                LogStaticWrapper.getLog().e("Pack ReportRequest error =" + error);
            }
        } else if (CustomFormRequest != null) {
            ArrayList<String> requestList = new ArrayList<>();
            result = CustomFormPacker.packCustomForm(CustomFormRequest, requestList);
            AbstractPosLink.this.requestList = requestList;

            m_ProcessType = ProcessType.CUSTOMIZE_FORM;
            if (result < 0) {
                String error = POSLinkCommon.p.get(result);
                LogStaticWrapper.getLog().e("Pack customizeFormRequest error =" + error);
            }
        } else if (MultipleCommandsRequest != null) {
            ArrayList<String> requestList = new ArrayList<>();
            result = MultipleCommandsPacker.packMultipleCommands(MultipleCommandsRequest, requestList);
            AbstractPosLink.this.requestList = requestList;

            m_ProcessType = ProcessType.MULTIPLE;
            if (result < 0) {
                String error = POSLinkCommon.p.get(result);
                LogStaticWrapper.getLog().e("Pack customizeFormRequest error =" + error);
            }
        }else if (PayloadRequest != null) {
            ArrayList<String> requestList = new ArrayList<>();
            result = BatchPacker2.pack(PayloadRequest, requestList);
            AbstractPosLink.this.requestList = requestList;

            m_ProcessType = ProcessType.PAYLOAD;
            if (result < 0) {
                String error = POSLinkCommon.p.get(result);
                LogStaticWrapper.getLog().e("Pack PayloadRequest error =" + error);
            }
        }else{
            m_ProcessType = ProcessType.UNKNOWN;
            result = -1002;
            m_transResult.Msg = "REQUESTNOTSET ERROR";
            LogStaticWrapper.getLog().e(m_transResult.Msg);
        }
        return result;
    }

    private void unpackPjResponse() {
        if (m_sResponse.length() == 0) {
            m_transResult.Msg = "POSLINK UNPACK ERROR";
            LogStaticWrapper.getLog().e(m_transResult.Msg);
            return;
        }
        String jsonTextData = m_sResponse;
        try {
            CommResponseJsonEntity entity = GsonHolder.getGson().fromJson(jsonTextData, CommResponseJsonEntity.class);

            List<Response> response = entity.getResponse();

            for (Response value : response) {
                final CommResponseJsonEntity.Properties properties = value.getProperties();

                String command = value.getCommand();
                if (!"UploadResourceFile".equals(command)) {
                    m_transResult.Code = ProcessTransResultCode.ERROR;
                    m_transResult.Msg = "POSLINK UNPACK ERROR";
                    LogStaticWrapper.getLog().e(m_transResult.Msg);
                    return;
                }

                String resultCode = properties.getResponseCode();
                String resultTxt = properties.getResponseMessage();

                String edcName = "EDCType(NULL)";
                ManageResponse = new ManageResponse();
                ManageResponse.ResultCode = resultCode;
                ManageResponse.ResultTxt = resultTxt;

                if (resultCode.compareTo("000000") == 0) {
                    LogStaticWrapper.getLog().v("Manage_" + command + "_" + edcName + " Success!");
                } else {
                    LogStaticWrapper.getLog().e("Manage_" + command + "_" + edcName + " Fail!,ResultTxt =" + ManageResponse.ResultTxt);
                }
                m_transResult.Code = ProcessTransResultCode.OK;
                m_transResult.Msg = resultTxt;
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
            m_transResult.Code = ProcessTransResultCode.ERROR;
            m_transResult.Msg = "POSLINK UNPACK ERROR";
            LogStaticWrapper.getLog().e(m_transResult.Msg);
        }
    }

    public static String getVersion() {
        return "V1.09.00";
    }
    
    public boolean SetCommSetting(CommSetting commSetting) {
        commsetting = commSetting;
        
        POSLinkCommSettingListenerManager.handle(commSetting);
        return true;
    }
    
    public CommSetting GetCommSetting() {
        return commsetting;
    }
    
    public void CancelTrans() {
        isCancel = true;
        if(processBase != null)
        	processBase.CancelTrans();
    }
    
    public int GetReportedStatus(){
    	if(processBase != null)
    		return processBase.GetReportedStatus();
    	else
    		return -1;
    }
    
    public void setReportStatusListener(ReportStatusListener listener) {
        this.reportStatusListener = listener;
    }
    
    public ProcessTransResult ProcessTrans() {
        LogStaticWrapper.getLog().v("ProcessTrans Start...");
        if(POSListenerLauncher.getInstance().isProxyProcessing()){
            m_transResult.Code = ProcessTransResultCode.ERROR;
            m_transResult.Msg = "POSLINK PROXY ERROR: POS BUSYING, PLEASE WAIT";
            LogStaticWrapper.getLog().v(m_transResult.Msg);
            LogStaticWrapper.getLog().v("ProcessTrans End...");
            return m_transResult;
        }
        
        try {
        	beforeProcessTrans();
        	isProcessing = true;
            timer = new MTimer();
            resetTransResult();
	        resetResponses();        
	        clearState();
	        if (commsetting == null) {
                m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return m_transResult;
            }
            try {
                timeOut = Integer.parseInt(commsetting.getTimeOut());
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);
                timeOut = -1;
            }
            LogStaticWrapper.getLog().v("SDK VERSION:V1.09.00_20210810; Timeout:" + timeOut);
            currentCom = commsetting.getType();
            processBase = processFactory.create(currentCom, commsetting);
            if (processBase == null) {
                m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return m_transResult;
            }
            if(!getProtocolType()){
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return m_transResult;
            }
            processBase.setReportedStatusListener(new ReportStatusListener() {
                @Override
                public void onReportStatus(int status) {
                    if(reportStatusListener != null){
                        reportStatusListener.onReportStatus(status);
                    }
                }
            });
            int ret = packRequest();
            if (ret < 0) {
                String error = POSLinkCommon.p.get(ret);
                m_transResult.Msg = String.format("%s: %s", "PACK ERROR ", error);
                LogStaticWrapper.getLog().e("packTrans error : " + m_transResult.Msg);
                return  m_transResult;
            }
            processBase.setTransResult(m_transResult);
            processBase.setRequestList(requestList);
            processBase.initTimer(timer,timeOut);
            if(isCancel){
                processBase.CancelTrans();
            }

            try {
                m_transResult = processBase.process();
                m_transResult = processBase.getTransResult();
                isCancel = false;
            } catch (Exception e) {
                isCancel = false;
                e.printStackTrace();
                Log.exceptionLog(e);

                m_transResult.Msg = "PROCESS ERROR";
                LogStaticWrapper.getLog().v(m_transResult.Msg);
            }

            // 响应报文
            ProcessTransResult result;
            m_sResponse = processBase.getResponse();
            if (m_sResponse.length() > 0) {
                if (protocolInfo != null && protocolInfo.protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    unpackPjResponse();
                } else {
                    unpackTrans();
                }
            }

            currentCom = "";
            result = m_transResult;
            return result;
        } finally {
        	if(processBase != null){
                processBase.purgeAndCancel(timer);
                try {
                    processBase.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.exceptionLog(e);
                }
            }
        	StateFlag.setEnabled(false);
        	isProcessing = false;
        	
        	LogStaticWrapper.getLog().d("AbstrackPosLink End:isProcessing="+isProcessing);
        	afterProcessTrans();
        	LogStaticWrapper.getLog().v("ProcessTrans End...");
        }
    }


    protected abstract void afterProcessTrans();

    protected abstract void beforeProcessTrans();

    public boolean getProtocolType() {
        if (processBase == null || ManageRequest == null) {
            return true;
        }
        // 仅特定交易类型需要查询协议信息
        int transType = ManageRequest.TransType;
        if (transType != 43 && transType != 9) {
            return true;
        }
        // 依赖库可用时才查询协议信息
        if (LibChecker.isGsonAvailable() && LibChecker.isOkioAvailable()) {
            ArrayList<String> list = new ArrayList<>();
            ProtocolPacker.pack(list);
            processBase.setRequestList(list);
            processBase.initTimer(timer,timeOut);
            try {
                ProcessTransResult result = processBase.process();
                String response = processBase.getResponse();
                if (result.Code == ProcessTransResultCode.OK && response.length() > 0) {
                    protocolInfo = ProtocolParser.parse(response);
                    try {
                        processBase.close();
                    } catch (IOException e) {
                        Log.exceptionLog(e);
                    }
                    processBase = processFactory.create(commsetting.getType(), commsetting, protocolInfo.protocolType);
                    processBase.setProtocolType(protocolInfo);
                    processBase.setLastPackageRecvTimeout(this.ManageRequest.TimeOut);
                } else {
                    protocolInfo = null;
                    m_transResult.Msg = result.Msg;
                    m_transResult.Code = result.Code;
                    return false;
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
                m_transResult.Msg = "PROCESS ERROR";
                return false;
            }
        }
        return true;
    }
    public ProcessTransResult ProcessTrans(String request) {
        List<String> list = new ArrayList<String>();
        list.add(request);
        return ProcessTrans(list);
    }
    
    public ProcessTransResult ProcessTrans(List<String> requestList) {
       LogStaticWrapper.getLog().v("ProcessTrans Start...");
       if(POSListenerLauncher.getInstance().isProxyProcessing()){
           m_transResult.Code = ProcessTransResultCode.ERROR;
           m_transResult.Msg = "POSLINK PROXY ERROR: POS BUSYING, PLEASE WAIT";
           LogStaticWrapper.getLog().v(m_transResult.Msg);
           LogStaticWrapper.getLog().v("ProcessTrans End...");
           return m_transResult;
       }

       try {
    	   beforeProcessTrans();
    	   isProcessing = true;
    	   timer = new MTimer();
           resetTransResult();
           resetResponses();
           clearState();
           if (commsetting == null) {
               m_transResult.Msg = "NO COMM SETTING";
               LogStaticWrapper.getLog().e(m_transResult.Msg);
               return m_transResult;
           }
           try {
               timeOut = Integer.parseInt(commsetting.getTimeOut());
           } catch (NumberFormatException e) {
               Log.exceptionLog(e);
               timeOut = -1;
           }
           LogStaticWrapper.getLog().v("SDK VERSION:V1.09.00_20210810; Timeout:" + timeOut);
           currentCom = commsetting.getType();
           AbstractPosLink.this.requestList.addAll(requestList);
           processBase = processFactory.create(currentCom, commsetting);
           if (processBase == null) {
               m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
               LogStaticWrapper.getLog().e(m_transResult.Msg);
               return m_transResult;
           }
           processBase.setReportedStatusListener(new ReportStatusListener() {
               @Override
               public void onReportStatus(int status) {
                   if(reportStatusListener != null){
                       reportStatusListener.onReportStatus(status);
                   }
               }
           });
           processBase.setTransResult(m_transResult);
           processBase.setRequestList(AbstractPosLink.this.requestList);
           processBase.initTimer(timer,timeOut);

           if(processBase instanceof ProcessWithCable){
               proxy = proxyFactory.create(commsetting);
               ((ProcessWithCable) processBase).setProxy(proxy);
           }

           if(isCancel){
               processBase.CancelTrans();
           }
           try {
               m_transResult = processBase.process();
               m_transResult = processBase.getTransResult();
               isCancel = false;
           } catch (Exception e) {
               isCancel = false;
               e.printStackTrace();
               Log.exceptionLog(e);

               m_transResult.Msg = "PROCESS ERROR";
               LogStaticWrapper.getLog().v(m_transResult.Msg);
           }

           // 响应报文
           ProcessTransResult result;
           if (processBase.getResponses().size() >= 1) {
               m_sResponse = processBase.getResponses().get(0);
           }

           if (m_sResponse.length() > 0) {
               m_transResult.Response = m_sResponse;
               m_transResult.Responses = processBase.getResponses();
               if ("SUCC".equals(m_transResult.Msg)) {
                   m_transResult.Code = ProcessTransResultCode.OK;
               }
           }
           currentCom = "";
           result = m_transResult;
           return result;
       }  finally {
       	if(processBase != null){
               processBase.purgeAndCancel(timer);
               try {
                   processBase.close();
               } catch (IOException e) {
                   e.printStackTrace();
                   Log.exceptionLog(e);
               }
           }
       	isProcessing = false;
       	LogStaticWrapper.getLog().d("AbstrackPosLink End:isProcessing="+isProcessing);
       	afterProcessTrans();
       	LogStaticWrapper.getLog().v("ProcessTrans End...");
       }
    }
    
    protected void unpackTrans() {
        if (m_sResponse.length() < 3) {
            m_transResult.Msg = "UNPACK DATA LEN <3";
            LogStaticWrapper.getLog().e(m_transResult.Msg);
            return;
        }
        
        String strReturnHead = m_sResponse.substring(0, 3);
        if(!filterResponse(strReturnHead)){
            return;
        }

        String split = "\u001c";

        String[] sFieldArray;
        if (m_sResponse.contains("\u0003")) {
            sFieldArray = m_sResponse.substring(0, m_sResponse.lastIndexOf("\u0003")).split(split);
        } else
            sFieldArray = m_sResponse.split(split);

        String sAA = sFieldArray[0];
        int transType = 0;
        if (sAA.length() < 3) {
            if (m_ProcessType != ProcessType.MULTIPLE) {
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return;
            }
        } else {
            String sTransType = sAA.substring(1, 3);

            try {
                transType = Integer.parseInt(sTransType);
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);

                PaymentResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return;
            }
        }

        int ret = 0;
        if (m_ProcessType == ProcessType.PAYMENT) {
            PaymentUnpacker paymentUnpacker = new PaymentUnpacker();
            if(PaymentRequest == null){
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "INVALID REQUEST";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return;
            }
            int tenderType  = PaymentRequest.TenderType;
    
            PaymentResponse = new PaymentResponse();
            ret = paymentUnpacker.unpack(transType, sFieldArray, PaymentResponse, tenderType);
            if (ret < 0) {
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e("unpack PaymentResponse Error =" + ret);
                return;
            }

            try {
                String transTypeStr = "TransType(NULL)";
                int index = PaymentRequest.TransType;
                if (index >= 0 && index < POSLinkCommon.l.length) transTypeStr = POSLinkCommon.l[index];

                String tenderTypeStr = "TenderType(NULL)";
                index = PaymentRequest.TenderType;
                if (index >= 0 && index < POSLinkCommon.f.length) tenderTypeStr = POSLinkCommon.f[index];

                if (PaymentResponse.ResultCode.compareTo("000000") == 0) {
                    LogStaticWrapper.getLog().v("Payment_" + tenderTypeStr + "_" + transTypeStr + " Success!");
                } else {
                    LogStaticWrapper.getLog().e("Payment_" + tenderTypeStr + "_" + transTypeStr + " Fail!,ResultTxt =" + PaymentResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }

        } else if (m_ProcessType == ProcessType.MANAGE) {
            ManageUnpacker manageUnpacker = new ManageUnpacker();
            ManageResponse = new ManageResponse();
            ret = manageUnpacker.unpack(transType, sFieldArray, ManageResponse, appDataFolder, ManageRequest.SigSavePath);
    
            if (ret < 0) {
                m_transResult.Code = ProcessTransResultCode.ERROR;;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                 ManageResponse = null;
                 LogStaticWrapper.getLog().e("unpack ManageResponse Error =" + ret);
                 return;
             }
            try {
                String tansType = "TransType(NULL)";
                int index = ManageRequest.TransType;
                if (index >= 1 && index <= POSLinkCommon.m.length)
                    tansType = POSLinkCommon.m[index - 1];
                String edcType = "EDCType(NULL)";
                index = ManageRequest.EDCType;
                if (index >= 0 && index < POSLinkCommon.g.length) edcType = POSLinkCommon.g[index];
                if (ManageResponse.ResultCode.compareTo("000000") == 0) {
                    LogStaticWrapper.getLog().v("Manage_" + tansType + "_" + edcType + " Success!");
                } else {
                    LogStaticWrapper.getLog().e("Manage_" + tansType + "_" + edcType + " Fail!,ResultTxt =" + ManageResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }

        } else if (m_ProcessType == ProcessType.BATCH) {
            BatchUnpacker batchUnpacker = new BatchUnpacker();
            BatchResponse = new BatchResponse();
            ret = batchUnpacker.unpack(transType, sFieldArray, BatchResponse);
    
            if (ret < 0) {
                BatchResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e("unpack BatchResponse Error =" + ret);
                return;
            }

            try {
                String tansType = "TransType(NULL)";
                int index = AbstractPosLink.this.BatchRequest.TransType;
                if (index >= 1 && index <= POSLinkCommon.n.length) tansType = POSLinkCommon.n[index - 1];
                String edcType = "EDCType(NULL)";
                index = AbstractPosLink.this.BatchRequest.EDCType;
                if (index >= 0 && index < POSLinkCommon.f.length) edcType = POSLinkCommon.f[index];
                if (BatchResponse.ResultCode.compareTo("000000") == 0) {
                    LogStaticWrapper.getLog().v("Batch_" + tansType + "_" + edcType + " Success!");
                } else {
                    LogStaticWrapper.getLog().e("Batch_" + tansType + "_" + edcType + " Fail!,ResultTxt =" + BatchResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }

        } else if (m_ProcessType == ProcessType.REPORT) {
            ReportUnpacker reportUnpacker = new ReportUnpacker();
            if(ReportRequest == null){
                m_transResult.Msg = "INVALID REQUEST";
                m_transResult.Code = ProcessTransResultCode.ERROR;;
                ReportResponse = null;
                LogStaticWrapper.getLog().e("Invalid ptr of REPORT REQUEST");
                return;
            }

            ReportResponse = new ReportResponse();
            ret = reportUnpacker.unpack(transType,sFieldArray,ReportResponse,ReportRequest.EDCType);
    
            if (ret < 0) {
                ReportResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e("unpack ReportResponse Error =" + ret);
                return;
            }

            try {
                String tansType = "TransType(NULL)";
                int index = ReportRequest.TransType;
                if (index >= 1 && index <= POSLinkCommon.o.length) tansType = POSLinkCommon.o[index - 1];
                String edcType = "EDCType(NULL)";
                index = ReportRequest.EDCType;
                if (index >= 0 && index < POSLinkCommon.g.length) edcType = POSLinkCommon.g[index];
                String cardType = "CardType(NULL)";
                index = ReportRequest.CardType;
                if (index >= 1 && index <= POSLinkCommon.j.length) cardType = POSLinkCommon.j[index - 1];
                String payType = "PaymentType(NULL)";
                index = ReportRequest.PaymentType;
                if (index >= 1 && index <= POSLinkCommon.l.length) payType = POSLinkCommon.l[index];
                if (ReportResponse.ResultCode.compareTo("000000") == 0) {
                    LogStaticWrapper.getLog().v("Report_" + tansType + "_" + edcType + "_" + cardType + "_" + payType + " Success!");
                } else {
                    LogStaticWrapper.getLog().e("Report_" + tansType + "_" + edcType + "_" + cardType + "_" + payType + " Fail!,ResultTxt =" + ReportResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        } else if (m_ProcessType == ProcessType.CUSTOMIZE_FORM) {
            CustomFormResponseParser parser = new CustomFormResponseParser();
            if (CustomFormRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";
                m_transResult.Code = ProcessTransResultCode.ERROR;
                ReportResponse = null;
                LogStaticWrapper.getLog().v("Invalid CustomFormRequest");
                return;
            }

            CustomFormResponse = new CustomFormResponse();
            ret = parser.parseCustomForm(sAA, sFieldArray, CustomFormResponse);
            if (ret < 0) {
                CustomFormResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().v("unpack CustomFormManage Error =" + ret);
                return;
            }
            if ("000000".equals(CustomFormResponse.ResultCode)) {
                LogStaticWrapper.getLog().v("CustomFormManage Success");
            } else {
                LogStaticWrapper.getLog().v("CustomFormManage Fail, ResultTxt=" + CustomFormResponse.ResultTxt);
            }
        } else if (m_ProcessType == ProcessType.MULTIPLE) {
            MultipleCommandsResponseParser parser = new MultipleCommandsResponseParser();
            if (MultipleCommandsRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";
                m_transResult.Code = ProcessTransResultCode.ERROR;
                ReportResponse = null;
                LogStaticWrapper.getLog().v("Invalid MultipleCommandsRequest");
                return;
            }

            MultipleCommandsResponse = new MultipleCommandsResponse();
            ret = parser.parseResponses(sFieldArray, MultipleCommandsResponse, MultipleCommandsRequest, appDataFolder);
            if (ret < 0) {
                CustomFormResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().v("unpack MultipleCommands Error =" + ret);
                return;
            }
            if ("000000".equals(MultipleCommandsResponse.ResultCode)) {
                LogStaticWrapper.getLog().v("MultipleCommands Success");
            } else {
                LogStaticWrapper.getLog().v("MultipleCommands Fail, ResultCode=" + MultipleCommandsResponse.ResultCode);
            }
        } else if (m_ProcessType == ProcessType.PAYLOAD) {
            ResponseParser parser = new ResponseParser();
            PayloadResponse = new PayloadResponse();
            ret = parser.parseResponse(transType, sFieldArray, PayloadResponse);

            if (ret < 0) {
                PayloadResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e("unpack PayloadResponse Error =" + ret);
                return;
            }

            try {
                if (PayloadResponse.ResultCode.compareTo("000000") == 0) {
                    LogStaticWrapper.getLog().v("Payload Success!");
                } else {
                    LogStaticWrapper.getLog().e("Batch Fail!,ResultTxt =" + PayloadResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        } else {
            m_transResult.Code = ProcessTransResultCode.ERROR;
            m_transResult.Msg = "INVALID PROCESS TYPE";
            LogStaticWrapper.getLog().e(m_transResult.Msg);
            return;
        }
       
        m_transResult.Code = ProcessTransResultCode.OK;
        m_transResult.Msg = "SUCC";
    }
    
    protected boolean filterResponse(String strReturnHead) {
        if((strReturnHead.equals("P00"))){
            proxy = proxyFactory.create(commsetting);
            if(proxy != null){
                m_sResponse = proxy.proxyProcess(m_sResponse);
                if(m_sResponse.equals("HOST_CONNECT_ERROR")
                        ||m_sResponse.equals("POS_CONNECT_ERROR")){
                    m_transResult.Code = ProcessTransResultCode.ERROR;
                    m_transResult.Msg = "POSLINK PROXY ERROR: PROXY " + m_sResponse;
                    return false;
                }else{
                    m_sResponse = m_sResponse.substring(2, m_sResponse.length() - 2);
                }
            }
        }
        return true;
    }
    public UploadResult uploadLog(String[] filename) {
        UploadResult details = new UploadResult();

        String request = LogUploader.lrcTerminator();
        ProcessTransResult result = ProcessTrans(request);
        if (result.Code != ProcessTransResultCode.OK) {
            LogStaticWrapper.getLog().e(m_transResult.Msg);
            return details;
        }
        String response = result.Response;
        if (response.contains("\u0003")) {
            response = response.substring(0, response.indexOf("\u0003"));
        }
        String[] responses = response.split("\u001c", -1);
        if (responses.length < 7) {
            LogStaticWrapper.getLog().e("POSLINK UNPACK ERROR");
            return details;
        }
        String respCode = responses[3];
        String respMsg = responses[4];
        if (!"000000".equals(respCode)) {
            LogStaticWrapper.getLog().e(respMsg);
            return details;
        }
        String url = responses[5];
        String status = responses[6];
        LogStaticWrapper.getLog().v("Terminal Upload Status: " + status);
        details.terminalUploadErrorCode = status;
        if (StringUtil.isBlank(url)) {
            return details;
        }
        int ret = LogUploader.uploadLogs(url, filename, details);
        LogStaticWrapper.getLog().v("POSLink Upload Status: " + ret);
        details.posLinkUploadErrorCode = String.valueOf(ret);
        if (ret != 0 || !"0".equals(status)) {
            return details;
        }
        details.isSuccessful = true;
        return details;
    }

    public String getServerIP(String serverName) {
        try {
            serverAddress = InetAddress.getByName(serverName);
        } catch (UnknownHostException e) {
            Log.exceptionLog(e);
            return null;
        }
        return serverAddress.getHostAddress();
    }
}
