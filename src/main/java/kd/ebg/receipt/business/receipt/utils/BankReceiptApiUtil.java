/*
 * Fetches one named file for a fixed account and day over HTTP and writes it into a local folder.
 * A 404 status is the only case reported as absent. Every other failure becomes a
 * ReceiptException, including error statuses, for which getInputStream throws an IOException.
 */
package kd.ebg.receipt.business.receipt.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;

import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

/**
 * 从银行前置机（配置receipt.frontEndUrl）下载文件
 */
public class BankReceiptApiUtil {
    private final String accNo;
    private final LocalDate transDate;

    public BankReceiptApiUtil(String accNo, LocalDate transDate) {
        this.accNo = accNo;
        this.transDate = transDate;
    }

    /**
     * 保存为destFolder/fileName；前置机没有该文件时返回false
     */
    public boolean downloadReceiptFile(String fileName, String destFolder) {
        // The config file is read again on each call, and LocalDate prints as ISO text. Example:
        // file DLB_6222_20261201.txt, account 6222 and 1 Dec 2026 give
        // ?file=DLB_6222_20261201.txt&accNo=6222&date=2026-12-01.
        String url = EBConfigBuilder.getInstance().getProperty("receipt.frontEndUrl") + "?file=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8)
                + "&accNo=" + URLEncoder.encode(accNo, StandardCharsets.UTF_8) + "&date=" + transDate;
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    return false;
                }
                try (InputStream in = connection.getInputStream()) {
                    // REPLACE_EXISTING lets a repeated download overwrite an earlier copy instead
                    // of failing.
                    Files.copy(in, Path.of(destFolder, fileName), StandardCopyOption.REPLACE_EXISTING);
                }
                return true;
            } finally {
                // Runs on every path, including the early 404 return.
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new ReceiptException(e);
        }
    }
}
