/*
 * MyBatis-Plus mapper for WorkstationEntity that declares no methods of its own; all queries come
 * from BaseMapper.
 */
package com.velreto.rcs.domain.workstation.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.velreto.rcs.domain.workstation.entity.WorkstationEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
@SuppressWarnings({"unused"})
public interface WorkstationMapper extends BaseMapper<WorkstationEntity> {

    
}
