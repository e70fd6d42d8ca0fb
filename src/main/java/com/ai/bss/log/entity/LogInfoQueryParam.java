package com.ai.bss.log.entity;

/**
 * 日志查询参数
 */
public class LogInfoQueryParam {
}
