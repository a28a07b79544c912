package com.ximalaya.subting.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.util.HttpUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** The app's own requests get what the content server stand-in computes from its catalogue. */
public class ContentServerTest extends Host {

    @Test
    public void aPagedListAndARangeOfASoundComeFromTheCatalogue() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // 13 albums, 6 a page: the second page holds the 7th to the 12th
        JSONObject page = JSON.parseObject(new HttpUtil(app).executeGet(AppConstants.SERVER_NET_ADDRESS_NALI + "1",
                Collections.singletonMap("page_id", "2"))).getJSONObject("albums");
        assertEquals(13, page.getIntValue("totalCount"));
        assertEquals(3, page.getIntValue("maxPageId"));
        assertEquals(Arrays.asList(7L, 8L, 9L, 10L, 11L, 12L), page.getJSONArray("list").stream()
                .map(album -> ((JSONObject) album).getLong("id")).collect(java.util.stream.Collectors.toList()));

        // a sound of 45 s at 8 kHz, 8 bits: a 44-byte header and 360000 bytes; asked from byte 1000 on
        String url = server.getBaseUrl() + "audio/101_32.wav";
        byte[] whole = EntityUtils.toByteArray(app.getHttpClient().execute(new HttpGet(url)).getEntity());
        HttpGet ranged = new HttpGet(url);
        ranged.addHeader("Range", "bytes=1000-");
        HttpResponse response = app.getHttpClient().execute(ranged);
        assertEquals(206, response.getStatusLine().getStatusCode());
        assertEquals("bytes 1000-360043/360044", response.getFirstHeader("Content-Range").getValue());
        assertArrayEquals(Arrays.copyOfRange(whole, 1000, whole.length), EntityUtils.toByteArray(response.getEntity()));
    }
}
