// Stand-in for the Gash payment SDK: SdkActivity, the pay screen started for result with the
// extras "COID" and "TOKEN". There is no Gash server here, so it always answers UNPAID:
// setResult(1, data) where data's "SDKRESULT" extra is {"PAY_STATUS":"F","PAY_RCODE":"9999",
// "COID":"<COID given>"}, then finishes. (Paid would be PAY_STATUS "S" with PAY_RCODE "0000".)
package com.gashpoint.gpclientsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String coid = getIntent().getStringExtra("COID");
        Intent data = new Intent();
        try {
            JSONObject json = new JSONObject();
            json.put("PAY_STATUS", "F");
            json.put("PAY_RCODE", "9999");
            json.put("COID", coid == null ? "" : coid);
            data.putExtra("SDKRESULT", json.toString());
        } catch (JSONException e) {
            data.putExtra("SDKRESULT", "");
        }
        setResult(1, data);
        finish();
    }
}
