/*
 * Builds one ZPL label from an ordered list of fields and sends it as UTF-8 bytes over a raw TCP
 * socket to a label printer. generateZpl stacks the fields top to bottom using a running vertical
 * position, then sendToPrinter writes the whole document in a single connection. A field becomes a
 * label/value row, a label with the current time formatted by a pattern, or a label followed by a
 * barcode.
 */
package com.velreto.rcs.domain.print.dto;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ZplPrinter {
    public static void printFields(List<PrintField> fields, String printerIp, int port) throws Exception {
        String zpl = generateZpl(fields);
        sendToPrinter(printerIp, port, zpl);
    }

    private static String generateZpl(List<PrintField> fields) {
        StringBuilder zpl = new StringBuilder();
        // ^CI28：标签按 UTF-8 编码发送，打印机按 UTF-8 解析中文等多字节文字
        zpl.append("^XA^CI28\n");

        // Positions are in printer dots: labels start 30 dots from the left and the first row 50
        // dots from the top.
        int marginLeft = 30;
        int y = 50;
        int lineHeight = 70;

        for (PrintField field : fields) {
            // A null type is treated as type 0, and types other than 0, 1 and 2 produce no output
            // and do not advance y.
            int fieldType = field.getFieldType() == null ? 0 : field.getFieldType();
            if (fieldType == 0) {
                String label = field.getFieldName() + ": ";
                String value = field.getValue();

                zpl.append("^FO").append(marginLeft).append(",").append(y)
                        .append("^A0N,35,35^FD").append(label).append("^FS\n");

                // Printing the label a second time, shifted 2 dots right and down, thickens the
                // strokes so it reads as bold.
                zpl.append("^FO").append(marginLeft + 2).append(",").append(y + 2)
                        .append("^A0N,35,35^FD").append(label).append("^FS\n");

                zpl.append("^FO").append(marginLeft + 300).append(",").append(y)
                        .append("^A0N,35,35^FD").append(value).append("^FS\n");

                // Each text row takes 70 dots, so rows fall at y=50, 120, 190 and so on.
                y += lineHeight;

            } else if (fieldType == 1) {   // 時間欄位
                String pattern = field.getValue();
                String formattedDate;
                try {
                    // The value holds a SimpleDateFormat pattern rather than data; a null or
                    // malformed pattern throws, and the placeholder text is printed instead.
                    SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                    formattedDate = sdf.format(new Date());
                } catch (Exception e) {
                    formattedDate = "Invalid Format";
                }

                String label = field.getFieldName() + ": ";

                // 左欄位加粗
                zpl.append("^FO").append(marginLeft).append(",").append(y)
                        .append("^A0N,35,35^FD").append(label).append("^FS\n");

                zpl.append("^FO").append(marginLeft + 2).append(",").append(y + 2)
                        .append("^A0N,35,35^FD").append(label).append("^FS\n");

                // 右側時間
                zpl.append("^FO").append(marginLeft + 300).append(",").append(y)
                        .append("^A0N,35,35^FD").append(formattedDate).append("^FS\n");

                y += lineHeight;

            } else if (fieldType == 2) {  // 條碼欄位
                String barcodeValue = field.getValue();
                String label = field.getFieldName() + ":";

                // 條碼欄位名稱加粗
                zpl.append("^FO").append(marginLeft).append(",").append(y)
                        .append("^A0N,35,35^FD").append(label).append("^FS\n");
                zpl.append("^FO").append(marginLeft + 2).append(",").append(y + 2)
                        .append("^A0N,35,35^FD").append(label).append("^FS\n");

                y += lineHeight;

                // 產生條碼
                int barcodeHeight = 120;
                int barcodeX = marginLeft;

                // ^BC draws a Code 128 barcode in normal orientation, 120 dots tall, with its
                // human-readable text below it and no extra check digit.
                zpl.append("^FO").append(barcodeX).append(",").append(y)
                        .append("^BCN,").append(barcodeHeight).append(",Y,N,N")
                        .append("^FD").append(barcodeValue).append("^FS\n");


                // A barcode field uses 70 dots for its label, 120 for the bars and a 40-dot gap,
                // so one starting at y=50 moves the next field to y=280.
                y += barcodeHeight + 40;
            }
        }

        zpl.append("^XZ");
        return zpl.toString();
    }

    private static void sendToPrinter(String printerIp, int port, String zpl) throws Exception {
        // A new connection is opened for each label and closed by try-with-resources after the
        // flush, and connection or write errors propagate to the caller.
        try (Socket socket = new Socket(printerIp, port)) {
            OutputStream out = socket.getOutputStream();
            out.write(zpl.getBytes(StandardCharsets.UTF_8)); // UTF-8
            out.flush();
        }
    }


}
