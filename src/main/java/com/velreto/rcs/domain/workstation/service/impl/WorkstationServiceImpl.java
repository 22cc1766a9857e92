/*
 * Carries out the operator actions of a workstation: committing or cancelling a manual entry for a
 * parcel, paging workstation records, pushing the sorting mode and recording login times. A commit
 * loads the delivery task, overlays the operator's values, saves it, then publishes an async
 * pass-through event and a photo-upload event and sends PASS and GOODS_INFO websocket messages.
 * The cache key "workstation_inputting_" plus the workstation number is the shared state: commit,
 * including its missing-task exit, and cancel both delete it.
 */
package com.velreto.rcs.domain.workstation.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskEntity;
import com.velreto.rcs.domain.deliver.task.service.DeliverTaskService;
import com.velreto.rcs.domain.event.async.AsyncPassThrough;
import com.velreto.rcs.domain.event.async.AsyncPhotoUpload;
import com.velreto.rcs.domain.system.config.dto.SortConfigDto;
import com.velreto.rcs.domain.upstream.dto.req.LoginReqDto;
import com.velreto.rcs.domain.upstream.service.RequestUpstreamService;
import com.velreto.rcs.domain.workstation.dto.GoodsInfoDto;
import com.velreto.rcs.domain.workstation.dto.ManualInputDto;
import com.velreto.rcs.domain.workstation.entity.WorkstationEntity;
import com.velreto.rcs.domain.workstation.mapper.WorkstationMapper;
import com.velreto.rcs.domain.workstation.service.WorkstationService;
import com.velreto.rcs.framework.cache.SystemCacheService;
import com.velreto.rcs.framework.message.EventDispatcher;
import com.velreto.rcs.framework.web.Query;
import com.velreto.rcs.framework.websocket.WebsocketMessage;
import com.velreto.rcs.framework.websocket.WsManager;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 工作站管理服务实现类
 *
 */
@Service("workstationService")
public class WorkstationServiceImpl extends ServiceImpl<WorkstationMapper, WorkstationEntity> implements
        WorkstationService {

    private static final Logger log = LoggerFactory.getLogger(WorkstationServiceImpl.class);

    @Resource
    private DeliverTaskService deliverTaskService;
    @Resource
    private EventDispatcher eventDispatcher;
    @Resource
    private SystemCacheService systemCacheService;

    @Resource
    private RequestUpstreamService requestUpstreamService;

    @Override
    public void manualInputCommit(ManualInputDto manualInputDto) {
        log.info("人工输入-提交上包，提交信息 {}",JSONUtil.toJsonStr(manualInputDto));
        // getById yields null for an unknown id; the inputting key is still deleted on that path,
        // just as at the end of a successful commit.
        DeliverTaskEntity deliverTaskEntity = deliverTaskService.getById(manualInputDto.getTaskId());
        if (null == deliverTaskEntity) {
            log.error("人工输入-提交上包，任务不存在 {}", manualInputDto.getTaskId());
            systemCacheService.delete("workstation_inputting_" + manualInputDto.getWorkstationNo());
            return;
        }
        // Each manual value is stored only when the operator entered it. A blank entry keeps the
        // manual field's previous value.
        if(StrUtil.isNotBlank(manualInputDto.getBarcode())){
            deliverTaskEntity.setManualBarcode(manualInputDto.getBarcode());
        }
        if(StrUtil.isNotBlank(manualInputDto.getPostalCode())){
            deliverTaskEntity.setManualPostcode(manualInputDto.getPostalCode());
        }

        if(StrUtil.isNotBlank(manualInputDto.getCountry())){
            deliverTaskEntity.setManualCountry(manualInputDto.getCountry());
        }
        // Unlike the three fields above, street, building name and building number are copied as
        // given, so a blank or null entry overwrites the stored value.
        deliverTaskEntity.setStreetName(manualInputDto.getStreetName());
        deliverTaskEntity.setBuildName(manualInputDto.getBuildName());
        deliverTaskEntity.setBuildingNo(manualInputDto.getBuildingNo());
        // The task is persisted before any event or websocket message goes out.
        deliverTaskService.updateById(deliverTaskEntity);

        // Workstation, task and apply ids come from the stored task, not the DTO; the carousel
        // listener copies pass into the message's permission field.
        eventDispatcher.publishAsync(AsyncPassThrough.builder()
                .workstationNo(deliverTaskEntity.getWorkstationNo())
                .taskId(deliverTaskEntity.getId())
                .applyId(deliverTaskEntity.getApplyId())
                .pass(0)
                .build());

        // The photo id joins barcode and photo id with '#', e.g. barcode "A1" and photo "p7" give
        // "A1#p7".
        eventDispatcher.publishAsync(AsyncPhotoUpload
                .builder()
                .photoId(deliverTaskEntity.getBarcode()+"#"+deliverTaskEntity.getPhotoId())
                .workstationNo(deliverTaskEntity.getWorkstationNo())
                .length(deliverTaskEntity.getLength())
                .width(deliverTaskEntity.getWidth())
                .height(deliverTaskEntity.getHeight())
                .weight(deliverTaskEntity.getWeight().toString())
                .barcode(deliverTaskEntity.getBarcode())
                .taskId(deliverTaskEntity.getId())
                .build()
        );

        // This message is addressed by the DTO's workstation number, while GOODS_INFO below uses
        // the task's, so the two can go to different workstations if they differ.
        WsManager.send(WebsocketMessage
                .builder()
                .workstationNo(manualInputDto.getWorkstationNo())
                .type("PASS")
                .result(true)
                .payload(true)
                .msg("0")
                .build());

        // The barcode here is the DTO's raw value, so it can be blank even when the stored manual
        // barcode kept its earlier value.
        GoodsInfoDto goodsInfoDto = GoodsInfoDto.builder()
                .workstationNo(manualInputDto.getWorkstationNo())
                .barcode(manualInputDto.getBarcode())
                .photoUrl(deliverTaskEntity.getPhotoId())
                .weight(deliverTaskEntity.getWeight())
                .length(deliverTaskEntity.getLength())
                .width(deliverTaskEntity.getWidth())
                .height(deliverTaskEntity.getHeight())
                .build();

        WsManager.send(WebsocketMessage
                .builder()
                .workstationNo(deliverTaskEntity.getWorkstationNo())
                .type("GOODS_INFO")
                .result(true)
                .payload(goodsInfoDto)
                .build());
        // Deleted only after every step above has run; an exception earlier leaves the key in
        // place.
        systemCacheService.delete("workstation_inputting_" + manualInputDto.getWorkstationNo());
        log.info("人工输入-提交上包完成，提交信息 {}",manualInputDto.getWorkstationNo());
    }

    /**
     * workstation数据分页查询
     *
     * @param query 查询条件
     * @return 分页结果
     */
    @Override
    public IPage<WorkstationEntity> findPage(Query<WorkstationEntity> query) {
        // Each filter applies only when its key is present; with neither id nor no every row is
        // paged, and with both they are combined with AND.
        return this.page(query.getPage(),
                new QueryWrapper<WorkstationEntity>().lambda()
                        .eq(query.notNull("id"),
                        WorkstationEntity::getId,
                        query.get("id")
                ).eq(query.notNull("no"),
                    WorkstationEntity::getNo,
                    query.get("no")
                )
        );
    }

    @Override
    public void manualInputCancel(String workstationNo) {
        // Cancelling only removes the inputting key; the task is not changed and nothing is sent
        // to the device.
        systemCacheService.delete("workstation_inputting_" + workstationNo);
        log.warn("人工输入-取消上包，工作站 {}",workstationNo);
    }

    @Override
    public void getSortingConfig(){
        // The payload is the "sort_config" cache entry read as SortConfigDto, and unlike the other
        // messages this one sets no workstation number.
        WsManager.send(WebsocketMessage
                .builder()
                .type("SORTING_MODE")
                .result(true)
                .payload(systemCacheService.get("sort_config", SortConfigDto.class))
                .build());
    }

    @Override
    public void login(LoginReqDto loginReqDto) {
        // Stores the current epoch milliseconds as a string under "login_" plus the workstation
        // number, replacing any earlier login time.
        systemCacheService.setString("login_" + loginReqDto.getWorkstationNo(),String.valueOf(System.currentTimeMillis()));
    }


}
