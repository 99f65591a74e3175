/*
 * Encodes outgoing objects as JSON text and decodes incoming byte streams into objects of one
 * fixed class, for use in an Apache MINA codec filter. The factory builds one encoder and one
 * decoder when it is constructed, and hands those same two to every session. The decoder gathers
 * bytes until a whole top-level JSON object has arrived, then gives Gson that slice. The encoder
 * serializes any object with Gson and writes it in the platform default charset, which is the
 * charset the decoder reads with.
 */
package com.quadanor.api.printing.codec;

import android.util.Log;

import com.google.gson.Gson;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class JSONCodecFactory <T> implements ProtocolCodecFactory {
    private static final String TAG = JSONCodecFactory.class.getSimpleName();

    private JSONDecoder<T> decoder;
    private ProtocolEncoder encoder;
    public JSONCodecFactory(Class<T> clazz) {
        encoder = new JSONEncoder();
        decoder = new JSONDecoder<T>(clazz);
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession ioSession) throws Exception {
        return this.encoder;
    }
    @Override
    public ProtocolDecoder getDecoder(IoSession ioSession) throws Exception {
        return decoder;
    }

    public static class JSONDecoder <T> extends CumulativeProtocolDecoder {
        private final Class<T> decoderType;

        protected JSONDecoder(final Class<T> decoderType) {
            this.decoderType = decoderType;
        }

        @Override
        protected boolean doDecode(IoSession ioSession,
                                   IoBuffer in, ProtocolDecoderOutput out) throws Exception {
            // Reads one JSON object, up to the brace that closes the first one, as a string in the
            // platform default charset; bytes after it stay for the next call. Until that brace
            // has arrived, it waits for more data.
            int end = -1;
            boolean inString = false;
            // Brace depth counts only outside strings, and a backslash inside a string skips the
            // next byte so an escaped quote doesn't end the string. For the bytes {"a":"}"}{"b,
            // the brace at index 6 is inside a string and is ignored. The brace at index 8 brings
            // depth to 0, so end becomes 9 and {"b is left for later.
            for (int i = in.position(), depth = 0; i < in.limit() && end < 0; i++) {
                byte b = in.get(i);
                if (inString) {
                    if (b == '\\') {
                        i++;
                    } else if (b == '"') {
                        inString = false;
                    }
                } else if (b == '"') {
                    inString = true;
                } else if (b == '{') {
                    depth++;
                } else if (b == '}' && --depth == 0) {
                    end = i + 1;
                }
            }
            // Returning false leaves the position unchanged, so the cumulative decoder keeps these
            // bytes and calls again once more bytes are appended.
            if (end < 0) {
                return false;
            }
            int limit = in.limit();
            // Narrowing the limit to end makes getString read just this object and move the
            // position past it. Restoring the old limit keeps the following bytes, and a true
            // return lets the cumulative decoder run again on them.
            in.limit(end);
            String json = in.getString(Charset.defaultCharset().newDecoder());
            in.limit(limit);
            Gson g = new Gson();

            T obj = g.fromJson(json, decoderType);
            if (obj != null) {
                out.write(obj);
                return true;
            }
            return false;
        }
    }

    public static class JSONEncoder implements  ProtocolEncoder {

        @Override
        public void encode(IoSession ioSession, Object o, ProtocolEncoderOutput
                protocolEncoderOutput) throws Exception {
            Log.d(TAG, "encode " + o);
            Gson g = new Gson();
            String json = g.toJson(o);
            Log.d(TAG, "json: " + json);
            // The starting size is a char count, which a multi-byte charset can exceed, so
            // auto-expand lets the buffer grow. Flip then sets the limit to the bytes actually
            // written, so only those are sent.
            IoBuffer out = IoBuffer.allocate(json.length(), false);
            out.setAutoExpand(true);
            out.putString(json, Charset.defaultCharset().newEncoder());
            out.flip();
            protocolEncoderOutput.write(out);
        }

        @Override
        public void dispose(IoSession ioSession) throws Exception {

        }
    }

}
