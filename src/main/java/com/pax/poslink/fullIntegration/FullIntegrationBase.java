package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.AbstractPosLink;
import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PosLink;
import com.pax.poslink.aidl.AIDLCallbackConnection;
import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.aidl.ProcessFactoryAIDLCallback;
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.internal.FullIntegrationHelper;
import com.pax.poslink.proxy.ProxyFactory;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONObject;

/**
 * The type Full integration base.
 */
public class FullIntegrationBase {
    /**
     * The PosLink.
     */
    protected PosLink posLink;

    /**
     * The interface Enter security call back.
     */
    public interface BaseEnterSecurityCallback {
        /**
         * On added security character.
         */
        void onAddedSecurityCharacter();

        /**
         * On deleted security character.
         */
        void onDeletedSecurityCharacter();
    }

    /**
     * The interface Enter pin call back.
     */
    public interface BaseEnterPinCallback {
        /**
         * On added pin character.
         */
        void onAddedPinCharacter();

        /**
         * On clear pin.
         */
        void onClearPin();
    }

    /**
     * The interface Current step callback.
     */
    public interface CurrentStepCallback {
        /**
         * On success.
         */
        void onSuccess();

        /**
         * On fail.
         *
         * @param responseCode the response code
         * @param msg          the msg
         */
        void onFail(String responseCode, String msg);
    }

    /**
     * The interface Fat current step callback.
     */
    public interface FatCurrentStepCallback extends CurrentStepCallback {
        /**
         * On success.
         *
         * @param data the data
         */
        void onSuccess(JSONObject data);
    }


    /**
     * The interface Communicate finish callback.
     */
    protected interface CommunicateFinishCallback {
        /**
         * On finish base response.
         *
         * @param posLink the pos link
         * @return the base response
         */
        BaseResponse onFinish(PosLink posLink);
    }

    /**
     * The MessageSender.
     */
    protected AIDLCallbackConnection.MessageSender messageSender;


    /**
     * The Current step callback container.
     */
    protected Map<String, CurrentStepCallback> currentStepCallbackMap = new HashMap<>();


    /**
     * The Pending state data.
     */
    Map<String, String> pendingStateData = new HashMap<>();

    /**
     * The Active states.
     */
    List<String> activeStates = new LinkedList<>();


    /**
     * The Current step callback.
     */
    protected CurrentStepCallback currentStepCallback;


    /**
     * The Current state stack.
     */
    protected static volatile Stack<IOneStep.CurrentStateInfo> currentStateStack = new Stack<>();

    /**
     * Dropping the sender means abort() can no longer reply to the terminal until the next event
     * supplies a new one.
     */
    private void clearMessageSender() {
        messageSender = null;
    }

    /**
     * Clears both the single callback used by onFail and every per-state callback still waiting
     * for a forward.
     */
    private void clearStepCallbacks() {
        currentStepCallback = null;
        currentStepCallbackMap.clear();
    }

    /**
     * Init.
     *
     * @param commSetting the comm setting
     */
    protected static void init(CommSetting commSetting) {
        // Only the AIDL comm type turns the flag on. Any other type leaves it as it was.
        if ("AIDL".equals(commSetting.getType())) {
            FullIntegrationHelper.setFullIntegrationCmd(true);
        }
    }

    /**
     * Reset.
     */
    protected static void reset() {
        // Turns the flag off whatever comm type turned it on.
        FullIntegrationHelper.setFullIntegrationCmd(false);
    }

    /**
     * onFinish is posted through the runner container, so the caller's callback runs there and not
     * on the worker thread.
     */
    private static void notifyFinish(final BasePOSLinkCallback posLinkCallback, final IOneStep.HandlerRunnerContainer runnerContainer
            , final BaseResponse baseResponse) {
        runnerContainer.run(new Runnable() {
            @Override
            public void run() {
                posLinkCallback.onFinish(baseResponse);
            }
        });
    }

    /**
     * The Runner container.
     */
    private IOneStep.HandlerRunnerContainer runnerContainer;

    /**
     * The Communicate without callback.
     *
     * @param <T>              the type parameter
     * @param context          the context
     * @param t                the request
     * @param commSetting      the comm setting
     * @param posLinkCallback  the pos link callback
     * @param runnerContainer  the runner container
     * @param finishCallback   the finish callback
     * @param statusListener   the status listener
     */
    protected <T> void communicateWithoutCallback(Context context, T t, CommSetting commSetting
            , BasePOSLinkCallback posLinkCallback, IOneStep.HandlerRunnerContainer runnerContainer
            , CommunicateFinishCallback finishCallback, AbstractPosLink.ReportStatusListener statusListener) {
        // A new PosLink is built for each call and stored in the field. abort() on the singleton
        // then cancels the latest transaction.
        PosLink posLink = new PosLink(context);
        this.posLink = posLink;
        posLink.SetCommSetting(commSetting);
        if (t instanceof PaymentRequest) {
            posLink.PaymentRequest = (PaymentRequest) t;
        } else if (t instanceof ManageRequest) {
            posLink.ManageRequest = (ManageRequest) t;
        }
        // The listener is attached only when non-null. It is detached again after the finish
        // callback so later reports stop reaching it.
        if (statusListener != null) {
            posLink.setReportStatusListener(statusListener);
        }
        // The finish callback performs the exchange. Whatever response it returns is what
        // posLinkCallback receives.
        BaseResponse baseResponse = finishCallback.onFinish(posLink);
        posLink.setReportStatusListener(null);
        notifyFinish(posLinkCallback, runnerContainer, baseResponse);
    }

    /**
     * The Communicate without callback.
     *
     * @param <T>              the type parameter
     * @param context          the context
     * @param t                the request
     * @param commSetting      the comm setting
     * @param posLinkCallback  the pos link callback
     * @param runnerContainer  the runner container
     * @param finishCallback   the finish callback
     */
    protected <T> void communicateWithoutCallback(Context context, T t, CommSetting commSetting
            , BasePOSLinkCallback posLinkCallback, IOneStep.HandlerRunnerContainer runnerContainer
            , CommunicateFinishCallback finishCallback) {
        // Passes a null listener, so no status is reported.
        communicateWithoutCallback(context, t, commSetting, posLinkCallback, runnerContainer, finishCallback, null);
    }

    /**
     * The Communicate with callback.
     *
     * @param <T>              the type parameter
     * @param context          the context
     * @param connectParam     the connect param
     * @param t                the request
     * @param commSetting      the comm setting
     * @param posLinkCallback  the pos link callback
     * @param aidlCallback     the aidl callback
     * @param runnerContainer  the runner container
     * @param stateMapStep     the state map step
     * @param finishCallback   the finish callback
     */
    protected <T> void communicateWithCallback(final Context context, AIDLCallbackConnection.ConnectParam connectParam, T t
            , CommSetting commSetting, final BasePOSLinkCallback posLinkCallback, final BaseAIDLCallback aidlCallback
            , final IOneStep.HandlerRunnerContainer runnerContainer, final Map<String, IOneStep> stateMapStep
            , CommunicateFinishCallback finishCallback) {
        // Stored so setCurrentStepCallback can later forward a pending message on the same runner.
        this.runnerContainer = runnerContainer;

        PosLink posLink = new PosLink(new ProcessFactoryAIDLCallback(context, connectParam, new AIDLCallbackConnection.AIDLCallback() {
            @Override
            public void onEvent(final String msg, AIDLCallbackConnection.MessageSender sender) {
                // The sender from the latest event is kept. abort() uses it to reply for the state
                // on top of the stack.
                messageSender = sender;
                IOneStep.CurrentStateInfo stateInfo = IOneStep.Const.onEvent(msg, runnerContainer, stateMapStep, aidlCallback);

                // Each event pushes its state and each forward pops one, so the stack top is the
                // newest state still awaiting an answer. The stack is static, so it is shared by
                // every instance.
                currentStateStack.push(stateInfo);
                // Marks the state so a forward that arrives before its callback is registered gets
                // held, not dropped.
                activeStates.add(stateInfo.getState());
                LogStaticWrapper.getLog().v(stateInfo.toString());
                runnerContainer.run(new EventDispatchRunnable(stateInfo, msg));
            }

            @Override
            public void onForward(String msg) {
                String state;

                // The emptiness check prevents an EmptyStackException when a forward has no
                // matching event.
                if (!currentStateStack.empty()) {
                    currentStateStack.pop();
                }

                try {
                    // optString yields "" when the message has no state key. That matches no
                    // registered state unless "" was registered.
                    state = new JSONObject(msg).optString("state");
                    LogStaticWrapper.getLog().v("onForward, state=" + state);
                    // A per-state callback is used once, then it is removed together with the
                    // active mark.
                    synchronized (FullIntegrationBase.this) {
                        if (currentStepCallbackMap.containsKey(state)) {
                            IOneStep.Const.onEventForward(msg, runnerContainer, currentStepCallbackMap.get(state));
                            currentStepCallbackMap.remove(state);
                            activeStates.remove(state);
                        } else if (activeStates.contains(state)) {
                            // no callback registered yet; keep the message until setCurrentStepCallback
                            pendingStateData.put(state, msg);
                        }
                    }
                }
                catch (Exception e) {
                        // A message that fails to parse is only printed. No callback hears about
                        // it.
                        e.printStackTrace();
                    }
                }

            @Override
            public void onFail(String msg) {
                // Failures go to the single latest callback, not to the per-state map.
                IOneStep.Const.onEventFail(msg, runnerContainer, getCurrentStepCallback());
            }

            @Override
            public void onNotify(final String msg) {
                // Notifications are dispatched like events but are not pushed or marked active, so
                // abort() cannot answer them.
                IOneStep.CurrentStateInfo stateInfo = IOneStep.Const.onEvent(msg, runnerContainer, stateMapStep, aidlCallback);
                runnerContainer.run(new NotifyDispatchRunnable(stateInfo, msg));
            }

            class EventDispatchRunnable implements Runnable {
                final IOneStep.CurrentStateInfo stateInfo;
                final String msg;

                EventDispatchRunnable(IOneStep.CurrentStateInfo stateInfo, String msg) {
                    this.stateInfo = stateInfo;
                    this.msg = msg;
                }

                @Override
                public void run() {
                    // A state with no step in the map falls through to the handleNotSupportState
                    // hook, which does nothing by default.
                    if (stateMapStep.containsKey(stateInfo.getState())) {
                        stateMapStep.get(stateInfo.getState()).handle(msg, aidlCallback);
                    } else {
                        LogStaticWrapper.getLog().v("Not support state: " + stateInfo.getState());
                        FullIntegrationBase.this.handleNotSupportState(context, msg);
                    }
                }
            }

            class NotifyDispatchRunnable implements Runnable {
                final IOneStep.CurrentStateInfo stateInfo;
                final String msg;

                NotifyDispatchRunnable(IOneStep.CurrentStateInfo stateInfo, String msg) {
                    this.stateInfo = stateInfo;
                    this.msg = msg;
                }

                @Override
                public void run() {
                    if (stateMapStep.containsKey(stateInfo.getState())) {
                        stateMapStep.get(stateInfo.getState()).handle(msg, aidlCallback);
                    } else {
                        FullIntegrationBase.this.handleNotSupportState(context, msg);
                    }
                }
            }

        }), new ProxyFactory());
        // The request is attached after the comm setting and before the finish callback runs the
        // exchange.
        posLink.SetCommSetting(commSetting);

        if (t instanceof PaymentRequest) {
            posLink.PaymentRequest = (PaymentRequest) t;
        } else if (t instanceof ManageRequest) {
            posLink.ManageRequest = (ManageRequest) t;
        }

        // Clears state left from a previous transaction before the new one starts.
        unregisterAll();

        BaseResponse baseResponse = finishCallback.onFinish(posLink);
        // Cleared again after finishing, so callbacks registered late do not carry into the next
        // transaction.
        unregisterAll();
        notifyFinish(posLinkCallback, runnerContainer, baseResponse);
    }
    /**
     * The Communicate with callback.
     *
     * @param <T>              the type parameter
     * @param context          the context
     * @param t                the request
     * @param commSetting      the comm setting
     * @param posLinkCallback  the pos link callback
     * @param aidlCallback     the aidl callback
     * @param runnerContainer  the runner container
     * @param stateMapStep     the state map step
     * @param finishCallback   the finish callback
     */
    protected <T> void communicateWithCallback(final Context context, T t
            , CommSetting commSetting, final BasePOSLinkCallback posLinkCallback, final BaseAIDLCallback aidlCallback
            , final IOneStep.HandlerRunnerContainer runnerContainer, final Map<String, IOneStep> stateMapStep
            , CommunicateFinishCallback finishCallback) {
        // Forces the flag on regardless of comm type, unlike init(CommSetting).
        FullIntegrationHelper.setFullIntegrationCmd(true);
        communicateWithCallback(context, new AIDLCallbackConnection.ConnectParam("com.pax.us.std.poslink.callback.aidl")
                , t, commSetting, posLinkCallback, aidlCallback, runnerContainer, stateMapStep, finishCallback);
    }

    /**
     * Handles a state that has no step in the state map.
     *
     * @param context the context
     * @param msg     the msg
     */
    protected void handleNotSupportState(Context context, String msg) {
    }

    /**
     * The Current step callback.
     *
     * @return the current step callback
     */
    protected CurrentStepCallback getCurrentStepCallback() {
        return currentStepCallback;
    }

    /**
     * Unregisters All state and Message, callback etc
     */
    protected void unregisterAll() {
        // The stack is static, so clearing it here affects every instance.
        currentStateStack.clear();
        pendingStateData.clear();
        activeStates.clear();
        clearMessageSender();
        clearStepCallbacks();
    }

    /**
     * Sets the current step callback.
     *
     * @param state    the state
     * @param callback the callback
     */
    protected synchronized void setCurrentStepCallback(String state, CurrentStepCallback callback) {
        // Also replaces the single callback that onFail uses.
        currentStepCallback = callback;

        // If the forward for this state already arrived, it is delivered now instead of the
        // callback being registered.
        if (pendingStateData.containsKey(state)) {
            IOneStep.Const.onEventForward(pendingStateData.remove(state), runnerContainer, currentStepCallback);
            activeStates.remove(state);
        } else {
            currentStepCallbackMap.put(state, currentStepCallback);
        }

    }

    /**
     * Formats a field as an ExtData tag
     *
     * @param extKey    the tag name of the field
     * @param extValue  the field value
     * @return  the field wrapped in its tag
     */
    protected static String addExtDataField(String extKey, String extValue) {
        // Example: addExtDataField("AppName", "X") gives "<AppName>X</AppName>". Key and value are
        // inserted as given, without escaping.
        return String.format("<%s>%s</%s>", extKey, extValue, extKey);
    }

    /**
     * Read a value from ExtData
     *
     * @param extData  the ExtData
     * @param key    the tag name of the field
     * @return  the value of the key
     */
    protected static String readFromExt(String extData, String key) {
        // Delegates to the shared ExtData reader.
        return POSLinkCommon.readFromExt(extData, key);
    }
}
