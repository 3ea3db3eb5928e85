/*
 * Finds a reachable login page and API host for the production environment and publishes them once
 * through PlatformDomainCallback.onDomainReady. CheckSavedDomainAvailable starts each run by
 * reading the last chosen login URL and API domain from SharedPreferences and probing both over
 * HTTP. When a probe fails, the run walks fallback lists taken from a JSON domain config. That
 * config is downloaded from a list of config addresses, saved with a timestamp, and downloaded
 * again once it is older than needUpdateDays. The lists, the config-reload flag and the pending
 * CheckSavedDomainAvailableCallback are instance state shared by the chained asynchronous
 * callbacks, and each run ends by answering that callback with true or false and then clearing it.
 */
package games.h365.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import games.h365.sdk.api.ApiMethod;
import games.h365.sdk.api.ApiUtility;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one environment; the run is entered only through CheckSavedDomainAvailable,
 * and the constructor needs a non-null Activity because it reads the built-in lists from its
 * resources.
 */
public class PlatformDomain {
    private static final String TAG = PlatformDomain.class.getSimpleName();
    /**
     * Preference key for the time of the last config save in milliseconds, stored as a decimal
     * string; unlike the other keys it carries no platform prefix, though it lives in the same
     * platform-named preference file.
     */
    private static final String UPDATED_DOMAIN_TIME_MILLIS = "UpdatedDomainTimeMillis";

    private PlatformConfig config;
    private String environment;
    private Activity activity;
    private Context context;
    private PlatformDomainCallback domainCallback;
    private CheckSavedDomainAvailableCallback domainAvailableCallback;

    /**
     * Fallback config addresses; initAllDomainList replaces this list, and it is used to download
     * the config again when a checked list runs empty.
     */
    private List<String> configUrlList = new LinkedList<>();
    /**
     * Fallback login URLs in try order; the fail callback in prepareDomain removes dead entries
     * from this list in place.
     */
    private List<String> loginUrlList = new LinkedList<>();
    /**
     * Maps each fallback API domain to its www form; as a LinkedHashMap it keeps config order, so
     * checkApiDomainFromList tries the first-listed domain first and removes dead keys from the
     * map it is given.
     */
    private Map<String, String> apiDomainMap = new LinkedHashMap<>();
    /**
     * Built-in lists read from the app resources in the constructor; readSavedDomainConfig falls
     * back to them while no config has been saved.
     */
    private String[] defaultConfigUrls;
    private String[] defaultApiDomains;
    private String[] defaultLoginUrls;

    /**
     * Age limit in whole days for the saved config; once this many full days have passed,
     * needUpdateDomainConfig forces a download.
     */
    private int needUpdateDays = 3;
    /**
     * Passed as the endpoint argument of the API liveness GET, whose body must be exactly OK.
     */
    private String checkAliveEndpoint = "readiness";

    /**
     * Set true once a run has published a domain; after that, CheckSavedDomainAvailable answers
     * false at once instead of probing again.
     */
    private boolean domainInitialChecked = false;
    /**
     * Holds the login URL and API domain accepted in the current run; it starts empty and the ok
     * callbacks fill it in.
     */
    private Domain currentDomain = null;
    /**
     * Read and set by the synchronized postResult so that onDomainReady fires at most once per
     * instance; nothing resets it.
     */
    private boolean isDomainReady = false;
    // set once a list ran out and the domain config was downloaded again in this check
    private boolean domainConfigReloaded = false;

    /**
     * Name of the SharedPreferences file: with platform name X it is XDomainSettings, and Platform
     * is used in place of the name when config is null.
     */
    private String DOMAIN_SETTINGS() {
        return String.format("%sDomainSettings", config != null ? config.getPlatformName() : "Platform");
    }

    /**
     * Key of the raw config JSON inside that file; the saved-value keys below carry the same
     * platform prefix, so two platforms in one app keep separate entries.
     */
    private String SAVED_DOMAIN_CONFIG() {
        return String.format("%sDomainSettings_saved_domain_config", config != null ? config.getPlatformName() : "Platform");
    }

    private String SAVED_LOGIN_URL() {
        return String.format("%sDomainSettings_saved_login_url", config != null ? config.getPlatformName() : "Platform");
    }

    private String SAVED_API_DOMAIN() {
        return String.format("%sDomainSettings_saved_api_domain", config != null ? config.getPlatformName() : "Platform");
    }

    private String SAVED_DOMAIN() {
        return String.format("%sDomainSettings_saved_domain", config != null ? config.getPlatformName() : "Platform");
    }

    /**
     * A domain triple: the login page URL, the API domain and the www domain derived from that API
     * domain.
     */
    static class Domain {

        private String loginUrl;
        private String apiDomain;
        private String domain;

        Domain() {
            this.loginUrl = "";
            this.apiDomain = "";
            this.domain = "";
        }

        Domain(String loginUrl, String apiDomain, String domain) {
            this.loginUrl = loginUrl;
            this.apiDomain = apiDomain;
            this.domain = domain;
        }

        void setLoginUrl(String loginUrl) {
            this.loginUrl = loginUrl;
        }

        /**
         * The API domain and its derived domain are always set together so they stay paired.
         */
        void setApiDomain(String apiDomain, String domain) {
            this.apiDomain = apiDomain;
            this.domain = domain;
        }

        /**
         * A triple is valid only when no part is empty; getDomainFromPreference returns empty
         * strings for missing keys, so on a first launch this is false and prepareDomain downloads
         * a config.
         */
        Boolean isValid() {
            return !this.loginUrl.isEmpty() && !this.apiDomain.isEmpty() && !this.domain.isEmpty();
        }
    }

    /**
     * In-memory form of a domain config: ordered config addresses, login URLs, and a map from each
     * API domain to its www domain; the arrays stay null until assigned.
     */
    static class DomainConfig {

        private String[] configUrlArray;
        private String[] loginUrlArray;
        private Map<String, String> apiDomainMap;

        DomainConfig() {
            // LinkedHashMap so that iteration follows the order in which the domains appear in the
            // config.
            this.apiDomainMap = new LinkedHashMap<>();
        }
    }

    /**
     * Receives the production environment built by postResult.
     */
    interface PlatformDomainCallback {
        void onDomainReady(PlatformEnvironment environment);
    }

    /**
     * Stores the collaborators and loads the built-in lists; activity must be non-null because its
     * resources are read here.
     */
    PlatformDomain(PlatformConfig config, String environment, Activity activity, Context context, PlatformDomainCallback domainCallback) {
        this.config = config;
        this.environment = environment;
        this.activity = activity;
        this.context = context;
        this.domainCallback = domainCallback;

        // Starts from an empty, invalid triple that the ok callbacks fill in.
        this.currentDomain = new Domain();

        this.defaultConfigUrls = this.activity.getResources().getStringArray(R.array.defaultDomainConfigUrls);
        this.defaultApiDomains = this.activity.getResources().getStringArray(R.array.defaultApiDomains);
        this.defaultLoginUrls = this.activity.getResources().getStringArray(R.array.defaultLoginUrls);
    }

    /**
     * initSavedDomainList
     * read saved domain config
     * and set values to domain lists
     */
    private void initSavedDomainList() {
        // Loads the saved config, or the built-in defaults when nothing was saved, into the
        // working lists so that the fallback walks in prepareDomain have entries to try.
        DomainConfig domainConfig = readSavedDomainConfig();
        if (domainConfig == null) {
            return;
        }
        initAllDomainList(domainConfig);
    }

    /**
     * updateSavedDomainConfig
     * update domain config
     * and set values to domain lists
     */
    private void updateSavedDomainConfig() {
        // The saved config, or the defaults, is read here only to learn which config addresses to
        // download from.
        DomainConfig domainConfig = readSavedDomainConfig();
        if (domainConfig == null) {
            return;
        }

        // The chain is: download, parse and store the config, pick the first live login URL, then
        // pick the first live API domain, saving each choice to preferences before publishing.
        // Arrays.asList gives a fixed-size view, which is enough because
        // downloadLatestDomainConfig builds smaller copies and never changes the list it gets.
        downloadLatestDomainConfig(Arrays.asList(domainConfig.configUrlArray), new DownloadConfigCallback() {
            @Override
            public void onCallback(final String firstDomainConfig) {
                // Parses the download and replaces configUrlList, loginUrlList and apiDomainMap; a
                // parse failure throws out to downloadLatestDomainConfig, which then tries the
                // next address.
                downloadConfigCallback.onCallback(firstDomainConfig);

                // first check
                checkLoginUrlFromList(loginUrlList, new CheckDomainCallback() {
                    @Override
                    public void onCallback(final String firstLoginUrl) {
                        // Reached with the first live URL from the freshly parsed loginUrlList; it
                        // is saved so the next launch probes it first.
                        currentDomain.setLoginUrl(firstLoginUrl);
                        setLoginUrlToPreference(firstLoginUrl);

                        // first check
                        checkApiDomainFromList(apiDomainMap, new CheckDomainCallback() {
                            @Override
                            public void onCallback(final String firstApiDomain) {
                                currentDomain.setApiDomain(firstApiDomain, apiDomainToF2eDomain(firstApiDomain));
                                setApiDomainToPreference(firstApiDomain, apiDomainToF2eDomain(firstApiDomain));

                                // Marked done before publishing so that a later
                                // CheckSavedDomainAvailable answers false.
                                domainInitialChecked = true;

                                postResult(firstLoginUrl, firstApiDomain, apiDomainToF2eDomain(firstApiDomain));

                                // Answers the waiting caller once, then drops it so
                                // postUnavailable cannot answer it a second time.
                                if (domainAvailableCallback != null) {
                                    domainAvailableCallback.onCallback(true);
                                    domainAvailableCallback = null;
                                }
                            }
                        });

                    }
                });
            }
        });
    }

    /**
     * initAllDomainList
     * set values to domain lists
     *
     * @param config
     */
    private void initAllDomainList(DomainConfig config) {
        // The arrays are copied into LinkedLists so entries can be removed later, but the map is
        // used as is, so removals by checkApiDomainFromList also change config.apiDomainMap.
        this.configUrlList = new LinkedList<>(Arrays.asList(config.configUrlArray));
        this.loginUrlList = new LinkedList<>(Arrays.asList(config.loginUrlArray));
        this.apiDomainMap = config.apiDomainMap;
    }

    /**
     * CheckSavedDomainAvailable
     * calls back true once a domain is ready,
     * false when not in production, already checked or when no domain answers
     *
     * @param domainAvailableCallback
     */
    public void CheckSavedDomainAvailable(CheckSavedDomainAvailableCallback domainAvailableCallback) {
        // Stored before branching because every path, success or failure, answers through this
        // field.
        this.domainAvailableCallback = domainAvailableCallback;

        // Only production probes. Any other environment, or a call after a successful run, is
        // answered false at once; a failed run leaves domainInitialChecked false, so calling again
        // starts a fresh check.
        if (this.environment.equals("production") && !domainInitialChecked) {
            // Reset for each run so that each run may download the config one extra time when a
            // list runs out.
            domainConfigReloaded = false;
            Domain domain = getDomainFromPreference();
            prepareDomain(domain);
        } else {
            postUnavailable();
        }
    }

    /**
     * prepareDomain
     * <p>
     * 1. check saved domain is valid or expired
     * 2. do work by valid status
     * 2.1 if valid, check and reset init parameters
     * 2.2 if invalid, get latest domain config
     *
     * @param domain
     */
    private void prepareDomain(final Domain domain) {
        // needUpdate is only evaluated for a valid triple; a valid triple whose config was saved 4
        // days ago gives needUpdate true and takes the download branch, and so does any invalid
        // triple.
        boolean valid = domain.isValid();
        boolean needUpdate = valid && needUpdateDomainConfig();

        // check domain's status
        if (valid && !needUpdate) {
            // valid

            initSavedDomainList();

            // The four helpers keep shared state in step with each probe: the ok callbacks record
            // the live value in currentDomain, and the fail callbacks drop the dead value from the
            // shared fallback collections so that a later walk skips it.
            final CheckDomainCallback checkApiDomainOkCallback = new CheckDomainCallback() {
                @Override
                public void onCallback(String apiDomain) {
                    currentDomain.setApiDomain(apiDomain, apiDomainToF2eDomain(apiDomain));
                }
            };

            final CheckDomainCallback checkApiDomainFailCallback = new CheckDomainCallback() {
                @Override
                public void onCallback(String apiDomain) {
                    // The saved API domain may not appear in the current config at all, hence the
                    // containment check.
                    if (apiDomainMap != null && apiDomainMap.containsKey(apiDomain)) {
                        // remove dead domain
                        apiDomainMap.remove(apiDomain);
                    }
                }
            };

            final CheckDomainCallback checkLoginUrlOkCallback = new CheckDomainCallback() {
                @Override
                public void onCallback(String loginUrl) {
                    currentDomain.setLoginUrl(loginUrl);
                }
            };

            final CheckDomainCallback checkLoginUrlFailCallback = new CheckDomainCallback() {
                @Override
                public void onCallback(String loginUrl) {
                    // The saved login URL may not appear in the current list, hence the
                    // containment check before removing it.
                    if (loginUrlList != null && loginUrlList.contains(loginUrl)) {
                        // remove dead loginUrl
                        loginUrlList.remove(loginUrl);
                    }
                }
            };

            // first check
            checkLoginUrlAlive(domain.loginUrl, new CheckDomainCallback() {
                @Override
                public void onCallback(final String firstLoginUrl) {
                    // The saved login URL is alive, so the saved API domain is probed next;
                    // preferences are not rewritten because both values came from them.
                    checkLoginUrlOkCallback.onCallback(firstLoginUrl);

                    // first check
                    checkApiDomainAlive(domain.apiDomain, new CheckDomainCallback() {
                        @Override
                        public void onCallback(final String firstApiDomain) {
                            checkApiDomainOkCallback.onCallback(firstApiDomain);

                            // Both saved values answered on the first try.
                            domainInitialChecked = true;

                            postResult(firstLoginUrl, firstApiDomain, apiDomainToF2eDomain(firstApiDomain));

                            if (domainAvailableCallback != null) {
                                domainAvailableCallback.onCallback(true);
                                domainAvailableCallback = null;
                            }
                        }
                    }, new CheckDomainCallback() {
                        @Override
                        public void onCallback(final String firstApiDomain) {
                            // The saved API domain is dead: it is dropped and apiDomainMap is
                            // walked from its first entry, keeping the live saved login URL.
                            checkApiDomainFailCallback.onCallback(firstApiDomain);

                            // second check
                            checkApiDomainFromList(apiDomainMap, new CheckDomainCallback() {
                                @Override
                                public void onCallback(final String secondApiDomain) {
                                    checkApiDomainOkCallback.onCallback(secondApiDomain);

                                    domainInitialChecked = true;

                                    // Publishes the saved login URL together with the API domain
                                    // found in the list.
                                    postResult(firstLoginUrl, secondApiDomain, apiDomainToF2eDomain(secondApiDomain));

                                    if (domainAvailableCallback != null) {
                                        domainAvailableCallback.onCallback(true);
                                        domainAvailableCallback = null;
                                    }
                                }
                            });
                        }
                    });
                }
            }, new CheckDomainCallback() {
                @Override
                public void onCallback(final String failLoginUrl) {
                    // The saved login URL is dead: it is dropped from loginUrlList and the
                    // remaining list is walked.
                    checkLoginUrlFailCallback.onCallback(failLoginUrl);
                    // second check
                    checkLoginUrlFromList(loginUrlList, new CheckDomainCallback() {
                        @Override
                        public void onCallback(final String secondLoginUrl) {
                            checkLoginUrlOkCallback.onCallback(secondLoginUrl);

                            // A login URL found in the list replaces the saved one in preferences,
                            // so the next launch probes it first.
                            setLoginUrlToPreference(secondLoginUrl);

                            // second check
                            checkApiDomainAlive(domain.apiDomain, new CheckDomainCallback() {
                                @Override
                                public void onCallback(final String secondApiDomain) {
                                    // Even after the login URL has changed, the saved API domain
                                    // is still tried first.
                                    checkApiDomainOkCallback.onCallback(secondApiDomain);

                                    domainInitialChecked = true;

                                    postResult(secondLoginUrl, secondApiDomain, apiDomainToF2eDomain(secondApiDomain));

                                    if (domainAvailableCallback != null) {
                                        domainAvailableCallback.onCallback(true);
                                        domainAvailableCallback = null;
                                    }
                                }
                            }, new CheckDomainCallback() {
                                @Override
                                public void onCallback(final String failApiDomain) {
                                    // Both saved values are dead; this last branch walks the API
                                    // list and stores its pick, so both saved values end up
                                    // replaced.
                                    checkApiDomainFailCallback.onCallback(failApiDomain);
                                    // third check
                                    checkApiDomainFromList(apiDomainMap, new CheckDomainCallback() {
                                        @Override
                                        public void onCallback(final String secondApiDomain) {
                                            checkApiDomainOkCallback.onCallback(secondApiDomain);
                                            setApiDomainToPreference(secondApiDomain, apiDomainToF2eDomain(secondApiDomain));

                                            domainInitialChecked = true;

                                            postResult(secondLoginUrl, secondApiDomain, apiDomainToF2eDomain(secondApiDomain));

                                            if (domainAvailableCallback != null) {
                                                domainAvailableCallback.onCallback(true);
                                                domainAvailableCallback = null;
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        } else {
            // not valid, update config
            Log.e(TAG, "Cached Domain's Status : Invalid");
            // The saved triple is invalid or stale: a fresh config is downloaded and both values
            // are picked from its lists.
            updateSavedDomainConfig();
        }
    }

    /**
     * downloadLatestDomainConfig
     * download latest domain config
     * and recursive when failed
     *
     * @param configUrlList
     * @param downloadConfigCallback
     */
    private void downloadLatestDomainConfig(final List<String> configUrlList, final DownloadConfigCallback downloadConfigCallback) {

        // Precondition: the list is non-empty, or get(0) throws. The parameter hides the
        // configUrlList field, so the recursion works on its own shrinking copies.
        final String currentCheckConfigUrl = configUrlList.get(0);
        Log.i(TAG, "Check Config Url " + currentCheckConfigUrl);

        HttpCallback getDomainConfigCallback = new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                if (result != null) {
                    // A response counts only when its body is non-empty and its exception text is
                    // empty; the status code is not checked here.
                    if (!result.data.isEmpty() && result.exception.isEmpty()) {
                        Log.i(TAG, "Config Url " + currentCheckConfigUrl + " 's Status : Alive");
                        try {
                            // Returning here means the dead-address handling below runs only for
                            // an empty body, an exception, or a callback that threw.
                            downloadConfigCallback.onCallback(result.data);
                            return;
                        } catch (RuntimeException e) {
                            // not a domain config (an HTML page, or a list missing): try the next address
                            Log.e(TAG, "Config Url " + currentCheckConfigUrl + " 's Config : Invalid " + e);
                        }
                    }
                    Log.e(TAG, "Config Url " + currentCheckConfigUrl + " 's Status : Dead");
                    // get list except current config url
                    List<String> newConfigUrlList = new LinkedList<>();
                    // Every copy of the failed address is filtered out, so duplicates cost one
                    // request: for [A, B, A] with A dead the list becomes [B], and if B is also
                    // dead the empty list ends the run with false.
                    for (String url : configUrlList) {
                        if (!url.equals(currentCheckConfigUrl)) {
                            newConfigUrlList.add(url);
                        }
                    }

                    if (!newConfigUrlList.isEmpty()) {
                        // recursive
                        downloadLatestDomainConfig(newConfigUrlList, downloadConfigCallback);
                    } else {
                        Log.e(TAG, "All Config Urls Are Dead");
                        postUnavailable();
                    }
                } else {
                    // A null result ends the run at once without trying the remaining addresses.
                    Log.e(TAG, "All Config Urls Are Dead And No Result");
                    postUnavailable();
                }
            }
        };

        // download latest domain config
        ApiUtility.send(currentCheckConfigUrl, "", null, null, null, ApiMethod.GET, getDomainConfigCallback);
    }

    /**
     * checkLoginUrlAlive
     * execute callback with login url, if connection ok or not
     *
     * @param url
     * @param okCallback
     * @param failCallback
     */
    private void checkLoginUrlAlive(final String url, final CheckDomainCallback okCallback, final CheckDomainCallback failCallback) {
        Log.i(TAG, "Check Login Url : " + url);
        HttpCallback getLoginUrlCallback = new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                if (result != null) {
                    // The URL is alive only with a status from 1 to 399 and a page body containing
                    // the platform name; a 200 page without that name counts as dead, as do a 404
                    // and a status of 0.
                    if (result.statusCode > 0 && result.statusCode < 400) {
                        if (result.data.contains(config.getPlatformName())) {
                            Log.i(TAG, "Login Url " + url + " 's Status : Alive");
                            okCallback.onCallback(url);
                        } else {
                            Log.e(TAG, "Login Url " + url + " 's Status : Dead");
                            failCallback.onCallback(url);
                        }
                    } else {
                        Log.e(TAG, "Login Url " + url + " 's Status : Dead");
                        failCallback.onCallback(url);
                    }
                } else {
                    // A null result is treated like a dead URL.
                    failCallback.onCallback(url);
                }
            }
        };
        ApiUtility.send(url, "", null, null, null, ApiMethod.GET, getLoginUrlCallback);
    }

    /**
     * checkLoginUrlFromList
     * check login url from list
     * and recursive when failed
     *
     * @param targetLoginUrlList
     * @param loginUrlReadyCallback
     */
    private void checkLoginUrlFromList(final List<String> targetLoginUrlList, final CheckDomainCallback loginUrlReadyCallback) {
        // Walks the list from its head, one request at a time; the first live URL goes to
        // loginUrlReadyCallback and the walk stops there.
        if (!targetLoginUrlList.isEmpty()) {
            String targetLoginUrl = targetLoginUrlList.get(0);
            checkLoginUrlAlive(targetLoginUrl, loginUrlReadyCallback, new CheckDomainCallback() {
                @Override
                public void onCallback(String failedLoginUrl) {
                    // get list except failed login url
                    List<String> newLoginUrlList = new LinkedList<>();
                    // Builds a fresh copy without the failed URL, so the list passed in is never
                    // changed; for [L1, L2] with L1 dead, the method recurses on [L2].
                    for (String url : targetLoginUrlList) {
                        if (!url.equals(failedLoginUrl)) {
                            newLoginUrlList.add(url);
                        }
                    }

                    // recursive
                    checkLoginUrlFromList(newLoginUrlList, loginUrlReadyCallback);
                }
            });
        } else if (domainConfigReloaded) {
            // The list ran out after this run already reloaded the config, so the run gives up
            // with false.
            Log.e(TAG, "Login url list is empty again");
            postUnavailable();
        } else {
            Log.e(TAG, "Login url list is empty");
            // Set before downloading so that an empty list after the reload gives up instead of
            // downloading again; the flag is shared with the API walk, so one reload serves both
            // lists.
            domainConfigReloaded = true;
            // Downloads from the configUrlList field as last set by initAllDomainList.
            downloadLatestDomainConfig(configUrlList, new DownloadConfigCallback() {
                @Override
                public void onCallback(String firstDomainConfig) {
                    // Parsing replaces loginUrlList, so the recursion walks the downloaded list
                    // rather than the empty one.
                    downloadConfigCallback.onCallback(firstDomainConfig);
                    checkLoginUrlFromList(loginUrlList, loginUrlReadyCallback);
                }
            });
        }
    }

    /**
     * checkApiDomainAlive
     * execute callback with api domain, if connection ok or not
     *
     * @param domain
     * @param okCallback
     * @param failCallback
     */
    private void checkApiDomainAlive(final String domain, final CheckDomainCallback okCallback, final CheckDomainCallback failCallback) {
        Log.i(TAG, "Check API Domain : " + domain);
        HttpCallback getAliveStatusCallback = new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                if (result != null) {
                    // The domain is alive only when the body equals OK exactly; any other body,
                    // including OK followed by whitespace, counts as dead.
                    if (result.data.equals("OK")) {
                        Log.i(TAG, "API Domain " + domain + " 's Status : Alive");
                        okCallback.onCallback(domain);
                    } else {
                        Log.e(TAG, "API Domain " + domain + " 's Status : Dead");
                        failCallback.onCallback(domain);
                    }
                } else {
                    failCallback.onCallback(domain);
                }
            }
        };
        // Sends a GET to the API domain with checkAliveEndpoint as the endpoint argument.
        ApiUtility.send(domain, checkAliveEndpoint, null, null, null, ApiMethod.GET, getAliveStatusCallback);
    }

    /**
     * checkApiDomainFromList
     * check api domain from list
     * and recursive when failed
     *
     * @param targetApiDomainMap
     * @param apiDomainReadyCallback
     */
    private void checkApiDomainFromList(final Map<String, String> targetApiDomainMap, final CheckDomainCallback apiDomainReadyCallback) {
        // Unlike checkLoginUrlFromList, this walk removes dead keys from the map it is given, so
        // when called with apiDomainMap the shared field shrinks as domains fail.
        if (!targetApiDomainMap.isEmpty()) {
            // Takes the first key in insertion order: for keys [A1, A2], A1 is tried first, and if
            // it is dead it is removed and A2 is tried next.
            String targetApiDomain = targetApiDomainMap.keySet().toArray()[0].toString();
            checkApiDomainAlive(targetApiDomain, apiDomainReadyCallback, new CheckDomainCallback() {
                @Override
                public void onCallback(String failedApiDomain) {
                    if (targetApiDomainMap.containsKey(failedApiDomain)) {
                        targetApiDomainMap.remove(failedApiDomain);
                    }

                    // recursive
                    checkApiDomainFromList(targetApiDomainMap, apiDomainReadyCallback);
                }
            });
        } else if (domainConfigReloaded) {
            Log.e(TAG, "API Domain list is empty again");
            postUnavailable();
        } else {
            Log.e(TAG, "API Domain list is empty");
            // Set before downloading so that a second empty map gives up; a reload already done
            // during the login walk also counts here.
            domainConfigReloaded = true;
            downloadLatestDomainConfig(configUrlList, new DownloadConfigCallback() {
                @Override
                public void onCallback(String firstDomainConfig) {
                    downloadConfigCallback.onCallback(firstDomainConfig);
                    // apiDomainMap now refers to the freshly parsed map, so the walk restarts on
                    // the new domains.
                    checkApiDomainFromList(apiDomainMap, apiDomainReadyCallback);
                }
            });
        }
    }

    /**
     * apiDomainToF2eDomain
     * replaces "api" with "www" in the api domain
     *
     * @param apiDomain
     * @return domain
     */
    private String apiDomainToF2eDomain(String apiDomain) {
        return apiDomain.replace("api", "www");
    }

    /**
     * apiDomainToPlatformApiDomain
     * appends "/api/v1/" to the api domain
     *
     * @param apiDomain
     * @return domain
     */
    private String apiDomainToPlatformApiDomain(String apiDomain) {
        // Plain concatenation: host becomes host/api/v1/, and a trailing slash on the input is
        // kept, so host/ becomes host//api/v1/.
        return apiDomain + "/api/v1/";
    }

    /**
     * postResult
     * execute login url, api domain & f2e domain callback
     *
     * @param loginUrl
     * @param apiDomain
     * @param domain
     */
    synchronized private void postResult(String loginUrl, String apiDomain, String domain) {
        // Synchronized together with this flag so that onDomainReady fires at most once; later
        // calls return without effect.
        if (isDomainReady) {
            return;
        }

        // The arguments are the www domain, the API base with /api/v1/ appended, and the login
        // URL, in that order.
        domainCallback.onDomainReady(new PlatformEnvironment(PlatformEnvironment.Environment.PRODUCTION, domain, apiDomainToPlatformApiDomain(apiDomain), loginUrl));

        isDomainReady = true;
    }

    /**
     * postUnavailable
     * calls the waiting caller back with false: it goes on with the current environment
     */
    private void postUnavailable() {
        // Clearing the callback after the call means each stored callback gets at most one answer
        // from here.
        if (domainAvailableCallback != null) {
            domainAvailableCallback.onCallback(false);
            domainAvailableCallback = null;
        }
    }

    // download latest domain config callback
    final DownloadConfigCallback downloadConfigCallback = new DownloadConfigCallback() {
        @Override
        public void onCallback(String domainConfig) {
            // Parses a downloaded config JSON holding the arrays configUrls, loginUrls and
            // apiDomains, stores the raw text, and swaps in the new lists. A non-object body or a
            // missing array throws here, and downloadLatestDomainConfig catches that as a
            // RuntimeException.
            Log.i(TAG, "Latest Domain Config :\n" + domainConfig);
            if (domainConfig.isEmpty()) {
                return;
            }

            JsonParser parser = new JsonParser();
            // getAsJsonObject throws IllegalStateException when the text parses to something other
            // than an object, such as an array.
            JsonObject domainConfigJson = parser.parse(domainConfig).getAsJsonObject();
            if (domainConfigJson == null) {
                return;
            }

            // get config url list
            JsonArray latestConfigUrlList = domainConfigJson.getAsJsonArray("configUrls");
            // getAsJsonArray returns null for a missing key, so size() throws a
            // NullPointerException before anything is saved.
            String[] latestConfigUrlArray = new String[latestConfigUrlList.size()];
            for (int i = 0; i < latestConfigUrlList.size(); i++) {
                // getAsString throws for entries that are not primitives, which also aborts the
                // parse before saving.
                String configUrl = latestConfigUrlList.get(i).getAsString();
                latestConfigUrlArray[i] = configUrl;
            }

            // get login url list
            JsonArray latestLoginUrlList = domainConfigJson.getAsJsonArray("loginUrls");
            String[] latestLoginUrlArray = new String[latestLoginUrlList.size()];
            for (int i = 0; i < latestLoginUrlList.size(); i++) {
                String loginUrl = latestLoginUrlList.get(i).getAsString();
                latestLoginUrlArray[i] = loginUrl;
            }

            // get api domain list
            Map<String, String> latestApiDomainMap = new LinkedHashMap<>();
            JsonArray latestApiDomainList = domainConfigJson.getAsJsonArray("apiDomains");
            for (int i = 0; i < latestApiDomainList.size(); i++) {
                String apiDomain = latestApiDomainList.get(i).getAsString();
                // Duplicate API domains collapse into one key, kept at its first position.
                latestApiDomainMap.put(apiDomain, apiDomainToF2eDomain(apiDomain));
            }

            DomainConfig latestDomainConfig = new DomainConfig();
            latestDomainConfig.configUrlArray = latestConfigUrlArray;
            latestDomainConfig.loginUrlArray = latestLoginUrlArray;
            latestDomainConfig.apiDomainMap = latestApiDomainMap;

            // save config to preference, once it has been read whole
            saveToDomainConfig(domainConfig);

            // The raw text was saved just above, and now the working lists are replaced; the new
            // timestamp restarts the needUpdateDays count.
            initAllDomainList(latestDomainConfig);
        }
    };

    /////////////////////////////////////////////////////
    // settings operation
    /////////////////////////////////////////////////////
    /**
     * readSavedDomainConfig
     *
     * @return domainConfig
     */
    private DomainConfig readSavedDomainConfig() {
        // Always returns an object; when context is null its arrays stay null.
        DomainConfig domainConfig = new DomainConfig();
        if (this.context != null) {
            Log.i(TAG, DOMAIN_SETTINGS());
            SharedPreferences domainPreference = context.getSharedPreferences(DOMAIN_SETTINGS(), Context.MODE_PRIVATE);

            Log.i(TAG, SAVED_DOMAIN_CONFIG());
            String savedConfigString = domainPreference.getString(SAVED_DOMAIN_CONFIG(), "");
            // No config has been saved yet, so one is built from the manifest address followed by
            // the built-in lists.
            if (savedConfigString.isEmpty()) {
                List<String> configUrlList = new LinkedList<>();

                // manifest
                String manifestDomain = getDomainConfigURLFromManifest();
                if (!manifestDomain.isEmpty()) {
                    // The manifest address goes first so it is tried before the built-in
                    // addresses.
                    configUrlList.add(0, manifestDomain);
                }

                // default
                configUrlList.addAll(Arrays.asList(defaultConfigUrls));
                domainConfig.configUrlArray = configUrlList.toArray(new String[0]);

                // Shares the resource array rather than copying it; initAllDomainList copies it
                // into a LinkedList before any removal.
                domainConfig.loginUrlArray = defaultLoginUrls;

                for (String apiDomain : defaultApiDomains) {
                    domainConfig.apiDomainMap.put(apiDomain, apiDomainToF2eDomain(apiDomain));
                }

                return domainConfig;
            }

            JsonParser parser = new JsonParser();
            // The saved text is written only after a full successful parse, so the same three
            // arrays are expected here.
            JsonObject configJsonObject = parser.parse(savedConfigString).getAsJsonObject();

            JsonArray savedConfigUrlList = configJsonObject.getAsJsonArray("configUrls");
            domainConfig.configUrlArray = new String[savedConfigUrlList.size()];
            for (int i = 0; i < savedConfigUrlList.size(); i++) {
                String configUrl = savedConfigUrlList.get(i).getAsString();
                domainConfig.configUrlArray[i] = configUrl;
            }

            JsonArray savedLoginUrlList = configJsonObject.getAsJsonArray("loginUrls");
            domainConfig.loginUrlArray = new String[savedLoginUrlList.size()];
            for (int i = 0; i < savedLoginUrlList.size(); i++) {
                String loginUrl = savedLoginUrlList.get(i).getAsString();
                domainConfig.loginUrlArray[i] = loginUrl;
            }

            JsonArray savedApiDomainList = configJsonObject.getAsJsonArray("apiDomains");
            for (int i = 0; i < savedApiDomainList.size(); i++) {
                String apiDomain = savedApiDomainList.get(i).getAsString();
                domainConfig.apiDomainMap.put(apiDomain, apiDomainToF2eDomain(apiDomain));
            }
        }

        return domainConfig;
    }

    /**
     * saveToDomainConfig
     * and update time mills
     *
     * @param domainConfig
     */
    private void saveToDomainConfig(String domainConfig) {
        // Two separate commits, so the config is persisted even if writing the timestamp fails.
        SharedPreferences prefs = context.getSharedPreferences(DOMAIN_SETTINGS(), Context.MODE_PRIVATE);
        prefs.edit().putString(SAVED_DOMAIN_CONFIG(), domainConfig).commit();

        // add timestamp
        String updateTime = Long.valueOf(System.currentTimeMillis()).toString();
        // Stored as a decimal string because needUpdateDomainConfig reads it back with
        // Long.parseLong.
        prefs.edit().putString(UPDATED_DOMAIN_TIME_MILLIS, updateTime).commit();
    }

    /**
     * removeSavedDomainConfig
     */
    private void removeSavedDomainConfig() {
        SharedPreferences prefs = context.getSharedPreferences(DOMAIN_SETTINGS(), Context.MODE_PRIVATE);
        prefs.edit().remove(SAVED_DOMAIN_CONFIG());
    }

    /**
     * needUpdateDomainConfig
     * check saved domain config needs update
     */
    private boolean needUpdateDomainConfig() {
        // get update time mills
        SharedPreferences prefs = context.getSharedPreferences(DOMAIN_SETTINGS(), Context.MODE_PRIVATE);
        // Defaults to 0 when nothing was saved, which makes the age in days very large and forces
        // an update.
        String updatedTimeString = prefs.getString(UPDATED_DOMAIN_TIME_MILLIS, "0");

        // calc update days
        Long updatedDays = (System.currentTimeMillis() - Long.parseLong(updatedTimeString)) / (1000 * 60 * 60 * 24);
        // Integer division truncates to whole days, and 1000*60*60*24 is 86,400,000, which fits in
        // an int. A config saved 2.9 days ago gives 2 and is kept; one saved 3.0 days ago gives 3
        // and is updated; a clock set back gives a negative age and no update.
        Log.i(TAG, "Updated Days : " + updatedDays + "/" + needUpdateDays);

        // if domain config is over 3 days, update config
        return updatedDays >= needUpdateDays;
    }

    /**
     * setLoginUrlToPreference
     *
     * @param loginUrl
     */
    private void setLoginUrlToPreference(String loginUrl) {
        SharedPreferences savedDomainPreference = context.getSharedPreferences(DOMAIN_SETTINGS(), Context.MODE_PRIVATE);
        // commit writes synchronously; the next launch reads the value back through
        // getDomainFromPreference.
        savedDomainPreference.edit().putString(SAVED_LOGIN_URL(), loginUrl).commit();
        Log.i(TAG, loginUrl + " Cached");
    }

    /**
     * setApiDomainToPreference
     *
     * @param apiDomain
     * @param domain
     */
    private void setApiDomainToPreference(String apiDomain, String domain) {
        SharedPreferences savedDomainPreference = context.getSharedPreferences(DOMAIN_SETTINGS(), Context.MODE_PRIVATE);
        // The API domain and the www domain are written under separate keys as two commits.
        savedDomainPreference.edit().putString(SAVED_API_DOMAIN(), apiDomain).commit();
        savedDomainPreference.edit().putString(SAVED_DOMAIN(), domain).commit();
        Log.i(TAG, apiDomain + " Cached");
    }

    /**
     * getDomainFromPreference
     *
     * @return SavedDomain
     */
    private Domain getDomainFromPreference() {
        SharedPreferences savedDomainPreference = context.getSharedPreferences(DOMAIN_SETTINGS(), Context.MODE_PRIVATE);
        // Missing keys read as empty strings, which makes the returned Domain invalid.
        String savedLoginUrl = savedDomainPreference.getString(SAVED_LOGIN_URL(), "");
        String savedApiDomain = savedDomainPreference.getString(SAVED_API_DOMAIN(), "");
        String savedDomain = savedDomainPreference.getString(SAVED_DOMAIN(), "");

        return new Domain(savedLoginUrl, savedApiDomain, savedDomain);
    }

    /**
     * removeDomainFromPreference
     */
    private void removeDomainFromPreference() {
        SharedPreferences savedDomainPreference = context.getSharedPreferences(DOMAIN_SETTINGS(), Context.MODE_PRIVATE);
        // Clears the three saved values, so the next getDomainFromPreference yields an invalid
        // triple and prepareDomain downloads a config.
        savedDomainPreference.edit().remove(SAVED_LOGIN_URL()).commit();
        savedDomainPreference.edit().remove(SAVED_API_DOMAIN()).commit();
        savedDomainPreference.edit().remove(SAVED_DOMAIN()).commit();
        Log.i(TAG, "All Domains & Urls are removed from cache");
    }

    /**
     * Reads DOMAIN_CONFIG_URL from the application meta-data, returning an empty string rather
     * than null when the package lookup fails, the manifest has no meta-data, or the key is
     * absent.
     */
    private String getDomainConfigURLFromManifest() {
        ApplicationInfo appInfo;
        String domainConfigUrl = "";
        try {
            appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all
            if (appInfo.metaData != null) {
                // Bundle.getString returns null for a missing key, and the check below turns that
                // into an empty string.
                domainConfigUrl = appInfo.metaData.getString("DOMAIN_CONFIG_URL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "manifest's domain config url is null");
            return domainConfigUrl;
        }

        if (domainConfigUrl != null && !domainConfigUrl.isEmpty()) {
            Log.i(TAG, "manifest's domain config url : " + domainConfigUrl);
        } else {
            return "";
        }

        return domainConfigUrl;
    }
}
