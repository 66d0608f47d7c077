package com.solvonex.translator.billing;

/**
 * 携带导致失败的 {@link BillingResult} 的异常。
 */
public class IabException extends Exception {

    BillingResult mResult;

    public IabException(BillingResult result) {
        this(result, null);
    }

    public IabException(int response, String message) {
        this(new BillingResult(response, message));
    }

    /**
     * The message is taken from r, so r must not be null. The cause may be null, as the
     * one-argument constructor passes.
     */
    public IabException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    /** Returns the {@link BillingResult} of the failure that this exception was thrown on. */
    public BillingResult getResult() {
        return mResult;
    }
}
