package com.pi.cfcr;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs stubs/StreamServer.java in its own JVM on port 443 (stream.station.example maps to this
 * machine through stubs/hosts), for the tests and the start command.
 */
public class StreamStandIn implements Closeable {
    private final Process process;

    public StreamStandIn(File content) throws IOException, InterruptedException {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Port 443 with the hosts mapping lets the app's stream host reach this server. The
        // keystore's password is passed as given, and all output goes to the log.
        process = new ProcessBuilder(java, "stubs/StreamServer.java", "443", "target/stream.p12", "changeit", content.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/stream-server.log")).start();
        // Polls every 100 ms, for about 30 s (301 failed tries), or stops early once the server
        // process has died.
        for (int tries = 0; ; tries++) {
            try (Socket ignored = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException notYet) {
                if (!process.isAlive() || tries > 300) {
                    // The process is ended before throwing, so no server is left holding the port.
                    close();
                    throw new IOException("the stream stand-in did not start: see target/stream-server.log");
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * One second of a 440 Hz tone as 16-bit mono PCM WAV at 8 kHz, whose header claims far more
     * data, so the looped file reads as one endless stream.
     */
    public static File toneWav() throws IOException {
        int rate = 8000;
        // A 44-byte header plus 2 bytes for each of 8000 samples gives 16044 bytes.
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * rate).order(ByteOrder.LITTLE_ENDIAN);
        // The fields are PCM format 1, 1 channel, a byte rate of 16000 per second, a block align
        // of 2 and 16 bits per sample.
        wav.put("RIFF".getBytes()).putInt(Integer.MAX_VALUE - 8).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(Integer.MAX_VALUE - 44);
        for (int i = 0; i < rate; i++) {
            // At 8 kHz one second holds exactly 440 cycles, so each loop joins the next without a
            // jump. An amplitude of 8000 stays well inside the 16-bit range.
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return write("tone.wav", wav.array());
    }

    public static File write(String name, byte[] content) throws IOException {
        // The target folder must exist, or Files.write throws.
        return Files.write(Paths.get("target", name), content).toFile();
    }

    @Override
    public void close() {
        process.destroy();
        try {
            // Waits for the process to end, so the port is free before the next test starts a
            // server.
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
