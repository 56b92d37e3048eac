/*
 * Encodes and decodes messages that start with a four-character ASCII code, which picks the codec
 * for the body. Reading takes four bytes, turns them into the code string, finds the entry and
 * hands the stream to that entry's codec. Writing finds the entry by the object's exact class,
 * writes the code's ASCII bytes and then the body straight to the target stream, and flushes. Two
 * tables, filled once in the constructor, map codes and classes to entries. Several codes share
 * one message class, so reading and writing do not always pair up one to one.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.IOTools;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * MessageCodec.
 *
 */

public class MessageCodec implements DataCodec {
    /**
     * Seven codes map to TransactionResponse.TYPE. register puts entries into classToEntry in
     * array order, so the last one, F061 with TransactionResponse.Codec, is the one used when
     * writing a TransactionResponse. Reading accepts each of the seven codes through its own
     * entry.
     */
    private static final MessageEntry[] ENTRIES =
            {
                    new MessageEntry( "I000", HandshakeRequest.TYPE, new HandshakeRequest.Codec()  ),
                    new MessageEntry( "I001", HandshakeResponse.TYPE, new HandshakeResponse.Codec() ),
                    new MessageEntry( "I010", I010Message.TYPE, new I010Message.Codec() ),
                    new MessageEntry( "I011", I011Message.TYPE, new I011Message.VariantCodec() ),

                    new MessageEntry( "F000", SaleRequest.TYPE, new SaleRequest.Codec()  ),
                    new MessageEntry( "F001", TransactionResponse.TYPE, new TransactionResponse.VariantCodec() ),
                    new MessageEntry( "F010", RefundRequest.TYPE, new RefundRequest.Codec()  ),
                    new MessageEntry( "F011", TransactionResponse.TYPE, new TransactionResponse.VariantCodec() ),
                    new MessageEntry( "F020", SaleVoidRequest.TYPE, new SaleVoidRequest.Codec()  ),
                    new MessageEntry( "F021", TransactionResponse.TYPE, new TransactionResponse.VariantCodec() ),
                    new MessageEntry( "F030", RefundVoidRequest.TYPE, new RefundVoidRequest.Codec()  ),
                    new MessageEntry( "F031", TransactionResponse.TYPE, new TransactionResponse.VariantCodec() ),
                    new MessageEntry( "F040", StartDayRequest.TYPE, new StartDayRequest.Codec() ),
                    new MessageEntry( "F041", TransactionResponse.TYPE, new TransactionResponse.Codec() ),
                    new MessageEntry( "F050", EndDayRequest.TYPE, new EndDayRequest.Codec() ),
                    new MessageEntry( "F051", TransactionResponse.TYPE, new TransactionResponse.Codec() ),
                    new MessageEntry( "F060", InitializeRequest.TYPE, new InitializeRequest.Codec() ),
                    new MessageEntry( "F061", TransactionResponse.TYPE, new TransactionResponse.Codec() ),

                    new MessageEntry( "H000", H000Message.TYPE, new H000Message.Codec() ),
                    new MessageEntry( "H001", H001Message.TYPE, new H001Message.Codec() ),
                    new MessageEntry( "H010", H010Message.TYPE, new H010Message.Codec() ),
                    new MessageEntry( "H011", H011Message.TYPE, new H011Message.Codec() ),
                    new MessageEntry( "H020", H020Message.TYPE, new H020Message.VariantCodec() ),
                    new MessageEntry( "H021", H021Message.TYPE, new H021Message.Codec() ),
                    new MessageEntry( "H030", H030Message.TYPE, new H030Message.Codec() ),
                    new MessageEntry( "H031", H031Message.TYPE, new H031Message.Codec() ),

                    new MessageEntry( "R001", R001Message.TYPE, new R001Message.VariantCodec() ),
                    new MessageEntry( "R010", R010Message.TYPE, new R010Message.Codec() ),
                    new MessageEntry( "R011", R011Message.TYPE, new R011Message.Codec() ),
                    new MessageEntry( "R020", R020Message.TYPE, new R020Message.Codec() ),
                    new MessageEntry( "R021", R021Message.TYPE, new R021Message.VariantCodec() ),

                    new MessageEntry( "D000", D000Message.TYPE, new D000Message.Codec() ),
                    new MessageEntry( "D001", D001Message.TYPE, new D001Message.Codec() ),
                    new MessageEntry( "D010", D010Message.TYPE, new D010Message.Codec() ),
                    new MessageEntry( "D011", D011Message.TYPE, new D011Message.Codec() ),
                    new MessageEntry( "D020", D020Message.TYPE, new D020Message.Codec() ),
                    new MessageEntry( "D021", D021Message.TYPE, new D021Message.Codec() ),
                    new MessageEntry( "D030", D030Message.TYPE, new D030Message.Codec() ),
                    new MessageEntry( "D031", D031Message.TYPE, new D031Message.Codec() ),

                    new MessageEntry( "L000", SetLogLevelRequest.TYPE, new SetLogLevelRequest.Codec() ),
                    new MessageEntry( "L001", SetLogLevelResponse.TYPE, new SetLogLevelResponse.Codec() ),
                    new MessageEntry( "L010", EnableDeviceLogRequest.TYPE, new EnableDeviceLogRequest.Codec() ),
                    new MessageEntry( "L011", EnableDeviceLogResponse.TYPE, new EnableDeviceLogResponse.Codec() ),
                    new MessageEntry( "L020", GetDeviceLogRequest.TYPE, new GetDeviceLogRequest.Codec() ),
                    new MessageEntry( "L021", DeviceLogResponse.TYPE, new DeviceLogResponse.Codec() ),

                    new MessageEntry( "C000", XmlCommandRequest.TYPE, new XmlCommandRequest.Codec() ),
                    new MessageEntry( "C001", XmlCommandResponse.TYPE, new XmlCommandResponse.Codec() )
            };

    /**
     * Each code is encoded one byte per character, so only ASCII codes round-trip.
     */
    private static final String CHARSET_NAME = "US-ASCII";
    /**
     * Number of bytes read as the code. writeHeader writes whatever length the code has, so every
     * registered code must be exactly four characters or the reader will lose its place in the
     * stream.
     */
    private static final int HEADER_LENGTH = 4;

    /**
     * Keyed by code string. A later entry with the same code replaces an earlier one.
     */
    private final Hashtable codeToEntry = new Hashtable();
    /**
     * Keyed by exact class. Shared classes keep only the entry registered last.
     */
    private final Hashtable classToEntry = new Hashtable();

    public MessageCodec( MessageEntry[] entries ) {
        register( entries );
    }

    public MessageCodec() {
        this( ENTRIES );
    }

    public Object read( InputStream stream ) throws IOException {
        String messageCode = readHeader( stream );
        MessageEntry entry = getEntry( messageCode );
        // The body codec starts reading just after the four code bytes.
        return entry.codec.read( stream );
    }

    /**
     * There is no intermediate buffer. If the body codec throws, the code bytes have already gone
     * to the stream.
     */
    public void write( Object object, OutputStream stream ) throws IOException {
        MessageEntry entry = entryFor( object );
        writeHeader( entry.code, stream );
        entry.codec.write( object, stream );
        stream.flush();
    }

    private void register( MessageEntry[] entries ) {
        for ( int i=0 ; i<entries.length ; i++ ) {
            MessageEntry entry = entries[ i ];
            codeToEntry.put( entry.code, entry );
            classToEntry.put( entry.messageClass, entry );
        }
    }

    /**
     * Public so callers can turn a code into its entry. An unknown code raises IOException instead
     * of returning null.
     */
    public MessageEntry getEntry( String code ) throws IOException {
        MessageEntry entry = (MessageEntry) codeToEntry.get( code );
        if ( entry == null ) throw new IOException( "Unsupported message code: " + code );
        return entry;
    }

    private MessageEntry entryFor( Object object ) throws IOException {
        // getClass() is called directly, so a null object throws NullPointerException instead of
        // IOException.
        MessageEntry entry = (MessageEntry) classToEntry.get( object.getClass() );
        if ( entry == null ) throw new IOException( "Unsupported message: " + object );
        return entry;
    }

    private String readHeader( InputStream stream ) throws IOException {
        byte[] bytes = IOTools.read( new byte[ HEADER_LENGTH ], stream );
        // For example, the bytes 'F','0','0','0' decode to "F000", which is then looked up in
        // codeToEntry.
        return new String( bytes, CHARSET_NAME );
    }

    private void writeHeader( String code, OutputStream stream ) throws IOException {
        // The code "H010" becomes four bytes, which readHeader decodes back to the same string.
        stream.write( code.getBytes( CHARSET_NAME ) );
    }

    // Message entry

    public static class MessageEntry {

        /**
         * Four-character code written before the body and used as the read-side key.
         */
        public final String code;
        public final Class messageClass;
        public final DataCodec codec;

        public MessageEntry( String code, Class messageClass, DataCodec codec ) {
            this.code = code;
            this.messageClass = messageClass;
            this.codec = codec;
        }
    }
}
