/*
 * Encodes and decodes frames that start with a two-byte header, which picks the codec for the
 * frame body. Reading takes the header from the stream, finds the entry registered for those bytes
 * and lets that entry's codec read the rest. Writing finds the entry by the frame object's exact
 * class, builds header plus body in a memory buffer, then writes that buffer to the stream in one
 * call and flushes. Two tables, filled once in the constructor, map headers and classes to the
 * same entries. If two entries share a header or a class, the later one replaces the earlier.
 */
package com.braberix.headstart.heft.frames;

import com.braberix.util.ArrayTools;
import com.braberix.util.IOTools;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * FrameCodec.
 *
 */

public class FrameCodec implements DataCodec {
    // Each header is DLE (16) followed by a control character
    private static final FrameEntry[] DEFAULT_ENTRIES =
            {
                    new FrameEntry( new byte[] { 16, 2 }, DataFrame.TYPE, new DataFrame.Codec( new DataFrameContext() ) ), // DLE STX
                    new FrameEntry( new byte[] { 16, 6 }, AckFrame.TYPE, new AckFrame.Codec()        ), // DLE ACK
                    new FrameEntry( new byte[] { 16, 21 }, NakFrame.TYPE, new NakFrame.Codec()       ), // DLE NAK
                    new FrameEntry( new byte[] { 16, 4 }, EotFrame.TYPE, new EotFrame.Codec()        )  // DLE EOT
            };

    /**
     * FrameHeader works as a key here because its equals and hashCode compare byte contents, not
     * array identity.
     */
    private final Hashtable headerToEntry = new Hashtable();
    /**
     * Keyed by exact class, so an instance of a subclass of a registered type is not found.
     */
    private final Hashtable classToEntry = new Hashtable();

    public FrameCodec( FrameEntry[] entries ) {
        register( entries );
    }

    public FrameCodec() {
        this( DEFAULT_ENTRIES );
    }

    public Object read( InputStream stream ) throws IOException {
        // The header is consumed first, so the body codec starts reading just after the two header
        // bytes.
        FrameHeader header = HeaderCodec.readHeader( stream );
        FrameEntry entry = entryFor( header );
        return entry.codec.read( stream );
    }

    /**
     * The whole frame is built in a temporary buffer and written in one call, so a body codec that
     * throws leaves nothing on the stream. Synchronization keeps concurrent writes through this
     * codec from interleaving.
     */
    public synchronized void write( Object frame, OutputStream stream ) throws IOException {
        FrameEntry entry = entryFor( frame );
        ByteArrayOutputStream tmp = new ByteArrayOutputStream();
        HeaderCodec.writeHeader( entry.header, tmp );
        entry.codec.write( frame, tmp );
        stream.write( tmp.getBuffer(), 0, tmp.size() );
        stream.flush();
    }

    private void register( FrameEntry[] entries ) {
        for ( int i=0 ; i<entries.length ; i++ ) {
            FrameEntry entry = entries[ i ];
            // Each entry goes into both tables, so reading and writing use the same header and
            // codec for a type.
            headerToEntry.put( entry.header, entry );
            classToEntry.put( entry.type, entry );
        }
    }

    private FrameEntry entryFor( FrameHeader header ) throws IOException {
        FrameEntry entry = (FrameEntry) headerToEntry.get( header );
        // The message shows the header bytes that were read, which helps when the stream is out of
        // step.
        if ( entry == null ) throw new IOException( "Unsupported frame header: " + ArrayTools.toString( header.bytes ) );
        return entry;
    }

    private FrameEntry entryFor( Object frame ) throws IOException {
        // getClass() is called directly, so a null frame throws NullPointerException here instead
        // of IOException.
        FrameEntry entry = (FrameEntry) classToEntry.get( frame.getClass() );
        if ( entry == null ) throw new IOException( "Unsupported frame: " + frame );
        return entry;
    }

    // Frame entry

    public static class FrameEntry {

        public final FrameHeader header;
        public final Class type;
        public final DataCodec codec;


        public FrameEntry( FrameHeader header, Class type, DataCodec codec ) {
            this.header = header;
            this.type = type;
            this.codec = codec;
        }

        public FrameEntry( byte[] bytes, Class type, DataCodec codec ) {
            this( new FrameHeader( bytes ), type, codec );
        }
    }

    // Frame header

    public static class FrameHeader {

        public final byte[] bytes;

        /**
         * The array is kept as passed, not copied, so changing it after construction would change
         * this header's hash key.
         */
        private FrameHeader( byte[] bytes ) {
            this.bytes = bytes;
        }

        public boolean equals( Object o ) {
            if ( this == o ) return true;
            if ( o == null || getClass() != o.getClass() ) return false;

            FrameHeader that = (FrameHeader) o;

            // Content equality lets a freshly read header, e.g. bytes 16 and 6, find the entry
            // registered with its own separate {16, 6} array.
            return ArrayTools.equals( bytes, that.bytes );
        }

        public int hashCode() {
            return ArrayTools.hashCode( bytes );
        }
    }

    // Codec

    public static class HeaderCodec implements DataCodec {

        /**
         * Matches the default entries: DLE plus one control byte.
         */
        public static final int HEADER_SIZE = 2;

        public static FrameHeader readHeader( InputStream stream ) throws IOException {
            byte[] temp = new byte[ HEADER_SIZE ];
            byte[] bytes = IOTools.read( temp, stream );
            return new FrameHeader( bytes );
        }

        public static void writeHeader( FrameHeader header, OutputStream stream ) throws IOException {
            stream.write( header.bytes );
        }

        /**
         * These instance methods let HeaderCodec be used wherever a DataCodec is expected; they
         * delegate to the static helpers.
         */
        public Object read( InputStream stream ) throws IOException {
            return readHeader( stream );
        }

        public void write( Object o, OutputStream stream ) throws IOException {
            writeHeader( (FrameHeader) o, stream );
        }
    }
}
