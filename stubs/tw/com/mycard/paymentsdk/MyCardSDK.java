// Stand-in for the MyCard payment SDK: MyCardSDK. StartPayActivityForResult starts the nested
// PayActivity with startActivityForResult(intent, 9999), passing the sandbox flag and the auth
// codes as the extras "mycard.isSandbox" and "mycard.authCodes". There is no MyCard server here,
// so PayActivity always answers UNPAID: setResult(RESULT_OK, data) where data holds, under
// Config.PaySDK_Result, {"returnCode":"1","returnMsg":"not paid","payResult":"0","facTradeSeq":"",
// "authCode":"<first auth code given>"}, then finishes. Tests build paid results themselves.
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.baseLib.Config;

public class MyCardSDK {

    private static final String EXTRA_IS_SANDBOX = "mycard.isSandbox";
    private static final String EXTRA_AUTH_CODES = "mycard.authCodes";

    private final Activity activity;

    public MyCardSDK(Activity activity) {
        this.activity = activity;
    }

    public void StartPayActivityForResult(boolean isSandbox, String[] authCodes) {
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra(EXTRA_IS_SANDBOX, isSandbox);
        intent.putExtra(EXTRA_AUTH_CODES, authCodes);
        activity.startActivityForResult(intent, 9999);
    }

    public static class PayActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String[] authCodes = getIntent().getStringArrayExtra(EXTRA_AUTH_CODES);
            String authCode = authCodes != null && authCodes.length > 0 && authCodes[0] != null ? authCodes[0] : "";
            Intent data = new Intent();
            try {
                JSONObject json = new JSONObject();
                json.put("returnCode", "1");
                json.put("returnMsg", "not paid");
                json.put("payResult", "0");
                json.put("facTradeSeq", "");
                json.put("authCode", authCode);
                data.putExtra(Config.PaySDK_Result, json.toString());
            } catch (JSONException e) {
                data.putExtra(Config.PaySDK_Result, "");
            }
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
}
