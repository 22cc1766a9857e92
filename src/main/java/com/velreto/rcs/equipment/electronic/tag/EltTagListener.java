/*
 * Receives each tag event from the library, splits its text into IP, label and eigenvalue, and
 * hands them to the signal handler registered for that IP.
 */
package com.velreto.rcs.equipment.electronic.tag;

import RYB.TagEvent;
import RYB.TagListener;

import cn.hutool.json.JSONUtil;

import com.velreto.rcs.equipment.electronic.tag.holder.ElTagSignalHandlerHolder;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * 电子标签事件订阅
 */
@Slf4j
@Component
public class EltTagListener implements TagListener {

  @Resource
  private ElTagSignalHandlerHolder elTagSignalServiceHolder;

  @Override
  public void tagEvent(TagEvent tagEvent) {
    String msg = tagEvent.GetTagValue();
    try {
      // The expected form is "<ip>-<label>:<x>-<eigenvalue>", so "<ip>-12:<x>-a1" gives label "12"
      // and eigenvalue "a1". A missing part throws an index error, which the catch below handles.
      String[] strings = msg.split(":");
      String ipAndLabel = strings[0];
      String[] ipAndLabels = ipAndLabel.split("-");
      String ip = ipAndLabels[0];
      String label = ipAndLabels[1];
      String value = strings[1];
      String[] values = value.split("-");
      // Only the field after the dash is used; the one before it is dropped.
      String eigenvalue = values[1];

      log.info("收到电子标签消息:{}", JSONUtil.toJsonStr(strings));

      // 电子标签信号处理
      ElTagSignalHandler elTagSignalHandler = elTagSignalServiceHolder.get(ip);
      // If the holder yields null for this IP, this call throws and is logged like a parse
      // failure.
      elTagSignalHandler.process(ip, label, eigenvalue);

    } catch (Exception e) {
      // Exceptions, including those thrown inside process, are logged with the raw message and not
      // rethrown.
      log.error("电子订阅事件异常,消息:{}", msg, e);
    }
  }

}
