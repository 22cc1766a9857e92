/*
 * Serves SCADA read endpoints under carousel/, each delegating to ScadaUpstreamService and
 * wrapping the result in a Response envelope. Each read calls the service once; on success it sets
 * success true, a status code and the payload, and an Exception from that code is logged and
 * turned into success false with code -1, so the caller still receives an envelope. Success codes
 * are 200 except for the chute read, which uses 0. Failure handling differs by endpoint: most set
 * errMsg and null the payload, while the alarm and system reads do not set errMsg. The POST on
 * system answers without touching the service.
 */
package com.velreto.rcs.domain.scada.web;

import com.velreto.rcs.domain.scada.dto.upstream.AlarmDto;
import com.velreto.rcs.domain.scada.dto.upstream.CameraDto;
import com.velreto.rcs.domain.scada.dto.upstream.CarDto;
import com.velreto.rcs.domain.scada.dto.upstream.CarouselControl;
import com.velreto.rcs.domain.scada.dto.upstream.ChuteDto;
import com.velreto.rcs.domain.scada.dto.upstream.EmergencyStopDto;
import com.velreto.rcs.domain.scada.dto.upstream.Response;
import com.velreto.rcs.domain.scada.dto.upstream.SlaveDto;
import com.velreto.rcs.domain.scada.dto.upstream.SystemInfoDto;
import com.velreto.rcs.domain.scada.dto.upstream.WcsStateDto;
import com.velreto.rcs.domain.scada.dto.upstream.WorkstationDto;
import com.velreto.rcs.domain.scada.service.ScadaUpstreamService;

import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @ClassName ScadaUpstreamController
 * @Description scada上游系统接口
 */
@Tag(name = "scada上游系统接口", description = "scada上游系统接口")
@RestController
@RequestMapping("carousel/")
public class ScadaUpstreamController {
    private static final Logger log = LoggerFactory.getLogger(ScadaUpstreamController.class);

    /**
     * The only data source for the GET handlers; the controller holds no state of its own between
     * requests.
     */
    @Resource
    private ScadaUpstreamService scadaUpstreamService;

    /**
     * On failure the payload becomes an empty list rather than null, and no errMsg is set, so
     * clients get an empty array alongside success false.
     */
    @GetMapping(value = "/alarm")
    public Response<List<AlarmDto>> getAlarmList() {
        Response<List<AlarmDto>> resp = new Response<>();
        try {
            List<AlarmDto> alarmList = scadaUpstreamService.getAlarmList();
            resp.setCode(200);
            resp.setPayload(alarmList);
            resp.setSuccess(true);
        } catch (Exception e) {
            // The exception is logged here because the envelope returned below carries only the
            // code, not the cause.
            log.error("获取报警信息失败", e);
            resp.setSuccess(false);
            resp.setCode(-1);
            resp.setPayload(new ArrayList<>());
        }
        return resp;
    }

    /**
     * On failure the payload is left as the fresh Response holds it and no errMsg is set; only
     * success false and code -1 mark the error.
     */
    @GetMapping("/system")
    public Response<SystemInfoDto> getSystemInfo() {
        Response<SystemInfoDto> resp = new Response<>();
        try {
            SystemInfoDto systemInfoDto = scadaUpstreamService.getSystemInfo();
            resp.setCode(200);
            resp.setPayload(systemInfoDto);
            resp.setSuccess(true);
        } catch (Exception e) {
            log.error("获取系统信息失败", e);
            resp.setSuccess(false);
            resp.setCode(-1);
        }
        return resp;
    }

    /**
     * Replies success true, code 0 and a null payload to every request; the bound CarouselControl
     * body is not read and no service method is called.
     */
    @PostMapping("/system")
    public Response<Void> carouselControl(@RequestBody CarouselControl carouselControl) {
        Response<Void> resp = new Response<>();
        resp.setSuccess(true);
        resp.setCode(0);
        resp.setPayload(null);
        return resp;
    }

    /**
     * Both branches return from inside try/catch; the failure branch adds a fixed errMsg and
     * explicitly nulls the payload, which the alarm and system reads do not.
     */
    @GetMapping(value = "/car")
    public Response<CarDto> getCarInfo() {
        Response<CarDto> resp = new Response<>();

        try {
            CarDto carDto = scadaUpstreamService.getCarInfo();
            resp.setSuccess(true);
            resp.setCode(200);
            resp.setPayload(carDto);
            return resp;
        } catch (Exception e) {
            log.error("获取小车信息失败", e);
            resp.setCode(-1);
            resp.setErrMsg("获取小车信息失败");
            resp.setPayload(null);
            resp.setSuccess(false);
            return resp;
        }
    }

    /**
     * Success is signalled with code 0 here rather than 200, so a client that checks the code must
     * accept both values across these endpoints.
     */
    @GetMapping(value = "/chute")
    public Response<ChuteDto> getChuteInfo() {
        Response<ChuteDto> resp = new Response<>();
        try {
            ChuteDto chuteDto = scadaUpstreamService.getChuteInfo();
            resp.setSuccess(true);
            resp.setCode(0);
            resp.setPayload(chuteDto);
            return resp;
        } catch (Exception e) {
            log.error("获取格口信息失败", e);
            resp.setCode(-1);
            resp.setErrMsg("获取格口信息失败");
            resp.setPayload(null);
            resp.setSuccess(false);
            return resp;
        }
    }

    /**
     * Same envelope as the car read: 200 with the DTO on success, -1 with a fixed error message
     * and null payload on failure.
     */
    @GetMapping(value = "/workstation")
    public Response<WorkstationDto> getWorkstationInfo() {
        Response<WorkstationDto> resp = new Response<>();
        try {
            WorkstationDto workstationDto = scadaUpstreamService.getWorkstationInfo();
            resp.setSuccess(true);
            resp.setCode(200);
            resp.setPayload(workstationDto);
            return resp;
        } catch (Exception e) {
            log.error("获取工作站信息失败", e);
            resp.setCode(-1);
            resp.setErrMsg("获取工作站信息失败");
            resp.setPayload(null);
            resp.setSuccess(false);
            return resp;
        }
    }

    @GetMapping(value = "/wcs")
    public Response<WcsStateDto> getWcsState() {
        Response<WcsStateDto> resp = new Response<>();
        try {
            WcsStateDto wcsStateDto = scadaUpstreamService.getWcsState();
            resp.setSuccess(true);
            resp.setCode(200);
            resp.setPayload(wcsStateDto);
            return resp;
        } catch (Exception e) {
            log.error("获取WCS状态失败", e);
            resp.setCode(-1);
            resp.setErrMsg("获取WCS状态失败");
            resp.setPayload(null);
            resp.setSuccess(false);
            return resp;
        }
    }

    /**
     * Follows the car read's pattern; only the DTO type, service call and error text differ.
     */
    @GetMapping(value = "/slave")
    public Response<SlaveDto> getSlaveInfo() {
        Response<SlaveDto> resp = new Response<>();
        try {
            SlaveDto slaveDto = scadaUpstreamService.getSlaveInfo();
            resp.setSuccess(true);
            resp.setCode(200);
            resp.setPayload(slaveDto);
            return resp;
        } catch (Exception e) {
            log.error("获取从站信息失败", e);
            resp.setCode(-1);
            resp.setErrMsg("获取从站信息失败");
            resp.setPayload(null);
            resp.setSuccess(false);
            return resp;
        }
    }

    @GetMapping(value = "/emergencyStop")
    public Response<EmergencyStopDto> getEmergencyStopState() {
        Response<EmergencyStopDto> resp = new Response<>();

        try {
            EmergencyStopDto emergencyStopDto = scadaUpstreamService.getEmergencyStopState();
            resp.setSuccess(true);
            resp.setCode(200);
            resp.setPayload(emergencyStopDto);
            return resp;
        } catch (Exception e) {
            log.error("获取紧急停止信息失败", e);
            resp.setCode(-1);
            resp.setErrMsg("获取紧急停止信息失败");
            resp.setPayload(null);
            resp.setSuccess(false);
            return resp;
        }
    }

    /**
     * Same pattern as the car read; a null DTO from the service is still reported as success with
     * a null payload.
     */
    @GetMapping(value = "/camera")
    public Response<CameraDto> getCameraInfo() {
        Response<CameraDto> resp = new Response<>();
        try {
            CameraDto cameraDto = scadaUpstreamService.getCameraInfo();
            resp.setSuccess(true);
            resp.setCode(200);
            resp.setPayload(cameraDto);
            return resp;
        } catch (Exception e) {
            log.error("获取相机信息失败", e);
            resp.setCode(-1);
            resp.setErrMsg("获取相机信息失败");
            resp.setPayload(null);
            resp.setSuccess(false);
            return resp;
        }
    }
}
