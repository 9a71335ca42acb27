package com.torrenex.server;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers /test on a server that runs for integration tests, so that a test sees that the server
 * is up in that mode.
 */
public class TestControlFilter implements Filter {
	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException {
		// The chain is never called, so every request this filter covers gets status 200 with this
		// fixed text, and nothing behind the filter runs.
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		httpResponse.setStatus(HttpServletResponse.SC_OK);
		httpResponse.setContentType("text/plain;charset=utf-8");
		httpResponse.getWriter().println("integration test mode");
	}

	@Override
	public void destroy() {
	}
}
