package com.solvonex.translator.api.translation.bean;

/**
 * Error reply of the paid Google endpoint as GoogleTranslateEngine reads it:
 * {"data":{"text":"..."}}.
 */
public class TranslateResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String text;

        public String getText() {
            return text;
        }
    }
}
