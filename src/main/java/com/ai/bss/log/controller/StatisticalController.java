/*
 * Exposes the chart endpoints under /statistical; every handler passes its input to the matching
 * StatisticalService method and returns the chart JSON string it gets back unchanged. Because
 * produces is application/json, these strings go out with a JSON content type rather than plain
 * text. Most endpoints take no input: the product terminal count and the event chart read a JSON
 * body, and the two command counts take a required id request parameter.
 */
package com.ai.bss.log.controller;

import com.ai.bss.log.entity.ChartParam;
import com.ai.bss.log.entity.CountTerminalQueryParam;
import com.ai.bss.log.server.StatisticalService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 统计图表接口
 */
@RestController
@RequestMapping(value = "/statistical", produces = MediaType.APPLICATION_JSON_VALUE)
public class StatisticalController {

    @Autowired
    private StatisticalService statisticalService;

    @GetMapping("/terminalOnline")
    public String terminalOnline() {
        return statisticalService.terminalOnline();
    }

    /**
     * The body binds to specName, startTime and endTime; any of them may be left out, and an empty
     * object {} is accepted.
     */
    @PostMapping("/terminalCountOfProduct")
    public String terminalCountOfProduct(@RequestBody CountTerminalQueryParam queryParam) {
        return statisticalService.terminalCountOfProduct(queryParam);
    }

    @GetMapping("/addedTerminalCount")
    public String addedTerminalCount() {
        return statisticalService.addedTerminalCount();
    }

    @GetMapping("/addedProductCount")
    public String addedProductCount() {
        return statisticalService.addedProductCount();
    }

    @GetMapping("/productCountInProtocol")
    public String productCountInProtocol() {
        return statisticalService.productCountInProtocol();
    }

    @GetMapping("/productCountOfDataFormat")
    public String productCountOfDataFormat() {
        return statisticalService.productCountOfDataFormat();
    }

    @GetMapping("/productCountOfAuth")
    public String productCountOfAuth() {
        return statisticalService.productCountOfAuth();
    }

    /**
     * id is required; a missing or non-numeric value fails binding before the service is called.
     */
    @GetMapping("/commandCountOfTerminal")
    public String commandCountOfTerminal(@RequestParam Long id) {
        return statisticalService.commandCountOfTerminal(id);
    }

    /**
     * Callers reach this handler through /commendCountOfStatus, the path exactly as mapped here.
     */
    @GetMapping("/commendCountOfStatus")
    public String commandCountOfStatus(@RequestParam Long id) {
        return statisticalService.commandCountOfStatus(id);
    }

    @GetMapping("/warnLevelCount")
    public String warnLevelCount() {
        return statisticalService.warnLevelCount();
    }

    /**
     * The body carries the time range, an interval and the resource and event spec ids inside
     * params, plus calField, the data field averaged per interval.
     */
    @PostMapping("/getChartVo")
    public String getChartVo(@RequestBody ChartParam chartParam) {
        return statisticalService.getChartVo(chartParam);
    }
}
