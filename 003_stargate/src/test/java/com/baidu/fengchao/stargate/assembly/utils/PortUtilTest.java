/*
 * Checks that PortUtil.parsePortRange turns "min-max" into a map with keys min and max and gives
 * an empty map for each malformed, reversed, equal or out-of-range input.
 */
package com.baidu.fengchao.stargate.assembly.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class PortUtilTest {

    @Test
    public void rangeIsMinDashMaxOfValidPortsWithMaxAboveMin() {
        Map<String, Integer> range = PortUtil.parsePortRange("1050-1060");
        assertEquals(Integer.valueOf(1050), range.get("min"));
        assertEquals(Integer.valueOf(1060), range.get("max"));
        // Null, blank, one port, a missing end, reversed and equal ends, a non-number, a port
        // above 65535 and three parts must all give an empty map.
        for (String bad : new String[] { null, " ", "1050", "-1050", "1050-", "1060-1050", "1050-1050", "a-1060",
                "1050-70000", "1-2-3" }) {
            assertTrue(bad, PortUtil.parsePortRange(bad).isEmpty());
        }
    }
}
