package com.velreto.rcs.domain.deliver.task.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.velreto.rcs.framework.entity.AbstractEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.sql.Timestamp;

/**
 * <p>
 * 分拣任务
 * </p>
 */
@Data
@TableName("DELIVER_TASK")
@EqualsAndHashCode(callSuper = true)
public class DeliverTaskEntity extends AbstractEntity {
    /**
     * 状态
     */
    @TableField("state")
    private Integer state;
    /**
     * 原任务ID
     */
    @TableField("original_task_id")
    private Long originalTaskId;
    /**
     * 上料到工位时间
     */
    @TableField("load_workstation_time")
    private Timestamp loadWorkstationTime;
    /**
     * 图片id
     */
    @TableField("photo_id")
    private String photoId;
    /**
     * 重量
     */
    @TableField("weight")
    private Integer weight;
    /**
     * 长
     */
    @TableField("length")
    private Integer length;
    /**
     * 宽
     */
    @TableField("width")
    private Integer width;
    /**
     * 高
     */
    @TableField("height")
    private Integer height;
    /**
     * 上料时间
     */
    @TableField("load_time")
    private Timestamp loadTime;
    /**
     * 下料时间
     */
    @TableField("unload_time")
    private Timestamp unloadTime;
    /**
     * 计划格口编码
     */
    @TableField("plan_chute_no")
    private String planChuteNo;
    /**
     * 实际格口编码
     */
    @TableField("actual_chute_no")
    private String actualChuteNo;
    /**
     * 申请id
     */
    @TableField("apply_id")
    private Long applyId;
    /**
     * 工作台号
     */
    @TableField("workstation_no")
    private String workstationNo;
    /**
     * 逻辑号
     */
    @TableField("logic_no")
    private String logicNo;
    /**
     * 相机编号
     */
    @TableField("camera_no")
    private String cameraNo;
    /**
     * 识别条码
     */
    @TableField("barcode")
    private String barcode;
    /**
     * 邮编
     */
    @TableField("postal_code")
    private String postalCode;
    /**
     * 街道名
     */
    @TableField("street_name")
    private String streetName;
    /**
     * 国家
     */
    @TableField("country")
    private String country;
    /**
     * 楼栋名
     */
    @TableField("build_name")
    private String buildName;
    /**
     * 楼号
     */
    @TableField("building_no")
    private String buildingNo;
    /**
     * 单元号
     */
    @TableField("unit")
    private String unit;
    /**
     * 楼层
     */
    @TableField("floor")
    private String floor;
    /**
     * 城市
     */
    @TableField("city")
    private String city;
    /**
     * 手动输入的条码
     */
    @TableField("manual_barcode")
    private String manualBarcode;
    /**
     * 手动输入邮编
     */
    @TableField("manual_postcode")
    private String manualPostcode;
    /**
     * 手动输入国家
     */
    @TableField("manual_country")
    private String manualCountry;
    /**
     * 源格口号
     */
    @TableField("source_chute_no")
    private String sourceChuteNo;
    /**
     * 异常原因
     */
    @TableField("error_reason")
    private String errorReason;
    /**
     * 车辆编号
     */
    @TableField("vehicle_no")
    private String vehicleNo;
    /**
     * 流转次数
     */
    @TableField("circulation_count")
    private Integer circulationCount;

}
