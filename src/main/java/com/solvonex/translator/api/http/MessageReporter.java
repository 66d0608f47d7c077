package com.solvonex.translator.api.http;

import com.b.a.c.d;

/**
 * Talks to the message server: post pulls the messages, reportMessage tells the server that a
 * message was shown (clicked false) or opened (clicked true).
 */
public class MessageReporter {

    private static final String REPORT_URL = "https://translate-api.example/v1/messages/report";

    public static void post(String url, Object tag, final ReportCallback callback) {
        callback.onStart();
        com.b.a.a_2.<String>b(url)
                .tag(tag)
                .execute(new d() {
                    @Override
                    public void c(com.b.a.i.e<String> response) {
                        callback.onSuccess(response.d());
                    }

                    @Override
                    public void b(com.b.a.i.e<String> response) {
                        super.b(response);
                        callback.onFailure(response.a(), response.d());
                    }

                    @Override
                    public void a() {
                        callback.onFinish();
                    }
                });
    }

    public static void reportMessage(int id, String channel, boolean clicked) {
        com.b.a.a_2.<String>b(REPORT_URL)
                .params("id", String.valueOf(id))
                .params("channel", channel)
                .params("clicked", String.valueOf(clicked))
                .execute(new d() {
                    @Override
                    public void c(com.b.a.i.e<String> response) {
                    }
                });
    }
}
