package com.velreto.rcs.domain.deliver.task.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 货物运输任务表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface DeliverTaskMapper extends BaseMapper<DeliverTaskEntity> {

}
