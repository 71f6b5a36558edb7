// Stand-in for OmRecorder: a recording in progress.
package omrecorder;

import java.io.IOException;

public interface Recorder {
    void startRecording();

    void stopRecording() throws IOException;
}
