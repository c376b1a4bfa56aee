/*
 * Base for tasks that post a payload to a license server and report the outcome through the
 * callback. sendRequest works through a queue of URLs starting with the given base URL; only that
 * first URL may add alternates, through response code 5. Server codes are mapped to
 * LicenseCheckResult values. Any code not handled in the loop goes to handleResponse.
 * handleResponse records a timestamp and, on success, saves the ticket, validates it, initializes
 * SessionStore and reports a new LicenseSession. Subclasses call sendRequest from execute.
 */
package com.norsavia.internal2;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.LinkedList;

import org.json.JSONException;

public abstract class ServerRequestTask extends BaseTask {
    private String currentUrl;
    protected final LicenseEventListener storageProvider;
    private final HttpSession httpClient;
    /**
     * Read after each submit and at the end; volatile makes a write from any thread visible to
     * those reads.
     */
    private volatile boolean cancelled;

    public ServerRequestTask(LicenseCallback callback, LicenseEventListener storageProvider) {
        this.storageProvider = storageProvider;
        this.callback = callback;
        this.httpClient = new HttpSession(LicenseUtils.getSecondaryBaseFile(), LicenseUtils.getKeyChars());
    }

    private void recordTimestamp(SettingsAccessor settings) {
        settings.setLongC(System.currentTimeMillis());
        settings.reset();
    }

    protected boolean sendRequest(String serverBaseUrl, String path, String payload) {
        // Cleared first so a flag left by an earlier run does not end this one.
        this.cancelled = false;
        this.callback.onCancel();
        boolean getOperationError = false;
        boolean deviceBlocked = false;
        String errorMessage = "";
        LinkedList<String> urlsToTry = new LinkedList();
        urlsToTry.add(serverBaseUrl);

        while (!urlsToTry.isEmpty()) {
            this.currentUrl = urlsToTry.poll();
            // A failed submit stops the loop without trying the remaining URLs and falls through
            // to the final report.
            if (!this.httpClient.submit(this.currentUrl + path, payload)) {
                break;
            }

            if (this.cancelled) {
                this.callback.onResult(new LicenseCheckResult(2, null));
                return false;
            }

            // Error -4 ends at once with 602, without trying other URLs.
            if (this.httpClient.getErrorCode() == -4) {
                this.callback.onResult(new LicenseCheckResult(602, null));
                return false;
            }

            // Other transport errors keep the report text and move on to the next queued URL.
            if (this.httpClient.getErrorCode() != 0) {
                getOperationError = true;
                errorMessage = this.httpClient.getReport();
                continue;
            }

            try {
                TicketResponse jsonResponse = new TicketResponse(this.httpClient.getBody());
                switch (jsonResponse.getErrorCode()) {
                    case 5:
                        // Only the first server may redirect to alternative servers.
                        if (this.currentUrl.equals(serverBaseUrl)) {
                            String[] urlVector = jsonResponse.getStringList();
                            if (urlVector != null) {
                                for (String url : urlVector) {
                                    // The current URL is skipped. Duplicates within the returned
                                    // list are added as they come.
                                    if (!url.equals(this.currentUrl)) {
                                        urlsToTry.add(url);
                                    }
                                }
                            }
                        }
                        break;
                    // Code 17 reports a non-success result but returns true, so KeyActivationTask
                    // still writes its settings.
                    case 17:
                        SettingsAccessor settingsAccessor = this.storageProvider.getSettings();
                        this.recordTimestamp(settingsAccessor);
                        this.callback.onResult(new LicenseCheckResult(false, 0, null, null));
                        return true;
                    case 998:
                    case 999:
                        // 998 and 999 try the next URL. The final report then carries the text of
                        // an earlier transport error, or "" when there was none.
                        deviceBlocked = true;
                        break;
                    default:
                        // Any other code, including 0, ends the loop and returns handleResponse's
                        // result.
                        return this.handleResponse(this.currentUrl, jsonResponse);
                }
            } catch (JSONException e) {
                // A body that fails to parse reports 5.
                this.callback.onResult(new LicenseCheckResult(5, null));
                return false;
            }
        }

        // Cancellation outranks a blocked device, which outranks a transport error. 622 covers the
        // rest, for example a queue emptied by redirects alone, or a failed first submit.
        if (this.cancelled) {
            this.callback.onResult(new LicenseCheckResult(2, null));
        } else if (deviceBlocked) {
            this.callback.onResult(new LicenseCheckResult(8, errorMessage));
        } else if (getOperationError) {
            this.callback.onResult(new LicenseCheckResult(3, errorMessage));
        } else {
            this.callback.onResult(new LicenseCheckResult(622, null));
        }

        return false;
    }

    public boolean handleResponse(String url, TicketResponse jsonPayload) {
        int error = 0;
        try {
            // If the code cannot be read, error stays 0 and the success path runs.
            error = jsonPayload.getErrorCode();
        } catch (JSONException e) {
        }

        SettingsAccessor settings = this.storageProvider.getSettings();
        // The timestamp is recorded for every code, including unlisted ones.
        this.recordTimestamp(settings);
        switch (error) {
            case 0:
                long now = System.currentTimeMillis();
                Ticket ticket = jsonPayload.getTicket(now);
                // The ticket is written to disk before validation, so it stays saved even when a
                // later step fails.
                SecureFileWriter.saveToFile(ticket, LicenseUtils.getTicketPath());
                Ticket secondaryTicket = jsonPayload.getSecondaryTicket(now);
                try {
                    ConfigLoader parser = new ConfigLoader(ticket, secondaryTicket);
                    LicenseValidator verifier = new LicenseValidator(settings, parser);
                    if (!verifier.isEnabled()) {
                        this.callback.onResult(new LicenseCheckResult(57005, null));
                        return false;
                    }

                    // handleResponse is public; with no current URL it falls back to the URL that
                    // code 16 stored in text B.
                    if (StringUtils.isBlank(this.currentUrl)) {
                        this.currentUrl = settings.getTextB();
                    }

                    SessionStore store = new SessionStore();
                    if (!store.init(ticket, secondaryTicket, this.currentUrl, now)) {
                        // An init failure lands in the catch below and is reported as 5, like any
                        // other exception here.
                        throw new Exception();
                    }

                    // The stored URL is cleared only after a session is fully set up.
                    settings.setTextB("");
                    settings.reset();
                    LicenseSession session = new LicenseSession(settings, verifier);
                    this.callback.onResult(new LicenseCheckResult(true, 0, null, session));
                    return true;
                } catch (Exception e) {
                    this.callback.onResult(new LicenseCheckResult(5, null));
                    return false;
                }
            case 1:
            case 8:
            case 9:
            case 10:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
                this.callback.onResult(new LicenseCheckResult(5, null));
                return false;
            case 2:
                this.callback.onResult(new LicenseCheckResult(622, null));
                return false;
            case 3:
                this.callback.onResult(new LicenseCheckResult(6, null));
                return false;
            case 4:
                this.callback.onResult(new LicenseCheckResult(629, null));
                return false;
            case 6:
            case 7:
                this.callback.onResult(new LicenseCheckResult(601, null));
                return false;
            case 11:
            case 12:
                this.callback.onResult(new LicenseCheckResult(57005, null));
                return false;
            case 16:
                // The message is Base64-decoded with default flags and the platform default
                // charset. The URL is kept in text B for a later retry.
                String serverMessage = new String(Base64.decode(jsonPayload.getServerMessage(), 0), Charset.defaultCharset());
                settings.setTextB(this.currentUrl);
                settings.reset();
                this.callback.onResult(new LicenseCheckResult(7, serverMessage));
                return false;
            default:
                // Other codes, such as 5 or 20, return false without calling the callback.
                return false;
        }
    }
}
