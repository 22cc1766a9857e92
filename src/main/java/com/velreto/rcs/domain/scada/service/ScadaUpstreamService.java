package com.velreto.rcs.domain.scada.service;

import com.velreto.rcs.domain.scada.dto.upstream.AlarmDto;
import com.velreto.rcs.domain.scada.dto.upstream.CameraDto;
import com.velreto.rcs.domain.scada.dto.upstream.CarDto;
import com.velreto.rcs.domain.scada.dto.upstream.ChuteDto;
import com.velreto.rcs.domain.scada.dto.upstream.EmergencyStopDto;
import com.velreto.rcs.domain.scada.dto.upstream.SlaveDto;
import com.velreto.rcs.domain.scada.dto.upstream.SystemInfoDto;
import com.velreto.rcs.domain.scada.dto.upstream.WcsStateDto;
import com.velreto.rcs.domain.scada.dto.upstream.WorkstationDto;

import java.util.List;

/**
 * SCADA接口
 */
public interface ScadaUpstreamService {

   /**
    * 滑槽实况
    */
   ChuteDto getChuteInfo();

   /**
    *报警点 获取报警数据
    */
   List<AlarmDto> getAlarmList();

   /**
    *系统信息
    */
   SystemInfoDto getSystemInfo();

   /**
    * 小车实况
    */
   CarDto getCarInfo();

   /**
    *WCS通信状态
    */
   WcsStateDto getWcsState();

   /**
    * 从站实况
    */
   SlaveDto getSlaveInfo();

   /**
    * 急停状态
    */
   EmergencyStopDto getEmergencyStopState();

   /**
    * 工作位
    */
   WorkstationDto getWorkstationInfo();

   /**
    *获取照相实况
    */
   CameraDto getCameraInfo();
}
