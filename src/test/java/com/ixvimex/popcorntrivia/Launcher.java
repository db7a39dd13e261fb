package com.ixvimex.popcorntrivia;

import com.ixvimex.popcorntrivia.stub.StubServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start: the stand-in server, then MainActivity in Robolectric (LaunchActivity). args: [screenshot.png] */
public class Launcher {
    public static void main(String[] args) {
        StubServer.start(); // before Robolectric installs Conscrypt
        if (args.length > 0) System.setProperty("launch.screenshot", args[0]);
        Result r = JUnitCore.runClasses(LaunchActivity.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTestHeader());
            f.getException().printStackTrace();
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
