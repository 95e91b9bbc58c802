package com.pax.poslink;

import com.pax.poslink.internal.MapBuilder;
import com.pax.poslink.internal.model.ExtDataName;
import com.pax.poslink.internal.util.NumberParser;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

class PaymentPacker {

    static int buildMessage(PaymentRequest pRequest, ArrayList<String> messages) {
        ArrayList<String> packMessages = new ArrayList<String>();
        int r = packPayment(pRequest, packMessages);

        if (r < 0) {
            return r;
        }

        for (int i = 0; i < packMessages.size(); i++) {
            String aMessage = packMessages.get(i);
            String message = aMessage + "\u0003";
            char lrc_byte = POSLinkCommon.lrc(message);
            messages.add("\u0002" + message + lrc_byte);
        }
        return 0;
    }

    private static int packPayment(PaymentRequest pRequest, ArrayList<String> messages) {
        if (pRequest.TenderType == -1) {
            LogStaticWrapper.getLog().e("packPayment,tender type not set");
            return -1001;
        }
        String tenderCode = getTenderCode(pRequest.TenderType);
        if (tenderCode.length() == 0) {
            LogStaticWrapper.getLog().e("packPayment,tender type error");
            return -1003;
        }

        String aMessage = "";
        aMessage += tenderCode;
        aMessage += "\u001c";

        aMessage += "1.57";
        aMessage += "\u001c";
        if (pRequest.TransType == -1) {
            LogStaticWrapper.getLog().e("packPayment,trans type not set");
            return -1000;
        }
        String type = POSLinkCommon.getPayType(pRequest.TransType);

        if (type.length() == 0) {
            LogStaticWrapper.getLog().e("packPayment,trans type error");
            return -1004;
        }
        aMessage += type;

        aMessage += "\u001c";

        try {
            KillNullUtil.killNull(pRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

        aMessage += buildTransactionData(tenderCode, pRequest);

        messages.add(aMessage);
        return 0;
    }

    private static String getTenderCode(int tendertype) {
        String tenderCode = "";
        int i;
        for (i = 0; i < POSLinkCommon.tenderTypes.length; i++) {
            if (Integer.toString(tendertype).compareTo(POSLinkCommon.tenderTypes[i][0]) == 0) {
                tenderCode = POSLinkCommon.tenderTypes[i][1];
                break;
            }
        }
        return tenderCode;
    }

    private static String buildTransactionData(String tenderCode, PaymentRequest request) {
        String tran = "";
        String amountGrp = amountFields(request);
        String accountGrp = accountFields(request);
        String refGrp = referenceFields(request);
        String addressGrp = addressFields(request);
        String clerkGrp = clerkFields(request);
        String cCardGrp = commercialCardFields(request);
        String motoECommGrp = motoEcommerceFields(request);
        String extDatas = buildExtData(request);

        String checkFields = checkFields(request);
        if ("T00".equals(tenderCode)) {
            String lodgFields = lodgingFields(request);
            String autoRentalFields = autoRentalFields(request);
            tran += amountGrp
                    + "\u001c"
                    + accountGrp
                    + "\u001c"
                    + refGrp
                    + "\u001c"
                    + addressGrp
                    + "\u001c"
                    + clerkGrp
                    + "\u001c"
                    + cCardGrp
                    + "\u001c"
                    + motoECommGrp
                    + "\u001c"
                    + extDatas
                    + "\u001c"
                    + POSLinkCommon.readFromExt(request.ExtData, "POSEchoData")
                    + "\u001c"
                    + (NumberParser.isNullOrEmpty(request.ContinuousScreen) ? "0"
                    : request.ContinuousScreen)
                    + "\u001c"
                    + lodgFields
                    + "\u001c"
                    + autoRentalFields;
        } else if ("T02".equals(tenderCode)) {
            String lodgFields = lodgingFields(request);
            tran += amountGrp
                    + "\u001c"
                    + accountGrp
                    + "\u001c"
                    + refGrp
                    + "\u001c"
                    + clerkGrp
                    + "\u001c"
                    + extDatas
                    + "\u001c"
                    + POSLinkCommon.readFromExt(request.ExtData, "POSEchoData")
                    + "\u001c"
                    + (NumberParser.isNullOrEmpty(request.ContinuousScreen) ? "0"
                    : request.ContinuousScreen)
                    + "\u001c"
                    + lodgFields;
        } else if ("T04".equals(tenderCode)) {
            tran += amountGrp
                    + "\u001c"
                    + accountGrp
                    + "\u001c"
                    + refGrp
                    + "\u001c"
                    + clerkGrp
                    + "\u001c"
                    + extDatas
                    + "\u001c"
                    + POSLinkCommon.readFromExt(request.ExtData, "POSEchoData")
                    + "\u001c"
                    + (NumberParser.isNullOrEmpty(request.ContinuousScreen) ? "0"
                    : request.ContinuousScreen);
        } else if ("T06".equals(tenderCode)) {
            tran += amountGrp
                    + "\u001c"
                    + accountGrp
                    + "\u001c"
                    + refGrp
                    + "\u001c"
                    + clerkGrp
                    + "\u001c"
                    + extDatas
                    + "\u001c"
                    + POSLinkCommon.readFromExt(request.ExtData, "POSEchoData")
                    + "\u001c"
                    + (NumberParser.isNullOrEmpty(request.ContinuousScreen) ? "0"
                    : request.ContinuousScreen);
        } else if ("T08".equals(tenderCode)) {
            tran += amountGrp
                    + "\u001c"
                    + accountGrp
                    + "\u001c"
                    + refGrp
                    + "\u001c"
                    + clerkGrp
                    + "\u001c"
                    + extDatas
                    + "\u001c"
                    + POSLinkCommon.readFromExt(request.ExtData, "POSEchoData")
                    + "\u001c"
                    + (NumberParser.isNullOrEmpty(request.ContinuousScreen) ? "0"
                    : request.ContinuousScreen);
        } else if ("T10".equals(tenderCode)) {
            tran += amountGrp
                    + "\u001c"
                    + refGrp
                    + "\u001c"
                    + clerkGrp
                    + "\u001c"
                    + extDatas
                    + "\u001c"
                    + POSLinkCommon.readFromExt(request.ExtData, "POSEchoData")
                    + "\u001c"
                    + (NumberParser.isNullOrEmpty(request.ContinuousScreen) ? "0"
                    : request.ContinuousScreen);
        } else if ("T12".equals(tenderCode)) {
            tran += amountGrp
                    + "\u001c"
                    + checkFields
                    + "\u001c"
                    + refGrp
                    + "\u001c"
                    + clerkGrp
                    + "\u001c"
                    + extDatas
                    + "\u001c"
                    + POSLinkCommon.readFromExt(request.ExtData, "POSEchoData")
                    + "\u001c"
                    + (NumberParser.isNullOrEmpty(request.ContinuousScreen) ? "0"
                    : request.ContinuousScreen);
        } else if ("T14".equals(tenderCode)) {
            tran += amountGrp
                    + "\u001c"
                    + refGrp;
        }
        return tran;
    }

    private static String amountFields(PaymentRequest request) {
        //field 1
        String aField = "";
        aField += request.Amount;
        aField += "\u001f";
        //field 2
        aField += request.TipAmt;
        aField += "\u001f";
        //field 3
        aField += request.CashBackAmt;
        aField += "\u001f";
        //field 4, Surcherge
        aField += request.SurchargeAmt;
        aField += "\u001f";
        // field 5, Tax
        aField += request.TaxAmt;
        aField += "\u001f";
        // field 6, FuelAmt
        aField += request.FuelAmt;
        aField += "\u001f";
        // field 7, ServiceFeeAmt
        aField += request.ServiceFee;

        return stripTrailingSeparators(aField);
    }

    private static String accountFields(PaymentRequest request) {
        //field 1, account number
        String aField = "";
        aField += POSLinkCommon.readFromExt(request.ExtData, "Account");
        aField += "\u001f";
        //field 2, ExpDate
        aField += POSLinkCommon.readFromExt(request.ExtData, "ExpDate");
        aField += "\u001f";
        //field 3, CVV
        aField += POSLinkCommon.readFromExt(request.ExtData, "CVV");
        aField += "\u001f";
        //field 4, TenderSubType
        aField += getTenderSubType(request);
        aField += "\u001f";
        //field 5, Voucher Number
        aField += POSLinkCommon.readFromExt(request.ExtData, "VoucherNum");
        aField += "\u001f";
        //field 6, Duplicate Check
        String aValue = request.TransactionBehavior.ForceDuplicate;
        if (aValue == null || aValue.isEmpty()) {
            String force = POSLinkCommon.readFromExt(request.ExtData, "Force");
            if (!force.isEmpty()) {
                if ("T".equals(force)) {
                    aValue = "1";

                } else {
                    aValue = "0";
                }
            }
        }
        aField += aValue;
        aField += "\u001f";
        // field 7
        aField += POSLinkCommon.readFromExt(request.ExtData, "FirstName");
        aField += "\u001f";
        // field 8
        aField += POSLinkCommon.readFromExt(request.ExtData, "LastName");
        aField += "\u001f";
        // field 9
        aField += POSLinkCommon.readFromExt(request.ExtData, "CountryCode");
        aField += "\u001f";
        // field 10
        aField += POSLinkCommon.readFromExt(request.ExtData, "StateCode");
        aField += "\u001f";
        // field 11
        aField += POSLinkCommon.readFromExt(request.ExtData, "CityName");
        aField += "\u001f";
        //field 12
        aField += POSLinkCommon.readFromExt(request.ExtData, "EmailAddress");
        aField += "\u001f";
        //field 13
        aField += request.GiftCardType;
        aField += "\u001f";
        //field 14
        aField += request.CVVBypassReason;
        return stripTrailingSeparators(aField);
    }

    private static String referenceFields(PaymentRequest request) {
        //field 1, ECR RefNum
        String aField = "";
        aField += request.ECRRefNum;
        aField += "\u001f";
        //field 2, InvoiceNum
        aField += request.InvNum;
        aField += "\u001f";
        //field 3, AuthCode
        aField += request.AuthCode;
        aField += "\u001f";
        //field 4, OrigRefNum
        aField += request.OrigRefNum;
        aField += "\u001f";
        //field 5, TimeStamp
        aField += POSLinkCommon.readFromExt(request.ExtData, "TimeStamp");
        aField += "\u001f";
        //field 6, ECRTransID
        aField += request.ECRTransID;
        aField += "\u001f";

        //field 7 Orig ECR RefNum Begin
        String aValue;
        aValue = request.OrigECRRefNum;
        if (aValue == null || aValue.isEmpty()) {
            aValue = POSLinkCommon.readFromExt(request.ExtData, "OrigECRRefNum");
        }
        aField += aValue;
        aField += "\u001f";
        //Orig ECR RefNum End
        //field 8, Original PaymentService2000
        aField += request.Original.PaymentService2000;
        aField += "\u001f";
        //field 9, Original Authorization Response
        aField += request.Original.AuthorizationResponse;
        aField += "\u001f";
        //field 10, Original Trace Number
        aField += request.OrigTraceNum;
        //field 10 End

        return stripTrailingSeparators(aField);
    }

    private static String addressFields(PaymentRequest request) {
        //field 1
        String aField = "";
        aField += request.Zip;
        aField += "\u001f";
        //field 2
        aField += request.Street;
        aField += "\u001f";
        //field 3
        aField += request.Street2;

        return stripTrailingSeparators(aField);
    }

    private static String clerkFields(PaymentRequest request) {
        //field 1
        String aField = "";
        aField += request.ClerkID;
        aField += "\u001f";
        //field 2
        aField += POSLinkCommon.readFromExt(request.ExtData, "ShiftID");

        return stripTrailingSeparators(aField);
    }

    private static String commercialCardFields(PaymentRequest request) {
        //field 1, PO number
        String aField = "";
        aField += NumberParser.isNullOrEmpty(request.PONum) ?
                request.CommercialCard_2.PONumber : request.PONum;
        aField += "\u001f";
        //field 2, customer code
        aField += NumberParser.isNullOrEmpty(request.CommercialCard_2.CustomerCode) ?
                POSLinkCommon.readFromExt(request.ExtData, "CustomerCode") : request.CommercialCard_2.CustomerCode;
        aField += "\u001f";
        //field 3, tax exempt
        aField += NumberParser.isNullOrEmpty(request.CommercialCard_2.TaxExempt) ?
                POSLinkCommon.readFromExt(request.ExtData, "TaxExempt") : request.CommercialCard_2.TaxExempt;
        aField += "\u001f";
        //field 4, tax exemp id
        aField += NumberParser.isNullOrEmpty(request.CommercialCard_2.TaxExemptID) ?
                POSLinkCommon.readFromExt(request.ExtData, "TaxExemptID") : request.CommercialCard_2.TaxExemptID;
        aField += "\u001f";
        //field 5, Merchant Tax ID
        aField += NumberParser.isNullOrEmpty(request.CommercialCard_2.MerchantTaxID) ?
                POSLinkCommon.readFromExt(request.ExtData, "MerchantTaxID") : request.CommercialCard_2.MerchantTaxID;
        aField += "\u001f";
        //field 6, DestinationZipCode
        aField += NumberParser.isNullOrEmpty(request.CommercialCard_2.DestinationZipCode) ?
                POSLinkCommon.readFromExt(request.ExtData, "DestinationZipCode") : request.CommercialCard_2.DestinationZipCode;
        aField += "\u001f";
        //field 7, ProductDescription
        aField += NumberParser.isNullOrEmpty(request.CommercialCard_2.ProductDescription) ?
                POSLinkCommon.readFromExt(request.ExtData, "ProductDescription") : request.CommercialCard_2.ProductDescription;
        aField += "\u001f";
        //field 8, ShipFromZipCode
        aField += request.CommercialCard_2.ShipFromZipCode;
        aField += "\u001f";
        //field 9, DestinationCountryCode
        aField += request.CommercialCard_2.DestinationCountryCode;
        aField += "\u001f";
        //field 10, TaxDetails
        aField += taxDetailsString(request);
        aField += "\u001f";
        //field 11, SummaryCommodityCode
        aField += request.CommercialCard_2.SummaryCommodityCode;
        aField += "\u001f";
        //field 12, DiscountAmount
        aField += request.CommercialCard_2.DiscountAmount;
        aField += "\u001f";
        //field 13, FreightAmount
        aField += request.CommercialCard_2.FreightAmount;
        aField += "\u001f";
        //field 14, DutyAmount
        aField += request.CommercialCard_2.DutyAmount;
        aField += "\u001f";
        //field 15, OrderDate
        aField += request.CommercialCard_2.OrderDate;
        aField += "\u001f";
        //field 16, LineItem Details
        aField += lineItemsString(request);
        aField += "\u001f";
        //field 17, ShippingCompany
        aField += request.CommercialCard_2.ShippingCompany;
        aField += "\u001f";
        //field 18, Shipping Tracking Number
        aField += request.CommercialCard_2.ShippingTrackingNumber;
        aField += "\u001f";
        //field 19, Additional Fees
        aField += request.CommercialCard_2.AdditionalFees;
        return aField;
    }

    private static String taxDetailsString(PaymentRequest request) {
        String aField = "";
        List<PaymentRequest.CommercialCard.TaxDetail> taxDetails = request.CommercialCard_2.TaxDetails;
        int size = taxDetails.size();

        if (size < 1) {
            return aField;
        }

        for (int i = 0; i < size; i++) {
            PaymentRequest.CommercialCard.TaxDetail item = taxDetails.get(i);
            aField += item.toRecordString();
            if (i != size - 1) {
                aField += '|';
            }
        }
        return aField;
    }

    private static String lineItemsString(PaymentRequest request) {
        String aField = "";
        List<PaymentRequest.CommercialCard.LineItemDetail> lineItems = request.CommercialCard_2.LineItemDetails;

        int size = lineItems.size();

        if (size < 1) {
            return aField;
        }

        for (int i = 0; i < size; i++) {
            PaymentRequest.CommercialCard.LineItemDetail item = lineItems.get(i);
            aField += item.toRecordString();
            if (i != size - 1) {
                aField += "\u001d";
            }
        }
        return aField;

    }

    private static String motoEcommerceFields(PaymentRequest request) {
        String aField = "";
        aField += POSLinkCommon.readFromExt(request.ExtData, "MOTOECommerceMode");
        aField += "\u001f";
        aField += POSLinkCommon.readFromExt(request.ExtData, "MOTOECommerceTransType");
        aField += "\u001f";
        aField += POSLinkCommon.readFromExt(request.ExtData, "ECommerceSecureType");
        aField += "\u001f";
        aField += POSLinkCommon.readFromExt(request.ExtData, "MOTOECommerceOrderNum");
        aField += "\u001f";
        aField += POSLinkCommon.readFromExt(request.ExtData, "Installments");
        aField += "\u001f";
        aField += POSLinkCommon.readFromExt(request.ExtData, "CurrentInstallment");

        return stripTrailingSeparators(aField);
    }


    public static String buildExtData(PaymentRequest request) {
        StringBuilder builder = new StringBuilder("");
        StringBuilder _builder = builder;

        StringBuilder tokenBuilder = new StringBuilder();
        StringBuilder cardTypeBuilder = new StringBuilder();
        StringBuilder hRefBuilder = new StringBuilder();
        builder.append(buildAnnotatedFields(request.Restaurant));
        builder.append(buildAnnotatedFields(request.HostGateWay));
        builder.append(buildAnnotatedFields(request.TransactionBehavior));
        builder.append(buildAnnotatedFields(request.Original));
        builder.append(buildAnnotatedFields(request.FleetCard));
        builder.append(buildAnnotatedFields(request.MultiMerchant));

        Iterator<String> iterator = tagNames.keySet().iterator();
        while (iterator.hasNext()) {
            String errorMsg;
            String key = iterator.next();
            String value = POSLinkCommon.readFromExt(request.ExtData, key);
            if (value.isEmpty()) {
                continue;
            }
            String tagName = tagNames.get(key);
            // a tag already set through the annotated fields is not added again
            if (Pattern.matches(".*\u001f" + tagName + "=.*", _builder) || Pattern.matches("^" + tagName + "=.*", _builder)) {
                continue;
            }
            if ("Token".equals(key)) {
                tokenBuilder.append(tagName).append("=").append(value);
                tokenBuilder.append("\u001f");
            } else if ("CardType".equals(key)) {
                cardTypeBuilder.append(tagName).append("=").append(value);
                cardTypeBuilder.append("\u001f");
            } else if ("HRefNum".equals(key)) {
                hRefBuilder.append(tagName).append("=").append(value);
                hRefBuilder.append("\u001f");
            } else if ("OrigTransType".equals(key)) {
                errorMsg = POSLinkCommon.getPayType(NumberParser.parseInt(value));
                _builder.append(tagName).append("=").append(errorMsg);
                _builder.append("\u001f");
            } else {
                _builder.append(tagName).append("=").append(value);
                _builder.append("\u001f");
            }
        }

        _builder.insert(0, hRefBuilder.toString());
        _builder.append(tokenBuilder.toString());
        _builder.append(cardTypeBuilder.toString());
        return new StringBuilder(stripTrailingSeparators(_builder.toString())).toString();

    }

    // Collects the non-empty fields annotated with ExtDataName as TAG=value pairs, token and card type last
    private static String buildAnnotatedFields(Object obj) {
        StringBuilder builder = new StringBuilder();
        StringBuilder tokenBuilder = new StringBuilder();
        StringBuilder cardTypeBuilder = new StringBuilder();
        Field[] fields = obj.getClass().getDeclaredFields();

        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];

            try {
                boolean acc = field.isAccessible();
                field.setAccessible(true);

                String value = (String) field.get(obj);
                if (NumberParser.isNullOrEmpty(value)) {
                    field.setAccessible(acc);
                    continue;
                }

                if (field.isAnnotationPresent(ExtDataName.class)) {
                    ExtDataName annotation = field.getAnnotation(ExtDataName.class);
                    if ("TOKEN".equals(annotation.value())) {
                        tokenBuilder.append(annotation.value()).append("=").append(value);
                        tokenBuilder.append("\u001f");
                    } else if ("CARDTYPE".equals(annotation.value())) {
                        cardTypeBuilder.append(annotation.value()).append("=").append(value);
                        cardTypeBuilder.append("\u001f");
                    } else if ("ORIGTRANSTYPE".equals(annotation.value())) {
                        String errorMsg = POSLinkCommon.getPayType(NumberParser.parseInt(value));
                        builder.append(annotation.value()).append("=").append(errorMsg);
                        builder.append("\u001f");
                    } else {
                        builder.append(annotation.value()).append("=").append(value);
                        builder.append("\u001f");
                    }
                }
                field.setAccessible(acc);
            } catch (IllegalAccessException e) {
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        }

        builder.append(tokenBuilder.toString());
        builder.append(cardTypeBuilder.toString());
        return builder.toString();
    }


    private static String checkFields(PaymentRequest request) {
        //field 1
        String aField = "";
        aField += POSLinkCommon.readFromExt(request.ExtData, "CheckSaleType");
        aField += "\u001f";
        aField += POSLinkCommon.readFromExt(request.ExtData, "CheckRoutingNum");
        aField += "\u001f";
        aField += POSLinkCommon.readFromExt(request.ExtData, "Account");
        aField += "\u001f";
        aField += POSLinkCommon.readFromExt(request.ExtData, "CheckNum");
        aField += "\u001f";
        aField += POSLinkCommon.readFromExt(request.ExtData, "CheckType");
        aField += "\u001f";
        aField += POSLinkCommon.readFromExt(request.ExtData, "CheckIDType");
        aField += "\u001f";
        aField += POSLinkCommon.readFromExt(request.ExtData, "CheckIDValue");
        aField += "\u001f";
        aField += POSLinkCommon.readFromExt(request.ExtData, "Birth");
        aField += "\u001f";
        aField += POSLinkCommon.readFromExt(request.ExtData, "PhoneNum");
        aField += "\u001f";
        aField += request.Zip;

        return stripTrailingSeparators(aField);
    }

    private static String lodgingFields(PaymentRequest request) {
        String fields = "";
        try {
            PaymentRequest.LodgingInfo info = request.LodgingInfo;
            KillNullUtil.killNull(info);
            fields += info.RoomNumber;
            fields += "\u001f";
            fields += info.FolioNumber;
            fields += "\u001f";
            fields += roomRatesString(info.RoomRates);
            fields += "\u001f";
            fields += info.ChargeType;
            fields += "\u001f";
            fields += info.NoShowFlag;
            fields += "\u001f";
            fields += info.CheckInDate;
            fields += "\u001f";
            fields += info.CheckOutDate;
            fields += "\u001f";
            fields += info.SpecialProgramCode;
            fields += "\u001f";
            fields += info.DepartureAdjustedAmount;
            fields += "\u001f";
            fields += lodgingItemsString(info.LodgingItems);

            fields = stripTrailingSeparators(fields);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            fields = "";
        }
        return fields;
    }

    private static String autoRentalFields(PaymentRequest request) {
        String fields = "";
        try {
            PaymentRequest.AutoRentalInfo info = request.AutoRentalInfo;
            KillNullUtil.killNull(info);
            fields += info.AgreementNumber;
            fields += "\u001f";
            fields += info.DailyRate;
            fields += "\u001f";
            fields += info.RentalDuration;
            fields += "\u001f";
            fields += info.InsuranceAmount;
            fields += "\u001f";
            fields += info.AllocatedMiles;
            fields += "\u001f";
            fields += info.MileRate;
            fields += "\u001f";
            fields += info.Name;
            fields += "\u001f";
            fields += info.DriverLicenseNumber;
            fields += "\u001f";
            fields += info.RentalProgramType;
            fields += "\u001f";
            fields += info.PickupLocationName;
            fields += "\u001f";
            fields += info.PickupCity;
            fields += "\u001f";
            fields += info.PickupState;
            fields += "\u001f";
            fields += info.PickupCountryCode;
            fields += "\u001f";
            fields += info.PickupDatetime;
            fields += "\u001f";
            fields += info.ReturnLocation;
            fields += "\u001f";
            fields += info.ReturnCity;
            fields += "\u001f";
            fields += info.ReturnState;
            fields += "\u001f";
            fields += info.ReturnCountryCode;
            fields += "\u001f";
            fields += info.ReturnDatetime;
            fields += "\u001f";
            fields += info.TotalMiles;
            fields += "\u001f";
            fields += info.CustomerTaxID;
            fields += "\u001f";
            fields += info.VehicleClassID;
            fields += "\u001f";
            fields += extraChargesString(info.ExtraChargeItems);
            fields += "\u001f";
            fields += info.ExtraChargesAmount;

            fields = stripTrailingSeparators(fields);
        } catch (Exception e) {
            e.printStackTrace();
            fields = "";
        }
        return fields;
    }

    private static String roomRatesString(List<PaymentRequest.LodgingInfo.RoomRates> rates) {
        if (rates == null || rates.isEmpty()) {
            return "";
        }
        String aValue = "";

        for (PaymentRequest.LodgingInfo.RoomRates item : rates) {
            int index = rates.indexOf(item);
            String aField;
            aField = "" + item.StayDuration;
            aField += ",";
            aField += item.RoomRateAmount;
            aField += ",";
            aField += item.RoomRateTax;
            if (index != rates.size() - 1) {
                aField += '|';
            }

            aValue += aField ;
        }

        return aValue;
    }

    private static String lodgingItemsString(List<PaymentRequest.LodgingInfo.LodgingItem> items) {
        String aValue = "";
        if (items == null || items.isEmpty()) {
            return aValue;
        }

        for (PaymentRequest.LodgingInfo.LodgingItem item : items) {
            int index = items.indexOf(item);
            String aField = "" + item.ItemType;
            aField += ",";
            aField += item.ItemAmount;
            aField += ",";
            aField += item.ItemCode;
            if (index != items.size() - 1) {
                aField += '|';
            }
            aValue += aField ;
        }
        return aValue;
    }

    private static String extraChargesString(List<PaymentRequest.AutoRentalInfo.ExtraChargeItem> items) {
        String aValue = "";
        if (items == null || items.isEmpty()) {
            return aValue;
        }

        for (PaymentRequest.AutoRentalInfo.ExtraChargeItem item : items) {
            int index = items.indexOf(item);
            String aField = "" + item.ItemType;
            aField += ",";
            aField += item.ExtraChargeAmount;
            if (index != items.size() - 1) {
                aField += '|';
            }
            aValue += aField;
        }
        return aValue;
    }

    private static String stripTrailingSeparators(String aField) {
        int index = 0;
        for (; index < aField.length(); index++) {
            if (aField.charAt(aField.length() - 1 - index) != '\u001f') {
                break;
            }
        }
        return aField.substring(0, aField.length() - index);
    }

    private static String getTenderSubType(PaymentRequest request) {
        String tenderSubType = "";

        if (request.TenderType == 5) {
            tenderSubType = "C";
        } else if (request.TenderType == 4) {
            tenderSubType = POSLinkCommon.readFromExt(request.ExtData, "EBTFoodStampVoucher").compareTo("T") == 0 ? "V" : "F";
        } else if (request.TenderType == 9) {
            tenderSubType = POSLinkCommon.readFromExt(request.ExtData, "EBTType");
            if ("".equals(tenderSubType) && POSLinkCommon.readFromExt(request.ExtData, "EBTFoodStampVoucher").compareTo("T") == 0) {
                tenderSubType = "V";
            }
        }
        return tenderSubType;
    }


    private static final Map<String, String> tagNames = MapBuilder.create()
            .put("TableNum", "TABLE")
            .put("GuestNum", "GUEST")
            .put("SignatureCapture", "SIGN")
            .put("TicketNum", "TICKET")
            .put("HRefNum", "HREF")
            .put("TipRequest", "TIPREQ")
            .put("SignUploadFlag", "SIGNUPLOAD")
            .put("ReportStatus", "REPORTSTATUS")
            .put("Token", "TOKEN")
            .put("TokenRequest", "TOKENREQUEST")
            .put("CardType", "CARDTYPE")
            .put("CardTypeBitmap", "CARDTYPEBITMAP")
            .put("PassthruData", "PASSTHRUDATA")
            .put("Odometer", "ODOMETER")
            .put("VehicleNo", "VEHICLENO")
            .put("JobNo", "JOBNO")
            .put("DriverID", "DRIVERID")
            .put("EmployeeNo", "EMPLOYEENO")
            .put("LicenseNo", "LICENSENO")
            .put("JobID", "JOBID")
            .put("DepartmentNo", "DEPARTMENTNO")
            .put("CustomerData", "CUSTOMERDATA")
            .put("UserID", "USERID")
            .put("VehicleID", "VEHICLEID")
            .put("ReturnReason", "RETURNREASON")
            .put("OrigTransDate", "ORIGTRANSDATE")
            .put("OrigPAN", "ORIGPAN")
            .put("OrigExpiryDate", "ORIGEXPIRYDATE")
            .put("OrigTransTime", "ORIGTRANSTIME")
            .put("DisProgPrompts", "DISPROGPROMPTS")
            .put("GatewayID", "GATEWAYID")
            .put("EntryModeBitmap", "ENTRYMODEBITMAP")
            .put("GetSign", "GETSIGN")
            .put("ReceiptPrint", "RECEIPTPRINT")
            .put("CPMode", "CPMODE")
            .put("Track1Data", "TRACK1DATA")
            .put("Track2Data", "TRACK2DATA")
            .put("Track3Data", "TRACK3DATA")
            .put("DebitNetwork", "DEBITNETWORK")
            .put("MM_ID", "MM_ID")
            .put("MM_Name", "MM_NAME")
            .put("FleetPromptCode", "FLEETPROMPTCODE")
            .put("CustomerEnrollmentCode", "CUSTOMERENROLLMENTCODE")
            .put("StationNo", "STATIONNO")
            .put("OrigSettlementDate", "ORIGSETTLEMENTDATE")
            .put("OrigTransType", "ORIGTRANSTYPE")
            .put("CustomizeData1", "CUSTOMIZEDATA1")
            .put("CustomizeData2", "CUSTOMIZEDATA2")
            .put("CustomizeData3", "CUSTOMIZEDATA3")
            .put("ForceFSA", "FORCEFSA")
            .put("AddlRspDataRequest", "ADDLRSPDATAREQUEST")
            .put("UserLanguage", "USERLANGUAGE")
            .put("ForceCC", "FORCECC")
            .put("GlobalUID", "GLOBALUID")
            .put("OrigAmount", "ORIGAMOUNT")
            .put("OrigBatchNum", "ORIGBATCHNUM")
            .put("OrigTransID", "ORIGTRANSID")
            .build();
}
