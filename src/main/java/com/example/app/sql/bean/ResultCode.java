/*
 * Result codes for the page, each a number and a message; ResultUtil treats only SUCCESS as
 * success.
 */
package com.example.app.sql.bean;

/**
 * 返回码
 */
public enum ResultCode {
    SUCCESS(200, "success"),
    PARAMS_ERROR(4001, "params error");

    private final int code;
    private final String message;

    ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }
}
