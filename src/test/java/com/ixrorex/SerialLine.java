/*
 * before() starts socat with two linked pseudo-terminals and opens the far one. A daemon thread
 * then polls it, appending everything to received and sending the scripted reply for each
 * registered command, all under the object's lock. Tests script replies with answer, push device
 * bytes with send, read with await, received and contains, and call settle to wait for quiet and
 * start over. after() stops the thread and socat.
 */
package com.ixrorex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.rules.ExternalResource;

/**
 * A serial line made of a pseudo-terminal pair from socat, for each test that holds it as a rule:
 * the library opens {@link #device}, and the test plays the device on the far end, where it reads
 * what came and answers commands.
 */
public class SerialLine extends ExternalResource {
    /**
     * The path the library opens; it is set in before(), so it is valid only once the rule has
     * run.
     */
    public String device;
    private Process socat;
    private FileInputStream farIn;
    private FileOutputStream farOut;
    /**
     * Everything the library side wrote since start or the last settle; guarded by this object's
     * lock.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * byte[] compares by identity, so registering a new reply for the same array replaces the old
     * one, while an equal but separate array adds a second entry. Insertion order decides which
     * entry is tried first.
     */
    private final Map<byte[], byte[]> answers = new LinkedHashMap<>();
    /**
     * Index into received before which commands are already answered; a command is answered only
     * if it starts at or after it, so each occurrence gets one reply.
     */
    private int answered = 0;
    /**
     * Volatile because the reader thread polls it and after() clears it from the test thread.
     */
    private volatile boolean open = true;

    @Override
    protected void before() throws Exception {
        File dir = Files.createTempDirectory("line").toFile();
        device = new File(dir, "device").getPath();
        String far = new File(dir, "far").getPath();
        // socat's rawer option makes both pseudo-terminals pass bytes unchanged, with no echo or
        // line editing.
        socat = new ProcessBuilder("socat", "pty,rawer,link=" + device, "pty,rawer,link=" + far)
                .redirectErrorStream(true).start();
        // Waits up to 500 × 10 ms = 5 s for socat to create both links; if they never appear, the
        // opens below throw.
        for (int i = 0; i < 500 && !(new File(device).exists() && new File(far).exists()); i++) {
            Thread.sleep(10);
        }
        farIn = new FileInputStream(far);
        farOut = new FileOutputStream(far);
        Thread reader = new Thread(this::readLoop, "far end");
        // Daemon, so a reader left running can't keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        byte[] buffer = new byte[65536];
        try {
            while (open) {
                // Polls available() instead of blocking in read, so the loop can notice open
                // turning false.
                int size = farIn.available() > 0 ? farIn.read(buffer) : 0;
                if (size <= 0) {
                    Thread.sleep(2);
                    continue;
                }
                synchronized (this) {
                    received.write(buffer, 0, size);
                    answerCommands();
                }
            }
        } catch (IOException | InterruptedException e) {
            // the line was closed
        }
    }

    /** Answers each command that came in since the last one answered. */
    private void answerCommands() throws IOException {
        byte[] data = received.toByteArray();
        // Repeats passes until no command is found past answered, so several commands arriving in
        // one read each get a reply.
        for (boolean found = true; found; ) {
            found = false;
            for (Map.Entry<byte[], byte[]> answer : answers.entrySet()) {
                int at = indexOf(data, answer.getKey(), answered);
                if (at >= 0) {
                    answered = at + answer.getKey().length;
                    send(answer.getValue());
                    found = true;
                }
            }
        }
    }

    /** From now on, the far end answers each command with reply. */
    public synchronized void answer(byte[] command, byte[] reply) {
        answers.put(command, reply);
    }

    public void answer(byte[] command, int... reply) {
        answer(command, bytes(reply));
    }

    public void send(byte[] data) throws IOException {
        // Writes outside the lock; the library reads these bytes as input from the device.
        farOut.write(data);
    }

    public void send(int... data) throws IOException {
        send(bytes(data));
    }

    static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    public synchronized byte[] received() {
        return received.toByteArray();
    }

    public boolean contains(byte[] data) {
        return indexOf(received(), data, 0) >= 0;
    }

    /** What came, once at least count bytes have come or timeoutMs has passed. */
    public byte[] await(int count, long timeoutMs) throws InterruptedException {
        // On timeout it returns what came even if that is fewer than count, so callers compare the
        // result rather than trust the wait.
        long end = System.currentTimeMillis() + timeoutMs;
        while (received().length < count && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        return received();
    }

    public byte[] await(int count) throws InterruptedException {
        return await(count, 5000);
    }

    /** Waits until nothing more comes, then forgets what came. */
    public void settle() throws InterruptedException {
        // Samples the length every 150 ms until two samples agree, so at least one quiet interval
        // passes before clearing.
        for (int size = -1; size != received().length; Thread.sleep(150)) {
            size = received().length;
        }
        synchronized (this) {
            received.reset();
            // Indices into received restart at 0, so answered must restart with them.
            answered = 0;
        }
    }

    static int indexOf(byte[] data, byte[] part, int from) {
        // Brute-force search from from; returns -1 when part is longer than what remains, and an
        // empty part matches at from.
        for (int i = from; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void after() {
        // Cleared first so the reader stops; destroying socat then removes the pseudo-terminals
        // before the far streams close.
        open = false;
        socat.destroy();
        try {
            farIn.close();
            farOut.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
