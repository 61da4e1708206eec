/*
 * Tests EmailHelper's builder and its asynchronous send against an in-process GreenMail SMTPS
 * server. The rules give each test a fresh server and temporary folder. mail() registers the login
 * and fills in the required values. send() waits until the listener reports a finish or an error
 * and returns the callbacks in order, so a test can compare them as one string.
 */
package org.caldemex.email;

import static org.junit.Assert.*;

import java.io.File;
import java.security.Security;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.caldemex.email.listener.OnEmailSendListener;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.ServerSetupTest;

public class EmailHelperTest {

    static {
        // Trust GreenMail's self-signed certificate before any SSL is used.
        Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
    }

    private static final String HOST = ServerSetupTest.SMTPS.getBindAddress();

    @Rule
    public GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTPS);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private EmailHelper.Builder mail() {
        // The account must exist on the server before sending or login fails; it is registered
        // again each time because each test gets a new server.
        greenMail.setUser("me@localhost", "secret");
        return EmailHelper.init().host(HOST).port(ServerSetupTest.SMTPS.getPort())
                .user("me@localhost").pass("secret").toUser("a@localhost");
    }

    /** Sends with a listener; returns its callbacks in order, an error by its class name. */
    private List<String> send(EmailHelper.Builder builder) throws InterruptedException {
        // Callbacks may arrive on another thread, so the list is thread-safe and the latch orders
        // the writes before the read.
        final List<String> calls = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        builder.build().send(new OnEmailSendListener() {
            public void onStart() {
                calls.add("start");
            }

            public void onFinish() {
                calls.add("finish");
                done.countDown();
            }

            public void onError(Exception e) {
                calls.add(e.getClass().getSimpleName());
                done.countDown();
            }
        });
        // Whichever of onFinish or onError comes first releases the wait; after 10 seconds the
        // test fails instead of hanging.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return calls;
    }

    @Test
    public void buildRejectsMissingRequiredValues() {
        // Each builder lacks one value in turn: host, user (an empty string counts as missing),
        // pass, then toUser. Every one must throw NullPointerException with the same fixed
        // message.
        EmailHelper.Builder[] incomplete = {
                EmailHelper.init().user("me").pass("secret").toUser("a"),
                EmailHelper.init().host(HOST).user("").pass("secret").toUser("a"),
                EmailHelper.init().host(HOST).user("me").toUser("a"),
                EmailHelper.init().host(HOST).user("me").pass("secret"),
        };
        for (EmailHelper.Builder builder : incomplete) {
            try {
                builder.build();
                fail();
            } catch (NullPointerException e) {
                assertEquals("邮件参数不完整", e.getMessage());
            }
        }
    }

    @Test
    public void sendWithListenerDeliversToEveryRecipient() throws Exception {
        File report = folder.newFile("report.txt");
        // The empty path passed to file is expected to be skipped, because only two parts arrive
        // below.
        assertEquals("[start, finish]", send(mail().toUser("b@localhost").nick("发件人")
                .subject("主题").content("正文").file(report.getPath()).file("")).toString());

        MimeMessage[] received = greenMail.getReceivedMessages();
        // GreenMail stores one copy per recipient, so two recipients give two messages, each
        // listing both addresses.
        assertEquals(2, received.length);
        for (MimeMessage message : received) {
            assertEquals("发件人", ((InternetAddress) message.getFrom()[0]).getPersonal());
            assertArrayEquals(InternetAddress.parse("a@localhost,b@localhost"),
                    message.getAllRecipients());
            assertEquals("主题", message.getSubject());
            Multipart parts = (Multipart) message.getContent();
            assertEquals(2, parts.getCount());
            assertEquals("正文", parts.getBodyPart(0).getContent());
            assertEquals("report.txt", parts.getBodyPart(1).getFileName());
        }
    }

    @Test
    public void sendWithListenerReportsFailures() throws Exception {
        // A wrong password fails at login, the plain SMTP port cannot complete the SSL connection,
        // and a missing attachment fails while sending; onStart comes before each error.
        assertEquals("[start, AuthenticationFailedException]", send(mail().pass("wrong")).toString());
        assertEquals("[start, MailConnectException]",
                send(mail().port(ServerSetupTest.SMTP.getPort())).toString());
        assertEquals("[start, MessagingException]",
                send(mail().file(folder.getRoot() + "/missing.txt")).toString());
        // None of the three failed attempts may have delivered anything.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void sendWithoutListenerDelivers() throws Exception {
        // With no listener there is nothing to wait on, so the test polls the server every 50 ms
        // for up to 10 seconds.
        mail().build().send();
        long deadline = System.currentTimeMillis() + 10000;
        while (greenMail.getReceivedMessages().length == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(1, greenMail.getReceivedMessages().length);
    }
}
