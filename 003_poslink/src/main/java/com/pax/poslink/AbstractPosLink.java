package com.pax.poslink;

import com.google.gson.Gson;
import com.pax.poslink.entity.UploadResult;
import com.pax.poslink.internal.FullIntegrationHelper;
import com.pax.poslink.internal.LibLoadHelper;
import com.pax.poslink.internal.PaxStringUtil;
import com.pax.poslink.internal.ProtocolConfig;
import com.pax.poslink.internal.ProtocolInitPacker;
import com.pax.poslink.internal.ProtocolInitUnpacker;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.UploadFTPHelper;
import com.pax.poslink.internal.model.CommResponseJsonEntity;
import com.pax.poslink.internal.util.PoslinkGson;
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

public abstract class AbstractPosLink
{
    protected ProcessFactoryDefault processFactory;
    protected ProxyFactory proxyFactory;

    public final static String TIMEOUT_SET_ERROR = "TIMEOUT SET ERROR";
    private ProcessBase process=null;

    private static String m_currentCommType = "";
    public static String getCurrentCom() {return m_currentCommType;}

    AbstractPosLink()
    {
    }

    AbstractPosLink(ProcessFactoryDefault processFactory, ProxyFactory proxyFactory) {
        this.processFactory = processFactory;
        this.proxyFactory = proxyFactory;
    }

    public PaymentRequest PaymentRequest = null;
    public ManageRequest ManageRequest = null;
    public BatchRequest BatchRequest = null;
    public ReportRequest ReportRequest = null;
    public CustomFormRequest CustomFormRequest = null;
    public MultipleCommandsRequest MultipleCommandsRequest = null;

    public PaymentResponse PaymentResponse = null;
    public ManageResponse ManageResponse = null;
    public BatchResponse BatchResponse = null;
    public ReportResponse ReportResponse = null;
    public CustomFormResponse CustomFormResponse = null;
    public MultipleCommandsResponse MultipleCommandsResponse = null;

    public String appDataFolder = "";

    protected boolean isCancel = false;

    private int timeOut = -1;

    private InetAddress myServer = null;

    private MTimer timer;

    protected processType m_ProcessType = processType.UNKNOWN;

    private ArrayList<String> m_sRequest = new ArrayList<>();
    protected String m_sResponse = "";
    protected ProcessTransResult m_transResult = new ProcessTransResult();

    protected CommSetting commsetting = null;


    private void initTrans() {
        m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;      //置为初始状态之前预设失败值
        m_transResult.Msg = "POSLINK UNKNOWN ERROR";
        m_transResult.Response = "";
        m_transResult.Responses.clear();
        if (m_sRequest != null) {
            m_sRequest.clear();
        }
        m_sResponse = "";
        protocolConfig = null;
    }

    private void initLog() {
    }

    /**
     * clear response data first.
     */
    private void initResponse() {
        PaymentResponse = null;
        ManageResponse = null;
        BatchResponse = null;
        ReportResponse = null;
    }

    public void CancelTrans() {
        isCancel = true;
        if (process != null) {
            process.CancelTrans();
        }
    }

    public int GetReportedStatus() {
        if (process != null) {
            return process.GetReportedStatus();
        }
        return -1;
    }

    protected static volatile boolean isProcessing = false;

    public ProcessTransResult ProcessTrans()
    {
        LogStaticWrapper.getLog().v("ProcessTrans Start...");
        if (POSListenerLauncher.getInstance().isProxyProcessing()) {
            m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            m_transResult.Msg = "POSLINK PROXY ERROR: POS BUSYING, PLEASE WAIT";
            LogStaticWrapper.getLog().v(m_transResult.Msg);
            LogStaticWrapper.getLog().v("ProcessTrans End...");
            return m_transResult;
        }
        try {
            beforeProcessTrans();
            isProcessing = true;
            timer = new MTimer();

            int iRet=-1;
            initTrans();
            initResponse();
            initLog();

            if(commsetting==null){
                m_transResult.Msg= "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            String sttimeout = commsetting.getTimeOut();
            try{
                timeOut = Integer.parseInt(sttimeout);
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);
                timeOut = -1; // 空白、非数字时超时置为-1
            }

            // 输出version
            LogStaticWrapper.getLog().v("SDK VERSION:V1.07.00_20210409; Timeout:"+timeOut);


            String commType = commsetting.getType(); //TCP、USB、RS232
            m_currentCommType = commType;
            process = processFactory.create(commType, commsetting);

            if (process == null) {
                m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            // 协议校验初始化交易
            if (!getProtocolType()) {
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            iRet = packTrans();  //pack trans for different processtype
            if (iRet < 0) {
                String msg = POSLinkCommon.PACK_ERROR_MESSAGE.get(iRet);

                m_transResult.Msg = String.format("%s: %s", "PACK ERROR ", msg);
                LogStaticWrapper.getLog().e("packTrans error : " + m_transResult.Msg);
                return m_transResult;
            }
            else {
                    process.setTransResult(m_transResult);
                    process.setRequestList(m_sRequest);
                    process.initTimer(timer, timeOut);
                    if (isCancel) {
                        process.CancelTrans();
                    }

            }

            // process 与传输数据与响应数据
            try {
                m_transResult = process.process();
                m_transResult = process.getTransResult();
                isCancel = false;
            } catch (Exception e) {
                isCancel = false;
                e.printStackTrace();
                Log.exceptionLog(e);
                m_transResult.Msg = "PROCESS ERROR";
                LogStaticWrapper.getLog().v(m_transResult.Msg);
            }

            m_sResponse = process.getResponse();

            if (m_sResponse.length() > 0) {
                if (protocolConfig != null && protocolConfig.protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    unpackPJTrans();
                }
                else {
                    unpackTrans();
                }
            }
            m_currentCommType = "";
            return m_transResult;
        } finally {
            if (process != null) {
                process.purgeAndCancel(timer);
                try {
                    process.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.exceptionLog(e);
                }
            }
            FullIntegrationHelper.setFullIntegrationCmd(false);
            isProcessing = false;
            LogStaticWrapper.getLog().d("AbstrackPosLink End:isProcessing=" + isProcessing);
            afterProcessTrans();
            LogStaticWrapper.getLog().v("ProcessTrans End...");
        }
	}

    // 获取协议初始化交易函数，TransType为43或9时执行
    public boolean getProtocolType() {
        if (process != null &&
                (ManageRequest != null) &&
                (ManageRequest.TransType == 43 || ManageRequest.TransType == 9)) {
            if (!LibLoadHelper.loadGsonLib() || !LibLoadHelper.loadOkHttpLib()) {

                return true;
            }

            // 生成请求数据
            ArrayList<String> requests = new ArrayList<>();
            ProtocolInitPacker.pack(requests);
            process.setRequestList(requests);
            process.initTimer(timer, timeOut);

            try {
                ProcessTransResult result = process.process();

                String response = process.getResponse();
                if (result.Code != ProcessTransResult.ProcessTransResultCode.OK ||
                        response.length() <= 0) {
                    protocolConfig = null;
                    m_transResult.Msg = result.Msg;
                    m_transResult.Code = result.Code;
                    return false;
                }

                // unpack协议。
                protocolConfig = ProtocolInitUnpacker.unpack(response);
                try {
                    process.close();
                } catch (IOException e) {
                    Log.exceptionLog(e);
                }

                // 重置Process对象。
                process = processFactory.create(commsetting.getType(), commsetting, protocolConfig.protocolType);
                process.setProtocolType(protocolConfig);
                process.setLastPackageRecvTimeout(ManageRequest.TimeOut);
            } catch (Exception e) {
                Log.exceptionLog(e);
                m_transResult.Msg = "PROCESS ERROR";
                return false;
            }
        }
        return true;
    }


    public ProcessTransResult ProcessTrans(String request)
    {
        List<String> requests = new ArrayList<>();
        requests.add(request);

        return ProcessTrans(requests);
	}

    /**
     *
     * @param requests 预留分包数据
     */
    public ProcessTransResult ProcessTrans(List<String> requests) {

        LogStaticWrapper.getLog().v("ProcessTrans Start...");
        if (POSListenerLauncher.getInstance().isProxyProcessing()) {
            m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            m_transResult.Msg = "POSLINK PROXY ERROR: POS BUSYING, PLEASE WAIT";
            LogStaticWrapper.getLog().v(m_transResult.Msg);
            LogStaticWrapper.getLog().v("ProcessTrans End...");
            return m_transResult;
        }

        try {
            beforeProcessTrans();
            isProcessing = true;
            timer = new MTimer();
            initTrans();
            initResponse();
            initLog();

            if (commsetting == null) {
                m_transResult.Msg = "NO COMM SETTING";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            String sttimeout = commsetting.getTimeOut();
            try {
                timeOut = Integer.parseInt(sttimeout);
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);
                timeOut = -1; // 空白、非数字时超时置为-1
            }

            LogStaticWrapper.getLog().v("SDK VERSION:V1.07.00_20210409; Timeout:" + timeOut);

            String commType = commsetting.getType(); //TCP、USB、RS232
            m_currentCommType = commType;
            m_sRequest.addAll(requests);
            process = processFactory.create(commType, commsetting);

            if (process == null) {
                m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return m_transResult;
            }


            process.setTransResult(m_transResult);
            process.setRequestList(m_sRequest);
            process.initTimer(timer, timeOut);


            // 有线连接设置代理
            if (process instanceof ProcessWithCable) {
                proxy = proxyFactory.create(commsetting);
                ((ProcessWithCable) process).setProxy(proxy);
            }

            if (isCancel) {
                process.CancelTrans();
            }

            // process 与传输数据与响应数据
            try {
                m_transResult = process.process();
                m_transResult = process.getTransResult();
                isCancel = false;
            } catch (Exception e) {
                isCancel = false;
                e.printStackTrace();
                Log.exceptionLog(e);
                m_transResult.Msg = "PROCESS ERROR";
                LogStaticWrapper.getLog().v(m_transResult.Msg);
            }

            if (process.getResponses().size() >= 1) {
                m_sResponse = process.getResponses().get(0);
            }


            if (m_sResponse.length() > 0) {
                m_transResult.Response = m_sResponse;
                m_transResult.Responses = process.getResponses();

                if ("SUCC".equals(m_transResult.Msg)) {
                    m_transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
                }
            }
            m_currentCommType = "";
            return m_transResult;


        } finally {
            if (process != null) {
                process.purgeAndCancel(timer);
                try {
                    process.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.exceptionLog(e);
                }
            }
            isProcessing = false;
            LogStaticWrapper.getLog().d("AbstrackPosLink End:isProcessing=" + isProcessing);
            afterProcessTrans();
            LogStaticWrapper.getLog().v("ProcessTrans End...");
        }
	}

    public static boolean isProcessing() {
        return isProcessing;
    }

    enum processType {
        UNKNOWN,
        PAYMENT,
        MANAGE,
        REPORT,
        BATCH,
        CUSTOMIZE_FORM,
        MULTIPLE
    }

    public static String getVersion() {
        return "V1.07.00";
    }

    protected abstract void afterProcessTrans();

    protected abstract void beforeProcessTrans();


    private int packTrans() {
        int iRet = 0;

        if (PaymentRequest != null) {
            ArrayList<String> sRequest = new ArrayList<>();

            iRet = PaymentPacker.pack(PaymentRequest, sRequest);

            m_sRequest = sRequest;

            m_ProcessType = processType.PAYMENT;

            if (iRet < 0) {
                String msg = POSLinkCommon.PACK_ERROR_MESSAGE.get(iRet);
                LogStaticWrapper.getLog().e("Pack PaymentRequest error =" + msg);
            }
            return iRet;
        } else if (ManageRequest != null) {
            ArrayList<String> sRequest = new ArrayList<>();

            if (protocolConfig != null && protocolConfig.protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                iRet = ManagePacker.packWithProtocol(ManageRequest, sRequest, protocolConfig);
            }
            else {
                iRet = ManagePacker.pack(ManageRequest, sRequest);
            }

            if (iRet == -996) {
                m_transResult.Msg = "READ ERROR";
            }

            m_sRequest = sRequest;

            m_ProcessType = processType.MANAGE;

            if (iRet < 0) {
                String msg = POSLinkCommon.PACK_ERROR_MESSAGE.get(iRet);
                LogStaticWrapper.getLog().e("Pack ManageRequest error =" + msg);
            }
            return iRet;
        } else if (BatchRequest != null) {
            ArrayList<String> sRequest = new ArrayList<>();

            iRet = BatchPacker.pack(BatchRequest, sRequest);

            m_sRequest = sRequest;

            m_ProcessType = processType.BATCH;

            if (iRet < 0) {
                String msg = POSLinkCommon.PACK_ERROR_MESSAGE.get(iRet);
                LogStaticWrapper.getLog().e("Pack BatchRequest error =" + msg);
            }
            return iRet;
        } else if (ReportRequest != null) {
            ArrayList<String> sRequest = new ArrayList<>();
            iRet = ReportPacker.pack(ReportRequest, sRequest);

            m_sRequest = sRequest;

            m_ProcessType = processType.REPORT;

            if (iRet < 0) {
                String msg = POSLinkCommon.PACK_ERROR_MESSAGE.get(iRet);
                LogStaticWrapper.getLog().e("Pack ReportRequest error =" + msg);
            }
            return iRet;
        } else if (CustomFormRequest != null) {
            ArrayList<String> sRequest = new ArrayList<>();
            iRet = CustomizeFormPacker.pack(CustomFormRequest, sRequest);

            m_sRequest = sRequest;

            m_ProcessType = processType.CUSTOMIZE_FORM;

            if (iRet < 0) {
                String msg = POSLinkCommon.PACK_ERROR_MESSAGE.get(iRet);
                LogStaticWrapper.getLog().e("Pack customizeFormRequest error =" + msg);
            }
            return iRet;
        } else if (MultipleCommandsRequest != null) {
            ArrayList<String> sRequest = new ArrayList<>();
            iRet = MultiplePacker.pack(MultipleCommandsRequest, sRequest);

            m_sRequest = sRequest;

            m_ProcessType = processType.MULTIPLE;

            if (iRet < 0) {
                String msg = POSLinkCommon.PACK_ERROR_MESSAGE.get(iRet);
                LogStaticWrapper.getLog().e("Pack customizeFormRequest error =" + msg);
            }
            return iRet;
        } else {
            m_ProcessType = processType.UNKNOWN;
            m_transResult.Msg = "REQUESTNOTSET ERROR";
            LogStaticWrapper.getLog().e(m_transResult.Msg);

            return -1002;
        }
    }

    /**
     * convert m_sResponse to class form
     */
    protected void unpackTrans() {
        int iRet = 0;
        int iCommand = 0;

        if (m_sResponse.length() < 3) {
            m_transResult.Msg = "UNPACK DATA LEN <3";
            LogStaticWrapper.getLog().e(m_transResult.Msg);
            return;
        }
        String tranType = "";
        tranType = m_sResponse.substring(0, 3);

        if (!filterResponse(tranType)) {
            return;
        }
        String[] items;
        String sep = "\u001C";

        if (m_sResponse.contains("\u0003")) {

            items = m_sResponse.substring(0, m_sResponse.lastIndexOf("\u0003")).split(sep);


        } else {
            items = m_sResponse.split(sep);
        }
        String command = items[0];
        if (command.length() < 3) {
            if (m_ProcessType == processType.MULTIPLE) { // 多交易解析
            } // 预留其他分支处理
            else {
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return;
            }
        } else {
            String commandNum = command.substring(1, 3);

            try {
                iCommand = Integer.parseInt(commandNum);
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return;
            }
        }
        //运行至此 iCommand解析完毕

        if (m_ProcessType == processType.PAYMENT) {
            PaymentUnpacker pay = new PaymentUnpacker();

            if (PaymentRequest == null) {
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "INVALID REQUEST";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return;
            }

            PaymentResponse = new PaymentResponse();

            iRet = pay.unpack(iCommand, items, PaymentResponse, PaymentRequest.TenderType);

            if (iRet < 0) {
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e("unpack PaymentResponse Error =" + iRet);
                return;
            }

            try {
                String transStr;
                if (PaymentRequest.TransType >= 0 && PaymentRequest.TransType < POSLinkCommon.slTrans.length) {
                    transStr = POSLinkCommon.slTrans[PaymentRequest.TransType];
                } else {
                    transStr = "TransType(NULL)";
                }

                String tendersStr;
                if (PaymentRequest.TenderType >= 0 && PaymentRequest.TenderType < POSLinkCommon.slTrend.length) {
                    tendersStr = POSLinkCommon.slTrend[PaymentRequest.TenderType];
                } else {
                    tendersStr = "TenderType(NULL)";
                }

                if (PaymentResponse.ResultCode.compareTo("000000") == 0) {
                    LogStaticWrapper.getLog().v("Payment_" + tendersStr + "_" + transStr + " Success!");
                } else {
                    LogStaticWrapper.getLog().e("Payment_" + tendersStr + "_" + transStr + " Fail!,ResultTxt =" + PaymentResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        }

        else if (m_ProcessType == processType.MANAGE) {
            ManageUnpacker manage = new ManageUnpacker();

            ManageResponse = new ManageResponse();

            iRet = manage.unpack(iCommand, items, ManageResponse, appDataFolder, ManageRequest.SigSavePath);

            if (iRet < 0) {
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                ManageResponse = null;
                LogStaticWrapper.getLog().e("unpack ManageResponse Error =" + iRet);
                return;
            }

            try {
                String transStr;

                if (ManageRequest.TransType >= 1 && ManageRequest.TransType <= POSLinkCommon.slManageTrans.length) {
                    transStr = POSLinkCommon.slManageTrans[ManageRequest.TransType - 1];
                } else {
                    transStr = "TransType(NULL)";
                }

                String edcStr;
                if (ManageRequest.EDCType >= 0 && ManageRequest.EDCType < POSLinkCommon.slTrend_x.length) {
                    edcStr = POSLinkCommon.slTrend_x[ManageRequest.EDCType];
                } else {
                    edcStr = "EDCType(NULL)";
                }

                if (ManageResponse.ResultCode.compareTo("000000") == 0) {
                    LogStaticWrapper.getLog().v("Manage_" + transStr + "_" + edcStr + " Success!");
                } else {
                    LogStaticWrapper.getLog().e("Manage_" + transStr + "_" + edcStr + " Fail!,ResultTxt =" + ManageResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        }

        else if (m_ProcessType == processType.BATCH) {
            BatchUnpacker batch = new BatchUnpacker();

            BatchResponse = new BatchResponse();

            iRet = batch.unpack(iCommand, items, BatchResponse);

            if (iRet < 0) {
                BatchResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e("unpack BatchResponse Error =" + iRet);
                return;
            }

            try {
                String transStr;

                if (BatchRequest.TransType >= 1 && BatchRequest.TransType <= POSLinkCommon.slBatchTrans.length) {
                    transStr = POSLinkCommon.slBatchTrans[BatchRequest.TransType - 1];
                } else {
                    transStr = "TransType(NULL)";
                }

                String edcStr;
                if (BatchRequest.EDCType >= 0 && BatchRequest.EDCType < POSLinkCommon.slTrend.length) {
                    edcStr = POSLinkCommon.slTrend[BatchRequest.EDCType];
                } else {
                    edcStr = "EDCType(NULL)";
                }

                if (BatchResponse.ResultCode.compareTo("000000") == 0) {
                    LogStaticWrapper.getLog().v("Batch_" + transStr + "_" + edcStr + " Success!");
                } else {
                    LogStaticWrapper.getLog().e("Batch_" + transStr + "_" + edcStr + " Fail!,ResultTxt =" + BatchResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        }

        else if (m_ProcessType == processType.REPORT) {
            ReportUnpacker report = new ReportUnpacker();
            if (ReportRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";

                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                ReportResponse = null;
                LogStaticWrapper.getLog().e("Invalid ptr of REPORT REQUEST");
                return;
            }

            ReportResponse = new ReportResponse();

            iRet = report.unpack(iCommand, items, ReportResponse, ReportRequest.EDCType);

            if (iRet < 0) {
                ReportResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e("unpack ReportResponse Error =" + iRet);
                return;
            }

            try {
                String transStr;

                if (ReportRequest.TransType >= 1 && ReportRequest.TransType <= POSLinkCommon.slReportTrans.length) {
                    transStr = POSLinkCommon.slReportTrans[ReportRequest.TransType - 1];
                } else {
                    transStr = "TransType(NULL)";
                }

                String edcStr;
                if (ReportRequest.EDCType >= 0 && ReportRequest.EDCType < POSLinkCommon.slTrend_x.length) {
                    edcStr = POSLinkCommon.slTrend_x[ReportRequest.EDCType];
                } else {
                    edcStr = "EDCType(NULL)";
                }

                String cardStr;
                if (ReportRequest.CardType >= 1 && ReportRequest.CardType <= POSLinkCommon.slCardType.length) {
                    cardStr = POSLinkCommon.slCardType[ReportRequest.CardType - 1];
                } else {
                    cardStr = "CardType(NULL)";
                }

                String paymentStr;
                if (ReportRequest.PaymentType >= 1 && ReportRequest.PaymentType <= POSLinkCommon.slTrans.length) {
                    paymentStr = POSLinkCommon.slTrans[ReportRequest.PaymentType];
                } else {
                    paymentStr = "PaymentType(NULL)";
                }

                if (ReportResponse.ResultCode.compareTo("000000") == 0) {
                    LogStaticWrapper.getLog().v("Report_" + transStr + "_" + edcStr + "_" + cardStr + "_" + paymentStr + " Success!");
                } else {
                    LogStaticWrapper.getLog().e("Report_" + transStr + "_" + edcStr + "_" + cardStr + "_" + paymentStr + " Fail!,ResultTxt =" + ReportResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        }
        else if (m_ProcessType == processType.CUSTOMIZE_FORM) {
            CustomizeFormUnpacker unPacker = new CustomizeFormUnpacker();
            if (CustomFormRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";

                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                ReportResponse = null;
                LogStaticWrapper.getLog().v("Invalid CustomFormRequest");
                return;
            }

            CustomFormResponse = new CustomFormResponse();

            iRet = unPacker.unpack(command, items, CustomFormResponse);

            if (iRet < 0) {
                CustomFormResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().v("unpack CustomFormManage Error =" + iRet);
                return;
            }

            if ("000000".equals(CustomFormResponse.ResultCode)) {
                LogStaticWrapper.getLog().v("CustomFormManage Success");
            } else {
                LogStaticWrapper.getLog().v("CustomFormManage Fail, ResultTxt=" + CustomFormResponse.ResultTxt);
            }
        }
        else if (m_ProcessType == processType.MULTIPLE) {
            MultipleUnpacker unPacker = new MultipleUnpacker();
            if (MultipleCommandsRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";

                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                ReportResponse = null;
                LogStaticWrapper.getLog().v("Invalid MultipleCommandsRequest");
                return;
            }

            MultipleCommandsResponse = new MultipleCommandsResponse();

            iRet = unPacker.unpack(items, MultipleCommandsResponse, MultipleCommandsRequest, appDataFolder);

            if (iRet < 0) {
                MultipleCommandsResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().v("unpack MultipleCommands Error =" + iRet);
                return;
            }

            if ("000000".equals(MultipleCommandsResponse.ResultCode)) {
                LogStaticWrapper.getLog().v("MultipleCommands Success");
            } else {
                LogStaticWrapper.getLog().v("MultipleCommands Fail, ResultCode=" + MultipleCommandsResponse.ResultCode);
            }
        }

        else {
            m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            m_transResult.Msg = "INVALID PROCESS TYPE";
            LogStaticWrapper.getLog().e(m_transResult.Msg);
            return;
        }

        m_transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        m_transResult.Msg = "SUCC";
    }

    /**
     * 协议响应数据解析
     */
    private void unpackPJTrans() {
        if (m_sResponse.length() == 0) {
            m_transResult.Msg = "POSLINK UNPACK ERROR";
            LogStaticWrapper.getLog().e(m_transResult.Msg);
            return;
        }

        String responseJson = m_sResponse;

        try {
            Gson gson = PoslinkGson.getGson();
            CommResponseJsonEntity commResponseJsonEntity = gson.fromJson(responseJson, CommResponseJsonEntity.class);

            List<CommResponseJsonEntity.Response> responses = commResponseJsonEntity.getResponse();

            for (CommResponseJsonEntity.Response response : responses) {
                CommResponseJsonEntity.Properties properties = response.getProperties();
                String command = response.getCommand();

                if ("UploadResourceFile".equals(command)) {
                    String responseCode = properties.getResponseCode();
                    String responseMessage = properties.getResponseMessage();

                    ManageResponse = new ManageResponse();

                    ManageResponse.ResultCode = responseCode;
                    ManageResponse.ResultTxt = responseMessage;

                    String edcStr = "EDCType(NULL)";
                    if (ManageResponse.ResultCode.compareTo("000000") == 0) {
                        LogStaticWrapper.getLog().v("Manage_" + command + "_" + edcStr + " Success!");
                    } else {
                        LogStaticWrapper.getLog().e("Manage_" + command + "_" + edcStr + " Fail!,ResultTxt =" + ManageResponse.ResultTxt);
                    }

                    m_transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
                    m_transResult.Msg = responseMessage;
                    continue;
                }

                // 其他交易暂时不支持
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return;
            }

        } catch (Exception e) {
            Log.exceptionLog(e);
            m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            m_transResult.Msg = "POSLINK UNPACK ERROR";
            LogStaticWrapper.getLog().e(m_transResult.Msg);
        }
    }

    protected boolean filterResponse(String tranType) {
        if (tranType.equals("P00")) {
            proxy = proxyFactory.create(commsetting);
            if (proxy != null) {
                m_sResponse = proxy.proxyProcess(m_sResponse);

                if (m_sResponse.equals("HOST_CONNECT_ERROR") ||
                        m_sResponse.equals("POS_CONNECT_ERROR"))  {
                    m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    m_transResult.Msg = "POSLINK PROXY ERROR: PROXY " + m_sResponse;
                    return false;
                }

                m_sResponse = m_sResponse.substring(2, m_sResponse.length() - 2);
            }
        }
        return true;
    }

    public UploadResult uploadLog(String[] filePaths) {
        UploadResult upLoadResult = new UploadResult(); // 上传日志结果

        String request = UploadFTPHelper.packRequest();

        ProcessTransResult result = ProcessTrans(request);
        if (result.Code != ProcessTransResult.ProcessTransResultCode.OK) {
            LogStaticWrapper.getLog().e(m_transResult.Msg);
            return upLoadResult;
        }

        String response = result.Response;
        int etxIndex = response.indexOf("\u0003");
        if (etxIndex >= 0) {
            response = response.substring(0, etxIndex);
        }

        String[] responseItem = response.split("\u001c", -1); // 响应包按照FS解析，只需要获取解析结果、错误描述
        if (responseItem.length < 5) {
            LogStaticWrapper.getLog().e("POSLINK UNPACK ERROR");
            return upLoadResult;
        }
        String code = responseItem[3];
        String message = responseItem[4];

        if (!"000000".equals(code)) {
            LogStaticWrapper.getLog().e(message);
            return upLoadResult;
        }

        if (responseItem.length < 7) {
            LogStaticWrapper.getLog().e("POSLINK UNPACK ERROR");
            return upLoadResult;
        }
        String param = responseItem[5]; // 参数1
        String uploadStatus = responseItem[6]; // Terminal上传日志错误码

        LogStaticWrapper.getLog().v("Terminal Upload Status: " + uploadStatus);
        upLoadResult.terminalUploadErrorCode = uploadStatus;

        if (PaxStringUtil.isEmpty(param)) {
            return upLoadResult;
        }

        int ret = UploadFTPHelper.doUploadLog(param, filePaths, upLoadResult);

        LogStaticWrapper.getLog().v("POSLink Upload Status: " + ret);
        upLoadResult.posLinkUploadErrorCode = String.valueOf(ret);

        if (ret == 0 && "0".equals(uploadStatus)) {
            upLoadResult.isSuccessful = true;
        }

        return upLoadResult;
    }

    public String getServerIP(String host) {
        try {
            myServer = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            Log.exceptionLog(e);
            return null;
        }
        return myServer.getHostAddress();
    }

    public boolean SetCommSetting(CommSetting comm) {
        commsetting = comm;

        POSLinkCommSettingListenerManager.handle(comm); // 通知监听者设置参数

        return true;
    }

    public CommSetting GetCommSetting() {
        return commsetting;
    }

    private Proxy proxy;


    private ProtocolConfig protocolConfig;
}
