package com.velreto.rcs.domain.workstation.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.velreto.rcs.domain.upstream.dto.req.LoginReqDto;
import com.velreto.rcs.domain.workstation.dto.ManualInputDto;
import com.velreto.rcs.domain.workstation.entity.WorkstationEntity;
import com.velreto.rcs.framework.web.Query;

/**
 * 工作站管理服务接口类
 *
 */
public interface WorkstationService extends IService<WorkstationEntity> {

    /**
     * 人工输入-提交上包
     */
    void manualInputCommit(ManualInputDto manualInputDto);

    /**
     * workstation数据分页查询
     *
     * @param query 查询条件
     * @return 分页结果
     */
    IPage<WorkstationEntity> findPage(Query<WorkstationEntity> query);

    /**
     * 人工输入-取消上包
     *
     * @param workstationNo 工作站编号
     */
    void manualInputCancel(String workstationNo);


    /**
     * 获取工作站的分拣模式
     *
     */
    void getSortingConfig();


    /**
     * 工作站登录，记录登录时间
     * @param loginReqDto 登录信息
     */
    void login(LoginReqDto loginReqDto);

}
