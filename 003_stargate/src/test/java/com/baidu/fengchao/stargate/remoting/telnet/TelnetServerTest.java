/*
 * Starts one provider for the whole class with stargate.telnet.port set to a free port, and each
 * test opens its own socket to it. read collects bytes until the output ends with the star> prompt
 * and returns the text before it. If the server closes the stream first, it returns everything
 * read plus <EOF>. Each send therefore returns exactly one command's reply.
 */
package com.baidu.fengchao.stargate.remoting.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.fengchao.stargate.ConsoleContext;
import com.baidu.fengchao.stargate.common.utils.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console a provider opens on stargate.telnet.port, used over a plain socket.
 */
public class TelnetServerTest {

    private static final String SERVICE = "com.baidu.fengchao.stargate.ConsoleEchoService";

    private static ConsoleContext console;

    private static int port;

    private Socket socket;

    private InputStream in;

    @BeforeClass
    public static void startProvider() throws Exception {
        // Binding port 0 gets a free port from the system; it is closed so the provider can take
        // it.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        System.setProperty("stargate.telnet.port", String.valueOf(port));
        try {
            console = new ConsoleContext(false);
        } finally {
            // The property is set only while the provider is built and is cleared in finally, so
            // it never leaks into other tests.
            System.clearProperty("stargate.telnet.port");
        }
    }

    @AfterClass
    public static void stopProvider() {
        console.close();
    }

    @Before
    public void connect() throws Exception {
        socket = new Socket(NetUtils.getLocalHostIP(), port);
        // A timeout makes read fail instead of blocking forever if no prompt arrives.
        socket.setSoTimeout(5000);
        in = socket.getInputStream();
        // The first output is the bare prompt with nothing before it.
        assertEquals("", read());
    }

    @After
    public void disconnect() throws Exception {
        socket.close();
    }

    /** the text up to the next prompt, or to the end of the stream */
    private String read() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            buf.write(b);
            String text = buf.toString("UTF-8");
            if (text.endsWith("star> ")) {
                // Six is the length of the star> prompt, including its trailing space.
                return text.substring(0, text.length() - 6);
            }
        }
        return buf.toString("UTF-8") + "<EOF>";
    }

    private String send(String line) throws Exception {
        // Each command ends with CRLF, the same line end the replies use.
        socket.getOutputStream().write((line + "\r\n").getBytes("UTF-8"));
        return read();
    }

    @Test
    public void lsListsTheRegistryServicesAndTheirProviders() throws Exception {
        String all = send("ls");
        // The listing starts with the registry address followed by /console.
        assertTrue(all, all.startsWith(console.zk.address() + "/console"));
        assertTrue(all, all.contains(SERVICE + ":1.0.0:normal\r\n") && all.contains(SERVICE + ":1.0.0:other"));

        // The -l form with group other lists that service's provider URL after an arrow.
        String one = send("ls -l -u someone -p secret other");
        String provider = "star://" + Pattern.quote(NetUtils.getLocalHostIP()) + ":\\d+\\?.*group=other.*";
        assertTrue(one, one.matches(SERVICE + ":1.0.0:other -> " + provider + "\r\n"));
    }

    @Test
    public void invokeCallsAnExportedServiceAndPrintsJson() throws Exception {
        // Arguments are a JSON array, and the short interface name is accepted; 2 + 3 prints 5 and
        // then the elapsed time.
        assertTrue(send("invoke ConsoleEchoService.add([2, 3])").matches("5\r\ntime elapsed: \\d+ ms.\r\n"));
        String echo = send("invoke " + SERVICE + ".echo([\"a b\"])");
        assertTrue(echo, echo.startsWith("\"echo:a b\"\r\ntime elapsed: "));
        // A call without parentheses gets the usage message.
        assertEquals("Invalid parameters, format: service.method(args)\r\n", send("invoke ConsoleEchoService.add"));
    }

    @Test
    public void clearUnknownCommandsAndExit() throws Exception {
        assertEquals("\r\n\r\n\r\n\r\n", send("clear 3"));
        assertEquals("Illegal lines x, must be integer.\r\n", send("clear x"));
        assertEquals("Unsupported command: hello\r\n", send("hello"));
        // exit closes the connection, so read hits end of stream and returns only the marker.
        assertEquals("<EOF>", send("exit"));
    }
}
