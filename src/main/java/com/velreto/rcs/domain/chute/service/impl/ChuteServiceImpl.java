/*
 * Keeps the chute table in step with lock, unlock, full-container and blocked-chute signals, and
 * lists chute groups through MyBatis-Plus. Each change is written to the database first. It is
 * then broadcast through EventDispatcher: chute-level events go out asynchronously and group alarm
 * events synchronously. Chutes that become locked have their tasks moved by DeliverTaskService,
 * and unlocking triggers task recovery. lock and unlock hold the chute's write lock from
 * ChuteLockHolder for their whole body; the full and lift methods take no lock. The paths that
 * lock a chute because of a full condition also report LOCK upstream through chuteChangeReport.
 */
package com.velreto.rcs.domain.chute.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.velreto.rcs.domain.chute.entity.ChuteEntity;
import com.velreto.rcs.domain.chute.entity.ChuteGroupEntity;
import com.velreto.rcs.domain.chute.enums.ChuteLockStateEnum;
import com.velreto.rcs.domain.chute.enums.ChutePackedEnum;
import com.velreto.rcs.domain.chute.enums.ChuteTypeEnum;
import com.velreto.rcs.domain.chute.holder.ChuteLockHolder;
import com.velreto.rcs.domain.chute.mapper.ChuteGroupMapper;
import com.velreto.rcs.domain.chute.mapper.ChuteMapper;
import com.velreto.rcs.domain.chute.service.ChuteService;
import com.velreto.rcs.domain.deliver.task.service.DeliverTaskService;
import com.velreto.rcs.domain.event.async.AsyncChuteStateChange;
import com.velreto.rcs.domain.event.async.SyncChuteGroupStateChange;
import com.velreto.rcs.domain.upstream.dto.req.ChuteStateReqDto;
import com.velreto.rcs.domain.upstream.dto.res.UpstreamResDto;
import com.velreto.rcs.domain.upstream.enums.ChuteCommandTypeEnum;
import com.velreto.rcs.domain.upstream.service.RequestUpstreamService;
import com.velreto.rcs.framework.message.EventDispatcher;
import com.velreto.rcs.framework.util.RequestIdGenerator;
import com.velreto.rcs.framework.web.Query;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * 格口信息
 *
 */
@Service("chuteService")
public class ChuteServiceImpl extends ServiceImpl<ChuteMapper, ChuteEntity> implements ChuteService {

    private static final Logger log = LoggerFactory.getLogger(ChuteServiceImpl.class);

    /**
     * Used only by chuteChangeReport to send chute status upstream.
     */
    @Resource
    private RequestUpstreamService requestUpstreamService;

    /**
     * Carries both the per-chute async state events and the per-group sync alarm events.
     */
    @Resource
    private EventDispatcher eventDispatcher;

    /**
     * Moves tasks away from a chute once it is locked, and re-checks tasks after it is unlocked.
     */
    @Resource
    private DeliverTaskService deliverTaskService;

    /**
     * Used only by listChuteGroup, which reads every group row with an empty wrapper.
     */
    @Resource
    private ChuteGroupMapper chuteGroupMapper;

    @Override
    public IPage<ChuteEntity> findPage(Query<ChuteEntity> query) {
        // Each eq condition is added only when query.notNull reports the key as present. A query
        // holding just type and locked filters on those two columns, and an empty query returns an
        // unfiltered page.
        return this.page(
                query.getPage(),
                new QueryWrapper<ChuteEntity>().lambda()
                        .eq(query.notNull("id"), ChuteEntity::getId, query.get("id"))
                        .eq(query.notNull("no"), ChuteEntity::getNo, query.get("no"))
                        .eq(query.notNull("type"), ChuteEntity::getType, query.get("type"))
                        .eq(query.notNull("locked"), ChuteEntity::getLocked, query.get("locked"))
                        .eq(query.notNull("packed"), ChuteEntity::getPacked, query.get("packed"))
                        .eq(query.notNull("containerFull"), ChuteEntity::getContainerFull, query.get("containerFull"))
        );
    }

    /**
     * 上游锁定格口
     * @param chuteId:
     * @return com.velreto.rcs.domain.upstream.dto.res.UpstreamResDto<java.lang.Void>
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public UpstreamResDto<Void> lock(Long chuteId) {
        UpstreamResDto<Void> resDto = new UpstreamResDto<>();
        // 获取读写锁
        ReentrantReadWriteLock chuteLock = ChuteLockHolder.getChuteLock(chuteId);
        try {
            // The write lock shuts out any other lock or unlock call on the same chute id, and any
            // holder of that chute's read lock, until the finally block runs.
            chuteLock.writeLock().lock();
            log.info("上游锁定格口-获取锁成功：格口：{}", chuteId);
            // 获取格口信息
            ChuteEntity chuteEntity = this.getById(chuteId);
            //如果是异常口，不允许锁定
            if(ChuteTypeEnum.PHYSICAL_EXCEPTION.getCode() == chuteEntity.getType() || ChuteTypeEnum.BUSINESS_EXCEPTION.getCode() == chuteEntity.getType()){
                log.info("格口：{}为异常口，不允许锁定", chuteId);
                resDto.setCode(-1);
                resDto.setErrMsg("格口："+chuteId+"为异常口，不允许锁定");
                return resDto;
            }
            /**
             * step1:修改格口状态为未绑定,修改格口为锁定状态
             */
            ChuteEntity updateChuteEntity = new ChuteEntity();
            updateChuteEntity.setId(chuteEntity.getId());
            updateChuteEntity.setLocked(ChuteLockStateEnum.LOCKED.getCode());
            updateChuteEntity.setPacked(ChutePackedEnum.UN_BIND_CONTAINER.getCode());
            this.updateById(updateChuteEntity);
            /**
             * step2:将该格口的任务重新分配格口
             */
            deliverTaskService.reAssignChute(chuteEntity);
            //格口状态变化广播
            eventDispatcher.publishAsync(AsyncChuteStateChange.builder().toLocked(ChuteLockStateEnum.LOCKED.getCode())
                    .toPacked(ChutePackedEnum.UN_BIND_CONTAINER.getCode())
                    .chuteNo(chuteEntity.getNo())
                    .id(chuteEntity.getId())
                    .build());
            resDto.setCode(0);
            resDto.setSuccess(true);
            return resDto;
        } catch (Exception e){
            log.error("格口锁定失败！！！", e);
            // 异常已被捕获，需显式回滚已写入的锁定状态
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            resDto.setCode(-1);
            resDto.setErrMsg("格口锁定失败！");
            resDto.setSuccess(false);
            return resDto;
        } finally {
            // Runs on every exit, including the early return for exception chutes, so the write
            // lock is always released.
            chuteLock.writeLock().unlock();
            log.info("上游锁定格口-释放锁成功：格口：{}", chuteId);
        }
    }

    /**
     * 格口解锁
     * @param chuteId:
     * @return com.velreto.rcs.domain.upstream.dto.res.UpstreamResDto<java.lang.Void>
     */
    @Override
    public UpstreamResDto<Void> unlock(Long chuteId) {
        UpstreamResDto<Void> resDto = new UpstreamResDto<>();
        // 获取读写锁
        ReentrantReadWriteLock chuteLock = ChuteLockHolder.getChuteLock(chuteId);
        try {
            chuteLock.writeLock().lock();
            log.info("上游解锁格口-获取锁成功：格口：{}", chuteId);
            // 获取格口信息
            ChuteEntity chuteEntity = this.getById(chuteId);
            /**
             * step:修改格口状态为绑定容器
             */
            ChuteEntity updateChuteEntity = new ChuteEntity();
            updateChuteEntity.setId(chuteEntity.getId());
            updateChuteEntity.setPacked(ChutePackedEnum.BIND_CONTAINER.getCode());
            // The packed state is written before the full check, so even a refused unlock leaves
            // the chute recorded as bound to a container.
            this.updateById(updateChuteEntity);
            // 判断格口是否可解锁
            if (chuteEntity.getChuteFull() == 1 || chuteEntity.getContainerFull() == 1){
                log.info("格口解锁-滑槽堵塞或满箱或未绑箱！格口：{}，滑槽状态：{}，满箱状态：{}，集包状态：{}",chuteId,chuteEntity.getChuteFull(),chuteEntity.getContainerFull(), chuteEntity.getPacked());
                resDto.setCode(-1);
                resDto.setErrMsg("格口："+chuteId+"滑槽堵塞或满箱或未绑箱，不允许解锁");
                //格口状态变化广播
                eventDispatcher.publishAsync(AsyncChuteStateChange.builder().toLocked(chuteEntity.getLocked())
                        .toPacked(ChutePackedEnum.BIND_CONTAINER.getCode())
                        .chuteNo(chuteEntity.getNo())
                        .id(chuteEntity.getId())
                        .build());
                return resDto;
            }
            // Reuses the same update entity, so this second write sets packed again together with
            // locked = UNLOCKED.
            updateChuteEntity.setLocked(ChuteLockStateEnum.UNLOCKED.getCode());
            this.updateById(updateChuteEntity);
            //格口状态变化广播
            eventDispatcher.publishAsync(AsyncChuteStateChange.builder().toLocked(ChuteLockStateEnum.UNLOCKED.getCode())
                    .toPacked(ChutePackedEnum.BIND_CONTAINER.getCode())
                    .chuteNo(chuteEntity.getNo())
                    .id(chuteEntity.getId())
                    .build());
            // 格口恢复时重新检查指定格口状态
            chuteEntity.setLocked(ChuteLockStateEnum.UNLOCKED.getCode());
            deliverTaskService.taskRecovery(chuteEntity);
            resDto.setCode(0);
            resDto.setSuccess(true);
            return resDto;
        } catch (Exception e){
            // Unlike lock, this catch requests no rollback, so any updates made before the
            // exception remain.
            log.error("格口解锁失败！！！", e);
            resDto.setCode(-1);
            resDto.setErrMsg("格口解锁失败！");
            resDto.setSuccess(false);
            return resDto;
        } finally {
            chuteLock.writeLock().unlock();
            log.info("上游解锁格口-释放锁成功：格口：{}", chuteId);
        }

    }

    @Override
    public void containerFull(Long chuteId) {
        log.info("格口满箱处理开始，格口号：{}", chuteId);
        ChuteEntity chuteEntity = this.getById(chuteId);
        // Every type code above NORMAL's code is treated as an exception chute and left unchanged.
        if (chuteEntity.getType() > ChuteTypeEnum.NORMAL.getCode()){
            log.warn("格口满箱-业务异常口或物理异常口无需处理：格口：{}", chuteId);
            return;
        }
        // The whole loaded row is written back with the full flag and locked state. No chute lock
        // is taken, so this can interleave with lock or unlock on the same chute.
        chuteEntity.setContainerFull(1);
        chuteEntity.setLocked(ChuteLockStateEnum.LOCKED.getCode());
        this.updateById(chuteEntity);
        // 格口组状态变化（报警）
        eventDispatcher.publishSync(SyncChuteGroupStateChange.builder().emergencyStop(false)
                .chuteGroupNo(chuteEntity.getChuteGroupNo())
                .alarm(true).build());

        eventDispatcher.publishAsync(AsyncChuteStateChange.builder().toLocked(ChuteLockStateEnum.LOCKED.getCode())
                .chuteNo(chuteEntity.getNo())
                .id(chuteEntity.getId())
                .build());

        // Tasks are reassigned before the upstream report. A failed report is logged inside
        // chuteChangeReport and does not stop this method.
        deliverTaskService.reAssignChute(chuteEntity);
        // 通知上游格口状态变更
        this.chuteChangeReport(chuteEntity.getNo(), ChuteCommandTypeEnum.LOCK);
        log.info("格口满箱处理结束，格口号：{}", chuteId);
    }

    @Override
    public List<ChuteGroupEntity> listChuteGroup() {
        return chuteGroupMapper.selectList(new QueryWrapper<>());
    }

    @Override
    public void containerFullLift(Long chuteId) {
        // Clears only the full-container flag. locked is left as it is, so the chute stays locked
        // until unlock is called. No chute event or upstream report is sent.
        ChuteEntity chuteEntity = this.getById(chuteId);
        chuteEntity.setContainerFull(0);
        this.updateById(chuteEntity);
        log.info("格口满箱解除处理完成，格口号：{}", chuteId);
        eventDispatcher.publishSync(SyncChuteGroupStateChange.builder().emergencyStop(false)
                .chuteGroupNo(chuteEntity.getChuteGroupNo())
                .alarm(false).build());
    }

    @Override
    public void chuteFull(ChuteEntity chuteEntity) {
        // Works on the caller's entity rather than a fresh read, so its id and any other non-null
        // fields it carries are written back.
        chuteEntity.setChuteFull(1);
        chuteEntity.setLocked(ChuteLockStateEnum.LOCKED.getCode());
        this.updateById(chuteEntity);

        // The asynchronous chute event is published before the synchronous group alarm, the
        // reverse of the order in containerFull.
        eventDispatcher.publishAsync(AsyncChuteStateChange.builder().toLocked(ChuteLockStateEnum.LOCKED.getCode())
                .chuteNo(chuteEntity.getNo())
                .id(chuteEntity.getId())
                .build());

        eventDispatcher.publishSync(SyncChuteGroupStateChange.builder().emergencyStop(false)
                .chuteGroupNo(chuteEntity.getChuteGroupNo())
                .alarm(true).build());

        deliverTaskService.reAssignChute(chuteEntity);

        this.chuteChangeReport(chuteEntity.getNo(), ChuteCommandTypeEnum.LOCK);
    }

    @Override
    public void chuteFullLift(ChuteEntity chuteEntity) {
        // Clears only chuteFull and the group alarm. The chute stays locked until unlock succeeds,
        // and unlock still refuses while containerFull is 1.
        chuteEntity.setChuteFull(0);
        this.updateById(chuteEntity);

        eventDispatcher.publishSync(SyncChuteGroupStateChange.builder().emergencyStop(false)
                .chuteGroupNo(chuteEntity.getChuteGroupNo())
                .alarm(false).build());
    }

    /**
     * 上报上游格口状态
     * @param chuteNo: 需要上报的格口号
     * @param commandType: 上报命令类型
     */
    private void chuteChangeReport(String chuteNo, ChuteCommandTypeEnum commandType){
        // Each report gets a fresh request id and the fixed channel value. Any exception is logged
        // and dropped, so callers carry on whether or not upstream accepted the report.
        try {
            // 准备请求对象
            ChuteStateReqDto chuteLockReqDto = new ChuteStateReqDto();
            chuteLockReqDto.setChuteCode(chuteNo);
            // The status sent is the command type's code; the full-handling paths here always pass
            // LOCK.
            chuteLockReqDto.setStatus(commandType.getCode());
            String requestId = RequestIdGenerator.generateRequestId();
            chuteLockReqDto.setRequestId(requestId);
            chuteLockReqDto.setChannel("PLC");
            // 发送请求
            requestUpstreamService.chuteStateReport(chuteLockReqDto);
        } catch (Exception e){
            log.error("格口状态上报失败！！！", e);
        }
    }
}
