/*
 * Holder with getters only. EBConfigBuilder sets each field by its name from keys such as
 * dlb1.address, so a renamed field stops matching its key. The port stays text and is parsed when
 * connecting, so a missing port fails there.
 */
package kd.ebg.receipt.common.framework.receipt.bank;

/**
 * 银行登录的回单获取方式（sftp或bank_login）和SFTP服务器，由EBConfigBuilder填充
 */
public class BankFtpProperties {
    private String receiptAchieveWay;
    private String ftpPath;
    private String address;
    private String port;
    private String user;
    private String password;

    public String getReceiptAchieveWay() {
        return receiptAchieveWay;
    }

    public String getFtpPath() {
        return ftpPath;
    }

    public String getAddress() {
        return address;
    }

    public String getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
