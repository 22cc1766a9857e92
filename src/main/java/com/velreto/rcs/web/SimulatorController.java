/*
 * Exposes HTTP endpoints under rcs/api/v1/simulator that inject the messages and events the
 * sorting system would otherwise receive from devices, SCADA and workstations. Each endpoint takes
 * one of two paths. It either builds a WebsocketMessage and pushes it straight out through the
 * static WsManager, or it hands an event object to EventDispatcher.publishAsync for whatever
 * listeners react to it. Nothing is stored between calls; the injected dispatcher and upstream
 * service are the only shared collaborators. Apart from the OCR endpoint, every handler ends in
 * Response.success() without checking what the push or event leads to.
 */
package com.velreto.rcs.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskEntity;
import com.velreto.rcs.domain.deliver.task.enums.DeliverTaskStateEnum;
import com.velreto.rcs.domain.event.async.AsyncCarouselExceptionReport;
import com.velreto.rcs.domain.event.async.AsyncChuteFullPhotoelectric;
import com.velreto.rcs.domain.event.async.AsyncChuteLockUnlock;
import com.velreto.rcs.domain.event.async.AsyncContainerFullPhotoelectric;
import com.velreto.rcs.domain.event.async.AsyncEquipmentStateChange;
import com.velreto.rcs.domain.event.async.AsyncGoodsLoad;
import com.velreto.rcs.domain.event.async.AsyncGoodsUnload;
import com.velreto.rcs.domain.event.async.AsyncPackageCollectionRequest;
import com.velreto.rcs.domain.event.async.AsyncParcelInduction;
import com.velreto.rcs.domain.event.async.AsyncPassThrough;
import com.velreto.rcs.domain.event.async.SyncChuteGroupStateChange;
import com.velreto.rcs.domain.scada.s7.entity.EmergencyStateInfo;
import com.velreto.rcs.domain.system.config.dto.SortConfigDto;
import com.velreto.rcs.domain.upstream.dto.req.OcrReqDto;
import com.velreto.rcs.domain.upstream.dto.res.OcrResDto;
import com.velreto.rcs.domain.upstream.service.RequestUpstreamService;
import com.velreto.rcs.domain.workstation.dto.GoodsInfoDto;
import com.velreto.rcs.domain.workstation.dto.ManualInputDto;
import com.velreto.rcs.domain.workstation.dto.WorkstationEfficiencyPushDto;
import com.velreto.rcs.domain.workstation.dto.WorkstationStatePush;
import com.velreto.rcs.framework.message.EventDispatcher;
import com.velreto.rcs.framework.util.AggressiveFileLoader;
import com.velreto.rcs.framework.util.RequestIdGenerator;
import com.velreto.rcs.framework.web.Response;
import com.velreto.rcs.framework.websocket.WebsocketMessage;
import com.velreto.rcs.framework.websocket.WsManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "模拟器接口", description = "模拟器接口")
@RestController
@RequestMapping("rcs/api/v1/simulator")
public class SimulatorController {
    /**
     * Used only by ocrReq, to log how long loading the photo took.
     */
    private static final Logger log = LoggerFactory.getLogger(SimulatorController.class);

    /**
     * Receives the event objects built by the endpoints that publish instead of pushing over the
     * websocket.
     */
    @Resource
    private EventDispatcher eventDispatcher;
    /**
     * Used only by ocrReq, to forward the assembled OCR request list.
     */
    @Resource
    private RequestUpstreamService requestUpstreamService;


    @PostMapping("/goods_info_push")
    @Operation(summary = "商品信息推送模拟")
    public Response<Void> goodsInfoPush(
            @RequestBody GoodsInfoDto goodsInfoDto) {
        // Relays the posted DTO unchanged as a GOODS_INFO message addressed to the DTO's own
        // workstation number, with result true.
        WsManager.send(
                WebsocketMessage.builder()
                        .type("GOODS_INFO")
                        .workstationNo(goodsInfoDto.getWorkstationNo())
                        .result(true)
                        .payload(goodsInfoDto)
                        .build()
        );
        return Response.success();
    }

    @PostMapping("/sorting_mode_push")
    @Operation(summary = "分拣模式推送模拟")
    public Response<Void> sortingMode(
            @RequestBody SortConfigDto sortConfigDto) {
        // Unlike the goods and manual-input pushes, no workstation number is set, so the message
        // carries only type, result and the posted config.
        WsManager.send(
                WebsocketMessage.builder()
                        .type("SORTING_MODE")
                        .result(true)
                        .payload(sortConfigDto)
                        .build()
        );
        return Response.success();
    }

    @PostMapping("/manual_input")
    @Operation(summary = "人工输入模拟")
    public Response<Void> manualInput(
            @RequestBody ManualInputDto manualInputDto) {
        // Same relay pattern as goodsInfoPush, tagged MANUAL_INPUT and addressed to the
        // workstation named inside the DTO.
        WsManager.send(
                WebsocketMessage.builder()
                        .type("MANUAL_INPUT")
                        .workstationNo(manualInputDto.getWorkstationNo())
                        .result(true)
                        .payload(manualInputDto)
                        .build()
        );
        return Response.success();
    }


    @PostMapping("/parcel_induction")
    @Operation(summary = "包裹感应")
    public Response<Void> parcelInduction(@RequestBody AsyncParcelInduction parcelInductionDto) {
        // Publishes the posted event as-is; the response does not reflect what any handler does
        // with it.
        eventDispatcher.publishAsync(parcelInductionDto);
        return Response.success();
    }

    /**
     * The pass, load and unload endpoints below follow the same publish-and-return pattern, each
     * with its own event type.
     */
    @PostMapping("/pass")
    @Operation(summary = "包裹放行")
    public Response<Void> pass(@RequestBody AsyncPassThrough asyncPassThrough) {
        eventDispatcher.publishAsync(asyncPassThrough);
        return Response.success();
    }

    @PostMapping("/goods_loaded")
    @Operation(summary = "包裹上车")
    public Response<Void> goodsLoaded(@RequestBody AsyncGoodsLoad asyncGoodsLoad) {
        eventDispatcher.publishAsync(asyncGoodsLoad);
        return Response.success();
    }

    @PostMapping("/goods_unloaded")
    @Operation(summary = "包裹下车")
    public Response<Void> goodsUnloaded(@RequestBody AsyncGoodsUnload asyncGoodsUnload) {
        eventDispatcher.publishAsync(asyncGoodsUnload);
        return Response.success();
    }

    @GetMapping("/workstation_error/{workstationNo}/{message}")
    @Operation(summary = "工作站异常")
    public Response<Void> workstationError(@PathVariable String message, @PathVariable String workstationNo) {
        // Path variables bind by parameter name, so their order in the signature need not match
        // the URL. The message carries result false and the path text as msg, with no payload.
        WsManager.send(
                WebsocketMessage.builder()
                        .type("WORKSTATION_ERROR")
                        .workstationNo(workstationNo)
                        .result(false)
                        .msg(message)
                        .build()
        );
        return Response.success();
    }

    @GetMapping("/eltag_simulate/{chuteId}/{type}/{id}")
    public Response<Void> elTagSimulate(@PathVariable Long chuteId, @PathVariable Integer type, @PathVariable Long id) {
        // Dispatches on the type code. Code 1 publishes a chute lock/unlock event, 2 and 3 publish
        // a container-full event with status 1 and 0, and 4 publishes a package collection
        // request. Codes 5, 6 and 8 push fixed websocket messages, and 7 publishes a chute-full
        // event. Each if tests a different value, so at most one branch runs, and any other code
        // does nothing but still returns success.
        if (type == 1) {
            eventDispatcher.publishAsync(AsyncChuteLockUnlock.builder().chuteId(chuteId).build());
        }
        if (type == 2) {
            eventDispatcher.publishAsync(AsyncContainerFullPhotoelectric.builder().chuteId(chuteId).status(1).build());
        }
        if (type == 3) {
            eventDispatcher.publishAsync(AsyncContainerFullPhotoelectric.builder().chuteId(chuteId).status(0).build());
        }
        if (type == 4) {
            eventDispatcher.publishAsync(AsyncPackageCollectionRequest.builder().chuteId(chuteId).build());
        }
        if (type == 5) {
            // Sends a fixed payload to workstation "1" whatever chuteId holds.
            WsManager.send(
                    WebsocketMessage.builder()
                            .type("GOODS_CHUTE")
                            .workstationNo("1")
                            .payload("1,2")
                            .build()
            );
        }
        if (type == 6) {
            WsManager.send(
                    WebsocketMessage.builder()
                            .type("PASS")
                            .workstationNo("1")
                            .payload(true)
                            .build()
            );
        }
        if (type == 7) {
            // Uses a fixed tag id, so chuteId plays no part in this branch.
            eventDispatcher.publishAsync(AsyncChuteFullPhotoelectric.builder().tagId("1178").build());
        }
        if (type == 8) {
            // The only branch that reads id. It sends the same task object twice to workstation
            // "1": first in state ON_WAY_CONFIRM, then, after setState changes it, in
            // PROCESS_COMPLETE. Clients therefore see confirmation followed by completion.
            DeliverTaskEntity deliverTaskEntity = new DeliverTaskEntity();
            deliverTaskEntity.setId(id);
            deliverTaskEntity.setState(DeliverTaskStateEnum.ON_WAY_CONFIRM.getCode());
            deliverTaskEntity.setPlanChuteNo("1");
            WsManager.send(
                    WebsocketMessage.builder()
                            .type("TASK_STATE_CHANGE")
                            .workstationNo("1")
                            .payload(deliverTaskEntity)
                            .build()
            );
            deliverTaskEntity.setState(DeliverTaskStateEnum.PROCESS_COMPLETE.getCode());
            WsManager.send(
                    WebsocketMessage.builder()
                            .type("TASK_STATE_CHANGE")
                            .workstationNo("1")
                            .payload(deliverTaskEntity)
                            .build()
            );
        }

        return Response.success();
    }


    @GetMapping("/chute_group_state_change/{type}/{state}/{workstation}")
    @Operation(summary = "分拣组状态改变")
    public Response<Void> chuteGroupStateChange(@PathVariable Integer type, @PathVariable Integer state, @PathVariable String workstation) {
        // The chute group number is always CG001 whatever the path holds; the workstation path
        // variable is read only by type 5.
        SyncChuteGroupStateChange syncChuteGroupStateChange = SyncChuteGroupStateChange.builder()
                .chuteGroupNo("CG001")
                .build();
        // Types 1 to 3 set the two flags: 1 sets alarm only, 2 clears both, and 3 sets emergency
        // stop only. The state value is not used by these types.
        if (type == 1) {//报警
            syncChuteGroupStateChange.setAlarm(true);
            syncChuteGroupStateChange.setEmergencyStop(false);
        }
        if (type == 2) {
            syncChuteGroupStateChange.setAlarm(false);
            syncChuteGroupStateChange.setEmergencyStop(false);
        }
        if (type == 3) {//急停 停机
            syncChuteGroupStateChange.setAlarm(false);
            syncChuteGroupStateChange.setEmergencyStop(true);

        }
        // This test covers every value up to 3, so zero or negative types also send a chute group
        // message, with both flags left as the builder produced them.
        if (type <= 3) {
            WsManager.send(
                    WebsocketMessage.builder()
                            .type("CHUTE_GROUP_STATE_CHANGE")
                            .workstationNo("SCADA")
                            .payload(syncChuteGroupStateChange)
                            .build()
            );
        }
        if(type==4){

            // Type 4 reports emergency button "1" with the raw state value taken from the path.
            EmergencyStateInfo emergencyStopDto = new EmergencyStateInfo();
            emergencyStopDto.setState(state);
            emergencyStopDto.setButtonNo("1");
            WsManager.send(
                    WebsocketMessage.builder()
                            .type("EMERGENCY_STOP_STATE_CHANGE")
                            .payload(emergencyStopDto)
                            .workstationNo("SCADA")
                            .result(true)
                            .build()
            );
        }
        if(type==5){
            // Type 5 copies the single state value into the scale, volume camera and barcode
            // camera fields, so all three report the same status. Types above 5 send nothing.
            WorkstationStatePush workstationStatePush=new WorkstationStatePush();
            workstationStatePush.setWorkstationNo(workstation);
            workstationStatePush.setScale(state);
            workstationStatePush.setVolumeCameraState(state);
            workstationStatePush.setBarcodeCameraState(state);
            WsManager.send(
                    WebsocketMessage.builder()
                            .type("WORKSTATION_STATE_PUSH")
                            .workstationNo(workstation)
                            .payload(workstationStatePush)
                            .build()
            );
        }
        return Response.success();
    }


    @GetMapping("/workstation_efficiency/{workstation}/{total}/{efficiency}")
    @Operation(summary = "工作站效率模拟推送")
    public Response<Void> workstationEfficiency(@PathVariable String workstation, @PathVariable Integer total, @PathVariable Integer efficiency) {

        // Total and efficiency are forwarded exactly as given, with no calculation or range check.
        WsManager.send(
                WebsocketMessage.builder()
                        .type("WORKSTATION_EFFICIENCY")
                        .result(true)
                        .workstationNo(workstation)
                        .payload(
                                WorkstationEfficiencyPushDto.builder()
                                        .total(total)
                                        .efficiency(efficiency)
                                        .build()
                        ).build()
        );

        return Response.success();
    }


    @GetMapping("/equipment_state_change/{state}")
    public Response<Void> equipmentStateChange(@PathVariable Integer state) {
        // The published event carries only the state from the path.
        eventDispatcher.publishAsync(AsyncEquipmentStateChange.builder().state(state).build());
        return Response.success();
    }

    @PostMapping("/scada/{type}")
    @Operation(summary = "scada模拟推送")
    public Response<Void> scada_push(
            @RequestBody JsonNode payload, @PathVariable String type) {
        // The path segment becomes the message type verbatim and the JSON body is relayed
        // untouched. Any type string can therefore be pushed with any payload shape.
        WsManager.send(
                WebsocketMessage.builder()
                        .result(true)
                        .type(type)
                        .payload(payload)
                        .build()
        );
        return Response.success();
    }

    @GetMapping("ocr_req/{photo}")
    @Operation(summary = "OCR请求")
    public Response<OcrResDto> ocrReq(@PathVariable String photo) {
        OcrReqDto ocrReqDto = new OcrReqDto();
        OcrReqDto.Image image = new OcrReqDto.Image();
        // Both paths are normalized before the prefix check so that .. segments collapse. For
        // example, photo "../etc" becomes /export/etc, which does not start with /export/photo and
        // is rejected. A name of "." normalizes to the base itself and is rejected by the equality
        // test.
        Path photoBase = Paths.get("/export/photo").normalize();
        Path photoPath = photoBase.resolve(photo).normalize();
        if (!photoPath.startsWith(photoBase) || photoPath.equals(photoBase)) {
            return Response.error("system_error_message_code");
        }
        long start = System.currentTimeMillis();
        // The file is read and Base64-encoded by AggressiveFileLoader, and the elapsed
        // milliseconds are logged so slow reads show up.
        String photoForBase64 = AggressiveFileLoader.loadFileAsBase64(new File(photoPath.toString()), 3);
        long end = System.currentTimeMillis();
        log.info("获取图片耗时：{} ms", end - start);
        image.setEncodeData(photoForBase64);
        image.setColorspace("BGR");
        OcrReqDto.Extend extend = new OcrReqDto.Extend();
        // Each call gets a fresh request id; colorspace BGR and mode detail are fixed values.
        extend.setUuid(RequestIdGenerator.generateRequestId());
        extend.setMode("detail");
        ocrReqDto.setExtend(extend);
        ocrReqDto.setImage(image);
        // The upstream service takes a list, so the single request is wrapped in one, and the
        // service's result becomes the response data.
        List<OcrReqDto> ocrReqDtoList = new ArrayList<>();
        ocrReqDtoList.add(ocrReqDto);
        return Response.from(requestUpstreamService.ocr(ocrReqDtoList));

    }

    @PostMapping("/warn_test")
    @Operation(summary = "测试报警")
    public Response<Void> warn_test(@RequestBody AsyncCarouselExceptionReport asyncCarouselExceptionReport) {
        // Publishes the posted carousel exception report unchanged.
        eventDispatcher.publishAsync(asyncCarouselExceptionReport);
        return Response.success();
    }

}
