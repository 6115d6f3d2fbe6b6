/*
 * Reads the pty as a byte stream and accepts a frame where byte 1 is a length from 4 to 64 and the
 * CRC is correct; otherwise it drops one byte and tries again. It prints only frames for the
 * addresses given on the command line. A daemon thread turns typed lines into 10-byte answer
 * frames and queues them per address, in concurrent queues it shares with the listening thread. A
 * queued frame is written only when a poll ('U') for that address arrives, one frame per poll, and
 * other commands are only printed.
 */
package stubs.terminal;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import galrirex.util.CrcUtils;
import galrirex.util.StringConvertor;

/**
 * Stand-in for the terminals on the GalriRex serial line (dispensing, ordering, attendance and
 * access terminals). It opens the far end of a socat pty pair, prints every frame the router sends
 * to the addresses it plays, decoded, and answers a poll of such an address with the chip swipe
 * or key press typed on standard input, e.g. {@code 17 chip 0a1b2c3d} or {@code 17 key 0a}.
 * <p>
 * Usage: {@code TerminalLine /tmp/ttyTERM 17 18 19}
 */
public class TerminalLine {

    /** Address of the router, the target of every terminal frame. */
    private static final int ROUTER = 1;
    private static final Charset WIN1250 = Charset.forName("Windows-1250");

    /** Frames waiting for the next poll of their terminal, by address. */
    private final Map<Integer, Queue<byte[]>> waiting = new ConcurrentHashMap<Integer, Queue<byte[]>>();
    private final OutputStream out;

    TerminalLine(OutputStream out, int[] addresses) {
        this.out = out;
        for (int a : addresses) {
            waiting.put(a, new ConcurrentLinkedQueue<byte[]>());
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: TerminalLine <pty, e.g. /tmp/ttyTERM> <address>...");
            System.exit(2);
        }
        int[] addresses = new int[args.length - 1];
        for (int i = 1; i < args.length; i++) {
            addresses[i - 1] = Integer.parseInt(args[i]);
        }
        final TerminalLine line = new TerminalLine(new FileOutputStream(args[0]), addresses);
        Thread keyboard = new Thread() {
            public void run() {
                line.readCommands(new BufferedReader(new InputStreamReader(System.in)));
            }
        };
        keyboard.setDaemon(true);
        keyboard.start();
        System.out.println("Terminaly " + Arrays.toString(addresses) + " na " + args[0]
                + "; zadejte '<adresa> chip <8 hex>' nebo '<adresa> key <hex>'");
        line.listen(new FileInputStream(args[0]));
    }

    /** Queues each typed line ("17 chip 0a1b2c3d", "17 key 0a") for its terminal's next poll. */
    void readCommands(BufferedReader in) {
        try {
            String s;
            while ((s = in.readLine()) != null) {
                String[] p = s.trim().split("\\s+");
                if (p.length == 1 && p[0].isEmpty()) {
                    continue;
                }
                Queue<byte[]> q = p.length == 3 && p[0].matches("\\d+") ? waiting.get(Integer.valueOf(p[0])) : null;
                if (q == null || !p[1].matches("chip|key") || !p[2].matches("[0-9a-fA-F]{1,8}")) {
                    System.out.println("? '" + s + "': <adresa hrane terminalu> chip|key <1-8 hex>");
                    continue;
                }
                q.add(frame(Integer.parseInt(p[0]), p[1].equals("chip"), p[2]));
                System.out.println(p[0] + " ceka na vyzvu: " + p[1] + " " + p[2]);
            }
        } catch (IOException e) {
            System.err.println("Chyba cteni vstupu: " + e);
        }
    }

    /**
     * A terminal frame as MainPort and TerminalBase read it: router address, length, command H,
     * four code bytes (a key in the first), reader (81 chip reader, 01 keyboard), source address
     * and the CRC of the frame computed while its last byte is 0.
     */
    static byte[] frame(int source, boolean chip, String hex) {
        String code = (hex + "00000000").substring(0, 8);
        byte[] f = new byte[10];
        f[0] = ROUTER;
        f[1] = (byte) f.length;
        f[2] = 'H';
        for (int i = 0; i < 4; i++) {
            f[3 + i] = (byte) Integer.parseInt(code.substring(2 * i, 2 * i + 2), 16);
        }
        f[7] = (byte) (chip ? 0x81 : 0x01);
        f[8] = (byte) source;
        f[9] = CrcUtils.getByteCrcCode(CrcUtils.getIntegerCrcCode(StringConvertor.hexToString(f)));
        return f;
    }

    /** Splits the router's byte stream into frames (length byte, CRC) until the line closes. */
    void listen(InputStream in) throws IOException {
        byte[] buf = new byte[1024];
        int n = 0;
        int r;
        while ((r = in.read(buf, n, buf.length - n)) > 0) {
            n += r;
            while (n >= 2) {
                int len = buf[1] & 0xff;
                if (len < 4 || len > 64) { // neni zacatek ramce
                    System.arraycopy(buf, 1, buf, 0, --n);
                    continue;
                }
                if (n < len) {
                    break;
                }
                byte[] f = Arrays.copyOf(buf, len);
                if (!CrcUtils.isCorrect(StringConvertor.hexToString(f))) {
                    System.arraycopy(buf, 1, buf, 0, --n);
                    continue;
                }
                received(f);
                n -= len;
                System.arraycopy(buf, len, buf, 0, n);
            }
            if (n == buf.length) {
                n = 0;
            }
        }
        System.out.println("Linka uzavrena");
    }

    /** Prints a frame for a played terminal and answers its poll with a waiting frame. */
    private void received(byte[] f) throws IOException {
        int address = f[0] & 0xff;
        Queue<byte[]> q = waiting.get(address);
        if (q == null) {
            return;
        }
        System.out.println(address + " <- " + decode(f) + "   [" + StringConvertor.hexToString(f) + "]");
        byte[] answer = f[2] == 'U' ? q.poll() : null;
        if (answer != null) {
            out.write(answer);
            out.flush();
            System.out.println(address + " -> " + (answer[7] == 1 ? "key " : "chip ")
                    + StringConvertor.hexToString(Arrays.copyOfRange(answer, 3, 7)) + "   ["
                    + StringConvertor.hexToString(answer) + "]");
        }
    }

    /** Command and data of a router frame in words. */
    static String decode(byte[] f) {
        byte[] d = Arrays.copyOfRange(f, 3, f.length - 1);
        char c = (char) f[2];
        char c2 = d.length > 0 ? (char) d[0] : 0;
        if (c == 'U') {
            return "vyzva (poll)";
        }
        if (c == 'I') {
            StringBuilder beeps = new StringBuilder();
            for (int i = 4; i + 1 < d.length && d[i + 1] == 1; i += 2) {
                beeps.append(d[i] == (byte) 0x82 ? " kratke(OK)" : d[i] == (byte) 0x88 ? " dlouhe(chyba)"
                        : " " + StringConvertor.hexToString(new byte[]{d[i]}));
            }
            return "odpoved: segment " + d[1] + ", pipnuti:" + (beeps.length() == 0 ? " zadne" : beeps);
        }
        if (c == 'i') {
            return "tisk: " + printable(Arrays.copyOfRange(d, 0, d.length - 1));
        }
        if (c == 'E' && "kchTr".indexOf(c2) >= 0) {
            String text = text(Arrays.copyOfRange(d, 1, d.length));
            switch (c2) {
                case 'k': return "odhlaseni (logout)";
                case 'c': return "smazani displeje (clear)";
                case 'h': return "hlasitost " + text;
                case 'r': return "cekani: '" + text + "'";
                default: return text.length() < 14 ? "nastaveni casu " + text : "nastaveni casu 20" + text.substring(0, 2) + "-"
                        + text.substring(2, 4) + "-" + text.substring(4, 6) + " (den " + text.substring(6, 8) + ") "
                        + text.substring(8, 10) + ":" + text.substring(10, 12) + ":" + text.substring(12, 14);
            }
        }
        if (c == 'E' && d.length > 0) {
            String kind = c2 >= '0' && c2 <= '9' ? "radek " + (c2 - '0')
                    : c2 >= 'A' && c2 <= 'H' ? "radek " + (c2 - 'A' + 1) + " (po znacich)"
                    : c2 >= ';' && c2 <= '>' ? "velky radek " + (c2 - ';' + 1) : "pozice '" + c2 + "'";
            return "displej " + kind + ": '" + text(Arrays.copyOfRange(d, 1, d.length)) + "'";
        }
        return "prikaz '" + c + "' data " + StringConvertor.hexToString(d);
    }

    /** Display text up to the terminator 0x04. */
    private static String text(byte[] d) {
        int end = 0;
        while (end < d.length && d[end] != 0x04) {
            end++;
        }
        return new String(d, 0, end, WIN1250);
    }

    /** Printer bytes with control codes shown as &lt;hex&gt;. */
    private static String printable(byte[] d) {
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            if ((b & 0xff) >= 0x20 && b != 0x7f) {
                sb.append(new String(new byte[]{b}, WIN1250));
            } else {
                sb.append('<').append(StringConvertor.hexToString(new byte[]{b})).append('>');
            }
        }
        return sb.toString();
    }
}
