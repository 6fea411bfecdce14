/*
 * Converts between binary data and Base64 text, either all at once (`decode` and `encode` on whole
 * strings and arrays) or as streams through the nested `InputStream` and `OutputStream` filters.
 * Every path shares the 65-entry digit alphabet and the reverse lookup table built in the static
 * block. Each decoder runs the same state machine over non-whitespace characters: it packs 6 bits
 * per digit into an int and emits a byte each time 8 bits are available. Each encoder packs up to
 * 3 bytes into 24 bits and writes 4 digits, using the alphabet's last entry as padding.
 */
package com.obdelio.util;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Base64 decoding and encoding.
 */
public final class Base64
{
    private Base64()
    {
    }

    /**
     * Indexes 0 to 63 are the Base64 digits; index 64 is the '=' pad that the encoders select when
     * a group lacks its second or third byte.
     */
    private static final String digits =
	"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

    private static final char[] toDigit = digits.toCharArray();

    /**
     * Same alphabet as ASCII bytes, used by `OutputStream`, which writes bytes rather than chars.
     */
    private static byte[] toDigit2;
    /**
     * Maps a character code 0 to 255 to its 6-bit value, or to -1 when the character is not a
     * digit.
     */
    private static byte[] fromDigit;

    /**
     * Decoder states, each naming what the next non-whitespace character may be; `END` means
     * padding or the size limit was reached and nothing more may follow.
     */
    private static final int DIGIT1        = 0;
    private static final int DIGIT2        = 1;
    private static final int DIGIT3_OR_EQUAL = 2;
    private static final int EQUAL         = 3;
    private static final int DIGIT4_OR_EQUAL = 4;
    private static final int END           = 5;

    static {
        try {
            toDigit2 = digits.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

	// Every entry starts at -1, so '=' and all other non-digits stay invalid wherever a real digit
	// is required.
	fromDigit = new byte[256];

	int i;

	for (i = 0; i < 256; i++) {
	    fromDigit[i] = -1;
	}

	for (i = 'A'; i <= 'Z'; i++) {
	    fromDigit[i] = (byte) (i - 'A');
	}

	for (i = 'a'; i <= 'z'; i++) {
	    fromDigit[i] = (byte) (26 + i - 'a');
	}

	for (i = '0'; i <= '9'; i++) {
	    fromDigit[i] = (byte) (52 + i - '0');
	}

        fromDigit['+'] = 62;
        fromDigit['/'] = 63;
    }

    public static byte[] decode(String s)
    {
        return decode(s, Integer.MAX_VALUE);
    }

    // Decoding stops as soon as maxSize bytes have been produced.
    public static byte[] decode(String s, int maxSize)
    {
	int sLen = s.length();
	// Worst-case output size: each full group of 4 characters yields 3 bytes and a trailing
	// partial group yields at most 2, e.g. 10 characters give 3*2+2 = 8.
	byte[] bytes = new byte[3*(sLen/4) + 2];
	int nbytes    = 0;
	int state     = DIGIT1;
	int data      = 0;
        int dataBits  = 0;

	for (int i = 0; i < sLen; ++i) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }

	    byte d = 0;

	    switch (state) {
	    case DIGIT1:
		// The `c > 0xFF` test keeps chars beyond the 256-entry table from indexing past its end;
		// either failure makes the whole result null.
		if (c > 0xFF || (d = fromDigit[c]) < 0) {
		    return null;
		}

		state = DIGIT2;
		break;
	    case DIGIT2:
		if (c > 0xFF || (d = fromDigit[c]) < 0) {
		    return null;
		}

		state = DIGIT3_OR_EQUAL;
		break;
	    case DIGIT3_OR_EQUAL:
		// A '=' in third position means the group held one byte, so exactly one more '=' is
		// required (state `EQUAL`); a '=' in fourth position means two bytes and ends the input.
		if (c == '=') {
		    state = EQUAL;
		    continue;
		}

		if (c > 0xFF || (d = fromDigit[c]) < 0) {
		    return null;
		}

		state = DIGIT4_OR_EQUAL;
		break;
	    case EQUAL:
		if (c != '=') {
		    return null;
                }

                state = END;
                continue;
	    case DIGIT4_OR_EQUAL:
		if (c == '=') {
		    state = END;
		    continue;
		}

		if (c > 0xFF || (d = fromDigit[c]) < 0) {
		    return null;
		}

		state = DIGIT1;
		break;
	    case END:
		return null;
	    default:
                throw new RuntimeException("unknown state " + state);
	    }

            // Older bits shift out of the int harmlessly because only the low 8 bits above
            // `dataBits` are read. Per group the count goes 6, then 12 (emit, leaving 4), then 10
            // (emit, leaving 2), then 8 (emit, leaving 0).
            data = (data<<6 | d);
            dataBits += 6;

	    if (dataBits >= 8) {
                dataBits -= 8;
		bytes[nbytes++] = (byte) (data>>dataBits & 0xFF);

                // This `break` leaves the for loop, not the switch. With `maxSize` 2 and 8 input
                // characters, decoding stops at the third character with `state` `END`, so the
                // final check accepts it.
                if (nbytes >= maxSize) {
                    // Forget what comes next. If 'maxSize' is less than the
                    // whole decoded length, the very next char. could/would be
                    // an invalid one or an '=' to trim the padding.

                    state = END;
                    break;
                }
	    }
        }

	// Only a completed group (`DIGIT1`) or a padded or truncated end (`END`) is accepted; input
	// such as 2 or 3 digits with no '=' returns null.
	switch (state) {
	case DIGIT1:
	case END:
	    break;
	default:
	    // The whole string hasn't been converted.
	    return null;
	}

	// Copies into an exact-size array whenever padding, whitespace or `maxSize` left the buffer
	// partly unused.
	if (nbytes != bytes.length) {
	    byte[] newBytes = new byte[nbytes];
	    System.arraycopy(bytes, 0, newBytes, 0, nbytes);
	    bytes = newBytes;
	}

	return bytes;
    }

    public static String encode(byte[] bytes)
    {
	return encode(bytes, 76);
    }

    // lineLength<=0 --> no line length limit.
    public static String encode(byte[] bytes, int lineLength)
    {
	int bLen = bytes.length;
	// Four characters per started group of 3 bytes, plus one '\n' per started line: 4 bytes give 8
	// characters, and with line length 76 the total is 9.
	int sLen = (bLen + 2)/3 * 4;
	if (lineLength > 0) {
	    sLen += (sLen + lineLength - 1)/lineLength;
	}

	char[] s = new char[sLen];

	int i      = 0;
	int nchars = 0;

	for (int j = 0; j < bLen; j += 3) {
	    boolean byte2Present = (j + 1 < bLen);
	    boolean byte3Present = (j + 2 < bLen);

	    // Builds a 24-bit group, with missing second or third bytes left as zero bits.
	    int data = (bytes[j] & 0xFF)<<8;
	    if (byte2Present) {
		data |= (bytes[j + 1] & 0xFF);
	    }
	    data <<= 8;
	    if (byte3Present) {
		data |= (bytes[j + 2] & 0xFF);
	    }

	    // A missing byte turns its position into the pad, so 1 byte gives 2 digits plus "==" and 2
	    // bytes give 3 digits plus "=".
	    s[i + 3] = toDigit[byte3Present? (data & 0x3F) : 64];
	    data >>>= 6;
	    s[i + 2] = toDigit[byte2Present? (data & 0x3F) : 64];
	    data >>>= 6;
	    s[i + 1] = toDigit[data & 0x3F];
	    data >>>= 6;
	    s[i]     = toDigit[data & 0x3F];
	    i += 4;

	    nchars += 4;
	    // A line break is inserted only when the count equals `lineLength` exactly; with 76 this
	    // happens after every 19 groups.
	    if (lineLength > 0 && nchars == lineLength) {
		s[i++] = '\n'; // "\r\n" would be more conventional!
		nchars = 0;
	    }
        }

	// Ends a partly filled last line with '\n' as well; empty input gets no newline.
	if (lineLength > 0 && nchars > 0) {
	    s[i++] = '\n'; // "\r\n" would be more conventional!
	}

	return new String(s, 0, i);
    }

    // ---------------------------------------------------------------------

    public static final class InputStream extends FilterInputStream
    {
	private byte[] decoded;
        private int decodedPos;
        private int decodedSize;

	public InputStream(java.io.InputStream decoded)
	{
            this(decoded, 4096);
	}

        public InputStream(java.io.InputStream decoded, int ioBufferSize)
        {
            super(decoded);

            // The decoded buffer length is always a multiple of 3 (4096 gives 3072, and sizes
            // below 4 fall back to 3072). So a refill that fills the buffer stops exactly at a
            // group boundary, with the state back at `DIGIT1` and no bits pending.
            int decodedBufferSize = 3 * (ioBufferSize/4);
            if (decodedBufferSize <= 0) {
                decodedBufferSize = 3072;
            }

            this.decoded = new byte[decodedBufferSize];
            this.decodedPos = 0;
            this.decodedSize = 0;
        }

	public int read()
	    throws IOException
	{
	    // Refills only once every buffered byte has been consumed; if a refill produces nothing,
	    // the underlying stream has ended.
	    if (decodedPos == decodedSize) {
                decode();
	    }

            if (decodedSize == 0) {
                // End of decoded data.
                return -1;
            }

            return decoded[decodedPos++] & 0xFF;
	}

        private void decode()
            throws IOException
        {
	    // The state machine restarts on every refill. This works because the previous call
	    // returned only at a group boundary, as the buffer-length rule in the constructor ensures.
	    decodedPos = 0;
	    decodedSize = 0;

            boolean endReached = false;

	    int state    = DIGIT1;
	    int data     = 0;
	    int dataBits = 0;

            while (true) {
                int c0 = in.read();
                if (c0 < 0) {
                    endReached = true;
                    break;
                }
                // Each input byte is taken as an ISO-8859-1 character.
                char c = (char) (c0 & 0xFF);
                if (Character.isWhitespace(c)) {
                    continue;
                }

                byte d = 0;

	        switch (state) {
	        case DIGIT1:
		    if (c > 0xFF || (d = fromDigit[c]) < 0) {
                        throw new IOException("invalid base 64 data");
		    }

		    state = DIGIT2;
		    break;
	        case DIGIT2:
		    if (c > 0xFF || (d = fromDigit[c]) < 0) {
                        throw new IOException("invalid base 64 data");
		    }

		    state = DIGIT3_OR_EQUAL;
		    break;
	        case DIGIT3_OR_EQUAL:
		    if (c == '=') {
		        state = EQUAL;
		        continue;
		    }

		    if (c > 0xFF || (d = fromDigit[c]) < 0) {
                        throw new IOException("invalid base 64 data");
		    }

		    state = DIGIT4_OR_EQUAL;
		    break;
	        case EQUAL:
		    if (c != '=') {
                        throw new IOException("invalid base 64 data");
                    }

                    state = END;
                    continue;
	        case DIGIT4_OR_EQUAL:
		    if (c == '=') {
		        state = END;
		        continue;
		    }

		    if (c > 0xFF || (d = fromDigit[c]) < 0) {
                        throw new IOException("invalid base 64 data");
		    }

		    state = DIGIT1;
		    break;
	        case END:
                    throw new IOException("invalid base 64 data");
	        default:
                    throw new RuntimeException("unknown state " + state);
	        }

                data = (data<<6 | d);
                dataBits += 6;
	        if (dataBits >= 8) {
                    dataBits -= 8;
		    decoded[decodedSize++] = (byte) (data>>dataBits & 0xFF);
                    if (decodedSize == decoded.length) {
                        // Refill later. See read() above.
                        return;
                    }
	        }
            }

            // Truncation is only judged at end of stream; a return on a full buffer needs no
            // check.
            if (endReached) {
	        switch (state) {
	        case DIGIT1:
	        case END:
	            break;
	        default:
		    // The whole string hasn't been converted.
                    throw new IOException("truncated base 64 data (state=" +
                        state + ")");
		}
            }
        }

        // ---------------------------------------------------------------------

	public int read(byte[] buffer)
	    throws IOException
	{
	    return read(buffer, 0, buffer.length);
	}

	/**
	 * Copies byte by byte through `read()`, returning -1 only when not even one byte was
	 * available; `len` 0 returns 0.
	 */
	public int read(byte[] buffer, int off, int len)
	    throws IOException
	{
            int i;
            for (i = 0; i < len; ++i) {
                int b = read();
                if (b < 0) {
                    return (i > 0? i : -1);
                }

                buffer[off + i] = (byte) b;
            }

            return i;
	}

        // ---------------------------------------------------------------------

	public long skip(long len)
	    throws IOException
	{
            long i;
            for (i = 0; i < len; ++i) {
                int b = read();
                if (b < 0) {
                    return i;
                }
            }

            return i;
	}

	/**
	 * Counts only already decoded bytes, not data still waiting in the underlying stream.
	 */
	public int available()
	    throws IOException
	{
            int available = decodedSize - decodedPos;
            return available;
	}

        // ---------------------------------------------------------------------

	public void close()
	    throws IOException
	{
            in.close();
	}

        // ---------------------------------------------------------------------

	public void mark(int readLimit)
        {
	}

	public void reset()
	    throws IOException
	{
            throw new IOException("mark not supported");
	}

	public boolean markSupported()
	{
	    return false;
	}
    }

    // ---------------------------------------------------------------------

    public static final class OutputStream
        extends FilterOutputStream
    {
	private byte[] encoded;
        private int encodedSize;
        private int lineLength;

        /**
         * Holds up to one pending group of 3 input bytes; `byteCount` counts how many are filled.
         */
        private byte[] bytes = new byte[3];
        private int byteCount = 0;

	public OutputStream(java.io.OutputStream encoded)
	{
            this(encoded, 4096);
	}

        public OutputStream(java.io.OutputStream encoded, int bufferSize)
        {
            super(encoded);

            this.encoded = new byte[bufferSize];
            this.lineLength = 0;
            this.encodedSize = 0;
        }

        /**
         * A group is encoded only when a fourth byte arrives, so the last complete group stays
         * pending until `finish()`.
         */
        public void write(int b0)
            throws IOException
        {
            if (byteCount == 3) {
                encode();
            }

            bytes[byteCount++] = (byte) b0;
        }

	public void write(byte[] buffer)
	    throws IOException
	{
	    write(buffer, 0, buffer.length);
	}

	public void write(byte[] buffer, int off, int len)
	    throws IOException
	{
	    for (int i = 0; i < len; ++i) {
                if (byteCount == 3) {
                    encode();
                }

                bytes[byteCount++] = buffer[off + i];
            }
	}

        /**
         * Writes out only encoded characters; bytes still pending in `bytes` are not encoded here.
         */
        public void flush()
            throws IOException
        {
            if (encodedSize > 0) {
                out.write(encoded, 0, encodedSize);
                encodedSize = 0;
            }

            out.flush();
        }

        /**
         * Encodes the pending partial or full group with padding, then ends a partly filled line
         * with '\n' before flushing. After this call, further writes would start a new group.
         */
        public void finish()
            throws IOException
        {
            encode();

            if (lineLength > 0) {
                encoded[encodedSize++] = '\n';  // "\r\n" would be more conventional!
            }

            flush();
        }

        public void close()
            throws IOException
        {
            finish();
            out.close();
        }

        private void encode()
            throws IOException
        {
            if (byteCount <= 0) {
                return;
            }

            // Each call appends at most 5 bytes (4 digits and a '\n'), so the buffer is emptied
            // first when fewer than 6 slots remain.
            if (encodedSize + 5 >= encoded.length) {
                out.write(encoded, 0, encodedSize);
                encodedSize = 0;
            }

	    boolean byte2Present = (byteCount > 1);
	    boolean byte3Present = (byteCount > 2);

	    int data = (bytes[0] & 0xFF)<<8;
	    if (byte2Present) {
		data |= (bytes[1] & 0xFF);
	    }
	    data <<= 8;
	    if (byte3Present) {
		data |= (bytes[2] & 0xFF);
	    }

	    encoded[encodedSize + 3] = toDigit2[byte3Present? (data & 0x3F) : 64];
	    data >>>= 6;
	    encoded[encodedSize + 2] = toDigit2[byte2Present? (data & 0x3F) : 64];
	    data >>>= 6;
	    encoded[encodedSize + 1] = toDigit2[data & 0x3F];
	    data >>>= 6;
	    encoded[encodedSize]     = toDigit2[data & 0x3F];
	    encodedSize += 4;
	    // Here `lineLength` tracks the position in the current line, and a line break is fixed at
	    // every 76 characters, that is, every 19 groups.
	    lineLength += 4;
	    if (lineLength == 76) {
		encoded[encodedSize++] = '\n'; // "\r\n" would be more conventional!
		lineLength = 0;
	    }

            byteCount = 0;
        }
    }
}
