package calvatec.SNS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The SNS screen, shown in place of the game. It sends the game's name, the app id, the number
 * and the finished flag as form fields to the SNS service and shows the answer or the failure.
 * Mode 0 posts them over HTTP to the MIDlet property SNS-URL; mode 1 sends them by SMS to the
 * number in SNS-SMS. A ConnectTimeoutTask flips the mode when a connect times out.
 */
public class calvatecSNSCenter extends Canvas implements Runnable {
    /** Milliseconds between the watcher's ticks: the time a connect may take. */
    static final int TIMEOUT = 5000;

    // States: 0 send, 1 sent (waiting for the answer or the watcher), 2 answer shown,
    // 3 failure shown, 6 connect again in the flipped mode, 41 retry in the same mode.
    volatile int state;
    volatile boolean skipNext;
    volatile boolean retryPending;
    volatile boolean timeoutPending;
    volatile long lastTime;

    /** The session's fields live on the center: mode (0 HTTP, 1 SMS), request body, connection. */
    final calvatecSNSCenter session = this;
    volatile byte mode;
    volatile OutputStream output;
    volatile Object link;

    /** The text on screen: "Connecting...", the service's answer or the failure. */
    volatile String message = "Connecting...";

    private final MIDlet midlet;
    private final Displayable back;
    private final String form;
    private final Timer timer = new Timer();
    private final TextPager pager = new TextPager();
    private final StringBuffer failures = new StringBuffer();
    private SmsSender sms;
    private String shown;
    private int tries;
    private volatile boolean closed;

    private calvatecSNSCenter(MIDlet midlet, Displayable back, String form) {
        this.midlet = midlet;
        this.back = back;
        this.form = form;
        setFullScreenMode(true);
    }

    /**
     * Shows the SNS screen in place of back and starts sending; the back key returns to back.
     */
    public static void show(MIDlet midlet, Displayable back, String game, int number, String appId, boolean finished) {
        String form;
        try {
            form = "game=" + UrlEncoder.encode(game, "UTF-8") + "&appid=" + UrlEncoder.encode(appId, "UTF-8")
                    + "&num=" + number + "&finished=" + finished;
        } catch (IOException e) {
            form = "";
        }
        calvatecSNSCenter center = new calvatecSNSCenter(midlet, back, form);
        Display.getDisplay(midlet).setCurrent(center);
        ConnectTimeoutTask task = new ConnectTimeoutTask();
        task.setOwner(center);
        center.timer.schedule(task, TIMEOUT, TIMEOUT);
        new Thread(center).start();
    }

    /** The connecting thread: sends whenever the state asks for it. */
    public void run() {
        while (!closed) {
            int s = state;
            if (s == 0 || s == 6 || s == 41) {
                send(s);
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * One attempt in the current mode. A first failure waits for the watcher's timeout, which
     * flips the mode; a failure in the other mode too is shown.
     */
    private void send(int from) {
        if (from != 6) {
            tries = 0;
            failures.setLength(0);
            show("Connecting...", 1);
        }
        byte m = mode;
        tries++;
        lastTime = System.currentTimeMillis();
        state = 1;
        timeoutPending = true;
        String answer = null;
        try {
            answer = m == 0 ? post() : sendSms();
        } catch (Throwable t) {
            failures.append(m == 0 ? " HTTP: " : " SMS: ").append(t.toString()).append('.');
        }
        if (state != 1 || closed) {
            return;
        }
        if (answer != null || tries > 1) {
            timeoutPending = false;
            skipNext = false;
            show(answer != null ? answer : "SNS failed." + failures + " 5: retry.", answer != null ? 2 : 3);
        }
    }

    private String post() throws IOException {
        String url = midlet.getAppProperty("SNS-URL");
        if (url == null) {
            throw new IOException("no SNS-URL");
        }
        try {
            HttpConnection c = (HttpConnection) Connector.open(url);
            link = c;
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            output = c.openOutputStream();
            output.write(form.getBytes("UTF-8"));
            output.close();
            // The service took the request: give its answer one more tick.
            skipNext = true;
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            InputStream in = c.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return new String(bytes.toByteArray(), "UTF-8");
        } finally {
            close();
        }
    }

    private String sendSms() throws IOException {
        String number = midlet.getAppProperty("SNS-SMS");
        if (number == null) {
            throw new IOException("no SNS-SMS");
        }
        if (sms == null) {
            sms = new SmsSender();
        }
        sms.sendSms(number, form);
        return "Sent by SMS to " + number + ".";
    }

    private void close() {
        try {
            if (output != null) {
                output.close();
            }
        } catch (Exception e) {
        }
        try {
            if (link != null) {
                ((Connection) link).close();
            }
        } catch (Exception e) {
        }
    }

    private void show(String text, int newState) {
        message = text;
        state = newState;
        repaint();
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        String m = message;
        if (m != shown) {
            pager.setBounds(8 + font.stringWidth("\u6977") / 2, 8, w - 16, h - 16 - font.getHeight());
            pager.setText(m, font, null);
            shown = m;
        }
        pager.paint(g, new int[] {255, 255, 255}, new int[] {128, 128, 128});
        g.setClip(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString("Back", w - 4, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /** 2 and 8 (or up and down) scroll, 5 (or fire) retries after a failure, -7 goes back. */
    protected void keyPressed(int key) {
        if (key == -7) {
            closed = true;
            timer.cancel();
            close();
            Display.getDisplay(midlet).setCurrent(back);
            return;
        }
        int action = 0;
        try {
            action = getGameAction(key);
        } catch (IllegalArgumentException e) {
        }
        if (key == KEY_NUM2 || action == UP) {
            pager.scroll(KEY_NUM2);
        } else if (key == KEY_NUM8 || action == DOWN) {
            pager.scroll(KEY_NUM8);
        } else if ((key == KEY_NUM5 || action == FIRE) && state == 3) {
            retryPending = true;
        }
        repaint();
    }
}
