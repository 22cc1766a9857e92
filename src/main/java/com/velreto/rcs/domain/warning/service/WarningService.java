/*
 * Extends the MyBatis-Plus generic CRUD service for warnings with one filtered paging query.
 */
package com.velreto.rcs.domain.warning.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.velreto.rcs.domain.warning.entity.WarningEntity;
import com.velreto.rcs.framework.web.Query;

/**
 * <p>
 * 警告表 服务类
 * </p>
 *
 */
public interface WarningService extends IService<WarningEntity> {

    /**
     * Returns one page of warnings that match the filters carried in the query.
     */
    IPage<WarningEntity> findPage(Query<WarningEntity> query);

}
