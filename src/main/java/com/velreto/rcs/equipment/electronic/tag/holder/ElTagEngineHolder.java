/*
 * Holds ElTagEngine instances by number in a ConcurrentHashMap inside a Spring singleton; callers
 * register engines, then look them up, test for them or iterate all of them.
 */
package com.velreto.rcs.equipment.electronic.tag.holder;

import com.velreto.rcs.equipment.electronic.tag.ElTagEngine;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Desp 电子标签灯引擎容器类
 **/
@Component
public class ElTagEngineHolder {
    private static final Logger log = LoggerFactory.getLogger(ElTagEngineHolder.class);

    private final Map<String, ElTagEngine> engineMap = new ConcurrentHashMap<>();

    /**
     * An unknown number logs an error and returns null, so callers must check the result.
     */
    public ElTagEngine get(String no) {
        ElTagEngine elTagEngine = engineMap.get(no);
        if (null == elTagEngine) {
            log.error("未找到电子标签控制器：{}", no);
        }
        return elTagEngine;
    }

    public void register(String no, ElTagEngine engine) {
        // A repeated number replaces the earlier engine.
        engineMap.put(no, engine);
    }

    public Collection<ElTagEngine> allEngines() {
        return engineMap.values();
    }

    public void clear() {
        engineMap.clear();
    }

    public boolean contains(String no) {
        return engineMap.containsKey(no);
    }
}
