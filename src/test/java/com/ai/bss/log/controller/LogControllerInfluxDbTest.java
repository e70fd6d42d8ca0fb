/*
 * Tests the log endpoints with termianl.eventdata.persistence.type set to influxdb: each test
 * writes through MockMvc, then reads the result back either straight from InfluxDB with a Flux
 * query or through /log/linkLogs. Because the write API sends points in the background, both kinds
 * of read go through await, which polls until the result looks complete. The link log helpers come
 * from LogControllerTest, and StubServers.register fills in properties through the dynamic
 * property registry before the context starts.
 */
package com.ai.bss.log.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONObject;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.query.FluxRecord;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The operation and link logs in InfluxDB mode, written to and read from the InfluxDB stand-in
 * through influxdb-client-java. Writes reach it asynchronously, so reads wait for them.
 */
@SpringBootTest(properties = "termianl.eventdata.persistence.type=influxdb")
@AutoConfigureMockMvc
class LogControllerInfluxDbTest {

    @Autowired
    MockMvc mockMvc;
    @Autowired
    InfluxDBClient influxDBClient;

    @DynamicPropertySource
    static void stubs(DynamicPropertyRegistry registry) throws IOException {
        StubServers.register(registry);
    }

    /**
     * Reads once, then re-reads every 100 ms, up to 100 more times, until done accepts the value,
     * so it waits about 10 seconds at most; it returns the last value even if done never held,
     * leaving the caller's asserts to fail on the real data.
     */
    static <T> T await(Supplier<T> read, Predicate<T> done) throws InterruptedException {
        T value = read.get();
        for (int i = 0; i < 100 && !done.test(value); i++) {
            Thread.sleep(100);
            value = read.get();
        }
        return value;
    }

    List<FluxRecord> points(String operate) throws InterruptedException {
        // The range reaches nine hours ahead because the written points carry times about eight
        // hours past now, as operationLogWriteLandsAsALogInfoPoint checks.
        String flux = "from(bucket: \"aiot\")\n|> range(start: " + Instant.now().minus(Duration.ofHours(1)) + ", stop: "
                + Instant.now().plus(Duration.ofHours(9)) + ")\n|> filter(fn: (r) => r[\"operate\"] == \"" + operate + "\")";
        // Flattens every returned table into one list of records and stops waiting as soon as the
        // list is non-empty.
        return await(() -> influxDBClient.getQueryApi().query(flux).stream().flatMap(table -> table.getRecords().stream())
                .collect(Collectors.toList()), records -> !records.isEmpty());
    }

    @Test
    void operationLogWriteLandsAsALogInfoPoint() throws Exception {
        mockMvc.perform(post("/log/operationLog").param("state", "SUCCESS").param("operate", "influx-add")
                .contentType(MediaType.APPLICATION_JSON).content("{\"id\":1}")).andExpect(status().isOk());
        List<FluxRecord> points = points("influx-add");
        // Exactly one point is expected: msgJson is the only field written, and no other test uses
        // the operate value influx-add.
        assertEquals(1, points.size());
        Map<String, Object> point = points.get(0).getValues();
        assertEquals("LogInfo", point.get("_measurement"));
        assertEquals("success", point.get("state"));
        // The request sends no operator, yet the point must carry admin.
        assertEquals("admin", point.get("operator"));
        assertEquals("msgJson", point.get("_field"));
        assertEquals("{\"id\":1}", point.get("_value"));
        // The timestamp must lie within a minute of now plus eight hours, not of now.
        assertTrue(Duration.between(Instant.now().plus(Duration.ofHours(8)), (Instant) point.get("_time")).abs().getSeconds() < 60);
    }

    @Test
    void linkLogWriteLandsAsALinkLogInfoPoint() throws Exception {
        // The message mixes quotes, a comma, a space and a backslash, and must come back unchanged
        // as the field value.
        LogControllerTest.linkLog(mockMvc, "influx-w", "FAIL", "influx-write", "a \"quoted\", spaced\\ message");
        Map<String, Object> point = points("influx-write").get(0).getValues();
        assertEquals("LinkLogInfo", point.get("_measurement"));
        assertEquals("influx-w", point.get("clientId"));
        assertEquals("fail", point.get("state"));
        assertEquals("msgJson", point.get("_field"));
        assertEquals("a \"quoted\", spaced\\ message", point.get("_value"));
    }

    /**
     * Polls the link log endpoint until its count reaches the expected number; checked exceptions
     * are wrapped because a Supplier cannot throw them.
     */
    JSONObject linkLogs(String query, int count) throws Exception {
        return await(() -> {
            try {
                return LogControllerTest.linkLogs(mockMvc, query);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, result -> result.getIntValue("count") >= count);
    }

    @Test
    void linkLogsComeBackFilteredByOperateAndClientWithinTheWindow() throws Exception {
        LogControllerTest.linkLog(mockMvc, "influx-c1", "SUCCESS", "connect", "connected");
        LogControllerTest.linkLog(mockMvc, "influx-c1", "SUCCESS", "publish", "published");
        LogControllerTest.linkLog(mockMvc, "influx-c2", "SUCCESS", "connect", "other client");
        // A two-minute window around now; LocalDateTime.toString gives ISO text with a T, which
        // the query body binds to LinkLogParam's times.
        String window = "\"startTime\":\"" + LocalDateTime.now().minusMinutes(1) + "\",\"endTime\":\"" + LocalDateTime.now().plusMinutes(1) + "\"";
        // Of the three logs only the first has both clientId influx-c1 and operate connect, so the
        // wait stops at a count of one.
        JSONObject result = linkLogs("{" + window + ",\"clientId\":\"influx-c1\",\"operate\":\"connect\"}", 1);
        assertEquals(1, result.getIntValue("count"));
        JSONObject log = result.getJSONArray("data").getJSONObject(0);
        assertEquals("influx-c1", log.getString("clientId"));
        assertEquals("connect", log.getString("operate"));
        assertEquals("success", log.getString("state"));
        assertEquals("connected", log.getString("msgJson"));
        // timeStr must equal the first 19 characters of time with the T replaced by a space,
        // giving yyyy-MM-dd HH:mm:ss.
        assertEquals(log.getString("time").substring(0, 19).replace('T', ' '), log.getString("timeStr"));
        String before = "\"startTime\":\"" + LocalDateTime.now().minusHours(2) + "\",\"endTime\":\"" + LocalDateTime.now().minusHours(1) + "\"";
        // A window that ended an hour ago holds none of these logs; waiting for a count of at
        // least 0 returns on the first read.
        assertEquals(0, linkLogs("{" + before + ",\"clientId\":\"influx-c1\"}", 0).getIntValue("count"));
    }

    @Test
    void linkLogStateIsARegularExpressionAndClientIdMayHoldADoubleQuote() throws Exception {
        LogControllerTest.linkLog(mockMvc, "influx-\"q\"", "SUCCESS", "connect", "ok");
        LogControllerTest.linkLog(mockMvc, "influx-\"q\"", "FAIL", "connect", "failed");
        // Inside the JSON body the quotes are escaped, so the bound clientId is influx-"q" again
        // and both logs match.
        assertEquals(2, linkLogs("{\"clientId\":\"influx-\\\"q\\\"\"}", 2).getIntValue("count"));
        // The state ^succ is matched as a pattern anchored at the start, so success matches and
        // fail does not, leaving only the ok log.
        JSONObject result = linkLogs("{\"clientId\":\"influx-\\\"q\\\"\",\"state\":\"^succ\"}", 1);
        assertEquals(1, result.getIntValue("count"));
        assertEquals("ok", result.getJSONArray("data").getJSONObject(0).getString("msgJson"));
    }

    @Test
    void linkLogCountCoversEveryMatchAcrossPages() throws Exception {
        for (int i = 1; i <= 3; i++) {
            LogControllerTest.linkLog(mockMvc, "influx-page", "SUCCESS", "connect", "log " + i);
        }
        // Page 2 of size 2 over three matches holds one row, while count still reports all three.
        JSONObject second = linkLogs("{\"clientId\":\"influx-page\",\"pageNum\":2,\"size\":2}", 3);
        assertEquals(3, second.getIntValue("count"));
        assertEquals(1, second.getJSONArray("data").size());
    }
}
