// Stand-in for WeChat's old open SDK, which no registry serves.
package com.tencent.mm.sdk.openapi;

public class WXMusicObject {
    public String musicUrl;
    public String musicDataUrl;
}
