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

/**
 * Builds a MINA codec that sends objects as Gson JSON and decodes incoming JSON into the given
 * class. Every session gets the same encoder and decoder instances.
 */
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
            // Reads the accumulated bytes as one string in the platform default charset. The
            // string stops at a NUL byte or the buffer limit.
            String json = in.getString(Charset.defaultCharset().newDecoder());
            Gson g = new Gson();

            T obj = g.fromJson(json, decoderType);
            // Gson returns null for empty input. Returning false then tells the cumulative decoder
            // to wait for more data.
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
            IoBuffer out = IoBuffer.allocate(json.length(), false);
            out.putString(json, Charset.defaultCharset().newEncoder());
            // Flip so the written bytes are read from position zero.
            out.flip();
            protocolEncoderOutput.write(out);
        }

        @Override
        public void dispose(IoSession ioSession) throws Exception {

        }
    }

}
