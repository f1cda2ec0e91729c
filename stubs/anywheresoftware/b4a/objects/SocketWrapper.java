// Stand-in for the B4J runtime library: TCP client and server sockets and a UDP socket, raising their events
// on the message loop.
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.BA;
import java.io.*;
import java.net.*;

/**
 * Wraps TCP client and server sockets and a UDP socket whose blocking accept and receive calls run
 * on daemon threads, which post NewConnection and PacketArrived to the message loop. A UDP
 * receiver ends when its socket closes, and Initialize waits for the old receiver before binding
 * the port again.
 */
public class SocketWrapper {
    Socket socket;

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public String getRemoteAddress() {
        return socket.getInetAddress().getHostAddress();
    }

    public boolean IsInitialized() {
        return socket != null;
    }

    public void Close() throws IOException {
        if (socket != null) socket.close();
    }

    public static class ServerSocketWrapper {
        BA ba;
        String event;
        ServerSocket server;

        public void Initialize(BA ba, int port, String event) throws IOException {
            Close();
            this.ba = ba;
            this.event = event + "_newconnection";
            server = new ServerSocket(port);
        }

        /** Accepts one connection and raises NewConnection; false when the socket was closed already, nothing
         *  when it is closed meanwhile. */
        public void Listen() {
            ServerSocket s = server;
            boolean closed = s.isClosed();
            BA.daemon(() -> {
                SocketWrapper client = new SocketWrapper();
                try {
                    client.socket = s.accept();
                } catch (IOException e) {
                    if (s.isClosed() && !closed) return;
                }
                ba.post(event, client.socket != null, client);
            }).start();
        }

        public void Close() throws IOException {
            if (server != null) server.close();
        }

        public boolean IsInitialized() {
            return server != null;
        }
    }

    public static class UDPSocket {
        DatagramSocket socket;
        Thread receiver;

        /** Replaces the socket; the port is bound again once the old one's receiver has let it go. */
        public void Initialize(BA ba, String event, int port, int bufferSize) throws Exception {
            if (socket != null) {
                socket.close();
                receiver.join();
            }
            DatagramSocket s = socket = new DatagramSocket(port);
            receiver = BA.daemon(() -> {
                try {
                    while (true) {
                        UDPPacket packet = new UDPPacket();
                        packet.packet = new DatagramPacket(new byte[bufferSize], bufferSize);
                        s.receive(packet.packet);
                        ba.post(event + "_packetarrived", packet);
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            receiver.start();
        }

        public void Send(UDPPacket packet) throws IOException {
            socket.send(packet.packet);
        }

        public static class UDPPacket {
            DatagramPacket packet;

            public void Initialize(byte[] data, String host, int port) throws UnknownHostException {
                packet = new DatagramPacket(data, data.length, InetAddress.getByName(host), port);
            }

            public String getHostAddress() {
                return packet.getAddress().getHostAddress();
            }

            public int getPort() {
                return packet.getPort();
            }

            public byte[] getData() {
                return packet.getData();
            }

            public int getOffset() {
                return packet.getOffset();
            }

            public int getLength() {
                return packet.getLength();
            }
        }
    }
}
