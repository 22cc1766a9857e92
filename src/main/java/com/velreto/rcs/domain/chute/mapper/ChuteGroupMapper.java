package com.velreto.rcs.domain.chute.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.velreto.rcs.domain.chute.entity.ChuteGroupEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 格口-所属组 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface ChuteGroupMapper extends BaseMapper<ChuteGroupEntity> {

}
