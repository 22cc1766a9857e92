/*
 * Static helpers: a parity check on the last character of a car number, conversion of a compact
 * yyyyMMddHHmmss string to epoch milliseconds, a function that stamps parcel barcode, weight and
 * dimensions onto an image as a new PNG, and a file delete that logs every outcome. The methods
 * share no state besides the logger and a thread-safe formatter, so they can be called in any
 * order and from any thread. A main method runs the watermark function by hand on a local image.
 */
package com.velreto.rcs.framework.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemUtils {

    private static final Logger log = LoggerFactory.getLogger(SystemUtils.class);

    /**
     * DateTimeFormatter is immutable, so one shared instance is used safely by every call to
     * convertToTimestamp.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * 根据车号末位获取类型：空、非数字或偶数返回true，奇数返回false
     */
    public static boolean getCarNumberType(String carNumber) {
        if (carNumber == null || carNumber.isEmpty()) {
            return true;
        }
        char lastChar = carNumber.charAt(carNumber.length() - 1);
        if (!Character.isDigit(lastChar)) {
            // 非数字返回true
            return true;
        }
        // 偶数返回true
        int lastDigit = Character.getNumericValue(lastChar);
        // Worked cases: "B12" ends in 2 and gives true, "B7" ends in 7 and gives false.
        return lastDigit % 2 == 0;
    }

    public static long convertToTimestamp(String dateStr) {
        // The length check runs first so a wrong-length input gets the format hint; a string of
        // the right length with bad fields, such as month 13, still fails in parse below.
        if (dateStr == null || dateStr.length() != 14) {
            throw new IllegalArgumentException("Invalid date string length. Expected format: yyyyMMddHHmmss");
        }

        try {
            LocalDateTime localDateTime = LocalDateTime.parse(dateStr, FORMATTER);
            // The local time is read in the JVM default zone, so the same string gives different
            // epoch milliseconds on hosts set to different zones.
            return localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Failed to parse date string: " + dateStr, e);
        }
    }

    public static File addTextWatermark(String barcode, String weight, Integer length, Integer width, Integer height, File sourceImageFile) throws IOException {
        // 加载原始图片
        BufferedImage image = ImageIO.read(sourceImageFile);
        Graphics2D g2d = null;
        try {
            // Drawing goes straight onto the loaded image, so the returned file carries the text
            // over the original pixels.
            g2d = (Graphics2D) image.getGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // 设置字体和颜色
            Font font = new Font("微软雅黑", Font.PLAIN, 15); // 使用中文字体
            g2d.setFont(font);
            g2d.setColor(new Color(255, 255, 0)); // 黄色

            // 绘制多行文本水印
            int x = 10; // 水印起始X坐标
            int y = 20; // 水印起始Y坐标
            // With a 20-pixel start and 30-pixel spacing, the six baselines fall at y = 20, 50,
            // 80, 110, 140 and 170.
            int lineHeight = 30; // 行高

            String line1 = "Tracking Number: " + barcode;
            String line2 = "Weight: " + weight + "g";
            String line3 = "Length: " + length + "cm Width:"+ width + "cm Height:"+ height + "cm";
            // The product is computed in int and only then widened, so 10, 10 and 10 give 1000 and
            // print as "1000.0"; a null dimension throws NullPointerException on unboxing.
            double volume = length * width * height;
            String line4 = "RealVolume: " + volume + " cm3";
            String line5 = "Date&Time: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            String line6 = "Device Name: 3d-sorter";

            g2d.drawString(line1, x, y);
            g2d.drawString(line2, x, y + lineHeight);
            g2d.drawString(line3, x, y + lineHeight * 2);
            g2d.drawString(line4, x, y + lineHeight * 3);
            g2d.drawString(line5, x, y + lineHeight * 4);
            g2d.drawString(line6, x, y + lineHeight * 5);
        } finally {
            // Disposing in finally releases the graphics context even if a drawString call throws.
            if (g2d != null) {
                g2d.dispose();
            }
        }


        // 将带有水印的图片写入新文件
        File tempFile = File.createTempFile("watermarked_", ".png");
        ImageIO.write(image, "png", tempFile);

        return tempFile;
    }

    public static void deleteFile(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            log.warn("删除文件失败：文件路径为空");
        } else {
            File file = new File(filePath);
            if (!file.exists()) {
                log.warn("删除文件失败：文件不存在 - {}", filePath);
            }
            // delete still runs after the missing-file warning; it then returns false, so a
            // missing file logs two warnings.
            boolean deleted = file.delete();
            if (deleted) {
                log.warn("文件删除成功: {}", filePath);
            } else {
                log.warn("文件删除失败: {}", filePath);
            }
        }
    }

    /**
     * Manual check: watermarks a local test image with sample values and copies the temp result
     * over an output file, rethrowing any IOException unchecked.
     */
    public static void main(String[] args) {
        File file = new File("/Users/demo/Downloads/test.png");
        try {
            File textWatermark = SystemUtils.addTextWatermark("V0108","100",10,10,10,file);
            File dest = new File("/Users/demo/Downloads/output.png");
            Files.copy(textWatermark.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

}
