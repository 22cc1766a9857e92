/*
 * Recursive layout of a fixed-length byte message. An object lists its children in properties, and
 * an array describes one element in items. Each node's offset is counted from its parent, so
 * absolute positions add up along the path from the root.
 */
package com.velreto.rcs.equipment.carousel.tcp.data;

import com.velreto.rcs.framework.data.DataType;

import java.util.Map;

import lombok.Data;

/**
 * 定长字节报文结构描述：index 为相对父节点的字节偏移，length 为字节长度
 */
@Data
public class DataSchemaItemByteFixed {
    /**
     * 字段名
     */
    private String name;
    /**
     * JSON类型
     */
    private DataType type;
    /**
     * PLC数据类型
     */
    private DBType dbType;
    /**
     * 字节偏移
     */
    private Integer index;
    /**
     * 字节长度（数组为最大总长度）
     */
    private Integer length;
    /**
     * 对象的子字段
     */
    private Map<String, DataSchemaItemByteFixed> properties;
    /**
     * 数组元素结构
     */
    private DataSchemaItemByteFixed items;

    /**
     * PLC数据类型
     */
    public enum DBType {
        Boolean, Float, Byte, Int16, String, Int32, Word, DWord
    }
}
