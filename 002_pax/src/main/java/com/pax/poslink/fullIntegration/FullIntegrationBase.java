/*
 * Runs one terminal request through a PosLink and hands the response to the caller's callback by
 * posting it on a runner container. There are two paths. The plain path builds a PosLink from the
 * context and runs the finish callback. The callback path builds a PosLink over an AIDL callback
 * connection. Each incoming event is pushed onto a shared state stack, marked pending and
 * dispatched to the step registered for its state. A later forward for that state goes to the step
 * callback registered with setCurrentStepCallback, or is parked until one registers. unregisterAll
 * wipes this per-request state before and after each exchange.
 */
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
import com.pax.poslink.internal.ProcessState;
import com.pax.poslink.proxy.ProxyFactory;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONObject;

public class FullIntegrationBase {
	protected AIDLCallbackConnection.MessageSender messageSender;
	protected PosLink posLink;
	/**
	 * Static, so every subclass shares one stack. Each event's state info is pushed here and each
	 * forward pops the newest, so the top is the state still open; abort peeks at it.
	 */
	protected static volatile Stack<IOneStep.CurrentStateInfo>
			currentStateStack = new Stack<>();
	protected CurrentStepCallback currentStepCallback;
	/**
	 * Step callbacks registered for a state whose forward has not arrived yet, keyed by state
	 * name.
	 */
	protected Map<String, CurrentStepCallback> currentStepCallbackMap = new HashMap<>();
	/**
	 * Forwards that arrived for a pending state before any callback registered for it, keyed by
	 * state; a second forward for the same state replaces the first.
	 */
	private Map<String, String> pendingForwards = new HashMap<>();
	/**
	 * States received through onEvent that still await their forward; a list, so a repeated state
	 * appears twice, and remove(Object) drops only the first copy.
	 */
	private List<String> pendingStates = new LinkedList<>();
	private IOneStep.HandlerRunnerContainer runnerContainer;

	protected interface CommunicateFinishCallback {
		/**
		 * Performs the exchange on the given PosLink and builds the response that is passed on to
		 * notifyFinished.
		 */
		BaseResponse onFinish(PosLink posLink);
	}

	public interface CurrentStepCallback {
		void onSuccess();
		void onFail(String code, String desc);
	}

	public interface BaseEnterPinCallback {
		void onAddedPinCharacter();
		/**
		 * clear pin
		 */
		void onClearPin();
	}

	public interface BaseEnterSecurityCallback {
		void onAddedSecurityCharacter();
		/**
		 * Deleted security code
		 */
		void onDeletedSecurityCharacter();
	}

	public interface FatCurrentStepCallback extends CurrentStepCallback {
		void onSuccess(JSONObject data);
	}

	/**
	 * Wraps a value in an extData tag.
	 */
	protected static String addExtDataField(String tag, String value) {
		// For example, tag "A" and value "1" give "<A>1</A>"; the value is inserted as-is, without
		// escaping.
		return String.format("<%s>%s</%s>", tag, value, tag);
	}

	protected static String readFromExt(String extData, String key) {
		return POSLinkCommon.readFromExt(extData, key);
	}

	private static void notifyFinished(final BasePOSLinkCallback callback,
									   IOneStep.HandlerRunnerContainer runnerContainer,
									   final BaseResponse baseResponse) {
		// onFinish is posted through runnerContainer rather than called on the thread that ran the
		// exchange.
		runnerContainer.run(new Runnable() {
			@Override
			public void run() {
				callback.onFinish(baseResponse);
			}
		});
	}

	private void clearMessageSender() {
		messageSender = null;
	}

	/**
	 * Communicate with PosLink, without callback
	 */
	protected <T> void communicateWithoutCallback(final Context context,
												  final T request,
												  final CommSetting commSetting,
												  final BasePOSLinkCallback posLinkCallback,
												  final IOneStep.HandlerRunnerContainer runnerContainer,
												  final CommunicateFinishCallback finishCallback,
												  final AbstractPosLink.ReportStatusListener reportStatusListener) {
		// A new PosLink is built on every call and kept in the field, so abort can cancel it when
		// no AIDL state is pending.
		posLink = new PosLink(context);
		posLink.SetCommSetting(commSetting);
		// A request of any other type is not attached, and the PosLink runs without one.
		if (request instanceof PaymentRequest) {
			posLink.PaymentRequest = (PaymentRequest) request;
		} else if (request instanceof ManageRequest) {
			posLink.ManageRequest = (ManageRequest) request;
		}
		if (reportStatusListener != null) {
			posLink.setReportStatusListener(reportStatusListener);
		}

		// The whole exchange happens inside finishCallback. The listener is detached afterwards so
		// it does not stay on the stored posLink.
		BaseResponse baseResponse = finishCallback.onFinish(posLink);
		posLink.setReportStatusListener(null);

		notifyFinished(posLinkCallback, runnerContainer, baseResponse);
	}

	protected <T> void communicateWithoutCallback(final Context context,
												  final T request,
												  final CommSetting commSetting,
												  final BasePOSLinkCallback posLinkCallback,
												  final IOneStep.HandlerRunnerContainer runnerContainer,
												  final CommunicateFinishCallback finishCallback) {
		// Passes a null listener, so no status listener is attached.
		this.communicateWithoutCallback(context, request, commSetting, posLinkCallback, runnerContainer, finishCallback, null);
	}

	/**
	 * Communicate with PosLink, need to callback
	 */
	protected <T> void communicateWithCallback(final Context context,
											   final AIDLCallbackConnection.ConnectParam connectParam,
											   final T request,
											   final CommSetting commSetting,
											   final BasePOSLinkCallback posLinkCallback,
											   final BaseAIDLCallback baseAIDLCallback,
											   final IOneStep.HandlerRunnerContainer runnerContainer,
											   final Map<String, IOneStep> stateMapStep,
											   final CommunicateFinishCallback finishCallback) {
		// Kept so setCurrentStepCallback can replay a parked forward on the same container.
		this.runnerContainer = runnerContainer;
		// A local PosLink, separate from the posLink field, so abort's CancelTrans branch does not
		// reach it.
		PosLink posLink = new PosLink(new ProcessFactoryAIDLCallback(context,
				connectParam, new AIDLCallbackConnection.AIDLCallback() {
			@Override
			public void onEvent(final String message, AIDLCallbackConnection.MessageSender messageSender) {
				// Holds the most recent sender so abort can reply to the terminal for the open
				// state.
				FullIntegrationBase.this.messageSender = messageSender;
				final IOneStep.CurrentStateInfo currentStateInfo = IOneStep.Const.onEvent(message, runnerContainer, stateMapStep, baseAIDLCallback);
				// The state is pushed and marked pending before it is dispatched, so a forward
				// arriving early still finds it in pendingStates and gets parked.
				currentStateStack.push(currentStateInfo);
				pendingStates.add(currentStateInfo.getState());
				LogStaticWrapper.getLog().v(currentStateInfo.toString());
				runnerContainer.run(new Runnable() {
					@Override
					public void run() {
						// A state with no step in the map goes to handleNotSupportState, which
						// does nothing unless a subclass overrides it.
						if (stateMapStep.containsKey(currentStateInfo.getState())) {
							stateMapStep.get(currentStateInfo.getState()).handle(message, baseAIDLCallback);
						} else {
							LogStaticWrapper.getLog().v("Not support state: " + currentStateInfo.getState());
							handleNotSupportState(context, message);
						}
					}
				});
			}

			@Override
			public void onForward(String message) {
				// A forward closes the newest open state whatever its name; an empty stack is left
				// alone.
				if (!currentStateStack.empty()) {
					currentStateStack.pop();
				}

				String state = null;
				try {
					JSONObject jsonObject = new JSONObject(message);
					// optString yields an empty string when "state" is absent, so such a message
					// matches nothing unless an empty state was registered or is pending.
					state = jsonObject.optString("state");
					LogStaticWrapper.getLog().v("onForward, state=" + state);
					// Same lock as setCurrentStepCallback, so registering and forwarding cannot
					// interleave. The forward either finds the callback here or is parked and
					// replayed when the callback registers.
					synchronized (FullIntegrationBase.this) {
						if (currentStepCallbackMap.containsKey(state)) {
							IOneStep.Const.onEventForward(message, runnerContainer, currentStepCallbackMap.get(state));
							currentStepCallbackMap.remove(state);
							pendingStates.remove(state);
						} else if (pendingStates.contains(state)) {
							pendingForwards.put(state, message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(String message) {
				// Failures go to the single currentStepCallback, not to the per-state map.
				IOneStep.Const.onEventFail(message, runnerContainer, getCurrentStepCallback());
			}

			@Override
			public void onNotify(final String message) {
				// Notifications go to the same steps as events but are not pushed or marked
				// pending, so they have no effect on abort or on forward matching.
				final IOneStep.CurrentStateInfo currentStateInfo = IOneStep.Const.onEvent(message, runnerContainer, stateMapStep, baseAIDLCallback);

				runnerContainer.run(new Runnable() {
					@Override
					public void run() {
						if (stateMapStep.containsKey(currentStateInfo.getState())) {
							stateMapStep.get(currentStateInfo.getState()).handle(message, baseAIDLCallback);
						} else {
							handleNotSupportState(context, message);
						}
					}
				});
			}
		}), new ProxyFactory());
		posLink.SetCommSetting(commSetting);
		if (request instanceof PaymentRequest) {
			posLink.PaymentRequest = (PaymentRequest) request;
		} else if (request instanceof ManageRequest) {
			posLink.ManageRequest = (ManageRequest) request;
		}
		// Cleared first to drop leftovers from an earlier request, and again afterwards so this
		// request's callbacks and sender are not reused.
		unregisterAll();
		BaseResponse baseResponse = finishCallback.onFinish(posLink);
		unregisterAll();

		notifyFinished(posLinkCallback, runnerContainer, baseResponse);
	}

	protected <T> void communicateWithCallback(final Context context,
											   final T request,
											   final CommSetting commSetting,
											   final BasePOSLinkCallback posLinkCallback,
											   final BaseAIDLCallback baseAIDLCallback,
											   final IOneStep.HandlerRunnerContainer runnerContainer,
											   final Map<String, IOneStep> stateMapStep,
											   final CommunicateFinishCallback finishCallback) {
		// Switches on callback mode, then connects with a fixed ConnectParam.
		ProcessState.setCallbackMode(true);
		communicateWithCallback(context,
				new AIDLCallbackConnection.ConnectParam("com.pax.us.std.poslink.callback.aidl"),
				request,
				commSetting,
				posLinkCallback,
				baseAIDLCallback,
				runnerContainer,
				stateMapStep,
				finishCallback);
	}

	protected CurrentStepCallback getCurrentStepCallback() {
		return currentStepCallback;
	}

	protected void handleNotSupportState(Context context, String message) {}

	/**
	 * Clear data related to a request
	 */
	protected void unregisterAll() {
		// The stack is static, so this clears it for every subclass, not just this instance.
		currentStateStack.clear();
		pendingForwards.clear();
		pendingStates.clear();
		clearMessageSender();
		clearStepCallbacks();
	}

	private void clearStepCallbacks() {
		currentStepCallback = null;
		currentStepCallbackMap.clear();
	}

	/**
	 * Set Current Step Callback
	 */
	protected synchronized void setCurrentStepCallback(String state, CurrentStepCallback callback) {
		// Also becomes the callback that onFail reports to. If a forward is already parked for
		// this state, it is replayed at once and the state stops being pending. Otherwise the
		// callback waits in the map for onForward.
		this.currentStepCallback = callback;
		if (pendingForwards.containsKey(state)) {
			IOneStep.Const.onEventForward(pendingForwards.remove(state), runnerContainer, currentStepCallback);
			pendingStates.remove(state);
		} else {
			currentStepCallbackMap.put(state, currentStepCallback);
		}
	}

	/**
	 * Enables AIDL callback mode when the communication type is AIDL.
	 */
	protected static void init(CommSetting commSetting) {
		// Any other type leaves callback mode as it was.
		if ("AIDL".equals(commSetting.getType())) {
			ProcessState.setCallbackMode(true);
		}
	}

	/**
	 * AIDL mode clean up
	 */
	protected static void reset() {
		// Turns callback mode off whatever init set.
		ProcessState.setCallbackMode(false);
	}
}
