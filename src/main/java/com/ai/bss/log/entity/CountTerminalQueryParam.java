package com.ai.bss.log.entity;

import lombok.Data;

/**
 * 设备数量统计查询参数
 */
@Data
public class CountTerminalQueryParam {
    /**
     * Any field may be null. An empty body leaves all three unset.
     */
    private String specName;
    /** yyyy-MM-dd HH:mm:ss */
    private String startTime;
    /** yyyy-MM-dd HH:mm:ss */
    private String endTime;
}
