package com.ai.bss.log.entity;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * 事件图表查询参数
 */
@Data
public class ChartParam {
    /** 开始时间，yyyy-MM-dd HH:mm:ss */
    private String from;
    /** 结束时间，yyyy-MM-dd HH:mm:ss */
    private String to;
    /** from, to, interval, resourceId, eventSpecId, size */
    private Map<String, Object> params = new HashMap<>();
    /** 求平均值的数据字段 */
    private String calField;
    /**
     * JSON bodies must use the key proviceName exactly to bind here.
     */
    private String proviceName;
}
