/*
 * Turns asynchronous chute state events into electronic tag posts. A lock change posts the locked
 * or unlocked colour to the chute's A code, and an unlock then re-posts the bind colour to its B
 * code. A packing change posts the bind or unbind colour to the B code. Each branch looks up the
 * tag controller by chute id in a cache map, and an event carrying both changes posts the lock
 * update before the packing update.
 */
package com.velreto.rcs.domain.chute.listener;

import com.velreto.rcs.domain.chute.enums.ChuteLockStateEnum;
import com.velreto.rcs.domain.event.async.AsyncChuteStateChange;
import com.velreto.rcs.domain.system.config.dto.ElTagColorConfigDto;
import com.velreto.rcs.equipment.electronic.tag.ElTagManager;
import com.velreto.rcs.equipment.electronic.tag.holder.ElTagColorConfigHolder;
import com.velreto.rcs.framework.cache.SystemCacheService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * 状态变更异步事件监听
 *
 */
@Component
public class AsyncChuteEventListener {

  private static final Logger log = LoggerFactory.getLogger(AsyncChuteEventListener.class);

  @Resource private ElTagManager elTagManager;

  @Resource private ElTagColorConfigHolder elTagColorConfigHolder;

  @Resource private SystemCacheService systemCacheService;

  /**
   * Runs through Spring's async execution, so the tag posts happen off the thread that published
   * the event.
   */
  @EventListener
  @Async
  /** 格口相关状态改变 */
  public void chuteStateChange(AsyncChuteStateChange asyncChuteStateChange) {

    if (null != asyncChuteStateChange.getToLocked()) { // 锁定状态变更
      // Values other than 0 and 1 skip both cases and keep this freshly built dto, so the post
      // still goes out with its default colour fields.
      ElTagColorConfigDto elTagColorConfigDto = new ElTagColorConfigDto();
      switch (asyncChuteStateChange.getToLocked()) {
        case 0: // 锁定变更为解锁
          elTagColorConfigDto = elTagColorConfigHolder.get("chuteUnlocked");
          break;
        case 1: // 锁定变更为锁定
          elTagColorConfigDto = elTagColorConfigHolder.get("chuteLocked");
          break;
        default:
          break;
      }

      // The controller number comes from a cache map keyed by the chute id as a string; the same
      // lookup is repeated in the packing branch.
      String elTagEngineNo =
          systemCacheService.getMapValue(
              "slot_no_el_tag_engine_no",
              String.valueOf(asyncChuteStateChange.getId()),
              String.class);
      log.info(
          "锁格-格口：{} 获取到控制器：{}", asyncChuteStateChange.getChuteNo(), elTagEngineNo);
      // Lock colours go to the A code, while the bind and pack colours go to the B code, so one
      // chute drives two tag addresses.
      elTagManager
          .getEngine(elTagEngineNo)
          .post(
              asyncChuteStateChange.getChuteNo(),
              null,
              generateACode(asyncChuteStateChange.getId()),
              elTagColorConfigDto.getColorIndex(),
              elTagColorConfigDto.getBlinkSpeed());

      // 若锁定状态为解锁，重新下发绑定颜色
      if (ChuteLockStateEnum.UNLOCKED.getCode() == asyncChuteStateChange.getToLocked()) {
        // Posting the bind colour after the unlocked colour restores the chute's binding display
        // once it is unlocked.
        ElTagColorConfigDto chuteReBindElTagColorConfigDto =
            elTagColorConfigHolder.get("bind");
        elTagManager
            .getEngine(elTagEngineNo)
            .post(
                asyncChuteStateChange.getChuteNo(),
                null,
                generateBCode(asyncChuteStateChange.getId()),
                chuteReBindElTagColorConfigDto.getColorIndex(),
                chuteReBindElTagColorConfigDto.getBlinkSpeed());
      }
      log.info(
          "格口：{} 锁定状态变更成: {}",
          asyncChuteStateChange.getChuteNo(),
          asyncChuteStateChange.getToLocked());
    }
    if (null != asyncChuteStateChange.getToPacked()) {
      // 集包状态变更后，更新电子标签绑定

      ElTagColorConfigDto elTagColorConfigDto = new ElTagColorConfigDto();
      // Packing code 0 maps to the bind colour and 1 to the unbind colour; any other value keeps
      // the freshly built dto as in the lock branch.
      switch (asyncChuteStateChange.getToPacked()) {
        case 0:
          elTagColorConfigDto = elTagColorConfigHolder.get("bind");
          break;
        case 1:
          elTagColorConfigDto = elTagColorConfigHolder.get("unbind");
          break;
        default:
          break;
      }

      String elTagEngineNo =
          systemCacheService.getMapValue(
              "slot_no_el_tag_engine_no",
              String.valueOf(asyncChuteStateChange.getId()),
              String.class);
      log.info(
          "集包-格口：{} 获取到控制器：{}", asyncChuteStateChange.getChuteNo(), elTagEngineNo);
      elTagManager
          .getEngine(elTagEngineNo)
          .post(
              asyncChuteStateChange.getChuteNo(),
              null,
              generateBCode(asyncChuteStateChange.getId()),
              elTagColorConfigDto.getColorIndex(),
              elTagColorConfigDto.getBlinkSpeed());
      log.info(
          "格口： {} 集包状态变更成：{}",
          asyncChuteStateChange.getChuteNo(),
          asyncChuteStateChange.getToPacked());
    }
  }

  /**
   * The odd code 2*id-1, zero-padded to four digits; for example, id 5 gives 9, which becomes
   * "0009".
   */
  private String generateACode(Long id) {
    long code = id * 2 - 1;
    return String.format("%04d", code);
  }

  /**
   * The even code 2*id, so id 5 gives "0010"; padding never truncates, so id 5000 gives "10000".
   */
  private String generateBCode(Long id) {
    long code = id * 2;
    return String.format("%04d", code);
  }
}
