/*
 * Pairs a total count with the data returned alongside it, and is built through the static sucess
 * factory.
 */
package com.ai.bss.log.common;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 分页查询结果：总数与当前数据
 */
@Getter
@AllArgsConstructor
public class ResponseResult {
    private long count;
    private Object data;

    public static ResponseResult sucess(long count, Object data) {
        return new ResponseResult(count, data);
    }
}
