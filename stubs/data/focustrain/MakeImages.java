import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/** Writes the stand-in's placeholder images, plain solid shapes (run here: java MakeImages.java). */
public class MakeImages {
    public static void main(String[] args) throws Exception {
        File dir = new File("images");
        dir.mkdirs();
        Graphics2D g = shape("red.png", 200, 100, 0xE53935);
        g.fillRoundRect(4, 4, 192, 92, 40, 40);
        g = shape("blue.png", 200, 100, 0x1E88E5);
        g.fillOval(4, 4, 192, 92);
        g = shape("green.png", 200, 100, 0x43A047);
        g.fillPolygon(new int[]{100, 196, 4}, new int[]{4, 96, 96}, 3);
        g = shape("sponsor.png", 96, 48, 0xFDD835);
        g.fillRect(0, 0, 96, 48);
        for (String name : pending.keySet()) ImageIO.write(pending.get(name), "png", new File(dir, name));

        // Animated GIF: a purple disc in three places, 300 ms a frame, looping.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(new File(dir, "pulse.gif"));
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
        for (int i = 0; i < 3; i++) {
            BufferedImage img = new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB);
            g = img.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 120, 60);
            g.setColor(new Color(0x8E24AA));
            g.fillOval(6 + 30 * i, 6, 48, 48);
            IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), null);
            String format = meta.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
            IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
            gce.setAttribute("delayTime", "30");
            gce.setAttribute("disposalMethod", "none");
            IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
            IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
            app.setAttribute("applicationID", "NETSCAPE");
            app.setAttribute("authenticationCode", "2.0");
            app.setUserObject(new byte[]{1, 0, 0});
            apps.appendChild(app);
            root.appendChild(apps);
            meta.setFromTree(format, root);
            writer.writeToSequence(new IIOImage(img, null, meta), null);
        }
        writer.endWriteSequence();
        out.close();
    }

    private static final java.util.Map<String, BufferedImage> pending = new java.util.LinkedHashMap<>();

    private static Graphics2D shape(String name, int width, int height, int rgb) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        pending.put(name, img);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        return g;
    }
}
