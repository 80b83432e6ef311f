// Stand-in for the OneStore (SK planet) IAP SDK: how a purchase history command may run.
// The stand-in never shows UI.
package com.skplanet.dodo;

public enum ProcessType {
    FOREGROUND_IF_NEEDED
}
