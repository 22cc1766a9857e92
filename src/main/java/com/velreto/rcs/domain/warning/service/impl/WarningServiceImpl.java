/*
 * Implements the warning service on MyBatis-Plus ServiceImpl bound to WarningMapper, and registers
 * it as the Spring bean warningService.
 */
package com.velreto.rcs.domain.warning.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.velreto.rcs.domain.warning.entity.WarningEntity;
import com.velreto.rcs.domain.warning.mapper.WarningMapper;
import com.velreto.rcs.domain.warning.service.WarningService;
import com.velreto.rcs.framework.entity.AbstractEntity;
import com.velreto.rcs.framework.web.Query;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 警告表 服务实现类
 * </p>
 *
 */
@Service("warningService")
public class WarningServiceImpl extends ServiceImpl<WarningMapper, WarningEntity> implements WarningService {

    @Override
    public IPage<WarningEntity> findPage(Query<WarningEntity> query) {
        // Each eq condition is added only when query.notNull(key) is true, so a missing filter is
        // left out instead of being matched against null. For example, a query with only level and
        // vehicleNo set gives the condition level = ? AND vehicle_no = ?. The message and taskId
        // fields cannot be filtered here. Results are sorted by id descending, so the highest ids
        // come first, and the page number and size come from query.getPage().
        return page(query.getPage(), new QueryWrapper<WarningEntity>().lambda()
           .eq(query.notNull("id"), AbstractEntity::getId, query.get("id"))
   .eq(query.notNull("level"),WarningEntity::getLevel,query.get("level"))
   .eq(query.notNull("type"),WarningEntity::getType,query.get("type"))
   .eq(query.notNull("workstationNo"),WarningEntity::getWorkstationNo,query.get("workstationNo"))
   .eq(query.notNull("vehicleNo"),WarningEntity::getVehicleNo,query.get("vehicleNo"))
   .eq(query.notNull("cameraNo"),WarningEntity::getCameraNo,query.get("cameraNo"))
   .eq(query.notNull("logicNo"),WarningEntity::getLogicNo,query.get("logicNo"))
   .eq(query.notNull("chuteNo"),WarningEntity::getChuteNo,query.get("chuteNo"))
   .eq(query.notNull("barcode"),WarningEntity::getBarcode,query.get("barcode"))
   .orderByDesc(AbstractEntity::getId)
        );
    }


}
