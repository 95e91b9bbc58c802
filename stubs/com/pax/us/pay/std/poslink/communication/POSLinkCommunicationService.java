// Stand-in for the terminal maker's payment app ("BroadPOS") on the device, which the library reaches through Android
// services: POSLinkBridge (action "com.pax.us.std.poslink.aidl"), the cancel Messenger
// ("com.pax.POSLinkMessengerService"), the full-integration step Messenger
// ("com.pax.us.std.poslink.callback.aidl"), QChipBridge ("com.pax.us.std.ecr.aidl.qchip") and this
// communication service itself (bound by component). It is NOT part of the library: it answers every
// request frame from the payment-terminal stand-in (terminal.TerminalSimulator) and walks the
// interactive steps the request asks for (card number, expiry/CVV/zip prompts, PIN entry, card removal).
package com.pax.us.pay.std.poslink.communication;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pax.us.pay.std.ecr.POSLinkBridge;
import com.pax.us.pay.std.ecr.QChipBridge;
import com.pax.us.pay.std.ecr.QChipListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import terminal.TerminalSimulator;

public class POSLinkCommunicationService extends Service {
    private static final String FS = String.valueOf(TerminalSimulator.FS);
    private final TerminalSimulator terminal = new TerminalSimulator();
    private HandlerThread thread;
    private Messenger cancelMessenger, stepMessenger;
    private volatile QChipListener qchipListener;
    private volatile int qchipMode;

    @Override
    public void onCreate() {
        thread = new HandlerThread("PaymentApp");
        thread.start();
        // Registration (1) and cancel (2): doTrans answers at once, so no request is pending to abort.
        cancelMessenger = new Messenger(new Handler(thread.getLooper()));
        stepMessenger = new Messenger(new StepHandler());
    }

    @Override
    public void onDestroy() {
        thread.quit();
    }

    public TerminalSimulator terminal() { return terminal; }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction() == null ? "" : intent.getAction();
        switch (action) {
            case "com.pax.us.std.poslink.aidl": return bridge;
            case "com.pax.POSLinkMessengerService": return cancelMessenger.getBinder();
            case "com.pax.us.std.poslink.callback.aidl": return stepMessenger.getBinder();
            case "com.pax.us.std.ecr.aidl.qchip": return qchip;
            default: return new Binder();
        }
    }

    private final POSLinkBridge.Stub bridge = new POSLinkBridge.Stub() {
        @Override
        public String doTrans(String request) {
            try {
                String frame = new JSONObject(request).getString("msg");
                return new JSONObject().put("msg", terminal.handleFrame(frame)).toString();
            } catch (JSONException e) {
                return "";
            }
        }

        @Override
        public String sendMsg(String message) {
            return terminal.handleFrame(message);
        }
    };

    /** A card the reader saw while detect-anytime runs: 1 inserted, 2 swiped (reported if the mode asks for it). */
    public void reportCardCache(int state) throws RemoteException {
        QChipListener listener = qchipListener;
        if (listener != null && state > 0 && (qchipMode & (1 << (state - 1))) != 0) {
            listener.onTransEnd("{\"code\":\"900000\",\"data\":\"" + state + "\"}");
        }
    }

    private final QChipBridge.Stub qchip = new QChipBridge.Stub() {
        @Override
        public String doQChip(QChipListener listener, String request) {
            try {
                int mode = new JSONObject(request).getJSONObject("msg").getInt("qchipMode");
                if (mode == 0) return "UNSUPPORT";
                qchipMode = mode;
                qchipListener = listener;
                return TerminalSimulator.OK;
            } catch (JSONException e) {
                return "";
            }
        }

        @Override
        public void stopQChip(String request) {
            qchipListener = null;
        }
    };

    /**
     * Full-integration Messenger protocol: 1 register, 2 request, 3 step reply (code 0 or -3 abort) from the
     * POS; 3 step event, 4 final reply, 5 version, 6 step done, 8 notification to the POS.
     */
    private final class StepHandler extends Handler {
        private Messenger pos;
        private String frame;
        private final Deque<String> steps = new ArrayDeque<>();

        StepHandler() {
            super(thread.getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                String json = msg.getData().getString("MSG_JSON");
                if (msg.what == 1) {
                    pos = msg.replyTo;
                    send(5, "{\"support_area\":true,\"version_name\":1}");
                } else if (msg.what == 2) {
                    frame = new JSONObject(json).getString("msg");
                    steps.clear();
                    steps.addAll(stepsOf(frame));
                    next();
                } else if (msg.what == 3 && frame != null) {
                    String state = msg.getData().getString("MSG_STATE");
                    JSONObject reply = new JSONObject(json);
                    if (reply.optString("value").endsWith("_FLOATVIEW")) {
                        return; // hide/resume of the input area, not an answer
                    }
                    if (reply.optInt("code") == -3) {
                        finish(aborted(frame));
                    } else if (state != null && state.equals(steps.peek())) {
                        steps.poll();
                        send(6, new JSONObject().put("state", state).toString());
                        next();
                    }
                }
            } catch (JSONException | RemoteException e) {
                e.printStackTrace();
            }
        }

        private void next() throws JSONException, RemoteException {
            String step = steps.peek();
            if (step == null) {
                finish(terminal.handleFrame(frame));
                return;
            }
            send(3, new JSONObject().put("state", step).put("can_send_back", true).toString());
            if ("ENTER_PIN".equals(step) || "WARN_REMOVE_CARD".equals(step)) { // done by the cardholder at the terminal
                for (int i = 0; "ENTER_PIN".equals(step) && i < 4; i++) { // a 4-digit PIN
                    send(8, new JSONObject().put("state", "ADD_PIN_CHAR").put("can_send_back", false).toString());
                }
                steps.poll();
                send(6, new JSONObject().put("state", step).toString());
                next();
            }
        }

        private void finish(String reply) throws JSONException, RemoteException {
            frame = null;
            steps.clear();
            send(4, new JSONObject().put("msg", reply).toString());
        }

        private void send(int what, String json) throws RemoteException {
            Message m = Message.obtain(null, what);
            m.getData().putString("MSG_JSON", json);
            pos.send(m);
        }
    }

    /**
     * Steps a request asks for: A50 account entry then its expiry/CVV/zip prompts (field 13), A28/A40 PIN
     * entry, A44 card removal.
     */
    static Deque<String> stepsOf(String frame) {
        String[] f = body(frame).split(FS, -1);
        Deque<String> steps = new ArrayDeque<>();
        if (f[0].equals("A50")) {
            steps.add("INPUT_ACCOUNT");
            String[] prompts = f.length > 13 ? f[13].split(String.valueOf(TerminalSimulator.US), -1) : new String[0];
            String[] names = {"EXP_DATE", "VCODE", "ZIP_CODE"};
            for (int i = 0; i < names.length && i < prompts.length; i++) {
                if ("1".equals(prompts[i])) steps.add(names[i]);
            }
        } else if (f[0].equals("A28") || f[0].equals("A40")) {
            steps.add("ENTER_PIN");
        } else if (f[0].equals("A44")) {
            steps.add("WARN_REMOVE_CARD");
        }
        return steps;
    }

    /** The terminal's reply to a request the cardholder aborted: result code 100002. */
    static String aborted(String frame) {
        String[] f = body(frame).split(FS, -1);
        String rsp = f[0].charAt(0) + String.format("%02d", Integer.parseInt(f[0].substring(1)) + 1);
        String ver = f.length > 1 ? f[1] : "";
        byte[] b = TerminalSimulator.frame("0" + FS + rsp + FS + ver + FS + TerminalSimulator.ABORTED + FS + "ABORTED");
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    private static String body(String frame) {
        int s = frame.indexOf(TerminalSimulator.STX), e = frame.lastIndexOf(TerminalSimulator.ETX);
        return frame.substring(s + 1, e > s ? e : frame.length());
    }
}
