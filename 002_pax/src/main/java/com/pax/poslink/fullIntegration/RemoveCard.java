/*
 * Asks the terminal to run a REMOVECARD manage request with two message lines, a continuous-screen
 * flag and a pinpad type, then returns the result code and text plus the pinpad type. removeCard
 * picks its path like the PIN-block flow. The AIDL callback path is used only when a step callback
 * is given and the comm type is AIDL; otherwise the plain path runs. In the callback path only
 * WARN_REMOVE_CARD has a step, and caller code registers for its forward through
 * handleWarnRemoveCard.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.step.RemoveCardStep;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.internal.TaskRunner;

import java.util.HashMap;
import java.util.Map;

public class RemoveCard extends FullIntegrationBase {
	public static class RemoveCardRequest extends BaseRequest<ManageRequest> {
		/**
		 * Unlike the other fields, the messages have no default, so they are null unless set and
		 * are copied into the request as-is.
		 */
		private String message1;
		private String message2;
		private String continuousScreen = "";
		private String pinpadType = "";

		public void setMessage1(String message1) {
			this.message1 = message1;
		}

		public void setMessage2(String message2) {
			this.message2 = message2;
		}

		public String getMessage1() {
			return message1;
		}

		public String getMessage2() {
			return message2;
		}

		public String getPinpadType() {
			return pinpadType;
		}

		public void setPinpadType(String pinpadType) {
			this.pinpadType = pinpadType;
		}

		public void setContinuousScreen(String continuousScreen) {
			this.continuousScreen = continuousScreen;
		}

		@Override
		protected ManageRequest pack() {
			ManageRequest manageRequest = new ManageRequest();
			// TransType is always REMOVECARD.
			manageRequest.TransType = manageRequest.ParseTransType("REMOVECARD");
			manageRequest.Message1 = message1;
			manageRequest.Message2 = message2;
			manageRequest.ContinuousScreen = continuousScreen;
			manageRequest.PinpadType = pinpadType;
			return manageRequest;
		}
	}

	public interface RemoveCardCallback extends BaseAIDLCallback {
		void onWarnRemoveCard();
	}

	public static class RemoveCardResponse extends BaseResponse<ManageResponse> {
		private String pinpadType = "";

		public String getPinpadType() {
			return pinpadType;
		}

		@Override
		protected void unpack(ManageResponse manageResponse) {
			// A null response leaves the result fields and pinpad type unchanged.
			if (manageResponse == null) {
				return;
			}
			resultCode = manageResponse.ResultCode;
			resultTxt = manageResponse.ResultTxt;
			pinpadType = manageResponse.PinpadType;
		}
	}

	private static RemoveCard instance;

	/**
	 * Created lazily and shared; synchronized so concurrent first calls get the same instance.
	 */
	public static synchronized RemoveCard getInstance() {
		if (instance == null) {
			instance = new RemoveCard();
		}
		return instance;
	}

	public static void removeCard(final Context context,
								  final RemoveCardRequest request,
								  final CommSetting commSetting,
								  final BasePOSLinkCallback<RemoveCardResponse> posLinkCallback,
								  final RemoveCardCallback removeCardCallback) {

		final IOneStep.HandlerRunnerContainer runnerContainer = new IOneStep.HandlerRunnerContainer();
		runnerContainer.init();

		final CommunicateFinishCallback finishCallback = new CommunicateFinishCallback() {
			@Override
			public BaseResponse onFinish(PosLink posLink) {
				ProcessTransResult processTransResult = posLink.ProcessTrans();
				RemoveCardResponse response = new RemoveCardResponse();
				response.setProcessTransResult(processTransResult);
				response.unpack(posLink.ManageResponse);
				return response;
			}
		};

		// removeCardCallback is used only on the AIDL path; otherwise the plain path runs without
		// per-step callbacks.
		if (removeCardCallback != null && "AIDL".equals(commSetting.getType())) {
			TaskRunner.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					getInstance().communicateWithCallback(context, request.pack(), commSetting, posLinkCallback, removeCardCallback, runnerContainer, getInstance().createStepMap(), finishCallback);
				}
			});
		} else {
			TaskRunner.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					getInstance().communicateWithoutCallback(context, request.pack(), commSetting, posLinkCallback, runnerContainer, finishCallback);
				}
			});
		}
	}

	public void handleWarnRemoveCard(CurrentStepCallback callback) {
		// If the WARN_REMOVE_CARD forward is already parked, the callback gets it at once;
		// otherwise it waits in the map for the forward.
		setCurrentStepCallback("WARN_REMOVE_CARD", callback);
	}

	private Map<String, IOneStep> createStepMap() {
		// Built fresh for each request. Any state other than WARN_REMOVE_CARD goes to
		// handleNotSupportState, which does nothing here.
		return new HashMap<String, IOneStep>() {{
			put("WARN_REMOVE_CARD", new RemoveCardStep());
		}};
	}
}
