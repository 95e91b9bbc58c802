/*
 * Asks the terminal for a PIN block by sending a GETPINBLOCK manage request, then returns the
 * result code and text, PIN block, KSN and pinpad type. getPinBlock packs the request and runs the
 * exchange on TaskRunner. With a non-null step callback and AIDL comm, it uses the callback path
 * and a step map for PIN-entry states; otherwise it uses the plain path. A shared singleton holds
 * the per-request state. Caller code registers its PIN-entry listener and ENTER_PIN step callback
 * through handleInputPinStart, and can stop the request with abort.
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
import com.pax.poslink.aidl.step.AddedPinCharacterStep;
import com.pax.poslink.aidl.step.ClearPinStep;
import com.pax.poslink.aidl.step.GetPINBlockEnterPinStep;
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.step.TouchPinStep;
import com.pax.poslink.aidl.util.RequestPacker;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.internal.TaskRunner;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.HashMap;
import java.util.Map;

public class GetPINBlock extends FullIntegrationBase {
	public static class GetPINBlockRequest extends BaseRequest<ManageRequest> {
		private String edcType = "";
		private String transType = "";
		private String accountNumber = "";
		/**
		 * The encryption type defaults to "1"; the other string fields default to empty.
		 */
		private String encryptionType = "1";
		private String keySlot = "";
		private String pinMinLength = "";
		private String pinMaxLength = "";
		private String pinBypassFlag = "";
		private String pinAlgorithm = "";
		/**
		 * Sent as a decimal string, so the default of 300 is sent as "300".
		 */
		private int timeOut100ms = 300;
		private String title = "";
		private String pinpadType = "";
		private String ksnFlag = "";

		public void setEdcType(String edcType) {
			this.edcType = edcType;
		}

		public void setTransType(String transType) {
			this.transType = transType;
		}

		public void setAccountNumber(String accountNumber) {
			this.accountNumber = accountNumber;
		}

		public void setEncryptionType(String pinEncryptionType) {
			this.encryptionType = pinEncryptionType;
		}

		public void setKeySlot(String keySlot) {
			this.keySlot = keySlot;
		}

		public void setPinMinLength(String pinMinLength) {
			this.pinMinLength = pinMinLength;
		}

		public void setPinMaxLength(String pinMaxLength) {
			this.pinMaxLength = pinMaxLength;
		}

		public void setPinBypassFlag(String pinBypassFlag) {
			this.pinBypassFlag = pinBypassFlag;
		}

		public void setPinAlgorithm(String pinAlgorithm) {
			this.pinAlgorithm = pinAlgorithm;
		}

		public void setTimeOut100ms(int timeOut100ms) {
			this.timeOut100ms = timeOut100ms;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		public void setPinpadType(String pinpadType) {
			this.pinpadType = pinpadType;
		}

		public void setKsnFlag(String ksnFlag) {
			this.ksnFlag = ksnFlag;
		}

		@Override
		protected ManageRequest pack() {
			ManageRequest manageRequest = new ManageRequest();
			// TransType is always GETPINBLOCK; the caller's transType goes into Trans instead.
			manageRequest.TransType = manageRequest.ParseTransType("GETPINBLOCK");
			manageRequest.AccountNumber = accountNumber;
			manageRequest.EncryptionType = encryptionType;
			manageRequest.KeySlot = keySlot;
			manageRequest.PinMinLength = pinMinLength;
			manageRequest.PinMaxLength = pinMaxLength;
			// The bypass flag is sent as NullPin.
			manageRequest.NullPin = pinBypassFlag;
			manageRequest.PinAlgorithm = pinAlgorithm;
			manageRequest.TimeOut = String.valueOf(timeOut100ms);
			manageRequest.EDCType = manageRequest.ParseEDCType(edcType);
			manageRequest.Trans = manageRequest.ParseTrans(transType);
			manageRequest.Title = title;
			manageRequest.PinpadType = pinpadType;
			manageRequest.KSNFlag = ksnFlag;
			return manageRequest;
		}
	}


	public interface GetPINBlockCallback extends BaseAIDLCallback {
		void onEnterPinStart();
	}

	public static class GetPINBlockResponse extends BaseResponse<ManageResponse> {
		private String pinBlock = "";
		private String ksn = "";
		private String pinpadType = "";

		public String getPinBlock() {
			return pinBlock;
		}

		public String getKSN() {
			return ksn;
		}

		public String getPinpadType() {
			return pinpadType;
		}

		@Override
		protected void unpack(ManageResponse manageResponse) {
			// A null response leaves the fields at their defaults and the result code and text
			// unchanged.
			if (manageResponse == null) {
				return;
			}
			resultCode = manageResponse.ResultCode;
			resultTxt = manageResponse.ResultTxt;
			pinBlock = manageResponse.PinBlock;
			ksn = manageResponse.KSN;
			pinpadType = manageResponse.PinpadType;
		}
	}

	private static GetPINBlock instance;

	/**
	 * Created lazily; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized GetPINBlock getInstance() {
		if (instance == null) {
			instance = new GetPINBlock();
		}
		return instance;
	}

	private GetPINBlock() {}

	public static void getPinBlock(final Context context,
								   final GetPINBlockRequest request,
								   final CommSetting commSetting,
								   final BasePOSLinkCallback<GetPINBlockResponse> posLinkCallback,
								   final GetPINBlockCallback getPINBlockCallback) {
		// A new runner container is made and initialised for each request before it is used.
		final IOneStep.HandlerRunnerContainer runnerContainer = new IOneStep.HandlerRunnerContainer();
		runnerContainer.init();
		final CommunicateFinishCallback finishCallback = new CommunicateFinishCallback() {
			@Override
			public BaseResponse onFinish(PosLink posLink) {
				ProcessTransResult processTransResult = posLink.ProcessTrans();
				GetPINBlockResponse getPINBlockResponse = new GetPINBlockResponse();
				getPINBlockResponse.setProcessTransResult(processTransResult);
				getPINBlockResponse.unpack(posLink.ManageResponse);
				return getPINBlockResponse;
			}
		};

		// Both conditions are required. Without a step callback, or for non-AIDL comm, the plain
		// path runs and getPINBlockCallback is never used.
		if (getPINBlockCallback != null && "AIDL".equals(commSetting.getType())) {
			TaskRunner.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					// The step map is built fresh for each request, but its listeners read
					// enterPinCallback only when an event arrives.
					getInstance().communicateWithCallback(context, request.pack(), commSetting, posLinkCallback, getPINBlockCallback,
							runnerContainer, getInstance().createStepMap(), finishCallback);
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

	/**
	 * If a state is open, the terminal is sent result code -3 for the top state, provided a sender
	 * exists and canSendBack allows it; otherwise false is returned without cancelling. The stored
	 * posLink is cancelled only when the stack is empty.
	 */
	public boolean abort() {
		if (!currentStateStack.isEmpty()) {
			IOneStep.CurrentStateInfo currentStateInfo = currentStateStack.peek();
			if (messageSender != null && currentStateInfo.canSendBack()) {
				messageSender.send(currentStateInfo.getState(), RequestPacker.packCodeValueJson(new RequestPacker.TransResult(-3, null)));
				return true;
			}
		} else if (posLink != null) {
			posLink.CancelTrans();
			return true;
		}
		return false;
	}

	public void handleInputPinStart(EnterPinCallBack callback, CurrentStepCallback currentCallback) {
		// The listener is stored for the add, clear and touch steps. The step callback is then
		// registered for ENTER_PIN, or is handed a parked forward at once.
		enterPinCallback = callback;
		LogStaticWrapper.getLog().v("handleInputPinStart");

		setCurrentStepCallback("ENTER_PIN", currentCallback);
	}

	@Override
	protected void unregisterAll() {
		super.unregisterAll();
		// Also drops the PIN listener, so a later request does not get events for an earlier
		// caller.
		enterPinCallback = null;
	}

	private EnterPinCallBack enterPinCallback;
	public interface EnterPinCallBack extends BaseEnterPinCallback {}

	private Map<String, IOneStep> createStepMap() {
		return new HashMap<String, IOneStep>() {
			{
				put("ENTER_PIN", new GetPINBlockEnterPinStep());
				// ADD_PIN_CHAR and CLEAR_PIN get identical forwarders; each step class decides
				// which method it calls. Both do nothing while no listener is set.
				put("ADD_PIN_CHAR", new AddedPinCharacterStep(new EnterPinCallBack() {
					@Override
					public void onAddedPinCharacter() {
						if (enterPinCallback != null) {
							enterPinCallback.onAddedPinCharacter();
						}
					}

					@Override
					public void onClearPin() {
						if (enterPinCallback != null) {
							enterPinCallback.onClearPin();
						}
					}
				}));
				put("CLEAR_PIN", new ClearPinStep(new EnterPinCallBack() {
					@Override
					public void onAddedPinCharacter() {
						if (enterPinCallback != null) {
							enterPinCallback.onAddedPinCharacter();
						}
					}

					@Override
					public void onClearPin() {
						if (enterPinCallback != null) {
							enterPinCallback.onClearPin();
						}
					}
				}));

				put("RNIB_TOUCH", new TouchPinStep(new TouchPinStep.TouchPinCallback() {
					@Override
					public void onTouched() {
						// Only an EnterPinCallBackExpand listener hears touches; a plain
						// EnterPinCallBack ignores them.
						if (enterPinCallback != null && enterPinCallback instanceof EnterPinCallBackExpand) {
							((EnterPinCallBackExpand) enterPinCallback).onTouchPINPad();
						}
					}
				}));
			}
		};
	}

	public static abstract class EnterPinCallBackExpand implements EnterPinCallBack {
		/**
		 * Empty by default, so subclasses override it only when they need touch events.
		 */
		public void onTouchPINPad() {
		}
	}
}
