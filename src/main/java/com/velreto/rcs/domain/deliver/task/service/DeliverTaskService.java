package com.velreto.rcs.domain.deliver.task.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.velreto.rcs.domain.chute.entity.ChuteEntity;
import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskEntity;
import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskHistoryEntity;
import com.velreto.rcs.domain.event.async.AsyncParcelInduction;
import com.velreto.rcs.framework.web.Query;

import java.util.List;

/**
 * <p>
 * 投包任务 服务类 DeliverTaskService
 * </p>
 */
public interface DeliverTaskService extends IService<DeliverTaskEntity> {

    /**
     * 投包任务分页
     *
     * @param query 请求数据
     * @return IPage<DeliverTaskEntity>
     */
    IPage<DeliverTaskEntity> findPage(Query<DeliverTaskEntity> query);

    /**
     * 投包分流
     *
     * @param parcelInduction 请求数据
     * @return Long
     */
    Long trackedSort(AsyncParcelInduction parcelInduction);

    /**
     * 下发格口
     *
     * @param taskEntity 实体信息
     */
    void chuteRequest(DeliverTaskEntity taskEntity);

    /**
     * 投包分流(无单分流)
     *
     * @param parcelInduction 请求数据
     * @return Long
     */
    Long untrackedSort(AsyncParcelInduction parcelInduction);

    /**
     * 混合分流
     *
     * @param parcelInduction 请求数据
     * @return Long
     */
    Long mixedSort(AsyncParcelInduction parcelInduction);

    /**
     * 重新分配格口
     *
     * @param chuteEntity 格口实体
     */
    void reAssignChute(ChuteEntity chuteEntity);

    /**
     * 匹配格口并发布任务
     *
     * @param task 任务实体
     */
    void matchChuteAndPostTask(DeliverTaskEntity task);

    /**
     * 分流历史中根据条码查询任务记录
     *
     * @param barcode 条码
     * @return 任务历史记录
     */
    DeliverTaskHistoryEntity getTaskByBarcode(String barcode);

    /**
     * 任务回收
     *
     * @param chuteEntity 格口
     */
    void taskRecovery(ChuteEntity chuteEntity);

    /**
     * 未完成任务归档
     *
     * @param deliverTaskEntities 待归档数据列表
     */
    void archive(List<DeliverTaskEntity> deliverTaskEntities);
}
