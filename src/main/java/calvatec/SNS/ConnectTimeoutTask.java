/*
 * Timer task that, on each run, acts on at most one of three flags on its owner, checked in the
 * order skipNext, retryPending, timeoutPending. The flag it acts on is cleared, so each set flag
 * causes one action.
 */
package calvatec.SNS;

import java.util.TimerTask;

import javax.microedition.io.Connection;

public class ConnectTimeoutTask extends TimerTask {
    calvatecSNSCenter owner;



    /**
     * Must be called before the timer fires, since run dereferences owner without a null check.
     */
    void setOwner(calvatecSNSCenter owner) {
        this.owner = owner;
    }

    public void run() {
        if (this.owner.skipNext) {
            this.owner.skipNext = false;
        } else if (this.owner.retryPending) {
            this.owner.retryPending = false;
            this.owner.state = 41;
            this.owner.lastTime = System.currentTimeMillis();
        } else if (this.owner.timeoutPending) {
            this.owner.timeoutPending = false;
            // Flips session.mode: 0 becomes 1 and any other value becomes 0.
            if (this.owner.session.mode == (byte) 0) {
                this.owner.session.mode = (byte) 1;
            } else {
                this.owner.session.mode = (byte) 0;
            }
            this.owner.lastTime = System.currentTimeMillis();
            this.owner.state = 6;
            // Output is closed before the link, each in its own try, so a failure closing one does
            // not skip the other.
            try {
                this.owner.session.output.close();
            } catch (Exception e) {
            }
            try {
                ((Connection) this.owner.session.link).close();
            } catch (Exception e) {
            }
        }
    }
}
