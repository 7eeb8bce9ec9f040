package app.gps.track;

import java.io.File;
import java.util.ArrayList;

/**
 * The same GPS atoms as Novatek96660Reader, kept in the stream between an audio chunk and the next
 * video chunk, with no index under moov.
 */
public class Novatek96650Reader extends Novatek96660Reader {

    public Novatek96650Reader(File file) {
        super(file);
    }

    @Override
    protected ArrayList readBlocks() {
        return boxParser.readChunks(0, 0, "freeGPS");
    }
}
