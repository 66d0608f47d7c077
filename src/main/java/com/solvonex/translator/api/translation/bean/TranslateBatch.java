package com.solvonex.translator.api.translation.bean;

import java.util.List;

/**
 * Reply of the paid Google endpoint as GoogleTranslateEngine reads it:
 * {"batch":{"items":[{"text":"..."}]}}.
 */
public class TranslateBatch {

    private Batch batch;

    public Batch getBatch() {
        return batch;
    }

    public static class Batch {
        private List<Item> items;

        public List<Item> getItems() {
            return items;
        }
    }

    public static class Item {
        private String text;

        public String getText() {
            return text;
        }
    }
}
