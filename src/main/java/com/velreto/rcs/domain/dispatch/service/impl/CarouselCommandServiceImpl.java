/*
 * Handles an upstream print request in two stages. When consolidation is requested, it first locks
 * the chute and marks it as having no bound container. It persists that under the chute's write
 * lock, reassigns delivery tasks for the chute and publishes an AsyncChuteStateChange. It then
 * prints the request's fields to the printer configured for that chute code. Consolidation errors
 * are only logged, so printing is still attempted. A printing error is rethrown as RcsException.
 */
package com.velreto.rcs.domain.dispatch.service.impl;

import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.velreto.rcs.domain.chute.entity.ChuteEntity;
import com.velreto.rcs.domain.chute.enums.ChuteLockStateEnum;
import com.velreto.rcs.domain.chute.enums.ChutePackedEnum;
import com.velreto.rcs.domain.chute.holder.ChuteLockHolder;
import com.velreto.rcs.domain.chute.service.ChuteService;
import com.velreto.rcs.domain.deliver.task.service.DeliverTaskService;
import com.velreto.rcs.domain.dispatch.service.CarouselCommandService;
import com.velreto.rcs.domain.event.async.AsyncChuteStateChange;
import com.velreto.rcs.domain.print.service.ZplPrinter;
import com.velreto.rcs.domain.system.config.service.SystemConfigService;
import com.velreto.rcs.domain.upstream.dto.req.PrintReqDto;
import com.velreto.rcs.framework.exception.RcsException;
import com.velreto.rcs.framework.message.EventDispatcher;

import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service(value = "carouselCommandService")
public class CarouselCommandServiceImpl implements CarouselCommandService {

    @Resource
    private SystemConfigService systemConfigService;

    @Resource
    private ChuteService chuteService;

    @Resource
    private EventDispatcher eventDispatcher;

    @Resource
    private DeliverTaskService deliverTaskService;

    @Override
    public void print(PrintReqDto printReqDto) {
        if (printReqDto.isNeedConsolidation()) {
            ChuteEntity chuteEntity = chuteService.getOne(new QueryWrapper<ChuteEntity>().lambda().eq(ChuteEntity::getNo, printReqDto.getChuteCode()));

            // Both states are set on the loaded entity before the lock is taken. They reach
            // storage only through updateById inside the lock.
            chuteEntity.setLocked(ChuteLockStateEnum.LOCKED.getCode());

            chuteEntity.setPacked(ChutePackedEnum.UN_BIND_CONTAINER.getCode());

            // The write lock for this chute id keeps the update, the reassignment and the event
            // publishing together, excluding other holders of the same per-chute lock.
            ReentrantReadWriteLock lock = ChuteLockHolder.getChuteLock(chuteEntity.getId());
            try {
                lock.writeLock().lock();
                chuteService.updateById(chuteEntity);
                // 格口重新分配
                deliverTaskService.reAssignChute(chuteEntity);
                // 发送格口锁以及集包状态改变异步事件
                eventDispatcher.publishAsync(
                        AsyncChuteStateChange.builder()
                                .chuteNo(chuteEntity.getNo())
                                .id(chuteEntity.getId())
                                .toLocked(chuteEntity.getLocked())
                                .toPacked(chuteEntity.getPacked())
                                .build()
                );
            } catch (Exception e) {
                // Failures here are logged and swallowed, so the print below still runs even if
                // consolidation did not complete.
                log.error("上游发起集包-系统异常", e);
            } finally {
                lock.writeLock().unlock();
            }
        }


        // The config maps chute codes to printer addresses and is fetched on each call. A code
        // with no entry gives a null address.
        Map<String, String> printConfig = systemConfigService.getConfig("print_config", new TypeReference<Map<String, String>>() {
        });
        String printIP = printConfig.get(printReqDto.getChuteCode());
        try {
            log.info("开始打印：{}", JSONUtil.toJsonStr(printReqDto));
            ZplPrinter.printFields(printReqDto.getFields(), printIP, 9100);
        } catch (Exception e) {
            log.error("打印失败", e);
            // Only printing failures reach the caller, as RcsException; the cause is logged but
            // not attached.
            throw new RcsException("打印失败");
        }
    }
}
