/*
 * Implements the paged history lookup on MyBatis-Plus ServiceImpl, which supplies the mapper and
 * page(). findPage builds equality filters from query keys and passes them, with the Query's page
 * settings, to page(), which runs the select and orders rows by load time, newest first.
 */
package com.velreto.rcs.domain.deliver.task.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskHistoryEntity;
import com.velreto.rcs.domain.deliver.task.mapper.DeliverTaskHistoryMapper;
import com.velreto.rcs.domain.deliver.task.service.DeliverTaskHistoryService;
import com.velreto.rcs.framework.entity.AbstractEntity;
import com.velreto.rcs.framework.web.Query;

import org.springframework.stereotype.Service;

@Service("deliverTaskHistoryService")
public class DeliverTaskHistoryServiceImpl extends ServiceImpl<DeliverTaskHistoryMapper, DeliverTaskHistoryEntity> implements DeliverTaskHistoryService {

    @Override
    public IPage<DeliverTaskHistoryEntity> findPage(Query<DeliverTaskHistoryEntity> query) {
        // Each eq is added only when its notNull check returns true, so absent keys impose no
        // filter; with only state and barcode given, the WHERE holds just those two equalities.
        // Request keys slotNo and sourceSlotNo map to the planChuteNo and sourceChuteNo columns.
        return page(query.getPage(), new QueryWrapper<DeliverTaskHistoryEntity>().lambda()
                .eq(query.notNull("id"), AbstractEntity::getId, query.get("id"))
                .eq(query.notNull("state"), DeliverTaskHistoryEntity::getState, query.get("state"))
                .eq(query.notNull("workstationNo"), DeliverTaskHistoryEntity::getWorkstationNo, query.get("workstationNo"))
                .eq(query.notNull("slotNo"), DeliverTaskHistoryEntity::getPlanChuteNo, query.get("slotNo"))

                .eq(query.notNull("barcode"), DeliverTaskHistoryEntity::getBarcode, query.get("barcode"))
                .eq(query.notNull("cameraNo"), DeliverTaskHistoryEntity::getCameraNo, query.get("cameraNo"))
                .eq(query.notNull("sourceSlotNo"), DeliverTaskHistoryEntity::getSourceChuteNo, query.get("sourceSlotNo"))
                .eq(query.notNull("logicNo"), DeliverTaskHistoryEntity::getLogicNo, query.get("logicNo"))

                .orderByDesc(DeliverTaskHistoryEntity::getLoadTime));
    }

}
