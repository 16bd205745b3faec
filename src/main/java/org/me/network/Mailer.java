package org.me.network;

import com.sun.mail.smtp.SMTPTransport;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.me.constant.Constant;

/**
 * Wrapper for send e-mail with java mail API
 * */
public class Mailer implements Constant
{
    /**
     * Added to every message built in createSession to name the sending agent.
     */
    private final static String AGENT_HEADER = "X-Mailer";
    private final static String AGENT_HEADER_VALUE = "smtpsend";
    
    /**
     * Each value is a JavaMail protocol name and is also the prefix of the session property keys,
     * e.g. "mail.smtps.port" or "mail.smtp.port".
     */
    public enum Protocole {
        SMTP_SECURE("smtps"),
        SMTP("smtp");
        
        private final String value;
        
        private Protocole(String value)
        {
            this.value = value;
        }
        
        public String value()
        {
            return value;
        }
    }
    
    static {
        // Runs once when the class loads, before any message can be built, so html, xml, plain
        // text, multipart and rfc822 content have a handler to write them.
        final MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        
        mc.addMailcap ("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap ("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap ("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap ("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mc.addMailcap ("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        
        CommandMap.setDefaultCommandMap(mc);
    }
    
    private boolean isDebug = false;
    private boolean isSecure = false;
    
    private Protocole mProtocole = Protocole.SMTP;
    
    private Properties mPropety;
    private Authenticator mAutorization;
    private Session mSession;
    private MimeMessage mContent;
    private InternetAddress mFrom;
    private InternetAddress[] mTraget;

    
    /**
     * The debug flag is applied to each session that a send creates.
     */
    public Mailer(final boolean debug)
    {
        isDebug = debug;
    }
    
    /**
     * Set mail server property
     * 
     * @param secure secure connection SMTPS is true, SMTP otherwise
     * @param host server adress
     * @param port server port
     * 
     * @throws NoSuchAlgorithmException throws if SSL or TLS algoritm is not supported for
     *            certificate management
     * @throws KeyManagementException throws if SSL initialize be fail
     * 
     * @see SSLContext#getInstance(String)
     * @see SSLContext#init(javax.net.ssl.KeyManager[], javax.net.ssl.TrustManager[],
     *          java.security.SecureRandom)
     * */
    public void setServer(final boolean secure, final String host, final String port) throws NoSuchAlgorithmException,
                                                                                            KeyManagementException
    {
        isSecure = secure;
        
        if(isSecure)
        {
            mProtocole = Protocole.SMTP_SECURE;
        }
        else
        {
            mProtocole = Protocole.SMTP;
        }
        
        mPropety = new Properties();
        // The transport that createTrasnprt gets from the session is chosen by this key.
        mPropety.setProperty("mail.transport.protocol", mProtocole.value());
        mPropety.setProperty("mail.host", host);
        mPropety.setProperty("mail.smtp.quitwait", "false");
        // Keys are built from the protocol name, e.g. a secure server on port 465 gives
        // "mail.smtps.port" = "465".
        mPropety.put("mail." + mProtocole.value() + ".auth", "true");
        mPropety.put("mail." + mProtocole.value() + ".port", port);
        
        if(isSecure)
        {
            mPropety.put("mail." + mProtocole.value() + ".ssl.enable", "true");
            
            // Secure mode runs TLS from the first byte. The context has null key and trust
            // managers, so the platform defaults check the server certificate.
            final SSLContext contextTls = SSLContext.getInstance("SSL");
            
            // default platform trust managers
            contextTls.init(null, null, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = contextTls.getSocketFactory();
            
            mPropety.put("mail." + mProtocole.value() + ".ssl.socketFactory", sslSocketFactory);
            mPropety.put("mail." + mProtocole.value() + ".ssl.checkserveridentity", "true");
            mPropety.put("mail." + mProtocole.value() + ".socketFactory.port", port);
            // With fallback off, a failure of the SSL socket factory is not retried over a plain
            // socket.
            mPropety.put("mail." + mProtocole.value() + ".socketFactory.fallback", "false");
        }
        else
        {
            // Plain mode connects without TLS and upgrades with STARTTLS when the server offers
            // it.
            mPropety.put("mail." + mProtocole.value() + ".starttls.enable", "true");
            
            final SSLContext contextTls = SSLContext.getInstance("TLS");
            // default platform trust managers
            contextTls.init(null, null, new SecureRandom());
            
            final SSLSocketFactory sslSocketFactory = contextTls.getSocketFactory();
            mPropety.put("mail." + mProtocole.value() + ".ssl.socketFactory", sslSocketFactory);
            mPropety.put("mail." + mProtocole.value() + ".ssl.checkserveridentity", "true");
        }
        
        // Both are milliseconds: 5 seconds to connect, and 10 seconds for each socket read.
        mPropety.put("mail." + mProtocole.value() + ".connectiontimeout", new Integer(5000));
        mPropety.put("mail." + mProtocole.value() + ".timeout", new Integer(10000));
    }
    
    /**
     * Set mail server property
     * 
     * @param secure secure connection SMTPS is true, SMTP otherwise
     * @param host server adress
     * @param port server port
     * 
     * @throws NoSuchAlgorithmException throws if SSL or TLS algorithm is not supported for
     *             certificate management
     * @throws KeyManagementException throws if SSL initialize be fail
     * 
     * @see SSLContext#getInstance(String)
     * @see SSLContext#init(javax.net.ssl.KeyManager[], javax.net.ssl.TrustManager[],
     *          java.security.SecureRandom)
     * */
    public void setServer(final boolean secure, final String host, final int port) throws NoSuchAlgorithmException,
                                                                                            KeyManagementException
    {
        // Only converts the port, e.g. 465 becomes "465".
        setServer(secure, host, String.valueOf(port));
    }
    
    /**
     * Set authentication details for server connection
     * 
     * @param login mail account who is authorization at server
     * @param pass account password
     * 
     * @throws AddressException throws if mail adress is non valid
     * */
    public void setUser(final String login, final String pass) throws AddressException
    {
        // login is both the From address and the account user name, so it must parse as an
        // address.
        mFrom = new InternetAddress(login);
        
        // The credentials are captured here and passed to each session built by createSession.
        mAutorization = new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication()
            {
                return new PasswordAuthentication(login, pass);
            }
        };
    }
    
    /**
     * Set target user email. All mails are send to this recipient
     * 
     * @param target target recipient
     * 
     * @throws AddressException throws if mail adress is non valid
     * */
    public void setTarget(final String target) throws AddressException
    {
        mTraget = InternetAddress.parse(target, false);
    }
    
    /**
     * Send text mail
     *
     * @param subject mail subject
     * @param message mail body text
     * 
     * @throws MessagingException throws if server exception
     * */
    public void sendText(final String subject, final String message) throws MessagingException
    {
        // Each send builds a fresh session and message, so setServer, setUser or setTarget calls
        // made between sends apply to the next send.
        createSession();
        
        mContent.setText(message);
        mContent.setSubject(subject);
        
        createTrasnprt();
    }

    /**
     * Send mail in HTML body format
     *
     * @param subject mail subject
     * @param message mail body html text
     * 
     * @throws MessagingException throws if server exception
     * */
    public void sendHtml(String subject, final String message) throws MessagingException
    {
        createSession();
        
        // The HTML body is encoded with CHARSET from Constant.
        mContent.setText(message, CHARSET, "html");
        mContent.setSubject(subject);
        
        createTrasnprt();
    }
    
    /**
     * Send file as attachment with text body
     *
     * @param subject mail subject
     * @param message mail body text
     * @param source attached file
     * 
     * @throws MessagingException throws if server exception
     * @throws IOException throws if attachment can not be read
     * */
    public void sendFile(String subject, final String message, final File source) throws MessagingException,
                                                                                            IOException
    {
        createSession();
        
        // The text part goes first and the file second, so mail clients show the message above the
        // attachment.
        final MimeBodyPart textPart = new MimeBodyPart();
        textPart.setText(message);
        
        final MimeBodyPart filePart = new MimeBodyPart();
        // The file's name becomes the attachment's file name.
        filePart.attachFile(source);
        
        final MimeMultipart multipart = new MimeMultipart();
        multipart.addBodyPart(textPart);
        multipart.addBodyPart(filePart);
        
        mContent.setContent(multipart);
        mContent.setSubject(subject);
        
        createTrasnprt();
    }
    
    /**
     * setServer, setUser and setTarget must all be called first, since every field read here comes
     * from them.
     */
    private void createSession() throws MessagingException
    {
        mSession = Session.getInstance(mPropety, mAutorization);
        mSession.setDebug(isDebug);
        
        mContent = new MimeMessage(mSession);
        mContent.setHeader(AGENT_HEADER, AGENT_HEADER_VALUE);
        // The sent date is the time the message is built, not the time the server accepts it.
        mContent.setSentDate(new Date());
        mContent.setFrom(mFrom);
        mContent.setRecipients(Message.RecipientType.TO, mTraget);
    }
    
    private void createTrasnprt() throws MessagingException
    {
        final SMTPTransport transport = (SMTPTransport)mSession.getTransport();
        
        try {
            // connect() without arguments takes host, port and credentials from the session
            // properties and authenticator.
            transport.connect();
            transport.sendMessage(mContent, mContent.getAllRecipients());
        } finally {
            // Closing in finally releases the connection even when connect or sendMessage throws.
            transport.close();
        }
    }
}
