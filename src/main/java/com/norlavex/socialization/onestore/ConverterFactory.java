/*
 * Hands out one shared Gson-backed Converter that turns a CommandRequest into JSON and reads a
 * Response or a VerifyReceipt back from JSON. Callers must check the parsed result for null rather
 * than catch an exception.
 */
package com.norlavex.socialization.onestore;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class ConverterFactory {

    /**
     * Created once, when the class loads; Gson instances are thread-safe, so this one converter
     * can be shared across threads.
     */
    private static final Converter converter = new GsonConverter();

    static public Converter getConverter() {
        return converter;
    }

    /**
     * Malformed JSON gives null.
     */
    static private class GsonConverter implements Converter {
        private final Gson gson = new Gson();

        @Override
        public String toJson(CommandRequest request) {
            return gson.toJson(request);
        }

        @Override
        public Response fromJson(String json) {
            return fromJson(json, Response.class);
        }

        @Override
        public VerifyReceipt fromJson2VerifyReceipt(String json) {
            return fromJson(json, VerifyReceipt.class);
        }

        private <T> T fromJson(String json, Class<T> type) {
            try {
                // JsonSyntaxException is a subclass of JsonParseException, so it is caught here
                // too; a null or empty json string makes Gson return null without throwing.
                return gson.fromJson(json, type);
            } catch (JsonParseException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
