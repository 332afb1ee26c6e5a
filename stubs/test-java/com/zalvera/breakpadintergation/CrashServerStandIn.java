// Stand-in for the crash server (a server that can't be had here): listens on this machine where
// the manifest's setting points and keeps the reports posted to it.
package com.zalvera.breakpadintergation;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalvera.android.dwarves.util.StringStreamReader;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CrashServerStandIn {

    public final List<String> mReports = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer mServer;

    public CrashServerStandIn(Context context) throws Exception {
        URL address = new URL(context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("com.zalvera.breakpadintergation.CRASH_SERVER_URL"));
        mServer = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        mServer.createContext(address.getPath(), new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                mReports.add(new StringStreamReader(exchange.getRequestBody()).toString());
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }
}
