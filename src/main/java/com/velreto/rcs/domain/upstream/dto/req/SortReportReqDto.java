package com.velreto.rcs.domain.upstream.dto.req;

import lombok.Data;

/**
 * @Description: 上行接口 - 分拣上报 请求 DTO
 */
@Data
public class SortReportReqDto {

    /**
     * 箱码
     */
    private String barcode;

    /**
     * 0-成功, 1- 失败, 2 -抛洒 3-滞留 4-流转（此箱非属于自己滑落到此处）
     */
    private String sortResult;

    /** 报错原因，0-成功,1-电梯占用等待,2-电梯运行一次后中断,3-电梯开门故障,4-电梯运行故障 */
    private String errorReason;

    /**
     * 初始格口
     */
    private String originalChuteCode;
    /**
     * 目标格口号，异常口 94
     * 说明：包裹实际掉入的货格编号
     */
    private String actualChuteCode;

    /**
     * 站号
     * 说明：例如（1、2、3）
     * 抛洒、滞留处理上报填0（进洞口）或1（出洞口）
     */
    private String trayNo;

    /**
     * 层号
     * 说明：例如（A、B、C 等 ABDEF 代表第几楼）
     * 抛洒、滞留处理上报 EXT
     */
    private String layerNo;

    /** 周期时间，单位秒 */
    private Double cycleNum;

    /**
     * 整件运送箱流通次数
     * 说明：此上报功能仅用于整件运送箱，可忽略
     */
    private Integer circulationCount;

    /** 重量数据, 1~20000 克 */
    private Integer weight;
    /** 长 */
    private Integer length;
    /** 宽 */
    private Integer width;
    /** 高 */
    private Integer heigh;
    /** 体积 */
    private Integer volume;

    /** 任务id */
    private String taskId;

    /** 掉落时间 */
    private Long dropGoodsTime;
}
