package com.velreto.rcs.framework.cache;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 系统缓存服务接口
 */
public interface SystemCacheService {
    // ------------------------------ 核心方法 ------------------------------
    /**
     * 存入缓存
     * @param cacheKey 缓存key
     * @param value 实体对象/集合/基本类型
     * @param <T> 通用类型
     */
    <T> void set(String cacheKey, T value);

    /**
     * 获取缓存
     * @param cacheKey 缓存key
     * @param clazz 目标类型Class
     * @param <T> 通用类型
     * @return 目标类型的对象
     */
    <T> T get(String cacheKey, Class<T> clazz);

    // ------------------------------ 基础缓存 ------------------------------
    /**
     * 存入字符串
     */
    void setString(String key, String value);

    /**
     * 批量存入字符串缓存
     */
    void setStrings(Map<String, String> keyValueMap);

    /**
     * 获取字符串
     */
    String getString(String key);

    // ------------------------------ Hash ------------------------------
    /**
     * 存入Map（Hash结构）
     * @param key 缓存key
     * @param map Map对象
     */
    <K, V> void putMap(String key, Map<K, V> map);

    /**
     * 获取Map中指定key的value
     * @param key 缓存key
     * @param field Map的key
     * @param clazz value的类型Class
     * @param <T> 通用类型
     * @return 目标类型的value
     */
    <T> T getMapValue(String key, Object field, Class<T> clazz);

    /**
     * 获取整个Map
     * @param key 缓存key
     * @return Map对象
     */
    Map<Object, Object> getMap(String key);

    // ------------------------------ Set（集合缓存）------------------------------
    /**
     * 添加元素到Set
     * @param key 缓存key
     * @param values 元素列表
     */
    void addToSet(String key, Object... values);

    /**
     * 获取Set所有元素
     * @param key 缓存key
     * @return Set集合
     */
    Set<Object> getSet(String key);

    // ------------------------------ List（队列/列表）------------------------------
    void pushToList(String key, Object value);

    <T> T popFromList(String key, Class<T> type);

    <T> List<T> getList(String key, Class<T> type);

    /**
     * 入队
     * @param key 队列key
     * @param task 任务对象
     */
    void enqueue(String key, Object task);

    /**
     * 出队
     * @param key 队列key
     * @param taskClass 任务类型
     * @return 出队后的任务对象
     */
    <T> T dequeue(String key, Class<T> taskClass);

    /**
     * 判断队列空
     */
    boolean isQueueEmpty(String key);

    /**
     * 向指定key的固定长度队列中添加元素
     *
     * @param key     队列的key
     * @param value   要添加的字符串元素
     * @param maxSize 队列允许的最大容量
     */
    void fixedSizeEnqueue(String key, String value, int maxSize);

    /**
     * 判断指定key的固定长度队列中是否包含该元素
     *
     * @param key      队列的key
     * @param value    要查询的字符串元素
     * @return 若队列中存在该元素返回true，否则返回false
     */
    boolean fixedQueueContains(String key, String value);

    // ------------------------------ 通用操作 ------------------------------
    /**
     * 删除单个缓存
     */
    boolean delete(String key);

    /**
     * 批量删除缓存
     */
    long deleteKeys(List<String> keys);

    /**
     * 根据模糊匹配key删除
     */
    void deleteByPattern(String pattern);

    /**
     * 根据模糊key删除
     * @param key 模糊key
     */
    void deleteByFuzzyKey(String key);

    /**
     * 设置过期时间
     */
    boolean expire(String key, long time, TimeUnit unit);


}
