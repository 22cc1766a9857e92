/*
 * Handles events from the sorting carousel and its workstations: parcel induction, goods load and
 * unload, photoelectric full-chute and full-container signals, chute lock buttons, packaging
 * requests, equipment state and carousel exceptions. Handlers validate their input where they have
 * a check method, then update tasks or chutes through DeliverTaskService and ChuteService. They
 * may also push websocket messages to a workstation, publish async events or report to the
 * upstream system. Repeat reports are rejected through queues kept in SystemCacheService: a check
 * method looks the id up first, and the handler enqueues it only after its main work returns, so a
 * run that throws can be retried. The full-chute handler and the container-full branch run under a
 * per-chute write lock from ChuteLockHolder.
 */
package com.velreto.rcs.domain.dispatch.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.velreto.rcs.domain.chute.entity.ChuteEntity;
import com.velreto.rcs.domain.chute.enums.ChuteLockStateEnum;
import com.velreto.rcs.domain.chute.enums.ChutePackedEnum;
import com.velreto.rcs.domain.chute.enums.ChuteTypeEnum;
import com.velreto.rcs.domain.chute.holder.ChuteLockHolder;
import com.velreto.rcs.domain.chute.service.ChuteService;
import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskEntity;
import com.velreto.rcs.domain.deliver.task.enums.DeliverTaskStateEnum;
import com.velreto.rcs.domain.deliver.task.service.DeliverTaskService;
import com.velreto.rcs.domain.dispatch.enums.ErrorReasonEnum;
import com.velreto.rcs.domain.dispatch.enums.WorkModeEnum;
import com.velreto.rcs.domain.dispatch.enums.WorkstationErrorEnum;
import com.velreto.rcs.domain.dispatch.service.CarouselEventService;
import com.velreto.rcs.domain.event.async.AsyncCarouselExceptionReport;
import com.velreto.rcs.domain.event.async.AsyncChuteStateChange;
import com.velreto.rcs.domain.event.async.AsyncEquipmentStateChange;
import com.velreto.rcs.domain.event.async.AsyncGoodsLoad;
import com.velreto.rcs.domain.event.async.AsyncGoodsUnload;
import com.velreto.rcs.domain.event.async.AsyncParcelInduction;
import com.velreto.rcs.domain.event.async.AsyncPhotoUpload;
import com.velreto.rcs.domain.event.async.AsyncTransportTaskAssign;
import com.velreto.rcs.domain.system.config.dto.SortConfigDto;
import com.velreto.rcs.domain.upstream.dto.req.ChuteStateReqDto;
import com.velreto.rcs.domain.upstream.dto.req.EquipmentStateReportDto;
import com.velreto.rcs.domain.upstream.dto.req.ParcelSetReqDto;
import com.velreto.rcs.domain.upstream.dto.req.SortReportReqDto;
import com.velreto.rcs.domain.upstream.dto.res.UpstreamResDto;
import com.velreto.rcs.domain.upstream.enums.SortResultEnum;
import com.velreto.rcs.domain.upstream.service.RequestUpstreamService;
import com.velreto.rcs.domain.warning.entity.WarningEntity;
import com.velreto.rcs.domain.warning.enums.WaringTypeEnum;
import com.velreto.rcs.domain.warning.enums.WarningLevelEnum;
import com.velreto.rcs.domain.warning.service.WarningService;
import com.velreto.rcs.domain.workstation.dto.GoodsInfoDto;
import com.velreto.rcs.framework.cache.SystemCacheService;
import com.velreto.rcs.framework.exception.RcsException;
import com.velreto.rcs.framework.message.EventDispatcher;
import com.velreto.rcs.framework.util.RequestIdGenerator;
import com.velreto.rcs.framework.util.SystemUtils;
import com.velreto.rcs.framework.websocket.WebsocketMessage;
import com.velreto.rcs.framework.websocket.WsManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Spring service registered under the name "carouselEventService". It keeps no state beyond its
 * injected services, so concurrency concerns live in the cache queues and chute locks it uses.
 */
@Slf4j
@Service("carouselEventService")
public class CarouselEventServiceImpl implements CarouselEventService {


    /**
     * Supplies the configuration values read here (photo prefix, size limits, sort config,
     * tag-to-chute map) and the bounded queues used by every duplicate check in this class.
     */
    @Resource
    private SystemCacheService systemCacheService;

    @Resource
    private DeliverTaskService deliverTaskService;

    @Resource
    private ChuteService chuteService;

    @Resource
    private EventDispatcher eventDispatcher;

    /**
     * Each upstream call returns an UpstreamResDto, and every caller in this class only logs a
     * failed response and carries on.
     */
    @Resource
    private RequestUpstreamService requestUpstreamService;

    @Resource
    private WarningService warningService;

    /**
     * Runs an induction report end to end: it echoes goods info to the workstation, validates,
     * sorts by the configured work mode, marks the applyId as handled and, when a task id comes
     * back, publishes a photo upload. An RcsException from validation or from the mode dispatch
     * leaves the applyId out of the queue.
     */
    @Override
    public void parcelInduction(AsyncParcelInduction asyncParcelInduction) {
        log.info("包裹供包-开始处理！申请ID：{}", asyncParcelInduction.getApplyId());

        // 如果是参数错误 会有个异常退出 不会执行到后面
        String photoBaseUrl = systemCacheService.getString("photo_url_prefix");
        // This push happens before validation, so the workstation sees dimensions and the photo
        // even for a parcel that is rejected next. The URL joins barcode and photo id with "%23",
        // the percent-encoded '#'. With barcode B1 and photo id 7 the path ends "B1%237.png",
        // while the photo upload event below uses a literal '#'.
        WsManager.send(
                WebsocketMessage.builder()
                        .type("GOODS_INFO")
                        .workstationNo(asyncParcelInduction.getWorkstationNo())
                        .payload(
                                GoodsInfoDto.builder()
                                        .width(asyncParcelInduction.getWidth())
                                        .length(asyncParcelInduction.getLength())
                                        .height(asyncParcelInduction.getHeight())
                                        .weight(asyncParcelInduction.getWeight())
                                        .barcode(asyncParcelInduction.getBarcode())
                                        .photoUrl(photoBaseUrl + asyncParcelInduction.getBarcode() + "%23" + asyncParcelInduction.getPhotoId() + ".png")
                                        .build()
                        )
                        .build()
        );
        // Throws on bad measurements, a missing workstation or applyId, or an applyId already
        // queued for this workstation, so nothing below runs for such reports.
        parcelInductionParamsCheck(asyncParcelInduction);

        // The work mode is compared against the three WorkModeEnum codes. Any other value is
        // logged and throws before the applyId is enqueued.
        SortConfigDto sortConfigDto = systemCacheService.get("sort_config", SortConfigDto.class);

        // Stays null while manual input is awaited, so no photo upload is published then. The
        // applyId is enqueued only after the sort returns, so a sort that throws leaves the id
        // free for a retry.
        Long taskId = null;
        // 分拣模式
        if (WorkModeEnum.TRACKED.getCode().equals(sortConfigDto.getWorkMode())) {
            taskId = deliverTaskService.trackedSort(asyncParcelInduction);
        } else if (WorkModeEnum.UNTRACKED.getCode().equals(sortConfigDto.getWorkMode())) {
            taskId = deliverTaskService.untrackedSort(asyncParcelInduction);
        } else if (WorkModeEnum.MIXED.getCode().equals(sortConfigDto.getWorkMode())) {
            taskId = deliverTaskService.mixedSort(asyncParcelInduction);
        } else {
            log.error("包裹供包-分拣模式错误！ 工作站号：{}", asyncParcelInduction.getWorkstationNo());
            throw new RcsException("包裹供包-分拣模式错误！");
        }

        // 记录已处理的申请id 用于重复上报校验
        systemCacheService.fixedSizeEnqueue("parcel_induction_check_queue_" + asyncParcelInduction.getWorkstationNo(), asyncParcelInduction.getApplyId().toString(), 10000);

        // Weight is non-null here because validation rejects a missing weight, so the toString
        // call below has a value to convert.
        if (taskId != null) {
            eventDispatcher.publishAsync(
                    AsyncPhotoUpload.builder()
                            .photoId(asyncParcelInduction.getBarcode() + "#" + asyncParcelInduction.getPhotoId())
                            .workstationNo(asyncParcelInduction.getWorkstationNo())
                            .length(asyncParcelInduction.getLength())
                            .width(asyncParcelInduction.getWidth())
                            .height(asyncParcelInduction.getHeight())
                            .weight(asyncParcelInduction.getWeight().toString())
                            .barcode(asyncParcelInduction.getBarcode())
                            .taskId(taskId)
                            .build()
            );
        }
        log.info("包裹供包-结束！申请ID：{}", asyncParcelInduction.getApplyId());
    }

    // 参数校验
    private void parcelInductionParamsCheck(AsyncParcelInduction asyncParcelInduction) {
        // The four flags let one report carry several faults at once. They are all gathered first
        // and then turned into error codes together.
        boolean weightError = false;
        boolean overWeight = false;
        boolean overSize = false;
        boolean sizeError = false;
        // 最大重量
        int weightMax = systemCacheService.get("weight_max", Integer.class);
        // Limits are read from the cache on every call rather than held in fields, so each report
        // is checked against the values current at that moment.
        int lengthMax = systemCacheService.get("length_max", Integer.class);
        int widthMax = systemCacheService.get("width_max", Integer.class);
        int heightMax = systemCacheService.get("height_max", Integer.class);
        // 重量
        if (null == asyncParcelInduction.getWeight()) {
            weightError = true;
        } else {
            // Weight falls into exactly one class: null or zero-and-below sets weightError, above
            // weightMax sets overWeight, and a weight equal to weightMax passes because the test
            // is strict.
            if (asyncParcelInduction.getWeight() > weightMax) {
                overWeight = true;
            } else if (asyncParcelInduction.getWeight() <= 0) {
                weightError = true;
            }
        }
        // 长
        if (null == asyncParcelInduction.getLength() || asyncParcelInduction.getLength() <= 0) {
            sizeError = true;
        } else {
            // Each dimension follows the same rule: null or non-positive is a size error, larger
            // than its own limit is oversize, and equal to the limit passes.
            if (asyncParcelInduction.getLength() > lengthMax) {
                overSize = true;
            }
        }
        // 宽
        if (null == asyncParcelInduction.getWidth() || asyncParcelInduction.getWidth() <= 0) {
            sizeError = true;
        } else {
            if (asyncParcelInduction.getWidth() > widthMax) {
                overSize = true;
            }
        }
        // 高
        if (null == asyncParcelInduction.getHeight() || asyncParcelInduction.getHeight() <= 0) {
            sizeError = true;
        } else {
            if (asyncParcelInduction.getHeight() > heightMax) {
                overSize = true;
            }
        }
        // Measurement faults are tested before the workstation and applyId checks. A parcel with
        // bad measurements is therefore rejected with the messages below, and its applyId is never
        // looked up as a duplicate.
        if (weightError || overWeight || overSize || sizeError) {
            log.error("包裹供包-参数错误！ 上报内容：{}", JSONUtil.toJsonStr(asyncParcelInduction));
            GoodsInfoDto goodsInfoDto = getGoodsInfoDto(asyncParcelInduction);
            // Both size flags map to the single OVERSIZE code, so the list holds at most three
            // codes, in the order abnormal weight, overweight, oversize. For example, weight 0
            // with length 1200 against a length_max of 1000 sets weightError and overSize, giving
            // ABNORMAL_WEIGHT and OVERSIZE joined by a comma.
            List<String> errorCodes = new ArrayList<>();
            if (weightError) {
                errorCodes.add(WorkstationErrorEnum.ABNORMAL_WEIGHT.getCode().toString());
            }
            if (overWeight) {
                errorCodes.add(WorkstationErrorEnum.OVERWEIGHT.getCode().toString());
            }
            if (sizeError || overSize) {
                errorCodes.add(WorkstationErrorEnum.OVERSIZE.getCode().toString());
            }
            // Sends the goods info a second time, now built by getGoodsInfoDto with result true. A
            // PASS message follows with payload false and the error codes in msg, and the throw
            // afterwards ends the induction.
            WsManager.send(
                    WebsocketMessage.builder()
                            .workstationNo(asyncParcelInduction.getWorkstationNo())
                            .type("GOODS_INFO")
                            .payload(goodsInfoDto)
                            .result(true)
                            .build()
            );

            WsManager.send(
                    WebsocketMessage.builder()
                            .type("PASS")
                            .workstationNo(asyncParcelInduction.getWorkstationNo())
                            .payload(false)
                            .msg(String.join(",", errorCodes))
                            .build()
            );
            throw new RcsException("包裹供包-参数错误！");
        }

        // 工作站号
        if (asyncParcelInduction.getWorkstationNo() == null) {
            log.error("包裹供包-工作站为空！");
            throw new RcsException("工作站号为空！");
        }
        // 申请id
        if (asyncParcelInduction.getApplyId() == null) {
            log.error("包裹供包-申请ID为空！ 工作站号：{}", asyncParcelInduction.getWorkstationNo());
            throw new RcsException("包裹供包-申请ID为空！");
        } else {
            // The queue key carries the workstation number, so the same applyId arriving from two
            // workstations is not treated as a repeat.
            boolean isExist = systemCacheService.fixedQueueContains("parcel_induction_check_queue_" + asyncParcelInduction.getWorkstationNo(), asyncParcelInduction.getApplyId().toString());
            if (isExist) {
                log.error("包裹供包-申请ID已处理，重复上报！ 工作站号：{} 申请ID：{}", asyncParcelInduction.getWorkstationNo(), asyncParcelInduction.getApplyId());
                throw new RcsException("包裹供包-申请ID已处理，重复上报！");
            }
        }
    }

    /**
     * Builds the payload for the rejection message. Unlike the first push, it sets photoUrl to the
     * raw photo id, with no URL prefix or extension, and it also fills workstationNo.
     */
    @NotNull
    private static GoodsInfoDto getGoodsInfoDto(AsyncParcelInduction asyncParcelInduction) {
        GoodsInfoDto goodsInfoDto = new GoodsInfoDto();
        goodsInfoDto.setWorkstationNo(asyncParcelInduction.getWorkstationNo());
        goodsInfoDto.setBarcode(asyncParcelInduction.getBarcode());
        goodsInfoDto.setPhotoUrl(asyncParcelInduction.getPhotoId());
        goodsInfoDto.setLength(asyncParcelInduction.getLength());
        goodsInfoDto.setWidth(asyncParcelInduction.getWidth());
        goodsInfoDto.setHeight(asyncParcelInduction.getHeight());
        goodsInfoDto.setWeight(asyncParcelInduction.getWeight());
        return goodsInfoDto;
    }

    /**
     * Validates, loads the task, asks upstream for chute information, stamps load time and
     * vehicle, then matches a chute and posts the transport task. The task id is enqueued only
     * after matching returns. The enqueue key uses the task's stored workstation number, while
     * goodsLoadParamsCheck looks up the event's, so the duplicate check holds when the two agree.
     */
    @Override
    public void goodsLoad(AsyncGoodsLoad asyncGoodsLoad) {
        log.info("商品装载-开始处理！工作站：{}  任务号：{} 车号 {} 逻辑号 {} ", asyncGoodsLoad.getWorkstationNo(), asyncGoodsLoad.getTaskId(), asyncGoodsLoad.getVehicleNo(), asyncGoodsLoad.getLogicNo());
        // 参数合法性校验
        goodsLoadParamsCheck(asyncGoodsLoad);

        // chuteRequest runs before matchChuteAndPostTask. Load time and vehicle number are set in
        // memory, and the guarded update inside matching writes them.
        DeliverTaskEntity deliverTaskEntity = deliverTaskService.getById(asyncGoodsLoad.getTaskId());
        // A missing task is reported as a carousel exception of type 90, and the method returns
        // without enqueuing. A later report with the same task id therefore passes the duplicate
        // check again.
        if (deliverTaskEntity == null) {
            log.error("商品装载-任务不存在！任务号：{}", asyncGoodsLoad.getTaskId());
            // 任务不存在时上报异常
            eventDispatcher.publishAsync(
                    AsyncCarouselExceptionReport.builder()
                            .workstationNo(asyncGoodsLoad.getWorkstationNo())
                            .taskId(asyncGoodsLoad.getTaskId())
                            .type(90) // 任务不存在
                            .logicNo(asyncGoodsLoad.getLogicNo())
                            .vehicleNo(asyncGoodsLoad.getVehicleNo())
                            .build()
            );
            return;
        }
        // 请求上游格口信息
        deliverTaskService.chuteRequest(deliverTaskEntity);
        // 装载时间
        deliverTaskEntity.setLoadTime(new java.sql.Timestamp(new Date().getTime()));
        // 车号
        deliverTaskEntity.setVehicleNo(asyncGoodsLoad.getVehicleNo());
        // 匹配格口并下发运输任务
        deliverTaskService.matchChuteAndPostTask(deliverTaskEntity);
        // 记录已处理的任务id 用于重复上报校验
        systemCacheService.fixedSizeEnqueue("goods_load_check_queue_" + deliverTaskEntity.getWorkstationNo(), deliverTaskEntity.getId().toString(), 10000);
        log.info("商品装载-结束处理！工作站：{}  任务号：{} 车号 {} 逻辑号 {} ", asyncGoodsLoad.getWorkstationNo(), asyncGoodsLoad.getTaskId(), asyncGoodsLoad.getVehicleNo(), asyncGoodsLoad.getLogicNo());

    }


    /**
     * A null or false result marks the tasks ASSIGN_FAILED, and true marks them ON_WAY_CONFIRM; a
     * null or empty list updates nothing. Because of the state filter, only tasks still in
     * TASK_ASSIGN move, so a late or repeated confirmation cannot pull a task back from a later
     * state. The update runs in a transaction that rolls back on any exception.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void transportTaskAssignConfirm(Boolean result, List<Long> tasks) {
        int state = (result != null && result) ? DeliverTaskStateEnum.ON_WAY_CONFIRM.getCode() : DeliverTaskStateEnum.ASSIGN_FAILED.getCode();
        if (!CollectionUtils.isEmpty(tasks)) {
            // The update entity carries only the new state as the value to write. Which rows
            // change is decided entirely by the id list and state filter in the wrapper.
            DeliverTaskEntity deliverTaskEntity = new DeliverTaskEntity();
            deliverTaskEntity.setState(state);

            deliverTaskService.update(deliverTaskEntity, new QueryWrapper<DeliverTaskEntity>().lambda().in(DeliverTaskEntity::getId, tasks)
                    .eq(DeliverTaskEntity::getState, DeliverTaskStateEnum.TASK_ASSIGN.getCode()));
        }
    }

    /**
     * 装载参数校验
     *
     * @param asyncGoodsLoad 任务信息
     */
    private void goodsLoadParamsCheck(AsyncGoodsLoad asyncGoodsLoad) {
        // Only a missing task id or a repeat report throws; a blank workstation or vehicle number
        // is just logged and the load continues. The duplicate check runs before the archive step,
        // so a repeated report archives nothing.
        if (asyncGoodsLoad.getTaskId() == null) {
            log.error("商品装载-任务号为空！ 工作站号：{}", asyncGoodsLoad.getWorkstationNo());
            throw new RcsException("商品装载-任务号为空！");
        }
        boolean isExist = systemCacheService.fixedQueueContains("goods_load_check_queue_" + asyncGoodsLoad.getWorkstationNo(), asyncGoodsLoad.getTaskId().toString());
        if (isExist) {
            log.error("商品装载-任务ID已处理，重复上报！ 工作站号：{} 任务ID：{}", asyncGoodsLoad.getWorkstationNo(), asyncGoodsLoad.getTaskId());
            throw new RcsException("包裹供包-任务ID已处理，重复上报！");
        }
        if (StrUtil.isBlank(asyncGoodsLoad.getWorkstationNo())) {
            log.error("商品装载-工作站为空！");
        }
        if (StrUtil.isBlank(asyncGoodsLoad.getVehicleNo())) {
            log.error("商品装载-车号为空！ 工作站号：{}", asyncGoodsLoad.getWorkstationNo());
        } else {
            // 车号上已有非扫描状态的旧任务 直接归档
            List<DeliverTaskEntity> oldDeliverTaskEntity = deliverTaskService.list(new QueryWrapper<DeliverTaskEntity>().lambda()
                    .eq(DeliverTaskEntity::getVehicleNo, asyncGoodsLoad.getVehicleNo())
                    .ne(DeliverTaskEntity::getState, DeliverTaskStateEnum.SCAN.getCode()));
            // An archive failure is logged and swallowed, so the load proceeds with the old tasks
            // on this vehicle still in place.
            if (!oldDeliverTaskEntity.isEmpty()) {
                log.error("商品装载-车号有旧任务存在 直接归档！ 车号：{} 工作站号：{}", asyncGoodsLoad.getVehicleNo(), asyncGoodsLoad.getWorkstationNo());
                try {
                    deliverTaskService.archive(oldDeliverTaskEntity);
                } catch (Exception e) {
                    log.error("商品装载-归档失败！", e);
                }
            }
        }
    }

    /**
     * Completes a task when its goods drop. It validates, loads the task, sets the circulation
     * count, PROCESS_COMPLETE and the unload time, persists, reports the sort result upstream,
     * pushes the new state to the workstation and enqueues the task id. A missing task returns
     * without enqueuing.
     */
    @Override
    public void goodsUnload(AsyncGoodsUnload asyncGoodsUnload) {
        log.info("商品卸载-开始处理！ 任务号：{} 车号 {} 圈数 {}", asyncGoodsUnload.getTaskId(), asyncGoodsUnload.getVehicleNo(), asyncGoodsUnload.getCirculationCount());

        // 参数校验
        goodsUnloadParamsCheck(asyncGoodsUnload);

        // 查询任务对象属性
        DeliverTaskEntity deliverTaskEntity = deliverTaskService.getById(asyncGoodsUnload.getTaskId());
        if (null == deliverTaskEntity) {
            log.error("商品卸载-任务不存在！任务ID：{}", asyncGoodsUnload.getTaskId());
            return;
        }

        // 更新圈数
        deliverTaskEntity.setCirculationCount(asyncGoodsUnload.getCirculationCount());
        // 更新状态
        deliverTaskEntity.setState(DeliverTaskStateEnum.PROCESS_COMPLETE.getCode());
        // 更新卸载时间
        deliverTaskEntity.setUnloadTime(new Timestamp(System.currentTimeMillis()));
        // The task is saved before the upstream report, so an upstream failure leaves it completed
        // locally and is only logged. The unload time set above is also what
        // createSortReportReqDto reads for the drop time.
        deliverTaskService.updateById(deliverTaskEntity);

        // 生成回传信息
        SortReportReqDto sortReportReqDto = createSortReportReqDto(deliverTaskEntity);
        // 分拣结果回传
        UpstreamResDto<Boolean> booleanUpstreamResDto = requestUpstreamService.sortReport(sortReportReqDto);
        if (!booleanUpstreamResDto.getSuccess() || !booleanUpstreamResDto.getData()) {
            log.error("商品卸载-分拣结果回传响应失败！任务ID：{}", asyncGoodsUnload.getTaskId());
        }
        // 推送工作站
        DeliverTaskEntity statePushWorkstation = new DeliverTaskEntity();
        // The pushed entity carries only id and state, so the workstation receives a minimal state
        // change rather than the full task row.
        statePushWorkstation.setId(deliverTaskEntity.getId());
        statePushWorkstation.setState(DeliverTaskStateEnum.PROCESS_COMPLETE.getCode());
        WsManager.send(WebsocketMessage.builder()
                .workstationNo(deliverTaskEntity.getWorkstationNo())
                .type("TASK_STATE_CHANGE")
                .payload(statePushWorkstation)
                .build());

        // 记录已处理的任务id 用于重复上报校验
        systemCacheService.fixedSizeEnqueue("goods_unload_check_queue", deliverTaskEntity.getId().toString(), 10000);
        log.info("商品卸载-完成！ 任务号：{} 车号 {} 圈数 {}", asyncGoodsUnload.getTaskId(), asyncGoodsUnload.getVehicleNo(), asyncGoodsUnload.getCirculationCount());

    }


    /**
     * 商品卸载 参数校验
     *
     * @param asyncGoodsUnload 商品卸载对象
     */
    private void goodsUnloadParamsCheck(AsyncGoodsUnload asyncGoodsUnload) {
        // 任务ID
        if (null == asyncGoodsUnload.getTaskId()) {
            log.error("商品卸载-任务ID为空！");
            throw new RcsException("商品卸载-任务ID为空！");
        }
        // 车号
        if (StrUtil.isBlank(asyncGoodsUnload.getVehicleNo())) {
            // A missing vehicle number or circulation count is only logged. A null count still
            // reaches setCirculationCount in goodsUnload.
            log.error("商品卸载-车号为空！");
        }
        // 圈数
        if (null == asyncGoodsUnload.getCirculationCount()) {
            log.error("商品卸载-圈数为空！");
        }
        // 校验id重复
        boolean isExist = systemCacheService.fixedQueueContains("goods_unload_check_queue", asyncGoodsUnload.getTaskId().toString());
        // This queue key has no workstation suffix, unlike the load queue, so a task id unloaded
        // once is rejected from any workstation.
        if (isExist) {
            log.error("商品卸载-任务ID已处理，重复上报！任务ID：{}", asyncGoodsUnload.getTaskId());
            throw new RcsException("商品卸载-任务ID已处理，重复上报！");
        }
    }


    /**
     * Status 1 marks the container full under the chute's write lock; any other status lifts the
     * condition without taking the lock. Exceptions are logged and swallowed, including the
     * NullPointerException a null status raises on the comparison. The finally block unlocks only
     * when this thread holds the write lock, so the lift branch, which never locked, does not
     * raise IllegalMonitorStateException.
     */
    @Override
    public void containerFullPhotoelectricProcess(Long chuteId, Integer status) {
        ReentrantReadWriteLock chuteLock = ChuteLockHolder.getChuteLock(chuteId);
        try {
            if (1 == status) {
                chuteLock.writeLock().lock();
                log.info("满箱光电处理获取锁成功：格口：{}", chuteId);
                chuteService.containerFull(chuteId);
            } else {
                chuteService.containerFullLift(chuteId);
            }
        } catch (Exception e) {
            log.error("满箱光电处理-异常！", e);
        } finally {
            // 只有满箱时才加锁
            if (chuteLock.writeLock().isHeldByCurrentThread()) {
                chuteLock.writeLock().unlock();
                log.info("满箱光电处理释放锁成功：格口：{}", chuteId);
            }
        }
    }

    /**
     * Maps a photoelectric tag to a comma-separated list of chute ids from the cache, for example
     * "12,13". It then applies chuteFull when status is 1, or chuteFullLift otherwise, to each
     * chute in turn. Each chute's write lock is held only while that chute is processed. An error
     * on one chute is logged and the loop moves on, but a non-numeric id makes parseLong, which
     * sits outside the try, throw NumberFormatException and end the method.
     */
    @Override
    public void chuteFullPhotoelectricProcess(String tagId, Integer status) {
        log.info("滑槽光电处理开始： tagId：{}  状态：{}", tagId, status);
        // 获取ID列表字符串
        String chuteIds = systemCacheService.getMapValue("tag_id_chute_id_map", tagId, String.class);
        List<String> chuteIdList = StrUtil.split(chuteIds, ",");
        if (CollectionUtils.isEmpty(chuteIdList)) {
            log.warn("滑槽光电处理-格口列表为空！tagId：{}", tagId);
            return;
        }
        for (String chuteId : chuteIdList) {
            long id = Long.parseLong(chuteId);
            ReentrantReadWriteLock chuteLock = ChuteLockHolder.getChuteLock(id);
            log.info("滑槽光电处理-获取锁成功：格口：{}", chuteId);
            try {
                chuteLock.writeLock().lock();
                // The chute is read only after the lock is held, so the state passed on reflects
                // any change made by another holder of the same lock.
                ChuteEntity chuteEntity = chuteService.getById(id);
                if (1 == status) {
                    chuteService.chuteFull(chuteEntity);
                } else {
                    chuteService.chuteFullLift(chuteEntity);
                }
            } catch (Exception e) {
                log.error("滑槽光电处理-异常！", e);
            } finally {
                chuteLock.writeLock().unlock();
                log.info("滑槽光电处理-释放锁成功：格口：{}", chuteId);
            }
        }
        log.info("滑槽光电处理结束： tagId：{}  状态：{}", tagId, status);
    }

    /**
     * Only chutes of type NORMAL are handled; a missing chute or an exception chute returns early,
     * and a request matching the stored lock state is ignored.
     */
    @Override
    public void chuteLockUnLock(Long chuteId, Integer state) {
        log.info("按钮格口锁定解锁处理开始： 格口号：{}  状态：{}", chuteId, state);
        ChuteEntity chuteEntity = chuteService.getOne(
                new QueryWrapper<ChuteEntity>().lambda()
                        .eq(ChuteEntity::getId, chuteId)
                        .eq(ChuteEntity::getType, ChuteTypeEnum.NORMAL.getCode())
        );
        if (null == chuteEntity) {
            log.error("按钮格口锁定解锁处理-格口不存在或格口是异常口！ 格口：{}", chuteId);
            return;
        }
        // 状态未变化 不处理 例如原先锁定 如今还是锁定
        if (Objects.equals(state, chuteEntity.getLocked())) {
            log.error("按钮格口锁定指令状态错误！ 格口：{} 状态已经是：{}  ", chuteId, chuteEntity.getLocked());
            return;
        }
        // 赋值
        chuteEntity.setLocked(state);
        // 如果是解锁 看格口状态决定 可不可以解锁
        if (ChuteLockStateEnum.UNLOCKED.getCode() == state) {
            // An unlock is refused while the chute is full, its container is full or no container
            // is bound. The new state was set only in memory, so this return leaves the stored
            // lock unchanged and reports nothing upstream.
            if (chuteEntity.getChuteFull() == 1 || chuteEntity.getContainerFull() == 1 || chuteEntity.getPacked() == ChutePackedEnum.UN_BIND_CONTAINER.getCode()) {
                log.info("格口解锁-滑槽堵塞或满箱或未绑箱！格口：{}，滑槽状态：{}，满箱状态：{}，集包状态：{}", chuteId, chuteEntity.getChuteFull(), chuteEntity.getContainerFull(), chuteEntity.getPacked());
                return;
            }
            // 如果是解锁 需要回收该格口下的任务
            deliverTaskService.taskRecovery(chuteEntity);
            // Task recovery runs while the database still holds the locked state, since this
            // branch writes only at the shared update below. The event carrying the new state
            // follows the recovery.
            eventDispatcher.publishAsync(AsyncChuteStateChange.builder().toLocked(state).chuteNo(chuteEntity.getNo()).id(chuteEntity.getId()).build());
        } else {
            // 如果是锁定 需要为该格口下的任务重新分配格口（重新分配读取库中的锁定状态，先保存）
            chuteService.updateById(chuteEntity);
            deliverTaskService.reAssignChute(chuteEntity);
            eventDispatcher.publishAsync(
                    AsyncChuteStateChange.builder()
                            .toLocked(state)
                            .chuteNo(chuteEntity.getNo())
                            .id(chuteEntity.getId())
                            .build()
            );
        }
        // Persisted after the task recovery and the event (a lock is saved before its
        // reassignment too), and before reporting upstream. An upstream failure does not roll
        // this back.
        chuteService.updateById(chuteEntity);

        // 请求上游格口锁定/解锁
        chuteStateChangeReport(chuteEntity, state);
        log.info("按钮格口锁定解锁处理结束：格口号：{} 状态：{} ", chuteId, state);
    }

    /**
     * Sends the chute number, the requested state, channel "PLC" and a fresh request id. A
     * response that is unsuccessful or has a code other than 200 is only logged, and the lock
     * state already saved locally stays as it is.
     */
    private void chuteStateChangeReport(ChuteEntity chuteEntity, Integer state) {
        ChuteStateReqDto chuteStateReqDto = new ChuteStateReqDto();
        chuteStateReqDto.setChuteCode(chuteEntity.getNo());
        chuteStateReqDto.setStatus(state);
        chuteStateReqDto.setChannel("PLC");
        chuteStateReqDto.setRequestId(RequestIdGenerator.generateRequestId());
        UpstreamResDto<Boolean> upstreamResDto = requestUpstreamService.chuteStateReport(chuteStateReqDto);
        if (!upstreamResDto.getSuccess() || upstreamResDto.getCode() != 200) {
            log.error("请求锁格或解锁失败！ 格口：{} 上游系统返回：{}", chuteEntity.getNo(), upstreamResDto);
        }
    }

    /**
     * Loads the chute by id and hands it to packageCollectionRequest, which flips its packed state
     * when upstream accepts.
     */
    @Override
    public void chutePackageCollectionProcess(Long chuteId) {
        // 集包请求
        ChuteEntity chuteEntity = chuteService.getById(chuteId);

        packageCollectionRequest(chuteEntity);
    }

    /**
     * Forwards the equipment state upstream with a fresh request id. A failed or false response is
     * logged and nothing else changes.
     */
    @Override
    public void equipmentStateChange(AsyncEquipmentStateChange asyncEquipmentStateChange) {
        // 设备状态变化请求
        EquipmentStateReportDto equipmentStateReportDto = new EquipmentStateReportDto();
        equipmentStateReportDto.setRequestId(RequestIdGenerator.generateRequestId());
        equipmentStateReportDto.setStatus(asyncEquipmentStateChange.getState());
        UpstreamResDto<Boolean> booleanUpstreamResDto = requestUpstreamService.equipmentStateChangeReport(equipmentStateReportDto);
        if (!booleanUpstreamResDto.getSuccess() || !booleanUpstreamResDto.getData()) {
            log.error("设备状态上报失败");
        }
    }

    /**
     * Deduplicates, completes the original task if one is named, saves a warning row, creates an
     * exception task aimed at the physical exception chute and publishes a transport task to send
     * the vehicle there. The dedupe key is enqueued only at the end. A failure part way therefore
     * leaves the key out of the queue, and a rerun repeats steps already done, such as completing
     * the original task.
     */
    @Override
    public void warningProcess(AsyncCarouselExceptionReport asyncCarouselExceptionReport) {
        log.info("木马异常开始处理 {}", JSONUtil.toJsonStr(asyncCarouselExceptionReport));
        // 对当前异常信息生成唯一key
        String checkKey = asyncCarouselExceptionReport.getVehicleNo() + "_" + asyncCarouselExceptionReport.getTaskId()
                + "_" + asyncCarouselExceptionReport.getType() + "_" + asyncCarouselExceptionReport.getBarcode()
                + "_" + asyncCarouselExceptionReport.getCameraNo() + "_" + asyncCarouselExceptionReport.getLogicNo() + "_" + asyncCarouselExceptionReport.getWorkstationNo();
        // 查询重复
        boolean isExist = systemCacheService.fixedQueueContains("warning_check_queue", checkKey);
        // The key joins seven report fields with underscores, and string concatenation writes a
        // null field as "null". For vehicle V1, task 5, type 3, no barcode, camera 2, logic 7 and
        // workstation W1 it is "V1_5_3_null_2_7_W1". Reports differing in any of these fields
        // count as distinct.
        if (isExist) {
            log.warn("木马异常处理-任务已处理 {}", checkKey);
            return;
        }
        DeliverTaskEntity originalTask = null;
        if (null != asyncCarouselExceptionReport.getTaskId()) {
            // 更新原始任务状态
            originalTask = deliverTaskService.getById(asyncCarouselExceptionReport.getTaskId());
            // The original task is marked PROCESS_COMPLETE and saved. The same object is then
            // passed to getDeliverTaskEntity, which reuses it as the base of the new exception
            // task.
            if (null != originalTask) {
                originalTask.setState(DeliverTaskStateEnum.PROCESS_COMPLETE.getCode());
                deliverTaskService.updateById(originalTask);
            }
        }
        // 保存异常信息
        WarningEntity warningEntity = getWarningEntity(asyncCarouselExceptionReport);
        warningService.save(warningEntity);

        // 生成异常任务
        ChuteEntity chuteEntity = chuteService.getOne(new QueryWrapper<ChuteEntity>().lambda().eq(ChuteEntity::getType, ChuteTypeEnum.PHYSICAL_EXCEPTION.getCode()));
        // The chute looked up is the one of type PHYSICAL_EXCEPTION. Its number becomes both the
        // plan and the actual chute of the new task, and its coordinates give the transport
        // target.
        DeliverTaskEntity deliverTaskEntity = getDeliverTaskEntity(originalTask, asyncCarouselExceptionReport, chuteEntity);
        deliverTaskService.save(deliverTaskEntity);
        // 下发异常物理口运输任务

        float axisY;
        float axisX;
        // SystemUtils.getCarNumberType picks the target point. When it returns true, the chute's
        // own coordinates are used; otherwise they are shifted by -100 on X and -350 on Y, so a
        // chute at (1000, 2000) gives (900, 1650).
        if (SystemUtils.getCarNumberType(deliverTaskEntity.getVehicleNo())) {
            axisY = chuteEntity.getAxisY();
            axisX = chuteEntity.getAxisX();
        } else {
            axisY = chuteEntity.getAxisY() - 350;
            axisX = chuteEntity.getAxisX() - 100;
        }
        // 状态为初始状态0
        eventDispatcher.publishAsync(
                AsyncTransportTaskAssign.builder()
                        .workstationNo(asyncCarouselExceptionReport.getWorkstationNo())
                        .vehicleNo(asyncCarouselExceptionReport.getVehicleNo())
                        .taskId(deliverTaskEntity.getId())
                        .axisX(axisX)
                        .axisY(axisY)
                        .type(1)  // 异常口
                        .state(0)
                        .build()
        );

        // 队列保存 异常唯一key
        systemCacheService.fixedSizeEnqueue("warning_check_queue", checkKey, 100000);
        log.info("木马异常处理结束 {}", JSONUtil.toJsonStr(asyncCarouselExceptionReport));
    }

    /**
     * 获取异常实体对象
     *
     * @param asyncCarouselExceptionReport 木马异步异常上报对象
     * @return 异常实体对象
     */
    @NotNull
    private static WarningEntity getWarningEntity(AsyncCarouselExceptionReport asyncCarouselExceptionReport) {
        // 进行保存
        WarningEntity warningEntity = new WarningEntity();
        // Every warning is saved at WARN level whatever its type. The barcode is stored exactly as
        // reported, including any dimension prefix.
        warningEntity.setLevel(WarningLevelEnum.WARN.getLevel());
        warningEntity.setBarcode(asyncCarouselExceptionReport.getBarcode());
        warningEntity.setType(asyncCarouselExceptionReport.getType());
        warningEntity.setLogicNo(asyncCarouselExceptionReport.getLogicNo());
        warningEntity.setTaskId(asyncCarouselExceptionReport.getTaskId());
        warningEntity.setVehicleNo(asyncCarouselExceptionReport.getVehicleNo());
        warningEntity.setWorkstationNo(asyncCarouselExceptionReport.getWorkstationNo());
        warningEntity.setCameraNo(asyncCarouselExceptionReport.getCameraNo());
        return warningEntity;
    }

    /**
     * 获取异常任务实体对象
     *
     * @param originalTask                 原始任务
     * @param asyncCarouselExceptionReport 木马异步异常上报
     * @param chuteEntity                  格口对象
     * @return 异常任务实体对象
     */
    @NotNull
    private static DeliverTaskEntity getDeliverTaskEntity(DeliverTaskEntity originalTask, AsyncCarouselExceptionReport asyncCarouselExceptionReport, ChuteEntity chuteEntity) {
        // 复制原有任务 生成异常任务
        DeliverTaskEntity deliverTaskEntity;
        // With an original task, that object itself is modified and returned, not a copy, so the
        // caller's reference sees every change. Without one, a fresh entity is built.
        if (null != originalTask) {
            deliverTaskEntity = originalTask;
        } else {
            deliverTaskEntity = new DeliverTaskEntity();
        }

        // An empty barcode and zero dimensions remain in effect when the reported barcode is blank
        // or does not parse.
        String barcode = "";
        int length = 0;
        int width = 0;
        int height = 0;
        // 三维 eg: 98*92*87#37c2375e0587005d
        String rawBarcode = asyncCarouselExceptionReport.getBarcode();
        if (StrUtil.isNotBlank(rawBarcode)) {
            try {
                // Expects "L*W*H#code": for "30*20*10#ABC" the barcode becomes "ABC" and length,
                // width and height become 30, 20 and 10. Text after a second '#' is ignored. A
                // non-numeric dimension throws inside the try, keeping the barcode and any
                // dimension parsed before it.
                String[] split = rawBarcode.split("#");
                if (split.length >= 2) {
                    barcode = split[1];
                    String[] lwh = split[0].split("\\*");
                    if (lwh.length == 3) {
                        length = Integer.parseInt(lwh[0]);
                        width = Integer.parseInt(lwh[1]);
                        height = Integer.parseInt(lwh[2]);
                    } else {
                        log.warn("条码格式错误：缺少长宽高信息 -> {}", rawBarcode);
                    }
                } else {
                    log.warn("条码格式错误：缺少 '#' 分隔符 -> {}", rawBarcode);
                }
            } catch (Exception e) {
                log.error("解析条码异常：{}", rawBarcode, e);
            }
        } else {
            log.warn("条码为空");
        }

        // A blank parsed barcode leaves the existing one in place: the original task's, or none
        // for a fresh entity.
        if (StrUtil.isNotBlank(barcode)) {
            deliverTaskEntity.setBarcode(barcode);
        }
        // Parsed dimensions overwrite only fields that are already non-null. They replace an
        // original task's dimensions, with 0 wherever parsing gave no value, while null fields
        // stay null.
        if (!(null == deliverTaskEntity.getLength())) {
            deliverTaskEntity.setLength(length);
        }
        if (!(null == deliverTaskEntity.getWidth())) {
            deliverTaskEntity.setWidth(width);
        }
        if (!(null == deliverTaskEntity.getHeight())) {
            deliverTaskEntity.setHeight(height);
        }
        deliverTaskEntity.setLogicNo(asyncCarouselExceptionReport.getLogicNo());
        if (null != asyncCarouselExceptionReport.getCameraNo()) {
            deliverTaskEntity.setCameraNo(asyncCarouselExceptionReport.getCameraNo().toString());
        }
        // Records the reported task id even when no task with that id was found.
        // createSortReportReqDto later uses it to build the upstream task id.
        deliverTaskEntity.setOriginalTaskId(asyncCarouselExceptionReport.getTaskId());
        deliverTaskEntity.setWorkstationNo(asyncCarouselExceptionReport.getWorkstationNo());
        deliverTaskEntity.setVehicleNo(asyncCarouselExceptionReport.getVehicleNo());
        deliverTaskEntity.setState(DeliverTaskStateEnum.TASK_ASSIGN.getCode());
        // Plan and actual chute are both the exception chute. As long as neither is changed,
        // createSortReportReqDto finds the actual chute in the plan list and reports SUCCESS.
        deliverTaskEntity.setPlanChuteNo(chuteEntity.getNo());
        // 不可能是原来的id 重置
        deliverTaskEntity.setId(null);
        // Clearing the id above makes save insert a new row, leaving the original task's row in
        // place. An OVERLAP report gets CHUTE_LOCK_OVERSIZE as its error reason, and every other
        // type gets OTHER_ERROR.
        if (asyncCarouselExceptionReport.getType() == WaringTypeEnum.OVERLAP.getCode()) {
            deliverTaskEntity.setErrorReason(ErrorReasonEnum.CHUTE_LOCK_OVERSIZE.getCode());
        } else {
            deliverTaskEntity.setErrorReason(ErrorReasonEnum.OTHER_ERROR.getCode());
        }
        deliverTaskEntity.setActualChuteNo(chuteEntity.getNo());
        return deliverTaskEntity;
    }

    /**
     * 集包请求
     *
     * @param chuteEntity 格口对象
     */
    private void packageCollectionRequest(ChuteEntity chuteEntity) {
        // Toggles the chute's packed state only when upstream answers success with code 200:
        // UN_BIND_CONTAINER becomes BIND_CONTAINER, and any other value becomes UN_BIND_CONTAINER.
        // On failure the chute is left unchanged and the response is logged.
        ParcelSetReqDto parcelSetReqDto = new ParcelSetReqDto();
        parcelSetReqDto.setChuteCode(chuteEntity.getNo());
        parcelSetReqDto.setRequestId(RequestIdGenerator.generateRequestId());

        UpstreamResDto<Boolean> upstreamResDto = requestUpstreamService.parcelSet(parcelSetReqDto);
        if (upstreamResDto.getSuccess() && upstreamResDto.getCode() == 200) {     // 是否成功且返回的成功参数为200
            // 更新集包状态
            if (chuteEntity.getPacked() == ChutePackedEnum.UN_BIND_CONTAINER.getCode()) {
                chuteEntity.setPacked(ChutePackedEnum.BIND_CONTAINER.getCode());
            } else {
                chuteEntity.setPacked(ChutePackedEnum.UN_BIND_CONTAINER.getCode());
            }
            chuteService.updateById(chuteEntity);
            log.info("请求集包成功！ 格口：{}", chuteEntity.getNo());
        } else {
            log.error("请求集包失败！ 格口：{} 上游系统返回：{}", chuteEntity.getNo(), upstreamResDto);
        }
    }

    /**
     * @param deliverTaskEntity 任务对象
     * @return 分拣回传对象
     */
    private SortReportReqDto createSortReportReqDto(DeliverTaskEntity deliverTaskEntity) {
        // A manual barcode, when present, is reported instead of the scanned one.
        SortReportReqDto sortReportReqDto = new SortReportReqDto();
        if (StrUtil.isNotBlank(deliverTaskEntity.getManualBarcode())) {
            sortReportReqDto.setBarcode(deliverTaskEntity.getManualBarcode());
        } else {
            sortReportReqDto.setBarcode(deliverTaskEntity.getBarcode());
        }
        // 分拣结果
        sortReportReqDto.setSortResult(StrUtil.split(deliverTaskEntity.getPlanChuteNo(), ",").contains(deliverTaskEntity.getActualChuteNo()) ? SortResultEnum.SUCCESS.getCode() : SortResultEnum.FAILED.getCode());
        // SUCCESS means the actual chute number is one of the comma-separated plan chute numbers.
        sortReportReqDto.setErrorReason(deliverTaskEntity.getErrorReason());
        // For the sort result above, plan "A1,A2" with actual "A2" gives SUCCESS, while actual
        // "A3" gives FAILED.
        sortReportReqDto.setOriginalChuteCode(deliverTaskEntity.getPlanChuteNo());
        sortReportReqDto.setActualChuteCode(deliverTaskEntity.getActualChuteNo());
        sortReportReqDto.setTrayNo(deliverTaskEntity.getVehicleNo());
        sortReportReqDto.setCirculationCount(deliverTaskEntity.getCirculationCount());
        // 任务id
        if (null == deliverTaskEntity.getOriginalTaskId() || 0L == deliverTaskEntity.getOriginalTaskId()) {
            // Upstream task ids carry a "3d-" prefix and name the original task when there is one.
            // An exception task with id 88 and original task 5 reports "3d-5". A task whose
            // original id is null or 0 reports its own id, for example "3d-88".
            sortReportReqDto.setTaskId("3d-" + deliverTaskEntity.getId().toString());
        } else {
            sortReportReqDto.setTaskId("3d-" + deliverTaskEntity.getOriginalTaskId());
        }
        // unloadTime must already be set when this runs, as goodsUnload does just before calling
        // it. The drop time is sent as epoch milliseconds.
        sortReportReqDto.setDropGoodsTime(deliverTaskEntity.getUnloadTime().getTime());
        return sortReportReqDto;
    }
}
