/*
 * Maps a link log to InfluxDB points of measurement LinkLogInfo, with clientId, state and operate
 * as tags, msgJson as the field and time as the point's timestamp.
 */
package com.ai.bss.log.entity;

import com.influxdb.annotations.Column;
import com.influxdb.annotations.Measurement;

import java.time.Instant;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 链路日志
 */
@Data
@NoArgsConstructor
@Measurement(name = "LinkLogInfo")
public class LinkLogEntity {
    @Column(tag = true)
    private String clientId;
    @Column(tag = true)
    private String state;
    @Column(tag = true)
    private String operate;
    @Column
    private String msgJson;
    @Column(timestamp = true)
    private Instant time;
    /** 展示用时间，不入库 */
    private String timeStr;

    /**
     * Sets every column but timeStr, which stays null until a caller fills it.
     */
    public LinkLogEntity(String clientId, String state, String operate, String msgJson, Instant time) {
        this.clientId = clientId;
        this.state = state;
        this.operate = operate;
        this.msgJson = msgJson;
        this.time = time;
    }
}
