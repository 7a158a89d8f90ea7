/*
 * Builds an SFTP failure message by putting the prefix, then the cause text, into the loaded
 * template.
 */
package kd.ebg.receipt.common.core.utils;

import kd.bos.dataentity.resource.ResManager;

public class ErrorMsgUtil {
    public static String getSFTPErrorMSG(String prefix, String message) {
        return String.format(ResManager.loadKDString("%sSFTP操作失败：%s", "ErrorMsgUtil_0", "ebg-receipt-common", new Object[0]), prefix, message);
    }
}
