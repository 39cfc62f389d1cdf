/*
 * Percent-encodes a string for a URL query. Letters, digits and - _ . * pass through and each
 * space becomes +. Every other run of characters is converted to bytes in the given charset and
 * written as %XX pairs of uppercase hex.
 */
package calvatec.SNS;

import java.io.UnsupportedEncodingException;

public class UrlEncoder {
    public static String encode(String url, String encoding) throws UnsupportedEncodingException {
        int i = url.length();
        StringBuffer buf = new StringBuffer(i);
        int begin = 0;
        int index = 0;
        while (true) {
            // Extends the current run of unreserved characters; when the run ends, it is copied
            // unchanged.
            if (index < i && isUnreserved(url.charAt(index))) {
                index++;
            } else {
                buf.append(url.substring(begin, index));
                if (index < i) {
                    if (url.charAt(index) != ' ') {
                        begin = index;
                        // Gathers every reserved non-space character up to the next space or
                        // unreserved one, so a multi-character sequence is converted to bytes in
                        // one call.
                        while (index < i) {
                            char cn = url.charAt(index);
                            if (cn == ' ' || isUnreserved(cn)) {
                                break;
                            }
                            index++;
                        }
                        // An unknown charset name makes getBytes throw
                        // UnsupportedEncodingException, which passes to the caller.
                        byte[] byteArr = url.substring(begin, index).getBytes(encoding);
                        for (int n = 0; n < byteArr.length; n++) {
                            buf.append('%');
                            // Masking before the shift stops a negative byte from sign-extending,
                            // so both indexes stay in 0..15. For example '~' is byte 0x7E and is
                            // written as %7E.
                            buf.append("0123456789ABCDEF".charAt((byteArr[n] & 240) >> 4));
                            buf.append("0123456789ABCDEF".charAt(byteArr[n] & 15));
                        }
                    } else {
                        buf.append('+');
                        index++;
                    }
                    begin = index;
                } else {
                    return buf.toString();
                }
            }
        }
    }

    private static boolean isUnreserved(char c) {
        if ((c < 'a' || c > 'z') && ((c < 'A' || c > 'Z') && ((c < '0' || c > '9') && c != '-' && c != '_' && c != '.' && c != '*'))) {
            return false;
        }
        return true;
    }
}
