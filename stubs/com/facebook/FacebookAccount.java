// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): the account that logs in, a
// JSON file of Graph fields (id, name, birthday "MM/dd/yyyy", gender, cover.source), by default
// stubs/facebook-account.json, or the file that the system property facebook.account names.
package com.facebook;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class FacebookAccount {

    private FacebookAccount() {
    }

    /**
     * Returns the account's fields, or null when the file can't be read as JSON.
     */
    public static JSONObject read() {
        String path = System.getProperty("facebook.account", "stubs/facebook-account.json");
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
