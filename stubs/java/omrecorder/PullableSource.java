// Stand-in for OmRecorder: where recorded audio is pulled from, Android's AudioRecord.
package omrecorder;

import android.media.AudioRecord;
import android.media.audiofx.NoiseSuppressor;

public interface PullableSource {
    AudioRecordConfig.Default config();

    // The started AudioRecord to read from.
    AudioRecord preparedToBePulled();

    class Default implements PullableSource {
        private final AudioRecordConfig.Default config;

        public Default(AudioRecordConfig config) {
            // Only AudioRecordConfig.Default is accepted: any other config throws
            // ClassCastException here, since this stub's AudioRecordConfig declares no methods of
            // its own.
            this.config = (AudioRecordConfig.Default) config;
        }

        public AudioRecordConfig.Default config() {
            return config;
        }

        public AudioRecord preparedToBePulled() {
            int bufferSize = AudioRecord.getMinBufferSize(config.frequency(), config.channelPositionMask(), config.format());
            AudioRecord audioRecord = new AudioRecord(config.source(), config.frequency(), config.channelPositionMask(), config.format(), Math.max(bufferSize, 4096));
            audioRecord.startRecording();
            return audioRecord;
        }
    }

    // The same source with the device's noise suppressor on, where it has one.
    class NoiseSuppressor implements PullableSource {
        private final PullableSource source;

        public NoiseSuppressor(PullableSource source) {
            this.source = source;
        }

        public AudioRecordConfig.Default config() {
            return source.config();
        }

        public AudioRecord preparedToBePulled() {
            AudioRecord audioRecord = source.preparedToBePulled();
            if (android.media.audiofx.NoiseSuppressor.isAvailable()) {
                android.media.audiofx.NoiseSuppressor suppressor = android.media.audiofx.NoiseSuppressor.create(audioRecord.getAudioSessionId());
                if (suppressor != null) {
                    suppressor.setEnabled(true);
                }
            }
            return audioRecord;
        }
    }
}
