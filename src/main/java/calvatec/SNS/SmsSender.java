/*
 * Sends a text message through the handset's SM and SMS classes and counts successful sends in
 * sentCount.
 */
package calvatec.SNS;

import com.samsung.util.SM;
import com.samsung.util.SMS;

public class SmsSender {
    private String destination;
    private String data;
    private int sentCount;



    SmsSender() {
    }

    /**
     * Returns an empty string on success and increments sentCount. Because sendMessage reports
     * failure only by returning false, a failed send reaches the caller as a bare Exception thrown
     * unchecked through rethrow.
     */
    public String sendSms(String destinationNumber, String destinationText) {
        try {
            this.data = destinationText;
            this.destination = destinationNumber;
            if (!sendMessage(this.destination, this.data)) {
                throw new Exception();
            } else {
                this.sentCount++;
                return "";
            }
        } catch (Throwable smsException) {
            // rethrow never returns; the outer throw only satisfies the compiler.
            throw rethrow(smsException);
        }
    }

    public boolean sendMessage(String number, String message) {
        try {
            SM sM = new SM();
            sM.setDestAddress(number);
            sM.setData(message);
            SMS.send(sM);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
