/*
 * Sends an HTTP request through a chain of fallbacks and reports each stage's outcome to a logging
 * endpoint. sendRequest stores the trace id, start time and request implementation on the
 * instance, then tries the URL directly (optionally with a cached replacement host). It retries
 * after a delay while the device has no network, and otherwise moves on to a BGP host, then to
 * router servers. A router returns a list of candidate hosts; these are probed in parallel, and
 * the first to answer serves the final request. Every step runs through BgpBack callbacks, so
 * control flows forward only through these nested callbacks. Host substitutions that worked are
 * kept in a static in-memory map and persisted through the adapter.
 */
package com.lanvelor.common.bgp2.flow;

import android.content.Context;
import android.text.TextUtils;

import com.lanvelor.common.bgp2.utils.LogUtil;
import com.lanvelor.common.bgp2.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A result of 1 means success, and -2 means the chain gave up; both end retrying. -1 marks a
 * failure that is reported to the caller without further fallback.
 */
public class BgpClientProxy {
    /**
     * Stage codes sent in error reports: L0 is the direct request, L1 the BGP host, L2 the router
     * list request, and L3 the HTTPDNS router request, the host probe and the final request.
     * AppSucc codes are reported too, not only failures.
     */
    public static final int AppErr_L0_api_res = 1113;
    public static final int AppErr_L1_api_res = 1114;
    public static final int AppErr_L2_router_res = 1115;
    public static final int AppErr_L3_router_httpdns = 1116;
    public static final int AppErr_L23_routerList_null = 1117;
    public static final int AppErr_L3_router_check1 = 1118;
    public static final int AppErr_L3_routerList_check = 1119;
    public static final int AppErr_L3_api_res = 1120;
    public static final int AppErr_L0T3_api_res = 1121;
    public static final int AppSucc_L1_api_res = 1122;
    public static final int AppSucc_L2_router_res = 1123;
    public static final int AppSucc_L3_router_httpdns = 1124;
    public static final int AppSucc_L3_router_check1 = 1125;
    public static final int AppSucc_L3_api_res = 1126;
    public static final int AppErr_L23_last_routerList_null  = 1127;
    /**
     * Keyed by main host and shared by every instance through saveHostInfo; lookups miss and fall
     * back to a fresh HostInfo holding only mainHost.
     */
    private static final Map<String, HostInfo> hostInfos = new HashMap<>();
    /**
     * Router URLs used when the HostInfo for a host has none of its own.
     */
    public static final List<String> GLOBAL_ROURERS = new ArrayList<>();
    /**
     * Hosts listed here make getExceptionCode add 10000 to every reported code.
     */
    public static final List<String> YD_HOSTS = new ArrayList<>();
    public static String LOG_URL = "https://apm.example/api/apm/YOUR_APM_APP_ID";
    /**
     * Set by sendRequest so that logError can report use_time; it stays -1 before the first
     * request, and -1 is then reported.
     */
    private long startTime = -1;
    BgpAdapter adapter;
    /**
     * In-memory layer over the adapter's local storage, filled lazily by getCacheHost. It is
     * synchronized because callbacks may arrive on async threads.
     */
    private static final Map<String, CacheHostEntry> cacheHosts = Collections.synchronizedMap(new HashMap<String, CacheHostEntry>());
    private String currentHost;
    private IBgpRequest requestImpl;
    private String traceId;
    /**
     * Lets getErrMsg turn a stage code into its constant name; an unknown code yields null.
     */
    private static final HashMap<Integer, String> errMsgs = new HashMap<>();
    static {
        errMsgs.put(AppErr_L0_api_res, "AppErr_L0_api_res");
        errMsgs.put(AppErr_L1_api_res, "AppErr_L1_api_res");
        errMsgs.put(AppErr_L2_router_res, "AppErr_L2_router_res");
        errMsgs.put(AppErr_L3_router_httpdns, "AppErr_L3_router_httpdns");
        errMsgs.put(AppErr_L23_routerList_null, "AppErr_L23_routerList_null");
        errMsgs.put(AppErr_L3_router_check1, "AppErr_L3_router_check1");
        errMsgs.put(AppErr_L3_api_res, "AppErr_L3_api_res");
        errMsgs.put(AppErr_L0T3_api_res, "AppErr_L0T3_api_res");
        errMsgs.put(AppErr_L3_routerList_check, "AppErr_L3_routerList_check");
        errMsgs.put(AppSucc_L1_api_res, "AppSucc_L1_api_res");
        errMsgs.put(AppSucc_L2_router_res, "AppSucc_L2_router_res");
        errMsgs.put(AppSucc_L3_router_httpdns, "AppSucc_L3_router_httpdns");
        errMsgs.put(AppSucc_L3_router_check1, "AppSucc_L3_router_check1");
        errMsgs.put(AppSucc_L3_api_res, "AppSucc_L3_api_res");
        errMsgs.put(AppErr_L23_last_routerList_null, "AppErr_L23_last_routerList_null");
    }


    /**
     * All platform work (networking state, storage, JSON, hashing, async and delayed execution)
     * goes through this adapter.
     */
    BgpClientProxy(Context context, boolean isLog) {
        adapter = new BgpAdapterImpl(context, isLog);
    }

    /**
     * Uses the currentHost set by sendRequest. For example, 1113 becomes 11113 when that host is
     * in YD_HOSTS.
     */
    private int getExceptionCode(int httpCode) {
        if (!TextUtils.isEmpty(currentHost) && YD_HOSTS.contains(currentHost)) {
            return httpCode + 10000;
        }

        return httpCode;
    }

    private String toJsonStr(HashMap<String, String> map) {
        return adapter.mapToJsonStr(map);
    }

    /**
     * Adds device and app fields from the adapter to the map in place, skipping blank values. The
     * same map comes back, so null input returns null.
     */
    private Map<String, String> addCommonParams(Map<String, String> map) {
        if (map == null) return null;

        addFnInfo(map, "fngid");
        addFnInfo(map, "fnpid");
        addFnInfo(map, "cid");
        addFnInfo(map, "aid");
        addFnInfo(map, "oid");
        addFnInfo(map, "rid");
        addFnInfo(map, "deviceType");
        addFnInfo(map, "sdkVersion");
        addFnInfo(map, "operatorName");
        addFnInfo(map, "screen");
        addFnInfo(map, "phoneBrand");
        return map;
    }

    /**
     * Holds the fields of the last L0 failure on this instance so later stage reports can carry
     * them along with their own r_ fields.
     */
    private HashMap<String, String> errorLogMap;

    /**
     * Builds a JSON report of one stage result and POSTs it to LOG_URL through RequestDefault,
     * ignoring the response. It returns early when the adapter says no logging is needed.
     */
    private void logError(int exceptionCode, String finalUrl, String traceId, BgpResponse res) {
        if (!adapter.isNeedLog()) {
            LogUtil.i("== haiwai plat no need log ==");
            return;
        }

        // Changes the caller's response object too, so any later reader of res sees -1 instead of
        // 0.
        if (res.httpCode == 0) {
            res.httpCode = -1;
        }

        // Prefers the exception message when there is one, else the response message.
        String expt = res.exception == null ? res.msg : res.exception.getMessage();
        HashMap<String, String> map = new HashMap<>();

        // Only the direct-request failure starts a new base record. Every other code copies that
        // base and adds r_-prefixed fields, so one report shows both the first failure and the
        // current stage.
        if (exceptionCode == AppErr_L0_api_res) {
            map.put("code", res.httpCode + "");
            map.put("msg", getErrMsg(exceptionCode));
            map.put("url", finalUrl);
            map.put("main_domain", adapter.getHost(finalUrl));
            map.put("time", res.time + "");
            map.put("expt", expt);
            map.put("response", res.data);
            errorLogMap = map;
        } else {
            // May be null if no L0 failure has been logged yet on this instance, as on the
            // BGP-disabled path where only later stages log.
            if (errorLogMap != null) {
                map.putAll(errorLogMap);
            }

            map.put("r_code", res.httpCode + "");
            map.put("r_msg", getErrMsg(exceptionCode));
            map.put("r_url", finalUrl);
            map.put("r_domain", adapter.getHost(finalUrl));
            map.put("r_time", res.time + "");
            map.put("r_expt", expt);
            map.put("r_response", res.data);
        }

        // A missing trace id falls back to the one from sendRequest, or a new one (current millis
        // plus 17 random characters) if none exists yet.
        if (TextUtils.isEmpty(traceId)) {
            if (TextUtils.isEmpty(this.traceId)) {
                this.traceId = System.currentTimeMillis() + StringUtil.getRandomString(17);
            }
            traceId = this.traceId;
        }
        map.put("trace_id", traceId);
        // Both this and the code param below go through getExceptionCode, so they carry the +10000
        // offset for hosts in YD_HOSTS.
        map.put("exception_code", getExceptionCode(exceptionCode) + "");
        map.put("sdk_version", adapter.getFnInfoValue("fnsdkVersion"));
        // Elapsed time since sendRequest, covering every fallback stage so far.
        map.put("use_time", startTime > 0 ? (System.currentTimeMillis() - startTime) + "" : "-1");

        String log = toJsonStr(map);
        LogUtil.i("上报的错误信息：" + log);

        BgpParam logParam = new BgpParam();
        logParam.method = "POST";
        // Falls back to the built-in URL when LOG_URL has been set to null or empty.
        logParam.url = isEmptyStr(LOG_URL) ? "https://apm.example/api/apm/YOUR_APM_APP_ID" : LOG_URL;

        Map<String, String> params = new HashMap<>();
        String uid = adapter.getUid();
        uid = isEmptyStr(uid) ? "0" : uid;
        String serverId = TextUtils.isEmpty(adapter.getSerId())?"0": adapter.getSerId();
        params.put("server_id", serverId);
        params.put("uid", uid);
        params.put("log_time", adapter.getCurTimeMS() + "");
        params.put("code", getExceptionCode(exceptionCode) + "");
        params.put("code_msg", log);
        params.put("did", adapter.getChannelField("deviceId"));
        String device = "android";
        params.put("device", device);
        params.put("device_name", adapter.getChannelField("deviceName"));
        params.put("game_version", adapter.getChannelField("appVer"));
        params.put("pkg", adapter.getChannelField("pkg"));
        params.put("os", device);
        params.put("os_version", adapter.getChannelField("osVer"));
        params.put("Mno", adapter.getChannelField("operatorName"));
        params.put("Nm", adapter.getChannelField("networkName"));
        // Uses fnchannel, or fnptag when fnchannel is empty.
        params.put("channel", TextUtils.isEmpty(adapter.getChannelField("fnchannel")) ? adapter.getChannelField("fnptag") : adapter.getChannelField("fnchannel"));
        params.put("geo", "");
        addCommonParams(params);
        logParam.params = params;

        // Uses RequestDefault rather than the caller's requestImpl, so reports do not depend on
        // the caller's request implementation and are not retried or rerouted.
        doRequestWith(logParam.url, logParam, new BgpBack() {
                    @Override
                    public void onBack(int httpCode, String msg, BgpResponse res) {
                    }
                },
                new RequestDefault());
    }

    /**
     * Stage L0: sends to curUrl with the caller's implementation. requestCount counts delayed
     * retries from 0, so a retryCount of 2 allows up to three attempts, all made while the network
     * is reported down.
     */
    private void sendWithRetry(final int requestCount, final String curUrl, final BgpParam param, final HostInfo hostInfo,
                               final String traceId, final BgpBack back) {
        doRequest(curUrl, param,
                new BgpBack() {
                    @Override
                    public void onBack(int httpCode, String msg, final BgpResponse res) {
                        // On success (1) or give-up (-2) the result goes straight to the caller.
                        // shouldStopRetry also caches the host mapping on success.
                        if (!shouldStopRetry(httpCode, res)) {
                            // With a network, a failure is blamed on the host and not on
                            // connectivity, so the chain moves to the BGP and router fallbacks
                            // rather than retrying.
                            if (checkNet()) {
                                logError(AppErr_L0_api_res, res.requestUrl, traceId, res);
                                // Drops the cached replacement for the original host, so the next
                                // sendRequest with useCacheHost starts from the raw URL again.
                                // This also resets dcDuration.
                                removeCacheHost(adapter.getHost(res.rawUrl));

                                requestViaBgp(param, hostInfo, traceId, new BgpBack() {
                                    @Override
                                    public void onBack(int httpCode, String msg, BgpResponse res) {
                                        callBack(back, httpCode, msg, res);
                                    }
                                });
                                return;
                            } else {
                                // Without a network, the request is retried after
                                // param.retryDelay. After the last retry the L0T3 failure is
                                // logged and the failure is passed to the caller.
                                if (requestCount < param.retryCount) {
                                    sendWithRetryDelayed(requestCount + 1, curUrl, param, hostInfo, traceId, back);
                                    return;
                                } else {
                                    logError(AppErr_L0T3_api_res, res.requestUrl, traceId, res);
                                }
                            }
                        }
                        callBack(back, httpCode, msg, res);
                    }
                });
    }

    /**
     * Defers sendWithRetry through the adapter's delay mechanism; param.retryDelay is passed as
     * the delay unchanged.
     */
    final void sendWithRetryDelayed(final int requestCount, final String curUrl, final BgpParam param, final HostInfo hostInfo,
                                      final String traceId, final BgpBack back) {
        runDelayed(new BgpAdapter.DelayBack() {
            @Override
            public void onBack() {
                sendWithRetry(requestCount, curUrl, param, hostInfo, traceId, back);
            }
        }, param.retryDelay);
    }

    final boolean checkNet() {
        return adapter.hasNet();
    }

    /**
     * Besides deciding, this has a side effect: on success it records that the original host was
     * served by the host actually used. cacheHost does nothing when the two are equal.
     */
    private boolean shouldStopRetry(int httpCode, BgpResponse res) {
        if (httpCode == 1) {
            String rawHost = adapter.getHost(res.rawUrl);
            String dcHost = adapter.getHost(res.requestUrl);
            cacheHost(rawHost, dcHost);
        }

        return httpCode == 1 || httpCode == -2;
    }

    final String replaceHost(String url, String newHost) {
        if (isEmptyStr(newHost) || isEmptyStr(url)) {
            return url;
        }

        String host = adapter.getHost(url);
        int i = url.indexOf(host);
        if (i > 0) {
            url = url.substring(0, i) + newHost + url.substring(i + host.length());
        }

        return url;
    }

    public static String getErrMsg(int errCode) {
        return errMsgs.get(errCode);
    }

    /**
     * Stage L1: retries the request against hostInfo.bgpHost. When BGP is off, or no host is
     * known, it goes straight to the router stage.
     */
    private void requestViaBgp(final BgpParam param, final HostInfo hostInfo, final String traceId, final BgpBack back) {
        LogUtil.i("执行 L1");
        if (!param.useBgp || hostInfo == null || isEmptyStr(hostInfo.bgpHost)) {
            requestRouters(param, hostInfo, traceId, back);
            return;
        }

        String newUrl = replaceHost(param.url, hostInfo.bgpHost);
        // The BGP attempt is made only once. Success is logged and returned, and any other result
        // goes to the router stage.
        doRequest(newUrl, param, new BgpBack() {
            @Override
            public void onBack(int httpCode, String msg, BgpResponse res) {
                if (shouldStopRetry(httpCode, res)) {
                    logError(AppSucc_L1_api_res, res.requestUrl, traceId, res);
                    callBack(back, httpCode, msg, res);
                } else {
                    LogUtil.i("bgp url 的错误日志");
                    logError(AppErr_L1_api_res, res.requestUrl, traceId, res);
                    requestRouters(param, hostInfo, traceId, back);
                }
            }
        });
    }

    /**
     * Stage L2 entry: picks the host's own router list first, then the global list.
     * HostInfo.mainHost becomes the cache key sent as h.
     */
    private void requestRouters(final BgpParam param, final HostInfo hostInfo, final String traceId, final BgpBack back) {
        if (!param.useRouter) {
            callBack(back, -1, "no need request router", new BgpResponse());
            return;
        }
        LogUtil.i("doL2 2");

        // A null hostInfo skips both lists, so the caller gets -1 "no router url".
        if (hostInfo != null && hostInfo.routerUrls != null && hostInfo.routerUrls.size() > 0) {
            requestRouterAt(0, hostInfo.mainHost, hostInfo.routerUrls, param, traceId, back);
            return;
        }

        if (hostInfo != null && GLOBAL_ROURERS.size() > 0) {
            requestRouterAt(0, hostInfo.mainHost, GLOBAL_ROURERS, param, traceId, back);
            return;
        }

        callBack(back, -1, "no router url", new BgpResponse());
    }

    /**
     * 请求router urls
     *
     * @param index  第几个router host
     * @param h      cache key
     * @param router routers
     */
    private void requestRouterAt(final int index, final String h, final List<String> router,
                                 final BgpParam param, final String traceId, final BgpBack back) {
        // Walks the router list one index at a time, each step started from the previous step's
        // failure callback. Reaching the end returns -2.
        if (router == null) {
            callBack(back, -2, "no router url", new BgpResponse());
            return;
        }

        LogUtil.i(index+"router 域名的个数：" + router.size() + " paramurl:" + param.url);
        if (index >= router.size()) {
            callBack(back, -2, "request all router url err", new BgpResponse());
            return;
        }
        final String url = router.get(index);
        // If an empty host list was recorded for this key within the last three hours, no router
        // is contacted. The caller gets -2 right away and the event is logged.
        if(isRouterCached(h)){
            BgpResponse bgpResponse = new BgpResponse();
            bgpResponse.httpCode =-1;
            bgpResponse.msg = "back list is null for 3 hour ago";
            bgpResponse.time = 0;
            bgpResponse.rawUrl = param.url;
            bgpResponse.requestUrl = url;
            LogUtil.i("log router null key:router"+param.url);
            logError(AppErr_L23_last_routerList_null, url, traceId, bgpResponse);
            callBack(back, -2, "back list is null for 3 hour ago", new BgpResponse());
        }else{
            LogUtil.i("no log router null key:router"+AppErr_L23_last_routerList_null);
            // Asks this router for hosts by plain host name first; the anonymous listener below
            // also receives the HTTPDNS retry of the same router.
            requestRouterList(false, url, "", h, new onRouterUrlBack() {
                @Override
                public void onUrlErr(boolean isHttpDns, String httpDnsHost, BgpResponse res) {
                    logError(isHttpDns ? AppErr_L3_router_httpdns : AppErr_L2_router_res, res.requestUrl,
                            traceId, res);
                    // After a plain failure with HTTPDNS enabled, the same router is retried once
                    // by IP. Because fetchRouterUrls reports back to this same listener with
                    // isHttpDns true, a second failure moves to the next router.
                    if (isHttpDns || !param.useHttpDns) { // 开启httpdns, 重试完成或者未开启重试直接走循环
                        requestRouterAt(index + 1, h, router, param, traceId, back);
                    } else {
                        fetchRouterUrls(httpDnsHost, h, this);
                    }
                }

                @Override
                public void onUrlSucc(boolean isHttpDns, String httpDnsHost, final List<String> backList, BgpResponse res) {
                    logError(isHttpDns ? AppSucc_L3_router_httpdns : AppSucc_L2_router_res, res.requestUrl, traceId, res);
                    // An empty list records the time for this key, so isRouterCached blocks router
                    // requests for three hours. The chain ends with -1 and no later router is
                    // tried.
                    if (backList == null || backList.size() <= 0) {
                        logError(AppErr_L23_routerList_null, res.requestUrl, traceId, res);
                        saveRouterTime(h);
                        callBack(back, -1, "router back list is null", new BgpResponse());
                        return;
                    }

                    // Probes every returned host; only the first one to answer is used.
                    testReserveSpeed(backList, traceId, new ReserveBack() {
                        @Override
                        public void onReserveBack(boolean result, String reserveHost, String reserveUrl, final BgpResponse reserveRes) {
                            if (result) {
                                // The caller's original URL keeps its path and query and only gets
                                // the probed host. Whatever the final request returns goes to the
                                // caller, and on success shouldStopRetry caches that host for the
                                // original host.
                                String finalUrl = replaceHost(param.url, reserveHost);
                                doRequest(finalUrl, param, new BgpBack() {
                                    @Override
                                    public void onBack(int httpCode, String msg, BgpResponse res) {
                                        int exceptionCode = shouldStopRetry(httpCode, res) ? AppSucc_L3_api_res : AppErr_L3_api_res;
                                        logError(exceptionCode, res.requestUrl, traceId, res);
                                        callBack(back, httpCode, msg, res);
                                    }
                                });
                            } else {
                                // When every probe fails the chain ends here with -1; no further
                                // router index is tried.
                                logError(AppErr_L3_routerList_check, reserveRes.requestUrl, traceId, reserveRes);
                                callBack(back, -1, "test reserve speed err, no invalid reserve url", reserveRes);
                            }
                        }
                    });
                }
            });
        }

    }

    private void runAsync(BgpAdapter.AsyncOperation operation) {
        adapter.executeAsyncTask(operation);
    }

    interface ReserveBack {
        void onReserveBack(boolean result, String reserveHost, String reserveUrl, BgpResponse res);
    }

    /**
     * Shared by all probe callbacks of the current round so that only the first success triggers
     * onReserveBack; it is reset at the start of each round.
     */
    volatile boolean reserveSucc = false;
    /**
     * Entry lifetime read from the winning probe, applied by cacheHost when positive and reset to
     * -1 by removeCacheHost.
     */
    volatile long dcDuration = -1;

    /**
     * 测试本轮的备用地址
     *
     * @param reserveList 测试的地址列表
     * @param onReserveBack 本轮备用地址的测试结果 如果有多个备用地址测试成功则取最快的那一个的结果
     */
    private void testReserveSpeed(final List<String> reserveList, final String traceId, final ReserveBack onReserveBack) {
        // Each probe GETs /noc.txt on one host over HTTPS with RequestDefault. Answers are counted
        // so failure is reported only once, after the last answer, and only if nothing succeeded.
        // The list must not be empty, or no answer ever arrives; requestRouterAt checks this
        // beforehand.
        reserveSucc = false;

        // Counts answers from every probe, success or not, so that the last one to answer can tell
        // whether the round failed.
        final AtomicInteger answerCount = new AtomicInteger(0);
        for (final String host : reserveList) {
            final BgpParam param = new BgpParam();
            HashMap<String, String> map = new HashMap<>();
            addCommonParams(map);
            param.params = map;

            param.url = "https://" + host + "/noc.txt";
            param.method = "GET";

            doRequestWith(param.url, param, new BgpBack() {
                @Override
                public void onBack(int httpCode, String msg, BgpResponse res) {
                    int lastIndex = answerCount.incrementAndGet();
                    if (httpCode == 1) {
                        logError(AppSucc_L3_router_check1, res.requestUrl, traceId, res);
                        // Later successes skip this block, are still logged, and then fall through
                        // without calling back, because reserveSucc is already true.
                        if (!reserveSucc) {
                            reserveSucc = true;
                            BgpJson bgpJson = new BgpJsonIpm(res.data);
                            // A dc_duration below 0 is replaced by 7200. Without the key,
                            // dcDuration keeps its previous value.
                            if(bgpJson.hasKey("dc_duration")){
                                dcDuration = bgpJson.getLong("dc_duration");
                                if(dcDuration<0){
                                    dcDuration = 7200;
                                }
                            }
                            if (onReserveBack != null) {
                                onReserveBack.onReserveBack(true, host, param.url, res);
                            }
                            return;
                        }
                    } else {
                        logError(AppErr_L3_router_check1, res.requestUrl, traceId, res);
                    }

                    //返回失败的情况，没有其他autourl可以尝试了
                    if (lastIndex >= reserveList.size() && !reserveSucc) {
                        // Fires only on the last answer of the round, and only when no probe
                        // succeeded; earlier failures just wait.
                        onReserveBack.onReserveBack(false, host, param.url, res);
                    }
                }
            }, new RequestDefault());
        }
    }

    /**
     * Uses the caller's requestImpl set in sendRequest; the log, router and probe requests call
     * doRequestWith with RequestDefault instead.
     */
    private void doRequest(final String url, final BgpParam param, final BgpBack back) {
        doRequestWith(url, param, back, requestImpl);
    }

    private void doRequestWith(final String url, final BgpParam param, final BgpBack back, final IBgpRequest request) {
        LogUtil.i("==========doRequest curUrl:" + url);
        // With param.async the request runs on the adapter's async executor, so callbacks may
        // arrive off the calling thread.
        if (!param.async) {
            doRequestDirect(url, param, back, request);
        } else {
            runAsync(new BgpAdapter.AsyncOperation() {
                @Override
                public void onAsyncBack() {
                    LogUtil.i("==========onAsyncBack===========");
                    doRequestDirect(url, param, back, request);
                }
            });
        }
    }

    /**
     * Wraps the implementation's callback to fill the fields that later stages rely on. A null
     * implementation fails with -1.
     */
    private void doRequestDirect(final String url, final BgpParam param, final BgpBack back, IBgpRequest request) {
        if (request == null) {
            callBack(back, -1, "request impl is empty", new BgpResponse());
            return;
        }

        // Measures only this one call; logError reports it as time or r_time.
        final long startMs = System.currentTimeMillis();
        request.doRequest(url, param, new BgpBack() {
            @Override
            public void onBack(int httpCode, String msg, BgpResponse res) {
                if (res == null) {
                    res = new BgpResponse();
                }

                res.time = System.currentTimeMillis() - startMs;
                // Fills in missing URLs so logging and host caching can read requestUrl (the URL
                // actually hit) and rawUrl (the caller's original URL).
                if (isEmptyStr(res.requestUrl)) {
                    res.requestUrl = url;
                }
                if (isEmptyStr(res.rawUrl)) {
                    res.rawUrl = param.url;
                }

                callBack(back, httpCode, msg, res);
            }
        });
    }

    /**
     * Null-safe dispatch used for every result delivered to a callback.
     */
    void callBack(BgpBack back, int httpCode, String msg, BgpResponse res) {
        if (back != null) {
            back.onBack(httpCode, msg, res);
        }
    }

    /**
     * Resolves the router's host through the adapter's HTTPDNS, then asks the same router by IP.
     * An empty or "0" IP counts as an HTTPDNS failure so the caller moves on.
     */
    private void fetchRouterUrls(final String mainHost, final String h, final onRouterUrlBack back) {
        final String finalHost = adapter.getHost(mainHost);

        adapter.getHttpdnsIpByHost(finalHost, new BgpAdapter.HttpDnsBack() {
            @Override
            public void onHttpDnsBack(String host, String ip) {
                if (!isEmptyStr(ip) && !ip.equals("0")) {
                    requestRouterList(true, mainHost, ip, h, back);
                } else {
                    BgpResponse res = new BgpResponse();
                    res.msg = "get httpdns ip err";
                    back.onUrlErr(true, mainHost, res);
                }
            }
        });
    }

    /**
     * 请求router地址列表
     *
     * @param h key值 也可以叫cache key
     */
    final void requestRouterList(final boolean isHttpDns, final String url, String ip, final String h, final onRouterUrlBack back) {
        // GETs a router with the cache key h and a signature: adapter.md5 of h, "_vendor_" and the
        // adapter's sign key. On HTTPDNS it connects to the IP and sends the original host name in
        // the Host header.
        BgpParam param = new BgpParam();
        param.method = "GET";
        param.url = url;
        Map<String, String> map = new HashMap<>();
        map.put("h", h);
        map.put("sign", adapter.md5(h+ "_vendor_" + adapter.getSignKey()));
        addCommonParams(map);
        param.params = map;
        String curUrl = url;

        if (isHttpDns && !isEmptyStr(ip) && !ip.equals("0")) {
            curUrl = replaceHost(url, ip);
            // The Host header carries the router's real name, since the URL now holds only the IP.
            param.headers.put("Host", adapter.getHost(url));
            LogUtil.i("router 设置的请求头："+adapter.getHost(url));
        }

        doRequestWith(curUrl, param, new BgpBack() {
            @Override
            public void onBack(int httpCode, String msg, BgpResponse res) {
                if (httpCode == 1) {
                    List<String> backList = new ArrayList<>();
                    try {
                        BgpJson bgpJson = new BgpJsonIpm(res.data);
                        // Only string entries of "list" are kept. A missing or empty list still
                        // counts as success, with an empty result, which the caller handles.
                        if (bgpJson.hasKey("list")) {
                            List list = bgpJson.getList("list");
                            if(list!=null && list.size()>0){
                                for(Object obj:list){
                                    if (obj instanceof String){
                                        backList.add((String)obj);
                                    }
                                }
                            }
                        }
                        if (back != null) {
                            back.onUrlSucc(isHttpDns, url, backList, res);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        if (back != null) {
                            // A response that cannot be parsed is treated like a failed request.
                            // The listener always gets the original router URL, not the IP form,
                            // so an HTTPDNS retry resolves the real host.
                            back.onUrlErr(isHttpDns, url, res);
                        }
                    }
                } else {
                    if (back != null) {
                        back.onUrlErr(isHttpDns, url, res);
                    }
                }
            }
        }, new RequestDefault());
    }

    /**
     * Blank adapter values are left out, not sent as empty fields.
     */
    private void addFnInfo(Map<String, String> map, String key) {
        if (map != null) {
            String value = adapter.getFnInfoValue(key);
            if (!isEmptyStr(value)) {
                map.put(key, value);
            }
        }
    }

    /**
     * isHttpDns tells the listener whether the result came from the IP retry. httpDnsUrl is the
     * router URL that was requested.
     */
    interface onRouterUrlBack {
        void onUrlErr(boolean isHttpDns, String httpDnsUrl, BgpResponse res);

        void onUrlSucc(boolean isHttpDns, String httpDnsUrl, List<String> router, BgpResponse res);
    }

    final boolean isEmptyStr(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Reads the static map; HostInfo objects get in only through saveHostInfo.
     */
    HostInfo getHostInfo(String currentHost) {
        return hostInfos.get(currentHost);
    }

    void runDelayed(BgpAdapter.DelayBack delayBack, long delayTime) {
        adapter.execDelay(delayBack, delayTime);
    }

    /**
     * Entry point. It resets the per-request trace id and start time and stores the implementation
     * before checking param, so even a rejected call changes this instance's state.
     */
    void sendRequest(BgpParam param, final BgpBack back, IBgpRequest request) {
        traceId = System.currentTimeMillis() + StringUtil.getRandomString(17);
        startTime = System.currentTimeMillis();
        requestImpl = request;
        if (param == null) {
            callBack(back, -1, "param is null", new BgpResponse());
            return;
        }
        if (isEmptyStr(param.url)) {
            callBack(back, -1, "url is empty", new BgpResponse());
            return;
        }

        String curUrl = param.url;
        // The host of the original URL is the key for HostInfo, for the cached-host lookup and for
        // YD_HOSTS matching.
        String key = adapter.getHost(curUrl);
        currentHost = key;

        HostInfo hostInfo = getHostInfo(currentHost);
        if (hostInfo == null) {
            hostInfo = new HostInfo();
            hostInfo.mainHost = key;
        }

        // Swaps in a cached replacement host if one is still valid; otherwise getValidHost returns
        // "" and the URL stays as is.
        if (param.useCacheHost) {
            curUrl = replaceHost(param.url, getValidHost(key));
        }

        sendWithRetry(0, curUrl, param, hostInfo, traceId, back);
    }

    /**
     * Later sendRequest calls for this main host use the saved BGP host and router URLs.
     */
    void saveHostInfo(HostInfo hostInfo) {
        LogUtil.i("保存的host: " + hostInfo.mainHost + " hostInfo:" + hostInfo.toString());
        hostInfos.put(hostInfo.mainHost, hostInfo);
    }

    /**
     * Reads the in-memory map first and falls back to the adapter's local storage, caching what it
     * loads. It returns null when neither has an entry, and local storage is checked again on the
     * next call.
     */
    private CacheHostEntry getCacheHost(String host) {
        if (!cacheHosts.containsKey(host)) {
            String jsonStr = adapter.getFromLocal(host);
            LogUtil.i("jsonStr:" + jsonStr);
            if (!isEmptyStr(jsonStr)) {
                Map<String, String> map = adapter.jsonStrToMap(jsonStr);
                CacheHostEntry cacheHostEntry = new CacheHostEntry().mapToCacheHost(map);
                cacheHosts.put(host, cacheHostEntry);
            }
        } else {
            LogUtil.i("contain:" + host);
        }

        return cacheHosts.get(host);
    }

    /**
     * 缓存host的真正地址
     */
    void cacheHost(String rawHost, String dcHost) {
        // Equal hosts mean the original host worked directly, so nothing is stored.
        if (rawHost.equals(dcHost)){
            LogUtil.i("mainHost equals validHost no need cache");
            return;
        }
        CacheHostEntry c = getCacheHost(rawHost);
        if (c == null) {
            c = new CacheHostEntry();
        }
        // An entry that is still valid keeps its first cacheTime, so repeated successes do not
        // extend its life; only a new or expired entry restarts the clock.
        if (!c.isValid(adapter.getCurTimeS())) {
            c.cacheTime = adapter.getCurTimeS();
        }
        c.mainHost = rawHost;
        c.validHost = dcHost;
        // A positive dcDuration from the last probe round replaces the entry's own lifetime.
        if(dcDuration>0){
            c.duration = dcDuration;
        }
        cacheHosts.put(c.mainHost, c);
        Map<String, String> map = c.toMap();

        String jsonStr = adapter.mapToJsonStr(map);
        LogUtil.i("save jsonStr:" + jsonStr);
        adapter.saveToLocal(c.mainHost, jsonStr);
    }

    /**
     * Clears both the memory entry and the persisted copy. dcDuration is reset so a later
     * cacheHost does not reuse the old probe's lifetime.
     */
    void removeCacheHost(String host) {
        cacheHosts.remove(host);
        adapter.deleteCacheHost(host);
        dcDuration = -1;
    }

    /**
     * 上次搜索的router 的失效策略 每3小时 失效一次
     */
    final void saveRouterTime(String host){
        // Stores current seconds followed by "true" under "router_" plus the key; isRouterCached
        // parses this format.
        adapter.saveToSp("router_" + host, (System.currentTimeMillis()/1000)+"true");
    }

    /**
     * Expects 10 digits of seconds followed by "true", 14 characters in all. The key counts as
     * cached for 3*3600 = 10800 seconds after that time. A missing, short or unparsable value, or
     * any thrown error, gives false.
     */
    private boolean isRouterCached(String host){
        long cachedTime = 0;
        boolean isCached = false;
        try {
            String cachedTimeStr = adapter.getFromSp("router_" + host);
            if(TextUtils.isEmpty(cachedTimeStr)){
                isCached = false;
            }else if (cachedTimeStr!=null &&
                    cachedTimeStr.length()>=14){
                cachedTime = Long.parseLong(cachedTimeStr.substring(0,10));
                String canRequest = cachedTimeStr.substring(10, cachedTimeStr.length());
                isCached = canRequest.equals("true") && cachedTime>0 &&
                        (cachedTime+3*3600)> System.currentTimeMillis()/1000;
            }else{
                isCached = false;
            }
        } catch (Throwable ignored) {
        }
        return isCached;
    }

    /**
     * 如果cache host 不存在，返回空字符串
     */
    String getValidHost(String key) {
        LogUtil.i("host:" + key);
        CacheHostEntry hostEntry = getCacheHost(key);
        LogUtil.i("cacheHostEntry:" + (hostEntry != null ? hostEntry.toString() + " isValid:" + hostEntry.isValid(adapter.getCurTimeS()) : "cacheHostEntry is null"));
        // Only a valid entry's validHost is returned; expired entries stay cached but yield "".
        if (hostEntry != null && hostEntry.isValid(adapter.getCurTimeS())) {
            return hostEntry.validHost;
        }

        return "";
    }
}
