/*
 * Answers GET requests on /filter with a one-line body naming the servlet, and logs each hit at
 * debug level.
 */
package com.example;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jboss.logging.Logger;

@WebServlet("/filter")
public class FilteredServlet extends HttpServlet {

    private static final Logger log = Logger.getLogger(FilteredServlet.class);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.debug("### FilteredServlet");
        // Closing the writer in try-with-resources ends the body after this single line, so
        // nothing can be appended later.
        try (PrintWriter out = resp.getWriter()) {
            out.println("FilteredServlet");
        }
    }

}
