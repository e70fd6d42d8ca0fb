/*
 * Exposes the log endpoints under /log: two GET queries, one POST query for link logs, and two
 * POST writes for operation and link logs. Each handler passes its bound input straight to
 * LogInfoUtil and returns its result. The controller keeps no state and adds no checks beyond
 * Spring's request binding.
 */
package com.ai.bss.log.controller;

import com.ai.bss.log.common.ResponseResult;
import com.ai.bss.log.constant.LogInfoState;
import com.ai.bss.log.entity.LinkLogParam;
import com.ai.bss.log.entity.LogInfoQueryParam;
import com.ai.bss.log.utils.LogInfoUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 日志接口
 */
@RestController
@RequestMapping("/log")
public class LogController {

    @Autowired
    private LogInfoUtil logInfoUtil;

    @GetMapping("/serversInfo")
    public ResponseResult getServersInfo(LogInfoQueryParam logInfoQueryParam) throws Exception {
        return logInfoUtil.getServersInfo(logInfoQueryParam);
    }

    @GetMapping("/operationLogs")
    public ResponseResult queryOperationLog(LogInfoQueryParam logInfoQueryParam) throws Exception {
        return logInfoUtil.queryLog(logInfoQueryParam);
    }

    /**
     * The link log query arrives as a JSON body carrying the time window, paging and filters.
     */
    @PostMapping("/linkLogs")
    public ResponseResult queryLinkLog(@RequestBody LinkLogParam linkLogParam) throws Exception {
        return logInfoUtil.queryLog(linkLogParam);
    }

    /**
     * state binds by enum constant name, so SUCCESS or FAIL; the body may be any JSON value.
     */
    @PostMapping("/operationLog")
    public void insertOperationLog(@RequestParam LogInfoState state, @RequestParam String operate,
                                   @RequestBody Object param) {
        logInfoUtil.insertLog(state, operate, param);
    }

    /**
     * The body is taken as raw text rather than parsed, so a plain message string is accepted as
     * is.
     */
    @PostMapping("/linkLog")
    public void insertLinkLog(@RequestParam String clientId, @RequestParam LogInfoState state,
                              @RequestParam String operate, @RequestBody String param) {
        logInfoUtil.insertLog(clientId, state, operate, param);
    }
}
