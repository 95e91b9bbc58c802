/*
 * Runs one terminal transaction, turning a filled request object into a filled response object. A
 * caller stores a CommSetting and sets one of the public request fields, then calls ProcessTrans.
 * ProcessTrans resets earlier results, packs the first non-null request into a list of strings and
 * builds a ProcessBase subclass that matches the comm type. It runs that process and unpacks the
 * reply into the matching public response field. The outcome goes back through m_transResult,
 * which is shared by reference with the process object. CancelTrans and GetReportedStatus forward
 * to whichever process the latest ProcessTrans created.
 */
package com.pax.poslink;

import java.util.ArrayList;

public class PosLink {
    public static final String TIMEOUT_SET_ERROR = "TIMEOUT SET ERROR";
    private Object context = null;
    private Class<?> contextType = null;
    /**
     * Built anew by each ProcessTrans once packing succeeds and the comm type is known. It stays
     * null before that, which is why CancelTrans and GetReportedStatus check it first.
     */
    private ProcessBase process = null;
    /**
     * Parsed from the comm setting on each call. It is -1 when that text is not a number, and
     * ProcessBase.initTran treats -1 as no time limit.
     */
    private int timeOut = -1;

    /**
     * Static, so every PosLink instance shares it. ProcessTrans sets it to the comm type and
     * clears it to empty at the end of the path that runs the process and reaches unpacking.
     */
    private static String m_currentCommType = "";

    public static String getCurrentCom() {
        return m_currentCommType;
    }

    private Log m_log;
    /**
     * One timer per PosLink, handed to each process it creates, so successive transactions reuse
     * the same tick counter.
     */
    private MTimer timer = new MTimer();

    /**
     * Inputs. packTrans uses the first non-null one in the order payment, manage, batch, report. A
     * request still set from an earlier call therefore hides any later field the caller fills.
     */
    public PaymentRequest PaymentRequest = null;
    public ManageRequest ManageRequest = null;
    public BatchRequest BatchRequest = null;
    public ReportRequest ReportRequest = null;
    /**
     * Outputs. ProcessTrans nulls all four at its start and fills at most the one that matches the
     * packed request.
     */
    public PaymentResponse PaymentResponse = null;
    public ManageResponse ManageResponse = null;
    public BatchResponse BatchResponse = null;
    public ReportResponse ReportResponse = null;

    /**
     * Passed only to the manage unpacker.
     */
    public String appDataFolder = "";

    /**
     * Set by packTrans so unpackTrans knows which unpacker and which request fields to use for the
     * reply.
     */
    private processType m_ProcessType = processType.UNKNOWN;
    /**
     * packTrans replaces this with a freshly built list, which is then handed to the process by
     * reference.
     */
    private ArrayList<String> m_sRequest = new ArrayList<String>();
    ;
    private String m_sResponse = "";
    /**
     * The object ProcessTrans returns. It starts each call as ERROR, failing steps overwrite Msg,
     * and after a run it is replaced by the process's own result object.
     */
    private ProcessTransResult m_transResult = new ProcessTransResult();

    /**
     * Stores the reference and always returns true. The setting is read only when ProcessTrans
     * next runs.
     */
    public boolean SetCommSetting(CommSetting comm) {
        this.commsetting = comm;
        return true;
    }

    public CommSetting GetCommSetting() {
        return commsetting;
    }

    private CommSetting commsetting = null;

    public PosLink() {

    }

    /**
     * context and contextType are used only for the BLUETOOTH comm type, where they are passed
     * unchanged to ProcessBt.
     */
    public PosLink(Object context, Class<?> contextType) {
        this.context = context;
        this.contextType = contextType;
    }

    /**
     * Sets the result to a default error first, so every early return in ProcessTrans reports
     * failure unless a later step changes it.
     */
    private void initTrans() {
        m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
        m_transResult.Msg = "UNKNOWN ERROR";

        if (m_sRequest != null) {
            m_sRequest.clear();
        }
        m_sResponse = "";
    }

    private void initLog() {
        m_log = new Log();
    }

    private void initResponse() {
        this.PaymentResponse = null;
        this.ManageResponse = null;
        this.BatchResponse = null;
        this.ReportResponse = null;
    }

    // this method should be a non-blocking call, let it return immediately
    public void CancelTrans() {
        // Does nothing if no transaction has created a process yet.
        if (process != null) {
            process.CancelTrans();
        }
    }

    public int GetReportedStatus() {
        // Returns -1 when there is no process, the same value ProcessBase uses for nothing
        // reported.
        if (process != null) {
            return process.GetReportedStatus();
        }
        return -1;
    }

    /**
     * The steps run in a fixed order: reset, check setting, pack, parse timeout, choose transport,
     * exchange, unpack. Each early exit returns m_transResult with Code still ERROR and a Msg for
     * the failed step, for example NO COMM SETTING when no setting was stored.
     */
    public ProcessTransResult ProcessTrans() {
        int iRet = -1;
        initTrans();
        initResponse();
        initLog();
        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
                "ProcessTrans Start...");

        // 检查配置
        if (this.commsetting == null) {
            this.m_transResult.Msg = "NO COMM SETTING";
            this.m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), this.m_transResult.Msg);
            this.m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
                    "ProcessTrans End...");
            return this.m_transResult;
        }
        String commType = this.commsetting.getType();
        // Published in the static field before packing, so it is already set if a later step
        // returns early.
        m_currentCommType = commType;

        // 打包
        iRet = packTrans();
        if (iRet < 0) {
            this.m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
                    "packTrans error" + iRet);
            this.m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
                    "ProcessTrans End...");
            return this.m_transResult;
        }

        // 设置超时时间
        String sttimeout = commsetting.getTimeOut();
        try {
            // For example "60000" gives 60000, while "" or "abc" gives -1, which means no limit
            // once ProcessBase.initTran sees it.
            this.timeOut = Integer.parseInt(sttimeout);
        } catch (NumberFormatException e) {
            Log.exceptionLog(e.getMessage());
            this.timeOut = -1;
        }

        // 根据类型创建对应的process
        if (commType.compareTo("UART") == 0) {
            process = new ProcessUart(commsetting.getSerialPort(), commsetting.getBaudRate());
        } else if (commType.compareTo("TCP") == 0 || commType.compareTo("SSL") == 0 ||
                commType.compareTo("HTTP") == 0 || commType.compareTo("HTTPS") == 0) {
            String Ip = commsetting.getDestIP();
            int port;
            try {
                // A non-numeric port becomes -1 and is still passed to the transport constructor.
                port = Integer.parseInt(commsetting.getDestPort());
            } catch (NumberFormatException e) {
                Log.exceptionLog(e.getMessage());
                port = -1;
            }
            m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
                    "CommType = " + commsetting.getType() + "" + Ip + ", Port = " + port
                            + ", timeout = " + this.timeOut);
            // The outer condition guarantees one of these four branches matches, so a new process
            // is always assigned here.
            if (commType.equals("TCP")) {
                process = new ProcessTcp(Ip, port);
            } else if (commType.equals("SSL")) {
                process = new ProcessSsl(Ip, port);
            } else if (commType.equals("HTTP")) {
                process = new ProcessHttp(Ip, port);
            } else if (commType.equals("HTTPS")) {
                process = new ProcessHttps(Ip, port);
            }
        } else if (commType.compareTo("BLUETOOTH") == 0) {
            process = new ProcessBt(this.context, this.contextType, commsetting.getMacAddr());
        } else {
            this.m_transResult.Msg = "UNKNOWN COMM TYPE";
            this.m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), this.m_transResult.Msg);
            this.m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
                    "ProcessTrans End...");
            return this.m_transResult;
        }

        // The result object and the request list are shared, not copied, so the process writes its
        // outcome straight into the object this method returns.
        process.setTransResult(m_transResult);
        process.setRequestList(this.m_sRequest);
        process.initTimer(timer, this.timeOut);
        try {
            // The value process() returns is overwritten by getTransResult(). The result the
            // method ends with is whatever object the process holds after running.
            this.m_transResult = process.process();
            this.m_transResult = process.getTransResult();
        } catch (Exception e) {
            // An exception from the transport is only logged, and the result keeps whatever code
            // and message it had when the exception was thrown.
            Log.exceptionLog(e.getMessage());
            return this.m_transResult;
        }
        this.m_sResponse = process.getResponse();

        // 解析接收数据
        if (this.m_sResponse.length() > 0) {
            unpackTrans();
        }
        m_currentCommType = "";
        this.m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
                "ProcessTrans End...");
        return this.m_transResult;
    }

    // 打包
    private int packTrans() {
        int iRet = 0;
        if (this.PaymentRequest != null) {
            ArrayList<String> sRequest = new ArrayList<String>();
            iRet = packPayment.pack(PaymentRequest, sRequest);
            this.m_sRequest = sRequest;
            this.m_transResult.Msg = "PACK ERROR " + iRet;
            this.m_ProcessType = processType.PAYMENT;
            if (iRet < 0) {
                this.m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
                        "Pack paymentrequest error =" + iRet);
            }
            return iRet;
        } else if (this.ManageRequest != null) {
            ArrayList<String> sRequest = new ArrayList<String>();
            iRet = packManage.pack(ManageRequest, sRequest);
            // The manage packer's -996 is reported as READ ERROR instead of the generic PACK ERROR
            // text.
            if (iRet == -996) {
                this.m_transResult.Msg = "READ ERROR";
            } else {
                this.m_transResult.Msg = "PACK ERROR " + iRet;
            }
            this.m_sRequest = sRequest;
            this.m_ProcessType = processType.MANAGE;
            if (iRet < 0) {
                this.m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
                        "Pack ManageRequest error =" + iRet);
            }
            return iRet;
        } else if (this.BatchRequest != null) {
            ArrayList<String> sRequest = new ArrayList<String>();
            iRet = packBatch.pack(BatchRequest, sRequest);
            this.m_sRequest = sRequest;
            this.m_transResult.Msg = "PACK ERROR " + iRet;
            this.m_ProcessType = processType.BATCH;
            if (iRet < 0) {
                this.m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
                        "Pack batchrequest error =" + iRet);
            }
            return iRet;
        } else if (this.ReportRequest != null) {
            ArrayList<String> sRequest = new ArrayList<String>();
            iRet = packReport.pack(ReportRequest, sRequest);
            this.m_sRequest = sRequest;
            this.m_transResult.Msg = "PACK ERROR " + iRet;
            this.m_ProcessType = processType.REPORT;
            if (iRet < 0) {
                this.m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
                        "Pack reportrequest error =" + iRet);
            }
            return iRet;
        } else {
            this.m_ProcessType = processType.UNKNOWN;
            this.m_transResult.Msg = "REQUESTNOTSET ERROR";
            this.m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), this.m_transResult.Msg);
            return -1002;
        }
    }

    // 解析
    private void unpackTrans() {
        // The command number is read from characters 1 and 2, so at least three characters are
        // needed.
        if (this.m_sResponse.length() < 3) {
            this.m_transResult.Msg = "UNPACK DATA LEN <3";
            this.m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), this.m_transResult.Msg);
            return;
        }

        String tranType = "";
        tranType = this.m_sResponse.substring(0, 3);
        String sep = "";
        sep = sep + '\u001c';
        // String.split takes a regular expression, but 0x1C has no special meaning in one, so this
        // splits on the literal character. Trailing empty fields are dropped.
        String[] items = m_sResponse.split(sep);

        String command = items[0];
        String commandNum = command.substring(1, 3);
        int iCommand = 0;
        try {
            // A non-numeric command number ends unpacking with UNPACK ERROR and no response
            // object.
            iCommand = Integer.parseInt(commandNum);
        } catch (NumberFormatException e) {
            Log.exceptionLog(e.getMessage());
            this.PaymentResponse = null;
            this.m_transResult.Msg = "UNPACK ERROR";
            this.m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), this.m_transResult.Msg);
            return;
        }

        // Dispatch follows the request type that packTrans recorded, not anything in the reply
        // itself.
        if (m_ProcessType == processType.PAYMENT) {
            unpackPayment pay = new unpackPayment();
            if (this.PaymentRequest == null) {
                this.PaymentResponse = null;
                this.m_transResult.Msg = "INVALID REQUEST";
                this.m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), this.m_transResult.Msg);
                return;
            }
            this.PaymentResponse = new PaymentResponse();
            // The request's TenderType goes to the unpacker along with the fields.
            int iRet = pay.unpack(iCommand, items, this.PaymentResponse, this.PaymentRequest.TenderType);
            if (iRet < 0) {
                this.PaymentResponse = null;
                this.m_transResult.Msg = "UNPACK ERROR";
                this.m_log.writeLog(0, Log._FILE_(), Log._LINE_(),
                        Log._FUNC_(), "unpack PaymentResponse Error =" + iRet);
                return;
            }

            /* Log result */
            try {
                String transStr;
                if (this.PaymentRequest.TransType >= 0
                        && this.PaymentRequest.TransType < common.slTrans.length) {
                    transStr = common.slTrans[this.PaymentRequest.TransType];
                } else {
                    transStr = "TransType(NULL)";
                }

                String tendersStr;
                if (this.PaymentRequest.TenderType >= 0
                        && this.PaymentRequest.TenderType < common.slTrend.length) {
                    tendersStr = common.slTrend[this.PaymentRequest.TenderType];
                } else {
                    tendersStr = "TenderType(NULL)";
                }
                // "000000" is the result code logged as success. Any other value is logged with
                // the response's ResultTxt.
                if (this.PaymentResponse.ResultCode.compareTo("000000") == 0) {
                    this.m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
                            "Payment_" + tendersStr + "_" + transStr + " Success!");
                } else {
                    this.m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
                            "Payment_" + tendersStr + "_" + transStr + " Fail!,ResultTxt =" + PaymentResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e.getMessage());
            }
        } else if (m_ProcessType == processType.MANAGE) {
            unpackManage manage = new unpackManage();
            this.ManageResponse = new ManageResponse();
            // The manage unpacker is the only one that receives appDataFolder.
            int iRet = manage.unpack(iCommand, items, this.ManageResponse, this.appDataFolder);
            if (iRet < 0) {
                this.m_transResult.Msg = "UNPACK ERROR";
                this.ManageResponse = null;
                this.m_log.writeLog(0, Log._FILE_(), Log._LINE_(),
                        Log._FUNC_(), "unpack ManageResponse Error =" + iRet);
                return;
            }

            /* Log result */
            try {
                String transStr;
                if (this.ManageRequest.TransType >= 1
                        && this.ManageRequest.TransType <= common.slManageTrans.length) {
                    transStr = common.slManageTrans[this.ManageRequest.TransType - 1];
                } else {
                    transStr = "TransType(NULL)";
                }

                String edcStr;
                if (this.ManageRequest.EDCType >= 0
                        && this.ManageRequest.EDCType < common.slTrend.length) {
                    edcStr = common.slTrend[this.ManageRequest.EDCType];
                } else {
                    edcStr = "EDCType(NULL)";
                }

                if (this.ManageResponse.ResultCode.compareTo("000000") == 0) {
                    this.m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
                            "Manage_" + transStr + "_" + edcStr + " Success!");
                } else {
                    this.m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
                            "Manage_" + transStr + "_" + edcStr + " Fail!,ResultTxt =" + ManageResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e.getMessage());
            }
        } else if (m_ProcessType == processType.BATCH) {
            unpackBatch batch = new unpackBatch();
            this.BatchResponse = new BatchResponse();
            // The batch unpacker gets only the command number and the fields, with no request
            // value.
            int iRet = batch.unpack(iCommand, items, this.BatchResponse);
            if (iRet < 0) {
                this.BatchResponse = null;
                this.m_transResult.Msg = "UNPACK ERROR";
                this.m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
                        "unpack BatchResponse Error =" + iRet);
                return;
            }

            /* Log result */
            try {
                String transStr;
                if (this.BatchRequest.TransType >= 1
                        && this.BatchRequest.TransType <= common.slBatchTrans.length) {
                    transStr = common.slBatchTrans[this.BatchRequest.TransType - 1];
                } else {
                    transStr = "TransType(NULL)";
                }

                String edcStr;
                if (this.BatchRequest.EDCType >= 0
                        && this.BatchRequest.EDCType < common.slTrend.length) {
                    edcStr = common.slTrend[this.BatchRequest.EDCType];
                } else {
                    edcStr = "EDCType(NULL)";
                }

                if (this.BatchResponse.ResultCode.compareTo("000000") == 0) {
                    this.m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
                            "Batch_" + transStr + "_" + edcStr + " Success!");
                } else {
                    this.m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
                            "Batch_" + transStr + "_" + edcStr + " Fail!,ResultTxt =" + BatchResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e.getMessage());
            }
        } else if (m_ProcessType == processType.REPORT) {
            unpackReport report = new unpackReport();
            if (this.ReportRequest == null) {

                this.m_transResult.Msg = "INVALID REQUEST";
                this.ReportResponse = null;
                this.m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
                        "Invalid ptr of REPORT REQUEST");
                return;
            }
            this.ReportResponse = new ReportResponse();
            // The report unpacker receives the request's EDCType. The log text below takes its
            // name from slTrend_x, not the slTrend table used for manage and batch.
            int iRet = report.unpack(iCommand, items, this.ReportResponse, this.ReportRequest.EDCType);
            if (iRet < 0) {
                this.ReportResponse = null;
                this.m_transResult.Msg = "UNPACK ERROR";
                this.m_log.writeLog(0, Log._FILE_(), Log._LINE_(),
                        Log._FUNC_(), "unpack ReportResponse Error =" + iRet);
                return;
            }

            /* Log result */
            try {
                String transStr;
                if (this.ReportRequest.TransType >= 1
                        && this.ReportRequest.TransType <= common.slReportTrans.length) {
                    transStr = common.slReportTrans[this.ReportRequest.TransType - 1];
                } else {
                    transStr = "TransType(NULL)";
                }

                String edcStr;
                if (this.ReportRequest.EDCType >= 0
                        && this.ReportRequest.EDCType < common.slTrend_x.length) {
                    edcStr = common.slTrend_x[this.ReportRequest.EDCType];
                } else {
                    edcStr = "EDCType(NULL)";
                }

                String cardStr;
                // CardType is 1-based, so a value of 1 reads slCardType[0].
                if (this.ReportRequest.CardType >= 1
                        && this.ReportRequest.CardType <= common.slCardType.length) {
                    cardStr = common.slCardType[this.ReportRequest.CardType - 1];
                } else {
                    cardStr = "CardType(NULL)";
                }

                String paymentStr;
                if (this.ReportRequest.PaymentType >= 1
                        && this.ReportRequest.PaymentType <= common.slTrans.length) {
                    paymentStr = common.slTrans[this.ReportRequest.PaymentType];
                } else {
                    paymentStr = "PaymentType(NULL)";
                }

                if (this.ReportResponse.ResultCode.compareTo("000000") == 0) {
                    this.m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
                            "Report_" + transStr + "_" + edcStr + "_" + cardStr + "_" + paymentStr + " Success!");
                } else {
                    this.m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
                            "Report_" + transStr + "_" + edcStr + "_" + cardStr + "_" + paymentStr + " Fail!,ResultTxt ="
                            + ReportResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e.getMessage());
            }
        } else {
            // Reached only if m_ProcessType is UNKNOWN, which packTrans sets when no request was
            // set.
            this.m_transResult.Msg = "INVALID PROCESS TYPE";
            this.m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), this.m_transResult.Msg);
            return;
        }

        // Reached only after one of the four unpackers succeeds. The response's own ResultCode
        // never affects Code, so a declined transaction that unpacked cleanly still returns OK and
        // SUCC.
        this.m_transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        this.m_transResult.Msg = "SUCC";
        return;
    }
}
