/*
 * Tests every chart endpoint end to end through MockMvc: the SQL-backed charts run on rows each
 * test inserts with JdbcTemplate, and the event chart runs on documents each test indexes in
 * Elasticsearch. Before each test the chart tables are truncated and rb_cha_spec_val is refilled
 * with lookup rows that map codes to the display names the charts show, for terminal states,
 * protocol, data format, auth and warn levels. Helpers parse a chart response and pull out the
 * first x axis labels or the first series data.
 */
package com.ai.bss.log.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;

/**
 * The charts, through their endpoints: the SQL ones on rows each test inserts into PostgreSQL, the
 * event chart on events each test stores in the Elasticsearch stand-in.
 */
@SpringBootTest
@AutoConfigureMockMvc
class StatisticalControllerTest {

    @Autowired
    MockMvc mockMvc;
    @Autowired
    JdbcTemplate jdbc;

    @DynamicPropertySource
    static void stubs(DynamicPropertyRegistry registry) throws IOException {
        StubServers.register(registry);
    }

    @BeforeEach
    void clean() {
        jdbc.execute("truncate rb_cha_spec_val, res_terminal, cb_spec, res_resource_spec, RES_TERMINAL_COMMAND, cb_warn");
        // Each row ties a code within one group to a display name; the last column orders the warn
        // levels, as the warn test shows with 重要, 紧急, 一般 for order values 1, 2, 3.
        jdbc.update("insert into rb_cha_spec_val values (1, 100, '1', '在线', 1), (2, 100, '2', '离线', 2),"
                + " (10, 200, 'm', 'MQTT', 1), (20, 300, 'j', 'JSON', 1), (30, 400, 't', 'TOKEN', 1),"
                + " (801, 802001, '1', '紧急', 2), (802, 802001, '2', '重要', 1), (803, 802001, '3', '一般', 3)");
    }

    /**
     * Performs the request, requires a 200 and parses the UTF-8 body as the chart JSON.
     */
    JSONObject chart(RequestBuilder request) throws Exception {
        return JSON.parseObject(mockMvc.perform(request).andExpect(status().isOk()).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * Reads xAxis[0].data, the category labels.
     */
    static List<Object> axis(JSONObject chart) {
        return chart.getJSONArray("xAxis").getJSONObject(0).getJSONArray("data");
    }

    /**
     * Reads series[0].data; pie compares it as text, so its order matters there.
     */
    static List<Object> values(JSONObject chart) {
        return chart.getJSONArray("series").getJSONObject(0).getJSONArray("data");
    }

    static String pie(JSONObject chart) {
        return values(chart).toString();
    }

    @Test
    void terminalOnlineCountsStatesAndShowsUnnamedStateAsOther() throws Exception {
        // State 99 has no lookup row and must show as 其他; the slices are sorted as text before
        // comparing because their order is not checked.
        jdbc.update("insert into res_terminal (RES_STATE) values (1), (1), (2), (99)");
        JSONObject chart = chart(get("/statistical/terminalOnline"));
        assertEquals("[{\"name\":\"其他\",\"value\":1},{\"name\":\"在线\",\"value\":2},{\"name\":\"离线\",\"value\":1}]",
                JSON.toJSONString(values(chart).stream().sorted((a, b) -> a.toString().compareTo(b.toString())).toArray()));
        // Three legend entries, one per slice including 其他.
        assertEquals(3, chart.getJSONObject("legend").getJSONArray("data").size());
    }

    @Test
    void terminalCountOfProductFiltersByNameAndDoneDate() throws Exception {
        jdbc.update("insert into cb_spec values (11, '温度计', '1', '2026-05-01', null), (12, '温湿度计', '1', '2024-05-01', null),"
                + " (13, '水表', '1', '2026-05-01', null), (14, '温控器', '1', '2026-05-01', null)");
        jdbc.update("insert into res_resource_spec (SPEC_ID, PRODUCT_STATUS) values (11, '1'), (12, '1'), (13, '1'), (14, '0')");
        jdbc.update("insert into res_terminal (SPEC_ID) values (11), (11), (12), (13), (14)");
        // Filtering on 温 and the given range leaves only 温度计 and its two terminals; the empty body
        // below returns all four products, with 温度计 and its count of 2 first.
        JSONObject filtered = chart(post("/statistical/terminalCountOfProduct").contentType(MediaType.APPLICATION_JSON)
                .content("{\"specName\":\"温\",\"startTime\":\"2026-01-01 00:00:00\",\"endTime\":\"2026-12-31 00:00:00\"}"));
        assertEquals(Arrays.asList("温度计"), axis(filtered));
        assertEquals(Arrays.asList(2), values(filtered));
        JSONObject all = chart(post("/statistical/terminalCountOfProduct").contentType(MediaType.APPLICATION_JSON).content("{}"));
        assertEquals("温度计", axis(all).get(0));
        assertEquals(Arrays.asList(2, 1, 1, 1), values(all));
    }

    /**
     * Builds yyyy-MM labels for the eleven months before this one and this month, oldest first.
     */
    static List<String> lastTwelveMonths() {
        List<String> months = new ArrayList<>();
        for (int i = 11; i >= 0; i--) {
            months.add(LocalDate.now().minusMonths(i).format(DateTimeFormatter.ofPattern("yyyy-MM")));
        }
        return months;
    }

    @Test
    void addedTerminalCountFillsTwelveMonthsWithZeros() throws Exception {
        // Counted rows are two this month and one two months back, all with DATA_STATUS 1; the
        // status 0 row and the row twelve months back are not counted, so the values end 1, 0, 2.
        jdbc.update("insert into res_terminal (CREATE_DATE, DATA_STATUS) values (date_trunc('month', now()), '1'),"
                + " (date_trunc('month', now()), '1'), (date_trunc('month', now()), '0'),"
                + " (date_trunc('month', now()) - interval '2 month', '1'), (date_trunc('month', now()) - interval '12 month', '1')");
        JSONObject chart = chart(get("/statistical/addedTerminalCount"));
        assertEquals(lastTwelveMonths(), axis(chart));
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2), values(chart));
    }

    @Test
    void addedProductCountCountsNonTemplateSpecsPerMonth() throws Exception {
        // Spec 3 is a template (IS_TEMPLATE 1) and is left out, leaving one product last month and
        // one this month.
        jdbc.update("insert into cb_spec (SPEC_ID, DATA_STATUS, CREATE_DATE) values (1, '1', date_trunc('month', now())),"
                + " (2, '1', date_trunc('month', now()) - interval '1 month'), (3, '1', date_trunc('month', now()))");
        jdbc.update("insert into res_resource_spec (SPEC_ID, IS_TEMPLATE) values (1, 0), (2, 0), (3, 1)");
        JSONObject chart = chart(get("/statistical/addedProductCount"));
        assertEquals(lastTwelveMonths(), axis(chart));
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1), values(chart));
    }

    @Test
    void productCountsGroupNonTemplateSpecsByProtocolDataFormatAndAuth() throws Exception {
        // The three columns hold lookup codes 10, 20 and 30, named MQTT, JSON and TOKEN; spec 3 is
        // a template and is not counted, so each pie has one slice of 2.
        jdbc.update("insert into res_resource_spec (SPEC_ID, IS_TEMPLATE, PHYSICAL_PROTOCOL, DATA_EXCHANGE_PROTOCAL, ENCRYPTION)"
                + " values (1, 0, 10, 20, 30), (2, 0, 10, 20, 30), (3, 1, 10, 20, 30)");
        assertEquals("[{\"name\":\"MQTT\",\"value\":2}]", pie(chart(get("/statistical/productCountInProtocol"))));
        assertEquals("[{\"name\":\"JSON\",\"value\":2}]", pie(chart(get("/statistical/productCountOfDataFormat"))));
        assertEquals("[{\"name\":\"TOKEN\",\"value\":2}]", pie(chart(get("/statistical/productCountOfAuth"))));
    }

    @Test
    void commandCountsOfOneResourceSpecByNameAndByStatus() throws Exception {
        // Each row is an id, a command name and a status code; only id 5's four rows count, two
        // under each name.
        jdbc.update("insert into RES_TERMINAL_COMMAND values (5, '开关', 1), (5, '开关', 3), (5, '重启', 3), (5, '重启', 7), (6, '开关', 1)");
        JSONObject byName = chart(get("/statistical/commandCountOfTerminal").param("id", "5"));
        assertEquals(Arrays.asList(2, 2), values(byName));
        assertEquals(Arrays.asList("开关", "重启"), axis(byName).stream().sorted().toList());
        JSONObject byStatus = chart(get("/statistical/commendCountOfStatus").param("id", "5"));
        // Status 1 shows as 等待中 and 3 as 成功, while 7 has no name and falls into 其他, giving 1, 2
        // and 1 in the label order 其他, 成功, 等待中.
        assertEquals(Arrays.asList("其他", "成功", "等待中"), axis(byStatus));
        assertEquals(Arrays.asList(1, 2, 1), values(byStatus));
    }

    @Test
    void warnLevelCountShowsEveryLevelInSeqOrderWithZeros() throws Exception {
        // Warnings hold only a level code: two at code 1 (紧急), one at 3 (一般) and none at 2 (重要),
        // which still shows with 0.
        jdbc.update("insert into cb_warn values ('1'), ('1'), ('3')");
        JSONObject chart = chart(get("/statistical/warnLevelCount"));
        assertEquals(Arrays.asList("重要", "紧急", "一般"), axis(chart));
        assertEquals(Arrays.asList(0, 2, 1), values(chart));
    }

    /**
     * Indexes one event; eventTime is the time text read as local time in the system zone and
     * converted to epoch milliseconds, and eventTimeStr keeps the text itself.
     */
    static void event(String resourceId, String eventSpecId, String time, String detailInfo) throws IOException {
        StubServers.elasticsearch("/es_terminal_event/_doc", Map.of("resourceId", resourceId, "eventSpecId", eventSpecId,
                "eventTime", LocalDateTime.parse(time.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                "eventTimeStr", time, "detailInfo", detailInfo));
    }

    JSONObject eventChart(String resourceId) throws Exception {
        // Asks for the three hours from 00:00 to 03:00 in hourly buckets for one resource and spec
        // e1, averaging temperature from each event's detailInfo data.
        return chart(post("/statistical/getChartVo").contentType(MediaType.APPLICATION_JSON)
                .content("{\"from\":\"2026-12-01 00:00:00\",\"to\":\"2026-12-01 03:00:00\",\"calField\":\"temperature\",\"params\":"
                        + "{\"from\":\"2026-12-01 00:00:00\",\"to\":\"2026-12-01 03:00:00\",\"interval\":\"hour\","
                        + "\"resourceId\":\"" + resourceId + "\",\"eventSpecId\":\"e1\",\"size\":100}}"));
    }

    @Test
    void getChartVoAveragesCalFieldPerIntervalKey() throws Exception {
        event("r-job", "e1", "2026-12-01 00:10:00", "{\"data\":{\"temperature\":10}}");
        event("r-job", "e1", "2026-12-01 00:50:00", "{\"data\":{\"temperature\":21}}");
        event("r-job", "e1", "2026-12-01 02:30:00", "{\"data\":{\"temperature\":7.125}}");
        JSONObject chart = eventChart("r-job");
        // Three hourly labels in MM-dd HH:mm form; 10 and 21 average to 15.5, the empty hour gives
        // 0.0, and 7.125 is rounded to two places as 7.13.
        assertEquals(Arrays.asList("12-01 00:00", "12-01 01:00", "12-01 02:00"), axis(chart));
        assertEquals("[15.5,0.0,7.13]", values(chart).toString());
    }

    @Test
    void getChartVoLeavesOutEventsOutsideTheRangeOrOfAnotherResourceOrSpec() throws Exception {
        event("r-filter", "e1", "2026-12-01 02:10:00", "{\"data\":{\"temperature\":4}}");
        event("r-filter", "e1", "2026-12-01 03:00:00", "{\"data\":{\"temperature\":100}}");
        event("r-filter", "e2", "2026-12-01 02:20:00", "{\"data\":{\"temperature\":100}}");
        event("r-other", "e1", "2026-12-01 02:20:00", "{\"data\":{\"temperature\":100}}");
        // Only the 02:10 event counts: the 03:00 event sits at the range end and is left out, and
        // the others belong to spec e2 or resource r-other.
        assertEquals("[0.0,0.0,4.0]", values(eventChart("r-filter")).toString());
    }

    @Test
    void getChartVoCountsABoundaryEventInTheLaterBucketOnlyAndSkipsUnparsableDetailOrMissingCalField() throws Exception {
        event("r-bucket", "e1", "2026-12-01 00:30:00", "{\"data\":{\"temperature\":2}}");
        event("r-bucket", "e1", "2026-12-01 00:40:00", "not json");
        event("r-bucket", "e1", "2026-12-01 00:45:00", "{\"data\":{\"humidity\":50}}");
        event("r-bucket", "e1", "2026-12-01 02:45:00", "{\"data\":{\"humidity\":50}}");
        event("r-bucket", "e1", "2026-12-01 01:00:00", "{\"data\":{\"temperature\":6}}");
        // The 01:00 event lands only in the 01:00 bucket; the unparsable and humidity-only events
        // are skipped rather than averaged as zero, so the first hour stays 2.0 and the last hour,
        // holding only a humidity event, shows 0.0.
        assertEquals("[2.0,6.0,0.0]", values(eventChart("r-bucket")).toString());
    }
}
