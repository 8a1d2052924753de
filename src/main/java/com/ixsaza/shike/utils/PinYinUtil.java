package com.ixsaza.shike.utils;

public class PinYinUtil {

    /** GB2312 codes (zone * 100 + position) where the level-1 characters of each initial start, ordered by pinyin. */
    private static final int[] STARTS = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212, 3472, 3635,
            3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
    private static final String INITIALS = "abcdefghjklmnopqrstwxyz";

    /** The lower-case pinyin initial of a level-1 Chinese character; any other character comes back lower-cased. */
    public static char getFirstLetter(char ch) {
        try {
            byte[] b = String.valueOf(ch).getBytes("GB2312");
            if (b.length == 2) {
                int code = ((b[0] & 0xff) - 160) * 100 + (b[1] & 0xff) - 160;
                for (int i = 0; i < INITIALS.length(); i++) {
                    if (code >= STARTS[i] && code < STARTS[i + 1]) {
                        return INITIALS.charAt(i);
                    }
                }
            }
        } catch (java.io.UnsupportedEncodingException e) {
            // every Android runtime has GB2312
        }
        return Character.toLowerCase(ch);
    }
}
