/*
 * Wraps every result: success and from set result to true, with from also carrying data, while
 * error sets it to false with a message code.
 */
package com.velreto.rcs.framework.web;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 接口及设备调用的统一返回结果
 */
@Data
@NoArgsConstructor
public class Response<T> {

    /**
     * 是否成功，装箱类型：调用方按 getResult() 读取
     */
    private Boolean result;

    /**
     * 失败时的消息编码，由前端翻译
     */
    private String message;

    /**
     * Set only by from, and null for success and error.
     */
    private T data;

    public static <T> Response<T> success() {
        Response<T> response = new Response<>();
        response.setResult(true);
        return response;
    }

    /**
     * result is false, and data stays null.
     */
    public static <T> Response<T> error(String message) {
        Response<T> response = new Response<>();
        response.setResult(false);
        response.setMessage(message);
        return response;
    }

    /**
     * from(null) still counts as success.
     */
    public static <T> Response<T> from(T data) {
        Response<T> response = success();
        response.setData(data);
        return response;
    }
}
