/*
 * Handles chute group state events on the publishing thread and chooses a tower light colour by
 * priority. Emergency stop comes first, then an explicit alarm, then the group's full counts.
 * Outside emergency stop, the group row's alarm flag is persisted and copied back into the event.
 * The event then goes to SCADA over websocket, and the chosen colour is posted to the group's tag,
 * whose engine and tag numbers come from two chained cache lookups.
 */
package com.velreto.rcs.domain.chute.listener;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.velreto.rcs.domain.chute.entity.ChuteEntity;
import com.velreto.rcs.domain.chute.entity.ChuteGroupEntity;
import com.velreto.rcs.domain.chute.enums.ChuteTypeEnum;
import com.velreto.rcs.domain.chute.mapper.ChuteGroupMapper;
import com.velreto.rcs.domain.chute.service.ChuteService;
import com.velreto.rcs.domain.event.async.SyncChuteGroupStateChange;
import com.velreto.rcs.domain.system.config.dto.ElTagColorConfigDto;
import com.velreto.rcs.equipment.electronic.tag.ElTagManager;
import com.velreto.rcs.equipment.electronic.tag.holder.ElTagColorConfigHolder;
import com.velreto.rcs.framework.cache.SystemCacheService;
import com.velreto.rcs.framework.message.SyncEventListenerComponent;
import com.velreto.rcs.framework.websocket.WebsocketMessage;
import com.velreto.rcs.framework.websocket.WsManager;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;

/**
 * 状态变更同步事件监听
 *
 */
@SyncEventListenerComponent
public class SyncChuteEventListener {

  private static final Logger log = LoggerFactory.getLogger(SyncChuteEventListener.class);

  @Resource private ElTagManager elTagManager;

  @Resource private ElTagColorConfigHolder elTagColorConfigHolder;

  @Resource private SystemCacheService systemCacheService;

  @Resource private ChuteGroupMapper chuteGroupMapper;

  @Resource private ChuteService chuteService;

  /**
   * The event object is changed in place before it is sent, so whatever the method writes back
   * into it is what SCADA receives.
   */
  @EventListener
  /** 滑槽状态改变事件 */
  public void chuteGroupStateChange(SyncChuteGroupStateChange syncChuteGroupStateChange) {

    // The group row is loaded by its "no" column and is later updated and read back only outside
    // the emergency-stop branch.
    ChuteGroupEntity chuteGroupEntity =
        chuteGroupMapper.selectOne(
            new QueryWrapper<ChuteGroupEntity>().eq("no", syncChuteGroupStateChange.getChuteGroupNo()));
    ElTagColorConfigDto elTagColorConfigDto;
    // 告警和急停优先级更高
    if (syncChuteGroupStateChange.getEmergencyStop()) {
      // On emergency stop, the group row is neither changed nor saved, and the event is sent
      // exactly as it arrived.
      elTagColorConfigDto = elTagColorConfigHolder.get("towerLightEmergencyStop");
    } else {
      // 告警和急停优先级更高
      if (syncChuteGroupStateChange.getAlarm()) {
        // An explicit alarm sets the flag without running the full counts below.
        chuteGroupEntity.setAlarm(true);
        elTagColorConfigDto = elTagColorConfigHolder.get("towerLightException");
      } else { // 正常状态需要判断格口的满堵状态
        // 计算满堵数量
        long chuteFullCount =
            chuteService.count(
                new QueryWrapper<ChuteEntity>()
                    .lambda()
                    .eq(ChuteEntity::getChuteGroupNo, syncChuteGroupStateChange.getChuteGroupNo())
                    .eq(ChuteEntity::getType, ChuteTypeEnum.NORMAL.getCode())
                    .eq(ChuteEntity::getChuteFull, 1));
        // Only NORMAL type chutes in the group are counted, with chute-full and container-full
        // counted by separate queries.
        long containerFullCount =
            chuteService.count(
                new QueryWrapper<ChuteEntity>()
                    .lambda()
                    .eq(ChuteEntity::getChuteGroupNo, syncChuteGroupStateChange.getChuteGroupNo())
                    .eq(ChuteEntity::getType, ChuteTypeEnum.NORMAL.getCode())
                    .eq(ChuteEntity::getContainerFull, 1));
        // A chute with both flags set is counted twice; for example, 2 chute-full and 1
        // container-full give 3.
        long alarmCount = chuteFullCount + containerFullCount;
        log.info(
            "组：{} 滑槽堵数量：{} 格口堵数量：{}",
            syncChuteGroupStateChange.getChuteGroupNo(),
            chuteFullCount,
            containerFullCount);
        // 满堵告警
        if (alarmCount > 0) {
          // Any nonzero total selects the exception colour and marks the group alarmed.
          elTagColorConfigDto = elTagColorConfigHolder.get("towerLightException");
          chuteGroupEntity.setAlarm(true);
        } else {
          // A total of zero selects the normal colour and clears an earlier alarm on the group.
          elTagColorConfigDto = elTagColorConfigHolder.get("towerLightNormal");
          chuteGroupEntity.setAlarm(false);
        }
      }
      // The save happens for both the alarm and the count path, so the stored flag matches the
      // colour being sent.
      chuteGroupMapper.updateById(chuteGroupEntity);

      // 回填事件中的组号和告警状态
      syncChuteGroupStateChange.setChuteGroupNo(chuteGroupEntity.getNo());
      // After this, the SCADA payload carries the persisted alarm flag rather than the flag the
      // event arrived with.
      syncChuteGroupStateChange.setAlarm(chuteGroupEntity.getAlarm());
    }

    // 发送到scada
    WsManager.send(
        WebsocketMessage.builder()
            .workstationNo("SCADA")
            .type("CHUTE_GROUP_STATE_CHANGE")
            .payload(syncChuteGroupStateChange)
            .build());

    // The engine number must be fetched first, because the tag-number map's name ends with it.
    String elTagEngineNo =
        systemCacheService.getMapValue(
            "chute_group_no_el_tag_engine_no",
            syncChuteGroupStateChange.getChuteGroupNo(),
            String.class);
    String tagNo =
        systemCacheService.getMapValue(
            "chute_group_no_el_tag_no_" + elTagEngineNo,
            syncChuteGroupStateChange.getChuteGroupNo(),
            String.class);
    // Unlike chute posts, this passes a null chute number with the group number and the looked-up
    // tag number.
    elTagManager
        .getEngine(elTagEngineNo)
        .post(
            null,
            syncChuteGroupStateChange.getChuteGroupNo(),
            tagNo,
            elTagColorConfigDto.getColorIndex(),
            elTagColorConfigDto.getBlinkSpeed());
  }
}
