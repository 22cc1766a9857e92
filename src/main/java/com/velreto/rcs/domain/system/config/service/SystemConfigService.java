/*
 * Contract for managing system configuration entries. It builds on MyBatis-Plus's generic IService
 * CRUD with paging, committing from a DTO, lookup by number, start-up initialization and syncing
 * sort settings from an upstream DTO.
 */
package com.velreto.rcs.domain.system.config.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.velreto.rcs.domain.system.config.dto.SystemConfigDto;
import com.velreto.rcs.domain.system.config.entity.SystemConfigEntity;
import com.velreto.rcs.domain.upstream.dto.res.SortConfigResDto;
import com.velreto.rcs.framework.web.Query;

public interface SystemConfigService extends IService<SystemConfigEntity> {

    /**
     * Paging is driven by the framework Query wrapper and returns raw entities, not DTOs.
     */
    IPage<SystemConfigEntity> findPage(Query<SystemConfigEntity> query);

    void commit(SystemConfigDto systemConfigDto);

    /**
     * Returns the raw string value for a config number. The overload below takes a Jackson
     * TypeReference, so generic result types such as lists keep their type arguments.
     */
    String getConfig(String no);

    <T> T getConfig(String no, TypeReference<T> typeReference);

    void initialization();

    /**
     * 分拣配置更新
     * @param sortConfigResDto 分拣配置信息
     */
    void sortConfigSync(SortConfigResDto sortConfigResDto);

}
