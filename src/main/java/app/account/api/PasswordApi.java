/*
 * Verifies the user's password by sending it, with a time-based verifyId, as an encoded request
 * through RequestSender to the encrypted or the plain verify path.
 */
package app.account.api;

import android.content.Context;

import com.transsion.xuanniao.account.model.data.CommReq;

import java.util.HashMap;

import app.common.http.ApiCallback;
import app.common.http.RequestSender;
import app.common.security.ClientConfig;
import app.common.session.AccountSession.SessionHolder;

public class PasswordApi {

  public <T> void verifyPassword(Context context, String password, ApiCallback<T> callback) throws Exception {
    HashMap<String, Object> params = new HashMap<>();
    params.put("password", password);

    // The same millisecond string (123456 becomes "123456") is placed in both the params and the
    // ClientConfig, so the two always match.
    String verifyId = String.valueOf(System.currentTimeMillis());
    params.put("verifyId", verifyId);

    ClientConfig clientConfig = SessionHolder.INSTANCE.newConfig();
    clientConfig.verifyId = verifyId;
    callback.config = clientConfig;

    Object req = CommReq.generateReq(context, clientConfig, params);
    RequestSender sender = new RequestSender(context);
    // Both branches send the encoded req; the crypto flag picks only the path.
    if (SessionHolder.INSTANCE.cryptoEnabled) {
      sender.send("/sdk/password/verify-crypt", req, callback);
    } else {
      sender.send("/sdk/password/verify", req, callback);
    }
  }

}
