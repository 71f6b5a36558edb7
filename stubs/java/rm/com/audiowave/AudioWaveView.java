// Stand-in for audiowave's AudioWaveView: draws a recording's PCM data as bars of its loudness, the part before the
// progress (a percentage) in full colour.
package rm.com.audiowave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AudioWaveView extends View {
    private static final int BARS = 64;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] levels = new float[BARS];
    private float progress = 0;
    private int waveColor = Color.BLACK;

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 16-bit little-endian samples: each bar is the loudest sample of its part, as a fraction of full scale.
    public void setRawData(byte[] raw) {
        java.util.Arrays.fill(levels, 0);
        int samples = raw.length / 2;
        for (int i = 0; i < samples; i++) {
            int bar = (int) ((long) i * BARS / samples);
            float level = Math.abs((short) ((raw[2 * i] & 0xff) | (raw[2 * i + 1] << 8))) / 32768f;
            levels[bar] = Math.max(levels[bar], level);
        }
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setWaveColor(int waveColor) {
        this.waveColor = waveColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() / (float) BARS;
        float middle = getHeight() / 2f;
        for (int i = 0; i < BARS; i++) {
            paint.setColor(waveColor);
            paint.setAlpha(i * 100f / BARS < progress ? 255 : 128);
            float half = Math.max(1, levels[i] * middle);
            canvas.drawRect(i * width + 1, middle - half, (i + 1) * width - 1, middle + half, paint);
        }
    }
}
