/*
 * Service contract for DeliverTaskHistoryEntity records: generic IService operations plus a
 * filtered, paged lookup.
 */
package com.velreto.rcs.domain.deliver.task.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskHistoryEntity;
import com.velreto.rcs.framework.web.Query;

public interface DeliverTaskHistoryService extends IService<DeliverTaskHistoryEntity> {

    /**
     * Returns one page of records matching the query's filters.
     */
    IPage<DeliverTaskHistoryEntity> findPage(Query<DeliverTaskHistoryEntity> query);
}
