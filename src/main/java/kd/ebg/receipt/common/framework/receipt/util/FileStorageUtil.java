/*
 * Builds and creates the per-account, per-day backup folder under the configured root.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import java.io.File;

public class FileStorageUtil {
    /**
     * 备份目录：配置receipt.backupRoot下的 银行版本/账号/日期，不存在时创建
     */
    public static String getFileBakPathByAccNoAndDate(String bankVersion, String accNo, String date) {
        // Example: DLB_DC, 6222 and 2026-12-01 give <backupRoot>/DLB_DC/6222/2026-12-01. mkdirs
        // also creates missing parents.
        File folder = new File(EBConfigBuilder.getInstance().getProperty("receipt.backupRoot"), bankVersion + File.separator + accNo + File.separator + date);
        folder.mkdirs();
        return folder.getPath();
    }
}
