/*
 * Checks the label endpoint /sort/print. print() posts a request for chute 003, a PrinterStandIn
 * started once on port 9100 writes each received label into a temp directory, and nextLabel()
 * reads the files in numbered order. The static labels counter has to match how many labels the
 * printer has written across all tests in the class: a test that prints without reading its label
 * would shift the expected file name of the next. The tests also check that consolidation locks
 * the chute and unbinds its container, and that a printer address nobody listens on gives an error
 * response.
 */
package com.velreto.rcs.domain.print.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.RcsTestBase;
import com.velreto.rcs.domain.chute.entity.ChuteEntity;
import com.velreto.rcs.domain.chute.enums.ChuteLockStateEnum;
import com.velreto.rcs.domain.chute.enums.ChutePackedEnum;
import com.velreto.rcs.framework.cache.SystemCacheService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.PrinterStandIn;

/**
 * J22: POST /sort/print turns the label's fields into ZPL sent to the chute's printer (port 9100).
 */
class ZplPrinterTest extends RcsTestBase {

    /**
     * Serves as both the request's chuteCode and the key of the print config entry.
     */
    private static final String CHUTE = "003";
    private static PrinterStandIn printer;
    /**
     * Labels read so far; static like printer, since the file numbering spans every test in the
     * class.
     */
    private static int labels;

    @Resource
    private SystemCacheService systemCacheService;

    @BeforeAll
    static void startPrinter() throws Exception {
        // Started once before any test; the temp directory holds the written label files.
        printer = new PrinterStandIn(Files.createTempDirectory("labels")).start(9100);
    }

    @AfterAll
    static void stopPrinter() throws Exception {
        printer.stop();
    }

    @Test
    void eachFieldTypeBecomesItsZplRow() throws Exception {
        JsonNode res = print(false, "[{\"fieldName\":\"Name\",\"fieldType\":0,\"value\":\"Bob\"},"
                + "{\"fieldName\":\"Date\",\"fieldType\":1,\"value\":\"yyyy-MM-dd\"},"
                + "{\"fieldName\":\"Code\",\"fieldType\":2,\"value\":\"ABC123\"},"
                + "{\"fieldName\":\"Skip\",\"fieldType\":9,\"value\":\"x\"},"
                + "{\"fieldName\":\"Bad\",\"fieldType\":1,\"value\":\"'open\"},"
                + "{\"fieldName\":\"Untyped\",\"value\":\"v\"}]");
        assertEquals(0, res.get("code").asInt(), res.toString());
        // Formatted with the same pattern the Date field sends, so the expected row carries
        // today's date.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Text rows start at y=50 and step 70; the barcode row at 190 steps 160, so the next row
        // sits at 350. The type 9 field produces no row and no step, the bad date pattern prints
        // "Invalid Format", and the untyped field prints as text.
        assertEquals("^XA^CI28\n"
                + "^FO100,50^A0N,50,50^FDName: Bob^FS\n"
                + "^FO100,120^A0N,50,50^FDDate: " + today + "^FS\n"
                + "^FO100,190^BCN,120,Y,N,N^FDABC123^FS\n"
                + "^FO100,350^A0N,50,50^FDBad: Invalid Format^FS\n"
                + "^FO100,420^A0N,50,50^FDUntyped: v^FS\n"
                + "^XZ", nextLabel());
    }

    @Test
    void consolidationLocksAndUnbindsTheChuteBeforePrinting() throws Exception {
        ChuteEntity chute = chuteService.getOne(new QueryWrapper<ChuteEntity>()
                .lambda().eq(ChuteEntity::getNo, CHUTE));
        // The chute's lock and packed values are saved and restored in finally, so later tests see
        // the chute unchanged.
        Integer locked = chute.getLocked();
        Integer packed = chute.getPacked();
        try {
                JsonNode res = print(true, "[{\"fieldName\":\"Bag\",\"fieldType\":0,\"value\":\"B1\"}]");
            assertEquals(0, res.get("code").asInt(), res.toString());
            ChuteEntity after = chuteService.getById(chute.getId());
            assertEquals(ChuteLockStateEnum.LOCKED.getCode(), after.getLocked());
            assertEquals(ChutePackedEnum.UN_BIND_CONTAINER.getCode(), after.getPacked());
            // The label still prints after the lock, and it is the next file in the printer's
            // sequence.
            assertEquals("^XA^CI28\n^FO100,50^A0N,50,50^FDBag: B1^FS\n^XZ", nextLabel());
        } finally {
            chute.setLocked(locked);
            chute.setPacked(packed);
            chuteService.updateById(chute);
        }
    }

    @Test
    void anUnreachablePrinterIsReportedAsAFailure() {
        String key = "system_config_print_config";
        // The config maps a chute number to a printer host; the old value is kept to restore it in
        // finally.
        String config = systemCacheService.getString(key);
        systemCacheService.setString(key, "{\"" + CHUTE + "\":\"127.0.0.2\"}"); // the stand-in listens on 127.0.0.1 only
        try {
            JsonNode res = print(false, "[{\"fieldName\":\"A\",\"fieldType\":0,\"value\":\"1\"}]");
            // Code -1 with the fixed error message; no label is written, so labels is not
            // advanced.
            assertEquals(-1, res.get("code").asInt());
            assertEquals("打印失败", res.get("errMsg").asText());
        } finally {
            systemCacheService.setString(key, config);
        }
    }

    private JsonNode print(boolean needConsolidation, String fields) {
        String body = "{\"requestId\":\"p-1\",\"chuteCode\":\"" + CHUTE + "\",\"needConsolidation\":" + needConsolidation
                + ",\"fields\":" + fields + "}";
        return post("/sort/print", body);
    }

    /** Waits for the printer's next label file and returns its text. */
    private static String nextLabel() throws Exception {
        // Incremented before use, so the first label read is label-1.zpl.
        Path file = printer.dir().resolve("label-" + (++labels) + ".zpl");
        await("label " + file, () -> Files.exists(file));
        return Files.readString(file);
    }
}
