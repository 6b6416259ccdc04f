/*
 * Wraps a ResultCode and optional data into the object returned to the page.
 */
package com.example.app.sql.bean;

import lombok.Data;

/**
 * 返回给网页的结果: success, code, message, result.
 */
@Data
public class ResultUtil {
    /** 是否成功 */
    private boolean success;
    /** 返回码 */
    private int code;
    /** 消息 */
    private String message;
    /** 数据 */
    private Object result;

    private static ResultUtil of(ResultCode resultCode, Object result) {
        ResultUtil resultUtil = new ResultUtil();
        // success follows the code: error(PARAMS_ERROR) gives success false, code 4001, message
        // "params error", result null.
        resultUtil.setSuccess(resultCode == ResultCode.SUCCESS);
        resultUtil.setCode(resultCode.code());
        resultUtil.setMessage(resultCode.message());
        resultUtil.setResult(result);
        return resultUtil;
    }

    /**
     * success() carries no result; data carries the given one, which may be any object.
     */
    public static ResultUtil success() {
        return of(ResultCode.SUCCESS, null);
    }

    public static ResultUtil data(Object result) {
        return of(ResultCode.SUCCESS, result);
    }

    public static ResultUtil error(ResultCode resultCode) {
        return of(resultCode, null);
    }
}
