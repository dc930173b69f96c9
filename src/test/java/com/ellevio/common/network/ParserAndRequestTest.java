/*
 * Tests ParserInitInfo on raw JSON. Also tests how RequestNTCommon.process turns a response stream
 * and a network outcome into the CONNECTION state passed to its OnConnectionListener. The answer
 * helper feeds one stream to a RequestInitInfo with the given parser, drains the main looper so
 * the listener runs, and returns the states it saw as a list string.
 */
package com.ellevio.common.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ellevio.common.network.data.DataNTInitInfo;
import com.ellevio.common.network.parser.ParserInitInfo;
import com.ellevio.common.network.parser.ParserNTCommon;
import com.ellevio.common.network.request.OnConnectionListener;
import com.ellevio.common.network.request.RequestInitInfo;
import com.ellevio.common.network.request.RequestNTCommon;
import com.ellevio.man.data.AdData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParserAndRequestTest {

    @Test
    public void initInfoHostListSplitsOnCaretAndMissingInitInfoClearsTheData() throws Exception {
        ParserInitInfo parser = new ParserInitInfo();
        // The hostname field is split on the caret, so a.com^b.com gives two names.
        assertTrue(parser.stringToJsonParser("{\"init_info\":{\"conf_period\":\"5\",\"hostname\":\"a.com^b.com\"}}"));
        DataNTInitInfo data = (DataNTInitInfo) parser.getResult();
        assertArrayEquals(new String[]{"a.com", "b.com"}, data.getHostNames());

        assertTrue(parser.stringToJsonParser("{\"init_info\":{\"conf_period\":\"5\",\"hostname\":\"\"}}"));
        // An empty hostname gives an empty array, not one empty name.
        assertEquals(0, data.getHostNames().length);

        // Without init_info the parse fails and resets the same data object, so conf_period and
        // the JSON go back to empty strings.
        assertFalse(parser.stringToJsonParser("{\"other\":{}}"));
        assertEquals("", data.getConf_period());
        assertEquals("", data.getJson());
    }

    private static CharSequence answer(ParserNTCommon parser, InputStream is, RequestNTCommon.CONNECTION result) {
        Context context = RuntimeEnvironment.getApplication();
        // The URL, the empty Message and the empty AdData only satisfy the constructor; the
        // outcome depends on the stream, parser and result passed to process.
        RequestNTCommon request = new RequestInitInfo(context, "http://127.0.0.1/init_info.mezzo", new Message(), new AdData());
        request.setParser(parser);
        List<RequestNTCommon.CONNECTION> got = new ArrayList<>();
        request.setConnectionListener(new OnConnectionListener() {
            @Override
            public void onConnection(Context c, RequestNTCommon.CONNECTION isConnection, RequestNTCommon r, Message msg) {
                got.add(isConnection);
            }

            @Override
            public void onInternetNotSupport(Context c, RequestNTCommon r, Message msg) {
            }
        });
        request.process(context, is, new Handler(Looper.getMainLooper()), false, result);
        // The listener is called through the main-looper handler, so the looper must be drained
        // before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return got.toString();
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    public void processMapsEachResultToAConnectionState() {
        String ok = "{\"init_info\":{\"conf_period\":\"5\"}}";
        assertEquals("[NETWORK_SUCCESS]", answer(new ParserInitInfo(), stream(ok), RequestNTCommon.CONNECTION.NETWORK_SUCCESS));
        // A success whose JSON lacks init_info maps to NETWORK_DATA_NULL, while text that is not
        // JSON or a null stream maps to SERVER_FAIL.
        assertEquals("[NETWORK_DATA_NULL]", answer(new ParserInitInfo(), stream("{}"), RequestNTCommon.CONNECTION.NETWORK_SUCCESS));
        assertEquals("[SERVER_FAIL]", answer(new ParserInitInfo(), stream("not json"), RequestNTCommon.CONNECTION.NETWORK_SUCCESS));
        assertEquals("[SERVER_FAIL]", answer(new ParserInitInfo(), null, RequestNTCommon.CONNECTION.NETWORK_SUCCESS));
        // With no parser set, the request reports CODE_ERROR.
        assertEquals("[CODE_ERROR]", answer(null, stream(ok), RequestNTCommon.CONNECTION.NETWORK_SUCCESS));
        // A TIMEOUT result passes through as TIMEOUT, while NETWORK_FAIL is reported as
        // SERVER_FAIL.
        assertEquals("[TIMEOUT]", answer(new ParserInitInfo(), null, RequestNTCommon.CONNECTION.TIMEOUT));
        assertEquals("[SERVER_FAIL]", answer(new ParserInitInfo(), null, RequestNTCommon.CONNECTION.NETWORK_FAIL));
    }
}
