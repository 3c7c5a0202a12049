/*
 * Checks ConfigSerializer without any network: deserialize and fromJson map JSON keys onto fields
 * by their JsonField names, build lists of mapped items, and convert numbers and numeric strings
 * to each field's type, while serialize writes the same names back. The last test runs an
 * AbstractAction so its String payload is parsed into the class given as the action's type
 * argument.
 */
package com.baidu.appx.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JSON mapper: keys by JsonField names, lists of mapped objects, number conversions. */
@RunWith(RobolectricTestRunner.class)
public class ConfigSerializerTest {

    @Test
    public void mapsJsonFieldNamesAndListsOfMappedObjects() throws Exception {
        // The second item's adv_id is the string "8" yet must become the int 8. The key "extra"
        // leaves the extra field at 0, so that field is not read from that key.
        AdListResponse r = (AdListResponse) ConfigSerializer.deserialize("{\"flag\":1,\"freq\":30,\"list\":["
                + "{\"type\":2,\"adv_id\":7,\"title\":\"T\",\"extra\":5},{\"adv_id\":\"8\",\"name\":\"N\"}]}",
                AdListResponse.class);
        assertEquals(1, r.flag);
        assertEquals(30, r.freq);
        assertEquals(2, r.list.size());
        AdItem first = r.list.get(0);
        assertEquals(7, first.advId);
        assertEquals("T", first.title);
        assertEquals(0, first.extra);
        assertEquals(8, r.list.get(1).advId);
        assertEquals("N", r.list.get(1).name);
    }

    @Test
    public void convertsNumbersToTheFieldTypes() throws Exception {
        // Conversions checked: the number 123 becomes the string "123", the string "5" becomes the
        // int 5, and a JSON null leaves an int at 0.
        AppDetail d = ConfigSerializer.fromJson(
                "{\"id\":123,\"size\":10,\"adv_award\":\"5\",\"version_code\":12,\"is_open\":null}", AppDetail.class);
        assertEquals("123", d.appId);
        assertEquals(Long.valueOf(10), d.fileSize);
        assertEquals(5, d.advAward);
        assertEquals("12", d.versionCode);
        assertEquals(0, d.isOpen);
        // 3000000000 is beyond the int range, so it must be read as a long and not truncated.
        assertEquals(3000000000L, ConfigSerializer.fromJson("{\"size\":3000000000}", AppDetail.class).fileSize.longValue());
    }

    @Test
    public void serializesByJsonFieldNamesAndReadsBack() throws Exception {
        RequestParams p = new RequestParams();
        p.packageName = "com.host";
        p.channelId = 4;
        JSONObject json = new JSONObject(ConfigSerializer.serialize(p));
        assertEquals("com.host", json.getString("package"));
        assertEquals(4, json.getInt("channel_id"));
        // imei was never set, so no key for it is written.
        assertFalse(json.has("imei"));
        assertEquals("com.host", ConfigSerializer.fromJson(json.toString(), RequestParams.class).packageName);
    }

    @Test
    public void actionPayloadMapsToTheActionsTypeArgument() {
        final AtomicReference<AppIdRequest> got = new AtomicReference<>();
        // An anonymous subclass, so the AppIdRequest type argument can be read at runtime.
        AbstractAction<AppIdRequest> action = new AbstractAction<AppIdRequest>() {
            @Override
            protected void execute(Context c, ActionRequest a, ResultCallback cb, AppIdRequest payload) {
                got.set(payload);
            }
        };
        ActionRequest req = new ActionRequest();
        req.payload = "{\"id\":3,\"identify\":\"com.x\"}";
        // Null context and callback are enough here, because execute only records the payload.
        action.run(null, req, null);
        assertEquals(3, got.get().appId);
        assertEquals("com.x", got.get().packageName);
        // Since got already holds a value, assertNull proves execute ran again with a null payload
        // when the JSON could not be parsed.
        req.payload = "not json";
        action.run(null, req, null);
        assertNull(got.get());
    }
}
