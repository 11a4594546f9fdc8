/*
 * Requests the address list through RequestSender and picks an encrypted or a plain endpoint by
 * the session's crypto flag. A fresh ClientConfig is attached to the callback before the request
 * is sent.
 */
package app.account.api;

import android.content.Context;

import com.transsion.xuanniao.account.model.data.CommReq;

import java.util.HashMap;

import app.common.http.ApiCallback;
import app.common.http.RequestSender;
import app.common.security.ClientConfig;
import app.common.session.AccountSession.SessionHolder;

public class AddressApi {

  public <T> void listAddresses(Context context, ApiCallback<T> callback) throws Exception {
    String url = "/app/address/list";
    RequestSender sender = new RequestSender(context);

    ClientConfig clientConfig = SessionHolder.INSTANCE.newConfig();
    callback.config = clientConfig;

    HashMap<String, Object> params = new HashMap<>();
    params.put("sign", "sign");
    Object encodeReq = CommReq.generateReq(context, clientConfig, params);

    // With crypto on, the encoded request goes to the path with "-crypt" appended; otherwise the
    // raw params map is sent unencoded.
    if (SessionHolder.INSTANCE.cryptoEnabled) {
      sender.send(url + "-crypt", encodeReq, callback);
    } else {
      sender.send(url, params, callback);
    }
  }

}
