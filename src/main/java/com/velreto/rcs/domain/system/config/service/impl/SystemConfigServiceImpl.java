/*
 * Keeps system configuration rows in the database and mirrors each row's config text into the
 * cache under "system_config_" plus its code, and reads come only from that cache. Saving a row
 * writes the cache only after the database write succeeds. Loading all rows fills the cache, so
 * the lookups find nothing until that load or a save has run. Sort configuration sync resets and
 * reassigns exception chute types, caches the new config, then publishes an asynchronous transport
 * task assignment event.
 */
package com.velreto.rcs.domain.system.config.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velreto.rcs.domain.chute.entity.ChuteEntity;
import com.velreto.rcs.domain.chute.enums.ChuteTypeEnum;
import com.velreto.rcs.domain.chute.mapper.ChuteMapper;
import com.velreto.rcs.domain.event.async.AsyncTransportTaskAssign;
import com.velreto.rcs.domain.system.config.dto.SortConfigDto;
import com.velreto.rcs.domain.system.config.dto.SystemConfigDto;
import com.velreto.rcs.domain.system.config.entity.SystemConfigEntity;
import com.velreto.rcs.domain.system.config.mapper.SystemConfigMapper;
import com.velreto.rcs.domain.system.config.service.SystemConfigService;
import com.velreto.rcs.domain.upstream.dto.res.ExceptionChuteDto;
import com.velreto.rcs.domain.upstream.dto.res.SortConfigResDto;
import com.velreto.rcs.framework.cache.SystemCacheService;
import com.velreto.rcs.framework.exception.RcsException;
import com.velreto.rcs.framework.message.EventDispatcher;
import com.velreto.rcs.framework.system.Helper;
import com.velreto.rcs.framework.web.Query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Registered under the bean name "systemConfigService"; the inherited ServiceImpl supplies page,
 * count, save, getById and updateById over SystemConfigMapper.
 */
@Service("systemConfigService")
public class SystemConfigServiceImpl extends ServiceImpl<SystemConfigMapper, SystemConfigEntity> implements SystemConfigService {


    private static final Logger log = LoggerFactory.getLogger(SystemConfigServiceImpl.class);

    @Resource
    private  SystemCacheService systemCacheService;
    @Resource
    private  ChuteMapper chuteMapper;

    /**
     * Used only by the typed getConfig; initialization parses with the separate MAPPER instead.
     */
    private final ObjectMapper objectMapper = Helper.getObjectMapper();

    @Resource
    private EventDispatcher eventDispatcher;




    @Override
    public IPage<SystemConfigEntity> findPage(Query<SystemConfigEntity> query) {
        // The code filter is applied only when the query carries a non-null "no", otherwise every
        // row is paged.
        return page(query.getPage(),
                new QueryWrapper<SystemConfigEntity>().lambda()
                        .eq(query.notNull("no"),SystemConfigEntity::getNo, query.get("no")));
    }

    @Override
    public void commit(SystemConfigDto systemConfigDto) {
        // A null id means insert, and only this path checks that the code is not already used.
        if (null == systemConfigDto.getId()) {
            long count = this.count(new QueryWrapper<SystemConfigEntity>().lambda().eq(SystemConfigEntity::getNo, systemConfigDto.getNo()));
            if (count > 0) {
                throw new RcsException("编码已存在请检查！！！");
            }
            // The cache is written only if the save succeeds, so a failed insert leaves the cache
            // unchanged.
            boolean result = this.save(BeanUtil.copyProperties(systemConfigDto, SystemConfigEntity.class));
            if (result) {
                systemCacheService.setString("system_config_" +systemConfigDto.getNo(), systemConfigDto.getConfig());
            }
        } else {
            // The old row is read before updating so a renamed code can be found; renaming "a" to
            // "b" deletes "system_config_a" and writes "system_config_b".
            SystemConfigEntity old = this.getById(systemConfigDto.getId());
            boolean result = this.updateById(BeanUtil.copyProperties(systemConfigDto, SystemConfigEntity.class));
            if (result) {
                // 编码变更时删除旧编码的缓存
                if (old != null && !old.getNo().equals(systemConfigDto.getNo())) {
                    systemCacheService.delete("system_config_" + old.getNo());
                }
                systemCacheService.setString("system_config_"+systemConfigDto.getNo(), systemConfigDto.getConfig());
            }
        }
    }

    @Override
    public String getConfig(String no) {
        // 只读缓存，缓存中没有则抛出异常
        String result = systemCacheService.getString("system_config_" + no);
        // A missing key and a blank stored value are both reported as a missing config.
        if (StrUtil.isBlank(result)) {
            throw new RcsException("系统配置不存在");
        }
        return result;
    }


    /**
     * 根据code获取配置
     * @param no 配置编码
     * @param typeReference 泛型类型引用
     * @return 泛型类型
     * @param <T> 泛型类型
     */
    @Override
    public <T> T getConfig(String no, TypeReference<T> typeReference) {
        // 只读缓存，缓存中没有则抛出异常
        String result = systemCacheService.getString("system_config_" + no);
        if (StrUtil.isBlank(result)) {
            throw new RcsException("系统配置不存在！");
        }
        try {
            // Any parse failure is logged with the key and raw text and rethrown as RcsException,
            // so callers see one error type.
            return objectMapper.readValue(result, typeReference);
        } catch (Exception e) {
            log.error("解析系统配置失败, no={}, result={}", no, result, e);
            throw new RcsException("系统配置格式错误！");
        }
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public void initialization() {
        // A null wrapper selects every row without conditions.
        List<SystemConfigEntity> systemConfigEntities = getBaseMapper().selectList(null);
        //将集合放入systemCacheService
        systemConfigInitialization(systemConfigEntities);

    }

    /**
     * 同步分拣配置
     *
     * @param sortConfigResDto 分拣配置参数
     */
    @Override
    public void sortConfigSync(SortConfigResDto sortConfigResDto) {
        log.info("分拣配置变更 内容：{}", JSONUtil.toJsonStr(sortConfigResDto));
        // The previous sort config is read before it is overwritten further down, and only its
        // presence matters here.
        SortConfigDto oldConfig = systemCacheService.get("sort_config", SortConfigDto.class);
        // 已有旧配置时才重置区口类型
        if (null != oldConfig) {
            // 将物理异常和业务异常区口的类型恢复为正常
            ChuteEntity chuteEntity = new ChuteEntity();
            chuteEntity.setType(ChuteTypeEnum.NORMAL.getCode());
            // One update sets every chute of either exception type back to normal.
            chuteMapper.update(chuteEntity, new QueryWrapper<ChuteEntity>().lambda()
                    .in(ChuteEntity::getType, ChuteTypeEnum.PHYSICAL_EXCEPTION.getCode(), ChuteTypeEnum.BUSINESS_EXCEPTION.getCode()));
        }

        // The list is iterated directly, so it must not be null.
        for (ExceptionChuteDto exceptionChute : sortConfigResDto.getExceptionChutes()) {
            // 将物理异常区口和业务异常区口的类型更改
            ChuteEntity exceptionChuteEntity = chuteMapper.selectOne(new QueryWrapper<ChuteEntity>().lambda()
                    .eq(ChuteEntity::getNo, exceptionChute.getChute()));
            // 不存在的区口跳过；id 为 601 的区口只在物理异常时修改类型
            if (null == exceptionChuteEntity
                    || exceptionChuteEntity.getId() == 601 && !exceptionChute.getExceptionType().equals("devicePhysicalException")) {
                // A skipped chute keeps the type it has.
                continue;
            }

            // Exact string match; any other exception type value becomes a business exception.
            if (exceptionChute.getExceptionType().equals("devicePhysicalException"))
                exceptionChuteEntity.setType(ChuteTypeEnum.PHYSICAL_EXCEPTION.getCode());
            else
                exceptionChuteEntity.setType(ChuteTypeEnum.BUSINESS_EXCEPTION.getCode());

            chuteMapper.updateById(exceptionChuteEntity);

        }


        // Cached after the chute updates, so the next sync finds it as the old config and resets
        // first.
        systemCacheService.set("sort_config", sortConfigResDto);

        // 发布异步运输任务分配事件
        eventDispatcher.publishAsync(AsyncTransportTaskAssign.builder()
                        .type(2)
                        .taskId((long) sortConfigResDto.getMaxCycle().intValue())
                .build());
    }

    private void systemConfigInitialization(List<SystemConfigEntity> systemConfigEntities) {
        Map<String, String> configMap = new HashMap<>();
        Map<String, String> tagIdChuteIdMap = new HashMap<>();
        // With no rows nothing is written to the cache at all.
        if (CollectionUtil.isNotEmpty(systemConfigEntities)) {
            for (SystemConfigEntity systemConfigEntity : systemConfigEntities) {

                // The "system_config" row holds a JSON object of strings; each entry is cached
                // under its own unprefixed key, e.g. {"a":"1"} yields key "a" with value "1".
                if ("system_config".equals(systemConfigEntity.getNo())) {

                    Map<String, String> config;
                    try {
                        config = MAPPER.readValue(systemConfigEntity.getConfig(), new TypeReference<Map<String, String>>() {
                        });

                        configMap.putAll(config);
                    } catch (JsonProcessingException e) {
                        // A parse failure stops the load before anything is cached, since the
                        // cache writes happen after the loop.
                        throw new RuntimeException(e);
                    }
                }

                if ("tag_id_chute_id_map".equals(systemConfigEntity.getNo())) {

                    Map<String, String> tagIdChuteConfig;
                    try {
                        tagIdChuteConfig = MAPPER.readValue(systemConfigEntity.getConfig(), new TypeReference<Map<String, String>>() {
                        });

                        tagIdChuteIdMap.putAll(tagIdChuteConfig);
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }

                // Every row, the two special ones included, is also stored raw under its prefixed
                // key, which is what getConfig reads; on a key clash the later put wins.
                configMap.put("system_config_" + systemConfigEntity.getNo(), systemConfigEntity.getConfig());
            }

            // All string entries are written in one call.
            systemCacheService.setStrings(configMap);

            // 构造 tag id and chute id 缓存
            systemCacheService.putMap("tag_id_chute_id_map", tagIdChuteIdMap);
        }

    }


}
