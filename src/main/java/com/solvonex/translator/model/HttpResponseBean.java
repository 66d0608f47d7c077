/*
 * T is fixed for each reply by the type the caller deserializes to.
 */
package com.solvonex.translator.model;

/**
 * Envelope of the message server's replies; only the data part is read.
 */
public class HttpResponseBean<T> {
    private T data;

    public T getData() {
        return data;
    }
}
