package com.pax.poslink;

import com.pax.poslink.ProcessTransResult.ProcessTransResultCode;
import com.pax.poslink.entity.UploadResult;
import com.pax.poslink.internal.LibraryChecker;
import com.pax.poslink.internal.LogUploader;
import com.pax.poslink.internal.LrcMessageHelper;
import com.pax.poslink.internal.PosLinkMode;
import com.pax.poslink.internal.ProtocolConfig;
import com.pax.poslink.internal.ProtocolParser;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.codec.JsonFactory;
import com.pax.poslink.internal.codec.NumberParser;
import com.pax.poslink.internal.model.CommResponseJsonEntity;
import com.pax.poslink.log.SubLogSetting;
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

/**
 * POSLink 基类
 */
public abstract class AbstractPosLink {

    public final static String TIMEOUT_SET_ERROR = "TIMEOUT SET ERROR";
    /**
     * Connect type of the running transaction
     */
    private static String currentCom = "";
    protected ProcessFactoryDefault processFactory;
    protected ProxyFactory proxyFactory;
    public PaymentRequest PaymentRequest = null;

    public ManageRequest ManageRequest = null;
    public BatchRequest BatchRequest = null;
    public ReportRequest ReportRequest = null;
    public CustomFormRequest CustomFormRequest = null;
    public MultipleCommandsRequest MultipleCommandsRequest = null;

    public PayloadRequest PayloadRequest = null;

    //RESPONSE
    public PaymentResponse PaymentResponse = null;
    public ManageResponse ManageResponse = null;
    public BatchResponse BatchResponse = null;
    public ReportResponse ReportResponse = null;
    public CustomFormResponse CustomFormResponse = null;
    public MultipleCommandsResponse MultipleCommandsResponse = null;
    public PayloadResponse PayloadResponse = null;

    public String appDataFolder = "";
    protected boolean isCancel = false;
    protected volatile static boolean isProcessing = false;
    protected ProcessType m_ProcessType = ProcessType.UNKNOWN;
    protected String m_sResponse = "";
    protected CommSetting commsetting = null;
    private MTimer timer;
    /**
     * Process timeout
     */
    private int timeout = -1;
    private InetAddress serverAddress = null;
    private ProcessBase processor = null;
    /**
     * Request list
     */
    private ArrayList<String> requestList = new ArrayList<>();
    private Proxy proxy;
    private SubLogSetting logSetting;
    /**
     * Protocol info reported by the terminal
     */
    private ProtocolConfig protocolInfo;
    private ReportStatusListener reportStatusListener;
    protected ProcessTransResult m_transResult = new ProcessTransResult();

    AbstractPosLink() {
    }

    AbstractPosLink(ProcessFactoryDefault processFactory, ProxyFactory proxyFactory) {
        this.processFactory = processFactory;
        this.proxyFactory = proxyFactory;
    }

    public static String getCurrentCom() {
        return currentCom;
    }

    private LogStaticWrapper.ILog getLog() {
        if (this.logSetting != null) {
            return LogStaticWrapper.getLog(logSetting);
        } else {
            return LogStaticWrapper.getLog();
        }
    }

    private void resetState() {
        m_transResult.Code = ProcessTransResultCode.ERROR;
        m_transResult.Msg = "POSLINK UNKNOWN ERROR";
        m_transResult.Response = "";
        m_transResult.Responses.clear();
        if (requestList != null) {
            requestList.clear();
        }
        m_sResponse = "";
        protocolInfo = null;
    }

    abstract protected void beforeProcessTrans();

    abstract protected void afterProcessTrans();

    private void prepareTrans() {
    }

    private void clearResponses() {
        PaymentResponse = null;
        ManageResponse = null;
        BatchResponse = null;
        ReportResponse = null;
    }

    public static boolean isProcessing() {
        return isProcessing;
    }

    private int packRequest() {
        int rtn;
        if (PaymentRequest != null) {
            ArrayList<String> nRequestList = new ArrayList<>();
            rtn = PaymentPacker.buildMessage(PaymentRequest, nRequestList);
            this.requestList = nRequestList;
            m_ProcessType = ProcessType.PAYMENT;
            if (rtn < 0) {
                String responseMsg = POSLinkCommon.errorMessages.get(rtn);
                getLog().e("Pack " + "PaymentRequest error =" + responseMsg);
            }
            return rtn;
        } else if (ManageRequest != null) {
            ArrayList<String> nRequestList = new ArrayList<>();
            if (protocolInfo == null || protocolInfo.protocolType != ProtocolType.PROTOCOL_TYPE_PJ) {
                rtn = ManageRequestPacker.packFrames(ManageRequest, nRequestList);
            } else {
                // PJ protocol
                rtn = ManageRequestPacker.packResourceFrames(ManageRequest, nRequestList, protocolInfo);
            }
            if (rtn == -996) {
                m_transResult.Msg = "READ ERROR";
            }
            this.requestList = nRequestList;
            m_ProcessType = ProcessType.MANAGE;
            if (rtn < 0) {
                String responseMsg = POSLinkCommon.errorMessages.get(rtn);
                getLog().e("Pack " + "ManageRequest error =" + responseMsg);
            }
            return rtn;
        } else if (BatchRequest != null) {
            ArrayList<String> nRequestList = new ArrayList<>();
            rtn = BatchRequestPacker.packBatch(BatchRequest, nRequestList);
            this.requestList = nRequestList;
            m_ProcessType = ProcessType.BATCH;
            if (rtn < 0) {
                String responseMsg = POSLinkCommon.errorMessages.get(rtn);
                getLog().e("Pack " + "BatchRequest error =" + responseMsg);
            }
            return rtn;
        } else if (ReportRequest != null) {
            ArrayList<String> nRequestList = new ArrayList<>();
            rtn = ReportPacker.pack(ReportRequest, nRequestList);
            this.requestList = nRequestList;
            m_ProcessType = ProcessType.REPORT;
            if (rtn < 0) {
                String responseMsg = POSLinkCommon.errorMessages.get(rtn);
                getLog().e("Pack " + "ReportRequest error =" + responseMsg);
            }
            return rtn;
        } else if (CustomFormRequest != null) {
            ArrayList<String> nRequestList = new ArrayList<>();
            rtn = CustomFormRequestPacker.pack(CustomFormRequest, nRequestList);
            this.requestList = nRequestList;
            m_ProcessType = ProcessType.CUSTOMIZE_FORM;
            if (rtn < 0) {
                String responseMsg = POSLinkCommon.errorMessages.get(rtn);
                getLog().e("Pack customizeFormRequest error =" + responseMsg);
            }
            return rtn;
        } else if (MultipleCommandsRequest != null) {
            ArrayList<String> nRequestList = new ArrayList<>();
            rtn = MultipleCommandsPacker.pack(MultipleCommandsRequest, nRequestList, getLog());
            this.requestList = nRequestList;
            m_ProcessType = ProcessType.MULTIPLE;
            if (rtn < 0) {
                String responseMsg = POSLinkCommon.errorMessages.get(rtn);
                getLog().e("Pack customizeFormRequest error =" + responseMsg);
            }
            return rtn;
        } else if (PayloadRequest != null) {
            ArrayList<String> nRequestList = new ArrayList<>();
            rtn = PayloadRequestPacker.pack(PayloadRequest, nRequestList);
            this.requestList = nRequestList;
            m_ProcessType = ProcessType.PAYLOAD;
            if (rtn < 0) {
                String responseMsg = POSLinkCommon.errorMessages.get(rtn);
                getLog().e("Pack " + "PayloadRequest error =" + responseMsg);
            }
            return rtn;
        } else {
            rtn = -1002; //Request have not been set.
            m_ProcessType = ProcessType.UNKNOWN;
            m_transResult.Msg = "REQUESTNOTSET ERROR";
            getLog().e(m_transResult.Msg);
            return rtn;
        }
    }

    protected void unpackTrans() {

        if (m_sResponse.length() < 3) {
            m_transResult.Msg = "UNPACK DATA LEN <3";
            getLog().e(m_transResult.Msg);
            return;
        }

        if (!filterResponse(m_sResponse.substring(0, 3))) {
            return;
        }

        // Cut off at the last ETX, then split the fields by FS
        String[] fields;
        if (m_sResponse.contains("\u0003")) {
            fields = m_sResponse.substring(0, m_sResponse.lastIndexOf("\u0003")).split("\u001c");
        } else {
            fields = m_sResponse.split("\u001c");
        }

        String header = fields[0];
        int status = 0;
        if (header.length() < 3) {
            if (m_ProcessType != ProcessType.MULTIPLE) {
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                getLog().e(m_transResult.Msg);
                return;
            }
        } else {
            try {
                status = Integer.parseInt(header.substring(1, 3));
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                getLog().e(m_transResult.Msg);
                return;
            }
        }

        if (m_ProcessType == ProcessType.PAYMENT) {
            PaymentUnpacker unpacker = new PaymentUnpacker();
            if (PaymentRequest == null) {
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "INVALID REQUEST";
                getLog().e(m_transResult.Msg);
                return;
            }
            PaymentResponse = new PaymentResponse();
            int rtn = unpacker.unpack(status, fields, PaymentResponse, PaymentRequest.TenderType);
            if (rtn < 0) {
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                getLog().e("unpack PaymentResponse Error =" + rtn);
                return;
            }
            try {
                int transType = PaymentRequest.TransType;
                String transKind;
                if (transType >= 0 && transType < POSLinkCommon.paymentTransTypes.length) {
                    transKind = POSLinkCommon.paymentTransTypes[transType];
                } else {
                    transKind = "TransType(NULL)";
                }
                int tenderType = PaymentRequest.TenderType;
                String tenderKind;
                if (tenderType >= 0 && tenderType < POSLinkCommon.tenderTypes.length) {
                    tenderKind = POSLinkCommon.tenderTypes[tenderType];
                } else {
                    tenderKind = "TenderType(NULL)";
                }
                if (PaymentResponse.ResultCode.compareTo("000000") == 0) {
                    getLog().v("Payment_" + tenderKind + "_" + transKind + " Success!");
                } else {
                    getLog().e("Payment_" + tenderKind + "_" + transKind + " Fail!,ResultTxt =" + PaymentResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        } else if (m_ProcessType == ProcessType.MANAGE) {
            ManageUnpacker unpacker = new ManageUnpacker();
            ManageResponse = new ManageResponse();
            int rtn = unpacker.unpack(status, fields, ManageResponse, appDataFolder, ManageRequest.SigSavePath);
            if (rtn < 0) {
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                ManageResponse = null;
                getLog().e("unpack ManageResponse Error =" + rtn);
                return;
            }
            try {
                int transType = ManageRequest.TransType;
                String transKind;
                if (transType >= 1 && transType <= POSLinkCommon.manageTransTypes.length) {
                    transKind = POSLinkCommon.manageTransTypes[transType - 1];
                } else {
                    transKind = "TransType(NULL)";
                }
                int edcType = ManageRequest.EDCType;
                String edcKind;
                if (edcType >= 0 && edcType < POSLinkCommon.edcTypes.length) {
                    edcKind = POSLinkCommon.edcTypes[edcType];
                } else {
                    edcKind = "EDCType(NULL)";
                }
                if (ManageResponse.ResultCode.compareTo("000000") == 0) {
                    getLog().v("Manage_" + transKind + "_" + edcKind + " Success!");
                } else {
                    getLog().e("Manage_" + transKind + "_" + edcKind + " Fail!,ResultTxt =" + ManageResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        } else if (m_ProcessType == ProcessType.BATCH) {
            BatchUnpacker unpacker = new BatchUnpacker();
            BatchResponse = new BatchResponse();
            int rtn = unpacker.unpack(status, fields, BatchResponse);
            if (rtn < 0) {
                BatchResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                getLog().e("unpack BatchResponse Error =" + rtn);
                return;
            }
            try {
                int transType = BatchRequest.TransType;
                String transKind;
                if (transType >= 1 && transType <= POSLinkCommon.batchTransTypes.length) {
                    transKind = POSLinkCommon.batchTransTypes[transType - 1];
                } else {
                    transKind = "TransType(NULL)";
                }
                int edcType = BatchRequest.EDCType;
                String edcKind;
                if (edcType >= 0 && edcType < POSLinkCommon.tenderTypes.length) {
                    edcKind = POSLinkCommon.tenderTypes[edcType];
                } else {
                    edcKind = "EDCType(NULL)";
                }
                if (BatchResponse.ResultCode.compareTo("000000") == 0) {
                    getLog().v("Batch_" + transKind + "_" + edcKind + " Success!");
                } else {
                    getLog().e("Batch_" + transKind + "_" + edcKind + " Fail!,ResultTxt =" + BatchResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        } else if (m_ProcessType == ProcessType.REPORT) {
            ReportUnpacker unpacker = new ReportUnpacker();
            if (ReportRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";
                m_transResult.Code = ProcessTransResultCode.ERROR;
                ReportResponse = null;
                getLog().e("Invalid ptr of REPORT REQUEST");
                return;
            }
            ReportResponse = new ReportResponse();
            int rtn = unpacker.unpack(status, fields, ReportResponse, ReportRequest.EDCType);
            if (rtn < 0) {
                ReportResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                getLog().e("unpack ReportResponse Error =" + rtn);
                return;
            }
            try {
                int transType = ReportRequest.TransType;
                String transKind;
                if (transType >= 1 && transType <= POSLinkCommon.reportTransTypes.length) {
                    transKind = POSLinkCommon.reportTransTypes[transType - 1];
                } else {
                    transKind = "TransType(NULL)";
                }
                int edcType = ReportRequest.EDCType;
                String edcKind;
                if (edcType >= 0 && edcType < POSLinkCommon.edcTypes.length) {
                    edcKind = POSLinkCommon.edcTypes[edcType];
                } else {
                    edcKind = "EDCType(NULL)";
                }
                int cardType = ReportRequest.CardType;
                String cardKind;
                if (cardType >= 1 && cardType <= POSLinkCommon.cardTypes.length) {
                    cardKind = POSLinkCommon.cardTypes[cardType - 1];
                } else {
                    cardKind = "CardType(NULL)";
                }
                int paymentType = ReportRequest.PaymentType;
                String paymentKind;
                if (paymentType >= 1 && paymentType <= POSLinkCommon.paymentTransTypes.length) {
                    paymentKind = POSLinkCommon.paymentTransTypes[paymentType];
                } else {
                    paymentKind = "PaymentType(NULL)";
                }
                if (ReportResponse.ResultCode.compareTo("000000") == 0) {
                    getLog().v("Report_" + transKind + "_" + edcKind + "_" + cardKind + "_" + paymentKind + " Success!");
                } else {
                    getLog().e("Report_" + transKind + "_" + edcKind + "_" + cardKind + "_" + paymentKind + " Fail!,ResultTxt ="
                            + ReportResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        } else if (m_ProcessType == ProcessType.CUSTOMIZE_FORM) {
            CustomFormUnpacker unpacker = new CustomFormUnpacker();
            if (CustomFormRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";
                m_transResult.Code = ProcessTransResultCode.ERROR;
                ReportResponse = null;
                getLog().v("Invalid CustomFormRequest");
                return;
            }
            CustomFormResponse = new CustomFormResponse();
            int rtn = unpacker.unpack(header, fields, CustomFormResponse);
            if (rtn < 0) {
                CustomFormResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                getLog().v("unpack CustomFormManage Error =" + rtn);
                return;
            }
            if ("000000".equals(CustomFormResponse.ResultCode)) {
                getLog().v("CustomFormManage Success");
            } else {
                getLog().v("CustomFormManage Fail, ResultTxt=" + CustomFormResponse.ResultTxt);
            }
        } else if (m_ProcessType == ProcessType.MULTIPLE) {
            MultipleCommandsUnpacker unpacker = new MultipleCommandsUnpacker();
            if (MultipleCommandsRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";
                m_transResult.Code = ProcessTransResultCode.ERROR;
                ReportResponse = null;
                getLog().v("Invalid MultipleCommandsRequest");
                return;
            }
            MultipleCommandsResponse = new MultipleCommandsResponse();
            int rtn = unpacker.unpack(fields, MultipleCommandsResponse, MultipleCommandsRequest, appDataFolder, getLog());
            if (rtn < 0) {
                MultipleCommandsResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                getLog().v("unpack MultipleCommands Error =" + rtn);
                return;
            }
            if ("000000".equals(MultipleCommandsResponse.ResultCode)) {
                getLog().v("MultipleCommands Success");
            } else {
                getLog().v("MultipleCommands Fail, ResultCode=" + MultipleCommandsResponse.ResultCode);
            }
        } else {
            if (m_ProcessType != ProcessType.PAYLOAD) {
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "INVALID PROCESS TYPE";
                getLog().e(m_transResult.Msg);
                return;
            }
            PayloadUnpacker unpacker = new PayloadUnpacker();
            PayloadResponse = new PayloadResponse();
            int rtn = unpacker.unpack(status, fields, PayloadResponse);
            if (rtn < 0) {
                PayloadResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                getLog().e("unpack PayloadResponse Error =" + rtn);
                return;
            }
            try {
                if (PayloadResponse.ResultCode.compareTo("000000") == 0) {
                    getLog().v("Payload Success!");
                } else {
                    getLog().e("Batch Fail!,ResultTxt =" + PayloadResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        }

        m_transResult.Code = ProcessTransResultCode.OK;
        m_transResult.Msg = "SUCC";
    }

    private void unpackManageResponse() {

        if (m_sResponse.length() == 0) {
            m_transResult.Msg = "POSLINK UNPACK ERROR";
            getLog().e(m_transResult.Msg);
            return;
        }

        String jsonstr = m_sResponse;

        try {

            CommResponseJsonEntity rJsonEntity = JsonFactory.getGson().fromJson(jsonstr, CommResponseJsonEntity.class);
            for (CommResponseJsonEntity.Response response : rJsonEntity.getResponse()) {
                CommResponseJsonEntity.Properties properties = response.getProperties();
                String cmd = response.getCommand();
                if (!"UploadResourceFile".equals(cmd)) {
                    m_transResult.Code = ProcessTransResultCode.ERROR;
                    m_transResult.Msg = "POSLINK UNPACK ERROR";
                    getLog().e(m_transResult.Msg);
                    return;
                }
                String rspCode = properties.getResponseCode();
                String rspMsg = properties.getResponseMessage();
                ManageResponse = new ManageResponse();
                ManageResponse.ResultCode = rspCode;
                ManageResponse.ResultTxt = rspMsg;

                String edckind = "EDCType(NULL)";

                if (rspCode.compareTo("000000") == 0) {
                    getLog().v("Manage_" + cmd + "_" + edckind + " Success!");
                } else {
                    getLog().e("Manage_" + cmd + "_" + edckind + " Fail!,ResultTxt =" + ManageResponse.ResultTxt);
                }

                m_transResult.Code = ProcessTransResultCode.OK;
                m_transResult.Msg = rspMsg;
            }

        } catch (Exception e) {
            Log.exceptionLog(e);
            m_transResult.Code = ProcessTransResultCode.ERROR;
            m_transResult.Msg = "POSLINK UNPACK ERROR";
            getLog().e(m_transResult.Msg);
        }

    }

    public static String getVersion() {
        return "1.09.01";
    }

    /**
     * setCommSetting
     *
     * @param comm setting
     */
    public boolean SetCommSetting(CommSetting comm) {
        commsetting = comm;
        POSLinkCommSettingListenerManager.handle(comm);
        return true;
    }

    public void SetLogSetting(SubLogSetting subLogSetting) {
        this.logSetting = subLogSetting;
    }

    /**
     * getCommSetting
     *
     * @return setting
     */
    public CommSetting GetCommSetting() {
        return commsetting;
    }

    /**
     * Just set the flag. It's processor's responsibility to handle the cancellation
     */
    public void CancelTrans() {
        isCancel = true;
        if (processor != null) {
            processor.CancelTrans();
        }
    }

    public int GetReportedStatus() {
        if (processor != null) {
            return processor.GetReportedStatus();
        }
        return -1;
    }

    public void setReportStatusListener(ReportStatusListener reportStatusListener) {
        this.reportStatusListener = reportStatusListener;
    }

    public ProcessTransResult ProcessTrans() {

        getLog().v("ProcessTrans Start...");

        if (POSListenerLauncher.getInstance().isProxyProcessing()) {
            m_transResult.Code = ProcessTransResultCode.ERROR;
            m_transResult.Msg = "POSLINK PROXY ERROR: POS BUSYING, PLEASE WAIT";
            getLog().v(m_transResult.Msg);
            getLog().v("ProcessTrans End...");
            return m_transResult;
        }

        ProcessTransResult rTransResult;

        try {

            beforeProcessTrans();

            isProcessing = true;

            timer = new MTimer();
            resetState();
            clearResponses();
            prepareTrans();

            CommSetting repSet = commsetting;
            if (repSet == null) {
                m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                getLog().e(m_transResult.Msg);
                rTransResult = m_transResult;
                return rTransResult;
            }

            String timeout_str = repSet.getTimeOut();
            try {
                timeout = Integer.parseInt(timeout_str);
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);
                timeout = -1;
            }
            getLog().v("SDK VERSION:V1.09.01_20211110; Timeout:" + timeout);
            String type = this.commsetting.getType();
            currentCom = type;
            // Create the processor
            this.processor = processFactory.create(type, commsetting, getLog());
            if (this.processor == null) {
                m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                getLog().e(m_transResult.Msg);
                rTransResult = m_transResult;
                return rTransResult;
            }

            if (!getProtocolType()) {
                getLog().e(m_transResult.Msg);
                rTransResult = m_transResult;
                return rTransResult;
            }

            // Add listener
            this.processor.setReportedStatusListener(new ReportStatusListener() {
                @Override
                public void onReportStatus(int status) {
                    if (reportStatusListener != null) {
                        reportStatusListener.onReportStatus(status);
                    }
                }
            });

            // Request Pack
            int rPackRet = packRequest();
            if (rPackRet < 0) {
                String responseMsg = POSLinkCommon.errorMessages.get(rPackRet);
                m_transResult.Msg = String.format("%s: %s", "PACK ERROR ", responseMsg);
                getLog().e("packTrans error : " + m_transResult.Msg);
                rTransResult = m_transResult;
                return rTransResult;
            }
            processor.setTransResult(m_transResult);
            this.processor.setRequestList(requestList);
            this.processor.initTimer(timer, timeout);
            if (isCancel) {
                processor.CancelTrans();
            }
            try {
                m_transResult = processor.process();
                m_transResult = processor.getTransResult();
                isCancel = false;
            } catch (Exception e) {
                isCancel = false;
                e.printStackTrace();
                Log.exceptionLog(e);
                m_transResult.Msg = "PROCESS ERROR";
                getLog().v(m_transResult.Msg);
            }

            m_sResponse = processor.getResponse();

            int iLen = m_sResponse.length();
            if (iLen > 0) {
                if (protocolInfo != null && protocolInfo.protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    unpackManageResponse();
                } else {
                    unpackTrans();
                }
            }

            currentCom = "";
            rTransResult = m_transResult;

            return rTransResult;

        } finally {

            if (processor != null) {
                processor.purgeAndCancel(timer);
                try {
                    processor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.exceptionLog(e);
                }
            }

            //POSLink Mode disabled.
            PosLinkMode.setEnabled(false);

            isProcessing = false;
            getLog().d("AbstrackPosLink End:isProcessing=" + isProcessing);

            afterProcessTrans();

            getLog().v("ProcessTrans End...");
        }
    }

    /**
     * Get protocol type
     *
     * @return true success; false failed
     */
    public boolean getProtocolType() {

        if (processor == null || ManageRequest == null) {
            return true;
        }

        switch (ManageRequest.TransType) {
            case 43:
            case 9:
                break;
            default:
                return true;
        }

        if (!LibraryChecker.isGsonAvailable()
                || !LibraryChecker.isOkioAvailable()) {
            return true;
        }

        ProcessTransResult tr;
        String response;

        // Get protocol
        ArrayList<String> nRequestList = new ArrayList<>();
        LrcMessageHelper.appendLrcSuffix(nRequestList);
        processor.setRequestList(nRequestList);
        processor.initTimer(timer, timeout);

        try {
            tr = processor.process();
            response = processor.getResponse();
            if (tr.Code == ProcessTransResultCode.OK && response.length() > 0) {
                protocolInfo = ProtocolParser.parse(response);
                try {
                    processor.close();
                } catch (IOException e) {
                    Log.exceptionLog(e);
                }
                this.processor = processFactory.create(commsetting.getType(), commsetting, protocolInfo.protocolType, getLog());
                processor.setProtocolType(protocolInfo);
                processor.setLastPackageRecvTimeout(ManageRequest.TimeOut);
                return true;
            } else if ("POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE".equals(tr.Msg)) {
                return true;
            } else {
                protocolInfo = null;
                m_transResult.Msg = tr.Msg;
                m_transResult.Code = tr.Code;
                return false;
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
            m_transResult.Msg = "PROCESS ERROR";
            return false;
        }

    }

    public ProcessTransResult ProcessTrans(String sCommand) {
        List<String> commands = new ArrayList<>();
        commands.add(sCommand);
        return ProcessTrans(commands);
    }

    public ProcessTransResult ProcessTrans(List<String> commands) {

        getLog().v("ProcessTrans Start...");

        if (POSListenerLauncher.getInstance().isProxyProcessing()) {
            m_transResult.Code = ProcessTransResultCode.ERROR;
            m_transResult.Msg = "POSLINK PROXY ERROR: POS BUSYING, PLEASE WAIT";
            getLog().v(m_transResult.Msg);
            getLog().v("ProcessTrans End...");
            return m_transResult;
        }

        ProcessTransResult rTransResult;

        try {

            beforeProcessTrans();

            isProcessing = true;

            timer = new MTimer();
            resetState();
            clearResponses();
            prepareTrans();

            CommSetting repSet = commsetting;
            if (repSet == null) {
                m_transResult.Msg = "NO COMM SETTING";
                getLog().e(m_transResult.Msg);
                rTransResult = m_transResult;
                return rTransResult;
            }

            String timeout_str = repSet.getTimeOut();
            try {
                timeout = Integer.parseInt(timeout_str);
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);
                timeout = -1;
            }
            getLog().v("SDK VERSION:V1.09.01_20211110; Timeout:" + timeout);
            String type = this.commsetting.getType();
            currentCom = type;
            // Create the processor
            requestList.addAll(commands);

            this.processor = processFactory.create(type, commsetting, getLog());

            if (this.processor == null) {
                m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                getLog().e(m_transResult.Msg);
                rTransResult = m_transResult;
                return rTransResult;
            }

            this.processor.setReportedStatusListener(new ReportStatusListener() {
                @Override
                public void onReportStatus(int status) {
                    if (reportStatusListener != null) {
                        reportStatusListener.onReportStatus(status);
                    }
                }
            });

            processor.setTransResult(m_transResult);
            this.processor.setRequestList(requestList);
            this.processor.initTimer(timer, timeout);
            if (processor instanceof ProcessWithCable) {
                proxy = proxyFactory.create(commsetting);
                ((ProcessWithCable) processor).setProxy(proxy);
            }
            if (isCancel) {
                processor.CancelTrans();
            }
            try {
                m_transResult = processor.process();
                m_transResult = processor.getTransResult();
                isCancel = false;
            } catch (Exception e) {
                isCancel = false;
                e.printStackTrace();
                Log.exceptionLog(e);
                m_transResult.Msg = "PROCESS ERROR";
                getLog().v(m_transResult.Msg);
            }

            if (processor.getResponses().size() >= 1) {
                m_sResponse = processor.getResponses().get(0);
            }
            int iLen = m_sResponse.length();
            if (iLen > 0) {
                m_transResult.Response = m_sResponse;
                m_transResult.Responses = processor.getResponses();
                if ("SUCC".equals(m_transResult.Msg)) {
                    m_transResult.Code = ProcessTransResultCode.OK;
                }
            }

            currentCom = "";
            rTransResult = m_transResult;

            return rTransResult;

        } finally {

            if (processor != null) {
                processor.purgeAndCancel(timer);
                try {
                    processor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.exceptionLog(e);
                }
            }

            isProcessing = false;
            getLog().d("AbstrackPosLink End:isProcessing=" + isProcessing);

            afterProcessTrans();

            getLog().v("ProcessTrans End...");
        }
    }

    protected boolean filterResponse(String sReqType) {

        if (sReqType.equals("P00")) {

            proxy = proxyFactory.create(commsetting);

            if (proxy != null) {
                m_sResponse = proxy.proxyProcess(m_sResponse);

                if (m_sResponse.equals("HOST_CONNECT_ERROR") || m_sResponse.equals("POS_CONNECT_ERROR")) {

                    m_transResult.Code = ProcessTransResultCode.ERROR;
                    m_transResult.Msg = "POSLINK PROXY ERROR: PROXY " + m_sResponse;

                    return false;
                } else {
                    // strip the two framing characters at each end
                    m_sResponse = m_sResponse.substring(2, m_sResponse.length() - 2);
                }
            }
        }

        return true;
    }

    public UploadResult uploadLog(String[] files) {

        UploadResult result = new UploadResult();

        ProcessTransResult transResult = ProcessTrans(LogUploader.lrcSuffix());
        if (transResult.Code != ProcessTransResultCode.OK) {
            getLog().e(m_transResult.Msg);
            return result;
        }

        String strResp = transResult.Response;
        String strResult = strResp.contains("\u0003") ? strResp.substring(0, strResp.indexOf("\u0003")) : strResp;
        String[] tokens = strResult.split("\u001c", -1);
        if (tokens.length < 7) {
            getLog().e("POSLINK UNPACK ERROR");
            return result;
        }

        String resultCode = tokens[3];
        String resultTxt = tokens[4];

        if (!"000000".equals(resultCode)) {
            getLog().e(resultTxt);
            return result;
        }

        String url = tokens[5];
        String terminalUploadStatus = tokens[6];

        getLog().v("Terminal Upload Status: " + terminalUploadStatus);
        result.terminalUploadErrorCode = terminalUploadStatus;

        if (NumberParser.isEmpty(url)) {
            return result;
        }

        int posLinkUploadStatus = LogUploader.uploadLogs(url, files, result);
        getLog().v("POSLink Upload Status: " + posLinkUploadStatus);
        result.posLinkUploadErrorCode = String.valueOf(posLinkUploadStatus);

        if (posLinkUploadStatus == 0 && "0".equals(terminalUploadStatus)) {
            result.isSuccessful = true;
        }

        return result;
    }

    public String getServerIP(String ip) {
        try {
            serverAddress = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            Log.exceptionLog(e);
            serverAddress = null;
            return null;
        }
        return serverAddress.getHostAddress();
    }


    enum ProcessType {UNKNOWN, PAYMENT, MANAGE, REPORT, BATCH, CUSTOMIZE_FORM, MULTIPLE, PAYLOAD}

    public interface ReportStatusListener {
        void onReportStatus(int status);
    }

}
