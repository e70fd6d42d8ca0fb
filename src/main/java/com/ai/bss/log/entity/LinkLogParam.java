/*
 * Binds a link log query: an optional time window, page number and page size, and filters on
 * state, operate and clientId.
 */
package com.ai.bss.log.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 链路日志查询参数
 */
@Data
public class LinkLogParam {
    private LocalDateTime startTime;
    private LocalDateTime endTime;
    private Integer pageNum;
    private Integer size;
    private String state;
    private String operate;
    private String clientId;
}
