/*
 * A plain holder whose defaults are SALE, empty tags, the DEFAULT start method, zero amounts and
 * timeout, and fallback off.
 */
package com.ralridex.tbd.lib.params;

import com.ralridex.tbd.lib.common.enums.StartTransactionMethod;
import com.ralridex.tbd.lib.common.enums.TransactionType;

/**
 * What the controllers' startTransaction needs: amounts, transaction type, timeout in seconds,
 * extra tags as hex (empty for none), fallback and the SDK call to start with.
 */
public class StartTransactionParams {

    private double amount;
    /**
     * otherAmount, type and fallbackAllowed have getters but no setters, so they always stay 0,
     * SALE and false.
     */
    private double otherAmount;
    private TransactionType type = TransactionType.SALE;
    private int timeout;
    /**
     * "" means no extra tags; setTags can also store null.
     */
    private String tags = "";
    private boolean fallbackAllowed;
    private StartTransactionMethod startTransactionMethod = StartTransactionMethod.DEFAULT;

    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public double getOtherAmount() { return otherAmount; }

    public TransactionType getType() { return type; }

    public int getTimeout() { return timeout; }
    public void setTimeout(int timeout) { this.timeout = timeout; }

    public String getTags() { return tags; }
    public void setTags(String tags) { this.tags = tags; }

    public boolean isFallbackAllowed() { return fallbackAllowed; }

    public StartTransactionMethod getStartTransactionMethod() { return startTransactionMethod; }
    public void setStartTransactionMethod(StartTransactionMethod startTransactionMethod) { this.startTransactionMethod = startTransactionMethod; }
}
