package com.velreto.rcs.domain.warning.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.velreto.rcs.domain.warning.entity.WarningEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 警告表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface WarningMapper extends BaseMapper<WarningEntity> {

}
