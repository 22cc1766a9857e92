package com.velreto.rcs.domain.communication.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.velreto.rcs.domain.communication.entity.CommunicationTaskEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 通信任务Mapper
 *
 * CommunicationTaskMapper
 */
@Mapper
public interface CommunicationTaskMapper extends BaseMapper<CommunicationTaskEntity> {

}
