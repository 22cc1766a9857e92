/*
 * MyBatis-Plus mapper for DeliverTaskHistoryEntity rows; all SQL operations come from the
 * inherited BaseMapper methods.
 */
package com.velreto.rcs.domain.deliver.task.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskHistoryEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DeliverTaskHistoryMapper extends BaseMapper<DeliverTaskHistoryEntity> {

}
