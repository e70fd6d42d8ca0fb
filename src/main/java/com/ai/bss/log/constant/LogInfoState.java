/*
 * Names a log outcome and carries the lowercase text getStatus returns, such as "fail" for FAIL.
 */
package com.ai.bss.log.constant;

/**
 * 日志状态
 */
public enum LogInfoState {
    SUCCESS("success"),
    FAIL("fail");

    private final String status;

    LogInfoState(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
