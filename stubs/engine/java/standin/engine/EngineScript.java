/*
 * Stand-in for the native engine (not in this tree): the reader of the script that tells the
 * engine stand-in (Engine) what to send and answer. Splits script lines into tokens, builds the
 * byte records of typed fields, and writes bytes as text for the transcript.
 */
package standin.engine;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class EngineScript {
    private EngineScript() {}

    /** Splits a line at blanks outside double quotes; quotes (and a prefix like s16:) stay in the token. */
    public static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (!quoted && Character.isWhitespace(c)) {
                if (cur != null) {
                    out.add(cur.toString());
                    cur = null;
                }
                continue;
            }
            if (cur == null)
                cur = new StringBuilder();
            cur.append(c);
            if (c == '\\' && quoted && i + 1 < line.length()) {
                cur.append(line.charAt(++i));
            } else if (c == '"') {
                quoted = !quoted;
            }
        }
        if (quoted)
            throw new IllegalArgumentException("unclosed quote: " + line);
        if (cur != null)
            out.add(cur.toString());
        return out;
    }

    /** The text of a quoted token ("a\"b" -> a"b; \n and \r are line breaks); an unquoted token as it is. */
    public static String unquote(String token) {
        if (token.length() < 2 || token.charAt(0) != '"' || token.charAt(token.length() - 1) != '"')
            return token;
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < token.length() - 1; i++) {
            char c = token.charAt(i);
            if (c == '\\') {
                c = token.charAt(++i);
                if (c == 'n')
                    c = '\n';
                else if (c == 'r')
                    c = '\r';
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Decimal, negative or 0x hex; hex may fill all 32 bits (0xffffffff is -1). */
    public static int parseInt(String s) {
        if (s.startsWith("0x") || s.startsWith("0X"))
            return (int) Long.parseLong(s.substring(2), 16);
        return Integer.parseInt(s);
    }

    /**
     * The bytes of typed fields, little-endian as MainGarleRaClass.getDword reads them:
     * {@code i:N} or a bare number = dword, {@code b:N} = one byte, {@code s16:"t"} = UTF-16LE
     * text, {@code s16z:"t"} = the same plus a 0 char, {@code n16:"t"} = dword byte length of
     * the UTF-16LE text, {@code s8:}/{@code s8z:}/{@code n8:} the same in UTF-8,
     * {@code hex:0a0b} = raw bytes.
     */
    public static byte[] fields(List<String> tokens) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String t : tokens) {
            int colon = t.indexOf(':');
            String type = colon < 0 ? "i" : t.substring(0, colon);
            String value = colon < 0 ? t : t.substring(colon + 1);
            switch (type) {
                case "i": dword(out, parseInt(value)); break;
                case "b": out.write(parseInt(value)); break;
                case "s16": out.writeBytes(utf16(value)); break;
                case "s16z": out.writeBytes(utf16(value)); out.write(0); out.write(0); break;
                case "n16": dword(out, utf16(value).length); break;
                case "s8": out.writeBytes(utf8(value)); break;
                case "s8z": out.writeBytes(utf8(value)); out.write(0); break;
                case "n8": dword(out, utf8(value).length); break;
                case "hex":
                    for (int i = 0; i + 1 < value.length(); i += 2)
                        out.write(Integer.parseInt(value.substring(i, i + 2), 16));
                    break;
                default: throw new IllegalArgumentException("unknown field type: " + t);
            }
        }
        return out.toByteArray();
    }

    /** An engine command record: the command as the first dword, then the fields. */
    public static byte[] record(int command, List<String> fieldTokens) {
        byte[] f = fields(fieldTokens);
        byte[] rec = new byte[4 + f.length];
        put(rec, 0, command);
        System.arraycopy(f, 0, rec, 4, f.length);
        return rec;
    }

    static byte[] utf16(String quoted) {
        return unquote(quoted).getBytes(StandardCharsets.UTF_16LE);
    }

    static byte[] utf8(String quoted) {
        return unquote(quoted).getBytes(StandardCharsets.UTF_8);
    }

    static void dword(ByteArrayOutputStream out, int v) {
        byte[] b = new byte[4];
        put(b, 0, v);
        out.writeBytes(b);
    }

    static void put(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    public static int dwordAt(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    public static String hex(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++)
            sb.append(String.format("%02x", b[i]));
        return sb.toString();
    }

    /** The dwords of the first len bytes (len a multiple of 4), e.g. "11 0 -1". */
    public static String dwords(byte[] b, int from, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i + 4 <= len; i += 4)
            sb.append(i == from ? "" : " ").append(dwordAt(b, i));
        return sb.toString();
    }

    /** UTF-16LE text as a quoted string, a trailing 0 char dropped. */
    public static String text16(byte[] b, int from, int len) {
        String s = new String(b, from, Math.max(0, len), StandardCharsets.UTF_16LE);
        if (s.endsWith("\0"))
            s = s.substring(0, s.length() - 1);
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
    }

    /** How the transcript shows a record the engine queued: command 50 decoded, others as dwords + hex. */
    public static String describeRecord(byte[] rec) {
        int command = dwordAt(rec, 0);
        if (command == 50 && rec.length >= 24) {
            int titleLen = dwordAt(rec, 16);
            int textLen = dwordAt(rec, 20);
            return "cmd 50 popup flags=" + dwordAt(rec, 4) + " id=" + dwordAt(rec, 8) + " arg=" + dwordAt(rec, 12)
                    + " title=" + text16(rec, 24, titleLen) + " text=" + text16(rec, 24 + titleLen, textLen);
        }
        return "cmd " + command + " len=" + rec.length + " dwords=[" + dwords(rec, 4, rec.length & ~3)
                + "] hex=" + hex(rec, rec.length);
    }

    /**
     * How the transcript shows what Java sent with libIO(which, len, data), decoded where the
     * Java side lays the bytes out (sizes, popup answers, UTF-16LE texts), else dwords + hex.
     */
    public static String describeMessage(int which, int len, byte[] data) {
        String head = "libIO " + which + " len=" + len;
        if (data == null)
            return head;
        int n = Math.min(len, data.length);
        switch (which) {
            case 3: case 4:
                if (n >= 16)
                    return head + " size=" + dwordAt(data, 0) + "x" + dwordAt(data, 4)
                            + " keyboard=" + dwordAt(data, 8) + "x" + dwordAt(data, 12);
                break;
            case 17:
                if (n >= 8)
                    return head + " size=" + dwordAt(data, 0) + "x" + dwordAt(data, 4);
                break;
            case 33:
                if (n >= 12)
                    return head + " id=" + dwordAt(data, 0) + " arg=" + dwordAt(data, 4) + " result=" + dwordAt(data, 8)
                            + (n > 12 ? " more=" + hex(data, n).substring(24) : "");
                break;
            case 43: // storage path record: [index][UTF-16LE path][0]
                if (n >= 8)
                    return head + " index=" + dwordAt(data, 0) + " path=" + text16(data, 4, n - 8);
                break;
            case 13: case 15: case 16: case 29: case 39: case 53: case 54: case 58: case 59: case 60: case 61:
            case 85: case 86: case 87:
                return head + " text=" + text16(data, 0, n);
            default:
                break;
        }
        return head + (n % 4 == 0 ? " dwords=[" + dwords(data, 0, n) + "]" : "") + " hex=" + hex(data, n);
    }
}
