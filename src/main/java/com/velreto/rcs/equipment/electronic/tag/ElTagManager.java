/*
 * Builds the electronic tag runtime. It loads the tag and tag-color configuration through
 * SystemConfigService and fills the color holder. For each configured controller it caches
 * chute-to-tag and chute-group-to-tag lookups, plus shared lookups from chute to controller, and
 * registers one ElTagEngine under the controller number. After the loop it starts the engines, and
 * getEngine later finds them by that same number.
 */
package com.velreto.rcs.equipment.electronic.tag;

import com.fasterxml.jackson.core.type.TypeReference;
import com.velreto.rcs.domain.system.config.dto.ElTagColorConfigDto;
import com.velreto.rcs.domain.system.config.dto.ElTagConfigDto;
import com.velreto.rcs.domain.system.config.service.SystemConfigService;
import com.velreto.rcs.equipment.electronic.tag.holder.ElTagColorConfigHolder;
import com.velreto.rcs.equipment.electronic.tag.holder.ElTagEngineHolder;
import com.velreto.rcs.equipment.electronic.tag.holder.ElTagSignalHandlerHolder;
import com.velreto.rcs.framework.cache.SystemCacheService;
import com.velreto.rcs.framework.message.EventDispatcher;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ElTagManager {

    private static final Logger log = LoggerFactory.getLogger(ElTagManager.class);

    @Resource
    private SystemConfigService systemConfigService;

    @Resource
    private ElTagEngineHolder elTagEngineHolder;

    @Resource
    private ElTagSignalHandlerHolder elTagSignalServiceHolder;

    @Resource
    private ElTagColorConfigHolder elTagColorConfigHolder;

    @Resource
    private EltTagListener eltTagListener;

    @Resource
    private EventDispatcher eventDispatcher;

    @Resource
    private SystemCacheService systemCacheService;

    /**
     * Must run before getEngine or the cache keys below are relied on, since they are filled here.
     */
    public void init() {
        log.info("ElTagManager 初始化开始");
        ElTagConfigDto elTagConfigDto = systemConfigService.getConfig("el_tag", new TypeReference<ElTagConfigDto>() {
        });
        Map<String, ElTagColorConfigDto> elTagColorConfigMap = systemConfigService.getConfig("el_tag_color", new TypeReference<Map<String, ElTagColorConfigDto>>() {
        });
        elTagColorConfigHolder.putAll(elTagColorConfigMap);
        if (!elTagConfigDto.getElTagControllers().isEmpty()) {
            // These two maps span all controllers, so a chute or chute group listed under several
            // controllers ends up mapped to the last such controller in list order.
            Map<String, String> chuteNoElTagEngineNoMap = new HashMap<>();
            Map<String, String> chuteGroupNoElTagEngineNoMap = new HashMap<>();
            for (ElTagController elTagController : elTagConfigDto.getElTagControllers()) {
                // 每个控制器单独的格口->标签映射
                Map<String, String> chuteNoElTagNoMap = new HashMap<>();
                Map<String, String> chuteGroupNoElTagNoMap = new HashMap<>();
                // Config maps are keyed by tag number with the chute as value, so they are
                // inverted here. For example, controller E1 with action A {T01: S05} yields S05 ->
                // T01 in its own map and S05 -> E1 in the shared map. Action B entries are added
                // after A, so a chute listed in both keeps B's tag.
                for (Map.Entry<String, String> entry : elTagController.getActionAChuteMap().entrySet()) {
                    chuteNoElTagNoMap.put(entry.getValue(), entry.getKey());
                    chuteNoElTagEngineNoMap.put(entry.getValue(), elTagController.getNo());
                }
                for (Map.Entry<String, String> entry : elTagController.getActionBChuteMap().entrySet()) {
                    chuteNoElTagNoMap.put(entry.getValue(), entry.getKey());
                    chuteNoElTagEngineNoMap.put(entry.getValue(), elTagController.getNo());
                }
                for (Map.Entry<String, String> entry : elTagController.getTagChuteGroupMap().entrySet()) {
                    chuteGroupNoElTagNoMap.put(entry.getValue(), entry.getKey());
                    chuteGroupNoElTagEngineNoMap.put(entry.getValue(), elTagController.getNo());
                }
                // Per-controller maps get keys ending in the controller number. The two shared
                // maps go under fixed keys and are put again on every pass with the entries
                // gathered so far.
                systemCacheService.putMap("slot_no_el_tag_no_" + elTagController.getNo(), chuteNoElTagNoMap);
                systemCacheService.putMap("chute_group_no_el_tag_no_" + elTagController.getNo(), chuteGroupNoElTagNoMap);
                systemCacheService.putMap("slot_no_el_tag_engine_no", chuteNoElTagEngineNoMap);
                systemCacheService.putMap("chute_group_no_el_tag_engine_no", chuteGroupNoElTagEngineNoMap);
                // Registered under the controller number, the same key getEngine looks up.
                elTagEngineHolder.register(elTagController.getNo(), new ElTagEngine(elTagController, elTagSignalServiceHolder, eltTagListener, eventDispatcher));
            }
        }

        // Engines start only after every controller is registered. With no controllers configured,
        // nothing is registered here, but this still runs whatever the holder returns.
        elTagEngineHolder.allEngines().forEach(ElTagEngine::run);
    }


    public TagEngine getEngine(String no) {
        return elTagEngineHolder.get(no);
    }
}
