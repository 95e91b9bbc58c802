package com.pax.poslink;

import com.google.gson.Gson;
import com.pax.poslink.internal.ExtDataCodec;
import com.pax.poslink.internal.ProtocolConfig;
import com.pax.poslink.internal.StringUtils;
import com.pax.poslink.internal.util.PaxStringUtil;
import com.pax.poslink.internal.util.PoslinkGson;
import com.pax.poslink.internal.message.Request;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ManageRequestPacker
{
	// Block size
	private static int blockSize = 3000;

	private static String headerVersion = "015";

	/**
	 * 打包management业务frames
	 * 
	 * @param request
	 *            request对象
	 * @return 0或错误码
	 */
	public static int packFrames(ManageRequest request, ArrayList<String> frames)
	{
		ArrayList<String> packets = new ArrayList<String>();

		int ret = 0;
		ret = fillPackets(packets, request);
		if (ret < 0)
			return ret;

		if (!"A18".equals(getTransCode(request.TransType)))
		{
			for (int i = 0; i < packets.size(); i++)
			{
				String frame = packets.get(i) + "\u0003";
				char lrc = POSLinkCommon.lrc(frame);
				frames.add("\u0002" + frame + lrc);
			}
		} else
		{
			frames.addAll(packets);
		}

		return 0;
	}

	/**
	 * 把元素packs加入 frames中
	 * 
	 * @param packets
	 *            放置frame的数组
	 * @param request
	 *            request对象
	 * @return 0或错误码
	 */
	private static int fillPackets(ArrayList<String> packets, ManageRequest request)
	{
		ArrayList<String> transBuild = new ArrayList<String>();

		// set current block size
		if (AbstractPosLink.getCurrentCom().compareTo("HTTP") == 0)
			blockSize = 1000;
		else if (AbstractPosLink.getCurrentCom().compareTo("BLUETOOTH") == 0)
			blockSize = 3000;
		else if (AbstractPosLink.getCurrentCom().compareTo("SSL") == 0)
			blockSize = 3000;
		else if (AbstractPosLink.getCurrentCom().compareTo("HTTPS") == 0)
			blockSize = 2000;
		else if (AbstractPosLink.getCurrentCom().compareTo("TCP") == 0)
			blockSize = 3000;
		else
			blockSize = 3000;

		if (request == null)
		{
			LogStaticWrapper.getLog().e("packManage,request is null");
			return -998;
		}
		int TransType = request.TransType;
		if (TransType <= 0)
		{
			LogStaticWrapper.getLog().e("packManage,trans type not set");
			return -1000;
		}
		String transCode = getTransCode(TransType);
		if (transCode.length() == 0)
		{
			LogStaticWrapper.getLog().e("packManage,trans type error");
			return -1004;
		}

		String frame = transCode + "\u001C";
		// protocol version
		frame += "1.57";

		transBuild = buildPacketListWithSize(transCode, request);
		if (transBuild == null)
		{
			LogStaticWrapper.getLog().e("path error");
			return -995;
		}
		if (transBuild.size() == 0)
		{
			LogStaticWrapper.getLog().e("read Data error");
			return -996;
		}

		for (int i = 0; i < transBuild.size(); i++)
		{
			if (!"A18".equals(transCode))
			{
				packets.add(frame + transBuild.get(i));
			} else
			{// A18 MUST not have frame added.
				packets.add(transBuild.get(i));
			}
		}
		return 0;
	}

	/**
	 * 打包management业务frames
	 * 
	 * @param request
	 *            request对象
	 * @return 0或错误码
	 */
	public static int packResourceFrames(ManageRequest request,
			List<String> frames, ProtocolConfig config)
	{
		ArrayList<String> packets = new ArrayList<String>();

		int ret = 0;
		ret = fillResourcePackets(packets, request, config);
		if (ret < 0)
			return ret;
		frames.addAll(packets);
		return 0;
	}

	/**
	 * 把元素packs加入 frames中
	 * 
	 * @param packets
	 *            放置frame的数组
	 * @param request
	 *            request对象
	 * @return 0或错误码
	 */
	private static int fillResourcePackets(ArrayList<String> packets,
			ManageRequest request, ProtocolConfig config)
	{
		ArrayList<String> transBuild = new ArrayList<String>();
		int blockSize = PaxStringUtil.parseInt(config.packetSize);
		// set current block size
		blockSize = (blockSize / 4) * 3;

		if (request == null)
		{
			LogStaticWrapper.getLog().e("packManage,request is null");
			return -998;
		}
		int TransType = request.TransType;
		if (TransType <= 0)
		{
			LogStaticWrapper.getLog().e("packManage,trans type not set");
			return -1000;
		}
		String transCode = getTransCode(TransType);
		if (transCode.length() == 0)
		{
			LogStaticWrapper.getLog().e("packManage,trans type error");
			return -1004;
		}

		ManageRequestPacker.blockSize = blockSize;

		if ("A18".equals(transCode))
		{
			transBuild = buildPacketList(transCode, request);
			if (transBuild == null)
			{
				LogStaticWrapper.getLog().e("path error");
				return -995;
			}
			if (transBuild.size() == 0)
			{
				LogStaticWrapper.getLog().e("read Data error");
				return -996;
			}

			for (int i = 0; i < transBuild.size(); i++)
			{
				packets.add(transBuild.get(i));
			}

		} else
		{
			LogStaticWrapper.getLog().e("packManage,trans type not set");
			return -1000;
		}
		return 0;
	}

	public static String readBase64Chunk(InputStream inputStreamReader,
			int blockSize) throws IOException
	{
		byte[] buff = new byte[blockSize];
		Arrays.fill(buff, 0, blockSize, (byte) 0);
		String srcData = BASE64Encoder.encode(buff, 0,
				inputStreamReader.read(buff, 0, blockSize));
		return srcData;
	}

	public static String buildUploadResourceJson(String packageType,
			String offset, String Flag, String content)
	{
		String jsonStr = "";
		try
		{
			Gson gson = PoslinkGson.getGson();
			Request jUploadResource = new Request();
			jUploadResource.setVersion("1.57");
			Request.RequestCommand request = new Request.RequestCommand();
			request.setCommand("UploadResourceFile");
			Request.RequestProperties properties = new Request.RequestProperties();
			properties.setData(content);
			properties.setOffset(offset);
			properties.setFlag(Flag);
			properties.setPackageType(packageType);
			request.setProperties(properties);
			List<Request.RequestCommand> requestList = new ArrayList<Request.RequestCommand>();
			requestList.add(request);
			jUploadResource.setRequest(requestList);
			jsonStr = gson.toJson(jUploadResource);
		} catch (Exception e)
		{
			Log.exceptionLog(e);
		}
		return jsonStr;
	}

	public static String buildPjHeader(String buff, int length, String tokenID,
			boolean isHeader)
	{
		// [STX +] PJ + version + 6-digit data length + 3-digit index + token + data [+ lrc]
		StringBuilder newBuff = new StringBuilder();
		StringBuilder buffer = new StringBuilder();
		buffer.append("PJ");
		buffer.append(headerVersion);
		DecimalFormat format = new DecimalFormat("000000");
		buffer.append(format.format(buff.length()));
		format = new DecimalFormat("000");
		buffer.append(format.format(length % 1000));
		buffer.append(tokenID);
		buffer.append(buff);

		if (isHeader)
		{
			char lrc = POSLinkCommon.lrc(buffer.toString());
			newBuff.append("\u0002");
			newBuff.append(buffer);
			newBuff.append(lrc);
		} else
			newBuff.append(buffer);

		return newBuff.toString();
	}

	/**
	 * 根据编号找到数组中对应的报文段标识头
	 * 
	 * @param TransType
	 *            编号
	 * @return 报文段头
	 */
	private static String getTransCode(int TransType)
	{
		String transCode = "";

		for (int i = 0; i < POSLinkCommon.ManageMap.length; i++)
			if (Integer.toString(TransType).compareTo(POSLinkCommon.ManageMap[i][0]) == 0)
			{
				transCode = POSLinkCommon.ManageMap[i][1];
				break;
			}

		return transCode;
	}

	/**
	 * 构建交易报文体
	 * 
	 * @param transCode
	 *            标识头
	 * @param pm
	 *            request对象
	 * @return 报文体字符串
	 */
	private static String buildTransBody(String transCode, ManageRequest pm)
	{
		String transBuild = "";
		String subbuild = "";
		String reBuild = "";

		if ("A00".equals(transCode))
			transBuild = transBuild;
		else if ("A02".equals(transCode))
		{// set edc type
			transBuild = transBuild + "\u001c";
			subbuild = getEdcTypeName(pm);
			reBuild = transBuild + subbuild;

			subbuild = "\u001c";
			reBuild += subbuild;// add the first Seperator char into String
			// var name;

			subbuild = pm.VarName;
			reBuild += subbuild;// add the first var name into String; and
			// continue...

			subbuild = "\u001c";// add the sec Seperator char into String
			reBuild += subbuild;
			subbuild = pm.VarName1;
			reBuild += subbuild;

			subbuild = "\u001c";// add the third Seperator char into String
			reBuild += subbuild;
			subbuild = pm.VarName2;
			reBuild += subbuild;

			subbuild = "\u001c";// add the forth Seperator char into String
			reBuild += subbuild;
			subbuild = pm.VarName3;
			reBuild += subbuild;

			subbuild = "\u001c";// add the fifth Seperator char into String
			reBuild += subbuild;
			subbuild = pm.VarName4;
			reBuild += subbuild;
			
			subbuild = "\u001c";
			reBuild += subbuild;
			transBuild = reBuild + buildExtFields(pm);
		}
		else if ("A04".equals(transCode))
		{// set edc type
			transBuild = transBuild + "\u001c";
			subbuild = getEdcTypeName(pm);
			reBuild = transBuild + subbuild;

			subbuild = "\u001c";
			reBuild += subbuild;// add the first Seperator char into String
			// var name;

			subbuild = pm.VarName;
			reBuild += subbuild;// add the first var name into String; and
			// continue...

			subbuild = "\u001c";// add the sec Seperator char into String
			reBuild += subbuild;
			subbuild = replaceUnitSeparator(pm.VarValue);
			reBuild += subbuild;

			subbuild = "\u001c";// add the third Seperator char into String
			reBuild += subbuild;
			subbuild = pm.VarName1;
			reBuild += subbuild;

			subbuild = "\u001c";// add the forth Seperator char into String
			reBuild += subbuild;
			subbuild = replaceUnitSeparator(pm.VarValue1);
			reBuild += subbuild;

			subbuild = "\u001c";// add the fifth Seperator char into String
			reBuild += subbuild;
			subbuild = pm.VarName2;
			reBuild += subbuild;

			subbuild = "\u001c";// add the six Seperator char into String
			reBuild += subbuild;
			subbuild = replaceUnitSeparator(pm.VarValue2);
			reBuild += subbuild;
			
			subbuild = "\u001c";// add the Seventh Seperator char into String
			reBuild += subbuild;
			subbuild = pm.VarName3;
			reBuild += subbuild;

			subbuild = "\u001c";// add the Eighth Seperator char into String
			reBuild += subbuild;
			subbuild = replaceUnitSeparator(pm.VarValue3);
			reBuild += subbuild;

			
			subbuild = "\u001c";// add the Ninth Seperator char into String
			reBuild += subbuild;
			subbuild = pm.VarName4;
			reBuild += subbuild;

			subbuild = "\u001c";// add the tenth Seperator char into String
			reBuild += subbuild;
			subbuild = replaceUnitSeparator(pm.VarValue4);
			reBuild += subbuild;
			
			subbuild = "\u001c";// add the eleventh Seperator char into String
			reBuild += subbuild;
			if(buildExtFields(pm).isEmpty()){
				transBuild = reBuild;
			}else{
				transBuild = reBuild + buildExtFields(pm);
			}
		}
		else if ("A06".equals(transCode))
		{// set edc type

			transBuild = transBuild + "\u001c";
			transBuild += pm.Title;

			transBuild += "\u001c";
			transBuild += pm.Button1;

			transBuild += "\u001c";
			transBuild += pm.Button2;

			transBuild += "\u001c";
			transBuild += pm.Button3;

			transBuild += "\u001c";
			transBuild += pm.Button4;

			transBuild += "\u001c";
			transBuild += pm.TimeOut;

			transBuild += "\u001c";
			transBuild = transBuild
					+ (StringUtils.isEmpty(pm.ContinuousScreen) ? "0"
							: pm.ContinuousScreen);

		} else if ("A08".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild = transBuild + "0";

			transBuild = transBuild + "\u001c";
			transBuild = transBuild + "90000";

		}
		else if ("A10".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.DisplayMessage;//  1
			transBuild += "\u001c";
			transBuild += pm.Title;//  2
			transBuild += "\u001c";
			transBuild += pm.DisplayMessage2;//  3
			transBuild += "\u001c";
			transBuild += pm.TopDown;//  4
			transBuild += "\u001c";
			transBuild += pm.TaxLine;//  5
			transBuild += "\u001c";
			transBuild += pm.TotalLine;//  6
			transBuild += "\u001c";
			transBuild += pm.ImageName;//  7
			transBuild += "\u001c";
			transBuild += pm.ImageDescription;//  8
			transBuild += "\u001c";
			transBuild += pm.LineItemAction;//  9
			transBuild += "\u001c";
			transBuild += pm.ItemIndex;//  10
		} else if ("A12".equals(transCode) || "A16".equals(transCode))
		{
			transBuild = transBuild;
		} else if ("A18".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			String path = StringUtils.isEmpty(pm.ImagePath) ? pm.FilePath
					: pm.ImagePath;

			transBuild = transBuild + path;
		} else if ("A20".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.Upload;

			transBuild += "\u001c";
			transBuild += pm.HRefNum;

			transBuild = transBuild + "\u001c";
			transBuild = transBuild + getEdcTypeName(pm);// set
			// edc
			// type

			transBuild = transBuild + "\u001c";
			transBuild = transBuild + pm.TimeOut;

			transBuild += "\u001c";
			transBuild += StringUtils.isEmpty(pm.ContinuousScreen) ? "0" : pm
					.ContinuousScreen;
		} else if ("A22".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.ImageName;
		} else if ("A24".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.ThankYouTitle;

			transBuild += "\u001c";
			transBuild += pm.ThankYouMessage1;

			transBuild += "\u001c";
			transBuild += pm.ThankYouMessage2;

			transBuild += "\u001c";
			transBuild += pm.ThankYouTimeOut;
			
			transBuild += "\u001c";
			transBuild += pm.PinpadType;
		}else if("A26".equals(transCode)){
			transBuild = transBuild;
		}
		else if ("A28".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.AccountNumber;

			transBuild += "\u001c";
			transBuild += pm.EncryptionType.isEmpty() ? "1" : pm.EncryptionType;

			transBuild += "\u001c";
			transBuild += pm.KeySlot;

			transBuild += "\u001c";
			transBuild += pm.PinMinLength;

			transBuild += "\u001c";
			transBuild += pm.PinMaxLength;

			transBuild += "\u001c";
			transBuild += pm.NullPin.isEmpty() ? pm.NullPinFlag : pm.NullPin;

			transBuild += "\u001c";
			transBuild += pm.PinAlgorithm;

			transBuild += "\u001c";
			transBuild += pm.TimeOut;

			transBuild += "\u001c";
			transBuild += getEdcTypeName(pm);

			transBuild += "\u001c";
			transBuild += POSLinkCommon.getPayType(pm.Trans);

			transBuild += "\u001c";
			transBuild += pm.Title;

			transBuild += "\u001c";
			transBuild += pm.PinpadType;

			transBuild += "\u001c";
			transBuild += pm.KSNFlag;
			
		} else if ("A30".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.MagneticSwipeEntryFlag;

			transBuild += "\u001c";
			transBuild += pm.ManualEntryFlag;

			transBuild += "\u001c";
			transBuild += pm.ContactlessEntryFlag;

			transBuild += "\u001c";
			transBuild += pm.ScannerEntryFlag;

			transBuild += "\u001c";
			transBuild += pm.ExpiryDatePrompt;

			transBuild += "\u001c";
			transBuild += pm.TimeOut;

			transBuild += "\u001c";
			transBuild += pm.EncryptionFlag;

			transBuild += "\u001c";
			transBuild += pm.KeySlot;

			transBuild += "\u001c";
			transBuild += pm.MINAccountLength;

			transBuild += "\u001c";
			transBuild += pm.MAXAccountLength;

			transBuild += "\u001c";
			transBuild += getEdcTypeName(pm);

			transBuild += "\u001c";
			transBuild += POSLinkCommon.getPayType(pm.Trans);

			transBuild += "\u001c";
			transBuild += buildExtFields(pm);

			transBuild += "\u001c";
			transBuild += (StringUtils.isEmpty(pm.ContinuousScreen) ? "0" : pm
					.ContinuousScreen);
		} else if ("A32".equals(transCode))
		{
			transBuild = transBuild;
		} else if ("A36".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.Title;

			transBuild += "\u001c";
			transBuild += pm.InputType;

			transBuild += "\u001c";
			transBuild += pm.MINLength;

			transBuild += "\u001c";
			transBuild += pm.MAXLength;

			transBuild += "\u001c";
			transBuild += pm.DefaultValue;

			transBuild += "\u001c";
			transBuild += pm.TimeOut;

			transBuild += "\u001c";
			transBuild = transBuild
					+ (StringUtils.isEmpty(pm.ContinuousScreen) ? "0"
							: pm.ContinuousScreen);
		} else if ("A38".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.FileName;
		} else if ("A40".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += buildAmountFields(pm);

			transBuild += "\u001c";
			transBuild += pm.MerchantDecision;

			transBuild += "\u001c";
			transBuild += pm.EncryptionType.isEmpty() ? "1" : pm.EncryptionType;

			transBuild += "\u001c";
			transBuild += pm.KeySlot;

			transBuild += "\u001c";
			transBuild += pm.PinMinLength;

			transBuild += "\u001c";
			transBuild += pm.PinMaxLength;

			transBuild += "\u001c";
			transBuild += pm.PINBypass.isEmpty() ? pm.NullPinFlag
					: pm.PINBypass;

			transBuild += "\u001c";
			transBuild += pm.PinAlgorithm;

			transBuild += "\u001c";
			transBuild += buildEmvKernelData(pm);

			transBuild += "\u001c";
			transBuild += pm.TagList;

			transBuild += "\u001c";
			transBuild += pm.TimeOut;

			transBuild += "\u001c";
			transBuild += buildExtFields(pm);

			transBuild += "\u001c";
			transBuild += pm.ContinuousScreen;
			
			transBuild += "\u001c";
			transBuild += pm.PinpadType;

			transBuild += "\u001c";
			transBuild += pm.KSNFlag;

		} else if ("A42".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.OnlineAuthorizationResult;

			transBuild += "\u001c";
			transBuild += pm.ResponseCode;

			transBuild += "\u001c";
			transBuild += pm.AuthorizationCode;

			transBuild += "\u001c";
			transBuild += pm.IssuerAuthenticationData;

			transBuild += "\u001c";
			transBuild += pm.IssuerScript1;

			transBuild += "\u001c";
			transBuild += pm.IssuerScript2;

			transBuild += "\u001c";
			transBuild += pm.TagList;

			transBuild += "\u001c";
			transBuild += buildExtFields(pm);

			transBuild += "\u001c";
			transBuild += pm.ContinuousScreen;
			
		} else if ("A44".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.Message1;

			transBuild += "\u001c";
			transBuild += pm.Message2;

			transBuild += "\u001c";
			transBuild += (StringUtils.isEmpty(pm.ContinuousScreen) ? "0"
					: pm.ContinuousScreen);
			
			transBuild += "\u001c";
			transBuild += pm.PinpadType;
		} else if ("A46".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.TLVType;

			transBuild += "\u001c";
			transBuild += pm.TagList;
			
			transBuild += "\u001c";
			transBuild += buildExtFields(pm);
		}
		
		else if ("A48".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.TLVType;
			
			transBuild += "\u001c";
			transBuild += pm.EMVData;
			
			transBuild += "\u001c";
			transBuild += buildExtFields(pm);
			
		}	else if ("A50".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += getEdcTypeName(pm);

			transBuild += "\u001c";
			transBuild += POSLinkCommon.getPayType(pm.Trans);

			transBuild += "\u001c";
			transBuild += buildAmountFields(pm);

			transBuild += "\u001c";
			transBuild += pm.MagneticSwipeEntryFlag;

			transBuild += "\u001c";
			transBuild += pm.ManualEntryFlag;

			transBuild += "\u001c";
			transBuild += pm.ContactlessEntryFlag;

			transBuild += "\u001c";
			transBuild += pm.ContactEMVEntryFlag;

			transBuild += "\u001c";
			transBuild += pm.FallbackSwipeEntryFlag;

			transBuild += "\u001c";
			transBuild += pm.ScannerEntryFlag;

			transBuild += "\u001c";
			transBuild += pm.FrontCameraFlag;

			transBuild += "\u001c";
			transBuild += pm.RearCameraFlag;

			transBuild += "\u001c";
			transBuild += buildPromptFlags(pm);

			transBuild += "\u001c";
			transBuild += pm.EncryptionFlag;

			transBuild += "\u001c";
			transBuild += pm.KeySlot;

			transBuild += "\u001c";
			transBuild += pm.PaddingChar;

			transBuild += "\u001c";
			transBuild += pm.TrackDataSentinel;

			transBuild += "\u001c";
			transBuild += pm.MINAccountLength;

			transBuild += "\u001c";
			transBuild += pm.MAXAccountLength;

			transBuild += "\u001c";
			transBuild += buildEmvKernelData(pm);

			transBuild += "\u001c";
			transBuild += pm.TagList;
			
			transBuild += "\u001c";
			transBuild += pm.TimeOut;
			
			transBuild += "\u001c";
			transBuild += buildExtFields(pm);

			transBuild += "\u001c";
			transBuild += pm.ContinuousScreen;

			transBuild += "\u001c";
			transBuild += pm.FallbackInsertEntryFlag;

			transBuild += "\u001c";
			transBuild += pm.KSNFlag;

			transBuild += "\u001c";
			transBuild += "";
			
			transBuild += "\u001c";
			transBuild += joinCustomData(pm);
			
		} else if ("A52".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.IssuerAuthenticationData;

			transBuild += "\u001c";
			transBuild += pm.IssuerScript1;

			transBuild += "\u001c";
			transBuild += pm.IssuerScript2;

			transBuild += "\u001c";
			transBuild += buildExtFields(pm);
		} else if ("A54".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.SAFMode;

			transBuild += "\u001c";
			transBuild += pm.StartDateTime;

			transBuild += "\u001c";
			transBuild += pm.EndDateTime;

			transBuild += "\u001c";
			transBuild += pm.DurationInDays;

			transBuild += "\u001c";
			transBuild += pm.MaxNumber;

			transBuild += "\u001c";
			transBuild += pm.TotalCeilingAmount;

			transBuild += "\u001c";
			transBuild += pm.CeilingAmountPerCardType;

			transBuild += "\u001c";
			transBuild += pm.HALOPerCardType;

			transBuild += "\u001c";
			transBuild += pm.SAFUploadMode;

			transBuild += "\u001c";
			transBuild += pm.AutoUploadIntervalTime;

			transBuild += "\u001c";
			transBuild += pm.DeleteSAFConfirmation;

		} else if ("A56".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.Title;
			
			transBuild += "\u001c";
			transBuild += pm.Text;
			
			transBuild += "\u001c";
			transBuild += pm.Button1;

			transBuild += "\u001c";
			transBuild += pm.ButtonColor1;
			
			transBuild += "\u001c";
			transBuild += pm.Button2;

			transBuild += "\u001c";
			transBuild += pm.ButtonColor2;
			
			transBuild += "\u001c";
			transBuild += pm.Button3;

			transBuild += "\u001c";
			transBuild += pm.ButtonColor3;

			transBuild += "\u001c";
			transBuild += pm.TimeOut;

			transBuild += "\u001c";
			transBuild += pm.ButtonKey1;
			transBuild += "\u001c";
			transBuild += pm.ButtonKey2;
			transBuild += "\u001c";
			transBuild += pm.ButtonKey3;
			transBuild += "\u001c";
			transBuild += pm.EnableHardKey;
			transBuild += "\u001c";
			transBuild += pm.HardKeyList;

			transBuild += "\u001c";
			transBuild += pm.SignatureBox;

			transBuild += "\u001c";
			transBuild += (StringUtils.isEmpty(pm.ContinuousScreen) ? "0"
					: pm.ContinuousScreen);

			transBuild += "\u001c";
			transBuild += pm.BarcodeType;
			
			transBuild += "\u001c";
			transBuild += pm.BarcodeData;
		} else if ("A58".equals(transCode))
		{ // Print last receipt
			transBuild = transBuild + "\u001c";
			transBuild += pm.LastReceipt;

			transBuild += "\u001c";
			transBuild += getEdcTypeName(pm);

			transBuild += "\u001c";
			transBuild += pm.RefNum;

			transBuild += "\u001c";
			transBuild += pm.AuthorizationCode;

			transBuild += "\u001c";
			transBuild += pm.ECRRefNum;
			
			transBuild += "\u001c";
			transBuild += buildExtFields(pm);
		} else if ("A60".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.PrintCopy;
			
			transBuild += "\u001c";
			transBuild += pm.PrintData;
		} else if ("A62".equals(transCode)){
			transBuild = transBuild + "\u001c";
			transBuild += pm.Title;
			
			transBuild += "\u001c";
			transBuild += pm.TopDown;
             
			transBuild += "\u001c";
			transBuild += pm.TaxLine;
			 
			transBuild += "\u001c";
			transBuild += pm.TotalLine;
				
			transBuild += "\u001c";
			transBuild += pm.ItemData;
			 
			transBuild += "\u001c";
			transBuild += pm.LineItemAction;
			 
			transBuild += "\u001c";
			transBuild += pm.ItemIndex;
			
		} else if ("A64".equals(transCode)){
			transBuild = transBuild + "\u001c";
			transBuild += buildExtFields(pm);
		} else if ("A66".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += getEdcTypeName(pm);

			transBuild += "\u001c";
			transBuild += pm.TokenCommand;

			transBuild += "\u001c";
			transBuild += pm.Token;

			transBuild += "\u001c";
			transBuild += pm.TokenSN;

			transBuild += "\u001c";
			transBuild += pm.TimeOut;
		} else if ("A68".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.Title;

			transBuild += "\u001c";
			transBuild += pm.Label1;

			transBuild += "\u001c";
			transBuild += pm.Label1Property;

			transBuild += "\u001c";
			transBuild += pm.Label2;

			transBuild += "\u001c";
			transBuild += pm.Label2Property;

			transBuild += "\u001c";
			transBuild += pm.Label3;

			transBuild += "\u001c";
			transBuild += pm.Label3Property;

			transBuild += "\u001c";
			transBuild += pm.Label4;

			transBuild += "\u001c";
			transBuild += pm.Label4Property;

			transBuild += "\u001c";
			transBuild += pm.ButtonType;

			transBuild += "\u001c";
			transBuild += pm.TimeOut;

			transBuild += "\u001c";
			transBuild = transBuild
					+ (StringUtils.isEmpty(pm.ContinuousScreen) ? "0"
							: pm.ContinuousScreen);
		} else if ("A70".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.CameraScanReader;

			transBuild += "\u001c";
			transBuild += pm.TimeOut;
		} else if ("A72".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.VASProgram;
			
			transBuild += "\u001c";
			transBuild += pm.VASMode;
			
			transBuild += "\u001c";
			transBuild += buildVasData(pm);
		} else if ("A74".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += "2";
			
			transBuild += "\u001c";
			transBuild += pm.VASMode;
			
			transBuild += "\u001c";
			transBuild += buildSmartTapPushData(pm);
		} else if ("A76".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.M1Command;

			transBuild += "\u001c";
			transBuild += pm.BlockNo;

			transBuild += "\u001c";
			transBuild += pm.Password;

			transBuild += "\u001c";
			transBuild += pm.PasswordType;

			transBuild += "\u001c";
			transBuild += pm.BlockValue;

			transBuild += "\u001c";
			transBuild += pm.UpdateBlockNo;

			transBuild += "\u001c";
			transBuild += pm.TimeOut;
		} else if ("A78".equals(transCode) || "A80".equals(transCode))
		{
			transBuild = transBuild;
		} else if ("A82".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.SourceKeyType;

			transBuild += "\u001c";
			transBuild += pm.SourceKeyIndex;

			transBuild += "\u001c";
			transBuild += pm.DestinationKeyType;

			transBuild += "\u001c";
			transBuild += pm.DestinationKeyIndex;

			transBuild += "\u001c";
			transBuild += pm.DestinationKeyValue;

			transBuild += "\u001c";
			transBuild += pm.CheckMode;

			transBuild += "\u001c";
			transBuild += pm.CheckBuffer;
		} else if ("A84".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.InputData;

			transBuild += "\u001c";
			transBuild += pm.EncryptionBitmap;

			transBuild += "\u001c";
			transBuild += pm.MACKeySlot;

			transBuild += "\u001c";
			transBuild += pm.MACWorkMode;

			transBuild += "\u001c";
			transBuild += pm.EncryptionKeySlot;

			transBuild += "\u001c";
			transBuild += pm.PaddingChar;

			transBuild += "\u001c";
			transBuild += pm.MACKeyType;

			transBuild += "\u001c";
			transBuild += pm.KSNFlag;
		} else if ("A86".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.KeyType;

			transBuild += "\u001c";
			transBuild += pm.KeySlot;
		} else if ("A88".equals(transCode))
		{
			transBuild = transBuild + "\u001c";
			transBuild += pm.KeyType;

			transBuild += "\u001c";
			transBuild += pm.KeySlot;
		}

		return transBuild;
	}

	private static String joinCustomData(ManageRequest pm)
	{

		List<String> customData = pm.CustomData;
		if (customData == null || customData.isEmpty())
		{
			return "";
		}

		int size = customData.size();
		StringBuilder sb = new StringBuilder();
		// "str1|str2|str3"
		for (int i = 0; i < size; i++)
		{
			sb.append(customData.get(i));
			if (i != size - 1)
			{
				sb.append("|");
			}
		}

		return sb.toString();

	}

	/**
	 * 返回edc类型
	 * 
	 * @param pm
	 *            request对象
	 * @return edc类型字符串
	 */
	private static String getEdcTypeName(ManageRequest pm)
	{
		String edcTypeName = "";
		if (pm.EDCType >= 0 && pm.EDCType < POSLinkCommon.edcTypes.length)
			edcTypeName = POSLinkCommon.edcTypes[pm.EDCType];

		return edcTypeName;
	}

	/**
	 * 获取block列表
	 * 
	 * @param transCode
	 *            标识头
	 * @param pm
	 *            request对象
	 * @return readData列表
	 */
	private static ArrayList<String> buildPacketList(String transCode,
			ManageRequest pm)
	{
		try
		{
			KillNullUtil.killNull(pm);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		ArrayList<String> transBuild = new ArrayList<String>();

		if ("A18".equals(transCode))
		{
			String path = StringUtils.isEmpty(pm.ImagePath) ? pm.FilePath
					: pm.ImagePath;

			File file = new File(path);
			boolean isEmpty = true;
			if (file.exists())
			{
				isEmpty = false;
			}

			if (isEmpty)
			{
				return null;
			}
			long flen = file.length();
			if (flen % blockSize == 0)
			{
				flen = flen / blockSize;
			} else
			{
				flen = flen / blockSize + 1;
			}
			for (int i = 0; i < flen; i++)
			{
				transBuild.add("A18" + "," + path + "," + pm.FileType);
			}
		} else
		{
			transBuild.add(buildTransBody(transCode, pm));
		}
		return transBuild;
	}

	// A18 entries here also carry the block size
	private static ArrayList<String> buildPacketListWithSize(String transCode,
			ManageRequest pm)
	{
		try
		{
			KillNullUtil.killNull(pm);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		ArrayList<String> transBuild = new ArrayList<String>();

		if ("A18".equals(transCode))
		{
			ArrayList<String> readData = new ArrayList<String>();
			String path = StringUtils.isEmpty(pm.ImagePath) ? pm.FilePath
					: pm.ImagePath;

			File file = new File(path);
			boolean isEmpty = true;
			if (file.exists())
			{
				isEmpty = false;
			}

			if (isEmpty)
			{
				return null;
			}

			long flen = file.length();
			if (flen % blockSize == 0)
			{
				flen = flen / blockSize;
			} else
			{
				flen = flen / blockSize + 1;
			}
			for (int i = 0; i < flen; i++)
			{
				transBuild.add("A18" + "," + path + "," + pm.FileType + ","
						+ blockSize);
			}
		} else
		{
			transBuild.add(buildTransBody(transCode, pm));
		}

		return transBuild;
	}

	/*
	 * Build file chunk frame by block size
	 */
	public static String buildFileChunkFrame(int count, String fileHandle,
			String flag, String content)
	{

		String frame = "";

		frame = frame + "A18";
		frame = frame + "\u001c";
		frame += "1.57";

		// A18 + FS + version + FS + offset + FS + fileHandle + FS + flag + FS + content
		frame = frame + "\u001c" + count * blockSize + "\u001c";
		frame += fileHandle;

		frame = frame + "\u001c";
		frame += flag;

		frame = frame + "\u001c";
		frame += content;
		char cs = POSLinkCommon.lrc(frame + "\u0003");
		frame = "\u0002" + frame + "\u0003" + cs;
		return frame;
	}

	// 如果输入data是null或空则返回空字符串
	private static String replaceUnitSeparator(String data)
	{
		if(data==null||data.isEmpty())
			return "";
		return data.replace("[US]", String.valueOf('\u001f'));
	}

	/**
	 * 构建EXTDATA字段
	 * 
	 * @param pm
	 *            request对象
	 * @return EXTDATA字符串
	 */
	private static String buildExtFields(ManageRequest pm)
	{
		StringBuilder builder = new StringBuilder("");

		String extDataStr = ExtDataCodec.toExtDataString(pm.MultiMerchant);
		builder.append(extDataStr);

		String AcceptedCardType = "";
		;
		if (StringUtils.isEmpty(pm.AcceptedCardType))
		{
			AcceptedCardType = POSLinkCommon.readFromExt(pm.ExtData,
					"CardTypeBitmap");
		} else
		{
			AcceptedCardType = pm.AcceptedCardType;
		}
		if (!AcceptedCardType.isEmpty()
				&& !builder.toString().contains("CARDTYPEBITMAP="))
		{
			builder.append("CARDTYPEBITMAP").append("=")
					.append(AcceptedCardType);
			builder.append("\u001f");
		}

		String AmountLine = "";
		;
		if (StringUtils.isEmpty(pm.AmountLine))
		{
			AmountLine = POSLinkCommon.readFromExt(pm.ExtData, "AmountLine");
		} else
		{
			AmountLine = pm.AmountLine;
		}
		if (!AmountLine.isEmpty()
				&& !builder.toString().contains("AMOUNTLINE="))
		{
			builder.append("AMOUNTLINE").append("=").append(AmountLine);
			builder.append("\u001f");
		}

		String MM_ID = POSLinkCommon.readFromExt(pm.ExtData, "MM_ID");
		if (!MM_ID.isEmpty() && !builder.toString().contains("MM_ID="))
		{
			builder.append("MM_ID").append("=").append(MM_ID);
			builder.append("\u001f");
		}
		String MM_Name = POSLinkCommon.readFromExt(pm.ExtData, "MM_Name");
		if (!MM_Name.isEmpty() && !builder.toString().contains("MM_NAME="))
		{
			builder.append("MM_NAME").append("=").append(MM_Name);
			builder.append("\u001f");
		}

		String reportStatus = POSLinkCommon.readFromExt(pm.ExtData,
				"ReportStatus");
		if (!reportStatus.isEmpty()
				&& !builder.toString().contains("REPORTSTATUS="))
		{
			builder.append("REPORTSTATUS").append("=").append(reportStatus);
			builder.append("\u001f");
		}

		if (!StringUtils.isEmpty(pm.ReceiptPrint))
		{
			builder.append("RECEIPTPRINT").append("=")
					.append(pm.ReceiptPrint);
			builder.append("\u001f");
		}

		StringBuilder returnString;
		if (!"".equals(builder.toString()))
		{
			returnString = new StringBuilder(
					trimTrailingSeparators(builder.toString()));
		} else
		{
			returnString = builder;
		}

		return returnString.toString();
	}
	
	private static String buildVasData(ManageRequest pm) {
		StringBuilder builder = new StringBuilder("");
		
		if("1".equals(pm.VASProgram)) { // Apple Pay
			ManageRequest.ApplePayVAS applePayVASData = pm.ApplePayVASData;
			builder.append(applePayVASData != null ? applePayVASData.MerchantID : "");
			builder.append('\u001f');
			builder.append(applePayVASData != null ? applePayVASData.UrlMode : "");
			builder.append('\u001f');
			builder.append(applePayVASData != null ? applePayVASData.Url : "");

		} else if("2".equals(pm.VASProgram)) { // Google SmartTap
			ManageRequest.GoogleSmartTap googleSmartTapData = pm.GoogleSmartTapData;
			builder.append(googleSmartTapData != null ? googleSmartTapData.GoogleSmartTapCap : "");
			builder.append('\u001f');
			builder.append(googleSmartTapData != null ? googleSmartTapData.CollectID : "");
			builder.append('\u001f');
			builder.append(googleSmartTapData != null ? googleSmartTapData.StoreLocalID : "");
			builder.append('\u001f');
			builder.append(googleSmartTapData != null ? googleSmartTapData.TerminalID : "");
			builder.append('\u001f');
			builder.append(googleSmartTapData != null ? googleSmartTapData.MerchantName : "");
			builder.append('\u001f');
			builder.append(googleSmartTapData != null ? googleSmartTapData.MerchantCategory : "");
			builder.append('\u001f');
			builder.append(googleSmartTapData != null ? googleSmartTapData.ServiceType : "");
			builder.append('\u001f');
			builder.append(googleSmartTapData != null ? googleSmartTapData.Security : "");
			builder.append('\u001f');
			builder.append(googleSmartTapData != null ? googleSmartTapData.EndTap : "");
			builder.append('\u001f');
			builder.append(googleSmartTapData != null ? googleSmartTapData.OseToPpse : "");

		}
		
		return builder.toString();
	}
	
	private static String buildSmartTapPushData(ManageRequest pm) {
		StringBuilder builder = new StringBuilder("");
		
		ManageRequest.GoogleSmartTapPushService googleSmartTapPushService = pm.GoogleSmartTapPushServiceData;
		
		if(googleSmartTapPushService == null) {
			builder.append(""); // TL security
			builder.append('\u001f');
			builder.append(""); // Cap for TL
			builder.append('\u001f');
			builder.append(""); // Collect ID
			builder.append('\u001f');
			builder.append(""); // Service Usages
			builder.append('\u001f');
			builder.append(""); // Service Updates
			builder.append('\u001f');
			builder.append(""); // New Services
			builder.append('\u001f');
			
		} else {
			builder.append(googleSmartTapPushService.Security); // TL security
			builder.append('\u001f');
			builder.append(googleSmartTapPushService.GoogleSmartTapCap); // Cap for TL
			builder.append('\u001f');
			builder.append(googleSmartTapPushService.CollectID); // Collect ID
			builder.append('\u001f');
			builder.append(serializeServiceUsages(googleSmartTapPushService.ServiceUsages)); // Service Usages
			builder.append('\u001f');
			builder.append(serializeServiceUpdates(googleSmartTapPushService.ServiceUpdates)); // Service Updates
			builder.append('\u001f');
			builder.append(serializeNewServices(googleSmartTapPushService.NewServices)); // New Services
			builder.append('\u001f');
			builder.append(googleSmartTapPushService.EndTap); // End tap
		}
		
		return builder.toString();
	}
	
	
	// Helpers for Google SmartTapPush serialize	
    private static String serializeServiceUsages(List<ManageRequest.GoogleSmartTapPushService.ServiceUsage> serviceUsages) {
        StringBuilder sb = new StringBuilder("");
        
        if(serviceUsages.size() < 1) {
        	return sb.toString();
        }
        
        for(int i=0; i<serviceUsages.size(); i++) {
        	// Serialize ServiceUsage
        	sb.append(serializeServiceUsage(serviceUsages.get(i)));
        	
        	if (i != serviceUsages.size() - 1) {
                sb.append((char) 0x1D);		// If not last, append Group Separator
            }
        }
        
        return sb.toString();
    }
    
    private static String serializeServiceUsage(ManageRequest.GoogleSmartTapPushService.ServiceUsage serviceUsage) {
    	StringBuilder sb = new StringBuilder("");
    	
    	sb.append(serviceUsage.UsageID);
    	sb.append((char) 0x1E);
    	sb.append(serviceUsage.State);
    	sb.append((char) 0x1E);
    	sb.append(serviceUsage.Title);
    	sb.append((char) 0x1E);
    	sb.append(serviceUsage.Describe);
    	
    	return sb.toString();
    }
    
    private static String serializeServiceUpdates(List<ManageRequest.GoogleSmartTapPushService.ServiceUpdate> serviceUpdates) {
        StringBuilder sb = new StringBuilder("");
        
        if(serviceUpdates.size() < 1) {
        	return sb.toString();
        }
        
        for(int i=0; i<serviceUpdates.size(); i++) {
        	// Serialize serviceUpdates
        	sb.append(serializeServiceUpdate(serviceUpdates.get(i)));
        	
        	if (i != serviceUpdates.size() - 1) {
                sb.append((char)0x1D);		// If not last, append Group Separator
            }
        }
        
        return sb.toString();
    }
    
    private static String serializeServiceUpdate(ManageRequest.GoogleSmartTapPushService.ServiceUpdate serviceUpdate) {
    	StringBuilder sb = new StringBuilder("");
    	
    	sb.append(serviceUpdate.UpdateID);
    	sb.append((char) 0x1E);
    	sb.append(serviceUpdate.UpdateOperation);
    	sb.append((char) 0x1E);
    	sb.append(serviceUpdate.UpdatePayload);
    	
    	return sb.toString();
    }
    
    private static String serializeNewServices(List<ManageRequest.GoogleSmartTapPushService.NewService> newServices) {
        StringBuilder sb = new StringBuilder("");
        
        if(newServices.size() < 1) {
        	return sb.toString();
        }
        
        for(int i=0; i<newServices.size(); i++) {
        	// Serialize newServices
        	sb.append(serializeNewService(newServices.get(i)));
        	
        	if (i != newServices.size() - 1) {
                sb.append((char) 0x1D);		// If not last, append Group Separator
            }
        }
        
        return sb.toString();
    }
    
    private static String serializeNewService(ManageRequest.GoogleSmartTapPushService.NewService newService) {
    	StringBuilder sb = new StringBuilder("");

        sb.append(newService.Type);
        sb.append((char) 0x1E);
        sb.append(newService.Title);
        sb.append((char) 0x1E);
        sb.append(newService.Uri);
    	
        return sb.toString();
    }

	private static String buildAmountFields(ManageRequest pm)
	{
		StringBuilder builder = new StringBuilder("");

		builder.append(pm.Amount);
		builder.append('\u001f');
		builder.append(pm.TipAmt);
		builder.append('\u001f');
		builder.append(pm.CashBackAmt);
		builder.append('\u001f');
		builder.append(pm.SurchargeAmt);
		builder.append('\u001f');
		builder.append(pm.TaxAmt);
		builder.append('\u001f');
		return trimTrailingSeparators(builder.toString());
	}

	private static String buildPromptFlags(ManageRequest pm)
	{
		StringBuilder builder = new StringBuilder("");

		builder.append(pm.ExpiryDatePrompt);
		builder.append('\u001f');
		builder.append(pm.CVVPrompt);
		builder.append('\u001f');
		builder.append(pm.ZipCodePrompt);
		builder.append('\u001f');
		return builder.toString();
	}

	private static String buildEmvKernelData(ManageRequest pm)
	{
		StringBuilder builder = new StringBuilder("");

		builder.append(pm.EmvKernelConfigurationSelection);
		builder.append('\u001f');
		builder.append(pm.TransactionDate);
		builder.append('\u001f');
		builder.append(pm.TransactionTime);
		builder.append('\u001f');
		builder.append(pm.CurrencyCode);
		builder.append('\u001f');
		builder.append(pm.CurrencyExponent);
		builder.append('\u001f');
		builder.append(pm.MerchantCategoryCode);
		builder.append('\u001f');
		builder.append(pm.TransactionSequenceNumber);
		builder.append('\u001f');
		builder.append(pm.TransactionCVMLimit);
		return builder.toString();
	}

	private static String trimTrailingSeparators(String value)
	{
		int trimCount = 0;

		while (trimCount < value.length()
				&& value.charAt(value.length() - 1 - trimCount) == '\u001f')
		{
			trimCount++;
		}

		return value.substring(0, value.length() - trimCount);
	}
}
