package jp.ac.calneria.sanken.sparql;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * 更新可能なエンドポイントへの接続時に、設定のユーザ名とパスワードでHTTP認証に応答します。
 *
 */
public class HttpAuthenticator extends Authenticator {

    private String user;

    private String pass;

    public HttpAuthenticator(String user, String pass) {
        this.user = user;
        this.pass = pass;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(this.user, this.pass.toCharArray());
    }
}
