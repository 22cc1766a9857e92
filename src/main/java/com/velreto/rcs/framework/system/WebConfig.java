package com.velreto.rcs.framework.system;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebConfig implements WebMvcConfigurer {

    /**
     * Serves files from disk: /photo/a/b.jpg resolves to /export/photo/a/b.jpg. The trailing slash
     * marks the location as a directory.
     */
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // 配置静态资源映射规则
        registry.addResourceHandler("/photo/**")
                .addResourceLocations("file:/export/photo/");
    }

}
