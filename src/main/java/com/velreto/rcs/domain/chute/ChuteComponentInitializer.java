/*
 * Prepares chute state at startup. It registers a read-write lock for each chute with an id below
 * 601, and for chute 601. It then applies the upstream system's chute states to those rows by
 * chute number, publishes an async state-change event per chute and saves the rows in one batch.
 * Next it publishes a sync event for each chute group with its stored alarm flag. Any exception
 * makes initialization() log it and return false.
 */
package com.velreto.rcs.domain.chute;

import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.velreto.rcs.domain.chute.entity.ChuteEntity;
import com.velreto.rcs.domain.chute.entity.ChuteGroupEntity;
import com.velreto.rcs.domain.chute.enums.ChuteLockStateEnum;
import com.velreto.rcs.domain.chute.enums.ChutePackedEnum;
import com.velreto.rcs.domain.chute.holder.ChuteLockHolder;
import com.velreto.rcs.domain.chute.mapper.ChuteGroupMapper;
import com.velreto.rcs.domain.chute.service.ChuteService;
import com.velreto.rcs.domain.event.async.AsyncChuteStateChange;
import com.velreto.rcs.domain.event.async.SyncChuteGroupStateChange;
import com.velreto.rcs.domain.upstream.dto.res.ChuteStateDto;
import com.velreto.rcs.domain.upstream.dto.res.UpstreamResDto;
import com.velreto.rcs.domain.upstream.service.RequestUpstreamService;
import com.velreto.rcs.framework.exception.RcsException;
import com.velreto.rcs.framework.message.EventDispatcher;
import com.velreto.rcs.framework.system.ComponentInitializer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ChuteComponentInitializer implements ComponentInitializer {

    private final static Logger log = LoggerFactory.getLogger(ChuteComponentInitializer.class);

    @Resource
    private ChuteService chuteService;
    @Resource
    private EventDispatcher eventDispatcher;
    @Resource
    private ChuteGroupMapper chuteGroupMapper;
    @Resource
    private RequestUpstreamService requestUpstreamService;

    @Override
    public Integer getPriority() {
        return 20;
    }

    @Override
    public String getCaption() {
        return "格口初始化";
    }

    @Override
    public boolean initialization() {
        // Chutes are initialized first, so if the upstream sync fails, no chute group event is
        // published.
        try {
            // 001-600电子杆插格口
            chuteInit();
            // 子格口电子杆报警状态
            chuteGroupElTagInit();
        } catch (RcsException rcsException) {
            log.error("格口初始化-异常", rcsException);
            return false;
        } catch (Exception e) {
            log.error("格口初始化-系统错误", e);
            return false;
        }
        return true;
    }

    /**
     * 001-600电子杆插格口
     */
    private void chuteInit() {

        // Only ids below 601 are loaded, and only these rows are synced, published and saved.
        List<ChuteEntity> chutes = chuteService.list(new QueryWrapper<ChuteEntity>()
                .lambda()
                .lt(ChuteEntity::getId, 601));
        // Keyed by chute number because upstream reports states by chute code. If two rows share a
        // number, the later row wins the lookup.
        Map<String, ChuteEntity> chuteMap = new HashMap<>();

        for (ChuteEntity chute : chutes) {
            // Locks are registered before the upstream call, so they exist even when the sync
            // throws.
            ChuteLockHolder.putChuteLock(chute.getId(), new ReentrantReadWriteLock());
            chuteMap.put(chute.getNo(), chute);
        }

        // 601格口单独注册锁
        ChuteLockHolder.putChuteLock(601L, new ReentrantReadWriteLock());

        // 与上游系统同步1-600格口状态
        List<ChuteStateDto> chuteStates = chuteStateSync();
        for (ChuteStateDto chuteState : chuteStates) {
            ChuteEntity chuteEntity = chuteMap.get(chuteState.getChuteCode());
            // Upstream codes with no loaded chute are logged and skipped. Loaded chutes missing
            // from the upstream list keep their stored packed and locked values.
            if (null != chuteEntity) {
                // 有没有合单
                if (chuteState.getHasConsolidation()) {
                    // 是已绑定有合单
                    chuteEntity.setPacked(ChutePackedEnum.BIND_CONTAINER.getCode());
                    // With a consolidation bound, the locked value follows the upstream status
                    // flag. An unknown flag is logged and leaves locked unchanged, though packed
                    // has already been set.
                    if (ChuteLockStateEnum.LOCKED.getUpstreamFlag().equals(chuteState.getStatus())) {
                        chuteEntity.setLocked(ChuteLockStateEnum.LOCKED.getCode());
                    } else if (ChuteLockStateEnum.UNLOCKED.getUpstreamFlag().equals(chuteState.getStatus())) {
                        chuteEntity.setLocked(ChuteLockStateEnum.UNLOCKED.getCode());
                    } else {
                        log.error("格口状态同步！ 格口状态非法状态：{}", JSONUtil.toJsonStr(chuteState));
                    }
                } else {
                    // 未绑定有合单
                    chuteEntity.setPacked(ChutePackedEnum.UN_BIND_CONTAINER.getCode());
                    // 未绑定合单则锁定
                    chuteEntity.setLocked(ChuteLockStateEnum.LOCKED.getCode());
                }
            } else {
                log.error("格口状态同步！ 格口不存在：{}", JSONUtil.toJsonStr(chuteState));
            }
        }

        // 发布格口状态变更事件
        for (ChuteEntity chute : chutes) {
            // One event goes out for every loaded chute, whether or not upstream reported it, and
            // all are published before the batch update below.
            eventDispatcher.publishAsync(AsyncChuteStateChange.builder()
                    .id(chute.getId())
                    .chuteNo(chute.getNo())
                    .toLocked(chute.getLocked())
                    .toPacked(chute.getPacked())
                    .build());
        }

        // One batch write saves the packed and locked values set above.
        chuteService.updateBatchById(chutes);
    }

    /**
     * 子格口电子杆报警状态
     */
    private void chuteGroupElTagInit() {
        List<ChuteGroupEntity> chuteGroupEntities = chuteGroupMapper.selectList(new QueryWrapper<>());
        for (ChuteGroupEntity chuteGroupEntity : chuteGroupEntities) {
            // Emergency stop is always cleared at startup, while the alarm value comes from the
            // stored group row.
            eventDispatcher.publishSync(SyncChuteGroupStateChange.builder()
                    .chuteGroupNo(chuteGroupEntity.getNo())
                    .emergencyStop(false)
                    .alarm(chuteGroupEntity.getAlarm())
                    .build());
        }
    }

    private List<ChuteStateDto> chuteStateSync() {
        UpstreamResDto<List<ChuteStateDto>> upstreamResDto = requestUpstreamService.chuteStateSync();
        // The response needs both the success flag and code 200. Otherwise it is logged and an
        // RcsException ends chute initialization.
        if (upstreamResDto.getSuccess() && upstreamResDto.getCode() == 200) {
            return upstreamResDto.getData();
        }
        log.error("格口状态同步！ 上游系统返回：{}", JSONUtil.toJsonStr(upstreamResDto));
        throw new RcsException("格口状态同步失败！");
    }
}
