/*
 * Turns database and search-server data into chart option JSON strings for dashboards. Most public
 * methods run a native SQL aggregation through the injected EntityManager, with each row mapped by
 * column alias, and pass the rows to converter. getChartVo instead sends a search query over HTTP,
 * buckets the hits with getKeyList and convertData, and averages them with converterAvg. Each
 * resulting ChartVo is then serialized into the ${legends}, ${axis} and ${series} placeholders of
 * a fixed template, in completeChart or inline. The monthly methods run rows through
 * generateAllMonthAndCount first, so that months with no data still appear with a zero. The only
 * state shared across calls is the injected EntityManager and the configured search host.
 */
package com.ai.bss.log.server.impl;

import com.ai.bss.log.entity.ChartParam;
import com.ai.bss.log.entity.ChartVo;
import com.ai.bss.log.entity.CountTerminalQueryParam;
import com.ai.bss.log.server.StatisticalService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.mzlion.easyokhttp.HttpClient;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class StatisticalServiceImpl implements StatisticalService {

    private static final Logger log = LoggerFactory.getLogger(StatisticalServiceImpl.class);
    /**
     * Used only to create native SQL queries. Each query is unwrapped to Hibernate's SQLQuery so
     * that scalar types and an alias-to-map result transformer can be registered.
     */
    @Autowired
    EntityManager entityManager;

    @Value("${es.server:203.0.113.1:10021}")
    private String esUrl;

    /**
     * Counts terminals by the display value of their RES_STATE for a pie chart. Because the join
     * is a left join, terminals whose state has no matching value row are grouped under a null
     * key, which converter labels with its fallback text.
     */
    @Override
    public String terminalOnline() {
        String sql = "select count(1) doc_count, rv.DISPLAY_VALUE key from res_terminal t left join rb_cha_spec_val rv on t.RES_STATE = rv.CHA_SPEC_VAL_ID group by rv.DISPLAY_VALUE;";
        Query query = entityManager.createNativeQuery(sql);
        // addScalar fixes "key" as a string and "doc_count" as a long. ALIAS_TO_ENTITY_MAP turns
        // each row into a Map keyed by those aliases, which is the row shape converter reads.
        query.unwrap(SQLQuery.class)
                .addScalar("key", StandardBasicTypes.STRING)
                .addScalar("doc_count", StandardBasicTypes.LONG)
                .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<Map> resultList = query.getResultList();

        // Passing null for begin and end is only possible because these rows carry no
        // key_as_string, so converter never calls substring with them. With chartType "pie",
        // converter replaces the series data with name/value objects.
        ChartVo chartVo = converter(resultList, null, null, "pie", JSONObject.parseObject("{\"name\":\"设备状态\",\"avoidLabelOverlap\":false,\"type\":\"pie\",\"radius\":[\"50%\",\"70%\"]}"));

        // The legend data is filled from ${axis}, so legend entries are the same strings as the
        // slice names built by converter.
        String chartTemplate = "{\"tooltip\":{\"trigger\":\"item\",\"formatter\":\"{a}<br/>{b}:{c}({d}%)\"}," +
                "\"legend\":{\"top\":\"bottom\",\"left\":\"center\",\"data\":${axis},\"itemWidth\":8,\"itemHeight\":8,\"textStyle\":{\"color\":\"#fff\",\"fontSize\":18}}," +
                "\"series\":${series}}";
        return completeChart(chartVo, chartTemplate);
    }

    /**
     * Counts terminals per spec for specs with DATA_STATUS '1', as bars sorted by count. An
     * optional name filter and an optional time window narrow the result. The window applies to
     * the spec's DONE_DATE and also keeps only specs listed in res_resource_spec with
     * PRODUCT_STATUS '1'.
     */
    @Override
    public String terminalCountOfProduct(CountTerminalQueryParam queryParam) {
        StringBuilder sb = new StringBuilder(" select count(1) doc_count, s.SPEC_ID,s.SPEC_NAME KEY from cb_spec s join res_terminal t on t.SPEC_ID = s.SPEC_ID ");
        sb.append(" where s.DATA_STATUS ='1' ");
        // The SQL clause and the setParameter call below are guarded by the same test. Changing
        // one without the other leaves a named parameter unbound, or binds a name the SQL does not
        // contain, and the query fails at execution.
        if(StringUtils.isNotEmpty(queryParam.getSpecName())) {
            sb.append(" and s.SPEC_NAME like :specName ");
        }
        // isNoneEmpty is true only when both times are non-empty. For example, a start time with
        // an empty end time adds neither the DONE_DATE range nor the PRODUCT_STATUS subquery.
        if(org.apache.commons.lang3.StringUtils.isNoneEmpty(queryParam.getStartTime(), queryParam.getEndTime())) {
            sb.append(" and s.DONE_DATE between :startTime and :endTime ");
            sb.append(" and s.SPEC_ID in (select SPEC_ID from res_resource_spec where PRODUCT_STATUS = '1') ");
        }
        sb.append(" group by s.SPEC_ID,s.SPEC_NAME ");
        // Sorting descending makes the first category on the x-axis the spec with the most
        // terminals.
        sb.append(" order by doc_count desc ");
        Query query = entityManager.createNativeQuery(sb.toString());
        if(StringUtils.isNotEmpty(queryParam.getSpecName())) {
            // Wraps the name in % wildcards for a substring match: "gw" becomes "%gw%".
            query.setParameter("specName", "%" + queryParam.getSpecName() + "%");
        }
        if(org.apache.commons.lang3.StringUtils.isNoneEmpty(queryParam.getStartTime(), queryParam.getEndTime())) {
            // Both times are bound as strings, so their comparison with DONE_DATE is left to the
            // database's conversion rules.
            query.setParameter("startTime", queryParam.getStartTime());
            query.setParameter("endTime", queryParam.getEndTime());
        }
        query.unwrap(SQLQuery.class)
                .addScalar("key", StandardBasicTypes.STRING)
                .addScalar("doc_count", StandardBasicTypes.LONG)
                .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

        List<Map> resultList = query.getResultList();

        // The seriesExt keys other than "type" (name, avoidLabelOverlap, radius) are copied onto
        // the bar series as they stand.
        ChartVo chartVo = converter(resultList, null, null, "bar", JSONObject.parseObject("{\"name\":\"设备数量\",\"avoidLabelOverlap\":false,\"type\":\"pie\",\"radius\":[\"50%\",\"70%\"]}"));
        // Category-axis template shared by the bar and line charts: ${axis} becomes the x-axis
        // categories, ${legends} the legend data and ${series} the series array.
        String chartTemplate = "{ " +
                "\"color\": [\"#3398DB\"], " +
                "\"tooltip\": { " +
                "    \"trigger\": \"axis\", " +
                "    \"axisPointer\": { " +
                "        \"type\": \"shadow\" " +
                "    } " +
                "}, " +
                "\"legend\": { " +
                "    \"data\":${legends}, " +
                "    \"itemWidth\": 8, " +
                "    \"top\": \"bottom\", " +
                "    \"left\": \"center\", " +
                "    \"textStyle\":{ " +
                "      \"color\":\"#fff\", " +
                "      \"fontSize\":18 " +
                "     } " +
                "}, " +
                "\"toolbox\": { " +
                "    \"show\": true," +
                "    \"feature\": {" +
                "        \"magicType\": {\"show\": true, \"type\": [\"line\", \"bar\"]}," +
                "        \"restore\": {\"show\": true}," +
                "        \"saveAsImage\": {\"show\": true}" +
                "    }" +
                "}," +
                "\"grid\": { " +
                "    \"left\": \"3%\", " +
                "    \"right\": \"4%\", " +
                "    \"bottom\": \"7%\", " +
                "    \"containLabel\": true " +
                "}, " +
                "\"xAxis\": [ " +
                "    { " +
                "        \"type\": \"category\", " +
                "        \"data\": ${axis}, " +
                "        \"axisTick\": { " +
                "            \"alignWithLabel\": true " +
                "        }, " +
                "        \"axisLine\": { " +
                "            \"lineStyle\": { " +
                "                \"color\": \"#ccc\" " +
                "            } " +
                "        } " +
                "    } " +
                "], " +
                "\"yAxis\": { " +
                "    \"type\": \"value\", " +
                "    \"axisLabel\": { " +
                "        \"show\": true, " +
                "        \"interval\": \"auto\", " +
                "        \"formatter\": \"{value}\" " +
                "    }, " +
                "    \"axisLine\": { " +
                "        \"lineStyle\": { " +
                "            \"color\": \"#ccc\" " +
                "        } " +
                "    }, " +
                "    \"show\": true " +
                "}, " +
                "\"series\": ${series} " +
                "} ";
        return completeChart(chartVo, chartTemplate);
    }

    /**
     * Monthly count of newly created terminals, with an optional range. When both times are given,
     * every month from the start month to the end month is generated and the per-month counts are
     * left-joined onto it. Otherwise it covers twelve months ending with the current one and
     * counts all terminals. Months with no terminals show 0 through ifnull.
     */
    public String addedTerminalCount(CountTerminalQueryParam queryParam){
        String sql;
        if(org.apache.commons.lang3.StringUtils.isNoneEmpty(queryParam.getStartTime(), queryParam.getEndTime())) {
            // generate every month from start to end, then join the per-month counts onto it
            StringBuilder sb = new StringBuilder();
            // Each generated month string becomes key_as_string, and a missing count becomes 0.
            // The result therefore has one row per generated month, not one per month that has
            // data.
            sb.append(" select months.day key_as_string, ifnull(counts.doc_count, 0) doc_count from ( ");
            sb.append(" select DATE_FORMAT(date_add(:startTime, interval row1 MONTH),'%Y-%m') day from (  ");
            // In Java the text "\\:=" becomes "\:=" in the SQL. Hibernate treats the
            // backslash-escaped colon as a literal, not as a named-parameter prefix, so the
            // database receives the ":=" variable assignment.
            sb.append(" SELECT @row \\:= @row + 1 as row1 FROM  ");
            // The cross join of three ten-row digit tables yields 1000 rows. @row numbers them 0
            // to 999, which caps the generated range at 1000 months.
            sb.append(" (select 0 union all select 1 union all select 2 union all select 3 union all select 4 union all select 5 union all select 6 union all select 7 union all select 8 union all select 9) t, ");
            sb.append(" (select 0 union all select 1 union all select 2 union all select 3 union all select 4 union all select 5 union all select 6 union all select 7 union all select 8 union all select 9) t2,  ");
            sb.append(" (select 0 union all select 1 union all select 2 union all select 3 union all select 4 union all select 5 union all select 6 union all select 7 union all select 8 union all select 9) t3,  ");
            // Starting @row at -1 makes the first row1 equal to 0, so the first generated month is
            // the start month itself.
            sb.append(" (SELECT @row \\:= -1) r ) se ");
            // Keeps start plus row1 months up to the end month. For example, start 2023-11-15 and
            // end 2024-02-01 give 2023-11, 2023-12, 2024-01 and 2024-02.
            sb.append(" where DATE_FORMAT(date_add(:startTime, interval row1 MONTH),'%Y-%m') <= DATE_FORMAT(:endTime,'%Y-%m') ");
            sb.append(" ) months left join ( select DATE_FORMAT(t.CREATE_DATE, '%Y-%m') key_as_string, count(1) doc_count from res_terminal t  ");
            // Only terminals created between the two bound values are counted, so a month at
            // either edge may be only partly counted when the times are not month boundaries.
            sb.append(" where t.CREATE_DATE between :startTime and :endTime ");
            sb.append(" group by key_as_string ");
            sb.append(" ) counts on months.day = counts.key_as_string ");
            sb.append(" order by key_as_string ");

            sql = sb.toString();
        } else {
            // The inner select sets @date to one year before now once per row, and limit 12 stops
            // it at twelve rows. The outer select then advances @date by one month per row. For
            // example, now = 2024-05-20 gives 2023-06 through 2024-05. If res_terminal holds fewer
            // than 12 rows, fewer months are generated.
            sql = "select months.day key_as_string, ifnull(counts.doc_count, 0) doc_count from (SELECT DATE_FORMAT(@date \\:= DATE_ADD(@date, interval 1 month), '%Y-%m') day from (SELECT @date \\:= DATE_ADD(NOW(), interval -1 year ) from res_terminal limit 12) as rtdSTD) months left join (select DATE_FORMAT(t.CREATE_DATE, '%Y-%m') key_as_string, count(1) doc_count from res_terminal t group by key_as_string) counts on months.day = counts.key_as_string";

        }
        Query query = entityManager.createNativeQuery(sql);
        // Parameters are bound only in the branch whose SQL contains :startTime and :endTime. The
        // other SQL has no named parameters.
        if(org.apache.commons.lang3.StringUtils.isNoneEmpty(queryParam.getStartTime(), queryParam.getEndTime())) {
            query.setParameter("startTime", queryParam.getStartTime());
            query.setParameter("endTime", queryParam.getEndTime());
        }
        query.unwrap(SQLQuery.class)
                .addScalar("key_as_string", StandardBasicTypes.STRING)
                .addScalar("doc_count", StandardBasicTypes.LONG)
                .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

        List<Map> resultList = query.getResultList();

        // Every key_as_string here is a 7-character yyyy-MM string, so substring(0, 7) keeps the
        // whole month label.
        ChartVo chartVo = converter(resultList, 0, 7, "line", JSONObject.parseObject("{\"name\":\"设备新增\"}"));
        String chartTemplate = "{ " +
                "\"color\": [\"#3398DB\"], " +
                "\"tooltip\": { " +
                "    \"trigger\": \"axis\", " +
                "    \"axisPointer\": { " +
                "        \"type\": \"shadow\" " +
                "    } " +
                "}, " +
                "\"legend\": { " +
                "    \"data\":${legends}, " +
                "    \"itemWidth\": 8, " +
                "    \"top\": \"bottom\", " +
                "    \"left\": \"center\", " +
                "    \"textStyle\":{ " +
                "      \"color\":\"#fff\", " +
                "      \"fontSize\":18 " +
                "     } " +
                "}, " +
                "\"toolbox\": { " +
                "    \"show\": true," +
                "    \"feature\": {" +
                "        \"magicType\": {\"show\": true, \"type\": [\"line\", \"bar\"]}," +
                "        \"restore\": {\"show\": true}," +
                "        \"saveAsImage\": {\"show\": true}" +
                "    }" +
                "}," +
                "\"grid\": { " +
                "    \"left\": \"3%\", " +
                "    \"right\": \"4%\", " +
                "    \"bottom\": \"7%\", " +
                "    \"containLabel\": true " +
                "}, " +
                "\"xAxis\": [ " +
                "    { " +
                "        \"type\": \"category\", " +
                "        \"data\": ${axis}, " +
                "        \"axisTick\": { " +
                "            \"alignWithLabel\": true " +
                "        }, " +
                "        \"axisLine\": { " +
                "            \"lineStyle\": { " +
                "                \"color\": \"#ccc\" " +
                "            } " +
                "        } " +
                "    } " +
                "], " +
                "\"yAxis\": { " +
                "    \"type\": \"value\", " +
                "    \"axisLabel\": { " +
                "        \"show\": true, " +
                "        \"interval\": \"auto\", " +
                "        \"formatter\": \"{value}\" " +
                "    }, " +
                "    \"axisLine\": { " +
                "        \"lineStyle\": { " +
                "            \"color\": \"#ccc\" " +
                "        } " +
                "    }, " +
                "    \"show\": true " +
                "}, " +
                "\"series\": ${series} " +
                "} ";
        return completeChart(chartVo, chartTemplate);
    }

    /**
     * Monthly count of new terminals with DATA_STATUS '1' over the last twelve months, the current
     * month included. For example, now = 2024-05-20 gives a start of 2023-06-01, a last day of
     * 2024-05-31 and a query end of "2024-06-01".
     */
    @Override
    public String addedTerminalCount() {
        // 获取当前日期
        LocalDate now = LocalDate.now();
        // 获取前一年的下个月的第一天
        LocalDate lastYearNextMonthFirstDay = now.minusYears(1).plusMonths(1).withDayOfMonth(1);
        // 获取当前月的最后一天
        LocalDate currentMonthLastDay = now.withDayOfMonth(now.lengthOfMonth());

        // 格式化日期
        DateTimeFormatter formatterDay = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String startMonth = lastYearNextMonthFirstDay.format(formatterDay);
        // The end is the next day's midnight, so rows created on the month's last day are counted.
        String endMonth = currentMonthLastDay.plusDays(1).format(formatterDay);

        StringBuilder sb = new StringBuilder();
        // The inner select reduces each CREATE_DATE to a "YYYY-MM" string, so the outer group by
        // counts per month. The column aliases create_date and cou are what
        // generateAllMonthAndCount looks up.
        sb.append(" select t.CREATE_DATE create_date,count(1) cou from ( ");
        sb.append(" select TO_CHAR(CREATE_DATE, 'YYYY-MM') CREATE_DATE from res_terminal ");
        sb.append(" where DATA_STATUS = '1' ");
        // Both bounds come from LocalDate formatting, so they are always yyyy-MM-dd text placed
        // inside quotes in the SQL.
        sb.append(" and CREATE_DATE between '").append(startMonth).append("' and '").append(endMonth).append("' ");
        sb.append(" ) t group by t.CREATE_DATE ");

        Query query = entityManager.createNativeQuery(sb.toString());
        query.unwrap(SQLQuery.class)
                .addScalar("create_date", StandardBasicTypes.STRING)
                .addScalar("cou", StandardBasicTypes.LONG)
                .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<Map> queryList = query.getResultList();

        // The query returns only months that have rows, in no guaranteed order. The helper sets
        // the chart's month order and supplies 0 for the missing months.
        List<Map> resultList = generateAllMonthAndCount(queryList, lastYearNextMonthFirstDay, currentMonthLastDay);

        ChartVo chartVo = converter(resultList, 0, 7, "line", JSONObject.parseObject("{\"name\":\"设备新增\"}"));
        String chartTemplate = "{ " +
                "\"color\": [\"#3398DB\"], " +
                "\"tooltip\": { " +
                "    \"trigger\": \"axis\", " +
                "    \"axisPointer\": { " +
                "        \"type\": \"shadow\" " +
                "    } " +
                "}, " +
                "\"legend\": { " +
                "    \"data\":${legends}, " +
                "    \"itemWidth\": 8, " +
                "    \"top\": \"bottom\", " +
                "    \"left\": \"center\", " +
                "    \"textStyle\":{ " +
                "      \"color\":\"#fff\", " +
                "      \"fontSize\":18 " +
                "     } " +
                "}, " +
                "\"toolbox\": { " +
                "    \"show\": true," +
                "    \"feature\": {" +
                "        \"magicType\": {\"show\": true, \"type\": [\"line\", \"bar\"]}," +
                "        \"restore\": {\"show\": true}," +
                "        \"saveAsImage\": {\"show\": true}" +
                "    }" +
                "}," +
                "\"grid\": { " +
                "    \"left\": \"3%\", " +
                "    \"right\": \"4%\", " +
                "    \"bottom\": \"7%\", " +
                "    \"containLabel\": true " +
                "}, " +
                "\"xAxis\": [ " +
                "    { " +
                "        \"type\": \"category\", " +
                "        \"data\": ${axis}, " +
                "        \"axisTick\": { " +
                "            \"alignWithLabel\": true " +
                "        }, " +
                "        \"axisLine\": { " +
                "            \"lineStyle\": { " +
                "                \"color\": \"#ccc\" " +
                "            } " +
                "        } " +
                "    } " +
                "], " +
                "\"yAxis\": { " +
                "    \"type\": \"value\", " +
                "    \"axisLabel\": { " +
                "        \"show\": true, " +
                "        \"interval\": \"auto\", " +
                "        \"formatter\": \"{value}\" " +
                "    }, " +
                "    \"axisLine\": { " +
                "        \"lineStyle\": { " +
                "            \"color\": \"#ccc\" " +
                "        } " +
                "    }, " +
                "    \"show\": true " +
                "}, " +
                "\"series\": ${series} " +
                "} ";
        return completeChart(chartVo, chartTemplate);
    }

    public String addedProductCount1(){
        // IS_TEMPLATE = 0 sits in the ON clause of a left join. Template specs therefore stay in
        // the count with a null month, and that null group never matches a generated month, so it
        // is not charted.
        String sql = "select months.day key_as_string, ifnull(counts.doc_count, 0) doc_count from (SELECT DATE_FORMAT(@date \\:= DATE_ADD(@date, interval 1 month), '%Y-%m') day from (SELECT @date \\:= DATE_ADD(NOW(), interval -1 year ) from res_terminal limit 12) as rtdSTD) months left join (select count(1) doc_count, DATE_FORMAT(s.CREATE_DATE, '%Y-%m') key_as_string from res_resource_spec rs left join cb_spec s on rs.SPEC_ID = s.SPEC_ID and rs.IS_TEMPLATE = 0 group by key_as_string) counts on months.day = counts.key_as_string";
        Query query = entityManager.createNativeQuery(sql);
        query.unwrap(SQLQuery.class)
                .addScalar("key_as_string", StandardBasicTypes.STRING)
                .addScalar("doc_count", StandardBasicTypes.LONG)
                .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<Map> resultList = query.getResultList();
        ChartVo chartVo = converter(resultList, 0, 7, "line", JSONObject.parseObject("{\"name\":\"产品新增\"}"));
        String chartTemplate = "{ " +
                "\"color\": [\"#3398DB\"], " +
                "\"tooltip\": { " +
                "    \"trigger\": \"axis\", " +
                "    \"axisPointer\": { " +
                "        \"type\": \"shadow\" " +
                "    } " +
                "}, " +
                "\"legend\": { " +
                "    \"data\":${legends}, " +
                "    \"itemWidth\": 8, " +
                "    \"top\": \"bottom\", " +
                "    \"left\": \"center\", " +
                "    \"textStyle\":{ " +
                "      \"color\":\"#fff\", " +
                "      \"fontSize\":18 " +
                "     } " +
                "}, " +
                "\"toolbox\": { " +
                "    \"show\": true," +
                "    \"feature\": {" +
                "        \"magicType\": {\"show\": true, \"type\": [\"line\", \"bar\"]}," +
                "        \"restore\": {\"show\": true}," +
                "        \"saveAsImage\": {\"show\": true}" +
                "    }" +
                "}," +
                "\"grid\": { " +
                "    \"left\": \"3%\", " +
                "    \"right\": \"4%\", " +
                "    \"bottom\": \"7%\", " +
                "    \"containLabel\": true " +
                "}, " +
                "\"xAxis\": [ " +
                "    { " +
                "        \"type\": \"category\", " +
                "        \"data\": ${axis}, " +
                "        \"axisTick\": { " +
                "            \"alignWithLabel\": true " +
                "        }, " +
                "        \"axisLine\": { " +
                "            \"lineStyle\": { " +
                "                \"color\": \"#ccc\" " +
                "            } " +
                "        } " +
                "    } " +
                "], " +
                "\"yAxis\": { " +
                "    \"type\": \"value\", " +
                "    \"axisLabel\": { " +
                "        \"show\": true, " +
                "        \"interval\": \"auto\", " +
                "        \"formatter\": \"{value}\" " +
                "    }, " +
                "    \"axisLine\": { " +
                "        \"lineStyle\": { " +
                "            \"color\": \"#ccc\" " +
                "        } " +
                "    }, " +
                "    \"show\": true " +
                "}, " +
                "\"series\": ${series} " +
                "} ";
        return completeChart(chartVo, chartTemplate);
    }

    /**
     * Monthly count of non-template resource specs over the last twelve months, grouped by the
     * creation month of their cb_spec row. Only cb_spec rows with DATA_STATUS '1' created inside
     * the window take part.
     */
    @Override
    public String addedProductCount() {
        // 获取当前日期
        LocalDate now = LocalDate.now();
        // 获取前一年的下个月的第一天
        LocalDate lastYearNextMonthFirstDay = now.minusYears(1).plusMonths(1).withDayOfMonth(1);
        // 获取当前月的最后一天
        LocalDate currentMonthLastDay = now.withDayOfMonth(now.lengthOfMonth());

        // 格式化日期
        DateTimeFormatter formatterDay = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String startMonth = lastYearNextMonthFirstDay.format(formatterDay);
        // The end is the next day's midnight, so rows created on the month's last day are counted.
        String endMonth = currentMonthLastDay.plusDays(1).format(formatterDay);

        StringBuilder sb = new StringBuilder();
        // The left join keeps every non-template spec. Specs with no cb_spec row in the window
        // group under a null create_date, which generateAllMonthAndCount never matches, so they do
        // not appear in the chart.
        sb.append(" select s.CREATE_DATE create_date,count(1) cou from res_resource_spec rs ");
        sb.append(" left join (select SPEC_ID,TO_CHAR(CREATE_DATE, 'YYYY-MM') CREATE_DATE from cb_spec ");
        sb.append(" where DATA_STATUS = '1' ");
        sb.append(" and CREATE_DATE between '").append(startMonth).append("' and '").append(endMonth).append("' ");
        sb.append(" ) s on rs.SPEC_ID = s.SPEC_ID ");
        sb.append(" where rs.IS_TEMPLATE = 0 group by s.CREATE_DATE ");

        Query query = entityManager.createNativeQuery(sb.toString());
        query.unwrap(SQLQuery.class)
                .addScalar("create_date", StandardBasicTypes.STRING)
                .addScalar("cou", StandardBasicTypes.LONG)
                .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<Map> queryList = query.getResultList();

        // Fills in zero months and puts the months in order, as in addedTerminalCount.
        List<Map> resultList = generateAllMonthAndCount(queryList, lastYearNextMonthFirstDay, currentMonthLastDay);

        ChartVo chartVo = converter(resultList, 0, 7, "line", JSONObject.parseObject("{\"name\":\"产品新增\"}"));
        String chartTemplate = "{ " +
                "\"color\": [\"#3398DB\"], " +
                "\"tooltip\": { " +
                "    \"trigger\": \"axis\", " +
                "    \"axisPointer\": { " +
                "        \"type\": \"shadow\" " +
                "    } " +
                "}, " +
                "\"legend\": { " +
                "    \"data\":${legends}, " +
                "    \"itemWidth\": 8, " +
                "    \"top\": \"bottom\", " +
                "    \"left\": \"center\", " +
                "    \"textStyle\":{ " +
                "      \"color\":\"#fff\", " +
                "      \"fontSize\":18 " +
                "     } " +
                "}, " +
                "\"toolbox\": { " +
                "    \"show\": true," +
                "    \"feature\": {" +
                "        \"magicType\": {\"show\": true, \"type\": [\"line\", \"bar\"]}," +
                "        \"restore\": {\"show\": true}," +
                "        \"saveAsImage\": {\"show\": true}" +
                "    }" +
                "}," +
                "\"grid\": { " +
                "    \"left\": \"3%\", " +
                "    \"right\": \"4%\", " +
                "    \"bottom\": \"7%\", " +
                "    \"containLabel\": true " +
                "}, " +
                "\"xAxis\": [ " +
                "    { " +
                "        \"type\": \"category\", " +
                "        \"data\": ${axis}, " +
                "        \"axisTick\": { " +
                "            \"alignWithLabel\": true " +
                "        }, " +
                "        \"axisLine\": { " +
                "            \"lineStyle\": { " +
                "                \"color\": \"#ccc\" " +
                "            } " +
                "        } " +
                "    } " +
                "], " +
                "\"yAxis\": { " +
                "    \"type\": \"value\", " +
                "    \"axisLabel\": { " +
                "        \"show\": true, " +
                "        \"interval\": \"auto\", " +
                "        \"formatter\": \"{value}\" " +
                "    }, " +
                "    \"axisLine\": { " +
                "        \"lineStyle\": { " +
                "            \"color\": \"#ccc\" " +
                "        } " +
                "    }, " +
                "    \"show\": true " +
                "}, " +
                "\"series\": ${series} " +
                "} ";
        return completeChart(chartVo, chartTemplate);
    }

    /**
     * Builds one {key_as_string, doc_count} map per calendar month from startDate to endDate
     * inclusive, in order, taking counts from queryList where a month matches. For example,
     * 2023-06-01 to 2024-05-31 gives 12 entries from 2023-06 to 2024-05. An empty queryList gives
     * all zeros.
     */
    private static List<Map> generateAllMonthAndCount(List<Map> queryList, LocalDate startDate, LocalDate endDate) {
        // 创建一个查询结果的映射，方便快速查找
        Map<String, Object> queryMap = queryList.stream()
                .collect(Collectors.toMap(
                        map -> TypeUtils.castToString(map.get("create_date")),
                        map -> map.get("cou"),
                        (existingValue, newValue) -> existingValue));

        // 生成所有月份并添加到结果列表中
        List<Map> monthCountList = new ArrayList<>();
        DateTimeFormatter formatterMonth = DateTimeFormatter.ofPattern("yyyy-MM");
        LocalDate currentDate = startDate;
        // Stepping one month at a time from the first day of a month stays on first days. The loop
        // ends once the date passes endDate, so the month of endDate is the last one included.
        while (!currentDate.isAfter(endDate)) {
            String formattedDate = currentDate.format(formatterMonth);
            Map<String, Object> monthCount = new HashMap<>();
            // These keys are the ones converter reads for the axis label and the value.
            monthCount.put("key_as_string", formattedDate);
            if (queryMap.containsKey(formattedDate)) {
                monthCount.put("doc_count", queryMap.get(formattedDate));
            } else {
                // The Integer 0 here and the Long counts from the query both end up as longs,
                // because converter reads the value with getLongValue.
                monthCount.put("doc_count", 0);
            }
            monthCountList.add(monthCount);
            currentDate = currentDate.plusMonths(1);
        }
        return monthCountList;
    }

    /**
     * Pie chart counting non-template resource specs by the display value of PHYSICAL_PROTOCOL.
     * Unmatched protocols form one null group, shown under the fallback label.
     */
    @Override
    public String productCountInProtocol() {
        String sql = "select count(1) doc_count, pv.DISPLAY_VALUE key from res_resource_spec rs left join rb_cha_spec_val pv on rs.PHYSICAL_PROTOCOL = pv.CHA_SPEC_VAL_ID where rs.IS_TEMPLATE = 0 group by pv.DISPLAY_VALUE";
        Query query = entityManager.createNativeQuery(sql);
        query.unwrap(SQLQuery.class)
                .addScalar("key", StandardBasicTypes.STRING)
                .addScalar("doc_count", StandardBasicTypes.LONG)
                .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<Map> resultList = query.getResultList();
        // The 0 and 7 arguments have no effect, because these rows have a "key" and no
        // key_as_string.
        ChartVo chartVo = converter(resultList, 0, 7, "pie", JSONObject.parseObject("{\"name\":\"物理协议\",\"avoidLabelOverlap\":false,\"type\":\"pie\",\"radius\":[\"50%\",\"70%\"]}"));
        String chartTemplate = "{ " +
                "\"tooltip\": { " +
                "    \"trigger\": \"item\", " +
                "    \"formatter\": \"{a} <br/>{b}: {c} ({d}%)\" " +
                "}, " +
                "\"legend\": { " +
                "    \"top\": \"bottom\", " +
                "    \"left\": \"center\", " +
                "    \"data\": ${axis}, " +
                "    \"itemWidth\": 8, " +
                "    \"itemHeight\": 8, " +
                "    \"textStyle\":{ " +
                "      \"color\":\"#fff\", " +
                "      \"fontSize\":18 " +
                "     } " +
                "}, " +
                "\"series\": ${series} " +
                "} ";
        return completeChart(chartVo, chartTemplate);
    }

    /**
     * Same pie shape as productCountInProtocol, grouped by the display value of
     * DATA_EXCHANGE_PROTOCAL.
     */
    @Override
    public String productCountOfDataFormat() {
        String sql = "select count(1) doc_count, rcs.DISPLAY_VALUE key from res_resource_spec rs left join rb_cha_spec_val rcs on rs.DATA_EXCHANGE_PROTOCAL = rcs.CHA_SPEC_VAL_ID where rs.IS_TEMPLATE = 0 group by rcs.DISPLAY_VALUE";
        Query query = entityManager.createNativeQuery(sql);
        query.unwrap(SQLQuery.class)
                .addScalar("key", StandardBasicTypes.STRING)
                .addScalar("doc_count", StandardBasicTypes.LONG)
                .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<Map> resultList = query.getResultList();
        ChartVo chartVo = converter(resultList, null, null, "pie", JSONObject.parseObject("{\"name\":\"数据格式\",\"avoidLabelOverlap\":false,\"type\":\"pie\",\"radius\":[\"50%\",\"70%\"]}"));

        String chartTemplate = "{ " +
                "\"tooltip\": { " +
                "    \"trigger\": \"item\", " +
                "    \"formatter\": \"{a} <br/>{b}: {c} ({d}%)\" " +
                "}, " +
                "\"legend\": { " +
                "    \"top\": \"bottom\", " +
                "    \"left\": \"center\", " +
                "    \"data\": ${axis}, " +
                "    \"itemWidth\": 8, " +
                "    \"itemHeight\": 8, " +
                "    \"textStyle\":{ " +
                "      \"color\":\"#fff\", " +
                "      \"fontSize\":18 " +
                "     } " +
                "}, " +
                "\"series\": ${series} " +
                "} ";
        return completeChart(chartVo, chartTemplate);
    }

    /**
     * Same pie shape, grouped by the display value of ENCRYPTION. The empty seriesExt leaves the
     * series with only its data and type.
     */
    @Override
    public String productCountOfAuth() {
        String sql = "select count(1) doc_count, rcs.DISPLAY_VALUE key from res_resource_spec rs left join rb_cha_spec_val rcs on rs.ENCRYPTION = rcs.CHA_SPEC_VAL_ID where rs.IS_TEMPLATE = 0 group by rcs.DISPLAY_VALUE";
        Query query = entityManager.createNativeQuery(sql);
        query.unwrap(SQLQuery.class)
                .addScalar("key", StandardBasicTypes.STRING)
                .addScalar("doc_count", StandardBasicTypes.LONG)
                .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<Map> resultList = query.getResultList();
        ChartVo chartVo = converter(resultList, null, null, "pie", new JSONObject());

        String chartTemplate = "{ " +
                "\"tooltip\": { " +
                "    \"trigger\": \"item\", " +
                "    \"formatter\": \"{a} <br/>{b}: {c} ({d}%)\" " +
                "}, " +
                "\"legend\": { " +
                "    \"top\": \"bottom\", " +
                "    \"left\": \"center\", " +
                "    \"data\": ${axis}, " +
                "    \"itemWidth\": 8, " +
                "    \"itemHeight\": 8, " +
                "    \"textStyle\":{ " +
                "      \"color\":\"#fff\", " +
                "      \"fontSize\":18 " +
                "     } " +
                "}, " +
                "\"series\": ${series} " +
                "} ";
        return completeChart(chartVo, chartTemplate);
    }

    /**
     * Bar chart of how many terminal commands exist per RESOURCE_NAME for one resource spec id.
     */
    @Override
    public String commandCountOfTerminal(Long id) {
        String sql = "select count(1) doc_count, rtc.RESOURCE_NAME key from RES_TERMINAL_COMMAND rtc where rtc.RESOURCE_SPEC_ID = ${id} group by rtc.RESOURCE_NAME";
        // id is a Long, so the inserted text is either digits or "null". With a null id, the
        // condition RESOURCE_SPEC_ID = null is never true, and the chart has empty axis and data
        // arrays.
        sql = sql.replace("${id}", String.valueOf(id));
        Query query = entityManager.createNativeQuery(sql);
        query.unwrap(SQLQuery.class)
                .addScalar("key", StandardBasicTypes.STRING)
                .addScalar("doc_count", StandardBasicTypes.LONG)
                .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<Map> resultList = query.getResultList();
        // begin and end are unused here because the rows carry "key", not key_as_string.
        ChartVo chartVo = converter(resultList, 5, 16, "bar", new JSONObject());

        String chartTemplate = "{ " +
                "\"color\": [\"#3398DB\"], " +
                "\"tooltip\": { " +
                "    \"trigger\": \"axis\", " +
                "    \"axisPointer\": { " +
                "        \"type\": \"shadow\" " +
                "    } " +
                "}, " +
                "\"legend\": { " +
                "    \"data\":${legends}, " +
                "    \"itemWidth\": 8, " +
                "    \"top\": \"bottom\", " +
                "    \"left\": \"center\", " +
                "    \"textStyle\":{ " +
                "      \"color\":\"#fff\", " +
                "      \"fontSize\":18 " +
                "     } " +
                "}, " +
                "\"toolbox\": { " +
                "    \"show\": true," +
                "    \"feature\": {" +
                "        \"magicType\": {\"show\": true, \"type\": [\"line\", \"bar\"]}," +
                "        \"restore\": {\"show\": true}," +
                "        \"saveAsImage\": {\"show\": true}" +
                "    }" +
                "}," +
                "\"grid\": { " +
                "    \"left\": \"3%\", " +
                "    \"right\": \"4%\", " +
                "    \"bottom\": \"7%\", " +
                "    \"containLabel\": true " +
                "}, " +
                "\"xAxis\": [ " +
                "    { " +
                "        \"type\": \"category\", " +
                "        \"data\": ${axis}, " +
                "        \"axisTick\": { " +
                "            \"alignWithLabel\": true " +
                "        }, " +
                "        \"axisLine\": { " +
                "            \"lineStyle\": { " +
                "                \"color\": \"#ccc\" " +
                "            } " +
                "        } " +
                "    } " +
                "], " +
                "\"yAxis\": { " +
                "    \"type\": \"value\", " +
                "    \"axisLabel\": { " +
                "        \"show\": true, " +
                "        \"interval\": \"auto\", " +
                "        \"formatter\": \"{value}\" " +
                "    }, " +
                "    \"axisLine\": { " +
                "        \"lineStyle\": { " +
                "            \"color\": \"#ccc\" " +
                "        } " +
                "    }, " +
                "    \"show\": true " +
                "}, " +
                "\"series\": ${series} " +
                "} ";
        return completeChart(chartVo, chartTemplate);
    }

    /**
     * Bar chart of one resource spec's commands per COMMAND_STATUS, with each status code labelled
     * by the CASE expression.
     */
    @Override
    public String commandCountOfStatus(Long id) {
        // The grouping is by the raw status, not by the label. Two different unknown statuses
        // therefore give two bars that both carry the else label. Descending order puts the
        // highest status code first.
        String sql = "select count(1) doc_count, case rtc.COMMAND_STATUS when 1 then '等待中' when 2 then '超时' when 3 then '成功' when 4 then '失败' else '其他' end key from RES_TERMINAL_COMMAND rtc " +
                " where rtc.RESOURCE_SPEC_ID = ${id} group by rtc.COMMAND_STATUS order by rtc.COMMAND_STATUS desc";
        Query query = entityManager.createNativeQuery(sql.replace("${id}", String.valueOf(id)));
        query.unwrap(SQLQuery.class)
                .addScalar("key", StandardBasicTypes.STRING)
                .addScalar("doc_count", StandardBasicTypes.LONG)
                .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<Map> resultList = query.getResultList();
        ChartVo chartVo = converter(resultList, 5, 16, "bar", new JSONObject());

        String chartTemplate = "{ " +
                "\"color\": [\"#3398DB\"], " +
                "\"tooltip\": { " +
                "    \"trigger\": \"axis\", " +
                "    \"axisPointer\": { " +
                "        \"type\": \"shadow\" " +
                "    } " +
                "}, " +
                "\"legend\": { " +
                "    \"data\":${legends}, " +
                "    \"itemWidth\": 8, " +
                "    \"top\": \"bottom\", " +
                "    \"left\": \"center\", " +
                "    \"textStyle\":{ " +
                "      \"color\":\"#fff\", " +
                "      \"fontSize\":18 " +
                "     } " +
                "}, " +
                "\"toolbox\": { " +
                "    \"show\": true," +
                "    \"feature\": {" +
                "        \"magicType\": {\"show\": true, \"type\": [\"line\", \"bar\"]}," +
                "        \"restore\": {\"show\": true}," +
                "        \"saveAsImage\": {\"show\": true}" +
                "    }" +
                "}," +
                "\"grid\": { " +
                "    \"left\": \"3%\", " +
                "    \"right\": \"4%\", " +
                "    \"bottom\": \"7%\", " +
                "    \"containLabel\": true " +
                "}, " +
                "\"xAxis\": [ " +
                "    { " +
                "        \"type\": \"category\", " +
                "        \"data\": ${axis}, " +
                "        \"axisTick\": { " +
                "            \"alignWithLabel\": true " +
                "        }, " +
                "        \"axisLine\": { " +
                "            \"lineStyle\": { " +
                "                \"color\": \"#ccc\" " +
                "            } " +
                "        } " +
                "    } " +
                "], " +
                "\"yAxis\": { " +
                "    \"type\": \"value\", " +
                "    \"axisLabel\": { " +
                "        \"show\": true, " +
                "        \"interval\": \"auto\", " +
                "        \"formatter\": \"{value}\" " +
                "    }, " +
                "    \"axisLine\": { " +
                "        \"lineStyle\": { " +
                "            \"color\": \"#ccc\" " +
                "        } " +
                "    }, " +
                "    \"show\": true " +
                "}, " +
                "\"series\": ${series} " +
                "} ";
        return completeChart(chartVo, chartTemplate);
    }

    @Override
    public String warnLevelCount() {
        // Starts from the value list of characteristic 802001, so every level in that list gets a
        // bar even with no warnings, since NVL turns the missing count into 0. Warnings join on
        // LEVEL = value, and bars follow the list's seq order.
        String sql = "select t1.display_value key,NVL(t2.count_num, 0) doc_count from rb_cha_spec_val t1 left join (select count(1) count_num, LEVEL from cb_warn group by level ) t2 on t2.level=t1.value where t1.cha_spec_id = 802001 order by t1.seq asc ";
        Query query = entityManager.createNativeQuery(sql);
        query.unwrap(SQLQuery.class)
                .addScalar("key", StandardBasicTypes.STRING)
                .addScalar("doc_count", StandardBasicTypes.LONG)
                .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

        List<Map> resultList = query.getResultList();

        ChartVo chartVo = converter(resultList, 5, 16, "bar", JSONObject.parseObject("{\"name\":\"告警级别\"}"));

        // Same bar template as the multi-line ones above, written on a single line.
        String chartTemplate = "{ \"color\": [\"#3398DB\"], \"tooltip\": { \"trigger\": \"axis\", \"axisPointer\": { \"type\": \"shadow\" } }, \"legend\": { \"data\":${legends}, \"itemWidth\": 8, \"top\": \"bottom\", \"left\": \"center\", \"textStyle\":{ \"color\":\"#fff\", \"fontSize\":18 } }, \"toolbox\": { \"show\": true, \"feature\": { \"magicType\": {\"show\": true, \"type\": [\"line\", \"bar\"]}, \"restore\": {\"show\": true}, \"saveAsImage\": {\"show\": true} } }, \"grid\": { \"left\": \"3%\", \"right\": \"4%\", \"bottom\": \"7%\", \"containLabel\": true }, \"xAxis\": [ { \"type\": \"category\", \"data\": ${axis}, \"axisTick\": { \"alignWithLabel\": true }, \"axisLine\": { \"lineStyle\": { \"color\": \"#ccc\" } } } ], \"yAxis\": { \"type\": \"value\", \"axisLabel\": { \"show\": true, \"interval\": \"auto\", \"formatter\": \"{value}\" }, \"axisLine\": { \"lineStyle\": { \"color\": \"#ccc\" } }, \"show\": true }, \"series\": ${series} } ";
        return completeChart(chartVo, chartTemplate);
    }


    /**
     * Charts the average of one numeric field of terminal events over time buckets. The search
     * window comes from chartParam's from and to, but the bucket keys come from the "from", "to"
     * and "interval" entries of its params map. Both must use the yyyy-MM-dd HH:mm:ss format.
     */
    @Override
    public String getChartVo(ChartParam chartParam) {

        SimpleDateFormat simpleDateFormatForTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, Object> queryParam = Maps.newHashMap();
        Calendar c = Calendar.getInstance();
        try {
            // If parsing fails, the calendar keeps its previous time. A bad from therefore becomes
            // the current time, and a bad to becomes the from time, because the same Calendar is
            // reused.
            c.setTime(simpleDateFormatForTime.parse(chartParam.getFrom()));
        } catch (ParseException e) {
            log.error("ParseException", e);
        }
        // The bounds go into the params map as epoch-millisecond strings, so they overwrite any
        // caller-supplied startTime and endTime before queryParam copies the map.
        chartParam.getParams().put("startTime", c.getTimeInMillis() + "");
        try {
            c.setTime(simpleDateFormatForTime.parse(chartParam.getTo()));
        } catch (ParseException e) {
            log.error("ParseException", e);
        }
        chartParam.getParams().put("endTime", c.getTimeInMillis() + "");
        if (!Objects.isNull(chartParam.getParams())) {
            queryParam.putAll(chartParam.getParams());
        }
        // Requests events whose eventTime lies in the window and whose resourceId and eventSpecId
        // match exactly, up to size hits, sorted by eventTime ascending. That order is the order
        // convertData walks them.
        String query = "{ \"query\":{ \"bool\":{ \"must\":[ { \"range\":{ \"eventTime\":{ \"gte\":\"${startTime}\", \"lte\":\"${endTime}\", \"include_lower\":true, \"include_upper\":false, \"boost\":1 } } }, { \"term\": { \"resourceId\": { \"value\": \"${resourceId}\" } }}, { \"term\": { \"eventSpecId\": { \"value\": \"${eventSpecId}\" } }}], \"adjust_pure_negative\":true, \"boost\":1 } }, \"size\":\"${size}\", \"sort\": { \"eventTime\": { \"order\": \"asc\" } } }";
        // Each value is escaped as JSON string content before substitution, so a quote or
        // backslash in a parameter cannot break the request body. A missing parameter becomes the
        // text null.
        query = query.replace("${startTime}", jsonText(queryParam.get("startTime")));
        query = query.replace("${endTime}", jsonText(queryParam.get("endTime")));
        query = query.replace("${resourceId}", jsonText(queryParam.get("resourceId")));
        query = query.replace("${eventSpecId}", jsonText(queryParam.get("eventSpecId")));
        query = query.replace("${size}", jsonText(queryParam.get("size")));
        log.debug("查询事件url：{}", esUrl);
        // The JSON body is sent to the es_terminal_event index's _search endpoint, and the whole
        // response is read as a string.
        String responseData = HttpClient.textBody("http://" + esUrl + "/es_terminal_event/_search?pretty").json(query).execute().asString();
        JSONObject json = JSONObject.parseObject(responseData);
        // The events are in hits.hits, and each element's _source is what convertData reads.
        JSONArray arr = json.getJSONObject("hits").getJSONArray("hits");
        List<String> keys = new ArrayList<>();
        try {
            // If from or to in params cannot be parsed, keys stays empty and the chart has no points.
            keys = getKeyList(simpleDateFormatForTime.parse(String.valueOf(queryParam.get("from"))), simpleDateFormatForTime.parse(String.valueOf(queryParam.get("to"))), String.valueOf(queryParam.get("interval")));
        } catch (ParseException e) {
            log.error("获取X轴错误", e);
        }
        // convertData writes isHandled into the _source objects of arr as it assigns events to
        // buckets.
        JSONArray convertedArr = convertData(arr, keys, chartParam.getCalField());
        ChartVo result = converterAvg(convertedArr);

        Map<String, String> root = Maps.newHashMap();
        root.put("legends", JSON.toJSONString(result.getLegends()));
        root.put("axis", JSON.toJSONString(result.getAxisData()));
        if (Objects.nonNull(result.getAxisData1())) {
            root.put("axis1", JSON.toJSONString(result.getAxisData1()));
        }
        // Without DisableCircularReferenceDetect, fastjson would write a repeated object as a
        // "$ref" reference instead of its content, which the chart could not read.
        root.put("series", JSON.toJSONString(result.getSeries(), SerializerFeature.DisableCircularReferenceDetect));

        root.put("proviceName", chartParam.getProviceName());

        String chartStr = "{ \"color\": [\"#3398DB\"], \"tooltip\": { \"trigger\": \"axis\", \"axisPointer\": { \"type\": \"shadow\" } }, \"legend\": { \"data\":${legends}, \"itemWidth\": 8, \"top\": \"bottom\", \"left\": \"center\", \"textStyle\":{ \"color\":\"#fff\", \"fontSize\":18 } }, \"toolbox\": { \"show\": true, \"feature\": { \"magicType\": {\"show\": true, \"type\": [\"line\", \"bar\"]}, \"restore\": {\"show\": true}, \"saveAsImage\": {\"show\": true} } }, \"grid\": { \"left\": \"3%\", \"right\": \"4%\", \"bottom\": \"7%\", \"containLabel\": true }, \"xAxis\": [ { \"type\": \"category\", \"data\": ${axis}, \"axisTick\": { \"alignWithLabel\": true }, \"axisLine\": { \"lineStyle\": { \"color\": \"#ccc\" } } } ], \"yAxis\": { \"type\": \"value\", \"axisLabel\": { \"show\": true, \"interval\": \"auto\", \"formatter\": \"{value}\" }, \"axisLine\": { \"lineStyle\": { \"color\": \"#ccc\" } }, \"show\": true }, \"series\": ${series} } ";
        // The placeholders are filled the same way as in completeChart, but ${axis1} is not
        // replaced here.
        chartStr = chartStr.replace("${legends}", root.get("legends"));
        chartStr = chartStr.replace("${axis}", root.get("axis"));
        return chartStr.replace("${series}", root.get("series"));
    }

    /**
     * Serializes the value as a JSON string literal and cuts off the surrounding quotes, which
     * leaves escaped content to place inside quotes. For example, a"b becomes a\"b, and null
     * becomes null.
     */
    private static String jsonText(Object value) {
        String quoted = JSON.toJSONString(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Lists bucket start times in the form yyyy-MM-dd HH:mm:ss from startTime, truncated to the
     * interval unit, up to but excluding endTime. For example, hour, 10:37:12 to 13:00:00 gives
     * 10:00:00, 11:00:00 and 12:00:00. An interval other than month, day, hour or minute returns
     * an empty list.
     */
    private List<String> getKeyList(Date startTime, Date endTime, String interval) {
        SimpleDateFormat simpleDateFormatForTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<String> keyList = new ArrayList<>();
        Calendar calendarStart = Calendar.getInstance();
        Calendar calendarEnd = Calendar.getInstance();
        // Each case truncates by formatting the start, cutting the text and parsing it again. If
        // that parse fails, the error is only logged, and calendarStart stays at the current time.
        switch (interval) {
            case "month":
                try {
                    // The first 8 characters are "yyyy-MM-", so adding "01 00:00:00" moves the
                    // start to the first instant of its month, for example 2024-05-20 → 2024-05-01
                    // 00:00:00.
                    calendarStart.setTime(simpleDateFormatForTime.parse(simpleDateFormatForTime.format(startTime).substring(0, 8) + "01 00:00:00"));
                } catch (ParseException e) {
                    log.error(e.getMessage());
                }
                calendarEnd.setTime(endTime);
                // before() makes endTime exclusive. A start already at or after endTime yields no
                // keys.
                while (calendarStart.before(calendarEnd)) {
                    keyList.add(simpleDateFormatForTime.format(calendarStart.getTime()));
                    calendarStart.add(Calendar.MONTH, 1);
                }
                break;
            case "day":
                try {
                    calendarStart.setTime(simpleDateFormatForTime.parse(simpleDateFormatForTime.format(startTime).substring(0, 11) + " 00:00:00"));
                } catch (ParseException e) {
                    log.error("ParseException", e);
                }
                calendarEnd.setTime(endTime);
                while (calendarStart.before(calendarEnd)) {
                    keyList.add(simpleDateFormatForTime.format(calendarStart.getTime()));
                    calendarStart.add(Calendar.DATE, 1);
                }
                break;
            case "hour":
                try {
                    calendarStart.setTime(simpleDateFormatForTime.parse(simpleDateFormatForTime.format(startTime).substring(0, 13) + ":00:00"));
                } catch (ParseException e) {
                    log.error(e.getMessage());
                }
                calendarEnd.setTime(endTime);
                while (calendarStart.before(calendarEnd)) {
                    keyList.add(simpleDateFormatForTime.format(calendarStart.getTime()));
                    calendarStart.add(Calendar.HOUR, 1);
                }
                break;
            case "minute":
                try {
                    // The first 16 characters are "yyyy-MM-dd HH:mm", so adding ":00" drops the
                    // seconds.
                    String str = simpleDateFormatForTime.format(startTime).substring(0, 16);
                    calendarStart.setTime(simpleDateFormatForTime.parse(str + ":00"));
                } catch (ParseException e) {
                    log.error(e.getMessage());
                }
                calendarEnd.setTime(endTime);
                while (calendarStart.before(calendarEnd)) {
                    keyList.add(simpleDateFormatForTime.format(calendarStart.getTime()));
                    calendarStart.add(Calendar.MINUTE, 1);
                }
                break;
        }
        return keyList;
    }

    // averages calField over the not yet handled events falling into each key's time bucket
    private JSONArray convertData(JSONArray arr, List<String> keys, String calField) {

        // Each key k(i) covers events whose time text is at least k(i) and below k(i+1). The last
        // key has no upper bound, and events before the first key are never counted. Every key
        // rescans all events, so the cost is keys times events. For example, keys 10:00 and 11:00
        // with values 3 at 10:15, 5 at 10:45 and 7 at 11:30 give 4 and 7.
        JSONArray result = new JSONArray();
        for (int i = 0; i < keys.size(); i++) {
            JSONObject item = new JSONObject();
            Double value = 0d;
            int count = 0;
            for (int j = 0; j < arr.size(); j++) {
                JSONObject eventObject = ((JSONObject) arr.get(j)).getJSONObject("_source");
                // A missing or false isHandled counts as not yet handled. Events already placed in
                // a bucket are skipped.
                if (eventObject.getBoolean("isHandled") == null
                || !eventObject.getBoolean("isHandled")) {
                    JSONObject dataPointValue = null;
                    try {
                        // Strips any leading and trailing double quotes before parsing, so a
                        // detailInfo stored as a quoted JSON string still parses. Events that fail
                        // to parse are skipped.
                        dataPointValue = JSONObject.parseObject(eventObject.getString("detailInfo").replaceAll("^\"*", "").replaceAll("\"*$", ""));
                    } catch (Exception ex) {
                        continue;
                    }
                    // The comparisons are plain string comparisons. They follow time order only
                    // when eventTimeStr uses the same yyyy-MM-dd HH:mm:ss layout as the keys. A
                    // value shorter than 19 characters throws here, because this line is outside
                    // the try.
                    String eventTimeStr = eventObject.getString("eventTimeStr").substring(0, 19);
                    int result1, result2;
                    // The last key gets only a lower bound, so every later event falls into it.
                    if (i == keys.size() - 1) {
                        result1 = eventTimeStr.compareTo(keys.get(i));
                        if (result1 >= 0) {
                            double field;
                            try {
                                // An event whose data object or calField is missing or unreadable
                                // is skipped and stays unhandled (a missing calField throws as it is
                                // unboxed). A later bucket may still look at it.
                                field = dataPointValue.getJSONObject("data").getDouble(calField);
                            } catch (Exception ignored) {
                                continue;
                            }
                            value += field;
                            count++;
                            eventObject.put("isHandled", true);
                        }
                    } else {
                        result1 = eventTimeStr.compareTo(keys.get(i));
                        result2 = eventTimeStr.compareTo(keys.get(i + 1));
                        // Half-open test: an event exactly at k(i+1) belongs to the next bucket,
                        // not this one.
                        if (result1 >= 0 && result2 < 0) {
                            double field;
                            try {
                                field = dataPointValue.getJSONObject("data").getDouble(calField);
                            } catch (Exception ignored) {
                                continue;
                            }
                            value += field;
                            count++;
                            eventObject.put("isHandled", true);
                        }
                    }
                }
            }
            item.put("key_as_string", keys.get(i));
            JSONObject valueObject = new JSONObject();
            // An empty bucket gives 0 and avoids dividing by zero. A non-empty bucket whose values
            // sum to exactly 0 also gives 0, which is the same as its average.
            if (count == 0 || value.compareTo(0d) == 0) {
                valueObject.put("value", 0);
            } else {
                valueObject.put("value", value / count);
            }
            // The average is stored under agg2.value, the path converterAvg reads.
            item.put("agg2", valueObject);
            result.add(item);
        }
        return result;
    }

    /**
     * Builds a single line series from convertData's output: one axis label and one value, rounded
     * to two decimals, per bucket. A null or empty array gives empty axis and data lists, but the
     * single series object is still returned.
     */
    private ChartVo converterAvg(JSONArray arr) {
        List<String> axisList = Lists.newArrayList();
        List<String> legends = Lists.newArrayList();
        legends.add("App启动的用户数");
        List<Double> valus = Lists.newArrayList();
        List<JSONObject> series = Lists.newArrayList();
        JSONObject json = new JSONObject();
        series.add(json);

        if (!Objects.isNull(arr) && arr.size() > 0) {
            arr.forEach(t -> {
                JSONObject tp = (JSONObject) t;
                if (tp.containsKey("key_as_string")) {
                    // Characters 5 to 15 of a bucket key are "MM-dd HH:mm". For example,
                    // "2024-05-20 10:00:00" becomes "05-20 10:00".
                    axisList.add(tp.getString("key_as_string").substring(5, 16));
                } else if (StringUtils.isBlank(tp.getString("key"))) {
                    axisList.add("其他");
                } else {
                    axisList.add(tp.getString("key"));
                }

                if (tp.containsKey("agg2")) {
                    Double d = tp.getJSONObject("agg2").getDouble("value");
                    if (Objects.isNull(d)) {
                        d = 0d;
                    }
                    // new BigDecimal(double) keeps the double's exact binary value, and HALF_UP
                    // then rounds to two places. For example, 4.0 / 3 becomes 1.33.
                    BigDecimal b = new BigDecimal(d);
                    d = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    valus.add(d);
                }
            });
        }
        json.put("data", valus);
        json.put("type", "line");
        // putIfAbsent keeps the data and type set above and adds only the series name.
        JSONObject obj = JSONObject.parseObject("{\"name\":\"湿度\"}");
        for (String str : obj.keySet()) {
            json.putIfAbsent(str, obj.get(str));
        }
        return ChartVo.builder().axisData(axisList).series(series).build();
    }

    /**
     * Serializes the ChartVo's legends, axis data and series, and substitutes them for ${axis},
     * ${series}, ${legends} and ${axis1} in the template. ${axis1} becomes the literal null when
     * the ChartVo has no second axis. Placeholders that a template does not contain are left
     * alone.
     */
    private String completeChart(ChartVo result, String chartTemplate) {
        Map<String, String> root = Maps.newHashMap();
        root.put("legends", JSON.toJSONString(result.getLegends()));
        root.put("axis", JSON.toJSONString(result.getAxisData()));
        if (Objects.nonNull(result.getAxisData1())) {
            root.put("axis1", JSON.toJSONString(result.getAxisData1()));
        }
        root.put("series", JSON.toJSONString(result.getSeries(), SerializerFeature.DisableCircularReferenceDetect));
        chartTemplate = chartTemplate.replace("${axis}", root.get("axis"));
        chartTemplate = chartTemplate.replace("${series}", root.get("series"));
        chartTemplate = chartTemplate.replace("${legends}", root.get("legends"));
        return chartTemplate.replace("${axis1}", root.get("axis1") == null ? "null" : root.get("axis1"));
    }


    /**
     * Turns result rows into one series of chartType, with seriesExt keys merged in. For pie, map
     * and provice charts, the data becomes name/value objects. Rows may be flat SQL maps or nested
     * agg2 or count objects, and the value lookup tries each shape in turn.
     */
    private ChartVo converter(List<Map> arr, Integer begin, Integer end, String chartType, JSONObject seriesExt) {
        List<String> axisList = Lists.newArrayList();
        List<String> legends = Lists.newArrayList();
        legends.add("App启动的用户数");
        List<Long> valus = Lists.newArrayList();
        List<JSONObject> series = Lists.newArrayList();
        JSONObject json = new JSONObject();
        series.add(json);

        arr.forEach(t -> {
            // Round-tripping through JSON gives every row the same JSONObject accessors. Fastjson
            // leaves out null map values by default, so a null key becomes absent and falls
            // through to the fallback label.
            JSONObject tp = JSONObject.parseObject(JSON.toJSONString(t));
            if (tp.containsKey("key_as_string")) {
                // begin and end are unboxed here, so a caller that passes null must only supply
                // rows without key_as_string.
                axisList.add(tp.getString("key_as_string").substring(begin,end));
            } else if (StringUtils.isBlank(tp.getString("key"))) {
                axisList.add("其他");
            } else {
                axisList.add(tp.getString("key"));
            }

            if (tp.containsKey("agg2")) {
                // getLongValue returns 0 for a missing value and truncates decimals, so an agg2
                // average of 4.7 charts as 4.
                valus.add(tp.getJSONObject("agg2").getLongValue("value"));
            } else if (tp.containsKey("count")) {
                valus.add(tp.getJSONObject("count").getLongValue("value"));
            } else {
                valus.add(tp.getLongValue("doc_count"));
            }
        });
        json.put("data", valus);
        json.put("type", chartType);
        // putIfAbsent keeps data and type already set on the series. A "type" in seriesExt never
        // overrides chartType.
        for (String str : seriesExt.keySet()) {
            json.putIfAbsent(str, seriesExt.get(str));
        }
        // Pie data pairs each axis label with the value at the same index. The two lists are the
        // same length because each row adds exactly one entry to both.
        if ("pie".equals(chartType)) {
            JSONArray pieValues = new JSONArray();
            for (int i = 0; i < axisList.size(); i++) {
                JSONObject tmp = new JSONObject();
                tmp.put("name", axisList.get(i));
                tmp.put("value", valus.get(i));
                pieValues.add(tmp);
            }
            json.put("data", pieValues);
        }
        // Builds the same name/value pairs, then converts the region codes in them to display
        // names.
        if ("map".equals(chartType) || "provice".equals(chartType)) {
            JSONArray pieValues = new JSONArray();
            for (int i = 0; i < axisList.size(); i++) {
                JSONObject tmp = new JSONObject();
                tmp.put("name", axisList.get(i));
                tmp.put("value", valus.get(i));
                pieValues.add(tmp);
            }
            json.put("data", pieValues);
            series = convertMap(series);
        }


        return ChartVo.builder().axisData(axisList).series(series).build();
    }

    // replaces region codes in the series data with their display names
    private List<JSONObject> convertMap(List<JSONObject> series) {
        List<JSONObject> returnSeries = Lists.newArrayList();
        // Reads the data array of the first series. converter always puts exactly one series in
        // the list.
        JSONArray result = series.get(0).getJSONArray("data");
        result.forEach(obj -> {
            JSONObject item = (JSONObject) obj;
            // Items whose name equals one of the listed codes get the paired display name, and all
            // other names stay as they are. The items are changed in place, so the same objects
            // also remain in the first series' data.
            if ("CM012".equals(item.getString("name"))) {
                item.put("name", "江苏");
            } else if ("CM013".equals(item.getString("name"))) {
                item.put("name", "浙江");
            } else if ("CM004".equals(item.getString("name"))) {
                item.put("name", "黑龙江");
            } else if ("CM039".equals(item.getString("name"))) {
                item.put("name", "辽宁");
            } else if ("CM052".equals(item.getString("name"))) {
                item.put("name", "吉林");
            } else if ("CM021".equals(item.getString("name"))) {
                item.put("name", "广东");
            } else if ("CM019".equals(item.getString("name"))) {
                item.put("name", "湖北");
            } else if ("CM020".equals(item.getString("name"))) {
                item.put("name", "湖南");
            } else if ("CM015".equals(item.getString("name"))) {
                item.put("name", "安徽");
            } else if ("CM014".equals(item.getString("name"))) {
                item.put("name", "福建");
            } else if ("CM018".equals(item.getString("name"))) {
                item.put("name", "河南");
            } else if ("CM024".equals(item.getString("name"))) {
                item.put("name", "重庆");
            } else if ("CM025".equals(item.getString("name"))) {
                item.put("name", "四川");
            } else if ("CM026".equals(item.getString("name"))) {
                item.put("name", "贵州");
            } else if ("CM027".equals(item.getString("name"))) {
                item.put("name", "云南");
            } else if ("CM053".equals(item.getString("name"))) {
                item.put("name", "西藏");
            } else if ("CM011".equals(item.getString("name"))) {
                item.put("name", "上海");
            } else if ("CM010".equals(item.getString("name"))) {
                item.put("name", "黑龙江");
            } else if ("CM017".equals(item.getString("name"))) {
                item.put("name", "山东");
            } else if ("CM016".equals(item.getString("name"))) {
                item.put("name", "江西");
            } else if ("CM041".equals(item.getString("name"))) {
                item.put("name", "北京");
            } else if ("CM022".equals(item.getString("name"))) {
                item.put("name", "广西");
            } else if ("CM042".equals(item.getString("name"))) {
                item.put("name", "上海");
            } else if ("2310107253".equals(item.getString("name"))) {
                item.put("name", "南京市");
            } else if ("2310106897".equals(item.getString("name"))) {
                item.put("name", "苏州市");
            } else if ("2310104376".equals(item.getString("name"))) {
                item.put("name", "无锡市");
            } else if ("2310104690".equals(item.getString("name"))) {
                item.put("name", "常州市");
            } else if ("2310112700".equals(item.getString("name"))) {
                item.put("name", "镇江市");
            } else if ("2310112869".equals(item.getString("name"))) {
                item.put("name", "宿迁市");
            } else if ("2310111564".equals(item.getString("name"))) {
                item.put("name", "连云港市");
            } else if ("2310111563".equals(item.getString("name"))) {
                item.put("name", "淮安市");
            } else if ("2310111562".equals(item.getString("name"))) {
                item.put("name", "徐州市");
            } else if ("2310111565".equals(item.getString("name"))) {
                item.put("name", "南通市");
            } else if ("2333103983".equals(item.getString("name"))) {
                item.put("name", "盐城市");
            } else if ("2322106856".equals(item.getString("name"))) {
                item.put("name", "扬州市");
            } else if ("2325103984".equals(item.getString("name"))) {
                item.put("name", "泰州市");
            }
            returnSeries.add(item);
        });
        return returnSeries;
    }
}
