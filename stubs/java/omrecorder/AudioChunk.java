// Stand-in for OmRecorder: a piece of recorded PCM audio, as it was read from the microphone.
package omrecorder;

public interface AudioChunk {
}
