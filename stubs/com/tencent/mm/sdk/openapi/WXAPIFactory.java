// Stand-in for WeChat's old open SDK, which no registry serves: there is no WeChat app to hand a share to,
// so the API keeps each request it gets and answers as it does when WeChat is not installed.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
    public static final List<SendMessageToWX.Req> requests = new ArrayList<SendMessageToWX.Req>();

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                requests.add(req);
                return false;
            }
        };
    }
}
