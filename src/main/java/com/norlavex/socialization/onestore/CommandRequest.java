/*
 * Builds request objects that pair a method name with a parameter block holding an app id, an
 * optional action and a list of product ids. Both classes can only be created through their static
 * factories, because every constructor is private, and all fields are public and final.
 * Converter.toJson takes a finished CommandRequest.
 */
package com.norlavex.socialization.onestore;

import java.util.ArrayList;
import java.util.List;

public class CommandRequest {
    public final String method;
    public final Parameter param;
    
    private CommandRequest(String method, Parameter param) {
        this.method = method;
        this.param = param;
    }

    static public CommandRequest makeRequest(String method, Parameter param) {
        return new CommandRequest(method, param);
    }

    static public class Parameter {
        public final String appid;
        public final String action;
        public final List<String> product_id = new ArrayList<String>();
        
        /**
         * Leaves action null. A null varargs array gives an empty product_id list instead of
         * failing, and ids are copied in the order given, with duplicates kept.
         */
        private Parameter(String appId, String... productIds) {
            appid = appId;
            action = null;
            if (productIds != null) {
                for (String value:productIds) {
                    product_id.add(value);
                }
            }
        }
        
        private Parameter(String appId, String action, String... productIds) {
            appid = appId;
            this.action = action;
            if (productIds != null) {
                for (String value:productIds) {
                    product_id.add(value);
                }
            }
        }
        
        /**
         * The other overload needs a real String[] as its third argument, so makeParam(appId,
         * "buy", "p1") still resolves here and makes product ids "buy" and "p1", with no action.
         */
        static public Parameter makeParam(String appId, String... productIds) {
            return new Parameter(appId, productIds);
        }
        
        /**
         * Chosen only when the third argument is typed as String[], for example makeParam(appId,
         * "buy", new String[] { "p1" }), which sets action to "buy".
         */
        static public Parameter makeParam(String appId, String action, String[] productIds) {
            return new Parameter(appId, action, productIds);
        }
    }
}
