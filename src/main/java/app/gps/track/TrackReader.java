/*
 * read() returns a raw list of track points, or null if none.
 */
package app.gps.track;

import java.util.ArrayList;

public abstract class TrackReader {
    public abstract ArrayList read();
}
