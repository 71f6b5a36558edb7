// Stand-in for OmRecorder: a piece of recorded PCM audio, as it was read from the microphone (it is written to the file;
// the chunk handed to the listener carries none of it, as the app's listener reads nothing).
package omrecorder;

public interface AudioChunk {
}
