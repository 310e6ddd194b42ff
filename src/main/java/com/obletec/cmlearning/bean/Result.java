/*
 * Wraps every server response: resultInfo carries the status code and message, and result carries
 * the payload typed by T. Callers check isResultOK or isVerifyFail before reading result.
 */
package com.obletec.cmlearning.bean;

import java.io.Serializable;

/**
 * 服务器返回结果：resultInfo为状态，result为数据
 */
public class Result<T> {
    private ResultInfo resultInfo;
    private T result;

    public ResultInfo getResultInfo() {
        return resultInfo;
    }

    public T getResult() {
        return result;
    }

    /**
     * 返回状态
     */
    public static class ResultInfo implements Serializable {
        /**
         * 成功
         */
        public static final String RESULT_OK = "000000";
        /**
         * 登录验证失败（token失效），需要重新登录
         */
        public static final String RESULT_VERIFY_FAIL = "100002";

        private String resultCode;
        private String resultMsg;

        public String getResultCode() {
            return resultCode;
        }

        public String getResultMsg() {
            return resultMsg;
        }

        /**
         * Compares from the constant side, so a missing code counts as not OK instead of throwing.
         */
        public boolean isResultOK() {
            return RESULT_OK.equals(resultCode);
        }

        /**
         * True only for the token-expired code; any other failure is false here and also false in
         * isResultOK.
         */
        public boolean isVerifyFail() {
            return RESULT_VERIFY_FAIL.equals(resultCode);
        }
    }
}
