/*
 * Reads a track from a text file of NMEA sentences. read() looks only at the secondary file: if
 * one of its first three lines is a recognised GPS sentence, every $GPRMC line is collected and
 * fed to NmeaParser. Points reach this object through NmeaSentenceListener, which appends to the
 * shared points list and reads primaryFile and secondaryFile directly from here.
 */
package app.gps.track;

import app.gps.nmea.NmeaListener;
import app.gps.nmea.NmeaParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class NmeaFileReader extends TrackReader {

    /**
     * Filled by the listener during parsing and returned by read() as is, so a later read() on the
     * same reader clears and refills the list a caller holds.
     */
    ArrayList points = new ArrayList();
    /**
     * Created with this during field initialisation; the listener only stores the reference, and
     * the file fields it reads later are set by the constructor before any parsing.
     */
    NmeaListener listener = new NmeaSentenceListener(this);
    File primaryFile;
    File secondaryFile;
    
    public NmeaFileReader(File primary, File secondary) {
        primaryFile = primary;
        secondaryFile = secondary;
    }

    /**
     * The returned list is ignored by read(), which checks points itself.
     */
    private ArrayList parseSentences(ArrayList<String> sentences) {
        NmeaParser parser = new NmeaParser(listener);
        for (String sentence : sentences) {
            parser.parseSentence(sentence);
        }

        if (points.size() == 0) {
            return null;
        }

        return points;
    }

    private boolean hasGpsHeader(File file) {
        boolean exists = false;
        
        if (file.exists()) {
            FileInputStream fis = null;
            BufferedReader br = null;
            try {
                fis = new FileInputStream(file);
                br = new BufferedReader(new InputStreamReader(fis));

                String line;
                int n = 0;

                // readLine runs before n < 3 is checked, so a fourth line is read but only lines
                // one to three are tested.
                while ((line = br.readLine()) != null && n < 3) {
                    if (isGpsSentence(line)) {
                        exists = true;
                        break;
                    }
                    n++;
                }
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                try {
                    if (br != null)
                        br.close();
                    if (fis != null)
                        fis.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return exists;
    }
    
    /**
     * Matches exact prefixes including the comma, so a bare $GPRMC or a lowercase sentence does
     * not count; null gives false.
     */
    private boolean isGpsSentence(String line) {
        if (line != null) {
            return line.startsWith("$GPRMC,") ||
                    line.startsWith("$GPGSV,") ||
                    line.startsWith("$GPGGA,") ||
                    line.startsWith("$GPPWR,") ||
                    line.startsWith("$GPZDA,") ||
                    line.startsWith("$GPGSA,") ||
                    line.startsWith("$GPGST,") ||
                    line.startsWith("$GPVTG,") ||
                    
                    line.startsWith("$GNGGA,") ||
                    line.startsWith("$GNGST,") ||
                    line.startsWith("$GNGSA,") ||
                    line.startsWith("$GNVTG,") ||
                    line.startsWith("$GNGSV,") ||
                    
                    line.startsWith("$GLGSV,") ||

                    line.startsWith("$BDGSV,") ||
                    line.startsWith("$BDGSA,") ||

                    line.startsWith("$GPNTR,");

        }
        return false;
    }
    
    /**
     * Only $GPRMC lines are kept; the other sentence types count only for the header check. No
     * matches gives null, which read() tests.
     */
    private ArrayList readGprmcLines(File file) {
        ArrayList entries = new ArrayList<>();
        
        if (file.exists()) {
            FileInputStream fis = null;
            BufferedReader br = null;
            try {
                fis = new FileInputStream(file);
                br = new BufferedReader(new InputStreamReader(fis));

                String line;

                while ((line = br.readLine()) != null) {
                    if (line.startsWith("$GPRMC,")) {
                        entries.add(line);
                    }
                }
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                try {
                    if (br != null)
                        br.close();
                    if (fis != null)
                        fis.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        if (entries.size() == 0)
            return null;
        
        return entries;
    }
    
    @Override
    public ArrayList read() {
        ArrayList result = null;

        // ЕСЛИ SECONDARY ФАЙЛ СУЩЕСТВУЕТ, ЗНАЧИТ ИЗВЛЕКАЕМ ДАННЫЕ ИЗ SECONDARY ФАЙЛА
        if (secondaryFile != null && secondaryFile.exists()) {

            // ЕСЛИ SECONDARY ФАЙЛ ИМЕЕТ GPS ЗАГОЛОВОК
            if (hasGpsHeader(secondaryFile)) {
                // Clearing here drops points from an earlier read() before the new parse.
                points.clear();
                // ЧИТАЕМ SECONDARY ФАЙЛ В ПОИСКЕ GPRMC СТРОК
                ArrayList<String> allBlocks = readGprmcLines(secondaryFile);
                if (allBlocks != null) {
                    parseSentences(allBlocks);
                }
            }

            if (points.size() != 0) {
                result = points;
            }
        }

        // primaryFile plays no part in reading; it is only passed on to each point by the
        // listener.
        return result;
    }
}
