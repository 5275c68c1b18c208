/*
 * Reads the fixed-layout tag at the end of a file. read checks the file's size and the marker,
 * then hands the 128 bytes to the private constructor, which slices fixed offsets into trimmed
 * strings.
 */
package com.IxsaVan.music;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Artist, album and year from a file's ID3v1 tag: the last 128 bytes, "TAG", then title (30),
 * artist (30), album (30) and year (4).
 */
public class SongInfo {
    public final String artist;
    public final String album;
    public final String year;

    private SongInfo(byte[] tag) {
        // The 3 marker bytes plus the 30-byte title put artist at 33, album at 63 and year at 93.
        // The title itself is never read.
        artist = field(tag, 33, 30);
        album = field(tag, 63, 30);
        year = field(tag, 93, 4);
    }

    private static String field(byte[] tag, int offset, int length) {
        // ISO-8859-1 maps every byte to one char, so no slice fails to decode. NUL padding becomes
        // spaces that trim removes, so an all-NUL field gives an empty string.
        return new String(tag, offset, length, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
    }

    /**
     * Null when the file has no tag.
     */
    static SongInfo read(String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            byte[] tag = new byte[128];
            // A file shorter than 128 bytes cannot hold a tag. Seeking to its negative offset
            // would also throw.
            if (file.length() < tag.length) {
                return null;
            }
            file.seek(file.length() - tag.length);
            file.readFully(tag);
            return tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G' ? new SongInfo(tag) : null;
        } finally {
            // Closing in finally releases the file on the early null returns and on read errors as
            // well.
            file.close();
        }
    }
}
