/*
 * Serves REST endpoints under /sort that let an upstream system lock or unlock a chute, trigger a
 * print, and start or stop the equipment. The chute and print handlers first store the request
 * body as JSON in a downward communication task. They then hand off to the chute or carousel
 * command service, and on error write a failure state and message back to that same task. The
 * start/stop handler stores nothing and only publishes an async event. Each handler answers with
 * UpstreamResDto, but success and error codes differ per endpoint.
 */
package com.velreto.rcs.domain.upstream.web;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velreto.rcs.domain.chute.entity.ChuteEntity;
import com.velreto.rcs.domain.chute.service.ChuteService;
import com.velreto.rcs.domain.communication.enums.TaskStateEnum;
import com.velreto.rcs.domain.communication.enums.TaskTypeEnum;
import com.velreto.rcs.domain.communication.service.CommunicationTaskService;
import com.velreto.rcs.domain.dispatch.service.CarouselCommandService;
import com.velreto.rcs.domain.event.async.AsyncTransportTaskAssign;
import com.velreto.rcs.domain.upstream.dto.req.ChuteLockReqDto;
import com.velreto.rcs.domain.upstream.dto.req.EquipmentStartReqDto;
import com.velreto.rcs.domain.upstream.dto.req.PrintReqDto;
import com.velreto.rcs.domain.upstream.dto.res.UpstreamResDto;
import com.velreto.rcs.domain.upstream.enums.BusinessTypeEnum;
import com.velreto.rcs.domain.upstream.enums.ChuteCommandTypeEnum;
import com.velreto.rcs.framework.exception.RcsException;
import com.velreto.rcs.framework.message.EventDispatcher;
import com.velreto.rcs.framework.system.Helper;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sort")
public class UpstreamController {

    private static final Logger log = LoggerFactory.getLogger(UpstreamController.class);


    @Resource
    private ChuteService chuteService;

    @Resource
    private CommunicationTaskService communicationTaskService;

    @Resource
    private CarouselCommandService carouselCommandService;

    @Resource
    private EventDispatcher eventDispatcher;

    /**
     * Shared mapper used only to turn request bodies into the JSON kept in the communication task
     * record.
     */
    private static final ObjectMapper OBJECT_MAPPER = Helper.getObjectMapper();



    @PostMapping(value = "/chute_lock")
    public UpstreamResDto<Void> chuteLock(@RequestBody ChuteLockReqDto chuteLockReq) {
        // Declared outside the try so both failure paths can update the saved task; it is still
        // null if serialization or save throws.
        Long communicationTaskId = null;
        try {
            communicationTaskId = communicationTaskService.save(null, OBJECT_MAPPER.writeValueAsString(chuteLockReq), TaskTypeEnum.DOWNWARD.getCode(), BusinessTypeEnum.CHUTE_LOCK.getCode(), false);
            // Finds the chute whose number equals the request's chute code; with no match the
            // entity is null, so getId below throws and control ends in the catch block.
            ChuteEntity chuteEntity = chuteService.getOne(new QueryWrapper<ChuteEntity>().lambda().eq(ChuteEntity::getNo, chuteLockReq.getChuteCode()));
            // The enum code sits on the left of equals, so a null command type is not dereferenced
            // and falls through to the error branch.
            if (ChuteCommandTypeEnum.LOCK.getCode().equals(chuteLockReq.getCommandType())) {
                // For lock or unlock the service's own response is returned unchanged, and the
                // controller does not update the task on this path.
                return chuteService.lock(chuteEntity.getId());
            } else if (ChuteCommandTypeEnum.UNLOCK.getCode().equals(chuteLockReq.getCommandType())) {
                return chuteService.unlock(chuteEntity.getId());
            } else {
                UpstreamResDto<Void> resDto = new UpstreamResDto<>();
                resDto.setCode(500);
                resDto.setSuccess(false);
                resDto.setErrMsg("非法的操作类型！！！");
                communicationTaskService.update(communicationTaskId, TaskStateEnum.OTHER_ERROR.getCode(), "非法的操作类型！！！");
                return resDto;
            }
        } catch (Exception e) {
            log.error("格口锁定解锁处理错误！", e);
            UpstreamResDto<Void> resDto = new UpstreamResDto<>();
            resDto.setCode(500);
            resDto.setSuccess(false);
            resDto.setErrMsg("系统错误，请联系示例管理员");
            communicationTaskService.update(communicationTaskId, TaskStateEnum.PROCESS_FAILURE.getCode(), "请查看日志！");
            return resDto;
        }
    }



    @PostMapping(value = "/print")
    public UpstreamResDto<Boolean> print(@RequestBody PrintReqDto printReqDto) {
        Long communicationTaskId = null;
        // Built before the try so both catch clauses fill in and return the same object.
        UpstreamResDto<Boolean> resDto = new UpstreamResDto<>();
        try {
            communicationTaskId = communicationTaskService.save(null, OBJECT_MAPPER.writeValueAsString(printReqDto), TaskTypeEnum.DOWNWARD.getCode(), BusinessTypeEnum.PRINT.getCode(), false);
            carouselCommandService.print(printReqDto);
            // Success code here is 0, unlike the 1 returned by equipmentStart.
            resDto.setCode(0);
            resDto.setData(true);
            resDto.setSuccess(true);
            return resDto;
        } catch (RcsException rcsException) {
            resDto.setCode(-1);
            resDto.setData(false);
            resDto.setSuccess(false);
            resDto.setErrMsg(rcsException.getMessage());
            communicationTaskService.update(communicationTaskId, TaskStateEnum.OTHER_ERROR.getCode(), rcsException.getMessage());
            return resDto;
        } catch (Exception e) {
            log.error("打印处理错误！", e);
            resDto.setCode(-1);
            resDto.setData(false);
            resDto.setSuccess(false);
            resDto.setErrMsg("RCS系统错误！");
            communicationTaskService.update(communicationTaskId, TaskStateEnum.OTHER_ERROR.getCode(), "RCS系统错误！");
            return resDto;
        }
    }

    /**
     * Saves no communication task. The operation type travels in taskId with type 3 (continuous 1,
     * stop 0), and because publishing is async, success is returned before the event is handled.
     */
    @PostMapping(value = "/equipment_start")
    public UpstreamResDto<Boolean> equipmentStart(@RequestBody EquipmentStartReqDto equipmentStartReqDto) {
        log.info("设备启停请求内容:{}", equipmentStartReqDto);
        // Any operationType other than exactly "continuous", including null, yields taskId 0,
        // because the literal is on the left of equals.
        eventDispatcher.publishAsync(AsyncTransportTaskAssign.builder().type(3).taskId("continuous".equals(equipmentStartReqDto.getOperationType()) ? 1L : 0L).build());
        UpstreamResDto<Boolean> resDto = new UpstreamResDto<>();
        resDto.setCode(1);
        resDto.setData(true);
        resDto.setSuccess(true);
        return resDto;
    }




}
