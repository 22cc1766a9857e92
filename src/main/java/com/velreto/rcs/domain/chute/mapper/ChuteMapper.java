package com.velreto.rcs.domain.chute.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.velreto.rcs.domain.chute.entity.ChuteEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 格口表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface ChuteMapper extends BaseMapper<ChuteEntity> {

}
