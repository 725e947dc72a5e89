package com.bririvio.walletlockscreen;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Runs the backend stand-in (stubs/server/BackendServer.java) as its users do, on a folder of
 * pictures, with the certificate and hosts file that the build made (see the pom's argLine).
 */
final class Backend implements AutoCloseable {

    private final Process process;

    Backend(File pictures, String adNetwork, String versionCode) throws Exception {
        String dir = System.getProperty("backend.dir");
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/BackendServer.java",
                pictures.getPath(), adNetwork, versionCode, dir + "/backend.p12", "changeit").inheritIO().start();
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
                return;
            } catch (Exception notYet) {
                if (!process.isAlive())
                    throw new IllegalStateException("backend stand-in did not start");
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("backend stand-in did not listen");
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
