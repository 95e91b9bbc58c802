package com.pax.poslink;

import com.google.gson.Gson;
import com.pax.poslink.ProcessTransResult.ProcessTransResultCode;
import com.pax.poslink.entity.UploadResult;
import com.pax.poslink.internal.FullIntegrationHelper;
import com.pax.poslink.internal.LibLoadHelper;
import com.pax.poslink.internal.ProtocolConfig;
import com.pax.poslink.internal.ProtocolInitPacker;
import com.pax.poslink.internal.ProtocolInitUnpacker;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.UploadFTPHelper;
import com.pax.poslink.internal.message.Response;
import com.pax.poslink.internal.util.PaxStringUtil;
import com.pax.poslink.internal.util.PoslinkGson;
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

public abstract class AbstractPosLink {

    public static String getVersion() {
        return "1.13.00";
    }

    private ProcessBase _process = null;

    protected boolean isCancel = false;

    private static String m_currentCommType = "";

    public static String getCurrentCom()
    {
        return m_currentCommType;
    }

    private MTimer timer;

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

    private int timeOut = -1;
    private InetAddress myServer = null;

    public static final String TIMEOUT_SET_ERROR = "TIMEOUT SET ERROR";

    public interface ReportStatusListener {
        public void onReportStatus(int iStatus);
    }

    enum processType {
        UNKNOWN, PAYMENT, MANAGE, REPORT, BATCH, CUSTOMIZE_FORM, MULTIPLE,
        PAYLOAD
    }

    protected processType m_ProcessType = processType.UNKNOWN;

    private ArrayList<String> m_sRequest = new ArrayList<String>();
    protected String m_sResponse = "";

    protected ProcessTransResult m_transResult = new ProcessTransResult();

    public boolean SetCommSetting(CommSetting comm) {
        this.commsetting = comm;
        POSLinkCommSettingListenerManager.handle(comm);
        return true;
    }

    protected CommSetting commsetting = null;

    private SubLogSetting mSubLogSetting;

    private ReportStatusListener reportStatusListener;

    protected static volatile boolean isProcessing = false;

    private Proxy proxy;

    private ProtocolConfig protocolConfig;

    public void SetLogSetting(SubLogSetting logSetting) {
        mSubLogSetting = logSetting;
    }

    private LogStaticWrapper.ILog getLog() {
        return mSubLogSetting != null ? LogStaticWrapper.getLog(mSubLogSetting) :
                LogStaticWrapper.getLog();
    }

    public CommSetting GetCommSetting() {
        return this.commsetting;
    }


    private void initTrans() {
        m_transResult.Code = ProcessTransResultCode.ERROR;
        m_transResult.Msg = "POSLINK UNKNOWN ERROR";
        m_transResult.Response = "";
        m_transResult.Responses.clear();
        if (m_sRequest != null)
            m_sRequest.clear();
        m_sResponse = "";
        this.protocolConfig = null;
    }

    private void initLog() {
    }

    private void initResponse() {
        PaymentResponse = null;
        ManageResponse = null;
        BatchResponse = null;
        ReportResponse = null;

    }

    AbstractPosLink() {
    }

    AbstractPosLink(ProcessFactoryDefault processFactory,
                    ProxyFactory proxyFactory) {
        this.processFactory = processFactory;
        this.proxyFactory = proxyFactory;
    }

    public void CancelTrans() {
        isCancel = true;
        if (_process != null)
            _process.CancelTrans();
    }

    public int GetReportedStatus() {
        if (_process != null)
            return _process.GetReportedStatus();
        else
            return -1;
    }

    public void setReportStatusListener(ReportStatusListener reportListener) {
        this.reportStatusListener = reportListener;
    }

    public ProcessTransResult ProcessTrans() {
        getLog().v("ProcessTrans Start...");

        if (POSListenerLauncher.getInstance().isProxyProcessing()) {
            m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            m_transResult.Msg = "POSLINK PROXY ERROR: POS BUSYING, PLEASE WAIT";
            getLog().v(m_transResult.Msg);
            getLog().v("ProcessTrans End...");
            return m_transResult;
        }

        try {
            beforeProcessTrans();
            isProcessing = true;
            timer = new MTimer();
            int iRet = -1;


            initTrans();
            initResponse();
            initLog();

            if (this.commsetting == null) {
                m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            String sttimeout = this.commsetting.getTimeOut();
            try {
                timeOut = Integer.parseInt(sttimeout);
            } catch (NumberFormatException e) {
                getLog().v("Timeout:" + sttimeout);
                timeOut = -1;
            }
            getLog().v("SDK VERSION:V1.13.00_20230606; Timeout:" + timeOut);
            String commType = commsetting.getType();
            m_currentCommType = commType;

            _process = processFactory.create(
                    commType, this.commsetting, getLog());

            if (_process == null) {
                m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            if (!getProtocolType()) {
                getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            _process.setReportedStatusListener(new ReportStatusListener() {
                @Override
                public void onReportStatus(int iStatus) {
                    if (reportStatusListener != null) {
                        reportStatusListener.onReportStatus(iStatus);
                    }
                }
            });

            iRet = packTrans();

            if (iRet < 0) {
                String msg = POSLinkCommon.PACK_ERROR_MESSAGE.get(iRet);
                m_transResult.Msg = String.format("%s: %s", "PACK ERROR ", msg);
                getLog().e("packTrans error : " + m_transResult.Msg);
                return m_transResult;
            }

            _process.setTransResult(m_transResult);
            _process.setRequestList(m_sRequest);
            _process.initTimer(timer, timeOut);

            if (isCancel) {
                _process.CancelTrans();
            }

            try {

                m_transResult = _process.process();
                m_transResult = _process.getTransResult();
                isCancel = false;
            } catch (Exception e) {
                isCancel = false;
                e.printStackTrace();
                Log.exceptionLog(e);
                m_transResult.Msg = "PROCESS ERROR";
                getLog().v(m_transResult.Msg);
            }

            m_sResponse = _process.getResponse();

            if (m_sResponse.length() > 0) {

                if (protocolConfig != null
                        && protocolConfig.protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    unpackPJTrans();
                } else {
                    unpackTrans();
                }
            }

            m_currentCommType = "";

            return m_transResult;
        } finally {
            if (_process != null) {
                _process.purgeAndCancel(timer);
                try {
                    _process.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.exceptionLog(e);
                }
            }
            FullIntegrationHelper.setFullIntegrationCmd(false);
            isProcessing = false;
            getLog().d("AbstrackPosLink End:isProcessing=" + isProcessing);
            afterProcessTrans();
            getLog().v("ProcessTrans End...");
        }
    }

    public boolean getProtocolType() {
        if (_process == null) {
            return true;
        }

        if (ManageRequest == null) {
            return true;
        }

        if (!POSLinkCommon.isUpdateResourceCmd(ManageRequest.TransType)) {
            return true;
        }

        if (!LibLoadHelper.loadGsonLib() || !LibLoadHelper.loadOkHttpLib()) {
            return true;
        }

        ArrayList<String> requests = new ArrayList<>();
        ProtocolInitPacker.pack(requests);

        String response = "";
        _process.setRequestList(requests);
        _process.initTimer(timer, timeOut);

        try {
            ProcessTransResult transResult = _process.process();
            response = _process.getResponse();
            if (transResult.Code == ProcessTransResultCode.OK && response.length() > 0) {

                protocolConfig = ProtocolInitUnpacker.unpack(response);
                try {
                    _process.close();
                } catch (IOException e) {
                    Log.exceptionLog(e);
                }
                _process = processFactory.create(commsetting.getType(), commsetting,
                        protocolConfig.protocolType, getLog());
                _process.setProtocolType(protocolConfig);
                _process.setLastPackageRecvTimeout(ManageRequest.TimeOut);
            } else {
                if ("POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE".equals(transResult.Msg)) {
                    return true;
                }

                protocolConfig = null;
                m_transResult.Msg = transResult.Msg;
                m_transResult.Code = transResult.Code;
                return false;
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
            m_transResult.Msg = "PROCESS ERROR";
            return false;
        }

        return true;
    }

    public ProcessTransResult ProcessTrans(String request) {
        List<String> listRequest = new ArrayList<>();
        listRequest.add(request);
        return ProcessTrans(listRequest);
    }

    public ProcessTransResult ProcessTrans(List<String> requestList) {
        getLog().v("ProcessTrans Start...");

        if (POSListenerLauncher.getInstance().isProxyProcessing()) {
            m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            m_transResult.Msg = "POSLINK PROXY ERROR: POS BUSYING, PLEASE WAIT";
            getLog().v(m_transResult.Msg);
            getLog().v("ProcessTrans End...");
            return m_transResult;
        }

        try {
            beforeProcessTrans();

            isProcessing = true;
            timer = new MTimer();

            initTrans();
            initResponse();
            initLog();

            if (this.commsetting == null) {
                m_transResult.Msg = "NO COMM SETTING";
                getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            String sttimeout = this.commsetting.getTimeOut();
            try {
                timeOut = Integer.parseInt(sttimeout);
            } catch (NumberFormatException e) {
                getLog().v("Timeout:" + sttimeout);
                timeOut = -1;
            }
            getLog().v("SDK VERSION:V1.13.00_20230606; Timeout:" + timeOut);

            String commType = commsetting.getType();
            m_currentCommType = commType;
            m_sRequest.addAll(requestList);

            _process = processFactory.create(commType, this.commsetting, getLog());

            if (_process == null) {
                m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            _process.setReportedStatusListener(new ReportStatusListener() {
                @Override
                public void onReportStatus(int iStatus) {
                    if (reportStatusListener != null) {
                        reportStatusListener.onReportStatus(iStatus);
                    }
                }
            });

            _process.setTransResult(m_transResult);
            _process.setRequestList(m_sRequest);
            _process.initTimer(timer, timeOut);
            if (_process instanceof ProcessWithCable) {
                proxy = proxyFactory.create(this.commsetting);
                ((ProcessWithCable) _process).setProxy(proxy);
            }

            if (isCancel) {
                _process.CancelTrans();
            }

            try {
                m_transResult = _process.process();
                m_transResult = _process.getTransResult();
                isCancel = false;
            } catch (Exception e) {
                isCancel = false;
                e.printStackTrace();
                Log.exceptionLog(e);
                m_transResult.Msg = "PROCESS ERROR";
                getLog().v(m_transResult.Msg);
            }

            if (_process.getResponses().size() >= 1) {
                m_sResponse = _process.getResponses().get(0);
            }

            if (m_sResponse.length() > 0) {
                m_transResult.Response = m_sResponse;
                m_transResult.Responses = _process.getResponses();
                if ("SUCC".equals(m_transResult.Msg))
                    m_transResult.Code = ProcessTransResultCode.OK;
            }

            m_currentCommType = "";
            return m_transResult;
        } finally {
            if (_process != null) {
                _process.purgeAndCancel(timer);
                try {
                    _process.close();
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

    public static boolean isProcessing() {
        return isProcessing;
    }

    protected abstract void afterProcessTrans();

    protected abstract void beforeProcessTrans();

    private int packTrans() {
        int iRet = 0;

        if (PaymentRequest != null) {
            ArrayList<String> sRequest = new ArrayList<String>();
            iRet = PaymentPacker.pack(PaymentRequest, sRequest);
            m_sRequest = sRequest;
            m_ProcessType = processType.PAYMENT;
            if (iRet < 0) {
                String msg = "";
                msg = POSLinkCommon.PACK_ERROR_MESSAGE.get(iRet);
                getLog().e("Pack PaymentRequest error =" + msg);
            }
            return iRet;
        } else if (ManageRequest != null) {
            ArrayList<String> sRequest = new ArrayList<String>();

            if (protocolConfig != null
                    && protocolConfig.protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                iRet = ManagePacker.packWithProtocol(ManageRequest, sRequest, protocolConfig);
            } else {
                iRet = ManagePacker.pack(ManageRequest, sRequest);
            }

            if (iRet == -996) {
                m_transResult.Msg = "READ ERROR";
            }

            m_sRequest = sRequest;
            m_ProcessType = processType.MANAGE;
            if (iRet < 0) {
                String msg = "";
                msg = POSLinkCommon.PACK_ERROR_MESSAGE.get(iRet);
                getLog().e("Pack ManageRequest error =" + msg);
            }
            return iRet;
        } else if (BatchRequest != null) {
            ArrayList<String> sRequest = new ArrayList<String>();
            iRet = BatchPacker.pack(BatchRequest, sRequest);
            m_sRequest = sRequest;
            m_ProcessType = processType.BATCH;
            if (iRet < 0) {
                String msg = "";
                msg = POSLinkCommon.PACK_ERROR_MESSAGE.get(iRet);
                getLog().e("Pack BatchRequest error =" + msg);
            }
            return iRet;
        } else if (ReportRequest != null) {
            ArrayList<String> sRequest = new ArrayList<String>();
            iRet = ReportPacker.pack(ReportRequest, sRequest);
            m_sRequest = sRequest;
            m_ProcessType = processType.REPORT;
            if (iRet < 0) {
                String msg = "";
                msg = POSLinkCommon.PACK_ERROR_MESSAGE.get(iRet);
                getLog().e("Pack ReportRequest error =" + msg);
            }
            return iRet;
        } else if (CustomFormRequest != null) {
            ArrayList<String> sRequest = new ArrayList<String>();
            iRet = CustomizeFormPacker.pack(CustomFormRequest, sRequest);
            m_sRequest = sRequest;
            m_ProcessType = processType.CUSTOMIZE_FORM;
            if (iRet < 0) {
                String msg = "";
                msg = POSLinkCommon.PACK_ERROR_MESSAGE.get(iRet);
                getLog().e("Pack customizeFormRequest error =" + msg);
            }
            return iRet;
        } else if (MultipleCommandsRequest != null) {
            ArrayList<String> sRequest = new ArrayList<String>();
            iRet = MultiplePacker.pack(MultipleCommandsRequest, sRequest, getLog());
            m_sRequest = sRequest;
            m_ProcessType = processType.MULTIPLE;
            if (iRet < 0) {
                String msg = "";
                msg = POSLinkCommon.PACK_ERROR_MESSAGE.get(iRet);
                getLog().e("Pack customizeFormRequest error =" + msg);
            }
            return iRet;
        } else if (PayloadRequest != null) {
            ArrayList<String> sRequest = new ArrayList<String>();
            iRet = PayloadPacker.pack(PayloadRequest, sRequest);
            m_sRequest = sRequest;
            m_ProcessType = processType.PAYLOAD;
            if (iRet < 0) {
                String msg = "";
                msg = POSLinkCommon.PACK_ERROR_MESSAGE.get(iRet);
                getLog().e("Pack PayloadRequest error =" + msg);
            }
            return iRet;
        } else {
            m_ProcessType = processType.UNKNOWN;
            m_transResult.Msg = "REQUESTNOTSET ERROR";
            getLog().e(m_transResult.Msg);
            return -1002;
        }
    }

    protected void unpackTrans() {

        if (m_sResponse.length() < 3) {
            m_transResult.Msg = "UNPACK DATA LEN <3";
            getLog().e(m_transResult.Msg);
            return;
        }

        String tranType = "";

        tranType = m_sResponse.substring(0, 3);

        if (!filterResponse(tranType)) {
            return;
        }

        String sep = "\u001c";
        String[] stItem;

        // exclude LRC tail
        if (m_sResponse.contains("\u0003")) {
            stItem = m_sResponse.substring(0,
                    m_sResponse.lastIndexOf("\u0003"))
                    .split(sep, -1);
        } else {
            stItem = m_sResponse.split(sep, -1);
        }

        String command = stItem[0];
        int iCommand = 0;

        if (command.length() < 3) {
            if (m_ProcessType != processType.MULTIPLE) {
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                getLog().e(m_transResult.Msg);
                return;
            }
        } else {
            String commandNum = command.substring(1, 3);

            try {
                iCommand = Integer.parseInt(commandNum);
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                getLog().e(m_transResult.Msg);
                return;
            }
        }

        if (m_ProcessType == processType.PAYMENT) {
            PaymentUnpacker pay = new PaymentUnpacker();

            if (PaymentRequest == null) {
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "INVALID REQUEST";
                getLog().e(m_transResult.Msg);
                return;
            }

            PaymentResponse = new PaymentResponse();
            int iRet = pay.unpack(iCommand, stItem, PaymentResponse, PaymentRequest.TenderType);
            if (iRet < 0) {
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";

                getLog().e("unpack PaymentResponse Error =" + iRet);
                return;
            }
            try {
                String strTransType = "TransType";
                String strTenderType = "TenderType";
                if (PaymentRequest.TransType >= 0
                        && PaymentRequest.TransType < POSLinkCommon.slTrans.length) {
                    strTransType = POSLinkCommon.slTrans[PaymentRequest.TransType];
                } else {
                    strTransType = strTransType + "(NULL)";
                }

                if (PaymentRequest.TenderType >= 0
                        && PaymentRequest.TenderType < POSLinkCommon.slTrend.length) {
                    strTenderType = POSLinkCommon.slTrend[PaymentRequest.TenderType];
                } else {
                    strTenderType = strTenderType + "(NULL)";
                }

                if (PaymentResponse.ResultCode.compareTo("000000") == 0) {
                    getLog().v("Payment_" + strTenderType + "_" + strTransType
                            + " Success!");
                } else {
                    getLog().e("Payment_" + strTenderType + "_" + strTransType + " Fail!" + ",ResultTxt =" + PaymentResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        } else if (m_ProcessType == processType.MANAGE) {
            ManageUnpacker manage = new ManageUnpacker();

            ManageResponse = new ManageResponse();
            int iRet = manage.unpack(iCommand, stItem


                    , ManageResponse, appDataFolder, ManageRequest.SigSavePath);

            if (iRet < 0) {
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                ManageResponse = null;
                getLog().e("unpack ManageResponse Error =" + iRet);
                return;
            }
            try {

                String strTransType = "TransType";
                String strEDCType = "EDCType";
                if (ManageRequest.TransType >= 1
                        && ManageRequest.TransType <= POSLinkCommon.slManageTrans.length) {
                    strTransType = POSLinkCommon.slManageTrans[ManageRequest.TransType - 1];
                } else {
                    strTransType = strTransType + "(NULL)";
                }
                if (ManageRequest.EDCType >= 0
                        && ManageRequest.EDCType < POSLinkCommon.slTrend_x.length) {
                    strEDCType = POSLinkCommon.slTrend_x[ManageRequest.EDCType];
                } else {
                    strEDCType = strEDCType + "(NULL)";
                }

                if (ManageResponse.ResultCode.compareTo("000000") == 0) {
                    getLog().v("Manage_" + strTransType + "_" + strEDCType
                            + " Success!");
                } else {
                    getLog().e("Manage_" + strTransType + "_" + strEDCType
                            + " Fail!,ResultTxt =" + ManageResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        } else if (m_ProcessType == processType.BATCH) {
            BatchUnpacker batch = new BatchUnpacker();

            BatchResponse = new BatchResponse();

            int iRet = batch.unpack(iCommand, stItem, BatchResponse);
            if (iRet < 0) {
                BatchResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";

                getLog().e("unpack BatchResponse Error =" + iRet);
                return;
            }
            try {


                String strTransType = "TransType";
                String strEDCType = "EDCType";
                if (BatchRequest.TransType >= 1
                        && BatchRequest.TransType <= POSLinkCommon.slBatchTrans.length) {
                    strTransType = POSLinkCommon.slBatchTrans[BatchRequest.TransType - 1];
                } else {
                    strTransType = strTransType + "(NULL)";
                }

                if (BatchRequest.EDCType >= 0
                        && BatchRequest.EDCType < POSLinkCommon.slTrend.length) {
                    strEDCType = POSLinkCommon.slTrend[BatchRequest.EDCType];
                } else {
                    strEDCType = strEDCType + "(NULL)";
                }

                if (BatchResponse.ResultCode.compareTo("000000") == 0) {
                    getLog().v("Batch_" + strTransType + "_" + strEDCType
                            + " Success!");
                } else {
                    getLog().e("Batch_" + strTransType + "_" + strEDCType
                            + " Fail!,ResultTxt =" + BatchResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        } else if (m_ProcessType == processType.REPORT) {
            ReportUnpacker report = new ReportUnpacker();

            if (ReportRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";
                m_transResult.Code = ProcessTransResultCode.ERROR;
                ReportResponse = null;
                getLog().e("Invalid ptr of REPORT REQUEST");
                return;
            }
            ReportResponse = new ReportResponse();

            int iRet = report.unpack(iCommand, stItem, ReportResponse, ReportRequest.EDCType);

            if (iRet < 0) {
                ReportResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                getLog().e("unpack ReportResponse Error =" + iRet);
                return;
            }
            try {

                String strTransType = "TransType";
                String strEDCType = "EDCType";
                String strCardType = "CardType";
                String strPaymentType = "PaymentType";

                if (ReportRequest.TransType >= 1
                        && ReportRequest.TransType <= POSLinkCommon.slReportTrans.length) {
                    strTransType = POSLinkCommon.slReportTrans[ReportRequest.TransType - 1];
                } else {
                    strTransType = strTransType + "(NULL)";
                }
                if (ReportRequest.EDCType >= 0
                        && ReportRequest.EDCType < POSLinkCommon.slTrend_x.length) {
                    strEDCType = POSLinkCommon.slTrend_x[ReportRequest.EDCType];
                } else {
                    strEDCType = strEDCType + "(NULL)";
                }
                if (ReportRequest.CardType >= 1
                        && ReportRequest.CardType <= POSLinkCommon.slCardType.length) {
                    strCardType = POSLinkCommon.slCardType[ReportRequest.CardType - 1];
                } else {
                    strCardType = strCardType + "(NULL)";
                }

                if (ReportRequest.PaymentType >= 1
                        && ReportRequest.PaymentType <= POSLinkCommon.slTrans.length) {
                    strPaymentType = POSLinkCommon.slTrans[ReportRequest.PaymentType];
                } else {
                    strPaymentType = strPaymentType + "(NULL)";
                }

                if (ReportResponse.ResultCode.compareTo("000000") == 0) {
                    getLog().v("Report_" + strTransType + "_" + strEDCType + "_" + strCardType + "_" + strPaymentType
                            + " Success!");
                } else {
                    getLog().e("Report_" + strTransType + "_" + strEDCType + "_" + strCardType + "_" + strPaymentType
                            + " Fail!,ResultTxt =" + ReportResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        } else if (m_ProcessType == processType.CUSTOMIZE_FORM) {
            CustomizeFormUnpacker unPacker = new CustomizeFormUnpacker();

            if (CustomFormRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";
                m_transResult.Code = ProcessTransResultCode.ERROR;
                ReportResponse = null;
                getLog().v("Invalid CustomFormRequest");
                return;
            }

            CustomFormResponse = new CustomFormResponse();
            int iRet = unPacker.unpack(command, stItem, CustomFormResponse);
            if (iRet < 0) {
                CustomFormResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                getLog().v("unpack CustomFormManage Error =" + iRet);
                return;
            }

            if ("000000".equals(CustomFormResponse.ResultCode)) {
                getLog().v("CustomFormManage Success");
            } else {
                getLog().v("CustomFormManage Fail, ResultTxt=" + CustomFormResponse.ResultTxt);
            }
        } else if (m_ProcessType == processType.MULTIPLE) {
            MultipleUnpacker unPacker = new MultipleUnpacker();


            if (MultipleCommandsRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";
                m_transResult.Code = ProcessTransResultCode.ERROR;
                ReportResponse = null;
                getLog().v("Invalid MultipleCommandsRequest");
                return;
            }

            MultipleCommandsResponse = new MultipleCommandsResponse();
            int iRet = unPacker.unpack(stItem, MultipleCommandsResponse,
                    MultipleCommandsRequest, appDataFolder, getLog());
            if (iRet < 0) {
                CustomFormResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                getLog().v("unpack MultipleCommands Error =" + iRet);
                return;
            }

            if ("000000".equals(MultipleCommandsResponse.ResultCode)) {
                getLog().v("MultipleCommands Success");
            } else {
                getLog().v("MultipleCommands Fail, ResultCode="
                        + MultipleCommandsResponse.ResultCode);
            }


        } else if (m_ProcessType == processType.PAYLOAD) {

            PayloadUnpacker payloadUnpacker = new PayloadUnpacker();

            PayloadResponse = new PayloadResponse();

            int iRet = payloadUnpacker.unpack(iCommand, stItem, PayloadResponse);
            if (iRet < 0) {
                PayloadResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";

                getLog().e("unpack PayloadResponse Error =" + iRet);
                return;
            }
            try {

                if (PayloadResponse.ResultCode.compareTo("000000") == 0) {
                    getLog().v("Payload" + " Success!");
                } else {
                    getLog().e("Batch" + " Fail!,ResultTxt =" + PayloadResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        } else {
            m_transResult.Code = ProcessTransResultCode.ERROR;
            m_transResult.Msg = "INVALID PROCESS TYPE";
            getLog().e(m_transResult.Msg);
            return;
        }
        m_transResult.Code = ProcessTransResultCode.OK;
        m_transResult.Msg = "SUCC";

    }

    private void unpackPJTrans() {
        if (m_sResponse.length() == 0) {
            m_transResult.Msg = "POSLINK UNPACK ERROR";
            getLog().e(m_transResult.Msg);
            return;
        }

        String responseJson = m_sResponse;
        try {
            Gson gson = PoslinkGson.getGson();
            Response commResponseJsonEntity = gson.fromJson(responseJson, Response.class);
            List<Response.ResponseCommand> responses = commResponseJsonEntity.getResponse();
            Response.ResponseStatus properties;
            String command;
            String responseCode;
            String responseMessage;
            String strEDCType;


            for (Response.ResponseCommand response : responses) {
                properties = response.getProperties();
                command = response.getCommand();

                if ("UploadResourceFile".equals(command)) {
                    responseCode = properties.getResponseCode();
                    responseMessage = properties.getResponseMessage();

                    ManageResponse = new ManageResponse();
                    ManageResponse.ResultCode = responseCode;
                    ManageResponse.ResultTxt = responseMessage;

                    strEDCType = "EDCType";
                    strEDCType = strEDCType + "(NULL)";

                    if (ManageResponse.ResultCode.compareTo("000000") == 0) {
                        getLog().v("Manage_" + command + "_" + strEDCType
                                + " Success!");
                    } else {
                        getLog().e("Manage_" + command + "_" + strEDCType
                                + " Fail!,ResultTxt =" + ManageResponse.ResultTxt);
                    }
                    m_transResult.Code = ProcessTransResultCode.OK;
                    m_transResult.Msg = responseMessage;
                } else {
                    m_transResult.Code = ProcessTransResultCode.ERROR;
                    m_transResult.Msg = "POSLINK UNPACK ERROR";
                    getLog().e(m_transResult.Msg);
                    return;
                }

            }
        } catch (Exception e) {
            Log.exceptionLog(e);
            m_transResult.Code = ProcessTransResultCode.ERROR;
            m_transResult.Msg = "POSLINK UNPACK ERROR";
            getLog().e(m_transResult.Msg);
            return;
        }
    }

    /**
     * return false if response s is not valid
     *
     * @param tranType the first three characters of the response
     * @return false if the proxy reported a connection error
     */
    protected boolean filterResponse(String tranType) {
        if (tranType.equals("P00")) {
            proxy = proxyFactory.create(this.commsetting);
            if (proxy != null) {
                m_sResponse = proxy
                        .proxyProcess(m_sResponse);

                if (m_sResponse.equals("HOST_CONNECT_ERROR")
                        || m_sResponse.equals("POS_CONNECT_ERROR")) {
                    m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    m_transResult.Msg = "POSLINK PROXY ERROR: PROXY "
                            + m_sResponse;
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * @param filePaths file names(full path) which are need to upload for diagnose
     * @return the upload result
     */
    public UploadResult uploadLog(String[] filePaths) {
        UploadResult upLoadResult = new UploadResult();

        String request = UploadFTPHelper.packRequest();
        ProcessTransResult result = ProcessTrans(request);

        if (result.Code != ProcessTransResultCode.OK) {
            getLog().e(m_transResult.Msg);
            return upLoadResult;
        }

        String response = result.Response;
        if (response.contains("\u0003")) {
            response = response.substring(0, response.indexOf("\u0003"));
        }
        String[] responseItem = response.split("\u001c", -1);
        if (responseItem.length < 7) {
            getLog().e("POSLINK UNPACK ERROR");
            return upLoadResult;
        }

        String code = responseItem[3];
        String message = responseItem[4];

        if (!"000000".equals(code)) {
            getLog().e(message);
            return upLoadResult;
        }

        String param = responseItem[5];
        String uploadStatus = responseItem[6];
        getLog().v("Terminal Upload Status: " + uploadStatus);
        upLoadResult.terminalUploadErrorCode = uploadStatus;

        if (PaxStringUtil.isEmpty(param)) {
            return upLoadResult;
        }


        int ret = UploadFTPHelper.doUploadLog(param, filePaths, upLoadResult);
        getLog().v("POSLink Upload Status: " + ret);
        upLoadResult.posLinkUploadErrorCode = String.valueOf(ret);
        if (ret == 0 && "0".equals(uploadStatus)) {
            upLoadResult.isSuccessful = true;
            return upLoadResult;
        }
        return upLoadResult;
    }

    /**
     * Obtain the IP address of the host according to the device name
     *
     * @param host device name
     */
    public String getServerIP(String host) {

        try {
            myServer = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            Log.exceptionLog(e);
            myServer = null;
        }
        return myServer != null ? myServer.getHostAddress() : null;
    }
}
