/*
 * Handles carousel events published through Spring, running each one on an async executor thread.
 * Most handlers pass the payload to CarouselEventService and catch failures: an RcsException is
 * logged by message only, and any other exception is logged with its stack trace. Two handlers,
 * lock toggling and package collection, re-read the chute after the service call and publish an
 * AsyncChuteStateChange built from the stored row, whatever the outcome. Lock toggling holds the
 * per-chute write lock from ChuteLockHolder around the read, the decision, the update and that
 * publication.
 */
package com.velreto.rcs.domain.dispatch.listener;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.velreto.rcs.domain.chute.entity.ChuteEntity;
import com.velreto.rcs.domain.chute.entity.ChuteGroupEntity;
import com.velreto.rcs.domain.chute.enums.ChuteLockStateEnum;
import com.velreto.rcs.domain.chute.holder.ChuteLockHolder;
import com.velreto.rcs.domain.chute.mapper.ChuteGroupMapper;
import com.velreto.rcs.domain.chute.service.ChuteService;
import com.velreto.rcs.domain.dispatch.service.CarouselEventService;
import com.velreto.rcs.domain.event.async.AsyncAllReEvokeELTag;
import com.velreto.rcs.domain.event.async.AsyncCarouselExceptionReport;
import com.velreto.rcs.domain.event.async.AsyncChuteFullPhotoelectric;
import com.velreto.rcs.domain.event.async.AsyncChuteLockUnlock;
import com.velreto.rcs.domain.event.async.AsyncChuteStateChange;
import com.velreto.rcs.domain.event.async.AsyncContainerFullPhotoelectric;
import com.velreto.rcs.domain.event.async.AsyncEquipmentStateChange;
import com.velreto.rcs.domain.event.async.AsyncGoodsLoad;
import com.velreto.rcs.domain.event.async.AsyncGoodsUnload;
import com.velreto.rcs.domain.event.async.AsyncPackageCollectionRequest;
import com.velreto.rcs.domain.event.async.AsyncParcelInduction;
import com.velreto.rcs.domain.event.async.AsyncTransportTaskAssignConfirm;
import com.velreto.rcs.domain.event.async.SyncChuteGroupStateChange;
import com.velreto.rcs.framework.entity.AbstractEntity;
import com.velreto.rcs.framework.exception.RcsException;
import com.velreto.rcs.framework.message.EventDispatcher;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 木马事件 处理消息
 * </p>
 */
@Component
public class AsyncCarouselEventListener {

    private static final Logger log = LoggerFactory.getLogger(AsyncCarouselEventListener.class);

    /**
     * Holds the chute-event business logic that most handlers delegate to; this class adds
     * threading, error logging and state republishing around it.
     */
    @Resource
    private CarouselEventService carouselEventService;
    @Resource
    private ChuteService chuteService;
    /**
     * Pushes chute and chute-group state to other listeners; allReEvokeELTag uses both
     * publishAsync and publishSync.
     */
    @Resource
    private EventDispatcher eventDispatcher;
    /**
     * In this class it is queried directly, with no service in between, and only in
     * allReEvokeELTag, to load every chute group.
     */
    @Resource
    private ChuteGroupMapper chuteGroupMapper;

    /**
     * 包裹供包
     *
     * @param asyncParcelInduction 请求数据
     */
    @EventListener
    @Async
    public void parcelInduction(AsyncParcelInduction asyncParcelInduction) {
        // Exceptions are caught here because the method runs on an executor thread. RcsException
        // marks an expected business failure, so only its message is logged, while any other
        // exception keeps its full stack trace.
        try {
            carouselEventService.parcelInduction(asyncParcelInduction);
        } catch (RcsException e) {
            log.error("包裹供包-异常！异常原因：{}", e.getMessage());
        } catch (Exception e) {
            log.error("包裹供包-错误！", e);
        }
    }

    /**
     * 包裹上车
     *
     * @param goodsLoad 请求数据
     */
    @EventListener
    @Async
    public void goodsLoad(AsyncGoodsLoad goodsLoad) {
        try {
            carouselEventService.goodsLoad(goodsLoad);
        } catch (RcsException e) {
            log.error("包裹上车-异常！异常原因：{}", e.getMessage());
        } catch (Exception e) {
            log.error("包裹上车-错误！", e);
        }
    }

    /**
     * 任务分配确认
     *
     * @param transportTaskAssignConfirm 请求数据
     */
    @EventListener
    @Async
    public void transportTaskAssignConfirm(AsyncTransportTaskAssignConfirm transportTaskAssignConfirm) {
        try {
            // The confirmation event is unpacked, and the service receives its result and its task
            // list instead of the event object.
            carouselEventService.transportTaskAssignConfirm(transportTaskAssignConfirm.getResult(), transportTaskAssignConfirm.getTasks());
        } catch (RcsException e) {
            log.error("任务分配确认-异常！异常原因：{}", e.getMessage());
        } catch (Exception e) {
            log.error("任务分配确认-错误！", e);
        }
    }

    /**
     * 包裹卸载
     *
     * @param goodsUnload 扩展参数
     */
    @EventListener
    @Async
    public void goodsUnload(AsyncGoodsUnload goodsUnload) {
        try {
            carouselEventService.goodsUnload(goodsUnload);
        } catch (RcsException e) {
            log.error("商品卸载-异常！异常原因：{}", e.getMessage());
        } catch (Exception e) {
            log.error("商品卸载-错误！", e);
        }
    }

    /**
     * 重新点亮所有电子标签
     *
     * @param asyncAllReEvokeELTag 扩展参数
     */
    @EventListener
    @Async
    public void allReEvokeELTag(AsyncAllReEvokeELTag asyncAllReEvokeELTag) {
        log.info("重新点亮所有电子标签！！！");
        // Only chutes whose id is below 601 are reloaded, so a chute with id 600 is republished
        // and one with id 601 is not.
        List<ChuteEntity> chuteEntities = chuteService.list(new QueryWrapper<ChuteEntity>().lambda().lt(AbstractEntity::getId, 601));
        // An empty QueryWrapper adds no condition, so every chute group row is loaded.
        List<ChuteGroupEntity> chuteGroupEntities = chuteGroupMapper.selectList(new QueryWrapper<>());
        // Each chute's stored packed and locked values are republished as they are, so each event
        // describes the current state rather than a change.
        for (ChuteEntity chuteEntity : chuteEntities) {
            eventDispatcher.publishAsync(AsyncChuteStateChange.builder()
                    .id(chuteEntity.getId())
                    .chuteNo(chuteEntity.getNo())
                    .toPacked(chuteEntity.getPacked())
                    .toLocked(chuteEntity.getLocked())
                    .build());
        }
        // 滑槽组柜子报警
        for (ChuteGroupEntity chuteGroupEntity : chuteGroupEntities) {
            // Group events go out synchronously, one per group, with emergencyStop forced to false
            // and the stored alarm flag. This loop has no try/catch, so an exception from any
            // publication ends the loop and the method.
            eventDispatcher.publishSync(SyncChuteGroupStateChange.builder().emergencyStop(false)
                    .chuteGroupNo(chuteGroupEntity.getNo()).alarm(chuteGroupEntity.getAlarm()).build());
        }
    }

    /**
     * 容器满光电处理
     *
     * @param asyncContainerFullPhotoelectric 扩展参数
     */
    @EventListener
    @Async
    public void containerFullPhotoelectricProcess(AsyncContainerFullPhotoelectric asyncContainerFullPhotoelectric) {
        try {
            // Only the chute id and the status are passed on, not the event object.
            carouselEventService.containerFullPhotoelectricProcess(asyncContainerFullPhotoelectric.getChuteId(), asyncContainerFullPhotoelectric.getStatus());
        } catch (RcsException e) {
            log.error("光电处理-异常！异常原因：{}", e.getMessage());
        } catch (Exception e) {
            log.error("光电处理-错误！", e);
        }
    }

    /**
     * 电子标签光电处理
     *
     * @param asyncChuteFullPhotoelectric 扩展参数
     */
    @EventListener
    @Async
    public void chuteFullPhotoelectricProcess(AsyncChuteFullPhotoelectric asyncChuteFullPhotoelectric) {
        try {
            // Unlike the container-full handler, this one identifies the chute by its tag id.
            carouselEventService.chuteFullPhotoelectricProcess(asyncChuteFullPhotoelectric.getTagId(),
                    asyncChuteFullPhotoelectric.getStatus());
        } catch (RcsException e) {
            log.error("滑槽滑槽处理-异常！异常原因：{}", e.getMessage());
        } catch (Exception e) {
            log.error("滑槽光电处理-错误！", e);
        }
    }


    /**
     * 木马异常上报
     *
     * @param asyncCarouselExceptionReport 扩展参数
     */
    @EventListener
    @Async
    public void warningProcess(AsyncCarouselExceptionReport asyncCarouselExceptionReport) {
        try {
            carouselEventService.warningProcess(asyncCarouselExceptionReport);
        } catch (RcsException e) {
            log.error("木马异常-异常！异常原因：{}", e.getMessage());
        } catch (Exception e) {
            log.error("木马异常-错误！", e);
        }
    }


    /**
     * 按钮格口锁定解锁
     *
     * @param asyncChuteLockUnlock 扩展参数
     */
    @EventListener
    @Async
    public void chuteLockUnLock(AsyncChuteLockUnlock asyncChuteLockUnlock) {
        // The lock is obtained by chute id from ChuteLockHolder. Its write lock excludes any other
        // thread that holds this same lock object, whether for reading or for writing.
        ReentrantReadWriteLock chuteLock = ChuteLockHolder.getChuteLock(asyncChuteLockUnlock.getChuteId());
        try {
            // The write lock is taken before the row is read, so the read, the toggle decision and
            // the update cannot interleave with another handler using this lock. Without it, two
            // presses could read the same state and both set the same target.
            chuteLock.writeLock().lock();
            log.info("按钮格口锁定解锁-获取写锁成功：格口：{}", asyncChuteLockUnlock.getChuteId());
            ChuteEntity chuteEntity = chuteService.getById(asyncChuteLockUnlock.getChuteId());
            // Toggle rule: a chute stored as UNLOCKED becomes LOCKED, and any other stored value,
            // including null, becomes UNLOCKED. For example, a stored LOCKED code gives the target
            // UNLOCKED code.
            int targetState = ChuteLockStateEnum.UNLOCKED.getCode();
            if (Objects.equals(chuteEntity.getLocked(), ChuteLockStateEnum.UNLOCKED.getCode())) {
                targetState = ChuteLockStateEnum.LOCKED.getCode();
            }
            carouselEventService.chuteLockUnLock(asyncChuteLockUnlock.getChuteId(), targetState);
        } catch (RcsException rcsException) {
            log.error("按钮格口锁定解锁处理异常：{}", rcsException.getMessage());
        } catch (Exception e) {
            log.error("按钮格口锁定解锁处理错误：", e);
        } finally {
            try {
                // The chute is re-read after the update attempt, so the published state is what
                // was stored, whether the service call succeeded, threw, or was never reached.
                ChuteEntity chuteEntity = chuteService.getById(asyncChuteLockUnlock.getChuteId());
                // Only the locked flag is set; the packed field is left unset in this event.
                eventDispatcher.publishAsync(AsyncChuteStateChange.builder()
                        .chuteNo(chuteEntity.getNo())
                        .id(chuteEntity.getId())
                        .toLocked(chuteEntity.getLocked())
                        .build());
            } finally {
                // The lock is released only after the state event is published, and also when
                // the re-read fails, so it is freed on success and on failure.
                chuteLock.writeLock().unlock();
                log.info("按钮格口锁定解锁-释放写锁成功：格口：{}", asyncChuteLockUnlock.getChuteId());
            }
        }
    }


    /**
     * 格口集包
     *
     * @param asyncPackageCollectionRequest 扩展参数
     */
    @EventListener
    @Async
    public void chutePackageCollection(AsyncPackageCollectionRequest asyncPackageCollectionRequest) {
        try {
            // Unlike lock toggling, this handler takes no chute lock.
            carouselEventService.chutePackageCollectionProcess(asyncPackageCollectionRequest.getChuteId());
        } catch (RcsException rcsException) {
            log.error("集包处理异常：{}", rcsException.getMessage());
        } catch (Exception e) {
            log.error("集包处理错误：", e);
        } finally {
            // This runs after success and after failure, so listeners receive the stored packed
            // state either way.
            ChuteEntity chuteEntity = chuteService.getById(asyncPackageCollectionRequest.getChuteId());
            // The event carries only the packed flag plus the chute identity; locked is not set.
            eventDispatcher.publishAsync(AsyncChuteStateChange.builder()
                    .toPacked(chuteEntity.getPacked())
                    .chuteNo(chuteEntity.getNo())
                    .id(chuteEntity.getId())
                    .build());
        }
    }

    /**
     * 设备状态变更
     *
     * @param asyncEquipmentStateChange 用来控制设备状态
     */
    @EventListener
    @Async
    public void equipmentStateChange(AsyncEquipmentStateChange asyncEquipmentStateChange) {
        try {
            carouselEventService.equipmentStateChange(asyncEquipmentStateChange);
        } catch (RcsException rcsException) {
            log.error("设备状态处理异常：{}", rcsException.getMessage());
        } catch (Exception e) {
            log.error("设备状态处理错误：", e);
        }
    }
}
