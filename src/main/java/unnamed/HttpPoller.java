/*
 * Runs a background worker that posts queued request packets to a server over HTTP and passes each
 * reply to a result handler. sendPacket builds a packet from the session id, the serial, a flag
 * byte and the pending contents of the shared output buffer, queues it, and wakes the worker
 * waiting on the request queue. The worker puts a fresh sequence number in front of each packet
 * and posts it up to six times. After each post it scans the queued replies for one whose leading
 * short matches that number or equals -2. The outcome code and the reader for the last reply it
 * read go to the result handler.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpPoller implements Runnable {
  
  /**
   * Incremented before each request, so the first request sent carries 14.
   */
  public short sequence = 13;
  public ByteArrayOutputStream requestBuffer;
  public byte started;
  public PacketQueue responseQueue = new PacketQueue((byte) 16);
  public PacketQueue requestQueue = new PacketQueue((byte) 16);
  /**
   * Outcome passed to the handler: -1 when a reply matched the sequence, -2 when the server sent
   * -2, otherwise the attempt index of the last unmatched reply, or 0 if no reply arrived.
   */
  public short lastResult;
  public DataInputStream responseReader;
  public static String serverAddress;

  /**
   * The address is set before the worker thread starts, so the first post already has it.
   */
  public HttpPoller() {
    
    serverAddress = "203.0.113.1:16088";

    if (ClientState.useAltServer) {
      serverAddress = "203.0.113.2:16079";
    }

    (new Thread(this)).start();
  }

  public final synchronized void sendPacket(byte flag) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeShort(ClientState.identity.sessionId);
      dos.writeInt(ClientState.identity.serial);
      dos.writeByte(flag);
      dos.write(ClientState.outBuffer.toByteArray());
      // Resetting consumes the buffered payload so the next packet does not resend it.
      ClientState.outBuffer.reset();
      this.requestQueue.put(bos.toByteArray(), false);
      synchronized (this.requestQueue) {
        // Wakes the worker blocked in run on this same monitor.
        this.requestQueue.notifyAll();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void run() {
    // A second call to run returns at once instead of starting another loop.
    if (this.started == 0) {
      this.started = 1;

      while (true) {
        try {
          synchronized (this.requestQueue) {
            while (this.requestQueue.count == 0) {
              this.requestQueue.wait();
            }
          }

          this.lastResult = 0;
          ++this.sequence;
          this.requestBuffer = new ByteArrayOutputStream();
          DataOutputStream out = new DataOutputStream(this.requestBuffer);
          out.writeShort(this.sequence);
          out.write((byte[]) this.requestQueue.take());
          short attempts = 0;

          // A pause of 700 ms follows each attempt without a match, so an unanswered request is
          // posted six times.
          while (attempts < 6) {
            this.postRequest();

            // Replies left from earlier requests are read and closed until one matches.
            while (this.responseQueue.count != 0) {
              this.responseReader = new DataInputStream((InputStream) this.responseQueue.take());
              short respSeq = this.responseReader.readShort();
              // A reply carrying the current sequence number answers this request
              if (respSeq == this.sequence) {
                this.lastResult = -1;
                break;
              }

              if (respSeq == -2) {
                this.lastResult = -2;
                break;
              }

              this.lastResult = attempts;
              this.responseReader.close();
            }

            if (this.lastResult < 0) {
              break;
            }

            ++attempts;

            try {
              Thread.sleep(700L);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          this.requestBuffer.close();
          ClientState.resultHandler.onResult(this.lastResult, this.responseReader);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  private void postRequest() {
    HttpConnection conn = null;
    OutputStream os = null;
    InputStream is = null;

    try {
      if ((ClientState.flags & 256) != 0) {
        // The last argument enables timeouts.
        conn = (HttpConnection) Connector.open("http://" + serverAddress, Connector.READ_WRITE, true);
      } else {
        // Route through the carrier's WAP gateway proxy
        conn = (HttpConnection) Connector.open("http://10.0.0.172:80/", Connector.READ_WRITE, true);
        conn.setRequestProperty("X-Online-Host", serverAddress);
      }

      conn.setRequestProperty("Connection", "Keep-Alive");
      conn.setRequestMethod("POST");
      os = conn.openOutputStream();
      DataOutputStream dos = new DataOutputStream(os);
      // The body is the packet length as a four-byte int, then the packet; with an empty payload
      // the packet is 9 bytes (2 sequence, 2 session, 4 serial, 1 flag), so the body is 13 bytes.
      dos.writeInt(this.requestBuffer.size());
      os.write(this.requestBuffer.toByteArray());
      is = conn.openInputStream();
      String contentType = conn.getHeaderField("Content-Type");
      // The gateway answered with a WML page instead of server data
      if (contentType != null && contentType.equals("text/vnd.wap.wml")) {
        // Nothing is queued, so run treats this as a failed attempt and retries.
        return;
      }

      if (is != null) {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        int bytesRead;
        // The loop stops at end of stream, and also when a read returns 0.
        while ((bytesRead = is.read(buffer)) > 0) {
          bos.write(buffer, 0, bytesRead);
        }

        if (bos.size() > 0) {
          this.responseQueue.put(new ByteArrayInputStream(bos.toByteArray()), false);
        }
      }
      
    } catch (Exception e) {
      e.printStackTrace();
      // The error is printed and swallowed, so the caller sees only a missing reply.
      return;
    } finally {
      try {
        if (os != null) {
          os.close();
        }

        if (is != null) {
          is.close();
        }

        if (conn != null) {
          conn.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }
}
