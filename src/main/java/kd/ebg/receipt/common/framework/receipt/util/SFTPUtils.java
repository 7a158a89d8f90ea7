/*
 * Opens, uses and closes SFTP connections for a bank login. getSftp reads the login's address,
 * port, user and password, connects a JSch session and opens an sftp channel on it. The caller
 * downloads with downloadSingleFile and must then pass the channel to close, which ends both the
 * channel and its session.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;

import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

public class SFTPUtils {
    private static final SFTPUtils INSTANCE = new SFTPUtils();

    public static SFTPUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 连接该银行登录配置的SFTP服务器，打开sftp通道
     */
    public ChannelSftp getSftp(String bankLoginId) throws JSchException {
        BankFtpProperties properties = (BankFtpProperties) EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);
        Session session = new JSch().getSession(properties.getUser(), properties.getAddress(), Integer.parseInt(properties.getPort()));
        session.setPassword(properties.getPassword());
        // Host keys are not checked, so connecting to a server whose key is unknown does not fail.
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect();
        try {
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect();
            return sftp;
        } catch (JSchException e) {
            // The session is dropped here because the caller never receives it and so cannot close
            // it.
            session.disconnect();
            throw e;
        }
    }

    /**
     * True when there is no channel or it is no longer connected, for example after close.
     */
    public boolean isAbort(ChannelSftp sftp) {
        return sftp == null || !sftp.isConnected();
    }

    public boolean downloadSingleFile(String ftpPath, String fileName, String destFolder, ChannelSftp sftp) throws SftpException {
        // cd changes the channel's working folder, so later relative paths on the same channel
        // start from ftpPath. A missing remote file throws SftpException rather than returning
        // false.
        sftp.cd(ftpPath);
        sftp.get(fileName, destFolder + File.separator + fileName);
        return true;
    }

    public void close(ChannelSftp sftp) {
        if (sftp != null) {
            sftp.disconnect();
            try {
                sftp.getSession().disconnect();
            } catch (JSchException e) {
                throw new ReceiptException(e);
            }
        }
    }
}
