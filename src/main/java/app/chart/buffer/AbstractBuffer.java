package app.chart.buffer;

/**
 * Base of the chart buffers: a float array filled from index 0 and rewound by reset(). The phases
 * scale what is fed (1 draws everything).
 */
public abstract class AbstractBuffer<T> {

    public final float[] buffer;

    protected int index = 0;

    protected float phaseX = 1f;

    protected float phaseY = 1f;

    public AbstractBuffer(int size) {
        buffer = new float[size];
    }

    public void reset() {
        index = 0;
    }
}
