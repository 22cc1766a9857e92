/*
 * Checks the cache service in the running program: a value stored as one DTO class reads back as
 * another, plain strings read back as numbers, hash fields are found by their text form, and a
 * bounded queue drops its oldest entry.
 */
package com.velreto.rcs.framework.cache;

import com.velreto.rcs.RcsTestBase;
import com.velreto.rcs.domain.system.config.dto.SortConfigDto;
import com.velreto.rcs.domain.upstream.dto.res.SortConfigResDto;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SystemCacheServiceTest extends RcsTestBase {

    @Autowired
    private SystemCacheService cache;

    @Test
    void valueWrittenAsOneClassReadsBackAsAnotherWithTheSameFields() {
        SortConfigResDto pushed = new SortConfigResDto();
        pushed.setWorkMode("Mixed");
        pushed.setMaxCycle(4);
        pushed.setProjectId(9);
        // Stored as SortConfigResDto but read as SortConfigDto; only workMode and maxCycle are
        // checked, and projectId is set but not asserted.
        cache.set("test_sort_config", pushed);

        SortConfigDto read = cache.get("test_sort_config", SortConfigDto.class);

        assertEquals("Mixed", read.getWorkMode());
        assertEquals(4, read.getMaxCycle());
        // A key that was never written reads back as null instead of failing.
        assertNull(cache.get("test_missing_key", SortConfigDto.class));
    }

    @Test
    void stringsReadBackAsNumbersAndHashFieldsByText() {
        cache.setStrings(Map.of("test_weight_max", "30000"));
        // The hash field is written with the Integer key 7 but read with the string "7", so field
        // keys match by their text.
        cache.putMap("test_hash", Map.of(7, "601"));

        // The stored string "30000" comes back as the Integer 30000.
        assertEquals(30000, cache.get("test_weight_max", Integer.class));
        assertEquals("601", cache.getMapValue("test_hash", "7", String.class));
        assertNull(cache.getString("test_missing_key"));
    }

    @Test
    void fixedSizeQueueDropsItsOldest() {
        // With a capacity of 2, enqueuing a, b and c leaves b and c, because a is dropped first.
        cache.fixedSizeEnqueue("test_queue", "a", 2);
        cache.fixedSizeEnqueue("test_queue", "b", 2);
        cache.fixedSizeEnqueue("test_queue", "c", 2);

        assertFalse(cache.fixedQueueContains("test_queue", "a"));
        assertTrue(cache.fixedQueueContains("test_queue", "c"));
        // Membership is checked per queue name, so c in test_queue is not found in
        // test_other_queue.
        assertFalse(cache.fixedQueueContains("test_other_queue", "c"));
    }
}
