package jp.co.dradania.exilimconnectnext.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Receives the live view: the camera sends each frame as one UDP datagram holding one JPEG image
 * to the port that startLive named. It listens on the given port, or on a free one when that port
 * is taken.
 */
class LiveViewReceiver {
    private static final String TAG = LiveViewReceiver.class.getSimpleName();
    private static final int MAX_DATAGRAM = 65507;

    interface Listener {
        /** Runs on the receiver's thread. */
        void onFrame(Bitmap frame);
    }

    private final DatagramSocket mSocket;

    LiveViewReceiver(int port, final Listener listener) throws SocketException {
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(port);
        } catch (SocketException e) {
            Log.w(TAG, "port " + port + " is taken, using a free one. " + e);
            socket = new DatagramSocket(0);
        }
        mSocket = socket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[MAX_DATAGRAM];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                while (!mSocket.isClosed()) {
                    try {
                        mSocket.receive(packet);
                        Bitmap frame = BitmapFactory.decodeByteArray(packet.getData(), packet.getOffset(), packet.getLength());
                        if (frame != null) {
                            listener.onFrame(frame);
                        }
                    } catch (IOException e) {
                        if (!mSocket.isClosed()) {
                            Log.w(TAG, "receive failed. " + e);
                        }
                    }
                }
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    int getPort() {
        return mSocket.getLocalPort();
    }

    void stop() {
        mSocket.close();
    }
}
