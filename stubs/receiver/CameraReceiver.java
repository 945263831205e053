/*
 * Stand-in for the wireless camera receiver, a device that can't be had here: a TCP server on
 * loopback that streams, about ten times a second, a JPEG frame for each channel it is given, at
 * the size it is given. Each frame is one solid colour per channel whose shade steps with the
 * frame number. A packet is one channel byte, a 4-byte big-endian length and the JPEG.
 *
 * Run: java -cp target/classes receiver.CameraReceiver PORT CHANNEL=WIDTHxHEIGHT ...
 */
package receiver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class CameraReceiver extends Thread {
    private static final Color[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };

    private final ServerSocket server;
    private final int[][] channels; // channel, width, height

    /**
     * @param channels Each "CHANNEL=WIDTHxHEIGHT", channels counted from 0
     */
    public CameraReceiver(int port, String... channels) throws IOException {
        super("CameraReceiver");
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        this.channels = new int[channels.length][];
        for (int i = 0; i < channels.length; i++) {
            String[] parts = channels[i].split("[=x]");
            this.channels[i] = new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]) };
        }
        setDaemon(true);
    }

    /**
     * The colour of a channel's frame: its own hue, one of eight shades by frame number.
     */
    public static Color color(int channel, int frame) {
        Color base = COLORS[channel % COLORS.length];
        float shade = 1f - (frame % 8) / 16f;
        return new Color((int) (base.getRed() * shade), (int) (base.getGreen() * shade), (int) (base.getBlue() * shade));
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                DataOutputStream out = new DataOutputStream(client.getOutputStream());
                for (int frame = 0; !server.isClosed(); frame++) {
                    for (int[] channel : channels) {
                        byte[] jpeg = jpeg(channel[1], channel[2], color(channel[0], frame));
                        out.writeByte(channel[0]);
                        out.writeInt(jpeg.length);
                        out.write(jpeg);
                    }
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException e) {
                // The client left, or the server was closed
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static byte[] jpeg(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[width];
        Arrays.fill(row, color.getRGB());
        for (int y = 0; y < height; y++)
            image.setRGB(0, y, width, 1, row, 0, width);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }

    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        CameraReceiver receiver = new CameraReceiver(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Camera receiver stand-in on " + receiver.server.getLocalSocketAddress());
        receiver.run();
    }
}
