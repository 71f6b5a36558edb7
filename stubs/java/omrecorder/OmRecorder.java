// Stand-in for OmRecorder: records what a PullTransport pulls into a WAV file (RIFF header, then 16-bit PCM).
package omrecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class OmRecorder {

    private OmRecorder() {
    }

    public static Recorder wav(final PullTransport transport, final File file) {
        return new Recorder() {
            private Thread thread;
            private IOException failure;

            public void startRecording() {
                thread = new Thread(() -> {
                    try (OutputStream out = new FileOutputStream(file)) {
                        // The 44 zero bytes hold room for the header, which is filled only after
                        // stopRecording has joined the thread, so a recording that is never
                        // stopped keeps them.
                        out.write(new byte[44]);
                        transport.start(out);
                    } catch (IOException e) {
                        failure = e;
                    }
                }, "OmRecorder");
                thread.start();
            }

            public void stopRecording() throws IOException {
                transport.stop();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                if (failure != null) {
                    throw failure;
                }
                writeHeader(file, transport.source().config());
            }
        };
    }

    private static void writeHeader(File file, AudioRecordConfig.Default config) throws IOException {
        try (RandomAccessFile wav = new RandomAccessFile(file, "rw")) {
            int dataSize = (int) wav.length() - 44;
            int blockAlign = config.channels() * config.bitsPerSample() / 8;
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
            header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) config.channels())
                    .putInt(config.frequency()).putInt(config.frequency() * blockAlign).putShort((short) blockAlign)
                    .putShort((short) config.bitsPerSample());
            header.put("data".getBytes()).putInt(dataSize);
            wav.seek(0);
            wav.write(header.array());
        }
    }
}
