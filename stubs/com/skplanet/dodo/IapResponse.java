// Stand-in for the OneStore (SK planet) IAP SDK: the answer handed to
// IapPlugin.RequestCallback.onResponse, holding the JSON text IapPlugin built.
package com.skplanet.dodo;

import java.nio.charset.StandardCharsets;

public class IapResponse {

    private final String content;

    public IapResponse(String content) {
        this.content = content;
    }

    public int getContentLength() {
        return content == null ? 0 : content.getBytes(StandardCharsets.UTF_8).length;
    }

    public String getContentToString() {
        return content;
    }
}
