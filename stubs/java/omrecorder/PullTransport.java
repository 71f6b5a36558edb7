// Stand-in for OmRecorder: pulls audio from a source and hands each chunk to a listener and to the recorder.
package omrecorder;

import android.media.AudioRecord;

import java.io.IOException;
import java.io.OutputStream;

public interface PullTransport {

    interface OnAudioChunkPulledListener {
        void onAudioChunkPulled(AudioChunk audioChunk);
    }

    PullableSource source();

    // Reads until stopped, writing what it reads; the reads keep the pace of the sample rate, as a microphone gives it.
    void start(OutputStream outputStream) throws IOException;

    void stop();

    class Default implements PullTransport {
        private final PullableSource source;
        private final OnAudioChunkPulledListener listener;
        private volatile boolean pulling;

        public Default(PullableSource source, OnAudioChunkPulledListener listener) {
            this.source = source;
            this.listener = listener;
        }

        public PullableSource source() {
            return source;
        }

        public void start(OutputStream outputStream) throws IOException {
            pulling = true;
            AudioRecord audioRecord = source.preparedToBePulled();
            AudioRecordConfig.Default config = source.config();
            long bytesPerSecond = (long) config.frequency() * config.channels() * config.bitsPerSample() / 8;
            byte[] buffer = new byte[(int) (bytesPerSecond / 20)];
            long started = System.currentTimeMillis();
            long written = 0;
            try {
                while (pulling) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read <= 0) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                    written += read;
                    if (listener != null) {
                        listener.onAudioChunkPulled(new AudioChunk() {
                        });
                    }
                    // At 44100 Hz mono 16-bit, bytesPerSecond is 88200 and each buffer is 4410
                    // bytes, a twentieth of a second; sleeping while ahead of the clock keeps that
                    // pace even if read returns at once.
                    long ahead = written * 1000 / bytesPerSecond - (System.currentTimeMillis() - started);
                    if (ahead > 0) {
                        Thread.sleep(ahead);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                audioRecord.stop();
                audioRecord.release();
            }
        }

        public void stop() {
            pulling = false;
        }
    }
}
