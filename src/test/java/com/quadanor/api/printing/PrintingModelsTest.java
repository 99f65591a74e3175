/*
 * Checks the printing models and the JSON socket codec without a printer. Parcel round trips must
 * restore printer and Wi-Fi scan data, and blank models must return fixed fallback values. The
 * decoder must turn a byte stream, split at any point, into whole replies, and the encoder must
 * write a bare UTF-8 JSON body.
 */
package com.quadanor.api.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.google.gson.Gson;
import com.quadanor.api.printing.codec.JSONCodecFactory;
import com.quadanor.api.printing.model.DeviceRegPrinter;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterResponse;
import com.quadanor.api.printing.model.PrinterStatusResult;
import com.quadanor.api.printing.model.ScanSsidsResponse;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PrintingModelsTest {

    @Test
    public void printersSurviveParcelsAndMissingFields() {
        Map<String, String> device = new HashMap<>();
        device.put("type", "mini_8");
        device.put("name", "Desk Printer");
        // setDataPosition(0) rewinds after writing, because CREATOR reads from the current
        // position.
        Parcel parcel = Parcel.obtain();
        new DeviceRegPrinter(device).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        DeviceRegPrinter restored = DeviceRegPrinter.CREATOR.createFromParcel(parcel);
        assertEquals("Desk Printer", restored.getName());
        // convertToPrinter carries the device-registration type across unchanged.
        assertEquals("mini_8", restored.convertToPrinter().getDevRegType());

        // The scan JSON's name field is read back as the SSID after a parcel round trip.
        ScanSsidsResponse scan = new Gson().fromJson("{\"result\":[{\"name\":\"Home\",\"strength\":3}]}", ScanSsidsResponse.class);
        parcel = Parcel.obtain();
        scan.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("Home", ((ScanSsidsResponse) ScanSsidsResponse.CREATOR.createFromParcel(parcel)).getScanResults().get(0).getSsid());

        // A blank Printer gives id 0 and the text invalid for both type getters, so these getters
        // return a value even with nothing set.
        Printer printer = new Printer();
        assertEquals(0, printer.getMachineRenvetiaId());
        assertEquals("invalid", printer.getDevRegType());
        assertEquals("invalid", printer.getMachineType());
        printer.setApiVersion("1.25");
        // The version string 1.25 parses to the float 1.25.
        assertEquals(1.25f, printer.getApiVersionFloat(), 0.0001f);
        assertNull(new PrinterResponse.Process().getStep());
    }

    @Test
    public void decoderFramesEachReplyWhateverTheReads() throws Exception {
        ProtocolDecoder decoder = new JSONCodecFactory<>(PrinterStatusResult.class).getDecoder(null);
        ProtocolCodecSession session = new ProtocolCodecSession();
        // A stream transport, whose reads may split or join replies.
        session.setTransportMetadata(new DefaultTransportMetadata("test", "stream", false, true,
                SocketAddress.class, IoSessionConfig.class, Object.class));
        String first = "{\"result\":{\"machine_name\":\"Left {1}\"}}";
        String both = first + "{\"result\":{\"machine_name\":\"Right\"}}";
        byte[] bytes = both.getBytes(StandardCharsets.UTF_8);
        // The first 20 bytes end inside the key machine_name, so no object is complete and nothing
        // is emitted.
        decoder.decode(session, IoBuffer.wrap(bytes, 0, 20), session.getDecoderOutput());
        assertEquals(0, session.getDecoderOutputQueue().size());
        // The rest finishes the first reply and holds all of the second, giving two objects. The
        // braces inside "Left {1}" sit in a string and must not end the first object.
        decoder.decode(session, IoBuffer.wrap(bytes, 20, bytes.length - 20), session.getDecoderOutput());
        assertEquals(2, session.getDecoderOutputQueue().size());
        assertEquals("Left {1}", ((PrinterStatusResult) session.getDecoderOutputQueue().poll()).result.getMachineName());
        assertEquals("Right", ((PrinterStatusResult) session.getDecoderOutputQueue().poll()).result.getMachineName());

        new JSONCodecFactory<>(PrinterStatusResult.class).getEncoder(null)
                .encode(session, Collections.singletonMap("machine_name", "Überdruck"), session.getEncoderOutput());
        // 29 is the UTF-8 length of {"machine_name":"Überdruck"}: 28 characters, with Ü taking two
        // bytes, so the encoder adds nothing around the JSON.
        assertEquals(29, ((IoBuffer) session.getEncoderOutputQueue().poll()).remaining());
    }
}
