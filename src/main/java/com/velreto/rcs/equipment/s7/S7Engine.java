/*
 * Reads data blocks from one Siemens S7 PLC, whose IP address, rack and slot come from Spring
 * properties, and maps the bytes into annotated Java objects. Each public read first runs
 * checkAndReconnect, which opens the connection lazily, probes it with a one-byte read and calls
 * reconnect when the probe fails. read leaves mapping to the library serializer, readRawBytes
 * returns bytes unmapped, and readList fetches one contiguous block and slices it into fixed-size
 * structs through parseFields. The connector, serializer and reconnect counters are changed only
 * in synchronized methods, and close drops the connector so the next read builds a new one.
 */
package com.velreto.rcs.equipment.s7;

import com.github.s7connector.api.S7Connector;
import com.github.s7connector.api.S7Serializer;
import com.github.s7connector.api.annotation.S7Variable;
import com.github.s7connector.api.factory.S7ConnectorFactory;
import com.github.s7connector.api.factory.S7SerializerFactory;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * @Desp S7 PLC通信引擎，支持批量读取
 **/
@Component
public class S7Engine implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(S7Engine.class);

    /**
     * Both stay null until the first read and are set back to null by close; serializer is rebuilt
     * from the new connector each time one is created.
     */
    private S7Connector connector;
    private S7Serializer serializer;

    /**
     * Spring injects these fields after the constructor has run, so the connection can only be
     * built later, in createConnection.
     */
    @Value("${s7.plc.ip}")
    private String ipAddress;

    @Value("${s7.plc.rack}")
    private int rack;

    @Value("${s7.plc.slot}")
    private int slot;

    // 最大重连次数
    private static final int MAX_RECONNECT_ATTEMPTS = 3;

    // 重连间隔（毫秒）
    private static final long RECONNECT_INTERVAL_MS = 1000;

    // 记录上次重连时间
    private final AtomicLong lastReconnectTime = new AtomicLong(0);

    // 连续重连次数
    private final AtomicLong reconnectAttempts = new AtomicLong(0);

    // 缓存已解析字段的反射对象，避免循环内重复扫描
    private final Map<Class<?>, List<Field>> fieldCache = new ConcurrentHashMap<>();

    /**
     * 构造函数（懒初始化模式）
     */
    public S7Engine() {
        log.info("S7Engine 初始化完成，将在首次使用时建立连接");
    }

    /**
     * 创建并初始化 S7 连接（仅在需要时调用）
     */
    private synchronized void createConnection() {
        // The probe is a real read from the PLC, so even this early return costs one round trip.
        if (connector != null && isConnected()) {
            return; // 已连接，无需重新创建
        }

        try {
            // 关闭探测失败的旧连接，避免套接字泄漏
            if (connector != null) {
                try {
                    connector.close();
                } catch (IOException e) {
                    log.warn("关闭旧S7连接失败: {}", e.getMessage());
                }
            }
            // Any failure here is rethrown unchecked, so the caller's read fails instead of
            // continuing without a connection.
            connector = S7ConnectorFactory
                    .buildTCPConnector()
                    .withHost(ipAddress)
                    .withRack(rack)
                    .withSlot(slot)
                    .build();

            serializer = S7SerializerFactory.buildSerializer(connector);
            // A successful build clears the failure count that reconnect uses to cap retries.
            reconnectAttempts.set(0);
            log.info("S7连接创建成功");
        } catch (Exception e) {
            log.error("S7连接创建失败: {}", e.getMessage(), e);
            throw new RuntimeException("S7连接创建失败", e);
        }
    }

    /**
     * 检查连接状态
     *
     * @return true表示连接正常
     */
    private boolean isConnected() {
        if (connector == null) {
            return false;
        }
        // Any exception from the probe counts as a broken link; the byte read is discarded.
        try {
            // 尝试读取一个字节来测试连接
            connector.read(com.github.s7connector.api.DaveArea.DB, 114, 1, 0);
            return true;
        } catch (Exception e) {
            log.warn("S7连接不可用: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 重连机制
     */
    private synchronized void reconnect() {
        long currentTime = System.currentTimeMillis();
        long lastReconnect = lastReconnectTime.get();

        // 检查重连间隔，避免频繁重连
        if (currentTime - lastReconnect < RECONNECT_INTERVAL_MS) {
            // Attempts are spaced at least RECONNECT_INTERVAL_MS apart: if the last one was 400 ms
            // ago, the thread sleeps 600 ms first.
            try {
                TimeUnit.MILLISECONDS.sleep(RECONNECT_INTERVAL_MS - (currentTime - lastReconnect));
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the method returns without reconnecting or
                // throwing.
                Thread.currentThread().interrupt();
                log.error("重连等待被中断", e);
                return;
            }
        }

        // 检查是否达到最大重连次数
        if (reconnectAttempts.get() >= MAX_RECONNECT_ATTEMPTS) {
            // Once three failures have accumulated, each later call fails here at once, until a
            // createConnection call succeeds and resets the count.
            log.error("已达到最大重连次数({})，停止重连", MAX_RECONNECT_ATTEMPTS);
            throw new RuntimeException("S7连接重连失败，已达到最大重试次数");
        }

        try {
            // 关闭旧连接
            if (connector != null) {
                // The old connector is closed first; createConnection then replaces it and resets
                // the failure count.
                connector.close();
            }

            // 创建新连接
            createConnection();
            lastReconnectTime.set(System.currentTimeMillis());
            log.info("S7连接重新建立成功");
        } catch (Exception e) {
            // Each failure raises the count and stamps the time, so the next call both waits the
            // interval and sees the higher count; the third failure throws the maximum-retries
            // message.
            long attempt = reconnectAttempts.incrementAndGet();
            lastReconnectTime.set(System.currentTimeMillis());
            log.error("S7连接重新建立失败({}/{}): {}", attempt, MAX_RECONNECT_ATTEMPTS, e.getMessage(), e);

            // Every failure throws, so the caller never reads through the closed connector.
            if (attempt >= MAX_RECONNECT_ATTEMPTS) {
                throw new RuntimeException("S7连接重连失败，已达到最大重试次数", e);
            }
            throw new RuntimeException("S7连接重新建立失败", e);
        }
    }

    /**
     * 懒加载检查，确保连接存在
     */
    private void lazyInit() {
        // On first use connector is null, so no probe runs here and createConnection builds the
        // connection directly.
        if (connector == null || !isConnected()) {
            createConnection();
        }
    }

    /**
     * 完整的连接检查和重连流程
     */
    private void checkAndReconnect() {
        lazyInit();
        // A healthy link is probed twice per call, once in lazyInit and once here; only when this
        // second probe fails does reconnect run with its wait and retry cap.
        if (!isConnected()) {
            reconnect();
        }
    }

    /**
     * 根据提供的类型和字节偏移读取对象
     * <p>
     * 这种方法甚至适用于整个DB的映射。只需选择相应的类来完成。
     *
     * @param clazz    映射类型
     * @param dbNum    数据块起始地址
     * @param dbOffset 数据块偏移地址
     * @param <T>      返回类型
     * @return 填充对象
     */
    public <T> T read(Class<T> clazz, int dbNum, int dbOffset) {
        // Unlike readList, mapping here depends on the types the library serializer handles, not
        // on the five cases in parseFields.
        checkAndReconnect();
        // The serializer fills clazz from its @S7Variable annotations.
        return serializer.dispense(clazz, dbNum, dbOffset);
    }

    /**
     * 读取S7一块内存的数据用于批量读取
     * @param dbNum       数据块起始地址
     * @param length      获取数据长度
     * @param startOffset 要读取的起始字节
     * @return 完整的原始字节数组
     */
    public byte[] readRawBytes(int dbNum, int length, int startOffset) {
        // Index 0 of the returned array corresponds to byte startOffset of block dbNum.
        checkAndReconnect();
        // 直接调用 connector 的底层 read 方法，不经过 serializer 的反序列化
        return connector.read(com.github.s7connector.api.DaveArea.DB, dbNum, length, startOffset);
    }

    /**
     * 批量读取数据
     *
     * @param clazz       映射类
     * @param dbNum       数据块
     * @param startOffset 起始字节 (如 100)
     * @param structSize  单个结构体大小 (如 48)
     * @param count       元素总数 (如 120)
     * @param <T>         映射到的对象类型
     * @return 映射到的对象
     */
    public <T> List<T> readList(Class<T> clazz, int dbNum, int startOffset, int structSize, int count) {
        checkAndReconnect();
        List<T> resultList = new ArrayList<>();

        // 计算总共需要读取的字节数
        int totalBytes = structSize * count;

        // 一次性读取整块内存数据
        byte[] buffer = connector.read(com.github.s7connector.api.DaveArea.DB, dbNum, totalBytes, startOffset);

        // An empty or null reply gives an empty list rather than count objects with default
        // values.
        if (buffer == null || buffer.length == 0) {
            return resultList;
        }

        // 使用 ByteBuffer 包装字节数组，以便按偏移读取
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(ByteOrder.BIG_ENDIAN); // 西门子 PLC 默认使用大端序 (高字节在前)

        // All reads below use absolute indexes, so the buffer position never moves and each
        // element is decoded independently of the others.
        try {
            // With startOffset 100, structSize 48 and count 120, one read fetches 5760 bytes;
            // element 2 starts at buffer index 96, which is byte 196 of the block, and a field
            // with byteOffset 2 is read from index 98.
            for (int i = 0; i < count; i++) {
                // 创建对象实例
                T instance = clazz.getDeclaredConstructor().newInstance();

                // 当前这个元素在 buffer 中的基础偏移量
                int currentObjBase = i * structSize;

                // 解析本地化字段
                parseFields(instance, clazz, byteBuffer, currentObjBase);

                resultList.add(instance);
            }
        } catch (Exception e) {
            // A missing or inaccessible no-argument constructor aborts the whole list, while
            // errors on single fields are caught inside parseFields and never reach here.
            log.error("映射对象数组失败", e);
            throw new RuntimeException("映射对象数组失败", e);
        }

        return resultList;
    }

    /**
     * 辅助方法：利用反射和 ByteBuffer 解析本地化字段
     *
     * @param instance   映射到的对象
     * @param clazz      映射类
     * @param buffer     字节数组缓冲区
     * @param baseOffset 结构体在当前缓冲区中的起始字节偏移量
     */
    private void parseFields(Object instance, Class<?> clazz, ByteBuffer buffer, int baseOffset) throws IllegalAccessException {
        // 缓存已解析的字段反射对象，避免循环内重复扫描类结构
        List<Field> fields = fieldCache.computeIfAbsent(clazz, key -> {
            // Only fields declared directly on clazz with @S7Variable are kept, so inherited
            // fields are never mapped; the list is built and made accessible once per class.
            List<Field> annotatedFields = new ArrayList<>();
            for (Field declaredField : key.getDeclaredFields()) {
                if (declaredField.isAnnotationPresent(S7Variable.class)) {
                    declaredField.setAccessible(true);
                    annotatedFields.add(declaredField);
                }
            }
            return annotatedFields;
        });

        // 遍历带有 S7Variable 注解的字段
        for (Field field : fields) {
            S7Variable annotation = field.getAnnotation(S7Variable.class);

            // 计算当前字段在整块 buffer 中的绝对偏移量 = 当前对象基地址 + 结构体内相对偏移
            int absoluteOffset = baseOffset + annotation.byteOffset();

            // An exception on one field is logged, that field keeps its default value and the
            // remaining fields are still decoded.
            try {
                Object valueToSet = null;
                switch (annotation.type()) {
                    case BOOL: {
                        byte b = buffer.get(absoluteOffset);
                        // bitOffset picks the bit: for byte 0x05 and bitOffset 2, (0x05 >> 2) & 1
                        // is 1, so the field becomes true. The value is set directly, leaving
                        // valueToSet null so the assignment after the switch is skipped.
                        boolean boolVal = ((b >> annotation.bitOffset()) & 0x01) == 1;
                        // 基本类型 boolean 字段使用 setBoolean 赋值
                        if (field.getType() == boolean.class) {
                            field.setBoolean(instance, boolVal);
                        } else {
                            field.set(instance, boolVal);
                        }
                        break;
                    }
                    case WORD:
                        // 按有符号 16 位 short 读取后扩展为 int
                        short wordValue = buffer.getShort(absoluteOffset);
                        // Bytes FF FE become short -2 and stay -2 as int, so raw values above
                        // 32767 come out negative; the target field must accept an int.
                        valueToSet = (int) wordValue;
                        break;
                    case DWORD:
                        // S7 DWORD 是 32 位无符号整数，Java int 是 32 位有符号整数
                        // 使用 & 0xFFFFFFFFL 进行无符号提升，存储为 long
                        int dwordValue = buffer.getInt(absoluteOffset);
                        // For bytes FF FF FF FF, getInt gives -1 and the mask turns it into
                        // 4294967295L, so the target field must accept a long.
                        valueToSet = (long) dwordValue & 0xFFFFFFFFL;
                        break;
                    case REAL:
                        // The 4-byte float is widened to double, so the field must be double or
                        // Double; reflection will not narrow it to float and set would throw into
                        // the per-field catch.
                        valueToSet = (double) buffer.getFloat(absoluteOffset);
                        break;
                    case STRING:
                        // S7 String 结构：前 2 个字节为元数据
                        // 第 1 字节 (偏移0): 最大长度 (MaxLength)
                        // 第 2 字节 (偏移1): 实际长度 (ActualLength)
                        int maxLength = buffer.get(absoluteOffset) & 0xFF;
                        int actualLength = buffer.get(absoluteOffset + 1) & 0xFF;

                        // 防御性校验：确保 actualLength 不超过 maxLength
                        if (actualLength > maxLength) {
                            log.error("S7 STRING 长度异常: actualLength={}, maxLength={}, 字段={}", actualLength, maxLength, field.getName());
                            actualLength = maxLength; // 强制截断，防止越界
                        }

                        // With header bytes 20 and 5, five bytes from absoluteOffset + 2 are
                        // decoded as US-ASCII and trimmed; a header of 20 and 30 is cut to 20
                        // first.
                        if (actualLength > 0) {
                            // 验证索引范围：确保读取不越界
                            if (absoluteOffset + 2 + actualLength > buffer.limit()) {
                                log.error("S7 STRING 读取越界! 字段={}, offset={}, actualLength={}, bufferLimit={}", field.getName(), absoluteOffset, actualLength, buffer.limit());
                                // The break leaves the switch, not the loop, so the empty string
                                // is still assigned to the field.
                                valueToSet = "";
                                break;
                            }
                            // 手动逐字节读取字符串内容
                            byte[] stringBytes = new byte[actualLength];
                            for (int i = 0; i < actualLength; i++) {
                                stringBytes[i] = buffer.get(absoluteOffset + 2 + i);
                            }
                            valueToSet = new String(stringBytes, StandardCharsets.US_ASCII).trim();
                        } else {
                            valueToSet = "";
                        }
                        break;
                    default:
                        // Types without a case, such as DATE_AND_TIME, continue the field loop, so
                        // those fields keep their defaults.
                        continue;
                }

                // 赋值 (对基本类型，Reflection 会自动拆箱)
                if (valueToSet != null) {
                    field.set(instance, valueToSet);
                }
            } catch (Exception e) {
                log.error("S7映射错误! 字段: {}, 类型: {}, 错误: {}", field.getName(), annotation.type(), e.getMessage());
            }
        }
    }

    /**
     * 实现 Closeable.close() 方法
     * 确保正确关闭S7连接
     *
     * @throws IOException 关闭连接时发生的异常
     */
    @Override
    public synchronized void close() throws IOException {
        if (connector != null) {
            try {
                connector.close();
                log.info("S7连接已关闭");
            } finally {
                // The finally block clears both references even when close throws, so the next
                // read builds a fresh connection through lazyInit.
                connector = null;
                serializer = null;
            }
        }
    }
}
