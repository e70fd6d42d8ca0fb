/*
 * Writes operation and link log records to InfluxDB or to an HTTP search service, chosen by
 * comparing the persistence-type property case-insensitively with "influxdb", and reads link logs
 * back from the same backend. Both write paths return at once when the store-log switch is false,
 * and they only log backend failures at debug level. The link-log query turns one time window, one
 * set of filters and one page into either a Flux query or a JSON search body, then maps the rows
 * into LinkLogEntity objects with a formatted time string. The other two queries read whole tables
 * through the JPA EntityManager with native SQL.
 */
package com.ai.bss.log.utils;

import com.ai.bss.infrastructure.util.HttpServiceUtil;
import com.ai.bss.log.common.ResponseResult;
import com.ai.bss.log.constant.LogInfoState;
import com.ai.bss.log.entity.LinkLogEntity;
import com.ai.bss.log.entity.LinkLogParam;
import com.ai.bss.log.entity.LogInfoEntity;
import com.ai.bss.log.entity.LogInfoQueryParam;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.WriteApi;
import com.influxdb.client.domain.WritePrecision;
import com.influxdb.query.FluxTable;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cglib.beans.BeanMap;
import org.springframework.stereotype.Service;

/**
 * 日志操作工具类
 */
@Service
public class LogInfoUtil {
    private static final Logger log = LoggerFactory.getLogger(LogInfoUtil.class);

    /**
     * Shared by both insert paths; only the link-log path flushes it after writing.
     */
    @Autowired
    private WriteApi writeApi;
    @Autowired
    EntityManager entityManager;
    @Autowired
    private InfluxDBClient influxDBClient;

    /**
     * Base URL of the operation-log service; it becomes the literal "Empty" when the property is
     * absent.
     */
    @Value("${es.operate.server:Empty}")
    private String iotOperateLogService;
    @Value("${es.link.server:Empty}")
    private String iotLinkLogService;

    /**
     * Any value other than "influxdb" (case ignored), including the default "Empty", sends reads
     * and writes down the HTTP branch.
     */
    @Value("${termianl.eventdata.persistence.type:Empty}")
    private String termianlEventdataPersistenceType;

    /**
     * Master switch checked first by both write paths; false turns them into no-ops.
     */
    @Value("${whether.insert.store.log:true}")
    private Boolean isInsertStoreLog;


    private static final String INFLUXDB = "influxdb";

    /**
     * 插入操作日志
     *
     * @param param 日志内容
     */
    public void insertLog(LogInfoState logInfoState, String operate, Object param) {
        if (!isInsertStoreLog) {
            return;
        }
        // The timestamp is moved eight hours past the current UTC instant, the same shift the link
        // query applies to its window. The operator is fixed to "admin", and the payload is
        // serialized to a JSON string.
        LogInfoEntity logInfo = LogInfoEntity.builder().time(Instant.now().plus(Duration.ofHours(8)))
                .state(logInfoState.getStatus()).operator("admin").operate(operate).msgJson(JSON.toJSONString(param))
                .build();
        if (StringUtils.equalsIgnoreCase(INFLUXDB, termianlEventdataPersistenceType)) {
            try {
                // There is no flush here, so the point waits in the write API's buffer until that
                // API sends it on its own schedule.
                writeApi.writeMeasurement(WritePrecision.NS, logInfo);
            } catch (Exception e) {
                log.debug("操作日志存入influxdb错误", e);
            }
        } else {
            Map<String, String> headerMap = new HashMap<>(16);
            // Exposes the entity's bean properties as a Map, the form sendPost takes.
            BeanMap beanMap = BeanMap.create(logInfo);
            try {
                // Failures are only logged at debug level and never reach the caller.
                HttpServiceUtil.sendPost(iotOperateLogService, beanMap, StandardCharsets.UTF_8, headerMap);
            } catch (Exception e) {
                log.debug("操作日志存入es错误", e);
            }
        }
    }

    /**
     * 插入链路日志
     *
     * @param param 日志内容
     */
    public void insertLog(String clientId, LogInfoState logInfoState, String operate, String param) {
        // Stamps the entry with the same +8h shifted time and delegates, so the switch and the
        // backend choice stay in one place.
        LinkLogEntity logInfo = new LinkLogEntity(clientId, logInfoState.getStatus(), operate, param,
                Instant.now().plus(Duration.ofHours(8)));
        insertLog(logInfo);
    }

    /**
     * 提交链路日志
     *
     * @param logInfo 日志信息
     */
    public void insertLog(LinkLogEntity logInfo) {
        if (!isInsertStoreLog) {
            return;
        }

        if (StringUtils.equalsIgnoreCase(INFLUXDB, termianlEventdataPersistenceType)) {
            try {
                writeApi.writeMeasurement(WritePrecision.NS, logInfo);
                // Pushes the buffered point out right away, so a link log can be queried soon
                // after it is written.
                writeApi.flush();
            } catch (Exception e) {
                log.debug("influxdb插入链路日志失败", e);
            }
        } else {
            Map<String, String> headerMap = new HashMap<>(16);
            BeanMap beanMap = BeanMap.create(logInfo);
            try {
                HttpServiceUtil.sendPost(iotLinkLogService, beanMap, StandardCharsets.UTF_8, headerMap);
            } catch (Exception e) {
                log.debug("链路日志存入es错误", e);
            }
        }
    }

    /**
     * 查询应用日志
     *
     * @param logInfoQueryParam 查询入参
     * @return 查询结果
     * @throws Exception
     */
    public ResponseResult getServersInfo(LogInfoQueryParam logInfoQueryParam) throws Exception {
        // The query parameter is ignored. Every row is returned without paging, and the total is
        // just the size of the list.
        String sql = "select * from application_logs;";

        Query query = entityManager.createNativeQuery(sql);
        List<Map> resultList = query.getResultList();
        return ResponseResult.sucess(resultList.size(), resultList);
    }

    /**
     * 查询操作日志
     *
     * @param logInfoQueryParam 查询入参
     * @return 查询结果
     * @throws Exception
     */
    public ResponseResult queryLog(LogInfoQueryParam logInfoQueryParam) throws Exception {
        // Same pattern as getServersInfo: the whole table is read and the parameter is unused.
        String sql = "select * from operation_logs;";

        Query query = entityManager.createNativeQuery(sql);
        List<Map> resultList = query.getResultList();
        return ResponseResult.sucess(resultList.size(), resultList);
    }

    /**
     * 查询链路日志
     *
     * @param linkLogParam 查询条件
     */
    public ResponseResult queryLog(LinkLogParam linkLogParam) throws Exception {
        // Renders times in GMT. Stored instants already carry the +8h shift, so the text shows
        // that shifted wall-clock time.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("GMT"));
        // The default window is the last 24 hours, with both ends shifted +8h to line up with
        // stored timestamps.
        Instant startInstant = Instant.now().minus(1, ChronoUnit.DAYS).plus(Duration.ofHours(8));
        Instant endInstant = Instant.now().plus(Duration.ofHours(8));
        if (linkLogParam.getStartTime() != null) {
            // The given local time is read in the JVM default zone, then shifted the same way; on
            // a UTC JVM, 10:00 becomes the instant for 18:00 UTC.
            startInstant = linkLogParam.getStartTime().atZone(ZoneId.systemDefault()).toInstant().plus(Duration.ofHours(8));
        }
        if (linkLogParam.getEndTime() != null) {
            endInstant = linkLogParam.getEndTime().atZone(ZoneId.systemDefault()).toInstant().plus(Duration.ofHours(8));
        }
        // Defaults to page 1 of 10 rows. Both paging fields must be set to override them, and one
        // set alone is ignored.
        Integer pageNum = 1;
        Integer size = 10;
        if (linkLogParam.getPageNum() != null && linkLogParam.getSize() != null) {
            pageNum = linkLogParam.getPageNum();
            size = linkLogParam.getSize();
        }
        if (StringUtils.equalsIgnoreCase(INFLUXDB, termianlEventdataPersistenceType)) {
            StringBuilder query = new StringBuilder("from(bucket: \"aiot\")\n");
            query.append("|> range(start: ").append(startInstant).append(",stop: ").append(endInstant).append(")\n");
            query.append("|> filter(fn: (r) => r[\"_measurement\"] == \"LinkLogInfo\")\n");
            if (StringUtils.isNotBlank(linkLogParam.getState())) {
                // A Flux import has to come before the from clause, hence the insert at position
                // 0. State is matched as a regular expression, so a plain value also matches any
                // state that contains it.
                query.insert(0, "import \"regexp\"\n");
                query.append("|> filter(fn: (r) => r[\"state\"] =~ regexp.compile(v: \"").append(escapeFluxString(linkLogParam.getState())).append("\"))\n");
            }
            if (StringUtils.isNotBlank(linkLogParam.getOperate())) {
                // Operate and clientId are exact equality filters.
                query.append("|> filter(fn: (r) => r[\"operate\"] == \"").append(escapeFluxString(linkLogParam.getOperate())).append("\")\n");
            }
            if (StringUtils.isNotBlank(linkLogParam.getClientId())) {
                query.append("|> filter(fn: (r) => r[\"clientId\"] == \"").append(escapeFluxString(linkLogParam.getClientId())).append("\")\n");
            }
            // Merges all series into one table, so count and limit act on the whole result rather
            // than on each series.
            query.append("|> group()\n");
            //count
            String countQuery = count(query.toString());
            // The count query is built from the filter chain before paging is appended; the same
            // builder is then extended for the page query.
            List<FluxTable> countTable = influxDBClient.getQueryApi().query(countQuery);
            // Lambdas cannot assign locals, hence the holder. After group() a single count row is
            // expected, and the value stays 0 when nothing matches.
            AtomicReference<Long> count = new AtomicReference<>(0L);
            countTable.forEach(fluxTable -> fluxTable.getRecords().forEach(fluxRecord -> {
                Map<String, Object> values = fluxRecord.getValues();
                count.set((Long) values.get("_value"));
            }));
            // Page 3 with size 10 adds limit(n:10, offset: 20).
            appendPagination(query, pageNum, size);
            List<FluxTable> fluxTables = influxDBClient.getQueryApi().query(query.toString());
            List<LinkLogEntity> result = new ArrayList<>();
            fluxTables.forEach(fluxTable -> fluxTable.getRecords().forEach(fluxRecord -> {
                Map<String, Object> values = fluxRecord.getValues();
                LinkLogEntity linkLogEntity = new LinkLogEntity();
                linkLogEntity.setClientId((String) values.get("clientId"));
                linkLogEntity.setOperate((String) values.get("operate"));
                linkLogEntity.setState((String) values.get("state"));
                linkLogEntity.setTime((Instant) values.get("_time"));
                // The record's _value column holds the stored message text.
                linkLogEntity.setMsgJson((String) values.get("_value"));
                linkLogEntity.setTimeStr(formatter.format(linkLogEntity.getTime()));
                result.add(linkLogEntity);
            }));
            return ResponseResult.sucess(count.get(), result);
        } else {
            // Builds a bool query whose must list holds one match clause per non-blank filter plus
            // the time range.
            HashMap<String, Object> queryParam = new HashMap<>(16);
            Map<String, Object> query = new HashMap<>(16);
            Map<String, Object> bool = new HashMap<>(16);
            query.put("bool", bool);
            ArrayList<Object> must = new ArrayList<>();
            bool.put("must", must);
            if (StringUtils.isNotBlank(linkLogParam.getState())) {
                HashMap<String, Object> match = new HashMap<>(16);
                HashMap<String, Object> state = new HashMap<>(16);
                state.put("state", linkLogParam.getState());
                match.put("match", state);
                must.add(match);
            }
            if (StringUtils.isNotBlank(linkLogParam.getClientId())) {
                HashMap<String, Object> match = new HashMap<>(16);
                HashMap<String, Object> clientId = new HashMap<>(16);
                clientId.put("clientId", linkLogParam.getClientId());
                match.put("match", clientId);
                must.add(match);
            }
            if (StringUtils.isNotBlank(linkLogParam.getOperate())) {
                HashMap<String, Object> match = new HashMap<>(16);
                HashMap<String, Object> operate = new HashMap<>(16);
                operate.put("operate", linkLogParam.getOperate());
                match.put("match", operate);
                must.add(match);
            }
            //range
            HashMap<String, Object> range = new HashMap<>(16);
            // The range is inclusive at both ends (gte/lte) and uses the same shifted instants as
            // the Flux branch.
            must.add(range);
            HashMap<String, Object> time = new HashMap<>(16);
            range.put("range", time);
            HashMap<String, Instant> bounds = new HashMap<>(16);
            time.put("time", bounds);
            bounds.put("gte", startInstant);
            bounds.put("lte", endInstant);

            // Page 2 with size 20 gives from = 20.
            queryParam.put("from", (pageNum - 1) * size);
            queryParam.put("size", size);
            queryParam.put("query", query);
            // Hits are sorted newest first by the time field.
            List<Object> sort = new ArrayList<>();
            Map<String, Object> timeOrder = new HashMap<>(2);
            HashMap<String, Object> order = new HashMap<>(2);
            order.put("order", "desc");
            timeOrder.put("time", order);
            sort.add(timeOrder);
            queryParam.put("sort", sort);

            String data = JSON.toJSONString(queryParam);
            HttpPost httpPost = new HttpPost(iotLinkLogService + "/_search");
            // 设置请求头
            httpPost.addHeader("Content-Type", "application/json; charset=utf-8");
            httpPost.setEntity(new StringEntity(data, StandardCharsets.UTF_8));

            // 发送请求并获取响应结果
            String responseBody;
            // The client is closed once the body has been read. Request and parse exceptions
            // propagate to the caller, unlike on the insert paths.
            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                HttpResponse response = httpClient.execute(httpPost);
                responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            }
            //处理返回信息
            JSONObject jsonObject = JSONObject.parseObject(responseBody);
            // Expects the response shape hits.total.value plus hits.hits[]._source; a response
            // without hits fails with a NullPointerException.
            JSONObject hits = (JSONObject) jsonObject.get("hits");
            JSONObject total = (JSONObject) hits.get("total");
            JSONArray hitArray = (JSONArray) hits.get("hits");
            List<LinkLogEntity> result = new ArrayList<>();
            for (Object hitObject : hitArray) {
                JSONObject hit = (JSONObject) hitObject;
                JSONObject source = (JSONObject) hit.get("_source");
                LinkLogEntity linkLogEntity = new LinkLogEntity();
                linkLogEntity.setClientId(source.getString("clientId"));
                linkLogEntity.setOperate(source.getString("operate"));
                linkLogEntity.setMsgJson(source.getString("msgJson"));
                linkLogEntity.setState(source.getString("state"));
                // Instant.parse requires the stored time field to be ISO-8601 instant text.
                linkLogEntity.setTime(Instant.parse(source.getString("time")));
                linkLogEntity.setTimeStr(formatter.format(linkLogEntity.getTime()));
                result.add(linkLogEntity);
            }
            // The total is the number of matching documents, not the size of this page.
            return ResponseResult.sucess((int) total.get("value"), result);
        }
    }

    /**
     * 组装分页参数
     *
     * @param query   sql
     * @param pageNum 第page页
     * @param size    size个数据
     */
    private void appendPagination(StringBuilder query, Integer pageNum, Integer size) {
        // Offset is (pageNum - 1) * size, so page 1 starts at offset 0.
        query.append("|> limit(n:").append(size).append(", offset: ").append((pageNum - 1) * size).append(")\n");
    }

    /**
     * 组装count参数
     *
     * @param query sql
     * @return sql
     */
    private String count(String query) {
        // Appended after group(), this yields one row whose _value is the number of matching
        // records.
        query += "|> count()";
        return query;
    }

    /**
     * 转义Flux字符串字面量中的反斜杠、双引号和插值符号
     */
    private String escapeFluxString(String value) {
        // Backslashes are doubled first so the ones added later are not doubled again; a"b becomes
        // a\"b, and "${" is escaped so Flux does not read it as interpolation.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("${", "\\${");
    }
}
