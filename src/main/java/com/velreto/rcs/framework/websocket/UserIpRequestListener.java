/*
 * Stores the remote address of each servlet request in that request's HTTP session as user_ip.
 */
package com.velreto.rcs.framework.websocket;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.annotation.WebListener;
import javax.servlet.http.HttpServletRequest;

/**
 * 请求监听：把请求的远端地址放入 HttpSession 的 user_ip，Websocket 握手时可读取
 */
@WebListener
public class UserIpRequestListener implements ServletRequestListener {

    @Override
    public void requestInitialized(ServletRequestEvent sre) {
        HttpServletRequest request = (HttpServletRequest) sre.getServletRequest();
        // getSession() with no argument creates a session if there is none, so every request ends
        // up with one holding user_ip.
        request.getSession().setAttribute("user_ip", request.getRemoteAddr());
    }
}
