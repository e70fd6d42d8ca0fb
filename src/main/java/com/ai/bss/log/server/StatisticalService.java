/*
 * Defines the chart queries behind StatisticalController, one method per endpoint, each returning
 * the chart as a JSON string; two take a numeric id and two take query objects that filter the
 * data.
 */
package com.ai.bss.log.server;

import com.ai.bss.log.entity.ChartParam;
import com.ai.bss.log.entity.CountTerminalQueryParam;

/**
 * 统计图表服务，每个方法返回图表配置JSON
 */
public interface StatisticalService {

    String terminalOnline();

    String terminalCountOfProduct(CountTerminalQueryParam queryParam);

    String addedTerminalCount();

    String addedProductCount();

    String productCountInProtocol();

    String productCountOfDataFormat();

    String productCountOfAuth();

    String commandCountOfTerminal(Long id);

    String commandCountOfStatus(Long id);

    String warnLevelCount();

    String getChartVo(ChartParam chartParam);
}
