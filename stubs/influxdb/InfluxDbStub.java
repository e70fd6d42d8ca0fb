/*
 * Stand-in for InfluxDB 2, which cannot be had here (Debian's influxdb 1.6 has neither Flux nor the
 * v2 API); it is not InfluxDB. It keeps points in memory and answers the calls this service makes:
 * POST /api/v2/write with line protocol, and POST /api/v2/query with the Flux that LogInfoUtil
 * builds (from, range, filter on a column by == or =~ regexp.compile, group(), count(), limit),
 * answered as annotated CSV. Needs fastjson on the class path.
 *
 * Start: java -cp <fastjson jar> stubs/influxdb/InfluxDbStub.java [port, default 8086]
 */
package influxdb;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InfluxDbStub {

    private static final String STRING = "\"((?:[^\"\\\\]|\\\\.)*)\"";
    private static final Pattern IMPORT = Pattern.compile("import\\s+" + STRING);
    private static final Pattern FROM = Pattern.compile("from\\(bucket:\\s*" + STRING + "\\)");
    private static final Pattern RANGE = Pattern.compile("\\|>\\s*range\\(start:\\s*([^,\\s)]+)\\s*,\\s*stop:\\s*([^,\\s)]+)\\s*\\)");
    private static final Pattern FILTER = Pattern.compile("\\|>\\s*filter\\(fn:\\s*\\(r\\)\\s*=>\\s*r\\[" + STRING
            + "\\]\\s*(==|=~)\\s*(?:regexp\\.compile\\(v:\\s*" + STRING + "\\)|" + STRING + ")\\s*\\)");
    private static final Pattern GROUP = Pattern.compile("\\|>\\s*group\\(\\)");
    private static final Pattern COUNT = Pattern.compile("\\|>\\s*count\\(\\)");
    private static final Pattern LIMIT = Pattern.compile("\\|>\\s*limit\\(n:\\s*(\\d+)\\s*(?:,\\s*offset:\\s*(\\d+))?\\s*\\)");
    private static final List<String> FIRST_COLUMNS = Arrays.asList("_start", "_stop", "_time", "_value", "_field", "_measurement");

    /** rows by bucket, a row a field of a point: _measurement, the tags, _field, _value and _time */
    private final Map<String, List<Map<String, Object>>> buckets = new HashMap<>();
    private final HttpServer server;

    public InfluxDbStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // Only paths under /api/v2/ are served, so /health and /ping, which InfluxDB 2 answers,
        // get a 404 here.
        server.createContext("/api/v2/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new InfluxDbStub(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            parameters.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer = "";
        try {
            // No Authorization token or org is checked here, unlike InfluxDB 2, which rejects a
            // request without a valid token.
            if ("/api/v2/write".equals(path)) {
                // A write without a bucket parameter is stored under a null bucket instead of
                // being rejected as InfluxDB 2 does.
                List<Map<String, Object>> rows = buckets.computeIfAbsent(parameters.get("bucket"), k -> new ArrayList<>());
                // Rows are appended, so writing the same series, field and timestamp twice keeps
                // both, where InfluxDB keeps only the last value.
                rows.addAll(new LineReader(body, parameters.getOrDefault("precision", "ns")).rows());
                status = 204;
            } else if ("/api/v2/query".equals(path)) {
                // Only a JSON body with a query field is read; InfluxDB 2 also takes raw Flux sent
                // as application/vnd.flux.
                answer = csv(query(JSON.parseObject(body).getString("query")));
                exchange.getResponseHeaders().add("Content-Type", "text/csv; charset=utf-8");
            } else {
                status = 404;
                answer = "{\"code\":\"not found\",\"message\":\"no such call: " + path + "\"}";
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = JSON.toJSONString(Map.of("code", "invalid", "message", String.valueOf(e.getMessage())));
            exchange.getResponseHeaders().add("Content-Type", "application/json");
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A table of the stream: its group key columns and its rows. */
    private static final class Table {
        final List<String> key;
        final List<Map<String, Object>> rows = new ArrayList<>();

        Table(List<String> key) {
            this.key = key;
        }
    }

    private List<Table> query(String flux) {
        List<Table> tables = null;
        String bucket = null;
        int at = 0;
        while (!flux.substring(at).isBlank()) {
            at += flux.substring(at).length() - flux.substring(at).stripLeading().length();
            Matcher m;
            if ((m = match(IMPORT, flux, at)) != null) {
                at = m.end();
            } else if ((m = match(FROM, flux, at)) != null) {
                bucket = unescape(m.group(1));
                at = m.end();
            } else if ((m = match(RANGE, flux, at)) != null && bucket != null) {
                // start and stop must both be absolute RFC 3339 instants here, whereas Flux also
                // takes relative durations such as -1h and lets stop default to now().
                Instant start = Instant.parse(m.group(1));
                Instant stop = Instant.parse(m.group(2));
                Map<String, Table> series = new TreeMap<>();
                // A bucket that does not exist gives empty results here, while InfluxDB 2 answers
                // with an error.
                for (Map<String, Object> stored : buckets.getOrDefault(bucket, Collections.emptyList())) {
                    Instant time = (Instant) stored.get("_time");
                    if (!time.isBefore(start) && time.isBefore(stop)) {
                        Map<String, Object> row = new LinkedHashMap<>(stored);
                        row.put("_start", start);
                        row.put("_stop", stop);
                        List<String> key = new ArrayList<>(new TreeSet<>(row.keySet()));
                        key.removeAll(Arrays.asList("_time", "_value"));
                        StringBuilder name = new StringBuilder();
                        key.forEach(column -> name.append(column).append('=').append(row.get(column)).append(','));
                        series.computeIfAbsent(name.toString(), k -> new Table(key)).rows.add(row);
                    }
                }
                series.values().forEach(table -> table.rows.sort((a, b) -> ((Instant) a.get("_time")).compareTo((Instant) b.get("_time"))));
                tables = new ArrayList<>(series.values());
                at = m.end();
            } else if ((m = match(FILTER, flux, at)) != null && tables != null) {
                String column = unescape(m.group(1));
                boolean regex = "=~".equals(m.group(2));
                String value = unescape(regex ? m.group(3) : m.group(4));
                Pattern pattern = regex ? Pattern.compile(value) : null;
                for (Table table : tables) {
                    table.rows.removeIf(row -> row.get(column) == null
                            || (regex ? !pattern.matcher(String.valueOf(row.get(column))).find() : !value.equals(row.get(column))));
                }
                tables.removeIf(table -> table.rows.isEmpty());
                at = m.end();
            } else if ((m = match(GROUP, flux, at)) != null && tables != null) {
                Table merged = new Table(Collections.emptyList());
                tables.forEach(table -> merged.rows.addAll(table.rows));
                tables = merged.rows.isEmpty() ? new ArrayList<>() : new ArrayList<>(List.of(merged));
                at = m.end();
            } else if ((m = match(COUNT, flux, at)) != null && tables != null) {
                List<Table> counted = new ArrayList<>();
                for (Table table : tables) {
                    Table count = new Table(table.key);
                    Map<String, Object> row = new LinkedHashMap<>();
                    table.key.forEach(column -> row.put(column, table.rows.get(0).get(column)));
                    row.put("_value", (long) table.rows.size());
                    count.rows.add(row);
                    counted.add(count);
                }
                tables = counted;
                at = m.end();
            } else if ((m = match(LIMIT, flux, at)) != null && tables != null) {
                int n = Integer.parseInt(m.group(1));
                int offset = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
                for (Table table : tables) {
                    List<Map<String, Object>> page = new ArrayList<>(table.rows.subList(Math.min(offset, table.rows.size()),
                            Math.min(offset + n, table.rows.size())));
                    table.rows.clear();
                    table.rows.addAll(page);
                }
                tables.removeIf(table -> table.rows.isEmpty());
                at = m.end();
            } else {
                throw new IllegalArgumentException("unsupported Flux at: " + flux.substring(at));
            }
        }
        if (tables == null) {
            throw new IllegalArgumentException("a query needs from(bucket) and range()");
        }
        return tables;
    }

    private static Matcher match(Pattern pattern, String text, int at) {
        Matcher matcher = pattern.matcher(text).region(at, text.length());
        return matcher.lookingAt() ? matcher : null;
    }

    // a Flux string literal's escapes: \\ \" \$ \n \t \r
    private static String unescape(String literal) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            if (c == '\\' && i + 1 < literal.length()) {
                c = literal.charAt(++i);
                c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c;
            }
            text.append(c);
        }
        return text.toString();
    }

    private static String csv(List<Table> tables) {
        StringBuilder out = new StringBuilder();
        for (int index = 0; index < tables.size(); index++) {
            Table table = tables.get(index);
            List<String> columns = new ArrayList<>();
            FIRST_COLUMNS.stream().filter(column -> table.rows.get(0).containsKey(column)).forEach(columns::add);
            TreeSet<String> others = new TreeSet<>();
            table.rows.forEach(row -> others.addAll(row.keySet()));
            others.removeAll(columns);
            columns.addAll(others);
            StringBuilder types = new StringBuilder("#datatype,string,long");
            StringBuilder group = new StringBuilder("#group,false,false");
            StringBuilder defaults = new StringBuilder("#default,_result,");
            StringBuilder header = new StringBuilder(",result,table");
            for (String column : columns) {
                Object sample = table.rows.stream().map(row -> row.get(column)).filter(v -> v != null).findFirst().orElse("");
                types.append(',').append(sample instanceof Instant ? "dateTime:RFC3339" : sample instanceof Long ? "long"
                        : sample instanceof Double ? "double" : sample instanceof Boolean ? "boolean" : "string");
                group.append(',').append(table.key.contains(column));
                defaults.append(',');
                header.append(',').append(cell(column));
            }
            out.append(types).append("\r\n").append(group).append("\r\n").append(defaults).append("\r\n").append(header).append("\r\n");
            for (Map<String, Object> row : table.rows) {
                out.append(",,").append(index);
                columns.forEach(column -> out.append(',').append(row.get(column) == null ? "" : cell(String.valueOf(row.get(column)))));
                out.append("\r\n");
            }
            out.append("\r\n");
        }
        return out.toString();
    }

    private static String cell(String value) {
        return value.matches("[^,\"\r\n]*") ? value : "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /** Reads line protocol: measurement[,tag=value...] field=value[,field=value...] [timestamp] */
    private static final class LineReader {
        private final String text;
        private final String precision;
        private int at;

        LineReader(String text, String precision) {
            this.text = text;
            this.precision = precision;
        }

        List<Map<String, Object>> rows() {
            List<Map<String, Object>> rows = new ArrayList<>();
            while (at < text.length()) {
                if (text.charAt(at) == '\n' || text.charAt(at) == '\r') {
                    at++;
                    continue;
                }
                Map<String, Object> tags = new LinkedHashMap<>();
                tags.put("_measurement", until(", "));
                while (text.charAt(at) == ',') {
                    at++;
                    String key = until("=");
                    at++;
                    tags.put(key, until(", "));
                }
                at++;
                Map<String, Object> fields = new LinkedHashMap<>();
                do {
                    if (text.charAt(at) == ',') {
                        at++;
                    }
                    String key = until("=");
                    at++;
                    fields.put(key, value());
                } while (at < text.length() && text.charAt(at) == ',');
                Instant time = Instant.now();
                if (at < text.length() && text.charAt(at) == ' ') {
                    at++;
                    time = time(Long.parseLong(until("\n").trim()));
                }
                for (Map.Entry<String, Object> field : fields.entrySet()) {
                    Map<String, Object> row = new LinkedHashMap<>(tags);
                    row.put("_field", field.getKey());
                    row.put("_value", field.getValue());
                    row.put("_time", time);
                    rows.add(row);
                }
            }
            return rows;
        }

        // reads up to an unescaped stop character, dropping the backslash of an escape
        private String until(String stops) {
            StringBuilder value = new StringBuilder();
            while (at < text.length() && stops.indexOf(text.charAt(at)) < 0 && text.charAt(at) != '\n') {
                if (text.charAt(at) == '\\' && at + 1 < text.length()) {
                    at++;
                }
                value.append(text.charAt(at++));
            }
            return value.toString();
        }

        private Object value() {
            if (text.charAt(at) == '"') {
                StringBuilder value = new StringBuilder();
                at++;
                while (text.charAt(at) != '"') {
                    if (text.charAt(at) == '\\' && (text.charAt(at + 1) == '"' || text.charAt(at + 1) == '\\')) {
                        at++;
                    }
                    value.append(text.charAt(at++));
                }
                at++;
                return value.toString();
            }
            String value = until(", ");
            if (value.endsWith("i") || value.endsWith("u")) {
                // A u suffix is read as a signed long and later typed long in the CSV, where
                // InfluxDB stores and reports unsignedLong.
                return Long.parseLong(value.substring(0, value.length() - 1));
            }
            if (value.matches("t|T|true|True|TRUE|f|F|false|False|FALSE")) {
                return value.toLowerCase().startsWith("t");
            }
            return Double.parseDouble(value);
        }

        private Instant time(long value) {
            switch (precision) {
                case "s":
                    return Instant.ofEpochSecond(value);
                case "ms":
                    return Instant.ofEpochMilli(value);
                case "us":
                    return Instant.ofEpochSecond(Math.floorDiv(value, 1_000_000L), Math.floorMod(value, 1_000_000L) * 1000);
                // Any precision other than s, ms and us is read as nanoseconds, while InfluxDB 2
                // rejects an unknown precision.
                default:
                    return Instant.ofEpochSecond(Math.floorDiv(value, 1_000_000_000L), Math.floorMod(value, 1_000_000_000L));
            }
        }
    }
}
