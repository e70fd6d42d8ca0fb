/*
 * Tests the log endpoints without the InfluxDB property: the operation and application log queries
 * read rows inserted over JDBC, while operation and link log writes go to Elasticsearch and are
 * checked by searching it directly or through /log/linkLogs. The static linkLog and linkLogs
 * helpers post through MockMvc and are also used by LogControllerInfluxDbTest. One test reads the
 * kernel's TCP tables under /proc to check that link log queries leave no established connection
 * to Elasticsearch behind.
 */
package com.ai.bss.log.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The log endpoints: the log tables read over SQL, and the operation and link logs written to and
 * read from the Elasticsearch stand-in.
 */
@SpringBootTest
@AutoConfigureMockMvc
class LogControllerTest {

    @Autowired
    MockMvc mockMvc;
    @Autowired
    JdbcTemplate jdbc;
    @Value("${es.server}")
    String elasticsearchAddress;

    @DynamicPropertySource
    static void stubs(DynamicPropertyRegistry registry) throws IOException {
        StubServers.register(registry);
    }

    @Test
    void operationAndApplicationLogRowsAreReturnedWithTheirCount() throws Exception {
        // Truncating both tables first makes the counts exact whatever earlier tests left there.
        jdbc.execute("truncate operation_logs, application_logs");
        jdbc.update("insert into operation_logs (STATE, OPERATOR, OPERATE, MSG_JSON) values ('success', 'admin', 'add', '{}'), ('fail', 'admin', 'del', '{}')");
        jdbc.update("insert into application_logs (SERVER, LEVEL, MESSAGE) values ('log', 'INFO', 'started')");
        // Rows come back as arrays: the second operation row's element 4 must be del, and below,
        // the first application row's element 4 must be started.
        mockMvc.perform(get("/log/operationLogs"))
                .andExpect(jsonPath("$.count").value(2))
                .andExpect(jsonPath("$.data[1][4]").value("del"));
        mockMvc.perform(get("/log/serversInfo"))
                .andExpect(jsonPath("$.count").value(1))
                .andExpect(jsonPath("$.data[0][4]").value("started"));
    }

    @Test
    void operationLogWriteLandsInTheOperateIndex() throws Exception {
        // Unlike the InfluxDB mode test, nothing is awaited here: the search right after the write
        // must already find the document.
        mockMvc.perform(post("/log/operationLog").param("state", "FAIL").param("operate", "es-add")
                .contentType(MediaType.APPLICATION_JSON).content("{\"id\":1}")).andExpect(status().isOk());
        JSONObject hits = StubServers.elasticsearch("/iot_operate_log/_search",
                Map.of("query", Map.of("term", Map.of("operate", "es-add")))).getJSONObject("hits");
        assertEquals(1, hits.getJSONObject("total").getIntValue("value"));
        JSONObject log = hits.getJSONArray("hits").getJSONObject(0).getJSONObject("_source");
        assertEquals("fail", log.getString("state"));
        assertEquals("admin", log.getString("operator"));
        assertEquals("{\"id\":1}", log.getString("msgJson"));
        // The stored time text must parse as an Instant within a minute of now plus eight hours.
        assertTrue(Duration.between(Instant.now().plus(Duration.ofHours(8)), Instant.parse(log.getString("time"))).abs().getSeconds() < 60);
    }

    /**
     * Posts one link log and requires a 200; the message is sent as the raw request body.
     */
    static void linkLog(MockMvc mockMvc, String clientId, String state, String operate, String message) throws Exception {
        mockMvc.perform(post("/log/linkLog").param("clientId", clientId).param("state", state).param("operate", operate)
                .contentType(MediaType.APPLICATION_JSON).content(message)).andExpect(status().isOk());
    }

    /**
     * Posts a JSON query to /log/linkLogs, requires a 200 and parses the UTF-8 response into an
     * object holding count and data.
     */
    static JSONObject linkLogs(MockMvc mockMvc, String query) throws Exception {
        return JSON.parseObject(mockMvc.perform(post("/log/linkLogs").contentType(MediaType.APPLICATION_JSON).content(query))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void linkLogsComeBackFilteredNewestFirstWithinTheWindow() throws Exception {
        // first is written before second, so the check below can see that results come newest
        // first.
        for (String message : new String[]{"first", "second"}) {
            linkLog(mockMvc, "es-c1", "SUCCESS", "connect", message);
        }
        linkLog(mockMvc, "es-c1", "FAIL", "connect", "failed");
        linkLog(mockMvc, "es-c1", "SUCCESS", "publish", "published");
        linkLog(mockMvc, "es-c2", "SUCCESS", "connect", "other client");
        String window = "\"startTime\":\"" + LocalDateTime.now().minusMinutes(1) + "\",\"endTime\":\"" + LocalDateTime.now().plusMinutes(1) + "\"";
        // Filters on client, state and operate; of the five logs only first and second match, and
        // second must come back before first.
        JSONObject result = linkLogs(mockMvc, "{" + window + ",\"clientId\":\"es-c1\",\"state\":\"success\",\"operate\":\"connect\"}");
        assertEquals(2, result.getIntValue("count"));
        assertEquals("second", result.getJSONArray("data").getJSONObject(0).getString("msgJson"));
        assertEquals("first", result.getJSONArray("data").getJSONObject(1).getString("msgJson"));
        assertEquals("es-c1", result.getJSONArray("data").getJSONObject(1).getString("clientId"));
        String before = "\"startTime\":\"" + LocalDateTime.now().minusHours(2) + "\",\"endTime\":\"" + LocalDateTime.now().minusHours(1) + "\"";
        assertEquals(0, linkLogs(mockMvc, "{" + before + ",\"clientId\":\"es-c1\"}").getIntValue("count"));
    }

    /** Counts this machine's established TCP connections to the Elasticsearch stand-in's port. */
    long connectionsToElasticsearch() throws IOException {
        // /proc/net/tcp shows ports as four uppercase hex digits after a colon, so the port taken
        // after the first colon of es.server is formatted the same way; 9200, for example, becomes
        // :23F0.
        String port = String.format(":%04X", Integer.parseInt(elasticsearchAddress.substring(elasticsearchAddress.indexOf(':') + 1)));
        long open = 0;
        // Both the IPv4 and IPv6 tables are read when present; where neither exists the count is
        // zero.
        for (Path table : new Path[]{Paths.get("/proc/net/tcp"), Paths.get("/proc/net/tcp6")}) {
            if (Files.exists(table)) {
                // After splitting on whitespace, field 2 is the remote address and port and field
                // 3 the state, where 01 means established; the header line never matches.
                open += Files.readAllLines(table).stream().map(line -> line.trim().split("\\s+"))
                        .filter(fields -> fields[2].endsWith(port) && fields[3].equals("01")).count();
            }
        }
        return open;
    }

    @Test
    void linkLogsLeaveNoConnectionOpen() throws Exception {
        // Five queries must leave the count of established connections where it started.
        long before = connectionsToElasticsearch();
        for (int i = 0; i < 5; i++) {
            linkLogs(mockMvc, "{\"clientId\":\"es-none\"}");
        }
        assertEquals(before, connectionsToElasticsearch());
    }

    @Test
    void linkLogPagingDefaultsToPageOneOfTenRowsWhenEitherIsMissing() throws Exception {
        for (int i = 1; i <= 11; i++) {
            linkLog(mockMvc, "es-page", "SUCCESS", "connect", "log " + i);
        }
        // With eleven logs, page 2 of size 10 holds only the oldest, log 1, while count stays 11.
        JSONObject second = linkLogs(mockMvc, "{\"clientId\":\"es-page\",\"pageNum\":2,\"size\":10}");
        assertEquals(11, second.getIntValue("count"));
        assertEquals("log 1", second.getJSONArray("data").getJSONObject(0).getString("msgJson"));
        assertEquals(1, second.getJSONArray("data").size());
        // Given only pageNum or only size, paging falls back to page 1 of 10 rows, whose first row
        // is the newest, log 11.
        for (String query : new String[]{"{\"clientId\":\"es-page\",\"pageNum\":2}", "{\"clientId\":\"es-page\",\"size\":5}"}) {
            JSONObject first = linkLogs(mockMvc, query);
            assertEquals(10, first.getJSONArray("data").size());
            assertEquals("log 11", first.getJSONArray("data").getJSONObject(0).getString("msgJson"));
        }
    }
}
