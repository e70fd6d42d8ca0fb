/*
 * Starts the Spring Boot application and provides an InfluxDB client built from the influxdb.url,
 * token, org and bucket properties, plus a write API made from that client for other beans to
 * inject.
 */
package com.ai.bss.log;

import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.client.WriteApi;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class LogApplication {

    public static void main(String[] args) {
        SpringApplication.run(LogApplication.class, args);
    }

    @Bean
    public InfluxDBClient influxDBClient(@Value("${influxdb.url}") String url, @Value("${influxdb.token}") String token,
                                         @Value("${influxdb.org}") String org, @Value("${influxdb.bucket}") String bucket) {
        // The bucket and org given here become the client's defaults, so writes that name no
        // bucket go there.
        return InfluxDBClientFactory.create(url, token.toCharArray(), org, bucket);
    }

    @Bean
    public WriteApi writeApi(InfluxDBClient influxDBClient) {
        // makeWriteApi gives a batching writer that sends points in the background, so a written
        // point is not visible to queries right away.
        return influxDBClient.makeWriteApi();
    }
}
