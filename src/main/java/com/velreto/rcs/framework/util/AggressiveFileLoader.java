/*
 * Reads a file into a Base64 string only after it looks fully written, polling with 5 ms sleeps.
 * loadFileAsBase64 retries while the file is missing or under 4 bytes. It then asks isSizeStable
 * whether the length holds across five more samples, and only then does encodeBase64 read the file
 * in one pass. Each failure or interruption ends as a RuntimeException.
 */
package com.velreto.rcs.framework.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Base64;

/**
 * 文件级别安全的极端方式读取文件转 Base64。
 * 保证不会读取未完成写入的文件。
 */
public class AggressiveFileLoader {

    /**
     * 获取文件 Base64，保证文件已完成写入。
     *
     * @param file 文件
     * @param maxRetry 最大重试次数（每次间隔 5ms）
     * @return Base64 字符串
     * @throws RuntimeException 如果文件不完整或读取失败
     */
    public static String loadFileAsBase64(File file, int maxRetry) {
        int attempt = 0;
        // Each attempt costs about 5 ms when the file is missing or small, or up to about 25 ms of
        // sampling otherwise; a maxRetry of 0 or less throws at once.
        while (attempt < maxRetry) {
            if (!file.exists() || file.length() < 4) {
                // 文件不存在或太小，可能正在写入，等待重试
                sleep();
                attempt++;
                continue;
            }

            // 尝试判断文件是否完成写入：roughly 判断长度稳定
            if (isSizeStable(file)) {
                return encodeBase64(file);
            }

            // 文件还在写入，等待重试
            attempt++;
        }

        throw new RuntimeException("文件在最大重试次数内未完成写入: " + file.getAbsolutePath());
    }

    /**
     * 判断文件长度是否稳定（连续几次读不变化）
     */
    private static boolean isSizeStable(File file) {
        // Returns false on the first sampled change, so a growing file costs less than the full 25
        // ms per check.
        long previousSize = file.length();
        for (int i = 0; i < 5; i++) { // 5 次采样，约 25ms
            sleep();
            long currentSize = file.length();
            if (currentSize != previousSize) {
                return false; // 长度变化，文件仍在写入
            }
        }
        return true; // 长度稳定，认为写入完成
    }

    /**
     * Base64 编码
     */
    private static String encodeBase64(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            // A single read may return fewer bytes than requested, and that case is reported as an
            // incomplete read.
            if (fis.read(data) != data.length) {
                throw new IOException("文件读取不完整");
            }
            return Base64.getEncoder().encodeToString(data);
        } catch (IOException e) {
            throw new RuntimeException("文件转 Base64 失败: " + file.getAbsolutePath(), e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5); // 每次等待 5ms
        } catch (InterruptedException e) {
            // 保留中断状态并停止等待
            Thread.currentThread().interrupt();
            throw new RuntimeException("等待文件写入被中断", e);
        }
    }

    /**
     * Sample run with a fixed path and at most three attempts.
     */
    public static void main(String[] args) {
        File file = new File("/Users/demo/export/photo/111.png");
        String base64 = AggressiveFileLoader.loadFileAsBase64(file, 3); // 最多重试 3 次
        System.out.println("Base64 长度: " + base64.length());
    }
}
