// Stand-in for the Tencent (QQ) SDK: the listener that hears how a QQ share ended.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
