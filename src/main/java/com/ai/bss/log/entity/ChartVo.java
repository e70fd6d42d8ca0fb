/*
 * Holds chart data built through its Lombok builder: legend names, two lists of axis labels and
 * one JSON object per series.
 */
package com.ai.bss.log.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * 图表数据
 */
@Getter
@Builder
public class ChartVo {
    private List<String> legends;
    private List<String> axisData;
    private List<String> axisData1;
    private List<JSONObject> series;
}
