/*
 * Manages delivery tasks for parcels that enter workstations. Each induction event creates and
 * saves a task row. Depending on the sort mode, the parcel is then either released at once or
 * handed to an operator through websocket MANUAL_INPUT messages and a per-workstation cache entry.
 * Tracked mode decides on the camera barcode alone, while untracked and mixed modes call an
 * upstream OCR service on the stored photo and check the structured address it returns. Chute
 * numbers come from an upstream chute request and are stored comma-separated in planChuteNo;
 * matchChuteAndPostTask turns them into a transport assignment under a per-chute read lock,
 * falling back to suspension on the first chute or to the physical exception chute. Suspended
 * tasks are reissued by taskRecovery, and archive moves task rows into the history table.
 */
package com.velreto.rcs.domain.deliver.task.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.velreto.rcs.domain.chute.entity.ChuteEntity;
import com.velreto.rcs.domain.chute.enums.ChuteLockStateEnum;
import com.velreto.rcs.domain.chute.enums.ChuteTypeEnum;
import com.velreto.rcs.domain.chute.holder.ChuteLockHolder;
import com.velreto.rcs.domain.chute.mapper.ChuteMapper;
import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskEntity;
import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskHistoryEntity;
import com.velreto.rcs.domain.deliver.task.enums.DeliverTaskStateEnum;
import com.velreto.rcs.domain.deliver.task.mapper.DeliverTaskMapper;
import com.velreto.rcs.domain.deliver.task.service.DeliverTaskHistoryService;
import com.velreto.rcs.domain.deliver.task.service.DeliverTaskService;
import com.velreto.rcs.domain.dispatch.enums.WorkModeEnum;
import com.velreto.rcs.domain.dispatch.enums.WorkstationErrorEnum;
import com.velreto.rcs.domain.event.async.AsyncParcelInduction;
import com.velreto.rcs.domain.event.async.AsyncPassThrough;
import com.velreto.rcs.domain.event.async.AsyncScadaGoodsLoad;
import com.velreto.rcs.domain.event.async.AsyncTransportTaskAssign;
import com.velreto.rcs.domain.upstream.dto.req.ChuteReqDto;
import com.velreto.rcs.domain.upstream.dto.req.OcrReqDto;
import com.velreto.rcs.domain.upstream.dto.res.ChuteResDto;
import com.velreto.rcs.domain.upstream.dto.res.OcrResDto;
import com.velreto.rcs.domain.upstream.dto.res.UpstreamResDto;
import com.velreto.rcs.domain.upstream.service.RequestUpstreamService;
import com.velreto.rcs.domain.workstation.dto.ManualInputDto;
import com.velreto.rcs.framework.cache.SystemCacheService;
import com.velreto.rcs.framework.entity.AbstractEntity;
import com.velreto.rcs.framework.message.EventDispatcher;
import com.velreto.rcs.framework.util.AggressiveFileLoader;
import com.velreto.rcs.framework.util.RequestIdGenerator;
import com.velreto.rcs.framework.util.SystemUtils;
import com.velreto.rcs.framework.web.Query;
import com.velreto.rcs.framework.websocket.WebsocketMessage;
import com.velreto.rcs.framework.websocket.WsManager;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Desc 分拣实例服务
 */
@Service("deliverTaskService")
public class DeliverTaskServiceImpl extends ServiceImpl<DeliverTaskMapper, DeliverTaskEntity> implements DeliverTaskService {

    private static final Logger log = LoggerFactory.getLogger(DeliverTaskServiceImpl.class);

    /**
     * Upstream client used for both the chute request in chuteRequest and the OCR call in ocr.
     */
    @Resource
    private RequestUpstreamService requestUpstreamService;

    /**
     * Receives every asynchronous event this service emits: pass-through replies, transport task
     * assignments and SCADA goods-load notices.
     */
    @Resource
    private EventDispatcher eventDispatcher;

    /**
     * Holds the per-workstation manual-input entries and the induction check queues, and supplies
     * the photo_path setting read when building OCR requests.
     */
    @Resource
    private SystemCacheService systemCacheService;

    /**
     * Reads chute rows by number for matching and fallback, and by type for the physical exception
     * lookup.
     */
    @Resource
    private ChuteMapper chuteMapper;

    /**
     * Backs the barcode lookup in getTaskByBarcode and is the table archive copies task rows into.
     */
    @Resource
    private DeliverTaskHistoryService deliverTaskHistoryService;

    /**
     * Each filter is added only when the query map contains its key, so an empty query pages
     * through every task. The request keys slotNo and sourceSlotNo map onto planChuteNo and
     * sourceChuteNo, and results are sorted newest loadTime first.
     */
    @Override
    public IPage<DeliverTaskEntity> findPage(Query<DeliverTaskEntity> query) {
        return page(
                query.getPage(),
                new LambdaQueryWrapper<DeliverTaskEntity>()
                        .eq(query.containsKey("id"), AbstractEntity::getId, query.get("id"))
                        .eq(query.containsKey("state"), DeliverTaskEntity::getState, query.get("state"))
                        .eq(query.containsKey("workstationNo"), DeliverTaskEntity::getWorkstationNo, query.get("workstationNo"))
                        .eq(query.containsKey("slotNo"), DeliverTaskEntity::getPlanChuteNo, query.get("slotNo"))
                        .eq(query.containsKey("barcode"), DeliverTaskEntity::getBarcode, query.get("barcode"))
                        .eq(query.containsKey("cameraNo"), DeliverTaskEntity::getCameraNo, query.get("cameraNo"))
                        .eq(query.containsKey("sourceSlotNo"), DeliverTaskEntity::getSourceChuteNo, query.get("sourceSlotNo"))
                        .eq(query.containsKey("logicNo"), DeliverTaskEntity::getLogicNo, query.get("logicNo"))
                        .orderByDesc(DeliverTaskEntity::getLoadTime)
        );
    }

    /**
     * Creates the task first so that its id is available to both branches. A barcode that is
     * non-blank and does not contain the lowercase text noread releases the parcel with pass 0 and
     * returns the id; any other barcode holds the parcel for manual input and returns null. For
     * example, AB123 is released, while noread or a blank value goes to the operator.
     */
    @Override
    public Long trackedSort(AsyncParcelInduction asyncParcelInduction) {
        // 任务创建
        DeliverTaskEntity deliverTaskEntity = taskCreate(asyncParcelInduction);
        // 检查条码是否为空
        if (StrUtil.isNotBlank(asyncParcelInduction.getBarcode()) && !asyncParcelInduction.getBarcode().contains("noread")) {
            // 发送放行消息
            eventDispatcher.publishAsync(
                    AsyncPassThrough.builder()
                            .workstationNo(asyncParcelInduction.getWorkstationNo())
                            .taskId(deliverTaskEntity.getId())
                            .applyId(asyncParcelInduction.getApplyId())
                            .pass(0)
                            .build()
            );
            // The screen receives payload true alongside the asynchronous pass event, so both the
            // dispatcher listeners and the workstation UI learn of the release.
            WsManager.send(WebsocketMessage.builder().type("PASS").workstationNo(asyncParcelInduction.getWorkstationNo()).payload(true).msg("0").build());
            log.info("tracked分拣模式读码相机已识别到条码，直接放行！！！工作站号：{} 任务ID：{} 申请ID：{} 条码：{}", asyncParcelInduction.getWorkstationNo(), deliverTaskEntity.getId(), asyncParcelInduction.getApplyId(), asyncParcelInduction.getBarcode());
            // 返回任务ID
            return deliverTaskEntity.getId();
        } else {
            // 打印noread日志
            log.warn("tracked分拣模式读码相机未识别到条码，开启人工处理！！！工作站号：{} 任务ID：{} 申请ID：{}", asyncParcelInduction.getWorkstationNo(), deliverTaskEntity.getId(), asyncParcelInduction.getApplyId());
            // Builds the manual-input payload inline with an empty barcode, because the camera
            // read gave nothing usable, and tags it with the tracked mode code.
            ManualInputDto inputInfo = new ManualInputDto();
            inputInfo.setApplyId(asyncParcelInduction.getApplyId());
            inputInfo.setTaskId(deliverTaskEntity.getId());
            inputInfo.setBarcode("");
            inputInfo.setWorkstationNo(asyncParcelInduction.getWorkstationNo());
            inputInfo.setWorkMode(WorkModeEnum.TRACKED.getCode());
            WsManager.send(WebsocketMessage.builder().workstationNo(asyncParcelInduction.getWorkstationNo()).type("MANUAL_INPUT").payload(inputInfo).build());
            // The cache key is per workstation: workstation W3 gives workstation_inputting_W3. It
            // holds the same payload that was just sent to the screen.
            systemCacheService.set("workstation_inputting_" + asyncParcelInduction.getWorkstationNo(), inputInfo);
            // Replies to the workstation with payload false and the NOREAD error code as msg, so
            // no release happens on this branch.
            WsManager.send(WebsocketMessage.builder().type("PASS").workstationNo(asyncParcelInduction.getWorkstationNo()).payload(false).msg(WorkstationErrorEnum.NOREAD.getCode().toString()).build());
            // 记录待检查的申请ID
            systemCacheService.fixedSizeEnqueue("parcel_induction_check_queue_" + asyncParcelInduction.getWorkstationNo(), asyncParcelInduction.getApplyId().toString(), 10000);
            // Null tells the caller that no task id is released yet; the id already travels in the
            // manual-input payload and the cache entry for the operator's follow-up.
            return null;
        }
    }

    /**
     * Runs inside a transaction that rolls back on any Exception, covering the task insert and the
     * OCR field update. The parcel is released only when the OCR envelope is valid and the address
     * has a postal code, country, street and a building name or number. Otherwise the recognized
     * fields are still saved and the operator is asked for input.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long untrackedSort(AsyncParcelInduction asyncParcelInduction) {
        // 任务创建
        DeliverTaskEntity deliverTaskEntity = taskCreate(asyncParcelInduction);
        // ocr识别
        OcrResDto ocrResDto = ocr(deliverTaskEntity);
        // The envelope check runs first, so get(0) and the nested getters are only reached once
        // the output list is known to be non-empty and each level non-null.
        if (untrackedAndMixedSortOcrResCheck(ocrResDto)
                && untrackedAndMixedSortOcrResCheck(ocrResDto.getOutput().get(0).getResult().getContent().getStructuredInformation())) {
            // 取出OCR结构化信息
            OcrResDto.StructuredInformation structuredInformation = ocrResDto.getOutput().get(0).getResult().getContent().getStructuredInformation();
            // 更新OCR信息
            ocrInfoUpdate(deliverTaskEntity, structuredInformation);
            // 发送放行消息
            eventDispatcher.publishAsync(
                    AsyncPassThrough.builder()
                            .workstationNo(asyncParcelInduction.getWorkstationNo())
                            .taskId(deliverTaskEntity.getId())
                            .applyId(asyncParcelInduction.getApplyId())
                            .pass(0)
                            .build()
            );
            // 返回任务ID
            return deliverTaskEntity.getId();
        } else {
            // When the envelope passed but the address failed, the partial fields are still
            // written to the task before manual input starts; a failed envelope writes nothing.
            if (untrackedAndMixedSortOcrResCheck(ocrResDto)) {
                // 取出OCR结构化信息
                OcrResDto.StructuredInformation structuredInformation = ocrResDto.getOutput().get(0).getResult().getContent().getStructuredInformation();
                // 更新OCR信息
                ocrInfoUpdate(deliverTaskEntity, structuredInformation);
            }
            log.warn("untracked分拣模式，OCR识别异常，开始人工处理！工作站号：{} 任务ID：{} 申请ID：{} OCR识别内容：{}", asyncParcelInduction.getWorkstationNo(), deliverTaskEntity.getId(), asyncParcelInduction.getApplyId(), ocrResDto);
            // Manual input goes through the shared helper here, tagged with the untracked mode
            // code.
            manualInput(asyncParcelInduction, deliverTaskEntity.getId(), WorkModeEnum.UNTRACKED.getCode());
            // 记录待检查的申请ID
            systemCacheService.fixedSizeEnqueue("parcel_induction_check_queue_" + asyncParcelInduction.getWorkstationNo(), asyncParcelInduction.getApplyId().toString(), 10000);
            // Returns null, as the tracked no-read branch does, after queueing the apply id under
            // the workstation's check queue.
            return null;
        }
    }

    /**
     * Like untrackedSort, it returns the task id on release and null while manual input is
     * awaited.
     */
    @Override
    public Long mixedSort(AsyncParcelInduction asyncParcelInduction) {
        // 任务创建
        DeliverTaskEntity deliverTaskEntity = taskCreate(asyncParcelInduction);
        // ocr识别
        OcrResDto ocrResDto = ocr(deliverTaskEntity);
        // Release also requires a non-blank tracking number, checked by mixedSortOcrResCheck; the
        // envelope check again guards the get(0) chain.
        if (untrackedAndMixedSortOcrResCheck(ocrResDto) && mixedSortOcrResCheck(ocrResDto.getOutput().get(0).getResult().getContent().getStructuredInformation())) {
            // 发送放行消息
            eventDispatcher.publishAsync(
                    AsyncPassThrough.builder()
                            .workstationNo(asyncParcelInduction.getWorkstationNo())
                            .taskId(deliverTaskEntity.getId())
                            .applyId(asyncParcelInduction.getApplyId())
                            .pass(0)
                            .build()
            );
            // 更新OCR信息
            OcrResDto.StructuredInformation structuredInformation = ocrResDto.getOutput().get(0).getResult().getContent().getStructuredInformation();
            // In this mode the release event is published before the OCR fields are saved, the
            // reverse of the untracked order.
            ocrInfoUpdate(deliverTaskEntity, structuredInformation);
            // 返回任务ID
            return deliverTaskEntity.getId();
        } else {
            // Same partial save as in untracked mode: fields are kept whenever the envelope is
            // valid, even if the address or tracking number is incomplete.
            if (untrackedAndMixedSortOcrResCheck(ocrResDto)) {
                // 更新OCR信息
                OcrResDto.StructuredInformation structuredInformation = ocrResDto.getOutput().get(0).getResult().getContent().getStructuredInformation();
                ocrInfoUpdate(deliverTaskEntity, structuredInformation);
            }
            log.warn("mixed分拣模式，OCR部分内容识别失败，开始人工处理！工作站号：{} 任务ID：{} 申请ID：{} OCR识别内容：{}", asyncParcelInduction.getWorkstationNo(), deliverTaskEntity.getId(), asyncParcelInduction.getApplyId(), ocrResDto);
            manualInput(asyncParcelInduction, deliverTaskEntity.getId(), WorkModeEnum.MIXED.getCode());
            // Unlike the other two modes, this branch does not add the apply id to the induction
            // check queue before returning null.
            return null;
        }
    }

    /**
     * 开始人工处理：下发人工输入信息，记录工作站输入中状态，并回复不放行（NOREAD）
     */
    private void manualInput(AsyncParcelInduction asyncParcelInduction, Long taskId, String workMode) {
        // Leaves the barcode unset, unlike the inline tracked version, which sets it to an empty
        // string.
        ManualInputDto inputInfo = new ManualInputDto();
        inputInfo.setApplyId(asyncParcelInduction.getApplyId());
        inputInfo.setTaskId(taskId);
        inputInfo.setWorkstationNo(asyncParcelInduction.getWorkstationNo());
        inputInfo.setWorkMode(workMode);
        // The screen payload is sent before the cache entry is written and before the PASS false
        // reply, the same order trackedSort uses.
        WsManager.send(WebsocketMessage.builder().workstationNo(asyncParcelInduction.getWorkstationNo()).type("MANUAL_INPUT").payload(inputInfo).build());
        systemCacheService.set("workstation_inputting_" + asyncParcelInduction.getWorkstationNo(), inputInfo);
        WsManager.send(WebsocketMessage.builder().type("PASS").workstationNo(asyncParcelInduction.getWorkstationNo()).payload(false).msg(WorkstationErrorEnum.NOREAD.getCode().toString()).build());
    }

    /**
     * Only NORMAL chutes are handled. For them, every task whose actual chute is this one and
     * whose state is ON_WAY_CONFIRM or TASK_ASSIGN goes through matchChuteAndPostTask again; that
     * method rereads the planned list, persists each task and republishes it.
     */
    @Override
    public void reAssignChute(ChuteEntity chuteEntity) {
        // 检查是否正常格口
        if (chuteEntity.getType() != ChuteTypeEnum.NORMAL.getCode()) {
            return;
        }
        log.info("{} 锁格-任务重新分配格口处理开始", chuteEntity.getNo());
        List<DeliverTaskEntity> deliverTaskEntities = this.list(
                new QueryWrapper<DeliverTaskEntity>()
                        .lambda()
                        .eq(DeliverTaskEntity::getActualChuteNo, chuteEntity.getNo())
                        .in(DeliverTaskEntity::getState, DeliverTaskStateEnum.ON_WAY_CONFIRM.getCode(), DeliverTaskStateEnum.TASK_ASSIGN.getCode())
        );
        for (DeliverTaskEntity deliverTaskEntity : deliverTaskEntities) {
            matchChuteAndPostTask(deliverTaskEntity);
            log.info("{} 锁格-任务 {} 格口重新分配成 {}", chuteEntity.getNo(), deliverTaskEntity.getId(), deliverTaskEntity.getPlanChuteNo());
        }
        log.info("{} 锁格-任务重新分配格口处理完成 ", chuteEntity.getNo());
    }

    /**
     * Walks planChuteNo in order and assigns the first chute that exists and is unlocked; that
     * chute gets a transport assignment with state 0 and the task is set to TASK_ASSIGN. If no
     * chute qualifies, the first listed chute is used with state 1 and the task becomes SUSPEND. A
     * blank list or a missing first chute sends the task to the physical exception chute. The task
     * is then saved through an update that skips rows already in PROCESS_COMPLETE, and the SCADA
     * and UI messages follow in every case.
     */
    @Override
    public void matchChuteAndPostTask(DeliverTaskEntity deliverTaskEntity) {
        // 检查是否为空
        String planChuteNo = deliverTaskEntity.getPlanChuteNo();
        if (StrUtil.isNotBlank(planChuteNo)) {
            // Set only when a chute is actually assigned in the loop; it decides whether the
            // suspend fallback runs afterwards.
            boolean postTask = false;
            // 将字符串转换为String 以逗号分隔
            List<String> chutes = StrUtil.split(planChuteNo, ",");
            // For example, planChuteNo A12,B03 splits into [A12, B03]. A12 is tried first, and B03
            // is tried only if A12 is missing, locked or throws.
            if (!chutes.isEmpty()) {
                for (String chuteNo : chutes) {
                    // 获取格口
                    ChuteEntity entity = chuteMapper.selectOne(
                            new QueryWrapper<ChuteEntity>()
                                    .lambda().eq(ChuteEntity::getNo, chuteNo)
                    );
                    // A listed chute with no row is skipped before the try block, so the finally
                    // unlock never runs for an entry whose lock was never taken.
                    if (entity == null) {
                        log.error("格口匹配错误！格口不存在：{} 任务 {}", chuteNo, deliverTaskEntity.getId());
                        continue;
                    }
                    // 获取格口读写锁
                    final ReentrantReadWriteLock chuteLock = ChuteLockHolder.getChuteLock(entity.getId());
                    try {
                        // 获取读锁
                        chuteLock.readLock().lock();
                        // The chute row is read a second time once the read lock is held, so the
                        // lock state checked below is read while no thread holds the write lock of
                        // the same ReentrantReadWriteLock; the first read only served to find the
                        // id.
                        log.info("投递匹配格口-获取读锁成功 格口号：{}", chuteNo);
                        // 重新获取最新的格口数据
                        ChuteEntity chuteEntity = chuteMapper.selectOne(
                                new QueryWrapper<ChuteEntity>()
                                        .lambda().eq(ChuteEntity::getNo, chuteNo)
                        );
                        // 检查格口是否可用
                        if (checkChute(chuteEntity)) {
                            // Coordinates come from the fresh row. For chute id 601, when
                            // getCarNumberType returns false, Y drops by 350 and X by 100, so (x
                            // 1200, y 800) becomes (x 1100, y 450).
                            float y = chuteEntity.getAxisY();
                            float x = chuteEntity.getAxisX();
                            // 601号格口按车牌类型调整坐标
                            if (601 == chuteEntity.getId()) {
                                boolean carNumberType = SystemUtils.getCarNumberType(deliverTaskEntity.getVehicleNo());
                                if (!carNumberType) {
                                    y -= 350;
                                    x -= 100;
                                }
                            }
                            // 分配格口成功，下发任务
                            eventDispatcher.publishAsync(
                                    AsyncTransportTaskAssign
                                            .builder()
                                            .workstationNo(deliverTaskEntity.getWorkstationNo())
                                            .taskId(deliverTaskEntity.getId())
                                            .vehicleNo(deliverTaskEntity.getVehicleNo())
                                            .axisX(x)
                                            .axisY(y)
                                            .state(0)
                                            .type(1)
                                            .build()
                            );
                            // 更新任务状态
                            deliverTaskEntity.setActualChuteNo(chuteEntity.getNo());
                            // Only the in-memory entity changes here; it is persisted by the
                            // guarded update after the loop.
                            deliverTaskEntity.setState(DeliverTaskStateEnum.TASK_ASSIGN.getCode());
                            postTask = true;
                            // The break stops at the first usable chute, and the finally block
                            // still releases the read lock on the way out.
                            break;
                        }
                    } catch (Exception e) {
                        // A failure for one chute is logged, and the loop moves on to the next
                        // listed chute after the finally releases the lock.
                        log.error("格口匹配错误！", e);
                        log.error("{} 箱满-任务 {} 匹配失败", chuteNo, deliverTaskEntity.getId());
                    } finally {
                        chuteLock.readLock().unlock();
                        log.info("投递匹配格口-释放读锁成功 格口号：{}", chuteNo);
                    }
                }
                // 所有分配的格口均不可用，挂起到第一个格口
                if (!postTask) {
                    // 直接匹配配置第一个格口
                    ChuteEntity chuteEntity = chuteMapper.selectOne(
                            new QueryWrapper<ChuteEntity>()
                                    .lambda().eq(ChuteEntity::getNo, chutes.get(0))
                    );
                    // The first chute is read without a lock and whatever its lock state, since
                    // the task is only set to SUSPEND on it rather than assigned.
                    if (chuteEntity == null) {
                        // 第一个格口不存在，按无格口处理，投递物理异常口
                        toPhysicalException(deliverTaskEntity);
                    } else {
                        float y = chuteEntity.getAxisY();
                        float x = chuteEntity.getAxisX();
                        // 601号格口按车牌类型调整坐标
                        if (601 == chuteEntity.getId()) {
                            boolean carNumberType = SystemUtils.getCarNumberType(deliverTaskEntity.getVehicleNo());
                            if (!carNumberType) {
                                y -= 350;
                                x -= 100;
                            }
                        }
                        // 一个可用格口都没分到，直接使用第一个格口
                        eventDispatcher.publishAsync(
                                AsyncTransportTaskAssign
                                        .builder()
                                        .workstationNo(deliverTaskEntity.getWorkstationNo())
                                        .taskId(deliverTaskEntity.getId())
                                        .vehicleNo(deliverTaskEntity.getVehicleNo())
                                        .axisX(x)
                                        .axisY(y)
                                        .state(1)
                                        .type(1)
                                        .build()
                        );
                        // 更新任务状态
                        deliverTaskEntity.setActualChuteNo(chuteEntity.getNo());
                        // SUSPEND, with this chute recorded as the actual chute, is the
                        // combination taskRecovery later searches for to reissue the task; note
                        // that the event above carries state 1 rather than 0.
                        deliverTaskEntity.setState(DeliverTaskStateEnum.SUSPEND.getCode());
                    }
                }
            } else {
                // Reached when splitting the plan yields no entries.
                toPhysicalException(deliverTaskEntity);
            }
        } else {
            // A blank plan goes straight to the physical exception chute; this includes the empty
            // string that chuteRequest stores after an upstream failure.
            toPhysicalException(deliverTaskEntity);
        }
        // 保存任务
        update(deliverTaskEntity, new QueryWrapper<DeliverTaskEntity>()
                .lambda().eq(AbstractEntity::getId, deliverTaskEntity.getId())
                // 不会把已完成的任务更新本状态
                .ne(DeliverTaskEntity::getState, DeliverTaskStateEnum.PROCESS_COMPLETE.getCode())
        );
        // 发送任务消息
        eventDispatcher.publishAsync(
                AsyncScadaGoodsLoad.builder()
                        .workstationNo(deliverTaskEntity.getWorkstationNo())
                        .vehicleNo(deliverTaskEntity.getVehicleNo())
                        .slotNo(StrUtil.isNotBlank(deliverTaskEntity.getActualChuteNo()) ? deliverTaskEntity.getActualChuteNo() : deliverTaskEntity.getPlanChuteNo())
                        .build()
        );
        // 发送UI消息
        DeliverTaskEntity statePushWorkstation = new DeliverTaskEntity();
        // The update above leaves a PROCESS_COMPLETE row untouched, yet the SCADA notice is still
        // sent; that notice uses the actual chute, falling back to the plan. The UI payload is a
        // bare entity with only id and state set, so the screen receives the new state without the
        // other task fields.
        statePushWorkstation.setId(deliverTaskEntity.getId());
        statePushWorkstation.setState(deliverTaskEntity.getState());
        WsManager.send(WebsocketMessage.builder().workstationNo(deliverTaskEntity.getWorkstationNo()).type("TASK_STATE_CHANGE").payload(statePushWorkstation).build());
    }

    /**
     * 检查格口是否可用
     *
     * @param chuteEntity 格口实体类
     * @return 结果
     */
    private boolean checkChute(ChuteEntity chuteEntity) {
        // 检查锁格
        return chuteEntity.getLocked() == (ChuteLockStateEnum.UNLOCKED.getCode());
    }

    /**
     * 投递到物理异常格口
     *
     * @param deliverTaskEntity 任务实体类
     */
    private void toPhysicalException(DeliverTaskEntity deliverTaskEntity) {
        // The physical exception chute is found by type rather than by number, so exactly one
        // chute row of that type is expected for selectOne.
        ChuteEntity physicalException = chuteMapper.selectOne(
                new QueryWrapper<ChuteEntity>()
                        .lambda().eq(ChuteEntity::getType, ChuteTypeEnum.PHYSICAL_EXCEPTION.getCode())
        );
        // 判断车牌号是什么类型
        boolean carNumberType = SystemUtils.getCarNumberType(deliverTaskEntity.getVehicleNo());
        // Unlike chute matching, where the 350/100 offset applies only to chute 601, here it
        // applies to every vehicle whose getCarNumberType is false: an exception chute at (x 500,
        // y 900) becomes (x 400, y 550).
        float y;
        float x;
        // 使用绑定物理异常口坐标
        if (carNumberType) {
            y = physicalException.getAxisY();
            x = physicalException.getAxisX();
        } else {
            y = physicalException.getAxisY() - 350;
            x = physicalException.getAxisX() - 100;
        }
        // 投递物理异常
        eventDispatcher.publishAsync(
                AsyncTransportTaskAssign.builder()
                        .workstationNo(deliverTaskEntity.getWorkstationNo())
                        .taskId(deliverTaskEntity.getId())
                        .vehicleNo(deliverTaskEntity.getVehicleNo())
                        .axisX(x)
                        .axisY(y)
                        .type(1)
                        .state(0)
                        .build()
        );
        // 更新任务
        deliverTaskEntity.setActualChuteNo(physicalException.getNo());
        // The task ends as TASK_ASSIGN with the exception chute as its actual chute; the caller
        // persists it.
        deliverTaskEntity.setState(DeliverTaskStateEnum.TASK_ASSIGN.getCode());
    }

    @Override
    public DeliverTaskHistoryEntity getTaskByBarcode(String barcode) {
        // Searches the history table, not the live task table, so only archived tasks are found.
        // With several matches, limit 1 returns a single row in whatever order the database
        // yields.
        return deliverTaskHistoryService.getOne(
                new QueryWrapper<DeliverTaskHistoryEntity>()
                        .lambda().eq(DeliverTaskHistoryEntity::getBarcode, barcode)
                        .last("limit 1")
        );
    }

    /**
     * 更新任务OCR信息
     *
     * @param deliverTaskEntity   任务实体类
     * @param structuredInformation OCR结果
     */
    private void ocrInfoUpdate(DeliverTaskEntity deliverTaskEntity, OcrResDto.StructuredInformation structuredInformation) {
        // Copies the eight address fields from the OCR result onto the task and saves them at once
        // with updateById; chuteReqCreate later reads these same fields from the entity.
        deliverTaskEntity.setCountry(structuredInformation.getRecipientCountry());
        deliverTaskEntity.setStreetName(structuredInformation.getStreetName());
        deliverTaskEntity.setBuildName(structuredInformation.getBuildName());
        deliverTaskEntity.setBuildingNo(structuredInformation.getBuildingNo());
        deliverTaskEntity.setPostalCode(structuredInformation.getPostalCode());
        deliverTaskEntity.setCity(structuredInformation.getRecipientCity());
        deliverTaskEntity.setUnit(structuredInformation.getUnitNo());
        deliverTaskEntity.setFloor(structuredInformation.getFloor());
        updateById(deliverTaskEntity);
    }

    /**
     * Builds a request from the task's barcode, dimensions, OCR fields and manual fields, asks
     * upstream for chutes, stores the answer in planChuteNo and pushes it to the workstation.
     */
    @Override
    public void chuteRequest(DeliverTaskEntity deliverTaskEntity) {
        // 请求格口信息
        ChuteReqDto chuteReqDto = chuteReqCreate(deliverTaskEntity);
        UpstreamResDto<ChuteResDto> resDto = requestUpstreamService.chuteRequest(chuteReqDto);
        // Stays empty when upstream fails or returns no codes, so planChuteNo is overwritten with
        // an empty string in those cases.
        String chuteCode = "";
        if (resDto.getSuccess()) {
            // The codes are joined into the comma list that matchChuteAndPostTask splits, so [A12,
            // B03] becomes A12,B03.
            if (!resDto.getData().getChuteCodes().isEmpty()) {
                // 使用逗号将格口号合并起来
                chuteCode = String.join(",", resDto.getData().getChuteCodes());
            }
            log.info("请求格口成功，格口：{}", chuteCode);
        } else {
            log.warn("请求格口上游返回失败！！！工作站号：{} 错误信息：{}", deliverTaskEntity.getWorkstationNo(), resDto);
        }
        deliverTaskEntity.setPlanChuteNo(chuteCode);
        updateById(deliverTaskEntity);
        // 发送上位机
        WsManager.send(WebsocketMessage.builder().payload(chuteCode).workstationNo(deliverTaskEntity.getWorkstationNo()).result(true).type("GOODS_CHUTE").build());
    }

    /**
     * Reissues the tasks suspended on this chute once the given chute is unlocked: each one gets a
     * state 0 assignment event and is saved as TASK_ASSIGN. The lock state checked is that of the
     * passed entity, not a fresh read, and no chute lock is taken here.
     */
    @Override
    public void taskRecovery(ChuteEntity chuteEntity) {
        // 查询这个格口下挂起的任务
        List<DeliverTaskEntity> deliverTaskEntities = this.list(new QueryWrapper<DeliverTaskEntity>()
                .lambda().eq(DeliverTaskEntity::getActualChuteNo, chuteEntity.getNo())
                .eq(DeliverTaskEntity::getState, DeliverTaskStateEnum.SUSPEND.getCode())
        );
        // 检查格口状态
        if (checkChute(chuteEntity) && !deliverTaskEntities.isEmpty()) {
            log.info("格口：{} 任务开始恢复！", chuteEntity.getNo());
            for (DeliverTaskEntity deliverTaskEntity : deliverTaskEntities) {
                // Coordinates start from the passed chute entity for every task; only the 601
                // offset varies from vehicle to vehicle.
                float y = chuteEntity.getAxisY();
                float x = chuteEntity.getAxisX();
                // 601号格口按车牌类型调整坐标，与分配格口时一致
                if (601 == chuteEntity.getId() && !SystemUtils.getCarNumberType(deliverTaskEntity.getVehicleNo())) {
                    y -= 350;
                    x -= 100;
                }
                // 重新下发任务
                eventDispatcher.publishAsync(
                        AsyncTransportTaskAssign
                                .builder()
                                .workstationNo(deliverTaskEntity.getWorkstationNo())
                                .taskId(deliverTaskEntity.getId())
                                .vehicleNo(deliverTaskEntity.getVehicleNo())
                                .axisX(x)
                                .axisY(y)
                                .state(0)
                                .type(1)
                                .build()
                );
                log.info("任务ID：{} 恢复完成 格口：{}", deliverTaskEntity.getId(), chuteEntity.getNo());
                // Each task is saved on its own, right after its assignment event is published.
                deliverTaskEntity.setState(DeliverTaskStateEnum.TASK_ASSIGN.getCode());
                updateById(deliverTaskEntity);
            }
        } else {
            // Logged when the chute is locked or nothing is suspended on it; chuteFull is printed
            // here but is not part of the check.
            log.info("格口：{} 锁格状态：{} 滑槽状态：{} 恢复失败，格口已锁定或滑槽堵或无任务需要恢复！", chuteEntity.getNo(), chuteEntity.getLocked(), chuteEntity.getChuteFull());
        }

    }

    /**
     * 创建格口规则请求体
     *
     * @param deliverTaskEntity 任务实体
     * @return 结果
     */
    private ChuteReqDto chuteReqCreate(DeliverTaskEntity deliverTaskEntity) {
        // The task id is sent with a 3d- prefix, so id 42 becomes 3d-42. The package timestamp is
        // the moment the request is built, not the task's load time.
        ChuteReqDto chuteReqDto = new ChuteReqDto();
        chuteReqDto.setBarcode(deliverTaskEntity.getBarcode());
        chuteReqDto.setInductionNo(deliverTaskEntity.getWorkstationNo());
        chuteReqDto.setTaskId("3d-" + deliverTaskEntity.getId().toString());
        chuteReqDto.setPackageTimestamp(System.currentTimeMillis());
        // The coding method is fixed to Scanner here, even for tasks whose fields came from OCR or
        // manual input.
        chuteReqDto.setCodingMethod("Scanner");
        chuteReqDto.setLength(deliverTaskEntity.getLength());
        chuteReqDto.setWidth(deliverTaskEntity.getWidth());
        chuteReqDto.setHeight(deliverTaskEntity.getHeight());
        chuteReqDto.setWeight(deliverTaskEntity.getWeight());
        chuteReqDto.setPostcode(deliverTaskEntity.getPostalCode());
        chuteReqDto.setManualPostcode(deliverTaskEntity.getManualPostcode());
        chuteReqDto.setManualBarcode(deliverTaskEntity.getManualBarcode());
        chuteReqDto.setManualCountry(deliverTaskEntity.getManualCountry());
        // The address fields are the ones ocrInfoUpdate filled, renamed to the upstream names
        // bldgNo and bldgName.
        ChuteReqDto.Address address = new ChuteReqDto.Address();
        address.setBldgNo(deliverTaskEntity.getBuildingNo());
        address.setStreetName(deliverTaskEntity.getStreetName());
        address.setFloor(deliverTaskEntity.getFloor());
        address.setUnit(deliverTaskEntity.getUnit());
        address.setBldgName(deliverTaskEntity.getBuildName());
        address.setCountry(deliverTaskEntity.getCountry());
        address.setCity(deliverTaskEntity.getCity());
        chuteReqDto.setAddress(address);
        return chuteReqDto;
    }

    /**
     * Copies the tasks into history entities by matching property names, saves them in a batch,
     * then deletes the originals by id. Both steps share one transaction, so a runtime failure in
     * either rolls back both.
     */
    @Override
    @Transactional
    public void archive(List<DeliverTaskEntity> oldDeliverTaskEntity) {
        // 复制对象到历史表实体类
        List<DeliverTaskHistoryEntity> deliverTaskHistoryEntities = BeanUtil.copyToList(oldDeliverTaskEntity, DeliverTaskHistoryEntity.class);
        deliverTaskHistoryService.saveBatch(deliverTaskHistoryEntities);
        // 删除任务表
        List<Long> ids = oldDeliverTaskEntity.stream().map(AbstractEntity::getId).collect(Collectors.toList());
        this.removeBatchByIds(ids);
    }

    /**
     * 进行ocr识别
     *
     * @param deliverTaskEntity 任务实体类
     * @return 结果
     */
    private OcrResDto ocr(DeliverTaskEntity deliverTaskEntity) {
        // Composes the photo key from the barcode and the photo id, so barcode AB123 and photo id
        // p9 give AB123#p9. It sends a one-element request list and logs the elapsed time, which
        // includes the file load.
        long start = System.currentTimeMillis();
        OcrReqDto ocrReqDto = ocrReqCreate(deliverTaskEntity.getBarcode() + "#" + deliverTaskEntity.getPhotoId());
        List<OcrReqDto> ocrReqDtoList = new ArrayList<>();
        ocrReqDtoList.add(ocrReqDto);
        OcrResDto ocrResDto = requestUpstreamService.ocr(ocrReqDtoList);
        long end = System.currentTimeMillis();
        log.info("OCR识别耗时：{} ms", end - start);
        return ocrResDto;
    }

    /**
     * 创建OCR请求体
     *
     * @param photoId 照片文件ID
     * @return 结果
     */
    private OcrReqDto ocrReqCreate(String photoId) {
        // Reads the image through AggressiveFileLoader, passing 3 as its second argument, and logs
        // the read time separately from the total OCR time that ocr logs.
        OcrReqDto ocrReqDto = new OcrReqDto();
        OcrReqDto.Image image = new OcrReqDto.Image();
        long start = System.currentTimeMillis();
        // The photo is read under the name the upload uses: photo_path + "barcode#photoId" + ".png".
        String photoForBase64 = AggressiveFileLoader.loadFileAsBase64(new File(systemCacheService.getString("photo_path") + photoId + ".png"), 3);
        long end = System.currentTimeMillis();
        log.info("获取图片耗时：{} ms", end - start);
        image.setEncodeData(photoForBase64);
        // Colorspace BGR and mode detail are the same in every request, while the uuid is freshly
        // generated on each call.
        image.setColorspace("BGR");
        OcrReqDto.Extend extend = new OcrReqDto.Extend();
        extend.setUuid(RequestIdGenerator.generateRequestId());
        extend.setMode("detail");
        ocrReqDto.setExtend(extend);
        ocrReqDto.setImage(image);
        return ocrReqDto;
    }

    /**
     * 创建任务
     *
     * @param asyncParcelInduction 相机信息
     * @return 结果
     */
    private DeliverTaskEntity taskCreate(AsyncParcelInduction asyncParcelInduction) {
        // 创建任务
        DeliverTaskEntity deliverTaskEntity = new DeliverTaskEntity();
        // Every new task starts in SCAN with the workstation load time set to now; the barcode,
        // photo id, weight and dimensions are copied from the induction event.
        deliverTaskEntity.setApplyId(asyncParcelInduction.getApplyId());
        deliverTaskEntity.setState(DeliverTaskStateEnum.SCAN.getCode());
        deliverTaskEntity.setBarcode(asyncParcelInduction.getBarcode());
        deliverTaskEntity.setLoadWorkstationTime(new Timestamp(new Date().getTime()));
        deliverTaskEntity.setPhotoId(asyncParcelInduction.getPhotoId());
        deliverTaskEntity.setWeight(asyncParcelInduction.getWeight());
        deliverTaskEntity.setLength(asyncParcelInduction.getLength());
        deliverTaskEntity.setWidth(asyncParcelInduction.getWidth());
        deliverTaskEntity.setHeight(asyncParcelInduction.getHeight());
        deliverTaskEntity.setWorkstationNo(asyncParcelInduction.getWorkstationNo());
        // After the save, callers read getId from this entity for pass events, manual-input
        // payloads and logs; the TASK_CREATE message below carries the full entity.
        this.save(deliverTaskEntity);
        // 发送前端任务创建
        WsManager.send(WebsocketMessage.builder().workstationNo(deliverTaskEntity.getWorkstationNo()).payload(deliverTaskEntity).type("TASK_CREATE").build());
        return deliverTaskEntity;
    }

    /**
     * tracked模式ocr校验
     *
     * @param ocrResDto OCR识别内容
     * @return 结果
     */
    private boolean trackedSortOcrResCheck(OcrResDto ocrResDto) {
        // Uses the same envelope guards as the untracked check, in the same short-circuit order,
        // plus a non-blank tracking number.
        return ocrResDto.getCode().equals("0")
                && !ocrResDto.getOutput().isEmpty()
                && null != ocrResDto.getOutput().get(0).getResult()
                && null != ocrResDto.getOutput().get(0).getResult().getContent()
                && null != ocrResDto.getOutput().get(0).getResult().getContent().getStructuredInformation()
                && StrUtil.isNotBlank(ocrResDto.getOutput().get(0).getResult().getContent().getStructuredInformation().getTrackingNumber());
    }

    /**
     * untracked模式ocr校验
     *
     * @param ocrResDto OCR识别内容
     * @return 结果
     */
    private boolean untrackedAndMixedSortOcrResCheck(OcrResDto ocrResDto) {
        // The conditions are ordered so that each getter runs only after its parent is confirmed
        // non-null and the output list non-empty. Only the first output entry is ever examined.
        return ocrResDto.getCode().equals("0")
                && !ocrResDto.getOutput().isEmpty()
                && null != ocrResDto.getOutput().get(0).getResult()
                && null != ocrResDto.getOutput().get(0).getResult().getContent()
                && null != ocrResDto.getOutput().get(0).getResult().getContent().getStructuredInformation();
    }

    /**
     * @param structuredInformation 结构化信息
     * @return 结果
     */
    private boolean untrackedAndMixedSortOcrResCheck(OcrResDto.StructuredInformation structuredInformation) {
        // Needs a postal code, country and street, plus either a building name or a building
        // number. For example, postal code 12345, country SG, street Main St, a blank building
        // name and building number 7 passes, while blanks for both building fields fail.
        return StrUtil.isNotBlank(structuredInformation.getPostalCode())
                && StrUtil.isNotBlank(structuredInformation.getRecipientCountry())
                && StrUtil.isNotBlank(structuredInformation.getStreetName())
                && (StrUtil.isNotBlank(structuredInformation.getBuildName()) || StrUtil.isNotBlank(structuredInformation.getBuildingNo()));
    }

    /**
     * mixed模式ocr校验
     *
     * @param structuredInformation 结构化信息
     * @return 结果
     */
    private boolean mixedSortOcrResCheck(OcrResDto.StructuredInformation structuredInformation) {
        // The same address rule with a non-blank tracking number added, so in mixed mode a label
        // with a full address but no tracking number goes to manual input.
        return StrUtil.isNotBlank(structuredInformation.getPostalCode())
                && StrUtil.isNotBlank(structuredInformation.getRecipientCountry())
                && StrUtil.isNotBlank(structuredInformation.getStreetName())
                && StrUtil.isNotBlank(structuredInformation.getTrackingNumber())
                && (StrUtil.isNotBlank(structuredInformation.getBuildName()) || StrUtil.isNotBlank(structuredInformation.getBuildingNo()));
    }

    /**
     * 每层首格格口编号
     */
    private static final List<Integer> FIRST_SLOTS = new ArrayList<>(Arrays.asList(
            1, 16, 31, 46, 61, 76, 91, 106, 121, 136,
            151, 166, 181, 196, 211, 226, 241, 256, 271, 286,
            301, 316, 331, 346, 361, 376, 391, 406, 421, 436,
            451, 466, 481, 496, 511, 526, 541, 556, 571, 586
    ));

    /**
     * 当前处于的分拣层索引
     */
    private static int currentIndex = 0;

    /**
     * 依次轮询返回下一个首格格口编号，到末尾后从头开始
     */
    public static int getNextSlot() {
        // Steps through the 40 entries, which run from 1 to 586 in steps of 15. Index 0 returns 1
        // and advances to 1; index 39 returns 586 and wraps to 0. currentIndex is static, so all
        // instances and callers share one position.
        int value = FIRST_SLOTS.get(currentIndex);

        currentIndex++;
        // Checking after the increment keeps currentIndex between 0 and 39 before the next get.
        if (currentIndex >= FIRST_SLOTS.size()) {
            currentIndex = 0;
        }
        return value;
    }

}
