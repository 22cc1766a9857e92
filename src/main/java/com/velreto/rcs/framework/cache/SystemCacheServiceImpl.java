/*
 * Keeps a Redis-like key store in memory: each key holds a text value, a hash, a set, a list or a
 * fixed-size queue, and an optional deadline sits in a second map. Every public read path goes
 * through read, which deletes a key whose deadline has passed, so expiry only happens when a key
 * is touched. Collection writers get their collection from container, which creates it on first
 * use and then returns the same instance. Values enter through toText and leave through fromText.
 * Reading a key with a method for another kind yields null or an empty result.
 */
package com.velreto.rcs.framework.cache;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velreto.rcs.framework.exception.RcsException;
import com.velreto.rcs.framework.util.SynchronizedCircularFifoQueue;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * 进程内缓存：与 Redis 相同的语义，值一律以文本保存（字符串原样，其它对象存为 JSON），
 * 读取时再转换为调用方要求的类型，所以按一个类写入的值可以按字段相同的另一个类读出。
 */
@Service
public class SystemCacheServiceImpl implements SystemCacheService {

    /**
     * Turning off FAIL_ON_UNKNOWN_PROPERTIES lets JSON written from one class be read into a class
     * that lacks some of its fields.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * 键 → 字符串、Hash（Map）、Set、List（LinkedList）或定长队列
     */
    private final Map<String, Object> store = new ConcurrentHashMap<>();

    /**
     * Key to absolute expiry time in epoch milliseconds; a key with no entry never expires.
     */
    private final Map<String, Long> deadlines = new ConcurrentHashMap<>();

    @Override
    public <T> void set(String cacheKey, T value) {
        // A null value ends up deleting the key in setString.
        setString(cacheKey, toText(value));
    }

    @Override
    public <T> T get(String cacheKey, Class<T> clazz) {
        return fromText(getString(cacheKey), clazz);
    }

    @Override
    public void setString(String key, String value) {
        // Rewriting a key drops any earlier expiry, so the new value lives until expire is called
        // again.
        deadlines.remove(key);
        if (value == null) {
            store.remove(key);
            return;
        }
        store.put(key, value);
    }

    @Override
    public void setStrings(Map<String, String> keyValueMap) {
        keyValueMap.forEach(this::setString);
    }

    @Override
    public String getString(String key) {
        Object value = read(key);
        // A key holding a collection reads as null here.
        return value instanceof String ? (String) value : null;
    }

    @Override
    public <K, V> void putMap(String key, Map<K, V> map) {
        Map<String, String> hash = container(key, ConcurrentHashMap::new);
        // Fields are merged into any existing hash under their String.valueOf text, so field 1 and
        // "1" are the same entry.
        map.forEach((field, value) -> hash.put(String.valueOf(field), toText(value)));
    }

    @Override
    public <T> T getMapValue(String key, Object field, Class<T> clazz) {
        Map<Object, Object> hash = getMap(key);
        return fromText((String) hash.get(String.valueOf(field)), clazz);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<Object, Object> getMap(String key) {
        Object value = read(key);
        // The caller gets a copy, so changes to it do not reach the cache.
        return value instanceof Map ? new HashMap<>((Map<Object, Object>) value) : new HashMap<>();
    }

    @Override
    public void addToSet(String key, Object... values) {
        Set<String> set = container(key, ConcurrentHashMap::newKeySet);
        for (Object value : values) {
            set.add(toText(value));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<Object> getSet(String key) {
        Object value = read(key);
        // A missing key gives an immutable empty set, while a present one gives a mutable copy of
        // the stored texts.
        return value instanceof Set ? ((Set<Object>) value).stream().collect(Collectors.toSet()) : Set.of();
    }

    @Override
    public void pushToList(String key, Object value) {
        LinkedList<String> list = container(key, LinkedList::new);
        // LinkedList is not thread-safe, so every list access in this class synchronises on the
        // list itself.
        synchronized (list) {
            list.addLast(toText(value));
        }
    }

    @Override
    public <T> T popFromList(String key, Class<T> type) {
        LinkedList<String> list = listOf(key);
        synchronized (list) {
            // Takes the newest element from the end, giving stack order against pushToList,
            // whereas dequeue takes the oldest.
            return fromText(list.pollLast(), type);
        }
    }

    @Override
    public <T> List<T> getList(String key, Class<T> type) {
        LinkedList<String> list = listOf(key);
        synchronized (list) {
            return list.stream().map(text -> fromText(text, type)).collect(Collectors.toCollection(ArrayList::new));
        }
    }

    @Override
    public void enqueue(String key, Object task) {
        pushToList(key, task);
    }

    @Override
    public <T> T dequeue(String key, Class<T> taskClass) {
        LinkedList<String> list = listOf(key);
        synchronized (list) {
            return fromText(list.pollFirst(), taskClass);
        }
    }

    @Override
    public boolean isQueueEmpty(String key) {
        LinkedList<String> list = listOf(key);
        synchronized (list) {
            return list.isEmpty();
        }
    }

    @Override
    public void fixedSizeEnqueue(String key, String value, int maxSize) {
        // maxSize only counts when the queue is first created; later calls reuse the existing
        // queue whatever size they pass.
        SynchronizedCircularFifoQueue<String> queue = container(key, () -> new SynchronizedCircularFifoQueue<>(maxSize));
        queue.enqueue(value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean fixedQueueContains(String key, String value) {
        Object queue = read(key);
        return queue instanceof SynchronizedCircularFifoQueue && ((SynchronizedCircularFifoQueue<String>) queue).contains(value);
    }

    @Override
    public boolean delete(String key) {
        deadlines.remove(key);
        return store.remove(key) != null;
    }

    @Override
    public long deleteKeys(List<String> keys) {
        // Counts only the keys that actually held a value.
        return keys.stream().filter(this::delete).count();
    }

    @Override
    public void deleteByPattern(String pattern) {
        // Turns a glob into a regex by quoting the whole pattern, then replacing each * with a
        // closed quote, .* and a reopened quote, and each ? with one character the same way;
        // "task_*" matches "task_12" but not "xtask_1" because matches() covers the whole key.
        Pattern regex = Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
        // Works on a copy of the key set taken before any deletion.
        List.copyOf(store.keySet()).stream().filter(key -> regex.matcher(key).matches()).forEach(this::delete);
    }

    @Override
    public void deleteByFuzzyKey(String key) {
        // Plain substring match, so * and ? have no special meaning here.
        List.copyOf(store.keySet()).stream().filter(k -> k.contains(key)).forEach(this::delete);
    }

    @Override
    public boolean expire(String key, long time, TimeUnit unit) {
        // Expiry can only be set on a live key.
        if (read(key) == null) {
            return false;
        }
        // 30 SECONDS means now plus 30000 ms, and a later call replaces the deadline.
        deadlines.put(key, System.currentTimeMillis() + unit.toMillis(time));
        return true;
    }

    /**
     * 读取键值，过期的键先删除
     */
    private Object read(String key) {
        Long deadline = deadlines.get(key);
        // A deadline equal to the current time already counts as expired.
        if (deadline != null && deadline <= System.currentTimeMillis()) {
            delete(key);
        }
        return store.get(key);
    }

    @SuppressWarnings("unchecked")
    private <C> C container(String key, java.util.function.Supplier<C> creator) {
        read(key);
        // computeIfAbsent creates one collection per key even with concurrent callers; if the key
        // holds another kind of value, the unchecked cast fails with ClassCastException where the
        // caller assigns the result.
        return (C) store.computeIfAbsent(key, k -> creator.get());
    }

    @SuppressWarnings("unchecked")
    private LinkedList<String> listOf(String key) {
        Object value = read(key);
        // A new empty list that is never stored is returned when there is none, so callers can
        // still synchronise and get null or empty results.
        return value instanceof LinkedList ? (LinkedList<String>) value : new LinkedList<>();
    }

    private static String toText(Object value) {
        // Strings are stored as they are, so "abc" is kept as abc and not as a quoted JSON string.
        if (value == null || value instanceof String) {
            return (String) value;
        }
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new RcsException(e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T fromText(String text, Class<T> clazz) {
        // String and Object targets get the raw text, so an object read back as Object arrives as
        // its JSON string, not as a map.
        if (text == null || clazz == String.class || clazz == Object.class) {
            return (T) text;
        }
        try {
            return MAPPER.readValue(text, clazz);
        } catch (JsonProcessingException e) {
            throw new RcsException(e.getMessage());
        }
    }
}
