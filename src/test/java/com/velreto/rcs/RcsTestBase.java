package com.velreto.rcs;

import static org.junit.jupiter.api.Assertions.fail;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.domain.chute.entity.ChuteEntity;
import com.velreto.rcs.domain.chute.service.ChuteService;

import java.util.function.BooleanSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import standin.CarouselPlcStandIn;
import standin.S7PlcStandIn;
import standin.TagControllerStandIn;
import standin.UpstreamStandIn;

/**
 * Base of the tests that run the whole program: the stand-ins the program needs at start-up are started
 * once per JVM before the Spring context, then the program starts as it does in production. Holds the
 * steps the tests share: JSON calls to the program, DB access and waiting for an asynchronous outcome.
 */
@SpringBootTest(classes = RcsBootstrap.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class RcsTestBase {

    protected static final UpstreamStandIn UPSTREAM = new UpstreamStandIn(18080);

    protected static final TagControllerStandIn TAGS;

    protected static final S7PlcStandIn S7 = S7PlcStandIn.shared(102);

    protected static final CarouselPlcStandIn PLC = CarouselPlcStandIn.shared();

    static {
        UPSTREAM.start();
        try {
            TAGS = TagControllerStandIn.shared(19100);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @LocalServerPort
    protected int port;
    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    protected ChuteService chuteService;

    protected JsonNode call(HttpMethod method, String path, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.exchange(path, method, new HttpEntity<>(json, headers), JsonNode.class).getBody();
    }

    protected JsonNode post(String path, String json) {
        return call(HttpMethod.POST, path, json);
    }

    protected ChuteEntity chute(String no) {
        return chuteService.getOne(new QueryWrapper<ChuteEntity>().lambda().eq(ChuteEntity::getNo, no));
    }

    /** Waits up to 15 s for the condition (the program moves on asynchronously). */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }
}
