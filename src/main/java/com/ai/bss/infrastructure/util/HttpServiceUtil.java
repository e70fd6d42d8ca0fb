/*
 * Sends a map as a JSON POST body with the given headers and charset and returns the response body
 * as text; each call creates its own default HTTP client and closes it when the call ends.
 */
package com.ai.bss.infrastructure.util;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP调用工具类
 */
public final class HttpServiceUtil {

    private HttpServiceUtil() {
    }

    /**
     * 以JSON文档POST参数
     *
     * @return 响应内容
     */
    public static String sendPost(String url, Map params, Charset charset, Map<String, String> headers) throws IOException {
        HttpPost httpPost = new HttpPost(url);
        // headers must not be null, since forEach is called on it; an empty map adds no headers.
        headers.forEach(httpPost::addHeader);
        httpPost.setEntity(new StringEntity(JSON.toJSONString(params), ContentType.create("application/json", charset)));
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            // The handler reads the body inside execute, before try-with-resources closes the
            // client.
            return httpClient.execute(httpPost, response -> EntityUtils.toString(response.getEntity(), charset));
        }
    }
}
