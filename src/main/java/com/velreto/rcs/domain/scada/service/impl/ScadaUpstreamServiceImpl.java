/*
 * Builds the snapshots that the SCADA upstream interface returns. Each method reads current data
 * from one source (the PLC through S7Engine, the chute table, the system cache, or delivery tasks
 * for cars carrying work) and copies it field by field into a DTO. The methods are independent:
 * none needs another to have been called first, and none keeps data between calls. Several fields
 * are filled with fixed values instead of read data, and some raw PLC codes are remapped to
 * upstream codes, most of all the car status mapping in getCarInfo.
 */
package com.velreto.rcs.domain.scada.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.velreto.rcs.domain.chute.entity.ChuteEntity;
import com.velreto.rcs.domain.chute.service.ChuteService;
import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskEntity;
import com.velreto.rcs.domain.deliver.task.enums.DeliverTaskStateEnum;
import com.velreto.rcs.domain.deliver.task.service.DeliverTaskService;
import com.velreto.rcs.domain.scada.dto.upstream.AlarmDto;
import com.velreto.rcs.domain.scada.dto.upstream.CameraDto;
import com.velreto.rcs.domain.scada.dto.upstream.CarDto;
import com.velreto.rcs.domain.scada.dto.upstream.ChuteDto;
import com.velreto.rcs.domain.scada.dto.upstream.EmergencyStopDto;
import com.velreto.rcs.domain.scada.dto.upstream.SlaveDto;
import com.velreto.rcs.domain.scada.dto.upstream.SystemInfoDto;
import com.velreto.rcs.domain.scada.dto.upstream.WcsStateDto;
import com.velreto.rcs.domain.scada.dto.upstream.WorkstationDto;
import com.velreto.rcs.domain.scada.s7.entity.AlarmInfo;
import com.velreto.rcs.domain.scada.s7.entity.Camera;
import com.velreto.rcs.domain.scada.s7.entity.CarInfo;
import com.velreto.rcs.domain.scada.s7.entity.CarStatisticsInfo;
import com.velreto.rcs.domain.scada.s7.entity.EmergencyStateInfo;
import com.velreto.rcs.domain.scada.s7.entity.SlaveInfoDto;
import com.velreto.rcs.domain.scada.s7.entity.SystemInfo;
import com.velreto.rcs.domain.scada.s7.entity.WorkstationPlcInfo;
import com.velreto.rcs.domain.scada.service.ScadaUpstreamService;
import com.velreto.rcs.equipment.carousel.tcp.util.TransformerFixed;
import com.velreto.rcs.equipment.s7.S7Engine;
import com.velreto.rcs.framework.cache.SystemCacheService;
import com.velreto.rcs.framework.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Registered as the Spring bean "scadaUpstreamService". Its only fields are injected services, so
 * each call starts from a fresh read.
 */
@Service("scadaUpstreamService")
public class ScadaUpstreamServiceImpl implements ScadaUpstreamService {

	private static final Logger log = LoggerFactory.getLogger(ScadaUpstreamServiceImpl.class);

	@Resource
	private ChuteService chuteService;

	/**
	 * Source of every PLC read here, through read for a single record and readList for a list of
	 * records.
	 */
	@Resource
	private S7Engine s7Engine;

	/**
	 * Used only to fetch the cached "wcs_state" string.
	 */
	@Resource
	private SystemCacheService systemCacheService;

	/**
	 * Queried only in getCarInfo, for cars whose status code marks them as carrying a task.
	 */
	@Resource
	private DeliverTaskService deliverTaskService;

    /**
     * 滑槽实况
     */
    @Override
    public ChuteDto getChuteInfo() {
        // An empty QueryWrapper has no conditions, so every chute row is returned, one ChuteInfo
        // per row, in the order the query gives.
        List<ChuteEntity> list = chuteService.list(new QueryWrapper<ChuteEntity>());
        List<ChuteDto.ChuteInfo> chuteInfoList = new ArrayList<>();
        for (ChuteEntity chuteEntity : list) {
            ChuteDto.ChuteInfo chuteInfo = new ChuteDto.ChuteInfo();
            // Every chute is reported in mode 1 whatever its entity holds; the remaining fields
            // are copied straight from the entity.
            chuteInfo.setChuteMode(1); //滑槽状态 1正常 2故障
            chuteInfo.setContainerFull(chuteEntity.getContainerFull());
            chuteInfo.setChuteNo(chuteEntity.getNo());
            chuteInfo.setType(chuteEntity.getType());
            chuteInfo.setPacked(chuteEntity.getPacked());
            chuteInfo.setLocked(chuteEntity.getLocked());
            chuteInfoList.add(chuteInfo);
        }
        ChuteDto chuteDto = new ChuteDto();
        chuteDto.setChuteList(chuteInfoList);
        return chuteDto;
    }

    @Override
    public List<AlarmDto> getAlarmList() {
        // Only records with a nonzero level are turned into AlarmDto; a record with level 0 is
        // skipped. For example, levels 0, 2 and 0 yield a single DTO whose level is the string
        // "2".
        List<AlarmInfo> alarmInfoList = s7Engine.readList(AlarmInfo.class, 94, 0, 62, 50);
        List<AlarmDto> alarmDtoList = new ArrayList<>();
		for (AlarmInfo alarmInfo : alarmInfoList) {
			AlarmDto alarmDto = new AlarmDto();
			if(alarmInfo.getLevel() != 0) {
				alarmDto.setLevel(alarmInfo.getLevel().toString());
				alarmDto.setDescription(alarmInfo.getDescription());
				alarmDto.setStartTime(alarmInfo.getStartTime());
				alarmDto.setSourceName(alarmInfo.getSourceName());
				alarmDto.setErrorCode(alarmInfo.getErrorCode());
				alarmDto.setType(alarmInfo.getType());
				alarmDtoList.add(alarmDto);
			}
		}
		return alarmDtoList;
    }

    /**
     * 获取系统信息
     */
    @Override
    public SystemInfoDto getSystemInfo() {
        SystemInfo systemInfo = s7Engine.read(SystemInfo.class, 115, 0);
        SystemInfoDto systemInfoDto = new SystemInfoDto();
        // The speeds are sent as text via toString, so a null speed from the PLC read would throw
        // NullPointerException here.
        systemInfoDto.setTargetSpeed(systemInfo.getTargetSpeed().toString());
        systemInfoDto.setMinSpeed(systemInfo.getMinSpeed().toString());
        systemInfoDto.setMaxSpeed(systemInfo.getMaxSpeed().toString());
        systemInfoDto.setCurrentSpeed(systemInfo.getCurrentSpeed().toString());
        systemInfoDto.setMainLoopCycle(systemInfo.getMainLoopCycle());
        systemInfoDto.setSystemMode(1);//自动模式
        systemInfoDto.setSystemStatus(0);//手动模式
        systemInfoDto.setVersion("1.0.0");//版本号
        systemInfoDto.setProjectName("3d-sorter");
        systemInfoDto.setLoopCount(systemInfo.getLoopCount());
        // Start and stop times are passed through SystemUtils.convertToTimestamp; duration and run
        // time are copied as read.
        systemInfoDto.setStartTime(SystemUtils.convertToTimestamp(systemInfo.getStartTime()));
        systemInfoDto.setStopTime(SystemUtils.convertToTimestamp(systemInfo.getStopTime()));
        systemInfoDto.setDurationTime(systemInfo.getDurationTime());
        systemInfoDto.setRunTime(systemInfo.getRunTime());
        systemInfoDto.setSpeedSteadyThreshold(systemInfo.getSpeedSteadyThreshold());
        return systemInfoDto;
    }

    /**
     * 小车实况
     */
    @Override
    public CarDto getCarInfo() {
        CarDto carDto = new CarDto();
        CarStatisticsInfo carStatisticsInfo = s7Engine.read(CarStatisticsInfo.class, 114, 0);
        List<CarInfo> carInfoList = s7Engine.readList(CarInfo.class, 114, 6, 24, 296);
        carDto.setTotalCount(carStatisticsInfo.getTotalCount());
        carDto.setHasTaskCount(carStatisticsInfo.getHasTaskCount());
        carDto.setDisabledCount(carStatisticsInfo.getDisabledCount());
        // The error count is always 0 here; it is not read from the PLC statistics.
        carDto.setHasErrorCount(0);
        List<CarDto.CarInfo> carInfoDtoList = new ArrayList<>();

        for (CarInfo carInfo : carInfoList) {
            CarDto.CarInfo carInfoDto = new CarDto.CarInfo();
            carInfoDto.setCarNo(carInfo.getCarNo().toString());
            carInfoDto.setCarMode(1);

            // Status mapping: 70, 71 and 8 give 2; 0 gives 0 and also sets mode 0; 40 gives 3;
            // every other code, including 20 and 1, gives 5. For example, a car with status 8
            // looks up its open task, while a car with status 99 ends up as 5 with mode 1.
            if ((carInfo.getCarStatus() == 70 || carInfo.getCarStatus() == 71 || carInfo.getCarStatus() == 8)) {
                // Looks up the task for this car by the vehicle number from
                // TransformerFixed.formatToV(carNo), limited to the TASK_ASSIGN and ON_WAY_CONFIRM
                // states.
                DeliverTaskEntity deliverTaskEntity = deliverTaskService.getOne(new QueryWrapper<DeliverTaskEntity>()
						.lambda()
                        .eq(DeliverTaskEntity::getVehicleNo, TransformerFixed.formatToV(carInfo.getCarNo()))
                        .in(DeliverTaskEntity::getState, DeliverTaskStateEnum.TASK_ASSIGN.getCode(), DeliverTaskStateEnum.ON_WAY_CONFIRM.getCode()));
                // When no such task exists, barcode, target chutes and volume stay unset, but the
                // status is still 2.
                if (null != deliverTaskEntity) {
                    carInfoDto.setBarcode(deliverTaskEntity.getBarcode());
                    carInfoDto.setTargetChutes(deliverTaskEntity.getPlanChuteNo());
                    // Volume is joined as length,width,height, so 300, 200 and 150 give
                    // "300,200,150".
                    carInfoDto.setVol(deliverTaskEntity.getLength() + "," + deliverTaskEntity.getWidth() + "," + deliverTaskEntity.getHeight());
                }
                carInfoDto.setCarStatus(2);
            } // 小车当前状态 40=禁用 70=未做任务穿越 71=未做任务穿越 8=有任务穿越 0=无任务非穿越 1=无任务穿越 20=有任务非穿越 99=故障非穿越 100=故障穿越
             else if (carInfo.getCarStatus() == 0) {
                carInfoDto.setCarStatus(0);
                carInfoDto.setCarMode(0);
            } else if ((carInfo.getCarStatus() == 20 || carInfo.getCarStatus() == 1)) {
                carInfoDto.setCarStatus(5);
            }else if(carInfo.getCarStatus() == 40){
                carInfoDto.setCarStatus(3);
            }else{
            	carInfoDto.setCarStatus(5);
            }
            carInfoDto.setCircleCount(carInfo.getCircleCount());
            carInfoDtoList.add(carInfoDto);
        }
        carDto.setCarList(carInfoDtoList);
        return carDto;
    }

    @Override
    public WcsStateDto getWcsState() {
        String state = systemCacheService.getString("wcs_state");
        WcsStateDto wcsStateDto = new WcsStateDto();
        wcsStateDto.setWcsUrl("https://203.0.113.10:8001/heartbeat");
        // Integer.parseInt throws NumberFormatException if the cached string is null or not an
        // integer, so this method depends on "wcs_state" being present and numeric.
        wcsStateDto.setState(Integer.parseInt(state));
        return wcsStateDto;
    }

    @Override
    public SlaveDto getSlaveInfo() {
        List<SlaveInfoDto> slaveInfoList = s7Engine.readList(SlaveInfoDto.class, 115, 292, 18, 15);
        SlaveDto slaveDto = new SlaveDto();
        List<SlaveDto.SlaveInfo> slaveInfos = new ArrayList<>();
        // Slave numbers are 1-based list positions, and null entries are skipped without
        // renumbering: for a list [a, null, c], slaves "1" and "3" are reported.
        for (int i = 1; i <= slaveInfoList.size(); i++) {
            SlaveInfoDto slaveInfo = slaveInfoList.get(i - 1);
           if (null != slaveInfo) {
                SlaveDto.SlaveInfo info = new SlaveDto.SlaveInfo();
                info.setIp(slaveInfo.getIp());
                // A true state maps to mode 1 and false to 0. Every slave gets the fixed port
                // "3301".
                info.setSlaveMode(slaveInfo.getState() ? 1 : 0);
                info.setSlaveNo(String.valueOf(i));
                info.setPort("3301");
                slaveInfos.add(info);
            }
            
        }
        slaveDto.setSlaveList(slaveInfos);
        return slaveDto;
    }

    @Override
    public EmergencyStopDto getEmergencyStopState() {
        List<EmergencyStateInfo> emergencyStopInfoList = s7Engine.readList(EmergencyStateInfo.class, 80, 0, 46, 20);
        EmergencyStopDto emergencyStopDto = new EmergencyStopDto();
        List<EmergencyStopDto.EmergencyStopInfo> emergencyStopInfos = new ArrayList<>();
        for (EmergencyStateInfo emergencyStateInfo : emergencyStopInfoList) {
            EmergencyStopDto.EmergencyStopInfo emergencyStopInfo = new EmergencyStopDto.EmergencyStopInfo();
            emergencyStopInfo.setButtonNo(emergencyStateInfo.getButtonNo());
            // The button mode is the raw PLC state.
            emergencyStopInfo.setButtonMode(emergencyStateInfo.getState());
            // The stopped time is filled only when the state is 1; for any other state it is left
            // at the DTO's default.
            if (emergencyStateInfo.getState() == 1) {
                emergencyStopInfo.setEmergencyStoppedTime(SystemUtils.convertToTimestamp(emergencyStateInfo.getStartTime()));
            }
            emergencyStopInfos.add(emergencyStopInfo);
        }
        emergencyStopDto.setButtonList(emergencyStopInfos);
        return emergencyStopDto;
    }

    @Override
    public WorkstationDto getWorkstationInfo() {
        List<WorkstationPlcInfo> workstationInfoList = s7Engine.readList(WorkstationPlcInfo.class, 70, 0, 52, 6);
        WorkstationDto workstationDto = new WorkstationDto();
        List<WorkstationDto.WorkstationInfo> workstationInfos = new ArrayList<>();
        for (WorkstationPlcInfo workstationPlcInfo : workstationInfoList) {
            WorkstationDto.WorkstationInfo workstationInfo = new WorkstationDto.WorkstationInfo();
            workstationInfo.setPackageNo(workstationPlcInfo.getPackageNo().toString());
            workstationInfo.setIp(workstationPlcInfo.getIp());
            workstationInfo.setPackageStatus(workstationPlcInfo.getPackageStatus());
            workstationInfo.setErrorCode(workstationPlcInfo.getErrorCode());
            // Package mode inverts the status test: status 0 gives mode 1, and any nonzero status,
            // for example 3, gives mode 0.
            if (workstationPlcInfo.getPackageStatus() == 0) {
                workstationInfo.setPackageMode(1);
            } else {
                workstationInfo.setPackageMode(0);
            }
            workstationInfos.add(workstationInfo);
        }
        workstationDto.setPackageList(workstationInfos);
        return workstationDto;
    }

    @Override
    public CameraDto getCameraInfo() {
        List<Camera> cameraInfoList = s7Engine.readList(Camera.class, 64, 0, 50, 16);
        CameraDto cameraDto = new CameraDto();
        List<CameraDto.CameraInfo> cameraInfoDtoList = new ArrayList<>();
        for (Camera camera : cameraInfoList) {
            CameraDto.CameraInfo cameraInfoDto = new CameraDto.CameraInfo();
            cameraInfoDto.setBcrNo(camera.getBcrNo().toString());
            cameraInfoDto.setType(camera.getType());
            cameraInfoDto.setBcrMode(camera.getBcrMode());
            // Duration is the current time in milliseconds minus the converted start time. A blank
            // or null start time leaves duration unset, so convertToTimestamp never sees it.
            if (StrUtil.isNotBlank(camera.getStartTime())) {
                cameraInfoDto.setDuration(System.currentTimeMillis() - SystemUtils.convertToTimestamp(camera.getStartTime()));
            }
            cameraInfoDto.setIp(camera.getIp());
            // Every camera is reported with the fixed port "89"; the IP comes from the PLC record.
            cameraInfoDto.setPort("89");
            cameraInfoDtoList.add(cameraInfoDto);
        }
        cameraDto.setBcrList(cameraInfoDtoList);
        return cameraDto;
    }
}
