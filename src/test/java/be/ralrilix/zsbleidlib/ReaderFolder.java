package be.ralrilix.zsbleidlib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test data: the folder that the reader stand-in reads (ftreader.dir), holding a reader that
 * passes ZsBleIdLib's reader check and a card.
 */
public final class ReaderFolder {

    /** Longer than one READ BINARY, and than one Base64 line. */
    public static final byte[] PHOTO = new byte[600];

    static {
        for (int i = 0; i < PHOTO.length; i++) {
            PHOTO[i] = (byte) (i * 7);
        }
    }

    /** Makes the folder, points ftreader.dir at it and gives its card folder. */
    public static File create(File dir) throws IOException {
        writeReader(dir, "Ralrilix NV/SA");
        File card = new File(dir, "card");
        card.mkdir();
        write(new File(card, "4031"), tlv(1, "592123456789"), tlv(7, "Peeters"), tlv(8, "Anna"),
                tlv(12, "01 JAN 1985"), tlv(13, "F"));
        write(new File(card, "4033"), tlv(1, "Grote Markt 1"), tlv(2, "1000"), tlv(3, "Brussel"));
        write(new File(card, "4035"), PHOTO);
        System.setProperty("ftreader.dir", dir.getPath());
        return card;
    }

    public static void writeReader(File dir, String manufacturerName) throws IOException {
        write(new File(dir, "reader.properties"), ("manufacturerName=" + manufacturerName
                + "\nreaderModel=Sipiro M BLE\nreaderName=Sipiro M BLE\n").getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] tlv(int tag, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
        return out.toByteArray();
    }

    private static void write(File file, byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        Files.write(file.toPath(), out.toByteArray());
    }
}
