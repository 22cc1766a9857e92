/*
 * Starts the Spring Boot application with components scanned under com.velreto.rcs and MyBatis
 * mappers registered from any mapper package below it. Servlet component scanning, WebSocket
 * support, async methods and scheduled tasks are also switched on.
 */
package com.velreto.rcs;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.socket.config.annotation.EnableWebSocket;

/**
 * 应用启动类.
 */
@SpringBootApplication(scanBasePackages = "com.velreto.rcs.*")
@MapperScan(basePackages = {"com.velreto.rcs.**.mapper"})
@ServletComponentScan
@EnableWebSocket
@EnableAsync
@EnableScheduling
public class RcsBootstrap {

    public static void main(String[] args) {
        // Command-line arguments go to Spring, so options such as --key=value can override
        // configuration properties.
        SpringApplication.run(RcsBootstrap.class, args);
    }
}
