/*
 * Supplies the configured user and password only to server authentication requests whose host and
 * port match the endpoint URL; every other request gets null.
 */
package jp.ac.calneria.sanken.sparql;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

/**
 * 更新可能なエンドポイントへの接続時に、設定のユーザ名とパスワードでHTTP認証に応答します。
 * そのエンドポイントのホストとポート以外には応答しません。
 *
 */
public class HttpAuthenticator extends Authenticator {

    private String user;

    private String pass;

    private URL endpoint;

    public HttpAuthenticator(String user, String pass, URL endpoint) {
        this.user = user;
        this.pass = pass;
        this.endpoint = endpoint;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        int port = (this.endpoint.getPort() < 0) ? this.endpoint.getDefaultPort() : this.endpoint.getPort();
        // Proxy requests are refused as well, and the host comparison ignores case.
        if (getRequestorType() != RequestorType.SERVER || !this.endpoint.getHost().equalsIgnoreCase(getRequestingHost())
                || getRequestingPort() != port) {
            return null;
        }
        return new PasswordAuthentication(this.user, this.pass.toCharArray());
    }
}
