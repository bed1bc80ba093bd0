/*
 * Gives each EMV result or error a fixed integer code, stored in value and read through getValue.
 * Codes fall into ranges: 0 to 10 for basic outcomes, 0x10 to 0x13 for transaction start and
 * swipe, 0x7A to 0x7E for contactless, 0x80 to 0x88 for swipe capture and follow-up requests, 0xFF
 * for an unreachable host, then 0x1xxx file, 0x2xxx memory, 0x3xxx smartcard, 0x5xxx card data and
 * 0x6xxx verification errors. The enum maps only from constant to code, with no lookup back.
 */
package com.ralridex.tbd.lib.common.enums;

public enum EmvDataResult {

    /**
     * NO_RESPONSE is the only negative code, -1.
     */
    NO_RESPONSE(-1),
    APPROVED_OFFLINE(0),
    DECLINED_OFFLINE(1),
    APPROVED(2),
    DECLINED(3),
    GO_ONLINE(4),
    CALL_YOUR_BANK(5),
    NOT_ACCEPTED(6),
    USE_MAGSTRIPE(7),
    TIME_OUT(8),
    GO_ONLINE_CTLS(9),
    CHIP_ERROR(10),

    START_TRANS_SUCCESS(0X0010),
    MSR_SUCCESS(0X0011),
    TRANSACTION_CANCELED(0X0012),
    SWIPE_NON_ICC(0x0013),

    CTLS_TWO_CARDS(0X007A),
    /**
     * Declaration order differs from code order here, as 0x7E comes before 0x7D, so ordinal()
     * cannot replace getValue().
     */
    CTLS_TERMINATE(0X007E),
    CTLS_TERMINATE_TRY_ANOTHER(0X007D),

    //swipe interface
    MSR_SWIPE_CAPTURED(0x0080),

    REQUEST_ONLINE_PIN(0x0081), REQUEST_SIGNATURE(0x0082), FALLBACK_TO_CONTACT(0x0083), FALLBACK_TO_OTHER(0x0084), REVERSAL_REQUIRED(0x0085), ADVISE_REQUIRED(
            0x0086), ADVISE_REVERSAL_REQUIRED(0x0087), NO_ADVISE_REVERSAL_REQUIRED(0x0088),

    UNABLE_TO_REACH_HOST(0x00FF),

    /**
     * File errors which are irrelevant to the card and transaction
     */
    FILE_ARG_INVALID(0x1001), FILE_OPEN_FAILED(0x1002), FILE_OPERATION_FAILED(0x1003),

    /**
     * Smartcard / System errors which are irrelevant to the card and transaction
     */
    MEMORY_NOT_ENOUGH(0x2001),

    SMARTCARD_OK(0x3001), SMARTCARD_FAIL(0x3002), SMARTCARD_INIT_FAILED(0x3003), FALLBACK_SITUATION(0x3004), SMARTCARD_ABSENT(0x3005), SMARTCARD_TIMEOUT(0x3006),

    MSR_CARD_ERROR(0x3007),

    PARSING_TAGS_FAILED(0x5001),
    CARD_DATA_ELEMENT_DUPLICATE(0x5002),
    DATA_FORMAT_INCORRECT(0x5003),
    APP_NO_TERM(0x5004),
    APP_NO_MATCHING(0x5005),
    AMANDATORY_OBJECT_MISSING(0x5006),
    APP_SELECTION_RETRY(0x5007),
    AMOUNT_ERROR_GET(0x5008),
    CARD_REJECTED(0x5009),
    /**
     * These codes use decimal-looking hex steps, so 0x5009 is followed by 0x5010 and 0x500A to
     * 0x500F are unused.
     */
    AIP_NOT_RECEIVED(0x5010),
    AFL_NOT_RECEIVEDE(0x5011),
    AFL_LEN_OUT_OF_RANGE(0x5012),
    SFI_OUT_OF_RANGE(0x5013),
    AFL_INCORRECT(0x5014),
    EXP_DATE_INCORRECT(0x5015),
    EFF_DATE_INCORRECT(0x5016),
    ISS_COD_TBL_OUT_OF_RANGE(0x5017),
    CRYPTOGRAM_TYPE_INCORRECT(0x5018),
    PSE_BY_CARD_NOT_SUPPORTED(0x5019),
    USER_LANGUAGE_SELECTED(0x5020),
    SERVICE_NOT_ALLOWED(0x5021),
    NO_TAG_FOUND(0x5022),
    CARD_BLOCKED(0x5023),
    LEN_INCORRECT(0x5024),
    CARD_COM_ERROR(0x5025),
    TSC_NOT_INCREASED(0x5026),
    HASH_INCORRECT(0x5027),
    ARC_NOT_PRESENCED(0x5028),
    ARC_INVALID(0x5029),
    COMM_NO_ONLINE(0x5030),
    TRAN_TYPE_INCORRECT(0x5031),
    APP_NO_SUPPORT(0x5032),
    APP_NOT_SELECT(0x5033),
    LANG_NOT_SELECT(0x5034),
    TERM_DATA_NOT_PRESENTED(0x5035),

    CVM_TYPE_UNKNOWN(0x6001),
    CVM_AIP_NOT_SUPPORTED(0x6002),
    CVM_TAG_8E_MISSING(0x6003),
    CVM_TAG_8E_FORMAT_ERROR(0x6004),
    CVM_CODE_IS_NOT_SUPPORTED(0x6005),
    CVM_COND_CODE_IS_NOT_SUPPORTED(0x6006),
    CVM_NO_MORE(0x6007),
    PIN_BYPASSED_BEFORE(0x6008),

    /**
     * UNKNOWN holds 0xFFFF, which is 65535, the largest code.
     */
    UNKNOWN(0xFFFF);

    private int value;

    private EmvDataResult(int value) {
        this.value = value;
    }

    /**
     * Returns the code, e.g. 0x5023, which is 20515, for CARD_BLOCKED.
     */
    public int getValue() {
        return this.value;
    }

}
