/*
 * Maps one row of the DELIVER_TASK_HISTORY table for MyBatis-Plus, adding its own columns to those
 * inherited from DeliverTaskEntity. Lombok @Data generates the getters, setters and toString for
 * these fields.
 */
package com.velreto.rcs.domain.deliver.task.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.sql.Timestamp;

@TableName(value = "DELIVER_TASK_HISTORY")  //映射表名
@Data
@EqualsAndHashCode(callSuper = true)
public class DeliverTaskHistoryEntity extends DeliverTaskEntity {

    /**
     * Boxed types such as Integer and Long let a NULL column map to null rather than to 0.
     */
    @TableField(value = "state")   //状态
    private Integer state;

    @TableField(value = "load_workstation_time")  //任务进工作站的时间
    private Timestamp loadWorkstationTime;

    @TableField(value = "photo_id")     //包裹云编码
    private String photoId;

    @TableField(value = "weight")    //重量
    private Integer weight;

    @TableField(value = "length")    //长
    private Integer length;

    @TableField(value = "width")     //宽
    private Integer width;

    @TableField(value = "height")    //高
    private Integer height;

    @TableField(value = "load_time")   //包裹抱道的时间
    private Timestamp loadTime;

    @TableField(value = "unload_time")  //包裹落格的时间
    private Timestamp unloadTime;


    /**
     * The planned and actual chute numbers are separate columns, so both values are kept for each
     * parcel.
     */
    @TableField(value = "plan_chute_no")
    private String planChuteNo;

    @TableField(value = "actual_chute_no")
    private String actualChuteNo;

    @TableField(value = "apply_id")     //媒体文件的服务号
    private Long applyId;

    @TableField(value = "workstation_no")         //工作站编号
    private  String workstationNo;

    @TableField(value = "logic_no")         //logicNo扫码器的id
    private  String logicNo;

    @TableField(value = "camera_no")    //工作站摄像机的编号

    private String cameraNo;

    @TableField(value = "barcode")
    private String barcode;

    @TableField(value = "postal_code")     //邮政编码
    private String postalCode;

    @TableField(value = "street_name")    //街道的名字
    private String streetName;

    @TableField(value = "country")        //国家简码,如新加坡的是SG
    private String country;

    @TableField(value = "build_name")
    private String buildName;

    @TableField(value = "building_no")   ///楼号
    private String buildingNo;

    @TableField(value = "source_chute_no")
    private String sourceChuteNo;


    /**
     * These manual values sit in their own columns next to barcode, postal_code and country, so
     * the scanned values are kept alongside the corrected ones.
     */
    @TableField(value = "manual_barcode")     //人工操作/修改时更正后的barcode
    private String manualBarcode;
    @TableField(value = "manual_postcode")   //人工操作/修改时更正后的postcode
    private String manualPostcode;

    @TableField(value = "manual_country")   //人工操作/修改时更正后的country
    private String manualCountry;


}
