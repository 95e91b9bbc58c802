package com.pax.poslink.constant;

public class TransType {
    /**
     * Unknown transaction type.
     */
    public static final String UNKNOWN = "UNKNOWN";
    /**
     * Authorization Transaction.
     */
    public static final String AUTH = "AUTH";
    /**
     * Sale Transaction.
     */
    public static final String SALE = "SALE";
    /**
     * Refund Transaction.
     */
    public static final String RETURN = "RETURN";
    /**
     * Reversal of an authorized or sale Transaction.
     */
    public static final String VOID = "VOID";
    /**
     * Execution of a previous authorized Transaction.
     */
    public static final String POSTAUTH = "POSTAUTH";
    /**
     * Force authorization.
     */
    public static final String FORCEAUTH = "FORCEAUTH";
    /**
     * Adjustment.
     */
    public static final String ADJUST = "ADJUST";
    /**
     * Balance Inquiry.
     */
    public static final String INQUIRY = "INQUIRY";
    /**
     * Activate a gift card.
     */
    public static final String ACTIVATE = "ACTIVATE";
    /**
     * Deactivate a gift card.
     */
    public static final String DEACTIVATE = "DEACTIVATE";
    /**
     * Recharge a gift card.
     */
    public static final String RELOAD = "RELOAD";
    /**
     * Void a sale Transaction.
     */
    public static final String VOID_SALE = "VOID SALE";
    /**
     * Void a return Transaction.
     */
    public static final String VOID_RETURN = "VOID RETURN";
    /**
     * Void a authorized Transaction.
     */
    public static final String VOID_AUTH = "VOID AUTH";
    /**
     * Void a postauth Transaction.
     */
    public static final String VOID_POSTAUTH = "VOID POSTAUTH";
    /**
     * Void a forceauth Transaction.
     */
    public static final String VOID_FORCEAUTH = "VOID FORCEAUTH";
    /**
     * Void a withdrawal Transaction.
     */
    public static final String VOID_WITHDRAWAL = "VOID WITHDRAWAL";
    /**
     * Reversal Transaction.
     */
    public static final String REVERSAL = "REVERSAL";
    /**
     * Withdrawal Transaction.
     */
    public static final String WITHDRAWAL = "WITHDRAWAL";
    /**
     * Buy new gift card.
     */
    public static final String ISSUE = "ISSUE";
    /**
     * Cash out balance.
     */
    public static final String CASHOUT = "CASHOUT";
    /**
     * Replace a gift card.
     */
    public static final String REPLACE = "REPLACE";
    /**
     * Merge card balance to a target gift card.
     */
    public static final String MERGE = "MERGE";
    /**
     * Report the gift card is lost.
     */
    public static final String REPORTLOST = "REPORTLOST";
    /**
     * Redeem a gift card.
     */
    public static final String REDEEM = "REDEEM";
    /**
     * Verify a gift card.
     */
    public static final String VERIFY = "VERIFY";
    /**
     * Reactivate a lost gift card.
     */
    public static final String REACTIVATE = "REACTIVATE";
    /**
     * Pack ForcedIssue transaction.
     */
    public static final String FORCED_ISSUE = "FORCED ISSUE";
    /**
     * Pack ForcedAdd transaction.
     */
    public static final String FORCED_ = "FORCED ADD";
    /**
     * Pack UnloadAdd transaction.
     */
    public static final String UNLOAD_ADD = "UNLOAD";
    /**
     * Pack Renew transaction.
     */
    public static final String RENEW = "RENEW";
    /**
     * Pack GetConvertDetail transaction.
     */
    public static final String GETCONVERTDETAIL = "GETCONVERTDETAIL";
    /**
     * Pack Convert transaction.
     */
    public static final String CONVERT = "CONVERT";


    /**
     * Pack Tokenize transaction.
     */
    public static final String TOKENIZE = "TOKENIZE";

    /**
     * Incremental Auth
     */
    public static final String INCREMENTALAUTH = "INCREMENTALAUTH";

    /**
     * Balance With Lock
     */
    public static final String BALANCEWITHLOCK = "BALANCEWITHLOCK";

    /**
     * Redemption With Unlock
     */
    public static final String REDEMPTIONWITHUNLOCK = "REDEMPTIONWITHUNLOCK";


    /**
     * REWARDS
     */
    public static final String REWARDS = "REWARDS";

    /**
     * FINALIZE
     */
    public static final String FINALIZE = "FINALIZE";

    /**
     * DEPOSIT
     */
    public static final String DEPOSIT = "DEPOSIT";

    /**
     * ACCOUNT PAYMENT
     */
    public static final String ACCOUNTPAYMENT = "ACCOUNT PAYMENT";
}
