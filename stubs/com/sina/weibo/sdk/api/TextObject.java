// Stand-in for the Weibo SDK: the text part of a WeiboMultiMessage.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
