/*
 * Blocks on the server's accept socket and creates a new AirPlaySession for each client, passing
 * the current connection counter and then incrementing it. Any IOException, such as the one caused
 * when stop() closes the socket, ends the loop and the thread.
 */
package com.qualanor.airbuddy.airplay;

import android.content.Context;

import java.io.IOException;

class ConnectionAcceptor implements Runnable {

    final AirPlayServer server;
    final AirPlayServer serverAlias;
    final Context context;

    ConnectionAcceptor(AirPlayServer server, AirPlayServer serverAlias, Context context) {
        super();
        this.server = server;
        this.serverAlias = serverAlias;
        this.context = context;
    }

    @Override
    public void run() {

            try {
                while (true) {
                    new AirPlaySession(serverAlias, context, server.serverSocket.accept(), server.connectionCounter);
                    server.connectionCounter++;
                }
            } catch (IOException ioe) {
            }
            

    }

}
