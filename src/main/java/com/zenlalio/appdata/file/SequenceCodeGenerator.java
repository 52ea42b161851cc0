/*
 * Produces a rolling four-character base-32 code from a counter stored in EventDatabase's
 * key/value table under AutoIncrementkCode. Each call reads the counter, formats it and stores the
 * next value. All of this runs inside a class lock, so two threads in this process do not read the
 * same counter value. A missing counter reads as 0, giving "0000".
 */
package com.zenlalio.appdata.file;

import android.content.Context;

public class SequenceCodeGenerator {
	private static final char ALPHABET[] = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K',
			'L', 'M', 'N', 'P', 'Q', 'R', 'T', 'U', 'V', 'W', 'X', 'Y' };

    /**
     * 生成一个4位的循环自增编码（32进制）
     */
    public static String generateCode(Context context) {
        long start = 0;
        synchronized (SequenceCodeGenerator.class) {

            start = EventDatabase.getInstance(context).getMapValue(
                    "AutoIncrementkCode");
            long tempAuto = start;
            int radix = 1 << 5;
            long mask = radix - 1;
            long number = start;
            char buf[] = new char[32];
            int charPos = 32;
            // Takes 5 bits at a time from the low end: 37 gives 37&31=5, then 37>>>5=1, so "15",
            // which is padded to "0015".
            do {
                buf[--charPos] = ALPHABET[(int) (number & mask)];
            } while ((number >>>= 5) != 0);
            String charPer = new String(buf, charPos, (32 - charPos));
            int len = charPer.length();
            if (len == 1) {
                charPer = "000" + charPer;
            } else if (len == 2) {
                charPer = "00" + charPer;
            } else if (len == 3) {
                charPer = "0" + charPer;
            }
            // 1048575 is 32^4-1, the largest value with four base-32 digits, so the counter wraps
            // to 0 after it and codes stay four characters long.
            if (tempAuto >= 1048575) {
                tempAuto = 0;
            } else {
                tempAuto++;
            }
            EventDatabase.getInstance(context).putMapValue(
                    "AutoIncrementkCode", tempAuto);
            return charPer;
        }

    }
}
