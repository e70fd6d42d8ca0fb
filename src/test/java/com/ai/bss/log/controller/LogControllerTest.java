package com.ai.bss.log.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The log tables read over SQL, through their endpoints.
 */
@SpringBootTest
@AutoConfigureMockMvc
class LogControllerTest {

    @Autowired
    MockMvc mockMvc;
    @Autowired
    JdbcTemplate jdbc;

    @Test
    void operationAndApplicationLogRowsAreReturnedWithTheirCount() throws Exception {
        jdbc.execute("truncate operation_logs, application_logs");
        jdbc.update("insert into operation_logs (STATE, OPERATOR, OPERATE, MSG_JSON) values ('success', 'admin', 'add', '{}'), ('fail', 'admin', 'del', '{}')");
        jdbc.update("insert into application_logs (SERVER, LEVEL, MESSAGE) values ('log', 'INFO', 'started')");
        mockMvc.perform(get("/log/operationLogs"))
                .andExpect(jsonPath("$.count").value(2))
                .andExpect(jsonPath("$.data[1][4]").value("del"));
        mockMvc.perform(get("/log/serversInfo"))
                .andExpect(jsonPath("$.count").value(1))
                .andExpect(jsonPath("$.data[0][4]").value("started"));
    }
}
