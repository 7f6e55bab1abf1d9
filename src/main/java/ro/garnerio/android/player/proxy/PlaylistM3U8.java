/*
 * Parses the text of an HLS playlist in one pass in the constructor and fills public fields that
 * callers read afterwards. A master playlist yields Variant entries (stream attributes plus the
 * following URI line), and a media playlist yields Segment entries with durations and sequence
 * numbers. The media sequence, target duration and end-of-list tags are recorded as well. Parse
 * errors never escape: they set isValid false and may leave the lists partly filled.
 */
package ro.garnerio.android.player.proxy;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;

public class PlaylistM3U8 {

    public static class Variant {
        public String attributes;
        public String file;
    }

    public static class Segment {
        public String file;
        public double duration;
        public int sequenceID;
    }

    public boolean isValid = true;
    public boolean isFinal;
    public boolean isVariant = false;
    /**
     * Stays 10 unless the playlist has #EXT-X-TARGETDURATION.
     */
    public int targetDuration = 10;
    public int mediaSequence = 0;

    public LinkedList<Variant> variants = new LinkedList<Variant>();
    public LinkedList<Segment> segments = new LinkedList<Segment>();

    public PlaylistM3U8(String startPlaylist) {
        try {
            BufferedReader reader = new BufferedReader(new StringReader(startPlaylist));
            String line;
            boolean gotM3U = false;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#EXTM3U"))
                    gotM3U = true;

                else if (line.startsWith("#EXT-X-STREAM-INF")) {
                    isVariant = true;
                    Variant v = new Variant();
                    v.attributes = line.substring("#EXT-X-STREAM-INF:".length());
                    // The URI is taken from the very next line, with no skipping of blank lines or
                    // tags.
                    v.file = reader.readLine();
                    if (v.file == null)
                        throw new IOException("Unexpected EOF reached.");

                    variants.add(v);
                    Log.i("M3U8", "added variant (file:" + v.file + " | attr:" + v.attributes + ")");
                }

                else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                    mediaSequence = Integer.parseInt(line.substring("#EXT-X-MEDIA-SEQUENCE:".length()));
                    Log.i("M3U8", "got media seq: " + mediaSequence);
                }

                else if (line.startsWith("#EXT-X-TARGETDURATION"))
                    targetDuration = Integer.parseInt(line.substring("#EXT-X-TARGETDURATION:".length()));

                else if (line.startsWith("#EXTINF")) {
                    Segment s = new Segment();
                    String value = line.substring("#EXTINF:".length());

                    int pos;
                    // "#EXTINF:9.009,title" gives 9.009; whatever follows the comma is ignored.
                    if ((pos = value.indexOf(',')) == -1)
                        s.duration = Double.parseDouble(value);
                    else
                        s.duration = Double.parseDouble(value.substring(0, pos));

                    s.file = reader.readLine();
                    // tags and blank lines before the segment's URI are passed over
                    while (s.file != null && (s.file.trim().length() == 0 || s.file.startsWith("#")))
                        s.file = reader.readLine();
                    if (s.file == null)
                        throw new IOException("Unexpected EOF reached.");

                    segments.add(s);
                    Log.i("M3U8", "added segment (file:" + s.file + " | dur:" + s.duration + ")");
                }

                else if (line.startsWith("#EXT-X-ENDLIST"))
                    isFinal = true;
            }

            // Numbers continue from the media sequence in list order: mediaSequence 120 with three
            // segments gives 120, 121 and 122.
            int y = 0;
            for (Segment s : segments)
                s.sequenceID = mediaSequence + (y++);

            // #EXTM3U may appear on any line, not only the first; a playlist with any stream-inf
            // tag must yield variants, otherwise it must yield segments.
            isValid = gotM3U && (isVariant && variants.size() > 0 || !isVariant && segments.size() > 0);
        }
        catch (Exception e) {
            // Also reached for malformed numbers and for a tag without its colon, where substring
            // runs past the end of the line.
            Log.e("M3U8", "Exception while parsing m3u8 file: " + e.getMessage());
            e.printStackTrace();
            isValid = false;
        }
    }

}
