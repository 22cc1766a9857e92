/*
 * Lombok @Data holder for one tag controller: its number, network endpoint, action-to-chute maps,
 * tag-to-group mapping and state, which starts at NOT_START. The maps are stored as given.
 */
package com.velreto.rcs.equipment.electronic.tag;

import java.util.Map;

import lombok.Data;

@Data
public class ElTagController {

    /**
     * 控制器编号
     */
    private String no;

    /**
     * ip地址
     */
    private String ip;

    /**
     * 端口号
     */
    private Integer port;

    /**
     * action-A 通道映射（action : outsideId）
     */
    private Map<String, String > actionAChuteMap;

    /**
     * action-B 通道映射（action : outsideId）
     */
    private Map<String, String > actionBChuteMap;

    /**
     * 矩阵标签与 action，通道的映射（tagId : groupId_A,groupId_B）
     */
    private Map<String,String > tagChuteGroupMap;

    /**
     * 控制器状态
     */
    private Integer state = ElTagEngineStateEnum.NOT_START.getState();
}
