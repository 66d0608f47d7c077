/*
 * Receives a translation result or error text, each with a mode number.
 */
package com.solvonex.translator.api;

public interface TranslateCallback {
    public void onSuccess(String txt,int mode);
    public void onError(String error,int mode);
    public void onStart();
    public void onFinish();
}
