package com.solvonex.translator.api.http;

/**
 * Events of one MessageReporter request. onSuccess gets the reply body.
 */
public interface ReportCallback {
    void onStart();
    void onSuccess(String response);
    void onFinish();
    void onFailure(int code, String message);
}
