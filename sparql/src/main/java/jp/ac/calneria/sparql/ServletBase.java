/*
 * Routes GET and POST through one abstract process method after both set UTF-8 request decoding,
 * and gives subclasses two helpers that write a JSON body. error wraps a message as a one-key
 * object and passes it to response.
 */
package jp.ac.calneria.sparql;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;

/**
 * サーブレットの基底クラス
 * <p/>
 * ・GET、POSTともにprocessで処理する
 * ・返値はjson
 */
public abstract class ServletBase extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Must run before the first getParameter call, or parameters are already decoded with the
        // container's default charset.
        request.setCharacterEncoding("UTF-8");
        process(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        request.setCharacterEncoding("UTF-8");
        process(request, response);
    }

    /**
     * 処理本体
     */
    protected abstract void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

    /**
     * jsonを返す
     */
    protected void response(HttpServletRequest request, HttpServletResponse response, String json) throws IOException {
        // The charset has to be set before getWriter is called, or the writer doesn't encode in
        // UTF-8.
        response.setContentType("application/json; charset=UTF-8");
        response.getWriter().write(json);
    }

    /**
     * エラーメッセージをjsonのerrorとして返す
     */
    protected void error(HttpServletRequest request, HttpServletResponse response, String message) throws IOException {
        // For example, error(..., "init error") writes {"error":"init error"}.
        response(request, response, JSON.encode(Collections.singletonMap("error", message)));
    }
}
