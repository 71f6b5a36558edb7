package rm.com.audiowave;

public final class R {
    private R() {}

    public static final class attr {
        public static final int animateExpansion = 0x7f040039;
        public static final int chunkHeight = 0x7f0400d6;
        public static final int chunkRadius = 0x7f0400d7;
        public static final int chunkSpacing = 0x7f0400d8;
        public static final int chunkWidth = 0x7f0400d9;
        public static final int minChunkHeight = 0x7f0402a1;
        public static final int progress = 0x7f040302;
        public static final int waveColor = 0x7f0403ee;

        private attr() {}
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] AudioWaveView = {
                0x7f040039, 0x7f0400d6, 0x7f0400d7, 0x7f0400d8,
                0x7f0400d9, 0x7f0402a1, 0x7f040302, 0x7f0403ee
        };

        public static final int AudioWaveView_animateExpansion = 0;
        public static final int AudioWaveView_chunkHeight = 1;
        public static final int AudioWaveView_chunkRadius = 2;
        public static final int AudioWaveView_chunkSpacing = 3;
        public static final int AudioWaveView_chunkWidth = 4;
        public static final int AudioWaveView_minChunkHeight = 5;
        public static final int AudioWaveView_progress = 6;
        public static final int AudioWaveView_waveColor = 7;
    }
}
