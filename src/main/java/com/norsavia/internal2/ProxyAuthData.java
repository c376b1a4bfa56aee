package com.norsavia.internal2;

/**
 * The proxy login and password that the host gave; the native side reads them after asking.
 */
public final class ProxyAuthData {
    private volatile String login;
    private volatile String password;

    public void setCredentials(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
}
