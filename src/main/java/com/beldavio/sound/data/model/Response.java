package com.beldavio.sound.data.model;

/**
 * The common answer envelope: status, message and data. Data is whatever the caller's reader
 * made of the "data" value.
 */
public class Response {
    private String status;
    private String message;
    /**
     * Typed as Object because its shape differs per call; callers cast it to what their own reader
     * produced.
     */
    private Object data;

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
