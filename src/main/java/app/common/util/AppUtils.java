/*
 * Static helpers shared by the SDK. They build server URLs, decode Base64 images, encrypt with an
 * RSA public key, broadcast and clear login state, and check or format user input.
 */
package app.common.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.Cipher;

import app.common.prefs.LoginStateStore;
import app.common.session.AccountSession;

public class AppUtils {

    /** The account server's base URL; the host (or a test) points it at its server. */
    public static String baseUrl = System.getProperty("xn.base.url", "http://localhost:8080");

    /** The broadcast that announces a login-state change to other apps. */
    public static final String ACTION_LOGIN_STATE = "com.transsion.xuanniao.account.action.LOGIN_STATE_CHANGED";

    public static String buildUrl(String path) {
        return baseUrl + path;
    }

    public static Bitmap decodeBase64(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // BitmapFactory gives null when the bytes are not an image, and Base64.decode throws on
        // malformed input.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** RSA without padding, Base64: the same text always gives the same result. */
    public static String encrypt(String text, String publicKey) throws Exception {
        // publicKey is a Base64 X.509 key; the result is a single line with no wrapping.
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    /** Announces a login-state change (logout when true) with one broadcast. */
    public static void handleNotify(Context context, Bundle bundle, boolean logout) {
        Intent intent = new Intent(ACTION_LOGIN_STATE);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Set after the bundle, so it overrides any "logout" key the bundle holds.
        intent.putExtra("logout", logout);
        context.sendBroadcast(intent);
    }

    /** Reads a system property; the default when it is unset or unreadable. */
    public static boolean getBooleanProperty(Context context, String key, boolean defValue) throws Exception {
        // Reflection failures are thrown to the caller, not turned into defValue.
        return (Boolean) Class.forName("android.os.SystemProperties")
                .getMethod("getBoolean", String.class, boolean.class)
                .invoke(null, key, defValue);
    }

    /** Forgets the login: "is_logged_in", the session's tokens and account. */
    public static void clearLoginData(Context context) {
        LoginStateStore store = LoginStateStore.getInstance(context);
        // One store instance serves both the put and apply(), since apply commits only that
        // instance's editor.
        store.setNeedLogin(true);
        store.apply();
        AccountSession session = AccountSession.SessionHolder.INSTANCE;
        session.setAccessToken(null);
        session.setRefreshToken(null);
        session.setAccount(null);
    }

    /** The analytics name of a third-party type: 1 Facebook, 2 Google. */
    public static String thirdTypeCode(int thirdType) {
        // Other types pass through as their number; 3 gives "3".
        return thirdType == 1 ? "facebook" : thirdType == 2 ? "google" : String.valueOf(thirdType);
    }

    /** A national number: 6 to 15 digits. */
    public static boolean isPhoneValid(String phone) {
        // Any non-digit fails, as in "+254712345"; "12345" fails with only five digits.
        return !TextUtils.isEmpty(phone) && phone.matches("\\d{6,15}");
    }

    /** "mm:ss", rounded up to the second. */
    public static String formatDuration(long millis) {
        // Rounds up: 61001 ms gives 62 s, "01:02". Minutes do not wrap, so 3600000 ms gives
        // "60:00".
        long seconds = (millis + 999) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
