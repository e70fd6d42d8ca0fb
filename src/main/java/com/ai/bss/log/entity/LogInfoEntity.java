/*
 * Maps an operation log to an InfluxDB point of measurement LogInfo: state, operator and operate
 * are tags, msgJson is the only field and time is the timestamp; instances come from the Lombok
 * builder.
 */
package com.ai.bss.log.entity;

import com.influxdb.annotations.Column;
import com.influxdb.annotations.Measurement;

import java.time.Instant;

import lombok.Builder;
import lombok.Getter;

/**
 * 操作日志
 */
@Getter
@Builder
@Measurement(name = "LogInfo")
public class LogInfoEntity {
    @Column(timestamp = true)
    private Instant time;
    @Column(tag = true)
    private String state;
    @Column(tag = true)
    private String operator;
    @Column(tag = true)
    private String operate;
    @Column
    private String msgJson;
}
