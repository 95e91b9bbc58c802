// Stand-in for the cable between the POS and the payment terminal: the wire behind the device-link
// stand-ins (com.pax.gl.commhelper USB host / Bluetooth, com.pax.api.PortManager ports). It is NOT part
// of the library. The terminal end is served with TerminalSimulator.startCable(terminalIn(), terminalOut()).
package terminal;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

public final class CableLink implements Closeable {
    private final Pipe toTerminal = new Pipe(), toPos = new Pipe();

    /** Bytes the POS sent; ends when the cable is closed. */
    public InputStream terminalIn() { return toTerminal.in; }

    /** Bytes for the POS. */
    public OutputStream terminalOut() { return toPos.out; }

    /** POS side: sends bytes to the terminal. */
    public void write(byte[] data) throws IOException { toTerminal.put(data); }

    /** POS side: up to max bytes, waiting up to timeoutMs (0: not at all) for the first; empty if none came. */
    public byte[] read(int max, long timeoutMs) throws IOException {
        byte[] r = toPos.take(max, Math.max(0, timeoutMs));
        if (r == null) throw new IOException("cable closed");
        return r;
    }

    /** POS side: drops what the terminal sent and nobody has read. */
    public void clear() { toPos.clear(); }

    @Override
    public void close() { toTerminal.close(); toPos.close(); }

    private static final class Pipe {
        /**
         * Bytes arrive at once, never lost or changed, and the queue has no size limit; a real
         * wire runs at a line rate and can drop or garble bytes.
         */
        private final ArrayDeque<Byte> queue = new ArrayDeque<>();
        private boolean closed;
        final InputStream in = new InputStream() {
            @Override public int read() throws IOException { byte[] b = take(1, -1); return b == null ? -1 : b[0] & 0xff; }
            @Override public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) return 0;
                byte[] r = take(len, -1);
                if (r == null) return -1;
                System.arraycopy(r, 0, b, off, r.length);
                return r.length;
            }
            @Override public int available() { synchronized (Pipe.this) { return queue.size(); } }
        };
        final OutputStream out = new OutputStream() {
            @Override public void write(int b) throws IOException { put(new byte[]{(byte) b}); }
            @Override public void write(byte[] b, int off, int len) throws IOException { put(Arrays.copyOfRange(b, off, off + len)); }
        };

        synchronized void put(byte[] data) throws IOException {
            if (closed) throw new IOException("cable closed");
            for (byte b : data) queue.add(b);
            notifyAll();
        }

        /** timeoutMs < 0 waits for ever; null once closed and drained. */
        synchronized byte[] take(int max, long timeoutMs) throws IOException {
            long end = System.currentTimeMillis() + timeoutMs;
            while (queue.isEmpty() && !closed) {
                long left = timeoutMs < 0 ? 0 : end - System.currentTimeMillis();
                if (timeoutMs >= 0 && left <= 0) return new byte[0];
                try { wait(left); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
            }
            if (queue.isEmpty()) return null;
            byte[] r = new byte[Math.min(max, queue.size())];
            for (int i = 0; i < r.length; i++) r[i] = queue.poll();
            return r;
        }

        synchronized void clear() { queue.clear(); }

        synchronized void close() { closed = true; notifyAll(); }
    }
}
