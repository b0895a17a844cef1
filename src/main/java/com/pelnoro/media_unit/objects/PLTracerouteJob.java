/*
 * Builds a hop list towards an address by running one ping per TTL from 1 upward. Each ping runs
 * as a child PLExecJob, and its ready callback appends the output and starts the next ping. At 20
 * the collected output is parsed. Lines from responders are reduced to their addresses,
 * deduplicated in first-seen order into route, formatted as a numbered column and stored in
 * returnValue before the job reports ready.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.Function;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class PLTracerouteJob extends PLExecJob {
    private String ipAddress;
    /**
     * Passed to ping as -t, starting at 1 and raised by one per ping until it reaches 20.
     */
    private int timeout = 1;
    /**
     * Distinct responder addresses in the order they first appeared.
     */
    private List<String> route = new ArrayList<>();

    public PLTracerouteJob(String ipAddress) {
        super("Traceroute " + ipAddress, "traceroute " + ipAddress);
        name = "Traceroute " + ipAddress;
        this.ipAddress = ipAddress;
    }

    // Pings with an increasing TTL (up to 20) and collects the output
    @Override
    protected void go1() {
        // -c 1 sends a single packet, so each step probes exactly one TTL.
        String commandLine = "/system/bin/ping -t " + timeout + " -c 1 " + ipAddress;
        final PLExecJob job = new PLExecJob(null, commandLine);
        job.OnBusyListenersOnUI.add(new OnReadyListener<PLExecJob>() {
            @Override
            public void onReady(PLExecJob sender) {
                // The chain is driven by callbacks: each completed ping either starts the next one
                // or, at the limit, moves on to parsing.
                if (timeout == 20) {
                    go2();
                } else {
                    returnValue += "\n" + sender.returnValue;
                    timeout++;
                    go1();
                }
            }
        });
        job.go();
    }

    protected void go2() {
        String[] split = StringUtils.split(returnValue, "\n");
        List<String> list = new ArrayList<String>(Arrays.asList(split));
        list = ListsEx.filter(list, new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                // Keeps only lines naming a responder: "From ..." lines from intermediate hops and
                // "64 bytes from ..." echo replies.
                return input.startsWith("From ")
                        || input.startsWith("64 bytes from ");
            }
        });
        list = ListsEx.transform(list, new Function<String, String>() {
            @Override
            public String apply(String input) {
                String ip = input.substring(input.toUpperCase().indexOf("FROM ")
                        + 5);
                ip = ip.substring(0, ip.indexOf(":"));
                return ip;
            }
        });
        // Deduplication matters because the destination answers every TTL beyond its hop count.
        for (int i = 0; i < list.size(); i++) {
            if (!route.contains(list.get(i))) {
                route.add(list.get(i));
            }
        }
        go3();
    }

    protected void go3() {
        List<String> routes = new ArrayList<>();
        for (int i = 0; i < route.size(); i++) {
            // Pads so addresses line up. Example with 12 hops: len is 2, so hop 3 gets 2-1+2 = 3
            // spaces ("3   ip") and hop 12 gets 2 ("12  ip").
            int len = String.valueOf(route.size()).length();
            int num = String.valueOf(i + 1).length();
            routes.add(String.format(Locale.ENGLISH, "%d%s%s",
                    i + 1,                // #
                    StringUtils.repeat(" ", len - num + 2),
                    route.get(i)          // IP
            ));
        }
        returnValue = StringUtils.join(routes, "\n");
        // Completion is reported only here, after all pings and parsing.
        onReadyPending();
    }
}
