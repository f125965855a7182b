/*
 * Starts a fresh GreenMail SMTP server on an unused local port before each test and stops it
 * after, pointing the mail-port setting at it.
 */
package com.velnevia;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** Starts GreenMail on a free port as the settings' SMTP server. */
abstract class MailTestSupport extends TestSupport {
    GreenMail mail;

    static int freePort() throws Exception {
        // Binding port 0 lets the OS choose an unused port. The socket closes on return, so
        // GreenMail can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeEach
    void startMail() throws Exception {
        int port = freePort();
        mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        mail.start();
        // Storing the port in the shared configuration sends mail from the code under test to this
        // test's server.
        AppConfig.allConfiguration.put("mail-port", port);
    }

    @AfterEach
    void stopMail() {
        mail.stop();
    }
}
