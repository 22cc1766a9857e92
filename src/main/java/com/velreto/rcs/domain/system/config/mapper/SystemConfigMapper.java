/*
 * MyBatis-Plus mapper for SystemConfigEntity that declares nothing of its own, so its data access
 * comes from BaseMapper's inherited CRUD methods.
 */
package com.velreto.rcs.domain.system.config.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.velreto.rcs.domain.system.config.entity.SystemConfigEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SystemConfigMapper extends BaseMapper<SystemConfigEntity> {
}
