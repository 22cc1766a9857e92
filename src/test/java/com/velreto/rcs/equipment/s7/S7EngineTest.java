package com.velreto.rcs.equipment.s7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.s7connector.api.annotation.S7Variable;
import com.github.s7connector.impl.utils.S7Type;
import com.velreto.rcs.RcsTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * readList decodes each S7 type the SCADA entities use, element by element.
 */
class S7EngineTest extends RcsTestBase {

    @Autowired
    private S7Engine s7Engine;

    /**
     * Field layout of one element; offsets are relative to the element's start, so the second
     * element's fields lie 24 bytes further on.
     */
    public static class Probe {
        @S7Variable(type = S7Type.BOOL, byteOffset = 0, bitOffset = 3, size = 1, arraySize = 0)
        public boolean bit3;
        @S7Variable(type = S7Type.BOOL, byteOffset = 0, bitOffset = 0, size = 1, arraySize = 0)
        public Boolean bit0;
        @S7Variable(type = S7Type.WORD, byteOffset = 2, size = 2, arraySize = 0)
        public Integer word;
        @S7Variable(type = S7Type.DWORD, byteOffset = 4, size = 4, arraySize = 0)
        public Long dword;
        @S7Variable(type = S7Type.REAL, byteOffset = 8, size = 4, arraySize = 0)
        public Double real;
        @S7Variable(type = S7Type.STRING, byteOffset = 12, size = 10, arraySize = 0)
        public String text;
        @S7Variable(type = S7Type.BYTE, byteOffset = 22, size = 1, arraySize = 0)
        public Byte notRead;
    }

    @Test
    void readListDecodesEachTypeAtEachElement() {
        // The first element spans bytes 1000 to 1023, and only bit 3 of byte 1000 is set, so bit0
        // there must read false.
        S7.put("DB1.1000.3 BOOL true");
        S7.put("DB1.1002 WORD -1");
        S7.put("DB1.1004 DWORD 4294967295");
        S7.put("DB1.1008 REAL 2.5");
        S7.put("DB1.1012 STRING8 ab c ");
        S7.put("DB1.1022 BYTES 7f");
        // The second element starts at 1000 + 24 = 1024, so its bit0, word and text sit at 1024,
        // 1026 and 1036.
        S7.put("DB1.1024.0 BOOL true");
        S7.put("DB1.1026 WORD 300");
        S7.put("DB1.1036 BYTES 0309616263646566"); // actual length 9 above the maximum 3

        // With these arguments, elements start at offset 1000 of DB1 and are 24 bytes apart,
        // matching the puts above.
        List<Probe> list = s7Engine.readList(Probe.class, 1, 1000, 24, 2);

        assertEquals(2, list.size());
        Probe first = list.get(0);
        assertTrue(first.bit3);
        assertFalse(first.bit0);
        // A WORD of -1 comes back as -1 and a DWORD of 4294967295 as that full value, so words
        // read signed and dwords fit in a Long.
        assertEquals(-1, first.word);
        assertEquals(4294967295L, first.dword);
        assertEquals(2.5, first.real);
        assertEquals("ab c", first.text);
        // Byte 1022 holds a value, yet the BYTE field is expected to stay null, so readList leaves
        // that type unset.
        assertNull(first.notRead);
        Probe second = list.get(1);
        // Bit 3 of byte 1024 is never written, so it reads false.
        assertFalse(second.bit3);
        assertTrue(second.bit0);
        assertEquals(300, second.word);
        assertEquals("abc", second.text, "cut to the maximum length");
    }
}
