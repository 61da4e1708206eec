/*
 * Collects mail server settings, login, sender nick, recipients, subject, body and attachment
 * paths through a fluent Builder, then sends one message through EmailManager on a new background
 * thread. The Builder gathers values, build() checks the required ones and the private constructor
 * copies them into the helper. Each send call makes its own EmailManager and thread, so one helper
 * can send the same message more than once.
 */
package org.caldemex.email;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;

import org.caldemex.email.listener.OnEmailSendListener;
import org.caldemex.email.util.EmailManager;
import org.caldemex.email.util.StringUtils;

public class EmailHelper {

    private String host;
    private int port;
    private String user;
    private String pass;
    private String nick;
    private String[] toUser;
    private String subject;
    private String content;
    private List<String> files;

    public static Builder init() {
        return new Builder();
    }

    /**
     * Only build() calls this, after its checks, so host, user, pass and at least one recipient
     * are present here.
     */
    private EmailHelper(Builder builder) {
        host = builder.host;
        port = builder.port;
        user = builder.user;
        pass = builder.pass;
        nick = builder.nick;
        // The array has one slot per recipient in the order toUser was called, duplicates
        // included.
        toUser = new String[builder.toUser.size()];
        int i = 0;
        for (String to : builder.toUser) {
            toUser[i++] = to;
        }
        subject = builder.subject;
        content = builder.content;
        // The Builder's own list is kept, not a copy.
        files = builder.files;
    }


    public static class Builder {
        private String host;
        /**
         * Used unless port() is called.
         */
        private int port = 465;
        private String user;
        private String pass;
        private String nick;
        private List<String> toUser;
        private String subject;
        /**
         * Content starts empty while subject and nick stay null until set, and build() requires
         * neither.
         */
        private String content = "";
        private List<String> files;

        public Builder() {
            toUser = new ArrayList<>();
            files = new ArrayList<>();
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder user(String user) {
            this.user = user;
            return this;
        }

        public Builder pass(String pass) {
            this.pass = pass;
            return this;
        }

        public Builder nick(String nick) {
            this.nick = nick;
            return this;
        }

        /**
         * Each call appends one recipient, with no check for duplicates or empty values.
         */
        public Builder toUser(String toUser) {
            this.toUser.add(toUser);
            return this;
        }

        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        /**
         * Null or empty paths are skipped, so file("") adds nothing.
         */
        public Builder file(String file) {
            if (!StringUtils.isEmpty(file)) {
                files.add(file);
            }
            return this;
        }

        /**
         * A null or empty list is ignored; otherwise every entry is appended as given, without the
         * per-entry check that file() applies.
         */
        public Builder files(List<String> files) {
            if (files != null && files.size() > 0) {
                this.files.addAll(files);
            }
            return this;
        }

        /**
         * Port, nick, subject, content and files are not checked here.
         */
        public EmailHelper build() {
            if (StringUtils.isEmpty(host)
                    || StringUtils.isEmpty(user)
                    || StringUtils.isEmpty(pass)
                    || toUser.size() < 1) {
                throw new NullPointerException("邮件参数不完整");
            }

            return new EmailHelper(this);
        }
    }

    /**
     * Returns as soon as the thread starts.
     */
    public void send() {
        final EmailManager email = new EmailManager(host, user, pass);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The fourth argument is always null.
                    email.sendMail(user, nick, toUser, null,
                            subject, content, files, port);
                } catch (MessagingException | UnsupportedEncodingException e) {
                }
            }
        }).start();
    }

    /**
     * The listener must be non-null, since onStart runs on the caller's thread before the worker
     * starts.
     */
    public void send(final OnEmailSendListener listener) {
        final EmailManager email = new EmailManager(host, user, pass);
        listener.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    email.sendMail(user, nick, toUser, null,
                            subject, content, files, port);
                    // Reached only if sendMail returns normally; any Exception thrown in the
                    // worker goes to onError instead.
                    listener.onFinish();
                } catch (Exception e) {
                    listener.onError(e);
                }
            }
        }).start();
    }
}
