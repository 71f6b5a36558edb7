// Stand-in for OmRecorder: how to record (audio source, PCM encoding, channel mask, sample rate).
package omrecorder;

import android.media.AudioFormat;

public interface AudioRecordConfig {
    class Default implements AudioRecordConfig {
        private final int source, format, channelPositionMask, frequency;

        public Default(int source, int format, int channelPositionMask, int frequency) {
            this.source = source;
            this.format = format;
            this.channelPositionMask = channelPositionMask;
            this.frequency = frequency;
        }

        public int source() {
            return source;
        }

        public int format() {
            return format;
        }

        public int channelPositionMask() {
            return channelPositionMask;
        }

        public int frequency() {
            return frequency;
        }

        /**
         * Any mask but CHANNEL_IN_STEREO counts as one channel, and any encoding but 8-bit PCM
         * counts as 16-bit.
         */
        int channels() {
            return channelPositionMask == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        }

        int bitsPerSample() {
            return format == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
        }
    }
}
