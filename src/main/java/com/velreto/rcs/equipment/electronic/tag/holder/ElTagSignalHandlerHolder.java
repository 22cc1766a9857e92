/*
 * Keeps one signal handler per tag number in a concurrent map; handlers are added with register,
 * looked up or tested by number, listed as a group, or all dropped with clear.
 */
package com.velreto.rcs.equipment.electronic.tag.holder;

import com.velreto.rcs.equipment.electronic.tag.ElTagSignalHandler;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class ElTagSignalHandlerHolder {

    // 电子标签信号处理接口
    private final Map<String, ElTagSignalHandler> tagSignalServiceMap = new ConcurrentHashMap<>();

    public ElTagSignalHandler get(String no) {
        return tagSignalServiceMap.get(no);
    }

    /**
     * A second handler for the same number replaces the first.
     */
    public void register(String no, ElTagSignalHandler handler) {
        tagSignalServiceMap.put(no, handler);
    }

    /**
     * Returns the map's live values view, so later register or clear calls show through it.
     */
    public Collection<ElTagSignalHandler> allHandlers() {
        return tagSignalServiceMap.values();
    }

    public void clear() {
        tagSignalServiceMap.clear();
    }

    public boolean contains(String no) {
        return tagSignalServiceMap.containsKey(no);
    }
}
