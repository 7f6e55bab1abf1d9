package com.ralrivel.drmapi.android;

import java.io.IOException;

/**
 * A media source read in chunks, played through WVPlayback.play(WVChunkedRandomAccessFile).
 */
public interface WVChunkedRandomAccessFile
{
    int read(byte[] buffer) throws IOException;

    void seek(long position) throws IOException;

    long length() throws IOException;
}
