/*
 * Stand-in for Elasticsearch, which cannot be had here; it is not Elasticsearch. It keeps documents
 * in memory and answers the calls this service makes: index a JSON document by POST or PUT to
 * /{index} or /{index}/_doc[/{id}], and search by POST or GET to /{index}[/_doc]/_search with a
 * bool.must of match, term and range, from, size and sort. Needs fastjson on the class path.
 *
 * Start: java -cp <fastjson jar> stubs/elasticsearch/ElasticsearchStub.java [port, default 9200]
 */
package elasticsearch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ElasticsearchStub {

    private final Map<String, List<JSONObject>> indices = new HashMap<>();
    private final HttpServer server;

    public ElasticsearchStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new ElasticsearchStub(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = exchange.getRequestMethod();
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = body.isBlank() ? new JSONObject() : JSON.parseObject(body, Feature.OrderedField);
            // A bare /_search is taken as a search of an index named _search and finds nothing,
            // whereas Elasticsearch searches every index.
            if ("_search".equals(path[path.length - 1]) && path.length <= 3) {
                answer = search(path[0], request);
            } else if (("POST".equals(method) || "PUT".equals(method)) && !path[0].isEmpty()
                    && (path.length == 1 || "_doc".equals(path[1]) && path.length <= 3)) {
                String id = path.length == 3 ? path[2] : UUID.randomUUID().toString();
                List<JSONObject> documents = indices.computeIfAbsent(path[0], k -> new ArrayList<>());
                documents.removeIf(hit -> id.equals(hit.getString("_id")));
                JSONObject hit = new JSONObject();
                hit.put("_index", path[0]);
                hit.put("_id", id);
                hit.put("_source", request);
                // The document is searchable at once; in Elasticsearch new documents show up in
                // searches only after a refresh.
                documents.add(hit);
                answer.put("_index", path[0]);
                answer.put("_id", id);
                // The answer is always created with 201, even when a document with the same id was
                // just replaced, where Elasticsearch answers updated with 200.
                answer.put("result", "created");
                status = 201;
            } else {
                status = 404;
                answer.put("error", "no such call: " + method + " " + exchange.getRequestURI());
            }
        } catch (RuntimeException e) {
            status = 400;
            answer.put("error", e.toString());
        }
        byte[] bytes = JSON.toJSONString(answer, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject search(String index, JSONObject request) {
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject hit : indices.getOrDefault(index, Collections.emptyList())) {
            if (request.get("query") == null || matches(hit.getJSONObject("_source"), request.getJSONObject("query"))) {
                hits.add(hit);
            }
        }
        Object sort = request.get("sort");
        Comparator<JSONObject> order = (a, b) -> 0;
        for (Object key : sort instanceof JSONArray ? (JSONArray) sort : sort == null ? Collections.emptyList() : Collections.singletonList(sort)) {
            for (Map.Entry<String, Object> field : ((JSONObject) key).entrySet()) {
                Object direction = field.getValue() instanceof JSONObject ? ((JSONObject) field.getValue()).get("order") : field.getValue();
                Comparator<Object> values = Comparator.nullsLast("desc".equals(direction)
                        ? (Comparator<Object>) (a, b) -> compare(b, a) : ElasticsearchStub::compare);
                order = order.thenComparing(hit -> hit.getJSONObject("_source").get(field.getKey()), values);
            }
        }
        hits.sort(order);
        int from = request.getIntValue("from");
        int size = request.containsKey("size") ? request.getIntValue("size") : 10;
        JSONObject total = new JSONObject();
        // The count is always exact with relation eq, while Elasticsearch by default stops
        // counting at 10,000 and reports gte.
        total.put("value", hits.size());
        total.put("relation", "eq");
        JSONObject result = new JSONObject();
        result.put("total", total);
        result.put("hits", hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size())));
        JSONObject answer = new JSONObject();
        // Only hits.total and hits.hits are returned, without the took, _shards and _score fields
        // Elasticsearch adds.
        answer.put("hits", result);
        return answer;
    }

    private static boolean matches(JSONObject source, JSONObject query) {
        for (Map.Entry<String, Object> clause : query.entrySet()) {
            JSONObject body = (JSONObject) clause.getValue();
            switch (clause.getKey()) {
                case "bool":
                    // Only must is read; filter, should and must_not are ignored, whereas
                    // Elasticsearch applies them.
                    Object must = body.get("must");
                    for (Object part : must instanceof JSONArray ? (JSONArray) must : must == null ? Collections.emptyList() : Collections.singletonList(must)) {
                        if (!matches(source, (JSONObject) part)) {
                            return false;
                        }
                    }
                    break;
                case "match":
                case "term":
                    for (Map.Entry<String, Object> field : body.entrySet()) {
                        Object value = field.getValue() instanceof JSONObject
                                ? ((JSONObject) field.getValue()).getOrDefault("value", ((JSONObject) field.getValue()).get("query")) : field.getValue();
                        // match compares whole string forms exactly, case included, unlike
                        // Elasticsearch, which analyses the text into terms.
                        if (!String.valueOf(value).equals(String.valueOf(source.get(field.getKey())))) {
                            return false;
                        }
                    }
                    break;
                case "range":
                    for (Map.Entry<String, Object> field : body.entrySet()) {
                        if (!inRange(source.get(field.getKey()), (JSONObject) field.getValue())) {
                            return false;
                        }
                    }
                    break;
                case "match_all":
                    break;
                default:
                    throw new IllegalArgumentException("unsupported query: " + clause.getKey());
            }
        }
        return true;
    }

    // bounds are read in the order given, as Elasticsearch does: a later include_lower or include_upper overrides gte, gt, lte or lt
    private static boolean inRange(Object value, JSONObject bounds) {
        if (value == null) {
            return false;
        }
        Object lower = null;
        Object upper = null;
        boolean includeLower = true;
        boolean includeUpper = true;
        for (Map.Entry<String, Object> bound : bounds.entrySet()) {
            switch (bound.getKey()) {
                case "gte":
                case "gt":
                    lower = bound.getValue();
                    includeLower = "gte".equals(bound.getKey());
                    break;
                case "lte":
                case "lt":
                    upper = bound.getValue();
                    includeUpper = "lte".equals(bound.getKey());
                    break;
                case "include_lower":
                    includeLower = Boolean.TRUE.equals(bound.getValue());
                    break;
                case "include_upper":
                    includeUpper = Boolean.TRUE.equals(bound.getValue());
                    break;
                default:
                    break;
            }
        }
        if (lower != null && (includeLower ? compare(value, lower) < 0 : compare(value, lower) <= 0)) {
            return false;
        }
        return upper == null || (includeUpper ? compare(value, upper) <= 0 : compare(value, upper) < 0);
    }

    // as instants when both are ISO-8601, as numbers when both are numeric, else as text
    private static int compare(Object a, Object b) {
        String x = String.valueOf(a);
        String y = String.valueOf(b);
        try {
            return Instant.parse(x).compareTo(Instant.parse(y));
        } catch (DateTimeParseException e) {
            try {
                return new BigDecimal(x).compareTo(new BigDecimal(y));
            } catch (NumberFormatException ex) {
                return x.compareTo(y);
            }
        }
    }
}
