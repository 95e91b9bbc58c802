package com.pax.poslink;

import com.pax.poslink.ProcessTransResult.ProcessTransResultCode;
import com.pax.poslink.entity.UploadResult;
import com.pax.poslink.internal.LibraryAvailability;
import com.pax.poslink.internal.FileData;
import com.pax.poslink.internal.NumberUtils;
import com.pax.poslink.internal.ProcessState;
import com.pax.poslink.internal.ProtocolParser;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.RequestListBuilder;
import com.pax.poslink.internal.UploadLogRequests;
import com.pax.poslink.internal.json.JsonHolder;
import com.pax.poslink.internal.JsonResponse;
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
    public static final String TIMEOUT_SET_ERROR = "TIMEOUT SET ERROR";
    private static String currentCom = "";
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
    protected ProcessFactoryDefault processFactory;
    protected ProxyFactory proxyFactory;
    private ProcessBase processor = null;
    protected boolean isCancel = false;
    private int timeoutSeconds = -1;
    private InetAddress serverAddress = null;
    private MTimer transTimer;
    protected ProcessType m_ProcessType = ProcessType.UNKNOWN;
    private ArrayList<String> requestList = new ArrayList<>();
    protected String m_sResponse = "";
    protected ProcessTransResult m_transResult = new ProcessTransResult();
    protected CommSetting commsetting = null;
    protected static volatile boolean isProcessing = false;
    private Proxy proxy;
    private FileData protocolInfo;
    private ReportStatusListener statusListener;

    AbstractPosLink() {
    }

    AbstractPosLink(ProcessFactoryDefault processFactory, ProxyFactory proxyFactory) {
        this.processFactory = processFactory;
        this.proxyFactory = proxyFactory;
    }

    public static String getCurrentCom() {
        return currentCom;
    }

    //获得本类库的版本号
    public static String getVersion() {
        String v_Major = "V1";
        String v_Minor = "08";
        String v_Patch = "00";
        return v_Major + "." + v_Minor + "." + v_Patch;
    }

    public boolean SetCommSetting(CommSetting comm) {
        this.commsetting = comm;
        POSLinkCommSettingListenerManager.handle(comm);
        return true;
    }

    public CommSetting GetCommSetting() {
        return this.commsetting;
    }

    private void resetTransResult() {
        m_transResult.Code = ProcessTransResultCode.ERROR;
        m_transResult.Msg = "POSLINK UNKNOWN ERROR";
        m_transResult.Response = "";
        m_transResult.Responses.clear();

        if (requestList != null)
            requestList.clear();

        m_sResponse = "";
        protocolInfo = null;
    }

    private void resetPending() {
    }

    private void clearResponses() {
        PaymentResponse = null;
        ManageResponse = null;
        BatchResponse = null;
        ReportResponse = null;
    }

    /******************************************************************
     * 功能:取消交易
     *****************************************************************/
    public void CancelTrans() {
        isCancel = true;

        if (processor != null) {
            processor.CancelTrans();
        }
    }

    /******************************************************************
     * 功能:获取当前报的状态码
     *****************************************************************/
    public int GetReportedStatus() {
        if (processor != null) {
            return processor.GetReportedStatus();

        }

        return -1;
    }

    public void setReportStatusListener(ReportStatusListener listener) {
        statusListener = listener;
    }

    protected abstract void beforeProcessTrans();

    protected abstract void afterProcessTrans();

    /******************************************************************
     * 功能: 执行交易过程,有结果交易响应
     *****************************************************************/
    public ProcessTransResult ProcessTrans() {
        LogStaticWrapper.getLog().v("ProcessTrans Start...");

        if (POSListenerLauncher.getInstance().isProxyProcessing()) {
            m_transResult.Code = ProcessTransResultCode.ERROR;
            m_transResult.Msg = "POSLINK PROXY ERROR: POS BUSYING, PLEASE WAIT";
            LogStaticWrapper.getLog().v(m_transResult.Msg);
            LogStaticWrapper.getLog().v("ProcessTrans End...");
            return m_transResult;
        }

        try {
            beforeProcessTrans();
            isProcessing = true;

            transTimer = new MTimer();

            resetTransResult();
            clearResponses();
            resetPending();

            if (commsetting == null) {
                m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            //设置超时
            String ts = commsetting.getTimeOut();
            try {
                timeoutSeconds = Integer.parseInt(ts);
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);
                timeoutSeconds = -1;
            }

            LogStaticWrapper.getLog().v("SDK VERSION:" + getVersion() + "_20210622; " + "Timeout:" + timeoutSeconds);

            String commType = commsetting.getType();
            currentCom = commType;

            processor = processFactory.create(commType, commsetting);

            if (processor == null) {
                m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            if (!getProtocolType())
            {
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return m_transResult;

            }

            processor.setReportedStatusListener(new ReportStatusListener() {
                @Override
                public void onReportStatus(int status) {
                    if(statusListener != null) {
                        statusListener.onReportStatus(status);
                    }
                }
            });

            //打包
            int packRet = packRequest();
            if (packRet < 0) {
                String sError = POSLinkCommon.ERROR_MESSAGES.get(packRet);
                m_transResult.Msg = String.format("%s: %s", "PACK ERROR ", sError);
                LogStaticWrapper.getLog().e("packTrans error : " + m_transResult.Msg);
                return m_transResult;
            }

            processor.setTransResult(m_transResult);
            processor.setRequestList(requestList);
            processor.initTimer(transTimer, timeoutSeconds);

            if (isCancel)
                processor.CancelTrans();

            try {
                m_transResult = processor.process();
                m_transResult = processor.getTransResult();
                isCancel = false;
            } catch (Exception e) {
                isCancel = false;
                e.printStackTrace();
                Log.exceptionLog(e);
                m_transResult.Msg = "PROCESS ERROR";

                LogStaticWrapper.getLog().v(m_transResult.Msg);
            }

            m_sResponse = processor.getResponse();
            if (m_sResponse.length() > 0) {
                if(null != protocolInfo && protocolInfo.protocolType == ProtocolType.PROTOCOL_TYPE_PJ)
                {
                    unpackPjResponse();
                }

                else{
                    unpackTrans();
                }
            }

            currentCom = "";
            return m_transResult;

        } finally {

            if (processor != null) {
                processor.purgeAndCancel(transTimer);
                try {
                    processor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.exceptionLog(e);
                }
            }
            ProcessState.setProcessing(false);
            isProcessing = false;
            LogStaticWrapper.getLog().d("AbstrackPosLink End:isProcessing=" + isProcessing);
            afterProcessTrans();
            LogStaticWrapper.getLog().v("ProcessTrans End...");
        }
    }

    public boolean getProtocolType()
    {
        if(null == processor || null == this.ManageRequest)
            return true;

        if(this.ManageRequest.TransType != 43 && this.ManageRequest.TransType != 9)
            return true;

        if(!LibraryAvailability.isGsonAvailable() || !LibraryAvailability.isOkHttpAvailable()){
            return true;
        }

        // Ask the terminal for its protocol, then reopen the processor for that protocol
        ArrayList<String> getTypeList = new ArrayList<>();
        RequestListBuilder.build(getTypeList);
        processor.setRequestList(getTypeList);

        processor.initTimer(transTimer, timeoutSeconds);
        try {
            ProcessTransResult tempTransResult = processor.process();
            String resultResponse = processor.getResponse();
            if(tempTransResult.Code != ProcessTransResultCode.OK || resultResponse.length() <= 0) {
                this.protocolInfo = null;
                m_transResult.Msg = tempTransResult.Msg;
                m_transResult.Code = tempTransResult.Code;
                return false;
            }

            this.protocolInfo = ProtocolParser.parse(resultResponse);
            try {
                processor.close();
            } catch (IOException e) {
                Log.exceptionLog(e);
            }

            processor = processFactory.create(commsetting.getType(), commsetting, this.protocolInfo.protocolType);
            processor.setProtocolType(protocolInfo);
            processor.setLastPackageRecvTimeout(this.ManageRequest.TimeOut);
            return true;
        } catch (Exception e) {
            Log.exceptionLog(e);
            m_transResult.Msg = "PROCESS ERROR";
            return false;
        }
    }

    public ProcessTransResult ProcessTrans(String packageRequest) {
        List<String> list = new ArrayList<String>();
        list.add(packageRequest);
        return ProcessTrans(list);
    }

    public ProcessTransResult ProcessTrans(List<String> packageRequestlist) {
        LogStaticWrapper.getLog().v("ProcessTrans Start...");

        if (POSListenerLauncher.getInstance().isProxyProcessing()) {
            m_transResult.Code = ProcessTransResultCode.ERROR;
            m_transResult.Msg = "POSLINK PROXY ERROR: POS BUSYING, PLEASE WAIT";
            LogStaticWrapper.getLog().v(m_transResult.Msg);
            LogStaticWrapper.getLog().v("ProcessTrans End...");
            return m_transResult;
        }

        try {
            beforeProcessTrans();
            isProcessing = true;

            transTimer = new MTimer();

            resetTransResult();
            clearResponses();
            resetPending();

            if (commsetting == null) {
                m_transResult.Msg = "NO COMM SETTING";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            //设置超时
            String ts = commsetting.getTimeOut();
            try {
                timeoutSeconds = Integer.parseInt(ts);
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);
                timeoutSeconds = -1;
            }

            LogStaticWrapper.getLog().v("SDK VERSION:" + getVersion() + "_20210622; " + "Timeout:" + timeoutSeconds);

            String commType = commsetting.getType();
            currentCom = commType;

            requestList.addAll(packageRequestlist);

            processor = processFactory.create(commType, commsetting);

            if (processor == null) {
                m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            processor.setReportedStatusListener(new ReportStatusListener() {
                @Override
                public void onReportStatus(int status) {
                    if(statusListener != null) {
                        statusListener.onReportStatus(status);
                    }
                }
            });


            processor.setTransResult(m_transResult);
            processor.setRequestList(requestList);
            processor.initTimer(transTimer, timeoutSeconds);

            if (processor instanceof ProcessWithCable) {
                proxy = proxyFactory.create(commsetting);
                ((ProcessWithCable) processor).setProxy(proxy);
            }

            if (isCancel)
                processor.CancelTrans();

            try {
                m_transResult = processor.process();
                m_transResult = processor.getTransResult();
                isCancel = false;

            } catch (Exception e) {
                isCancel = false;
                e.printStackTrace();
                Log.exceptionLog(e);
                m_transResult.Msg = "PROCESS ERROR";

                LogStaticWrapper.getLog().v(m_transResult.Msg);
            }

            if (processor.getResponses().size() >= 1) {
                m_sResponse = (String) processor.getResponses().get(0);
            }

            if (m_sResponse.length() > 0) {
                m_transResult.Response = m_sResponse;
                m_transResult.Responses = processor.getResponses();

                if ("SUCC".equals(m_transResult.Msg))
                    m_transResult.Code = ProcessTransResultCode.OK;
            }

            currentCom = "";
            return m_transResult;

        } finally {

            if (processor != null) {
                processor.purgeAndCancel(transTimer);
                try {
                    processor.close();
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

    private int packRequest() {
        int ret = 0;
        if (PaymentRequest != null) {
            ArrayList<String> listRequest = new ArrayList<String>();
            ret = PaymentPacker.pack(PaymentRequest, listRequest);
            requestList = listRequest;
            m_ProcessType = ProcessType.PAYMENT;

            if (ret < 0) {
                String sError = POSLinkCommon.ERROR_MESSAGES.get(ret);
                LogStaticWrapper.getLog().e("Pack PaymentRequest error =" + sError);
            }
        } else if (ManageRequest != null) {
            ArrayList<String> listRequest = new ArrayList<String>();

            if(null != protocolInfo && protocolInfo.protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                ret = PackManager.packFileRequests(ManageRequest, listRequest, protocolInfo);
            }

            else
                ret = PackManager.packRequests(ManageRequest, listRequest);

            if (ret == -996)            //读取失败
                m_transResult.Msg = "READ ERROR";

            requestList = listRequest;
            m_ProcessType = ProcessType.MANAGE;

            if (ret < 0) {
                String sError = POSLinkCommon.ERROR_MESSAGES.get(ret);
                LogStaticWrapper.getLog().e("Pack ManageRequest error =" + sError);
            }
        } else if (BatchRequest != null) {
            ArrayList<String> listRequest = new ArrayList<String>();
            ret = BatchPacker.pack(BatchRequest, listRequest);
            requestList = listRequest;
            m_ProcessType = ProcessType.BATCH;

            if (ret < 0) {
                String sError = POSLinkCommon.ERROR_MESSAGES.get(ret);
                LogStaticWrapper.getLog().e("Pack BatchRequest error =" + sError);
            }
        } else if (ReportRequest != null) {
            ArrayList<String> listRequest = new ArrayList<String>();
            ret = ReportPacker.pack(ReportRequest, listRequest);
            requestList = listRequest;

            m_ProcessType = ProcessType.REPORT;

            if (ret < 0) {
                String sError = POSLinkCommon.ERROR_MESSAGES.get(ret);
                LogStaticWrapper.getLog().e("Pack ReportRequest error =" + sError);
            }
        } else if (CustomFormRequest != null) {
            ArrayList<String> listRequest = new ArrayList<String>();
            ret = CustomFormPacker.pack(CustomFormRequest, listRequest);
            requestList = listRequest;
            m_ProcessType = ProcessType.CUSTOMIZE_FORM;

            if (ret < 0) {
                String sError = POSLinkCommon.ERROR_MESSAGES.get(ret);
                LogStaticWrapper.getLog().e("Pack customizeFormRequest error =" + sError);
            }
        } else if (MultipleCommandsRequest != null) {
            ArrayList<String> listRequest = new ArrayList<String>();
            ret = MultiplePacker.pack(MultipleCommandsRequest, listRequest);
            requestList = listRequest;
            m_ProcessType = ProcessType.MULTIPLE;

            if (ret < 0) {
                String sError = POSLinkCommon.ERROR_MESSAGES.get(ret);
                LogStaticWrapper.getLog().e("Pack customizeFormRequest error =" + sError);
            }
        } else {
            m_ProcessType = ProcessType.UNKNOWN;
            ret = -1002;                //请求指针未设置
            m_transResult.Msg = "REQUESTNOTSET ERROR";

            LogStaticWrapper.getLog().e(m_transResult.Msg);
        }

        return ret;
    }

    protected void unpackTrans() {
        if (m_sResponse.length() < 3) {
            m_transResult.Msg = "UNPACK DATA LEN <3";

            LogStaticWrapper.getLog().e(m_transResult.Msg);

            return;
        }

        String STX = "";
        if (!this.filterResponse(m_sResponse.substring(0, 3)))
            return;

        int code = 0;
        String[] s;

        if (m_sResponse.contains("\u0003")) {
            s = m_sResponse.substring(0, m_sResponse.lastIndexOf("\u0003")).split("\u001c");
        } else {
            s = m_sResponse.split("\u001c");
        }

        if (s[0].length() < 3) {
            if (m_ProcessType != ProcessType.MULTIPLE) {
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return;
            }
        } else {
            String sCode = s[0].substring(1, 3);        //包括STX

            try {
                code = Integer.parseInt(sCode);
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return;
            }
        }

        if (m_ProcessType == ProcessType.PAYMENT) {
            PaymentUnpacker unpacker = new PaymentUnpacker();
            if (PaymentRequest == null) {
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "INVALID REQUEST";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return;
            }

            PaymentResponse = new PaymentResponse();

            int iRet = unpacker.unpack(code, s, (PaymentResponse) this.PaymentResponse, PaymentRequest.TenderType);
            if (iRet < 0) {
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e("unpack PaymentResponse Error =" + iRet);
                return;
            } else {
                try {
                    String sTransType;
                    String sTenderType;
                    if ((PaymentRequest.TransType >= 0) && (PaymentRequest.TransType < POSLinkCommon.PAYMENT_TRANS_TYPES.length)) {
                        sTransType = POSLinkCommon.PAYMENT_TRANS_TYPES[PaymentRequest.TransType];
                    } else {
                        sTransType = "TransType(NULL)";
                    }

                    if ((PaymentRequest.TenderType >= 0) && (PaymentRequest.TenderType < POSLinkCommon.TENDER_TYPES.length)) {
                        sTenderType = POSLinkCommon.TENDER_TYPES[PaymentRequest.TenderType];
                    } else {
                        sTenderType = "TenderType(NULL)";
                    }

                    if (PaymentResponse.ResultCode.compareTo("000000") == 0) {
                        LogStaticWrapper.getLog().v("Payment_" + sTenderType + "_" + sTransType + " Success!");
                    } else {
                        LogStaticWrapper.getLog().e("Payment_" + sTenderType + "_" + sTransType + " Fail!" + ",ResultTxt =" + PaymentResponse.ResultTxt);
                    }
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }

            }
        }
        else if (m_ProcessType == ProcessType.MANAGE)
        {
            ManageUnpacker unpacker = new ManageUnpacker();

            ManageResponse = new ManageResponse();
            int iRet = 0;
            iRet = unpacker.unpack(code, s, (ManageResponse) this.ManageResponse, appDataFolder, ManageRequest.SigSavePath);

            if (iRet < 0) {
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                ManageResponse = null;
                LogStaticWrapper.getLog().e("unpack ManageResponse Error =" + iRet);
                return;
            } else {
                try {
                    String sTransType;
                    String sEDCType;
                    if ((ManageRequest.TransType >= 1) && (ManageRequest.TransType <= POSLinkCommon.MANAGE_TRANS_TYPES.length)) {
                        sTransType = POSLinkCommon.MANAGE_TRANS_TYPES[ManageRequest.TransType - 1];
                    } else {
                        sTransType = "TransType(NULL)";
                    }

                    if ((ManageRequest.EDCType >= 0) && (ManageRequest.EDCType < POSLinkCommon.EDC_TYPES.length)) {
                        sEDCType = POSLinkCommon.EDC_TYPES[ManageRequest.EDCType];
                    } else {
                        sEDCType = "EDCType(NULL)";
                    }

                    if (ManageResponse.ResultCode.compareTo("000000") == 0) {
                        LogStaticWrapper.getLog().v("Manage_" + sTransType + "_" + sEDCType + " Success!");
                    } else {
                        LogStaticWrapper.getLog().e("Manage_" + sTransType + "_" + sEDCType + " Fail!" + ",ResultTxt =" + ManageResponse.ResultTxt);
                    }
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }

            }
        }
        else if (m_ProcessType == ProcessType.BATCH)
        {
            BatchUnpacker unpacker = new BatchUnpacker();

            BatchResponse = new BatchResponse();
            int iRet = 0;
            iRet = unpacker.unpack(code, s, (BatchResponse) this.BatchResponse);
            if (iRet < 0) {
                BatchResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e("unpack BatchResponse Error =" + iRet);
                return;
            } else {
                try {
                    String sTransType;
                    String sEDCType;
                    if ((BatchRequest.TransType >= 1) && (BatchRequest.TransType <= POSLinkCommon.BATCH_TRANS_TYPES.length)) {
                        sTransType = POSLinkCommon.BATCH_TRANS_TYPES[BatchRequest.TransType - 1];
                    } else {
                        sTransType = "TransType(NULL)";
                    }

                    if ((BatchRequest.EDCType >= 0) && (BatchRequest.EDCType < POSLinkCommon.TENDER_TYPES.length)) {
                        sEDCType = POSLinkCommon.TENDER_TYPES[BatchRequest.EDCType];
                    } else {
                        sEDCType = "EDCType(NULL)";
                    }

                    if (BatchResponse.ResultCode.compareTo("000000") == 0) {
                        LogStaticWrapper.getLog().v("Batch_" + sTransType + "_" + sEDCType + " Success!");
                    } else {
                        LogStaticWrapper.getLog().e("Batch_" + sTransType + "_" + sEDCType + " Fail!" + ",ResultTxt =" + BatchResponse.ResultTxt);
                    }
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }

        } else if (m_ProcessType == ProcessType.REPORT)
        {
            ReportUnpacker unpacker = new ReportUnpacker();
            if (ReportRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";
                m_transResult.Code = ProcessTransResultCode.ERROR;
                ReportResponse = null;
                LogStaticWrapper.getLog().e("Invalid ptr of REPORT REQUEST");
                return;
            }

            ReportResponse = new ReportResponse();
            int iRet = unpacker.unpack(code, s, (ReportResponse) this.ReportResponse, ReportRequest.EDCType);
            if (iRet < 0) {
                ReportResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e("unpack ReportResponse Error =" + iRet);
                return;
            } else {
                try {
                    String sTransType;
                    String sEDCType;
                    String sCardType;
                    String sPaymentType;
                    if ((ReportRequest.TransType >= 1) && (ReportRequest.TransType <= POSLinkCommon.REPORT_TRANS_TYPES.length)) {
                        sTransType = POSLinkCommon.REPORT_TRANS_TYPES[ReportRequest.TransType - 1];
                    } else {
                        sTransType = "TransType(NULL)";
                    }

                    if ((ReportRequest.EDCType >= 0) && (ReportRequest.EDCType < POSLinkCommon.EDC_TYPES.length)) {
                        sEDCType = POSLinkCommon.EDC_TYPES[ReportRequest.EDCType];
                    } else {
                        sEDCType = "EDCType(NULL)";
                    }

                    if ((ReportRequest.CardType >= 1) && (ReportRequest.CardType <= POSLinkCommon.CARD_TYPES.length)) {
                        sCardType = POSLinkCommon.CARD_TYPES[ReportRequest.CardType - 1];
                    } else {
                        sCardType = "CardType(NULL)";
                    }

                    if ((ReportRequest.PaymentType >= 1) && (ReportRequest.PaymentType <= POSLinkCommon.PAYMENT_TRANS_TYPES.length)) {
                        sPaymentType = POSLinkCommon.PAYMENT_TRANS_TYPES[ReportRequest.PaymentType];
                    } else {
                        sPaymentType = "PaymentType(NULL)";
                    }

                    if (ReportResponse.ResultCode.compareTo("000000") == 0) {
                        LogStaticWrapper.getLog().v("Report_" + sTransType + "_" + sEDCType + "_" + sCardType + "_" + sPaymentType + " Success!");
                    } else {
                        LogStaticWrapper.getLog().e("Report_" + sTransType + "_" + sEDCType + "_" + sCardType + "_" + sPaymentType + " Fail!" + ",ResultTxt =" + ReportResponse.ResultTxt);
                    }
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }

            }

        } else if (m_ProcessType == ProcessType.CUSTOMIZE_FORM) {
            CustomFormUnpacker unpacker = new CustomFormUnpacker();
            if (CustomFormRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";
                m_transResult.Code = ProcessTransResultCode.ERROR;
                ReportResponse = null;
                LogStaticWrapper.getLog().v("Invalid CustomFormRequest");
                return;
            }

            CustomFormResponse = new CustomFormResponse();
            int iRet = unpacker.unpack(s[0], s, CustomFormResponse);
            if (iRet < 0) {
                CustomFormResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().v("unpack CustomFormManage Error =" + iRet);
                return;
            } else {
                if ("000000".equals(CustomFormResponse.ResultCode))
                    LogStaticWrapper.getLog().v("CustomFormManage Success");
                else {
                    LogStaticWrapper.getLog().v("CustomFormManage Fail, ResultTxt=" + CustomFormResponse.ResultTxt);
                }
            }
        } else if (m_ProcessType == ProcessType.MULTIPLE) {
            MultipleUnpacker unpacker = new MultipleUnpacker();
            if (MultipleCommandsRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";
                m_transResult.Code = ProcessTransResultCode.ERROR;
                ReportResponse = null;
                LogStaticWrapper.getLog().v("Invalid MultipleCommandsRequest");
                return;
            }

            MultipleCommandsResponse = new MultipleCommandsResponse();
            int ret = unpacker.unpack(s, MultipleCommandsResponse, MultipleCommandsRequest, appDataFolder);
            if (ret < 0) {
                CustomFormResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().v("unpack MultipleCommands Error =" + ret);
                return;
            } else {
                if ("000000".equals(MultipleCommandsResponse.ResultCode))
                    LogStaticWrapper.getLog().v("MultipleCommands Success");
                else
                    LogStaticWrapper.getLog().v("MultipleCommands Fail, ResultCode=" + MultipleCommandsResponse.ResultCode);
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

    private void unpackPjResponse() {
        if (m_sResponse.length() == 0) {
            m_transResult.Msg = "POSLINK UNPACK ERROR";
            LogStaticWrapper.getLog().e(m_transResult.Msg);
            return;
        }

        String sResp = m_sResponse;

        try {
            JsonResponse response = JsonHolder.gson().fromJson(sResp, JsonResponse.class);

            for (JsonResponse.ResponseItem ri : response.items()) {
                JsonResponse.ResultBody rb = ri.body();
                String cmd = ri.name();

                if (!"UploadResourceFile".equals(cmd)) {
                    m_transResult.Code = ProcessTransResultCode.ERROR;
                    m_transResult.Msg = "POSLINK UNPACK ERROR";
                    LogStaticWrapper.getLog().e(m_transResult.Msg);
                    return;
                }

                String uploadErrorCode = rb.code();
                String uploadErrorMsg = rb.text();
                ManageResponse = new ManageResponse();
                ManageResponse.ResultCode = uploadErrorCode;
                ManageResponse.ResultTxt = uploadErrorMsg;
                String sEDCType = "EDCType(NULL)";

                if (ManageResponse.ResultCode.compareTo("000000") == 0) {
                    LogStaticWrapper.getLog().v("Manage_" + cmd + "_" + sEDCType + " Success!");
                } else {
                    LogStaticWrapper.getLog().e("Manage_" + cmd + "_" + sEDCType + " Fail!" + ",ResultTxt =" + ManageResponse.ResultTxt);
                }

                m_transResult.Code = ProcessTransResultCode.OK;
                m_transResult.Msg = uploadErrorMsg;
            }
        } catch (Exception ex) {
            Log.exceptionLog(ex);
            m_transResult.Code = ProcessTransResultCode.ERROR;
            m_transResult.Msg = "POSLINK UNPACK ERROR";
            LogStaticWrapper.getLog().e(m_transResult.Msg);
        }
    }

    protected boolean filterResponse(String STX) {
        // Responses starting with P00 are passed through the proxy
        if (STX.equals("P00")) {
            proxy = proxyFactory.create(commsetting);
            if (proxy != null) {
                m_sResponse = proxy.proxyProcess(m_sResponse);
                if (m_sResponse.equals("HOST_CONNECT_ERROR") || m_sResponse.equals("POS_CONNECT_ERROR")) {
                    m_transResult.Code = ProcessTransResultCode.ERROR;
                    m_transResult.Msg = "POSLINK PROXY ERROR: PROXY " + m_sResponse;

                    return false;
                } else
                    m_sResponse = m_sResponse.substring(2, m_sResponse.length() - 2);
            }
        }
        return true;
    }

    public UploadResult uploadLog(String[] filePaths) {
        UploadResult uploadResult = new UploadResult();

        ProcessTransResult processTransResult = ProcessTrans(UploadLogRequests.buildRequests());

        if (processTransResult.Code != ProcessTransResultCode.OK) {
            LogStaticWrapper.getLog().e(m_transResult.Msg);
            return uploadResult;
        }

        String response = processTransResult.Response;
        if (response.contains("\u0003")) {
            response = response.substring(0, response.indexOf("\u0003"));
        }
        String[] s = response.split("\u001c", -1);
        if (s.length < 7) {
            LogStaticWrapper.getLog().e("POSLINK UNPACK ERROR");
            return uploadResult;
        }

        String errorCode = s[3];
        String errorMsg = s[4];

        if (!"000000".equals(errorCode)) {
            LogStaticWrapper.getLog().e(errorMsg);
            return uploadResult;
        }

        String fileList = s[5];
        String tErrorCode = s[6];
        LogStaticWrapper.getLog().v("Terminal Upload Status: " + tErrorCode);
        uploadResult.terminalUploadErrorCode = tErrorCode;

        if (NumberUtils.isEmpty(fileList)) {
            return uploadResult;
        }

        int result = UploadLogRequests.uploadFiles(fileList, filePaths, uploadResult);
        LogStaticWrapper.getLog().v("POSLink Upload Status: " + result);
        uploadResult.posLinkUploadErrorCode = String.valueOf(result);

        if (result == 0 && "0".equals(tErrorCode)) {
            uploadResult.isSuccessful = true;
            return uploadResult;
        }

        return uploadResult;
    }

    public String getServerIP(String domain) {
        try {
            serverAddress = InetAddress.getByName(domain);
        } catch (UnknownHostException e) {
            Log.exceptionLog(e);
            serverAddress = null;
            return null;
        }
        return serverAddress.getHostAddress();
    }

    enum ProcessType {
        UNKNOWN,
        PAYMENT,
        MANAGE,
        REPORT,
        BATCH,
        CUSTOMIZE_FORM,
        MULTIPLE
    }

    public interface ReportStatusListener{
        void onReportStatus(int status);
    }
}
