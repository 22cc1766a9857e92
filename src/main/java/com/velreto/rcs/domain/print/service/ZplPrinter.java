/*
 * Builds a ZPL label from PrintField entries and writes it as UTF-8 over one TCP connection to a
 * printer. Fields stack downward at a fixed left margin: type 0 or null prints name and value,
 * type 1 prints the current time using the value as the pattern, and type 2 prints a Code 128
 * barcode. Other types add nothing.
 */
package com.velreto.rcs.domain.print.service;

import com.velreto.rcs.domain.print.dto.PrintField;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ZplPrinter {

    /**
     * 构建ZPL字符串并打印
     * @param fields 打印内容
     * @param printerIp 打印机IP
     * @param port 端口
     */
    public static void printFields(List<PrintField> fields, String printerIp, int port) throws Exception {
        String zpl = generateZpl(fields);
        sendToPrinter(printerIp, port, zpl);
    }

    /**
     * 根据PrintField列表生成ZPL代码
     */
    private static String generateZpl(List<PrintField> fields) {
        StringBuilder zpl = new StringBuilder();
        // ^CI28：标签按 UTF-8 编码发送，打印机按 UTF-8 解析中文等多字节文字
        zpl.append("^XA^CI28\n");

        int marginLeft = 100;
        // Vertical cursor in dots. Text rows advance 70 and barcodes 160, so a text, a time and a
        // barcode sit at y 50, 120 and 190.
        int y = 50;
        int lineHeight = 70;

        for (PrintField field : fields) {
            int fieldType = (field.getFieldType() == null) ? 0 : field.getFieldType();

            if (fieldType == 0) {
                // 普通文本
                String label = field.getFieldName() + ": ";
                // A null value or name is appended as the text "null".
                String value = field.getValue();

                zpl.append("^FO").append(marginLeft).append(",").append(y)
                        .append("^A0N,50,50")
                        .append("^FD").append(label).append(value).append("^FS\n");
                y += lineHeight;

            } else if (fieldType == 1) {
                // 时间
                String label = field.getFieldName() + ": ";
                String pattern = field.getValue();
                String formattedDate;
                try {
                    // An invalid pattern makes the constructor throw, so the label shows "Invalid
                    // Format" instead of failing the whole print.
                    SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                    formattedDate = sdf.format(new Date());
                } catch (Exception e) {
                    formattedDate = "Invalid Format";
                }

                zpl.append("^FO").append(marginLeft).append(",").append(y)
                        .append("^A0N,50,50")
                        .append("^FD").append(label).append(formattedDate).append("^FS\n");
                y += lineHeight;

            } else if (fieldType == 2) {
                // 条形码（Code128), 二维码为BQN
                String barcodeValue = field.getValue();

                zpl.append("^FO").append(marginLeft).append(",").append(y)
                        .append("^BCN,120,Y,N,N")
                        .append("^FD").append(barcodeValue).append("^FS\n");

                // The step is larger than for text because the 120-dot bars are followed by the
                // readable line that ^BCN with Y prints under them.
                y += 160;
            }
            // 可扩展更多类型
        }
        // ^XZ closes the format opened by ^XA, and the printer prints nothing without it.
        zpl.append("^XZ");
        return zpl.toString();
    }

    /**
     * 将ZPL字符串通过TCP发送到打印机
     */
    private static void sendToPrinter(String printerIp, int port, String zpl) throws Exception {
        try (Socket socket = new Socket(printerIp, port)) {
            OutputStream out = socket.getOutputStream();
            // The UTF-8 bytes match the ^CI28 set at the start. The socket closes right after the
            // write, and no reply is read.
            out.write(zpl.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
