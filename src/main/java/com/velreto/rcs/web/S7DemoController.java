/*
 * HTTP test endpoints for reading a Siemens S7 PLC through the injected S7Engine. The first reads
 * a data block region into a MotorData object and returns it. The second fetches raw bytes, logs
 * the first two as a big-endian short when at least two arrived, and returns the array. Both
 * handlers log their result and take every parameter from path segments.
 */
package com.velreto.rcs.web;

import com.velreto.rcs.equipment.s7.MotorData;
import com.velreto.rcs.equipment.s7.S7Engine;
import com.velreto.rcs.framework.web.Response;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/s7")
public class S7DemoController {

    private static final Logger log = LoggerFactory.getLogger(S7DemoController.class);

    @Resource
    private S7Engine s7Engine;

    @GetMapping("/demo/{ip}/{rack}/{slot}/{dbNum}/{offset}/{size}")
    public Response<Object> demo(@PathVariable String ip,
                                 @PathVariable Integer rack,
                                 @PathVariable Integer slot,
                                 @PathVariable Integer dbNum,
                                 @PathVariable Integer offset,
                                 @PathVariable Integer size) {
        // The engine fills a MotorData from the data block number and starting byte offset given
        // in the path.
        MotorData motorData = s7Engine.read(MotorData.class, dbNum,offset);
        log.info("motorData: {}", motorData.toString());
        return Response.from(motorData);
    }

    @GetMapping("/demo1/{ip}/{rack}/{slot}/{dbNum}/{offset}/{length}")
    public Response<Object> demo2(@PathVariable String ip,
                                 @PathVariable Integer rack,
                                 @PathVariable Integer slot,
                                 @PathVariable Integer dbNum,
                                 @PathVariable Integer offset,
                                 @PathVariable Integer length) {
        // Argument order here is block number, length, then offset, unlike the path order of
        // offset before length.
        byte[] bytes = s7Engine.readRawBytes(dbNum,length,offset);
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        // Big-endian matches S7 storage; e.g. bytes 0x01 0x02 are read as the short 258.
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        // The guard avoids BufferUnderflowException when the read returns fewer than two bytes.
        if (byteBuffer.remaining() >= Short.BYTES) {
            log.info("test1: {}", byteBuffer.getShort());
        }
        // SLF4J formats a byte array argument as its element values rather than the array
        // reference.
        log.info("bytes: {}", bytes);
        return Response.from(bytes);
    }

}
