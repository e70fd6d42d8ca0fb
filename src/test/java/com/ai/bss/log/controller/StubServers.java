/*
 * Starts one ElasticsearchStub and one InfluxDbStub the first time register is called, each on a
 * port the system picks because 0 is passed, and keeps them for every later call, so every test
 * context in the JVM shares the same servers and stored data. register puts their addresses into
 * the Spring properties; elasticsearch() needs register to have run first, since the fields stay
 * null until then.
 */
package com.ai.bss.log.controller;

import com.ai.bss.infrastructure.util.HttpServiceUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import elasticsearch.ElasticsearchStub;
import influxdb.InfluxDbStub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.springframework.test.context.DynamicPropertyRegistry;

/**
 * The stand-ins in stubs/, started once on free ports, with the settings pointed at them.
 */
final class StubServers {

    private static ElasticsearchStub elasticsearch;
    private static InfluxDbStub influxDb;

    private StubServers() {
    }

    static synchronized void register(DynamicPropertyRegistry registry) throws IOException {
        if (elasticsearch == null) {
            elasticsearch = new ElasticsearchStub(0);
            influxDb = new InfluxDbStub(0);
        }
        String address = "localhost:" + elasticsearch.port();
        registry.add("es.server", () -> address);
        // The operate and link settings get full URLs ending in an index name, while es.server
        // gets only host and port.
        registry.add("es.operate.server", () -> "http://" + address + "/iot_operate_log");
        registry.add("es.link.server", () -> "http://" + address + "/iot_link_log");
        registry.add("influxdb.url", () -> "http://localhost:" + influxDb.port());
    }

    /** POSTs the document to the Elasticsearch stand-in's path and answers its reply. */
    static JSONObject elasticsearch(String path, Map<String, Object> document) throws IOException {
        return JSON.parseObject(HttpServiceUtil.sendPost("http://localhost:" + elasticsearch.port() + path, document,
                StandardCharsets.UTF_8, Collections.emptyMap()));
    }
}
