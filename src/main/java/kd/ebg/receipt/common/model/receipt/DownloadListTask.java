/*
 * Immutable description of what to fetch. The bank login selects the config keys, and the account
 * and day go into query frames, the front-end URL and backup folder paths.
 */
package kd.ebg.receipt.common.model.receipt;

import java.time.LocalDate;

/**
 * 回单下载任务：银行登录、账号和交易日
 */
public class DownloadListTask {
    private final String bankLoginId;
    private final String accNo;
    private final LocalDate transDate;

    public DownloadListTask(String bankLoginId, String accNo, LocalDate transDate) {
        this.bankLoginId = bankLoginId;
        this.accNo = accNo;
        this.transDate = transDate;
    }

    public String getBankLoginId() {
        return bankLoginId;
    }

    public String getAccNo() {
        return accNo;
    }

    public LocalDate getTransDate() {
        return transDate;
    }
}
