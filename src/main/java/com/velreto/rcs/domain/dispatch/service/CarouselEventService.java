package com.velreto.rcs.domain.dispatch.service;

import com.velreto.rcs.domain.event.async.AsyncCarouselExceptionReport;
import com.velreto.rcs.domain.event.async.AsyncEquipmentStateChange;
import com.velreto.rcs.domain.event.async.AsyncGoodsLoad;
import com.velreto.rcs.domain.event.async.AsyncGoodsUnload;
import com.velreto.rcs.domain.event.async.AsyncParcelInduction;

import java.util.List;

/**
 * Handlers for carousel events. Chute-level methods identify the chute by its id, except
 * chuteFullPhotoelectricProcess, which takes the chute tag id. transportTaskAssignConfirm applies
 * a single accept or reject decision to every task id in the list.
 */
public interface CarouselEventService {

    /**
     * 辊筒产生包裹
     *
     * @param asyncParcelInduction
     */
    void parcelInduction(AsyncParcelInduction asyncParcelInduction);

    /**
     * 货物装车
     *
     * @param asyncGoodsLoad
     */
    void goodsLoad(AsyncGoodsLoad asyncGoodsLoad);


    /**
     * 小车确认任务分配
     *
     * @param isAgree
     * @param taskIds
     */
    void transportTaskAssignConfirm(Boolean isAgree, List<Long> taskIds);

    /**
     * 辊筒上货物下车
     *
     * @param asyncGoodsUnload
     */
    void goodsUnload(AsyncGoodsUnload asyncGoodsUnload);


    /**
     * 辊筒格口光电异常解除上报
     *
     * @param chuteId
     * @param status
     */
    void containerFullPhotoelectricProcess(Long chuteId, Integer status);

    /**
     * 辊筒格口包满光电触发上报
     * @param tagId
     * @param status
     */
    void chuteFullPhotoelectricProcess(String tagId, Integer status);


    /**
     * 辊筒格口锁格解格上报
     *
     * @param chuteId
     * @param status
     */
    void chuteLockUnLock(Long chuteId, Integer status);

    /**
     * 辊筒格口收集包裹上报
     *
     * @param chuteId
     */
    void chutePackageCollectionProcess(Long chuteId);


    /**
     * 设备状态改变
     *
     * @param asyncEquipmentStateChange
     */
    void equipmentStateChange(AsyncEquipmentStateChange asyncEquipmentStateChange);

    /**
     * 警告异常上报处理
     *
     * @param asyncCarouselExceptionReport
     */
    void warningProcess(AsyncCarouselExceptionReport asyncCarouselExceptionReport);
}
