/*
 * Caches electronic tag colour configurations by number in a concurrent map, read with get and
 * filled in bulk with putAll.
 */
package com.velreto.rcs.equipment.electronic.tag.holder;

import com.velreto.rcs.domain.system.config.dto.ElTagColorConfigDto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class ElTagColorConfigHolder {

    // 电子标签颜色配置缓存  key:编号,value:对应的颜色配置
    private final Map<String, ElTagColorConfigDto>  colorConfigMap = new ConcurrentHashMap<>();

    public ElTagColorConfigDto get(String no) {
        return colorConfigMap.get(no);
    }

    /**
     * Merges rather than replaces: new keys overwrite, keys absent from the new map remain, and a
     * null key or value throws.
     */
    public void putAll(Map<String, ElTagColorConfigDto> configMap) {
        colorConfigMap.putAll(configMap);
    }

}
