/*
 * Forwards configuration and requests to a single HttpRequestWorker that reports to the given
 * listener. Because there is only one worker, only one request can run at a time.
 */
package com.norsavia.internal2;

public class RequestDispatcher {
    private HttpRequestWorker worker;

    public RequestDispatcher(ResultListener listener) {
        this.worker = new HttpRequestWorker(listener);
    }

    public void setConfig(BaseDatabase config, char[] password) {
        this.worker.setConfig(config, password);
    }

    public boolean submit(String url, String request) {
        return this.worker.submit(url, request);
    }

    public ServiceCallback createRequest(String url, String request) {
        return this.worker.createRequest(url, request);
    }

}
