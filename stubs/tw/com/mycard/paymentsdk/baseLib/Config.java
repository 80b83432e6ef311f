// Stand-in for the MyCard payment SDK: Config, holding the key of the result extra that
// MyCardSDK.PayActivity puts in the intent it sets as its result.
package tw.com.mycard.paymentsdk.baseLib;

public class Config {

    public static final String PaySDK_Result = "PaySDK_Result";

    private Config() {
    }
}
