/*
 * Fills the caller's session with byte arrays sized from query parameters, the same way as the
 * /new servlet, then sends a redirect and gives the session a new id. The attributes stored here
 * stay in the session under the new id.
 */
package com.example.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jboss.logging.Logger;

@WebServlet(value = "/change", asyncSupported = true)
public class ChangeSessionIdServlet extends HttpServlet {

    private static final Logger log = Logger.getLogger(ChangeSessionIdServlet.class);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        HttpSession session = req.getSession();
        log.infof("### ChangeSessionIdServlet : sessionid = %s", session.getId());
        String n = req.getParameter("n");
        String b = req.getParameter("b");
        String kb = req.getParameter("kb");
        String mb = req.getParameter("mb");

        int number = 100;
        int size = 1;

        // Defaults give 100 arrays of one byte; bad numbers throw as parseInt or multiplyExact
        // fail.
        if (n != null && !n.isEmpty())
            number = Integer.parseInt(n);
        if (b != null && !b.isEmpty())
            size = Integer.parseInt(b);
        else if (kb != null && !kb.isEmpty())
            size = Math.multiplyExact(Integer.parseInt(kb), 1024);
        else if (mb != null && !mb.isEmpty())
            size = Math.multiplyExact(Integer.parseInt(mb), 1024 * 1024);

        for (int i = 0; i < number; i++) {
            // Keys key0 up to key(n-1) replace any values already stored under those names.
            session.setAttribute("key" + i, new byte[size]);
        }

        // The redirect sets status 302 with a Location header pointing at an external site.
        resp.sendRedirect("http://google.com");

        // changeSessionId keeps the session and its attributes but assigns it a fresh id.
        req.changeSessionId();
    }

}
