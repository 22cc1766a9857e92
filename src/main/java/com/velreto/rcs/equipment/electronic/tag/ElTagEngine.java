/*
 * Drives one network controller of electronic labels and tower lamps. run marks the controller
 * RUNNING, connects, and then registers the shared listener and this engine as the signal handler
 * for the controller's IP. post holds a per-IP lock and reconnects when the state calls for it,
 * then sends a digit display, a tower-lamp command, or both. Incoming signals reach process
 * through the listener and the holder. process updates the controller state on link codes and
 * turns photoelectric and button codes into async events. The controller's state value, which
 * connect reads, is shared by all three paths.
 */
package com.velreto.rcs.equipment.electronic.tag;

import RYB.RYB_PTL_API;

import cn.hutool.core.util.StrUtil;

import com.velreto.rcs.domain.event.async.AsyncAllReEvokeELTag;
import com.velreto.rcs.domain.event.async.AsyncChuteFullPhotoelectric;
import com.velreto.rcs.domain.event.async.AsyncChuteLockUnlock;
import com.velreto.rcs.domain.event.async.AsyncContainerFullPhotoelectric;
import com.velreto.rcs.domain.event.async.AsyncPackageCollectionRequest;
import com.velreto.rcs.equipment.electronic.tag.holder.ElTagSignalHandlerHolder;
import com.velreto.rcs.framework.message.EventDispatcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ElTagEngine implements TagEngine, ElTagSignalHandler {

  private final EltTagListener elTagListener;

  private final ElTagSignalHandlerHolder elTagSignalHandlerHolder;

  private final ElTagController elTagController;

  /**
   * Holds exactly one lock, keyed by this controller's IP in the constructor. Because the map
   * belongs to this engine, the lock serializes only this engine's post calls, so one call's digit
   * and lamp commands do not interleave with another's.
   */
  private final Map<String, ReentrantLock> tagControllerLocks = new ConcurrentHashMap<>();

  private final EventDispatcher eventDispatcher;

  public ElTagEngine(ElTagController elTagController,
      ElTagSignalHandlerHolder elTagSignalHandlerHolder,
      EltTagListener elTagListener,
      EventDispatcher eventDispatcher) {
    this.elTagController = elTagController;
    this.elTagSignalHandlerHolder = elTagSignalHandlerHolder;
    this.elTagListener = elTagListener;
    this.eventDispatcher = eventDispatcher;
    // This entry must exist before any post: post fetches the lock with get and calls lock()
    // before its try block, so a missing key would throw out of post.
    tagControllerLocks.put(elTagController.getIp(), new ReentrantLock());
  }

  @Override
  public void config() {
    // Adds the listener to the library's listener list and maps this IP to this engine, which is
    // how this controller's signals come back into process.
    RYB_PTL_API.addTaglistListeners(elTagListener);
    elTagSignalHandlerHolder.register(elTagController.getIp(), this);
  }

  @Override
  public void run() {
    // Setting RUNNING first makes connect actually try to connect, because connect dials only when
    // the state value is at or below RUNNING's.
    elTagController.setState(ElTagEngineStateEnum.RUNNING.getState());
    connect();
    config();
  }

  @Override
  public void post(String slotNo,
      String chuteGroupNo,
      String tag,
      int color,
      int mode) {
    log.info("收到电子标签消息，ip {}, slotNo {}, chuteGroupNo {}, tag {}, color {}, mode {}",
        elTagController.getIp(), slotNo, chuteGroupNo, tag, color, mode);
    // 获取该控制器对应的锁
    ReentrantLock lock = tagControllerLocks.get(elTagController.getIp());
    lock.lock();
    try {
      // If connect does not need to dial, it returns true without checking the link, so a send
      // below can still fail and is only logged.
      if (connect()) {
        // A blank slotNo skips the digit display. This branch and the tower-lamp branch can both
        // run in one call when both numbers are given.
        if (StrUtil.isNotBlank(slotNo)) {
          // The sleep happens while the lock is held, so other posts to this controller wait
          // behind it too.
          Thread.sleep(8);
          boolean result = RYB_PTL_API.RYB_PTL_DspDigit5(
              elTagController.getIp(), tag, 1, mode, color);
          if (result) {
            log.info("发送电子标签消息成功，slotNo {}, tag {}, color {}, mode {}", slotNo, tag, color, mode);
          } else {
            log.error("发送电子标签消息失败，slotNo {}, tag {}, color {}, mode {}", slotNo, tag, color, mode);
          }

        }
        if (StrUtil.isNotBlank(chuteGroupNo)) {
          // Before lighting, the code sends mode 0 for the values 5, 6 and 7 on this tag. A
          // failure here is logged at info level and does not stop the lighting call below.
          boolean offLightsResult5 = RYB_PTL_API.RYB_PTL_AisleLamp(elTagController.getIp(), tag, 5, 0);
          boolean offLightsResult6 = RYB_PTL_API.RYB_PTL_AisleLamp(elTagController.getIp(), tag, 6, 0);
          boolean offLightsResult7 = RYB_PTL_API.RYB_PTL_AisleLamp(elTagController.getIp(), tag, 7, 0);
          if (offLightsResult5 && offLightsResult6  && offLightsResult7) {
            log.info("发送塔灯熄灭消息成功，chuteGroupNo {}, tag {}, color {} bilk {}", chuteGroupNo, tag, color, 0);
          } else {
            log.info("发送塔灯熄灭消息失败，chuteGroupNo {}, tag {}, color {} bilk {}", chuteGroupNo, tag, color, 0);
          }
          // Lights the lamp with the caller's color and mode. The result is only logged, because
          // post returns nothing.
          boolean result = RYB_PTL_API.RYB_PTL_AisleLamp(elTagController.getIp(), tag, color, mode);
          if (result) {
            log.info("发送塔灯点亮消息成功，chuteGroupNo {}, tag {}, color {} bilk {}", chuteGroupNo, tag, color, mode);
          } else {
            log.error("发送塔灯点亮消息失败，chuteGroupNo {}, tag {}, color {} bilk {} ", chuteGroupNo, tag, color, mode);
          }
        }
      } else {
        log.error("电子标签消息发送-连接失败，IP: {}", elTagController.getIp());
      }
    } catch (Exception e) {
      // Any exception from the library or the sleep is logged and swallowed; the finally block
      // still releases the lock.
      log.error("发送电子标签消息失败", e);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Even tag IDs are chute photoelectrics and odd ones are container-full photoelectrics. For
   * example, label "12" gives 0 and "13" gives 1. The label must be numeric. A label found in
   * neither the A nor the B chute map has no chute id, but controller codes such as a disconnect
   * are still handled.
   */
  @Override
  public void process(String ip, String label, String eigenvalue) {
    log.info("电子标签消息处理，IP: {}, label: {}, eigenvalue: {}", ip, label, eigenvalue);

    // 过滤掉 标签中含有 "FA" 的消息
    if (label.contains("FA")) {
      return;
    }

    // 将label 值字符串转换为整数并存储在tagId 变量中。
    int tagId = Integer.parseInt(label);
    // 然后它计算tagId除以2的余数，并将结果存储在parity 变量中。用于区分滑槽光电和满箱光电
    int parity = tagId % 2;

    // 从 actionAChuteMap 映射中获取与label 相关联的 chute 值。
    String chute = elTagController.getActionAChuteMap().get(label);
    // 标记 label 是否属于 actionAChuteMap，用于确定后续操作。
    boolean isActionA = true;
    // 如果 chute 为null，表示 actionAChuteMap 映射中不存在 label 则将 chute 设为 actionBChuteMap 映射中与 label 相关联的值。
    if (null == chute) {
      isActionA = false;
      // A label found in neither map leaves chute null and isActionA false.
      chute = elTagController.getActionBChuteMap().get(label);
    }
    // 将 chute 值转换为长整数并存储在chuteId 变量中（标签不属于任何格口时为 null）。
    Long chuteId = null == chute ? null : Long.valueOf(chute);
    // 用于根据特征值执行不同的操作
    switch (eigenvalue) {
      // 断开连接
      case "85" -> {
        // Lowering the state to NOT_START lets a later post dial again, provided NOT_START's value
        // is at or below RUNNING's.
        elTagController.setState(ElTagEngineStateEnum.NOT_START.getState());
        log.error("电子标签，网络断开，格口号：{} 标签ID：{}", chute, label);
      }
      // 标签异常
      case "86" -> {
        log.error("电子标签，标签异常，格口号：{} 标签 ID：{}", chute, label);
      }
      // 控制器重连成功
      case "87" -> {
        elTagController.setState(ElTagEngineStateEnum.CONNECTED.getState());
        log.info("电子标签，控制器重连成功，格口号：{} 标签 ID：{}", chute, label);
      }
      // 标签恢复
      case "88" -> {
        log.info("电子标签，标签恢复，格口号：{} 标签ID：{}", chute, label);
      }
      // 重新点亮所有电子标签
      case "fa" -> {
        // Only label 1 triggers re-lighting all tags; the same code from any other label is
        // ignored.
        if (tagId==1){
          eventDispatcher.publishAsync(AsyncAllReEvokeELTag.builder().build());
          log.info("电子标签，长按，重新点亮所有电子标签！！！格口号：{} 标签ID：{}", chute, label);
        }
      }
      // 光电遮挡事件。
      case "a1" -> {
        if (parity == 0) {
          log.info("电子标签，挡滑槽光电，格口号：{} 标签ID：{}", chute, label);
          // Chute events carry the tag id rebuilt from the parsed int, so label "012" is sent as
          // "12". Container events carry the chute id instead, which is null for a label in
          // neither map.
          eventDispatcher.publishAsync(
              AsyncChuteFullPhotoelectric.builder().tagId(String.valueOf(tagId)).status(1).build());
        } else {
          log.info("电子标签，挡满箱光电，格口号：{} 标签ID：{}", chute, label);
          eventDispatcher.publishAsync(AsyncContainerFullPhotoelectric.builder().chuteId(chuteId).status(1).build());
        }
      }
      // 光电解除事件。
      case "a2" -> {
        // This case splits the same way as a1, but publishes status 0 instead of 1.
        if (parity == 0) {
          log.info("电子标签，滑槽光电解除，格口号：{} 标签ID：{}", chute, label);
          eventDispatcher.publishAsync(
              AsyncChuteFullPhotoelectric.builder().tagId(String.valueOf(tagId)).status(0).build());
        } else {
          log.info("电子标签，满箱光电解除，格口号：{} 标签ID：{}", chute, label);
          eventDispatcher.publishAsync(AsyncContainerFullPhotoelectric.builder().chuteId(chuteId).status(0).build());
        }
      }
      default -> {
        // 特征值为数字
        if (eigenvalue.matches("\\d+")) {
          // eigenvalue 是一个介于 10 到 77 之间的数字，则表示短按
          int value = Integer.parseInt(eigenvalue);
          // For example, eigenvalue "25" on a label in the A map publishes a lock/unlock event. On
          // a label in the B map or in neither map, it publishes a package collection request,
          // with chuteId null in the last case. "010" also passes as 10.
          if (value >= 10 && value <= 77) {
            // 区分格口锁定解锁和集包请求。
            if (isActionA) {
              eventDispatcher.publishAsync(
                  AsyncChuteLockUnlock.builder().chuteId(chuteId).build());
            } else {
              eventDispatcher.publishAsync(
                  AsyncPackageCollectionRequest.builder().chuteId(chuteId).build());
            }
            log.info("电子标签，短按，格口id：{} 标签ID：{} 特征值：{}", chuteId, label, eigenvalue);
          }
        }
      }
    }
  }

  private boolean connect() {
    boolean connectResult = true;
    // In any state above RUNNING's value, connect reports true without dialing.
    if (elTagController.getState() <= ElTagEngineStateEnum.RUNNING.getState()) {
      connectResult = RYB_PTL_API.RYB_PTL_Connect(
          elTagController.getIp(),
          elTagController.getPort(),
          2000);
      if (connectResult) {
        // A successful dial moves the state to CONNECTED. A failed one leaves the state unchanged,
        // so the next post dials again.
        elTagController.setState(ElTagEngineStateEnum.CONNECTED.getState());
        log.info("电子标签连接成功IP：{}", elTagController.getIp());
      } else {
        log.error("电子标签连接失败IP：{}", elTagController.getIp());
      }
    }
    return connectResult;
  }
}
