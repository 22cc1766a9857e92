/*
 * Converts between Jackson JSON trees and fixed-layout byte frames described by a
 * DataSchemaItemByteFixed tree, with PlcFieldDecoder doing the per-field byte packing. encode
 * walks the schema recursively: Object nodes concatenate their properties ordered by index, Array
 * nodes encode each JSON element with the item schema, and leaf nodes turn one field's text into a
 * fixed number of bytes. decode reverses this: each node reads from its own index inside its
 * parent's slice and wraps the result under its name. Both entry points log and return null on any
 * failure. Small helpers parse and format prefixed numeric codes.
 */
package com.velreto.rcs.equipment.carousel.tcp.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.primitives.Bytes;
import com.velreto.rcs.equipment.carousel.tcp.data.DataSchemaItemByteFixed;
import com.velreto.rcs.equipment.carousel.tcp.data.DataSchemaItemByteFixed.DBType;
import com.velreto.rcs.framework.data.DataType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * A Spring bean, but every method is static, so callers can use it with or without injection.
 */
@Primary
@Component("transformerFixed")
public class TransformerFixed {

    private final static Logger log = LoggerFactory.getLogger(TransformerFixed.class);

    /**
     * Used only to create nodes and convert decoded values to trees.
     */
    private final static ObjectMapper mapper = new ObjectMapper();

    /**
     * fixed 根据schema将json数据转换成字节数据
     */
    public static byte[] encode(JsonNode source, DataSchemaItemByteFixed schema) {
        try {
            return fixJson2bytes(source, schema);
        } catch (Exception e) {
            log.error("木马通信 JSON数据转换字节数据失败！消息: {}", source.toString(), e);
            return null;
        }
    }

    /**
     * 根据schema将字节数据转换成json数据
     */
    public static JsonNode decode(byte[] source, DataSchemaItemByteFixed schema) {
        try {
            // bytesFix2Json wraps its result as {name: value}, and get(schema.getName()) unwraps
            // it, so a schema named "frame" returns the inner frame object.
            return bytesFix2Json(source, schema).get(schema.getName());
        } catch (Exception e) {
            log.error("木马通信 字节数据转换JSON数据失败！消息: {}", source);
            return null;
        }
    }

    /**
     * json数据转换byte数据，针对定长意式通信
     */
    private static byte[] fixJson2bytes(JsonNode dataNode, DataSchemaItemByteFixed schema) throws IOException {
        List<Byte> byteList = new ArrayList<>();
        Map<String, DataSchemaItemByteFixed> propertiesNode = schema.getProperties();
        int length = schema.getLength();
        String name = schema.getName();
        DataType type = schema.getType();
        DBType dbType = schema.getDbType();
        switch (type) {
            case Object://object类型是多个字段的组合，按index顺序拼接
                // Byte order follows each property's index, not the map's order. Every property
                // reads its value from the same dataNode, so properties of a nested Object schema
                // are looked up in this same JSON object, not in a child object.
                List<DataSchemaItemByteFixed> dataSchemaItemFixes = propertiesNode.values().stream().sorted(Comparator.comparing(DataSchemaItemByteFixed::getIndex)).collect(Collectors.toList());

                for (DataSchemaItemByteFixed property : dataSchemaItemFixes) {

                    byte[] bytes = fixJson2bytes(dataNode, property);

                    List<Byte> subByteList = new ArrayList<Byte>(Bytes.asList(bytes));
                    byteList.addAll(subByteList);
                }
                break;
            case Array://数组类型，里面的类型只能是相同的类型 （如 byte[]）
                // Array bytes come from the JSON array under this schema's name, and the element
                // count is the JSON array size. A missing field gives size 0 and no bytes. Each
                // element is passed as the data node for the item schema, so a leaf item looks up
                // its own name inside that element.
                JsonNode arrayNode = dataNode.path(name);
                int arrayLength = arrayNode.size();
                for (int i = 0; i < arrayLength; i++) {
                    JsonNode arrayItemJson = arrayNode.get(i);
                    byte[] bytes = fixJson2bytes(arrayItemJson, schema.getItems());
                    List<Byte> subByteList = new ArrayList<Byte>(Bytes.asList(bytes));
                    byteList.addAll(subByteList);
                }
                break;
            default:
                // A missing field gives an empty text through path(), which takes the zero-fill
                // branch below.
                String propertyValue = dataNode.path(name).asText();
                if (!StringUtils.isEmpty(propertyValue)) {
                    byte[] bytes = value2Byte(dbType, length, propertyValue);
                    List<Byte> subByteList = new ArrayList<Byte>(Bytes.asList(bytes));
                    byteList.addAll(subByteList);
                } else {
                    // Missing or empty values still take exactly length zero bytes, so later
                    // fields keep their positions.
                    byte[] bytes = new byte[length];
                    List<Byte> subByteList = new ArrayList<Byte>(Bytes.asList(bytes));
                    byteList.addAll(subByteList);
                }
                break;
        }

        return Bytes.toArray(byteList);
    }

    /**
     * JSON字段数值转byte
     */
    private static byte[] value2Byte(DBType dbType, Integer length, String value) {
        // Every setter writes from offset 0 of this length-sized buffer. A dbType with no case
        // here returns the buffer all zeros. The String case replaces the buffer with whatever
        // setStringAt returns, so its size comes from that helper.
        byte[] bytes = new byte[length];
        try {
            switch (dbType) {
                case Boolean:
                    PlcFieldDecoder.setBitAt(bytes, 0, length, Boolean.parseBoolean(value));
                    break;
                case Float:
                    PlcFieldDecoder.setFloatAt(bytes, 0, Float.parseFloat(value));
                    break;
                case Byte:
                    bytes[0] = Byte.parseByte(value);
                    break;
                case Int16:
                    // Text containing a dot is parsed as float and truncated toward zero by the
                    // int cast: "12.7" gives 12 and "-3.9" gives -3. Other text must parse as a
                    // short (-32768 to 32767).
                    PlcFieldDecoder.setShortAt(bytes, 0, (int) (value.contains(".") ? Float.parseFloat(value) : Short.parseShort(value)));
                    break;
                case String:
                    bytes = PlcFieldDecoder.setStringAt(bytes, 0, value);
                    break;
                case Int32:
                    PlcFieldDecoder.setDIntAt(bytes, 0, value.contains(".") ? (int) Float.parseFloat(value) : Integer.parseInt(value));
                    break;
                case Word:
                    PlcFieldDecoder.setWordAt(bytes, 0, (int) (value.contains(".") ? Float.parseFloat(value) : Integer.parseInt(value)));
                    break;
                case DWord:
                    // The decimal path goes through float, which holds about 24 bits exactly:
                    // "16777217.0" becomes 16777216.
                    PlcFieldDecoder.setDWordAt(bytes, 0, value.contains(".") ? (long) Float.parseFloat(value) : Long.parseLong(value));
                    break;
            }
            return bytes;
        } catch (NumberFormatException e) {
            // The parse failure becomes an IllegalArgumentException naming the value and type,
            // which encode catches and turns into null.
            throw new IllegalArgumentException("Invalid number format for value: " + value + ", type: " + dbType, e);
        }
    }

    /**
     * byte数据转换json数据，针对定长意式通信
     */
    private static JsonNode bytesFix2Json(byte[] source, DataSchemaItemByteFixed dataSchemaItemByteFixed) {
        ObjectNode root = mapper.createObjectNode();
        int index = 0;
        String name = dataSchemaItemByteFixed.getName();
        DataType type = dataSchemaItemByteFixed.getType();
        int length = dataSchemaItemByteFixed.getLength();
        // A null index counts as 0. Offsets are relative to the parent's slice: an object at index
        // 10 with a property at index 4 reads from source[14] on.
        int propertyIndex = dataSchemaItemByteFixed.getIndex() == null ? 0 : dataSchemaItemByteFixed.getIndex();
        byte[] subArray = Arrays.copyOfRange(source, propertyIndex, source.length);
        DBType dbType = dataSchemaItemByteFixed.getDbType();

        Object result = null;
        switch (type) {
            case Object:
                ObjectNode objectNode = mapper.createObjectNode();
                // Properties are decoded in map order and merged with setAll, so a later duplicate
                // name overwrites an earlier one. With no properties, result stays null.
                for (DataSchemaItemByteFixed schemaItemFixed : dataSchemaItemByteFixed.getProperties().values()) {
                    result = objectNode.setAll((ObjectNode) bytesFix2Json(subArray, schemaItemFixed));
                }
                break;
            case Array:
                ArrayNode arrayNode = mapper.createArrayNode();
                // length is the array's total byte size, and each item uses items.getLength()
                // bytes. With length 12 and item length 4, up to 3 items are read. With only 10
                // bytes available, two items are read, then 2 bytes remain and the loop stops.
                for (int itemIndex = 0; itemIndex < length; ) {
                    JsonNode valueNode = bytesFix2Json(subArray, dataSchemaItemByteFixed.getItems());
                    // Unwraps the item from its {itemName: value} wrapper. If that key is absent,
                    // the wrapper is kept as is.
                    valueNode = valueNode.get(dataSchemaItemByteFixed.getItems().getName()) == null ? valueNode : valueNode.get(dataSchemaItemByteFixed.getItems().getName());
                    arrayNode.add(valueNode);
                    itemIndex += dataSchemaItemByteFixed.getItems().getLength();
                    // Drops the bytes just consumed, so the next item is read from the front of
                    // the remaining slice.
                    subArray = Arrays.copyOfRange(subArray, dataSchemaItemByteFixed.getItems().getLength(), subArray.length);
                    if (subArray.length < dataSchemaItemByteFixed.getItems().getLength()) {
                        break;
                    }

                }
                result = arrayNode;
                break;
            case Boolean:
                String value = byte2Value(subArray,dbType,dataSchemaItemByteFixed.getIndex(),dataSchemaItemByteFixed.getLength());
                // Boolean.valueOf gives false for anything but "true", including a null result
                // from byte2Value.
                result = mapper.valueToTree(Boolean.valueOf(value));
                break;
            case Number:
                value = byte2Value(subArray,dbType,dataSchemaItemByteFixed.getIndex(),dataSchemaItemByteFixed.getLength());
                // An unhandled dbType yields MissingNode. Values go through Float, so a raw 5 is
                // stored as 5.0.
                result = value == null? MissingNode.getInstance() : mapper.valueToTree(Float.valueOf(value));
                break;
            case String:
                value = byte2Value(subArray,dbType,dataSchemaItemByteFixed.getIndex(),dataSchemaItemByteFixed.getLength());
                // trim removes padding around the fixed-width text.
                result = value == null? MissingNode.getInstance() :mapper.valueToTree(value.trim());
                break;
            case Integer:
                value = byte2Value(subArray,dbType,dataSchemaItemByteFixed.getIndex(),dataSchemaItemByteFixed.getLength());
                // Integer.valueOf fails on text such as "3.5" from a Float dbType, and decode then
                // returns null.
                result = value == null? MissingNode.getInstance() : mapper.valueToTree(Integer.valueOf(value));
                break;
            case Long:
                value = byte2Value(subArray,dbType,dataSchemaItemByteFixed.getIndex(),dataSchemaItemByteFixed.getLength());
                result = value == null? MissingNode.getInstance() : mapper.valueToTree(Long.valueOf(value));
                break;
            default:
                throw new RuntimeException("Unsupported type " + type.getType());
        }
        root.set(name, (JsonNode) result);
        return root;
    }

    /**
     * byte数值转json字段
     */
    private static String byte2Value(byte[] source, DBType dbType, Integer offset, Integer length) {
        // The offset argument is ignored, because bytesFix2Json has already sliced the source at
        // the field's index, so every read starts at position 0.
        offset = 0;
        switch (dbType) {
            case Boolean:
                return String.valueOf(PlcFieldDecoder.getBitAt(source, offset, length));
            case Float:
                return String.valueOf(PlcFieldDecoder.getFloatAt(source, offset));
            case Byte:
                return String.valueOf(source[offset]);
            case Int16:
                return String.valueOf(PlcFieldDecoder.getShortAt(source, offset));
            case String:
                // The byte at position 1 gives the character count, and the text starts at
                // position 2; the byte at position 0 is not read. The count byte is signed, so
                // stored values above 127 come out negative.
                int num = source[offset + 1];
                return PlcFieldDecoder.getStringAt(source, offset + 2, num);
            case Int32:
                return String.valueOf(PlcFieldDecoder.getDIntAt(source, offset));
            case Word:
                return String.valueOf(PlcFieldDecoder.getWordAt(source, offset));
            case DWord:
                return String.valueOf(PlcFieldDecoder.getDWordAt(source, offset));
            default:
                return null;
        }
    }

    /**
     * 提取编号中的数字
     * @param code 编号字符串
     * @return 提取的数字部分
     */
    public static Integer extractNumber(String code) {
        // Only leading non-digits are stripped: "CN000123" gives 123 and "V0007" gives 7. "A12B"
        // leaves "12B", so Integer.valueOf throws NumberFormatException.
        if (code == null || code.isEmpty()) {
            throw new IllegalArgumentException("Version string cannot be null or empty");
        }

        // 使用正则表达式去掉字符串开头的非数字字符
        String numericPart = code.replaceAll("^\\D+", "");

        if (numericPart.isEmpty()) {
            throw new NumberFormatException("No numeric part found in version string: " + code);
        }

        return Integer.valueOf(numericPart);
    }

    public static String formatToCN(int number) {
        // Zero-pads to at least six digits: 42 gives "CN000042", while 1234567 gives "CN1234567".
        // extractNumber reads either one back.
        return String.format("CN%06d", number);
    }

    public static String formatToW(int number) {
        // Plain decimal with no prefix or padding, so extractNumber returns the same number.
        return String.valueOf(number);
    }

    /**
     * Four digits is a minimum width: 12345 gives "V12345".
     */
    public static String formatToV(int number) {
        // e.g. 7 gives "V0007", which extractNumber turns back into 7.
        return String.format("V%04d", number);
    }
}
