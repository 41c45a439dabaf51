/*
 * Encodes bytes to standard Base64 with '=' padding, and decodes such strings back after dropping
 * characters outside the alphabet. encode turns each full 3-byte group into 4 symbols, then pads
 * the 1 or 2 leftover bytes. decode sizes its output from the padding, converts every group but
 * the last in a loop, and finishes the last group according to its padding. decodeTable, filled in
 * the static block, is the inverse of encodeTable over ASCII.
 */
package cn.evledex.cloudpocket.util;

public class Base64 {
    private final static byte[] encodeTable = { (byte)'A', (byte)'B', (byte)'C', (byte)'D', (byte)'E', (byte) 'F',
        (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O',
        (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X',
        (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g',
        (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p',
        (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y',
        (byte) 'z', (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
        (byte) '8', (byte) '9', (byte) '+', (byte) '/' };

    /**
     * Indexed by ASCII code; -1 marks characters outside the alphabet, including '='.
     */
    private final static byte[] decodeTable = new byte[128];
    static {
        for (int i = 0; i < 128; i++)
            decodeTable[i] = (byte)(-1);
        for (int i = 'A'; i <= 'Z'; i++)
            decodeTable[i] = (byte)(i - 'A');
        for (int i = 'a'; i <= 'z'; i++)
            decodeTable[i] = (byte)(i - 'a' + 26);
        for (int i = '0'; i <= '9'; i++)
            decodeTable[i] = (byte)(i - '0' + 52);
        decodeTable['+'] = (byte) 62;
        decodeTable['/'] = (byte) 63;
    }

    public static byte[] encode(byte[] bytes) {
        // rem is the number of trailing bytes that do not fill a 3-byte group.
        int rem = bytes.length % 3;
        int dataLength = bytes.length - rem;
        // Rounds up to whole 4-character groups: 5 bytes give 4*(7/3)=8, and empty input gives an
        // empty array.
        int len = 4 * ((bytes.length + 2) / 3);
        byte[] out = new byte[len];
        int d1, d2, d3;
        int p = 0;
        int e = 0;
        while (p < dataLength) {
            d1 = bytes[p] & 0xff;
            d2 = bytes[p + 1] & 0xff;
            d3 = bytes[p + 2] & 0xff;
            // Each 24-bit group splits into four 6-bit indices; masking with 0x3f drops bits
            // shifted in from the neighbouring byte.
            out[e] = encodeTable[(d1 >>> 2) & 0x3f];
            out[e + 1] = encodeTable[(d1 << 4 | d2 >>> 4) & 0x3f];
            out[e + 2] = encodeTable[(d2 << 2 | d3 >>> 6) & 0x3f];
            out[e + 3] = encodeTable[d3 & 0x3f];
            p += 3;
            e += 4;
        }
        switch (rem) {
        case 1:
            d1 = bytes[bytes.length - 1] & 0xff;
            out[out.length - 4] = encodeTable[(d1 >>> 2) & 0x3f];
            // One leftover byte yields two symbols. Its low 2 bits sit at the top of the second
            // index, and two '=' fill the rest of the group.
            out[out.length - 3] = encodeTable[(d1 << 4) & 0x3f];
            out[out.length - 2] = (byte) '=';
            out[out.length - 1] = (byte) '=';
            break;
        case 2:
            d1 = bytes[bytes.length - 2] & 0xff;
            d2 = bytes[bytes.length - 1] & 0xff;
            out[out.length - 4] = encodeTable[(d1 >>> 2) & 0x3f];
            out[out.length - 3] = encodeTable[(d1 << 4 | d2 >>> 4) & 0x3f];
            // Two leftover bytes yield three symbols and one '='.
            out[out.length - 2] = encodeTable[d2 << 2 & 0x3f];
            out[out.length - 1] = (byte) '=';
            break;
        default:
            break;
        }
        return out;
    }


    public static byte[] decode(String str) {
        byte[] bytes;
        // Cleaning must come first so the padding checks see the last real characters. The cleaned
        // string must hold at least one 4-character group.
        str = removeInvalid(str);    
        // "==" means the last group carries 1 byte, a single "=" means 2 bytes, and no padding
        // means 3. For example, 12 characters ending in one '=' give (3-1)*3+2 = 8 bytes.
        if (str.charAt(str.length() - 2) == '=') {
            bytes = new byte[(((str.length() / 4) - 1) * 3) + 1];
        } else if (str.charAt(str.length() - 1) == '=') {
            bytes = new byte[(((str.length() / 4) - 1) * 3) + 2];
        } else {
            bytes = new byte[((str.length() / 4) * 3)];
        }
        int cCode, dCode, eCode, fCode;
        int p = 0;
        int e = 0;
        // Stops before the last group, so padding characters never reach the table lookups in the
        // loop.
        while (p < str.length() - 4) {
            cCode = decodeTable[str.charAt(p)];
            dCode = decodeTable[str.charAt(p + 1)];
            eCode = decodeTable[str.charAt(p + 2)];
            fCode = decodeTable[str.charAt(p + 3)];
            // The byte casts drop the high bits left over from the shifts, keeping 8 bits for each
            // output byte.
            bytes[e] = (byte) ((cCode << 2) | (dCode >> 4));
            bytes[e + 1] = (byte) ((dCode << 4) | (eCode >> 2));
            bytes[e + 2] = (byte) ((eCode << 6) | fCode);
            p += 4;
            e += 3;
        }
        if (str.charAt(str.length() - 2) == '=') {
            cCode = decodeTable[str.charAt(str.length() - 4)];
            dCode = decodeTable[str.charAt(str.length() - 3)];
            bytes[bytes.length - 1] = (byte) ((cCode << 2) | (dCode >> 4));
        } else if (str.charAt(str.length() - 1) == '=') {
            cCode = decodeTable[str.charAt(str.length() - 4)];
            dCode = decodeTable[str.charAt(str.length() - 3)];
            eCode = decodeTable[str.charAt(str.length() - 2)];
            bytes[bytes.length - 2] = (byte) ((cCode << 2) | (dCode >> 4));
            bytes[bytes.length - 1] = (byte) ((dCode << 4) | (eCode >> 2));
        } else {
            cCode = decodeTable[str.charAt(str.length() - 4)];
            dCode = decodeTable[str.charAt(str.length() - 3)];
            eCode = decodeTable[str.charAt(str.length() - 2)];
            fCode = decodeTable[str.charAt(str.length() - 1)];
            bytes[bytes.length - 3] = (byte) ((cCode << 2) | (dCode >> 4));
            bytes[bytes.length - 2] = (byte) ((dCode << 4) | (eCode >> 2));
            bytes[bytes.length - 1] = (byte) ((eCode << 6) | fCode);
        }
        return bytes;
    }
    private static boolean isValidBase64Char(byte c) {
        // '=' is kept for the padding checks, even though its table entry is -1.
        return (c == '=') || (c >= 0 && c < 128 && decodeTable[c] != -1);
    }

    private static String removeInvalid(String str) {        
        StringBuffer newStr = new StringBuffer();
        int len = str.length();
        for (int i = 0; i < len; ++i) {
            // Casting to byte keeps only the low 8 bits of each char before the check.
            if (isValidBase64Char((byte) str.charAt(i))) {
                newStr.append(str.charAt(i));
            }
        }
        return newStr.toString();
    }
}
