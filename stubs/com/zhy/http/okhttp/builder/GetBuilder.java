package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.Request;

/**
 * Stand-in for the okhttputils GET builder (not served).
 */
public class GetBuilder {
    private final Request.Builder request = new Request.Builder();

    /**
     * This stub keeps only url and tag, whereas okhttputils' GetBuilder also takes headers and
     * query params.
     */
    public GetBuilder url(String url) {
        request.url(url);
        return this;
    }

    public GetBuilder tag(Object tag) {
        request.tag(tag);
        return this;
    }

    public RequestCall build() {
        return new RequestCall(request.build());
    }
}
