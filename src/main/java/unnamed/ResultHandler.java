package unnamed;

import java.io.DataInputStream;

/** Gets each request's outcome from HttpPoller. */
public interface ResultHandler {

    /** result -1: reply answers the request; -2 or an attempt number: no answer. */
    void onResult(short result, DataInputStream reply);
}
