/*
 * Checks PinYinUtil.getFirstLetter on one Chinese character per initial, on a character with more
 * than one reading, and on non-Chinese characters.
 */
package com.ixsaza.shike.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PinYinUtilTest {

    @Test
    public void givesTheInitialOfChineseCharactersAndKeepsOthers() {
        StringBuilder s = new StringBuilder();
        for (char c : "阿北长东鹅发广黄江开刘马南欧潘齐人孙唐王谢杨张".toCharArray()) {
            s.append(PinYinUtil.getFirstLetter(c));
        }
        assertEquals("abcdefghjklmnopqrstwxyz", s.toString());
        assertEquals('z', PinYinUtil.getFirstLetter('重'));
        // A Latin letter comes back lowercased, and a digit comes back unchanged.
        assertEquals('q', PinYinUtil.getFirstLetter('Q'));
        assertEquals('7', PinYinUtil.getFirstLetter('7'));
    }
}
