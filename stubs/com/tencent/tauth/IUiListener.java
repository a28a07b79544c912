// Stand-in for QQ's open SDK (the old form, whose onComplete takes a JSONObject), which no registry serves.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
    void onComplete(JSONObject response);

    void onError(UiError error);

    void onCancel();
}
